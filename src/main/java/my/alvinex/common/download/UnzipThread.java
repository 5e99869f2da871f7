/*
 * Unpacks a zip archive from an InputStream into targetDir on its own thread, skipping directories
 * and excluded names and streaming each remaining file entry to disk. Progress is counted in
 * compressed-byte units against totalSize, which starts as the stream's available() count. The
 * finally block also closes source, so the thread takes over the stream it was given. The listener
 * then gets onEmptyInput, onComplete after a final onProgress(1, 1), or onError, chosen by status.
 */
package my.alvinex.common.download;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import my.alvinex.common.constant.Constants;
import my.alvinex.common.util.Logger;
import my.alvinex.common.util.file.AssetCopier;

public final class UnzipThread
        extends Thread
{
    InputStream source;
    String targetDir;
    UnzipListener listener;
    /**
     * Overwritten in run(); excluded entries are subtracted from it so progress can still reach
     * the total.
     */
    public int totalSize;
    private int processedSize;
    /**
     * When false, a file already on disk is kept and its entry only counted as progress.
     */
    boolean overwrite = true;
    /**
     * Matched against the last path component of each entry, not against the full entry name.
     */
    public List<String> excludeNames = null;
    /**
     * Stays SUCCESS unless extraction throws an IOException, which sets FAILED.
     */
    int status = Constants.Flags.SUCCESS;
    private String rootPrefix;

    public UnzipThread(InputStream source, String saveDir, UnzipListener listener)
    {
        this.source = source;
        this.targetDir = saveDir;
        this.listener = listener;
    }

    /**
     * Clamps the running count to totalSize before reporting; with the fallback total of 1, adding
     * 256 reports (1, 1).
     */
    private void addProgress(long addSize)
    {
        this.processedSize = ((int) (this.processedSize + addSize));
        if (this.processedSize >= this.totalSize)
        {
            this.processedSize = this.totalSize;
        }
        this.listener.onProgress(this.processedSize, this.totalSize);
    }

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
     * A null list lets everything through; otherwise the first equal file name excludes the entry.
     */
    private boolean shouldExtract(File file)
    {
        if (this.excludeNames == null)
        {
            return true;
        }
        for (int i = 0; i < this.excludeNames.size(); i++)
        {
            if (file.getName().equals(this.excludeNames.get(i)))
            {
                return false;
            }
        }
        return true;
    }

    public final void run()
    {
        if (this.source == null)
        {
            Logger.logFailure("unzip输入流为空");
            if (this.listener != null)
            {
                this.listener.onEmptyInput();
            }
            return;
        }
        ZipInputStream zipStream = new ZipInputStream(this.source);
        try
        {
            // On failure the total falls back to 1 so addProgress still has a positive ceiling.
            this.totalSize = this.source.available();
        } catch (IOException e)
        {
            this.totalSize = 1;
            Logger.logError("获取输入流大小失败", e);
        }
        OutputStream os = null;
        FileOutputStream fos = null;
        IOException exception = null;
        try
        {
            while (true)
            {
                ZipEntry entry = zipStream.getNextEntry();
                if (entry == null)
                {
                    break;
                }
                String entryName = entry.getName();
                entryName.contains("networkMsgConfig");
                // Blank names and directory entries add no progress; parent folders are created
                // later by mkdirs.
                if ((entryName == null) || (entryName.trim().equals("")) || (entry.isDirectory()))
                {
                    continue;
                }
                // When rootPrefix is set and begins the name, it is stripped before the path is
                // built, so the containment check sees the shortened name.
                if ((this.rootPrefix != null) && (entryName.substring(0, this.rootPrefix.length()).equals(this.rootPrefix)))
                {
                    entryName = entryName.substring(this.rootPrefix.length());
                }
                int entrycompressedSize = (int) entry.getCompressedSize();

                File file = new File(this.targetDir + File.separator + entryName);
                // This check runs before shouldExtract, so an entry that resolves outside
                // targetDir aborts extraction even when its name is excluded.
                if (!isInside(new File(this.targetDir + File.separator), file))
                {
                    throw new IOException("zip entry outside target directory: " + entryName);
                }
                if (shouldExtract(file))
                {
                    long entrySize = entry.getSize();
                    // Example: 4000 bytes unpacked from 1000 compressed gives ratio 4.0, and each
                    // 1024-byte read adds 256.
                    double ratio = entrySize * 1.0D / entrycompressedSize;
                    File parent = file.getParentFile();
                    if (!parent.exists())
                    {
                        parent.mkdirs();
                    }
                    if (file.exists())
                    {
                        if (this.overwrite)
                        {
                            AssetCopier.deleteRecursively(file, Boolean.valueOf(false));
                        }
                        else
                        {
                            // The unread entry is passed over by the next getNextEntry call; only
                            // its compressed size is counted.
                            addProgress(entrycompressedSize);
                            continue;
                        }
                    }
                    file.createNewFile();
                    byte[] dataBuffer = new byte[2048];
                    fos = new FileOutputStream(file);
                    os = new BufferedOutputStream(fos);
                    int readLen;
                    // read returns -1 at the end of the current entry, so one pass of this loop
                    // copies one entry.
                    while ((readLen = zipStream.read(dataBuffer, 0, 1024)) != -1)
                    {
                        os.write(dataBuffer, 0, readLen);
                        int addSize = (int) (readLen / ratio);
                        addProgress(addSize);
                    }
                    // Closed per entry so each file is complete before the next opens; the
                    // references stay set for the finally block.
                    os.close();
                    fos.close();
                }
                else
                {
                    // Example: a total of 10000 with an excluded 2000-byte entry leaves 8000 to
                    // reach.
                    this.totalSize -= entrycompressedSize;
                }
            }
            // Forces a full report, since the scaled per-read additions may not add up to the
            // total.
            this.listener.onProgress(1, 1);
            this.status = Constants.Flags.SUCCESS;
        } catch (IOException e)
        {
            exception = e;
            this.status = Constants.Flags.FAILED;
            Logger.logException("解压进程异常:" + exception.getMessage());
        } finally
        {
            // Covers an entry whose copy loop threw; after a normal finish these streams are
            // already closed.
            if (os != null)
            {
                try
                {
                    os.close();
                } catch (IOException e)
                {
                    Logger.logFailure("关闭输出流缓冲区buffer异常：" + e);
                }
            }
            if (fos != null)
            {
                try
                {
                    fos.close();
                } catch (IOException e)
                {
                    Logger.logFailure("关闭输出流异常：" + e);
                }
            }
            try
            {
                zipStream.close();
            } catch (IOException e)
            {
                Logger.logFailure("关闭压缩输入流异常：" + e);
            }
            try
            {
                if (this.source != null)
                {
                    this.source.close();
                }
            } catch (IOException e)
            {
                Logger.logFailure("关闭输入流异常：" + e);
            }
        }
        if (this.listener != null)
        {
            if (this.status == Constants.Flags.SUCCESS)
            {
                this.listener.onComplete();
            }
            if (this.status == Constants.Flags.FAILED)
            {
                this.listener.onError(exception);
            }
        }
    }
}
