/*
 * Progress and result callbacks reported by ZipThread while archiving.
 */
package my.alvinex.common.download;

public interface ZipListener {
    void onSuccess();

    void onProgress(long readSize, long totalSize);

    void onFailure();
}
