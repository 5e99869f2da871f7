/*
 * Performs one GET on a worker thread and hands the response body to a LoadListener. A 200 reply
 * goes to onStream, which must read the stream before returning because it is closed right after;
 * other codes go to onErrorCode and IOExceptions to onException. A malformed address is reported
 * through onException with the exception the constructor saved.
 */
package my.alvinex.common.download;

import my.alvinex.common.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public final class HttpLoader extends Thread {
    public URL url;

    public int responseCode = 0;
    public Exception error = null;
    public LoadListener listener;

    public HttpLoader(String urlStr, LoadListener listener) {
        try {
            this.url = new URL(urlStr);
        } catch (MalformedURLException e) {
            Logger.log("url格式异常" + urlStr, e);
            // Kept so run() can pass it to onException, since url stays null in this case.
            this.error = e;
        }
        this.listener = listener;
    }

    @Override
    public final void run() {
        InputStream inputStream = null;

        HttpURLConnection connection = null;
        // A malformed address left url null: the listener hears of it as an exception.
        if (url == null) {
            listener.onException(error);
            return;
        }
        Logger.log("准备进行：" + url.getHost() + url.getPath() + "的文件数据读取");
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Charset", "UTF-8");

            // Connecting and reading are each bounded at 7 seconds.
            connection.setConnectTimeout(7000);
            connection.setReadTimeout(7000);
            connection.setUseCaches(true);
            connection.setRequestProperty("Connection", "Keep-Alive");

            connection.connect();

            int responseCode = connection.getResponseCode();
            // Only 200 counts as success; any other code, 206 included, goes to onErrorCode.
            if (responseCode == 200) {
                inputStream = connection.getInputStream();
                if (null != listener) {
                    listener.onStream(inputStream);
                }
                inputStream.close();
                connection.disconnect();
            }
            else {
                listener.onErrorCode(responseCode);
                Logger.error(url + " HttpLoad失败  Code:" + responseCode);
            }
        } catch (IOException e) {
            listener.onException(e);
            Logger.error(url + " HttpLoad失败  ioe:" + e.getMessage());
        }
        finally {
            // Repeats the cleanup for exits through an exception, where the success path's own
            // close was skipped.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
