/*
 * Downloads a URL into a file on a worker thread, resuming from downloadedLength through an HTTP
 * Range request. A caller may set downloadedLength before start(); run() then keeps or deletes the
 * target, connects, appends on 206 or rewrites on 200, and reports each chunk through onProgress.
 * The outcome is left in the public fields responseCode, resultState and error, and onComplete
 * fires only when the body was read to its end.
 */
package my.alvinex.common.download;

import android.os.Environment;

import my.alvinex.common.constant.Constants;
import my.alvinex.common.util.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public final class HttpDownloader extends Thread {
    public URL url;
    /**
     * Offset to resume from, and during run() the running count of bytes on disk; a 200 reply
     * resets it to zero.
     */
    public int downloadedLength;
    public File targetFile;
    public int responseCode = 0;
    public Exception error = null;
    /**
     * A Constants.Modes value; it stays unchanged when external storage is not mounted.
     */
    public int resultState;
    public DownloadListener listener;
    HttpURLConnection connection;
    InputStream inputStream;
    OutputStream outputStream;
    private boolean cancelled = false;

    public HttpDownloader(String urlStr, String targetFilePath, DownloadListener listener) {
        try {
            this.url = new URL(urlStr);
        } catch (MalformedURLException mue) {
            Logger.log("url格式错误" + urlStr, mue);
        }
        this.targetFile = new File(targetFilePath);
        this.listener = listener;
    }

    @Override
    public final void run() {
        try {
            // Without mounted external storage only a warning is logged and the listener hears
            // nothing.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                // An existing target is deleted unless the download resumes from an offset.
                if (this.targetFile.exists() && downloadedLength == 0) {
                    this.targetFile.delete();
                }
                File targetDirFile = new File(this.targetFile.getParent());
                if (!targetDirFile.exists()) {
                    targetDirFile.mkdirs();
                }

                // A malformed address left url null; the exception thrown here lands in the catch
                // below with FAILED.
                connection = (HttpURLConnection) this.url.openConnection();
                // Only connecting is bounded, at 120 seconds; no read timeout is set here.
                connection.setConnectTimeout(120000);
                connection.setUseCaches(true);
                connection.setRequestProperty("Connection", "Keep-Alive");
                // Ask the server to continue from the bytes already downloaded
                connection.addRequestProperty("range", "bytes=" + downloadedLength + "-");
                connection.connect();
                responseCode = connection.getResponseCode();

                // 206 means the server honoured the range; 200 means it sent the whole body
                // instead.
                if (responseCode == 206 || responseCode == 200) {
                    // A 200 carries the whole file, so it is written from the start.
                    if (responseCode == 200) {
                        downloadedLength = 0;
                    }
                    long contentLength = connection.getContentLength();
                    // The content length covers only the bytes still to come: resuming at 5000
                    // with 3000 left gives 8000, and an unknown length of -1 gives 4999.
                    long totalSize = downloadedLength + contentLength;
                    inputStream = connection.getInputStream();
                    // Appending only on 206 puts partial content after the bytes already on disk,
                    // while a 200 truncates the file.
                    outputStream = new BufferedOutputStream(new FileOutputStream(targetFile, responseCode == 206));
                    byte[] buffer = new byte[2048];
                    int len = 0;

                    while (!cancelled && (len = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, len);
                        downloadedLength += len;
                        if (listener != null) {
                            listener.onProgress(downloadedLength, totalSize);
                        }
                    }
                    outputStream.close();
                    inputStream.close();
                    // len is -1 only after end of stream, so an empty body still counts as
                    // COMPLETED, while a loop ended by cancelling keeps the prior resultState.
                    if (len == -1) {
                        resultState = Constants.Modes.COMPLETED;
                    }
                }
                else {
                    resultState = Constants.Modes.RESPONSE_ERROR;
                }
            }
            else {
                Logger.warn("没有SD卡读取权限");
            }
        }
        catch (Exception e) {
            resultState = Constants.Modes.FAILED;
            error = e;
            Logger.error(url + " HttpDownload下载失败:" + e.getMessage());
        }
        finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (IOException ioe) {
                    Logger.log("关闭HTTP输入流异常" + url, ioe);
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                }
                catch (IOException ioe) {
                    Logger.log("关闭HTTP输出流异常" + url, ioe);
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Like onProgress, onComplete runs on the download thread, here after the streams and
        // connection are released.
        if (listener != null) {
            if (resultState == Constants.Modes.COMPLETED) {
                listener.onComplete();
            }
        }
    }
}
