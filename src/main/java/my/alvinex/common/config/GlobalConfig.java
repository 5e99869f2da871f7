/*
 * Declares mutable static fields with starting values and no logic of its own, so any reader sees
 * whatever the last writer stored. UpdateConfig both reads fields from it and writes fields into
 * it while parsing version JSON.
 */
package my.alvinex.common.config;

/**
 * Process-wide static settings with no locking. The JSON constructor of UpdateConfig overwrites
 * restartAfterUpdate, dexLimitLevel, updateWindowSize, platformId, splashSpeed, updateSpeed and
 * isOpenPush. It reads cpuAbi, isAgreementAccepted and apkVersion.
 */
public final class GlobalConfig {
    public static int platformId;
    public static int channelId;
    public static boolean isFirstInstall;
    public static boolean isCoverInstall;
    /**
     * UpdateConfig matches this against exactly "x86" and "arm64". Any other value, including this
     * default, selects the plain hotLib.zip name.
     */
    public static String cpuAbi = "arm";
    public static String buildTag = "";

    public static String apkVersion = "";
    public static String serverConfigData = "";
    public static int minUpdateLevel = 2;
    public static int updateMode = 1;
    public static boolean isPatchMode;
    public static boolean zipSkipSoFiles = false;
    public static int loadStatus;
    /**
     * Zip paths start with "/assets/", the same prefix used by specialResPath and resourceListPath
     * below.
     */
    public static String[] initialZipPaths = new String[]{
            "/assets/First.zip",
            "/assets/Second.zip"
    };
    public static String specialResPath = "/assets/SpecialRes.zip";
    public static String resourceListPath = "/assets/ResourceList.txt";
    public static boolean isVersionLoaded = false;
    public static boolean isHotUpdating = false;
    public static boolean isReady = false;
    public static boolean isNecessaryResLoaded = false;
    public static boolean isSourceApkUnzipped = false;
    public static boolean isSoLoaded = false;
    public static boolean isAssetsLoaded = false;
    public static boolean isDexLoaded = false;
    public static boolean isOpenPush = false;
    public static boolean isDexUpdating = false;
    public static int restartAfterUpdate = 0;
    public static boolean isShowUpdateWindow = true;
    /**
     * Replaced by the JSON key showUpdateWndSize when that key holds a number. A bad value leaves
     * this default.
     */
    public static int updateWindowSize = 5;
    public static boolean isUpdateDone = false;
    /**
     * This 999 holds only until a JSON parse. If the dexLimitLevel key is absent or empty,
     * UpdateConfig sets 99999 instead of restoring 999.
     */
    public static int dexLimitLevel = 999;
    public static float hotApkSize = 0.0f;
    public static boolean isLargeUpdate = false;
    public static float updateSize = 0.0f;
    public static float rawUpdateSize = 0.0f;
    public static float uiScale = 0.0f;
    public static float progressBarWidth = 50.0f;
    public static String apiBaseUrl = "http://game.example/api";
    public static int lastErrorCode = 0;
    public static String newAssetsVersion = "";
    public static String newLibVersion = "";
    /**
     * Both speeds are overwritten only by valid integer JSON values. A bad value is skipped and
     * leaves the previous number.
     */
    public static int updateSpeed = 20;
    public static int splashSpeed = 50;
    public static boolean isCheckEnabled = true;
    /**
     * When true during a parse, UpdateConfig sets its libVersion and patchAssestVersion to
     * apkVersion.
     */
    public static boolean isAgreementAccepted = false;
}
