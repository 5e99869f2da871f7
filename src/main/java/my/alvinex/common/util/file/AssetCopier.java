/*
 * Holds a process-wide copier that streams one file to another path and reports the outcome
 * through a listener, along with static helpers for reading JSON, writing UTF-8 text, deleting
 * trees and measuring free space. When the source path names no regular file, the copier reads the
 * app's assets instead. AssetCopyTask drives the copy: it reads the public listener field and
 * calls the package-private copy method, so a caller sets listener before building a task. The
 * static helpers swallow their IO errors, logging them and returning a fallback instead of
 * throwing.
 */
package my.alvinex.common.util.file;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import my.alvinex.common.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * File helpers, and the copier that AssetCopyTask runs: it copies a file, or an asset of the app
 * when no file stands at the source path, and tells its listener the outcome.
 */
public final class AssetCopier {
    /**
     * Created lazily by getInstance, so the first caller's context decides which application
     * context the copier holds.
     */
    private static AssetCopier instance;
    /**
     * Holds the application context rather than the caller's, so the singleton does not keep an
     * activity alive.
     */
    private final Context context;
    /**
     * AssetCopyTask reads this field when it is constructed, so changing it later does not
     * redirect tasks already made.
     */
    public Listener listener;

    public interface Listener {
        void onSuccess();

        void onFailure();
    }

    private AssetCopier(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * synchronized, so two threads racing on the first call still get one instance.
     */
    public static synchronized AssetCopier getInstance(Context context) {
        if (instance == null) {
            instance = new AssetCopier(context);
        }
        return instance;
    }

    /** Copies source to target, creating target's folder, and reports to the given listener. */
    final void copy(String sourcePath, String targetPath, Listener listener) {
        File source = new File(sourcePath);
        File target = new File(targetPath);
        // A path that exists as a regular file is read from disk. Anything else, including a
        // missing file, is opened as an asset name, so a missing asset ends in IOException and
        // onFailure.
        try (InputStream in = source.isFile() ? new FileInputStream(source) : context.getAssets().open(sourcePath)) {
            if (target.getParentFile() != null) {
                // The result of mkdirs is ignored: if the folder cannot be made, the
                // FileOutputStream below throws and the failure path runs.
                target.getParentFile().mkdirs();
            }
            try (OutputStream out = new FileOutputStream(target)) {
                // Copies in 8 KiB chunks. read returns -1 at end of stream, and a short read
                // writes only its len bytes.
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            }
        } catch (IOException e) {
            Logger.logError("复制文件失败 " + sourcePath, e);
            // The target may be partly written at this point. The return keeps onSuccess from also
            // running.
            listener.onFailure();
            return;
        }
        // Reached only after both streams closed without error, so the target is complete when
        // onSuccess runs.
        listener.onSuccess();
    }

    public static String readAll(BufferedReader reader) throws IOException {
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            // Each line gets a trailing '\n' whatever its original terminator, so "a\r\nb" reads
            // back as "a\nb\n".
            sb.append(line).append('\n');
        }
        return sb.toString();
    }

    /** The file's JSON, or an empty object when it cannot be read or parsed. */
    public static JSONObject readJson(File file) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            return new JSONObject(readAll(reader));
        } catch (IOException | JSONException e) {
            Logger.error("读取json失败 " + file, e);
            // Callers get an empty object rather than null, so opt reads on the result fall back
            // to their defaults.
            return new JSONObject();
        }
    }

    public static void writeFile(String text, File file) {
        // Creates any missing parent folders first, so a file in a new folder can be written in
        // one call.
        file.getParentFile().mkdirs();
        // Overwrites existing content. Errors are only logged, so the caller cannot tell whether
        // the write happened.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(text);
        } catch (IOException e) {
            Logger.error("写入文件失败 " + file, e);
        }
    }

    /**
     * Deletes a file, or a folder's contents; the folder itself too when deleteSelf is true.
     */
    public static void deleteRecursively(File file, Boolean deleteSelf) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    // Children are always removed wholly; deleteSelf applies only to the folder
                    // the caller passed.
                    deleteRecursively(child, Boolean.TRUE);
                }
            }
            // Checked only for a folder: a plain file is deleted whatever deleteSelf says.
            if (!deleteSelf) {
                return;
            }
        }
        // The result of delete is ignored; deleteDir checks existence afterwards instead.
        file.delete();
    }

    /** Deletes a file or folder with all it holds; true when it is gone. */
    public static boolean deleteDir(File dir) {
        deleteRecursively(dir, Boolean.TRUE);
        // Judged by existence, so a path that was already missing also yields true.
        return !dir.exists();
    }

    public static boolean checkFileExists(File file) {
        // Uses isFile, so a folder at the path counts as not existing.
        return file.isFile();
    }

    /** Free space of the external storage, in MB. */
    public static float getFreeSpaceMb() {
        // Measures the volume of the external storage directory, counting the bytes available to
        // apps rather than all free bytes.
        return bytesToMb(new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes());
    }

    public static float bytesToMb(long bytes) {
        // Divides in float twice: 1,572,864 bytes gives 1.5.
        return bytes / 1024f / 1024f;
    }
}
