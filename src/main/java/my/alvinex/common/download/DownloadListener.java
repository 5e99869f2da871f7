/*
 * Callbacks through which HttpDownloader reports progress and completion.
 */
package my.alvinex.common.download;

public interface DownloadListener {
    void onComplete();

    void onProgress(float readSize, float totalSize);
}
