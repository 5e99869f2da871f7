/*
 * Starts a wrapped application and runs the per-layer update checks. init records the app context
 * and APK path, settles GlobalConfig.cpuAbi, resets the update tasks through UpdateInitializer by
 * reflection, then builds the real Application class by name and attaches the running context as
 * its base context. The check methods compare versionStore's recorded versions with an
 * UpdateConfig. When the server is newer they start the matching download task; otherwise they set
 * the loaded flag that UpdateChecker reads before moving to the next layer. versionStore must be
 * assigned before any check or size method runs, since none of them test it for null.
 */
package my.alvinex.common.update;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;

import my.alvinex.common.config.GlobalConfig;
import my.alvinex.common.ui.Limits;
import my.alvinex.common.update.manager.DexUpdateTask;
import my.alvinex.common.update.manager.SoLibUpdateTask;
import my.alvinex.common.update.manager.SoftUpdateManager;
import my.alvinex.common.update.manager.engine.BaseUpdateTask;
import my.alvinex.common.util.AppUtils;
import my.alvinex.common.util.Logger;
import my.alvinex.common.util.file.AssetCopier;
import my.alvinex.common.version.manager.LocalVersionStore;
import my.alvinex.common.update.version.UpdateConfig;

public final class UpdateBootstrap {
    /**
     * Fully qualified name of the Application subclass that attachRealApplication loads; set by
     * init.
     */
    static String appClassName;
    /**
     * The created real application, typed as ContextWrapper so attachBaseContext can be invoked on
     * it; it stays null if instantiation failed.
     */
    static ContextWrapper baseContext;
    public static String apkPath;
    static Context appContext;
    static Application application;
    public static LocalVersionStore versionStore;
    /**
     * Loaded by name in init, which then invokes the class's method a reflectively.
     */
    static String initializerName = UpdateInitializer.class.getName();

    public static void prepare() {
    }

