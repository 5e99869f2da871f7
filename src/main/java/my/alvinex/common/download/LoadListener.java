/*
 * Outcome callbacks for HttpLoader: status code, exception, or body stream.
 */
package my.alvinex.common.download;

import java.io.InputStream;

public interface LoadListener {
    void onErrorCode(int code);

    void onException(Exception e);

    void onStream(InputStream is);
}
