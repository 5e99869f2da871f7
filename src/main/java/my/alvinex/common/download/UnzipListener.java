/*
 * Callbacks UnzipThread makes while extracting and when it completes, fails or has no input.
 */
package my.alvinex.common.download;

public abstract interface UnzipListener
{
  public abstract void onComplete();

  public abstract void onProgress(int processed, int total);

  public abstract void onError(Exception exception);

  public abstract void onEmptyInput();
}
