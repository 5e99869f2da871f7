/*
 * Turns the server's version JSON into one object of version strings and download URLs, and copies
 * a few tuning values from it into GlobalConfig. The JSON constructor works in a fixed order:
 * version keys first, then resUrl, then URLs built as resUrl + path + cdnVersion. resUrl and
 * cdnVersion must therefore be read before any URL is built. Most keys are taken only when present
 * and non-empty; otherwise the field keeps its default. The no-argument constructor leaves every
 * field at its default.
 */
package my.alvinex.common.update.version;

import my.alvinex.common.config.GlobalConfig;
import my.alvinex.common.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateConfig {

    // 远程版本信息字段
    public String newVersion = "";
    public String resUrl = "";
    public String newApkUrl = "";
    public String apkVersion = "";
    public String resVersion = "";
    public String hotapkVersion = "";
    public String hotAPKUrl = "";
    public String md5mapUrl = "";
    /**
     * Read with getInt, which also accepts numeric strings such as "3". A non-numeric value throws
     * out of the constructor.
     */
    public int unzipCount = 0;
    public String cdnVersion = "";
    public boolean isOriginalApkUnziped = false;
    public boolean isOpenAndroidUpdateTip = true;
    public boolean isApkAssest = false;
    public boolean isIl2cpp = true;
    public String libVersion = "";
    public String libSoUrl = "";
    public String patchAssestVersion = "";
    public String patchAssestUrl = "";
    public String dllVersion = "";
    public String dmVersionUrl = "";
    public String specialResVersion = "";
    public String unityNecessaryResUrl = "";
    public boolean showProgressDialog = true;
    public boolean showUpdateDialog = true;
    public String dexVersion = "";
    public String dexUrl = "";
    public boolean isOpenAndroidUpdate = true;
    public String resListUrl = "";

    // 本地文件名配置
    private String specialResZipName = "SpecialRes.zip";
    private String necessaryResZipName = "necessaryGameResName.zip";
    private String assetsZipName = "assets.zip";
    private String dmZipName = "dm.zip";
    private String hotdexZipName = "hotdex.zip";
    private String resourceListName = "ResourceList.txt";
    /**
     * Used with cdnVersion only when the JSON has no non-empty newApk key.
     */
    public String newApkName = "new.apk";
    public boolean forceUpdate = false;

    public UpdateConfig() {
        // 默认构造，所有字段保持初始值
    }

    /**
     * 从远程 JSON 构造
     *
     * @param jsonObject 版本信息 JSON
     */

    public UpdateConfig(JSONObject jsonObject) throws JSONException {
        try {
            // With null input every field keeps its default, every URL stays "", and GlobalConfig
            // is left untouched.
            if (jsonObject == null) {
                Logger.warn("版本信息传入为空");
                return;
            }

            // ========== 基本版本字段 ==========
            if (jsonObject.has("apkVersion") && !jsonObject.getString("apkVersion").isEmpty()) {
                // getString turns non-string values into text, so a number 12 becomes "12". An
                // empty string leaves the default in place.
                this.apkVersion = jsonObject.getString("apkVersion");
            }
            if (jsonObject.has("resVersion") && !jsonObject.getString("resVersion").isEmpty()) {
                this.resVersion = jsonObject.getString("resVersion");
            }
            if (jsonObject.has("newVersion") && !jsonObject.getString("newVersion").isEmpty()) {
                this.newVersion = jsonObject.getString("newVersion");
            }
            if (jsonObject.has("hotapk_version") && !jsonObject.getString("hotapk_version").isEmpty()) {
                this.hotapkVersion = jsonObject.getString("hotapk_version");
            }
            // No emptiness check here, so an empty dex_version replaces the default.
            if (jsonObject.has("dex_version")) {
                this.dexVersion = jsonObject.getString("dex_version");
            }
            if (jsonObject.has("patchAssest_version") && !jsonObject.getString("patchAssest_version").isEmpty()) {
                this.patchAssestVersion = jsonObject.getString("patchAssest_version");
            }
            if (jsonObject.has("dllVersion") && !jsonObject.getString("dllVersion").isEmpty()) {
                this.dllVersion = jsonObject.getString("dllVersion");
            }
            if (jsonObject.has("cdnVersion") && !jsonObject.getString("cdnVersion").isEmpty()) {
                this.cdnVersion = jsonObject.getString("cdnVersion");
            }
            if (jsonObject.has("specialResVersion") && !jsonObject.getString("specialResVersion").isEmpty()) {
                this.specialResVersion = jsonObject.getString("specialResVersion");
            }
            if (jsonObject.has("libVersion") && !jsonObject.getString("libVersion").isEmpty()) {
                this.libVersion = jsonObject.getString("libVersion");
            }
            if (jsonObject.has("patchAssest_version") && !jsonObject.getString("patchAssest_version").isEmpty()) {
                this.patchAssestVersion = jsonObject.getString("patchAssest_version");
            }
            if (jsonObject.has("ApkAssest") && !jsonObject.getString("ApkAssest").isEmpty()) {
                // Only the exact text "true" gives true. A JSON boolean true also reads as "true",
                // but "TRUE" or "1" give false.
                this.isApkAssest = jsonObject.getString("ApkAssest").equals("true");
            }

            // When the agreement flag is set, both versions become apkVersion, whatever
            // the JSON held.
            if (GlobalConfig.isAgreementAccepted) {
                this.libVersion = GlobalConfig.apkVersion;
                this.patchAssestVersion = GlobalConfig.apkVersion;
            }

            // ========== 资源下载地址 ==========
            if (jsonObject.has("resUrl") && !jsonObject.getString("resUrl").isEmpty()) {
                // Every URL below starts with this prefix. If the key is absent, the URLs become
                // bare names, such as "hotdex.zip" plus cdnVersion.
                this.resUrl = jsonObject.getString("resUrl");
            }

            if (jsonObject.has("dex_url") && !jsonObject.getString("dex_url").isEmpty()) {
                // Example: resUrl "R/", dex_url "d.zip" and cdnVersion "C" give "R/d.zipC".
                // Without dex_url the result is "R/hotdex.zipC".
                this.dexUrl = this.resUrl + jsonObject.getString("dex_url") + this.cdnVersion;
            } else {
                this.dexUrl = this.resUrl + this.hotdexZipName + this.cdnVersion;
            }

            if (jsonObject.has("libSoUrl") && !jsonObject.getString("libSoUrl").isEmpty()) {
                // Here the JSON value is a path segment, with the ABI-specific zip name added
                // after it. Example: resUrl "R/", libSoUrl "so/", cpuAbi "arm64" and cdnVersion
                // "C" give "R/so/hotLib_arm64-v8a.zipC".
                this.libSoUrl = this.resUrl + jsonObject.getString("libSoUrl") + getHotLibZipName() + this.cdnVersion;
            } else {
                this.libSoUrl = this.resUrl + getHotLibZipName() + this.cdnVersion;
            }

            if (jsonObject.has("hotAPKUrl") && !jsonObject.getString("hotAPKUrl").isEmpty()) {
                // Uses the same ABI-specific zip name as libSoUrl. When both keys are missing, the
                // two URLs come out identical.
                this.hotAPKUrl = this.resUrl + jsonObject.getString("hotAPKUrl") + getHotLibZipName() + this.cdnVersion;
            } else {
                this.hotAPKUrl = this.resUrl + getHotLibZipName() + this.cdnVersion;
            }

            if (jsonObject.has("resList") && !jsonObject.getString("resList").isEmpty()) {
                this.resListUrl = this.resUrl + jsonObject.getString("resList") + this.cdnVersion;
            } else {
                this.resListUrl = this.resUrl + this.resourceListName + this.cdnVersion;
            }

            if (jsonObject.has("unityNecessaryResPath") && !jsonObject.getString("unityNecessaryResPath").isEmpty()) {
                this.unityNecessaryResUrl = this.resUrl + jsonObject.getString("unityNecessaryResPath") + this.cdnVersion;
            } else {
                // Without the key, the default name is SpecialRes.zip.
                this.unityNecessaryResUrl = this.resUrl + this.specialResZipName + this.cdnVersion;
            }

            if (jsonObject.has("patchAssest_url") && !jsonObject.getString("patchAssest_url").isEmpty()) {
                this.patchAssestUrl = this.resUrl + jsonObject.getString("patchAssest_url") + this.cdnVersion;
            } else {
                this.patchAssestUrl = this.resUrl + this.assetsZipName + this.cdnVersion;
            }

            if (jsonObject.has("dmVersion_url") && !jsonObject.getString("dmVersion_url").isEmpty()) {
                this.dmVersionUrl = this.resUrl + jsonObject.getString("dmVersion_url") + this.cdnVersion;
            } else {
                this.dmVersionUrl = this.resUrl + this.dmZipName + this.cdnVersion;
            }

            if (jsonObject.has("md5map")) {
                // Not prefixed with resUrl and not checked for emptiness. An empty value yields
                // just cdnVersion, while an absent key leaves "".
                this.md5mapUrl = jsonObject.getString("md5map") + this.cdnVersion;
            }

            if (jsonObject.has("newApk") && !jsonObject.getString("newApk").isEmpty()) {
                // Not prefixed with resUrl. Example: no newApk key with cdnVersion "C" gives
                // "new.apkC".
                this.newApkUrl = jsonObject.getString("newApk") + this.cdnVersion;
            } else {
                this.newApkUrl = this.newApkName + this.cdnVersion;
            }

            // ========== 全局配置字段 ==========
            if (jsonObject.has("restartAfterUpdate") && !jsonObject.getString("restartAfterUpdate").isEmpty()) {
                // This read sits outside the inner try blocks. A non-numeric value therefore
                // throws out of the whole constructor, and the fields after it are never set.
                GlobalConfig.restartAfterUpdate = jsonObject.getInt("restartAfterUpdate");
            }

            if (jsonObject.has("dexLimitLevel") && !jsonObject.getString("dexLimitLevel").isEmpty()) {
                GlobalConfig.dexLimitLevel = jsonObject.getInt("dexLimitLevel");
            } else {
                // Each parse without a usable key resets the limit to 99999, overwriting any
                // earlier value.
                GlobalConfig.dexLimitLevel = 99999;
            }

            // Each of these four reads has its own try. A bad value skips only that setting, and
            // parsing continues.
            try {
                if (jsonObject.has("showUpdateWndSize") && !jsonObject.getString("showUpdateWndSize").isEmpty()) {
                    GlobalConfig.updateWindowSize = jsonObject.getInt("showUpdateWndSize");
                }
            } catch (Exception e) {
                // 忽略
            }

            try {
                if (jsonObject.has("PlatformID") && !jsonObject.getString("PlatformID").isEmpty()) {
                    GlobalConfig.platformId = jsonObject.getInt("PlatformID");
                }
            } catch (Exception e) {
                // 忽略
            }

            try {
                if (jsonObject.has("splashSpeed") && !jsonObject.getString("splashSpeed").isEmpty()) {
                    GlobalConfig.splashSpeed = jsonObject.getInt("splashSpeed");
                }
            } catch (Exception e) {
                // 忽略
            }

            try {
                if (jsonObject.has("updateSpeed") && !jsonObject.getString("updateSpeed").isEmpty()) {
                    GlobalConfig.updateSpeed = jsonObject.getInt("updateSpeed");
                }
            } catch (Exception e) {
                // 忽略
            }

            if (jsonObject.has("isOriginalAPKUnziped")) {
                // getBoolean accepts a JSON boolean or the text "true"/"false" in any case.
                // Anything else throws out of the constructor.
                this.isOriginalApkUnziped = jsonObject.getBoolean("isOriginalAPKUnziped");
            }

            if (jsonObject.has("IsOpenAndroidUpdateTip") && !jsonObject.getString("IsOpenAndroidUpdateTip").isEmpty()) {
                // Only the text "0" turns the flag off. A numeric 0 also reads as "0", but "false"
                // keeps it on. The same rule holds for the three flags below.
                this.isOpenAndroidUpdateTip = !jsonObject.getString("IsOpenAndroidUpdateTip").equals("0");
            }

            if (jsonObject.has("isOpenAndroidUpdate") && !jsonObject.getString("isOpenAndroidUpdate").isEmpty()) {
                this.isOpenAndroidUpdate = !jsonObject.getString("isOpenAndroidUpdate").equals("0");
            }

            if (jsonObject.has("isOpenPush") && !jsonObject.getString("isOpenPush").isEmpty()) {
                GlobalConfig.isOpenPush = !jsonObject.getString("isOpenPush").equals("0");
            }

            if (jsonObject.has("IL2CPP") && !jsonObject.getString("IL2CPP").isEmpty()) {
                this.isIl2cpp = !jsonObject.getString("IL2CPP").equals("0");
            }

            if (jsonObject.has("unzipcount") && !jsonObject.getString("unzipcount").isEmpty()) {
                this.unzipCount = jsonObject.getInt("unzipcount");
            }
        } catch (JSONException e) {
            // The JSONException leaves the constructor unwrapped, as it declares. rethrow never
            // returns; the throw here only satisfies the compiler.
            throw rethrow(e);
        }
    }

    /**
     * 根据 CPU 架构返回热补丁库文件名
     */
    private static String getHotLibZipName() {
        // The match is exact and case-sensitive. For example, "arm64-v8a" or "ARM64" fall through
        // to hotLib.zip.
        if (GlobalConfig.cpuAbi.equals("x86")) {
            return "hotLib_x86.zip";
        }
        if (GlobalConfig.cpuAbi.equals("arm64")) {
            return "hotLib_arm64-v8a.zip";
        }
        return "hotLib.zip";
    }

    // 不声明受检异常，将其原样抛给调用方
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased at run time, so the original throwable is thrown unchanged. The
        // caller infers T as an unchecked type and needs no throws clause for it.
        throw (T) thrown;
    }
}
