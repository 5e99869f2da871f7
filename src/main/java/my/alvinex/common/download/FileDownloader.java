/*
 * Downloads a zip archive over HTTP on its own thread and unpacks it into saveDir while reading,
 * without saving the archive itself. run() sends one GET request and sends any status other than
 * 200 to onResponseError. Otherwise it wraps the response body in a ZipInputStream and streams
 * each file entry to disk, reporting progress in compressed-byte units so it can be set against
 * the response's Content-Length. skipEntries is read during run(), so fill it before start().
 */
package my.alvinex.common.download;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import my.alvinex.common.util.Logger;
import my.alvinex.common.util.file.AssetCopier;

public final class FileDownloader
        extends Thread
{
    ZipInputStream zipStream;
    public int percent = 0;
    public Exception error = null;
    /**
     * Full entry names, directory part included, that are not written to disk; a skipped entry's
     * compressed size still counts toward progress.
     */
    public List<String> skipEntries = new ArrayList<String>();

    /**
     * Content-Length of the response, set in run(); addProgress never reports more than this.
     */
    int totalSize = 0;
    int downloadedSize = 0;

    public FileDownloadListener listener;
    public URL url;
    public File saveDir;

    /**
     * A malformed httpUrl is only logged and url stays null, so run() later throws at
     * openConnection and ends in onError.
     */
    public FileDownloader(String httpUrl, File saveDir, FileDownloadListener listener)
    {
        try
        {
            this.url = new URL(httpUrl);
        } catch (MalformedURLException e)
        {
            Logger.logError("url格式异常" + httpUrl, e);
        }
        this.listener = listener;
        this.saveDir = saveDir;
    }

    public FileDownloader(String httpUrl, String saveDirUrl, FileDownloadListener listener)
    {
        try
        {
            this.url = new URL(httpUrl);
        } catch (MalformedURLException e)
        {
            Logger.logError("url格式异常" + httpUrl, e);
        }
        this.listener = listener;
        this.saveDir = new File(saveDirUrl);
    }

    /**
     * Compares canonical paths so that .. segments are resolved first; the appended separator
     * stops a sibling such as /data/app2/x from matching base /data/app.
     */
    private static boolean isInside(File base, File file) throws IOException
    {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator))
        {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Clamps the running count to totalSize before passing both numbers to the listener, when one
     * is set.
     */
    private void addProgress(long addSize)
    {
        this.downloadedSize = ((int) (this.downloadedSize + addSize));
        if (this.downloadedSize >= this.totalSize)
        {
            this.downloadedSize = this.totalSize;
        }
        if (this.listener != null)
        {
            this.listener.onProgress(this.downloadedSize, this.totalSize);
        }
    }

    public final void run()
    {
        HttpURLConnection urlConnection = null;
        InputStream is = null;
        try
        {
            urlConnection = (HttpURLConnection) this.url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Charset", "UTF-8");
            urlConnection.setConnectTimeout(60000);
            urlConnection.setReadTimeout(60000);
            urlConnection.setUseCaches(true);
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.connect();

            // Only 200 counts as success; any other code, other 2xx codes included, stops before
            // the body is read, and the finally block still cleans up.
            int responseCode = urlConnection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK)
            {
                if (this.listener != null)
                {
                    this.listener.onResponseError(responseCode);
                }
                Logger.logFailure("请求失败,Code为:" + responseCode + "  httpUrl= " + this.url.getPath());
                return;
            }
            this.totalSize = urlConnection.getContentLength();
            is = urlConnection.getInputStream();
            if (is == null)
            {
                Logger.logFailure("unzipStart输入流为空");
            }
            else
            {
                this.zipStream = new ZipInputStream(is);

                while (true)
                {
                    ZipEntry entry = this.zipStream.getNextEntry();
                    if (entry == null)
                    {
                        break;
                    }
                    String entryName = entry.getName();

                    long entrycompressedSize = entry.getCompressedSize();
                    long entrySize = entry.getSize();
                    // Example: an entry 4000 bytes unpacked and 1000 compressed gives ratio 4.0,
                    // so each 1024-byte read adds (int)(1024 / 4.0) = 256 to progress.
                    double ratio = entrySize * 1.0D / entrycompressedSize;
                    // A skipped entry is never read; the next getNextEntry call moves past its
                    // data, so only its compressed size is added here.
                    if (this.skipEntries.contains(entryName))
                    {
                        addProgress(entrycompressedSize);
                    }
                    else
                    {
                        // Directory entries write nothing; folders appear only through mkdirs on a
                        // file's parent.
                        if (!entry.isDirectory())
                        {
                            File file = new File(this.saveDir + File.separator + entryName);
                            // An entry that resolves outside saveDir, such as ../x, aborts the
                            // whole download through onError, and files written from earlier
                            // entries stay on disk.
                            if (!isInside(new File(this.saveDir + File.separator), file))
                            {
                                throw new IOException("zip entry outside target directory: " + entryName);
                            }
                            File parent = file.getParentFile();
                            if (!parent.exists())
                            {
                                parent.mkdirs();
                            }
                            if (file.exists())
                            {
                                AssetCopier.deleteRecursively(file, Boolean.valueOf(false));
                            }
                            // A failed createNewFile is only logged; the FileOutputStream below
                            // then either opens the file anyway or throws, which sends the run to
                            // onError.
                            try
                            {
                                file.createNewFile();
                            } catch (IOException e)
                            {
                                Logger.logError(this.saveDir + File.separator + entryName + "    ", e);
                            }
                            byte[] buf = new byte[2048];
                            try (OutputStream os = new BufferedOutputStream(new FileOutputStream(file)))
                            {
                                int readLen;
                                // read returns -1 at the end of the current entry, not of the
                                // archive, so this loop copies exactly one entry.
                                while ((readLen = this.zipStream.read(buf, 0, 1024)) != -1)
                                {
                                    os.write(buf, 0, readLen);
                                    int addSize = (int) (readLen / ratio);
                                    addProgress(addSize);
                                }
                            }
                        }
                    }
                }
            }
            //成功:报告成功
            // a missing input stream fails here and is reported through onError
            is.close();
            urlConnection.disconnect();
            if (this.listener != null)
            {
                this.listener.onComplete();
            }
            return;
        } catch (Exception e)
        {
            // Any exception, unchecked ones and the containment IOException included, ends the run
            // here with a single onError.
            e.printStackTrace();

            if (this.listener != null)
            {
                this.listener.onError(e);
            }
            Logger.logException(url+" 下载文件异常  ioe:" + e.getMessage());
            return;
        } finally
        {
            if (is != null)
            {
                try
                {
                    is.close();
                } catch (IOException e)
                {
                    Logger.logError("关闭输入流异常" + this.url.getPath(), e);
                }
            }
            if (urlConnection != null)
            {
                urlConnection.disconnect();
            }
        }
    }
}
