/*
 * Callbacks of a file download: progress as downloaded and total counts, completion, an error with
 * a response code, or an exception.
 */
package my.alvinex.common.download;

/**
 * All methods are called on the downloader's own thread, not the caller's.
 */
public abstract interface FileDownloadListener
{
  public abstract void onComplete();

  public abstract void onResponseError(int responseCode);

  public abstract void onProgress(int downloaded, int total);

  public abstract void onError(Exception exception);
}