    /**
     * The order matters: the update tasks receive appContext before the real application exists,
     * and the real application gets its base context only after it is constructed. Failures in the
     * initializer or in instantiation are only logged, but failing to attach the base context
     * aborts init.
     */
    public static void init(Application app, String applicationClassName) {
        appContext = app;
        appClassName = applicationClassName;
        apkPath = app.getApplicationInfo().sourceDir;
        // The labeled block lets the fallback skip the ABI sanity check. For nativeLibraryDir
        // "/data/app/x/lib/arm64", lastIndexOf("/") + 1 points just past the last slash, so the
        // ABI read is "arm64". A null directory throws and is caught, which selects Build.CPU_ABI.
        detectCpu:
        {
            try {
                String nativeLibraryDir = appContext.getApplicationInfo().nativeLibraryDir;
                int lastIndexOf = nativeLibraryDir.lastIndexOf("/") + 1;
                if (lastIndexOf >= nativeLibraryDir.length()) {
                    // No directory name to read the ABI from: use Build's and skip the checks below
                    GlobalConfig.cpuAbi = Build.CPU_ABI;
                    break detectCpu;
                }
                GlobalConfig.cpuAbi = nativeLibraryDir.substring(lastIndexOf);
            } catch (Exception unused) {
                GlobalConfig.cpuAbi = Build.CPU_ABI;
            }
            Logger.info("Cpu:" + GlobalConfig.cpuAbi);
            String lowerCase = GlobalConfig.cpuAbi.toLowerCase();
            // A directory name holding neither "arm" nor "x86" is not taken as an ABI. On API 21+
            // the first entry of SUPPORTED_ABIS is used, since it is the device's preferred ABI.
            if (!lowerCase.contains("arm") && !lowerCase.contains("x86")) {
                if (Build.VERSION.SDK_INT >= 21) {
                    GlobalConfig.cpuAbi = Build.SUPPORTED_ABIS[0];
                } else {
                    GlobalConfig.cpuAbi = Build.CPU_ABI;
                }
                Logger.info("AndroidInfo.appCpu:" + GlobalConfig.cpuAbi);
            }
        }
        try {
            // A failure here is only logged, so init continues even though the tasks may not have
            // been reset.
            UpdateInitializer initializer = (UpdateInitializer) Class.forName(initializerName).newInstance();
            Method declaredMethod = UpdateInitializer.class.getDeclaredMethod("a", new Class[]{Context.class});
            declaredMethod.setAccessible(true);
            declaredMethod.invoke(initializer, new Object[]{appContext});
        } catch (Exception e) {
            Logger.logException("真实application重新初始化异常", e);
        }
        // The return value is ignored; the result is read back from the static baseContext and
        // application fields.
        attachRealApplication();
        try {
            // attachBaseContext is protected in ContextWrapper, hence setAccessible. If
            // attachRealApplication failed, baseContext is null, invoke throws, and the exception
            // is rethrown as IllegalStateException.
            Method declaredMethod = ContextWrapper.class.getDeclaredMethod("attachBaseContext", new Class[]{Context.class});
            declaredMethod.setAccessible(true);
            declaredMethod.invoke(baseContext, new Object[]{appContext});
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static Application getApplication() {
        return application;
    }

    /**
     * Uses the class's no-argument constructor. On failure, application keeps its previous value,
     * which is null on the first call.
     */
    private static Application attachRealApplication() {
        try {
            Class<?> cls = Class.forName(appClassName);
            baseContext = (ContextWrapper) cls.newInstance();
            application = (Application) baseContext;
        } catch (Exception e) {
            Logger.logException("反射真实application异常", e);
        }
        return application;
    }

    /**
     * Despite the name, this returns true only when all three layers report up to date.
     * UpdateChecker uses that as the gate for the restart prompt and message 18.
     */
    public static boolean isLayerUpdating() {
        Logger.info("是否正在安卓层更新    AssetsVersion::" + versionStore.assetsInfo.isUpToDate() + "  LibSoVersion :" + versionStore.libSoInfo.isUpToDate() + "  DexVersion : " + versionStore.dexInfo.isUpToDate());
        return versionStore.assetsInfo.isUpToDate() && versionStore.libSoInfo.isUpToDate() && versionStore.dexInfo.isUpToDate();
    }

    /**
     * Sums the megabyte sizes of the layers whose server version is newer (compareVersion == -1
     * means local is older). Each size comes from a URL's Content-Length, so every branch makes a
     * network request and must stay off the main thread. Each addition is truncated to int: with a
     * 2.7 MB dex and a 1.6 MB library, the total becomes 2 and then 3. The hot APK size is stored
     * in GlobalConfig but never added to the total.
     */
    public static int computeTotalSize(UpdateConfig config) {
        int totalSize = 0;
        if (config == null) {
            return 0;
        }
        if (UpdateChecker.getInstance().versionManager.needsUpdate()) {
            try {
                GlobalConfig.hotApkSize = AssetCopier.bytesToMb(new URL(config.hotAPKUrl).openConnection().getContentLength());
            } catch (IOException e) {
                Logger.logException("dexSize获取异常", e);
            }
        }
        if (AppUtils.compareVersion(versionStore.dexInfo.newVersion, config.dexVersion) == -1) {
            try {
                Limits.dexSize = AssetCopier.bytesToMb(new URL(config.dexUrl).openConnection().getContentLength());
                totalSize = (int) (totalSize + Limits.dexSize);
            } catch (IOException e) {
                Logger.logException("dexSize获取异常", e);
            }
        }
        if (AppUtils.compareVersion(versionStore.libSoInfo.newVersion, config.libVersion) == -1) {
            try {
                Limits.soLibSize = AssetCopier.bytesToMb(new URL(config.libSoUrl).openConnection().getContentLength());
                totalSize = (int) (totalSize + Limits.soLibSize);
            } catch (IOException e) {
                Logger.logException("SoSize获取异常", e);
            }
        }
        if (AppUtils.compareVersion(versionStore.assetsInfo.newVersion, config.patchAssestVersion) == -1) {
            try {
                Limits.patchAssetsSize = AssetCopier.bytesToMb(new URL(config.patchAssestUrl).openConnection().getContentLength());
                totalSize = (int) (totalSize + Limits.patchAssetsSize);
            } catch (IOException e) {
                Logger.logException("hotres Size获取异常", e);
            }
        }
        // This branch reads the URL from the version manager's own serverConfig, not from the
        // config parameter.
        if (UpdateChecker.getInstance().versionManager.compareSpecialRes() == -1) {
            try {
                Limits.necessaryResSize = AssetCopier.bytesToMb(new URL(UpdateChecker.getInstance().versionManager.serverConfig.unityNecessaryResUrl).openConnection().getContentLength());
                totalSize = (int) (totalSize + Limits.necessaryResSize);
            } catch (IOException e) {
                Logger.logException("specialres Size获取异常", e);
            }
        }
        return totalSize;
    }

    /**
     * When the server's patch assets are newer, the local version is recorded and isAssetsLoaded
     * is cleared before SoftUpdateManager receives the URL and dialog flag and starts. Otherwise
     * assets count as loaded, which lets UpdateChecker continue to the dex layer.
     */
    public static void checkAssetsUpdate(UpdateConfig config) {
        Logger.info("检查Assest更新 当前为" + versionStore.assetsInfo.newVersion + " ->>> " + config.patchAssestVersion);
        if (AppUtils.compareVersion(versionStore.assetsInfo.newVersion, config.patchAssestVersion) == -1) {
            versionStore.assetsInfo.newVersion = config.patchAssestVersion;
            GlobalConfig.isAssetsLoaded = false;
            SoftUpdateManager manager = BaseUpdateTask.getTask(SoftUpdateManager.class);
            manager.downloadUrl = config.patchAssestUrl;
            GlobalConfig.newAssetsVersion = config.patchAssestVersion;
            manager.showProgress = config.showUpdateDialog;
            manager.startUpdate();
            return;
        }
        GlobalConfig.isAssetsLoaded = true;
    }

    /**
     * isDexUpdating marks that a dex change is pending, and UpdateChecker later uses it to decide
     * on the restart prompt. Above dexLimitLevel the version and flags still change but nothing is
     * downloaded, so isDexLoaded stays false here.
     */
    public static void checkDexUpdate(UpdateConfig config) {
        Logger.info("检查Dex更新 当前为" + versionStore.dexInfo.newVersion + "   ->>>   " + config.dexVersion);
        if (AppUtils.compareVersion(versionStore.dexInfo.newVersion, config.dexVersion) == -1) {
            GlobalConfig.isDexUpdating = true;
            GlobalConfig.isDexLoaded = false;
            versionStore.dexInfo.newVersion = config.dexVersion;
            DexUpdateTask task = BaseUpdateTask.getTask(DexUpdateTask.class);
            // Dex updates only run up to a configured SDK level
            if (Build.VERSION.SDK_INT <= GlobalConfig.dexLimitLevel) {
                task.downloadUrl = config.dexUrl;
                task.dexVersion = config.dexVersion;
                task.reportProgress = config.showUpdateDialog;
                task.startLoadDex();
            }
            return;
        }
        GlobalConfig.isDexLoaded = true;
    }

    /**
     * Same pattern as the asset check. A successful so-library check is what lets UpdateChecker go
     * on to the assets and then the dex.
     */
    public static void checkSoUpdate(UpdateConfig config) {
        Logger.info("检查So更新 当前为" + versionStore.libSoInfo.newVersion + "   ->>>   " + config.libVersion);
        if (AppUtils.compareVersion(versionStore.libSoInfo.newVersion, config.libVersion) == -1) {
            Logger.info("souppath " + config.libSoUrl);
            GlobalConfig.isSoLoaded = false;
            versionStore.libSoInfo.newVersion = config.libVersion;
            SoLibUpdateTask task = BaseUpdateTask.getTask(SoLibUpdateTask.class);
            task.libUrl = config.libSoUrl;
            GlobalConfig.newLibVersion = config.libVersion;
            task.showProgress = config.showUpdateDialog;
            task.startSoUpdate();
            return;
        }
        GlobalConfig.isSoLoaded = true;
    }
}
