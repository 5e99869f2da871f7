/*
 * Base for classes that keep a version file. The constructor stores the context and a File built
 * from the folder and file names, then calls the subclass's init. getVersionName reads the
 * installed package's versionName from the PackageManager.
 */
package my.alvinex.common.update.version;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;

import my.alvinex.common.util.Logger;

public abstract class VersionFileBase {

    private String versionFileName = "versionFile";
    private String versionFolderName = "version_folder";
    protected File versionFile;
    protected Context context;

    public VersionFileBase(Context _context, String _versionFileName, String _versionFolderName) {
        context = _context;
        versionFileName = _versionFileName;
        // The folder name becomes the File's parent path exactly as given, so a relative name
        // resolves against the process's working directory.
        versionFile = new File(_versionFolderName, versionFileName);

        // init runs inside this constructor, before the subclass's own field initializers and
        // constructor body. An init override must not rely on subclass fields.
        init();
    }

    public abstract void init();

    public final String getVersionName() {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);

            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("应用内置版本号获取失败", e);
            // An empty string stands for an unknown version, so callers comparing versions must
            // handle "".
            return "";
        }
    }
}
