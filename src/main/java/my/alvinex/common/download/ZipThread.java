/*
 * Builds a zip archive of a directory tree on a worker thread. run() first walks the tree to sum
 * file sizes into totalSize, then walks it again writing entries named relative to sourceDir and
 * reporting the cumulative bytes after each chunk. onSuccess follows the closing of the archive,
 * and an IOException yields onFailure.
 */
package my.alvinex.common.download;

import my.alvinex.common.util.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ZipThread extends Thread {
    /**
     * When set, both passes skip any file whose name contains ".so" anywhere, not only at the end,
     * so the total and the written count stay in step.
     */
    public boolean skipSoFiles = false;
    ZipListener listener;
    int compressLevel = Deflater.BEST_SPEED;
    File sourceDir;
    File targetFile;
    private long totalSize = 0;
    private long writtenSize = 0;

    public ZipThread(File sourceDir, String targetFilePath, ZipListener listener) {
        this.sourceDir = sourceDir;
        this.targetFile = new File(targetFilePath);
        this.listener = listener;
    }

    /**
     * Recursive sum of file lengths; directories add nothing themselves.
     */
    private void calculateSize(File sourceDir) {
        if (sourceDir.isDirectory()) {
            File[] files = sourceDir.listFiles();
            for (int i = 0; i < files.length; i++) {
                calculateSize(files[i]);
            }
        } else {
            if (skipSoFiles && sourceDir.getName().contains(".so")) {
                return;
            }

            this.totalSize += sourceDir.length();
        }
    }

    private void writeEntry(ZipOutputStream zos, File sourceFile, String entryName) throws IOException {
        if (sourceFile.isDirectory()) {
            File[] files = sourceFile.listFiles();
            // The root is called with an empty name, so it gets no entry of its own and children
            // carry no prefix: sourceDir/lib/x.dex becomes lib/x.dex, with lib/ as a separate
            // directory entry.
            if (entryName.length() != 0) {
                ZipEntry entry = new ZipEntry(entryName + "/");
                zos.putNextEntry(entry);
            }
            String parentEntryName = entryName.length() == 0 ? "" : entryName + "/";
            for (int i = 0; i < files.length; i++) {
                writeEntry(zos, files[i], parentEntryName + files[i].getName());
            }
        } else {
            if (skipSoFiles && sourceFile.getName().contains(".so")) {
                return;
            }
            try (FileInputStream fis = new FileInputStream(sourceFile)) {
                ZipEntry entry = new ZipEntry(entryName);
                zos.putNextEntry(entry);
                byte[] buf = new byte[1024];
                int len;
                // Progress is reported after every 1024-byte chunk, so the listener must not be
                // null.
                while ((len = fis.read(buf)) > 0) {
                    zos.write(buf, 0, len);
                    writtenSize += len;
                    listener.onProgress(writtenSize, totalSize);
                }
            }
        }
    }

    @Override
    public final void run() {
        if (!targetFile.getParentFile().exists()) {
            targetFile.getParentFile().mkdirs();
        }
        // The target is opened, and so truncated, before sizing starts.
        try (ZipOutputStream zipStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(targetFile)))) {
            totalSize = 0;
            calculateSize(sourceDir);

            writtenSize = 0;

            writeEntry(zipStream, sourceDir, "");
            // Closing before onSuccess means the archive is complete on disk when the listener
            // runs.
            zipStream.close();

            listener.onSuccess();
        } catch (IOException e) {
            Logger.error("构建APK异常:" + e.getMessage());
            listener.onFailure();
        }
    }
}
