/*
 * Tests the game screen's bridge to the SDK, the device and the game script, one concern per test.
 * Each test starts from a fresh MainActivity made by AppRunner.launchGame and a cleared log. It
 * calls the activity's methods as the script or SDK would, then checks the answers together with
 * the messages that AppRunner.sentToGame records. SDK effects are read back from fields on the
 * TwAPI singleton and from the TwAPI log tag; device answers come from Robolectric shadows set
 * just before each call.
 */
package com.eltator.mobile.wzcq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.WindowInsets;
import android.os.BatteryManager;
import android.view.WindowManager;

import com.eltator.game.sdk.TWPayParams;
import com.eltator.game.sdk.TWUserExtraData;
import com.eltator.game.sdk.verify.TwUser;
import com.eltator.gamesdk.TwAPI;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    /**
     * Created anew for every test by launch.
     */
    private MainActivity game;

    @Before
    public void launch() throws Exception {
        game = AppRunner.launchGame();
        // Cleared after the launch so the TwAPI log checks see only lines the test itself caused.
        ShadowLog.clear();
    }

    @Test
    public void startKeepsScreenOnAndReportsBattery() throws Exception {
        // Keep-screen-on is a window flag bit, so the test masks it out of the layout flags.
        assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The callback registered with the SDK at start is what the later tests call to play back
        // SDK results.
        assertNotNull(TwAPI.getInstance().callback);
        // Level 42 of scale 100; the broadcast reaches its receiver only when the looper runs,
        // hence the 100 ms below.
        game.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        AppRunner.runFor(Duration.ofMillis(100));
        assertEquals(42, game.getBattery());
        // The game receives both numbers unchanged as a JSON argument, not as a percentage worked
        // out from them.
        assertTrue(AppRunner.sentToGame().contains("OnBatteryChanged({\"intLevel\":42,\"intScale\":100})"));
    }

    @Test
    public void loginSendsTheSignedInUserAndAccountCallsReachTheGame() {
        // User 7 with token t0k becomes the JSON that login sends.
        TwAPI.getInstance().signedInUser = new TwUser(7, "t0k");
        game.login();
        game.logoutAccount();
        game.deleteAccount();
        game.logout();
        game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.onBackPressed();
        // The user cancels the SDK's exit, and an account deletion fails: the game is told neither.
        TwAPI.getInstance().callback.onExitResult(false);
        TwAPI.getInstance().callback.onDeleteAccountResult(false);
        // Compared in order: the calls above yield exactly these seven messages, and the cancelled
        // exit and failed deletion add none.
        assertEquals(List.of("OnEltaTorLoginSuc({\"userid\":7,\"Token\":\"t0k\"})", "OnLogoutSuc()",
                "ResetAgreeProtocol()", "OnLogoutSuc()", "OnExitSuc()", "OnExitSuc()", "OnExitSuc()"), AppRunner.sentToGame());

        // The agreement text set on the SDK is returned exactly as it stands.
        TwAPI.getInstance().agreement = "用户协议";
        assertEquals("用户协议", game.GetAgreement());
        game.showAgreementDialog();
        // Showing the dialog is checked through the last line logged under the TwAPI tag.
        assertEquals("showAgreementDialog", ShadowLog.getLogsForTag("TwAPI").get(ShadowLog.getLogsForTag("TwAPI").size() - 1).msg);
    }

    @Test
    public void payHandsTheOrderToTheSdkWhichAnswersUnpaid() {
        // Every field arrives as a JSON string. Price and roleLevel come out as numbers,
        // productName fills productDesc, and buyNum is 1 though the order carries no count.
        game.pay("{\"price\":\"6\",\"productId\":\"gem6\",\"productName\":\"60 gems\",\"roleId\":\"r1\","
                + "\"roleLevel\":\"12\",\"roleName\":\"hero\",\"serverId\":\"s1\",\"serverName\":\"one\",\"vip\":\"3\",\"extension\":\"x\"}");
        TWPayParams params = TwAPI.getInstance().lastPayParams;
        assertEquals(6, params.price);
        assertEquals(12, params.roleLevel);
        assertEquals("gem6", params.productId);
        assertEquals("60 gems", params.productDesc);
        assertEquals(1, params.buyNum);
        // The first TwAPI log line is the SDK's answer to the order, which ends in unpaid.
        assertTrue(ShadowLog.getLogsForTag("TwAPI").get(0).msg.endsWith("unpaid"));
    }

    @Test
    public void roleDataSkipsTypesOneAndSixAndSendsSevenAsOne() {
        // Cleared first so the null check below proves that types 1 and 6 never reached the SDK.
        TwAPI.getInstance().lastExtraData = null;
        game.submitExtendData("{\"type\":1}");
        game.submitExtendData("{\"type\":6}");
        assertNull(TwAPI.getInstance().lastExtraData);
        game.submitExtendData("{\"type\":7,\"serverId\":\"9\",\"roleName\":\"hero\"}");
        TWUserExtraData data = TwAPI.getInstance().lastExtraData;
        // Type 7 is sent as data type 1 and a missing professionRoleId becomes 0, while type 3
        // with "5" gives 5.
        assertEquals(1, data.dataType);
        assertEquals("9", data.serverID);
        assertEquals(0, data.professionroleid);
        game.submitExtendData("{\"type\":3,\"professionRoleId\":\"5\"}");
        assertEquals(5, TwAPI.getInstance().lastExtraData.professionroleid);
    }

    @Test
    public void copyFileSendsTheCopiedSizeOrZero() throws Exception {
        File source = File.createTempFile("source", ".bin");
        // 1234 zero bytes, so the copied size is known in advance.
        Files.write(source.toPath(), new byte[1234]);
        File target = new File(source.getParentFile(), "copied/target.bin");
        // Two copies at once: each reports its own outcome.
        game.copyFile("{\"SourcePath\":\"" + source + "\",\"TargetPath\":\"" + target + "\"}");
        // The missing source answers 0 and creates no target, and the non-JSON request answers
        // nothing, so exactly two messages are expected.
        game.copyFile("{\"SourcePath\":\"" + source + ".missing\",\"TargetPath\":\"" + target + "2\"}");
        game.copyFile("not json");
        // The copies finish in the background, so the test sleeps in real time, up to 200 × 20 ms
        // = 4 s, until both answers are in.
        for (int i = 0; i < 200 && AppRunner.sentToGame().size() < 2; i++) {
            Thread.sleep(20);
        }
        // Compared as a set because the two copies can finish in either order.
        assertEquals(Set.of("OnCopyFileResult(1234)", "OnCopyFileResult(0)"), new HashSet<>(AppRunner.sentToGame()));
        assertFalse(new File(target + "2").exists());
    }

    @Test
    public void memoryNetworkAndScreenFiguresComeFromTheDevice() throws Exception {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 2048 MiB free and a 512 MiB threshold are given in bytes, and the game answers in KiB.
        // So free is 2048 << 10, threshold is 512 << 10, and what is left above the threshold is
        // 2048 - 512 = 1536 MiB, that is 1536 << 10.
        memory.availMem = 2048L << 20;
        memory.threshold = 512L << 20;
        memory.lowMemory = true;
        ActivityManager activityManager = (ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activityManager).setMemoryInfo(memory);
        assertEquals(2048L << 10, game.SystemAvaialbeMemorySize());
        assertTrue(game.isLowMemory());
        assertEquals(1536L << 10, game.getMemoryLimitResidue());
        assertEquals(512L << 10, game.getMemoryThreshold());
        assertTrue(game.GetSystemeMemoryTotalSize() > 0);

        ConfigurationInfo gl = new ConfigurationInfo();
        // GL ES 3.2 in packed form, with the major version in the upper 16 bits and the minor in
        // the lower; the game passes it back unchanged.
        gl.reqGlEsVersion = 0x30002;
        shadowOf(activityManager).setDeviceConfigurationInfo(gl);
        assertEquals(0x30002, game.GetDeviceConfigurationInfo());

        ConnectivityManager connectivity = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network gives 1; the same network disconnected gives 0.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(1, game.isWifiConnect());
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertEquals(0, game.isWifiConnect());

        assertTrue(game.getStatusBarHeight() > 0);
        File file = File.createTempFile("size", ".bin");
        Files.write(file.toPath(), new byte[321]);
        // The size in bytes, and 0 rather than an error for a path that does not exist.
        assertEquals(321, game.GetFileSize(file.getPath()));
        assertEquals(0, game.GetFileSize(file.getPath() + ".missing"));
    }

    @Test
    public void versionAndUnzipQueriesAnswerFromTheLauncher() throws Exception {
        assertEquals("1.0.0", game.getVersionCode());
        // Robolectric gives the app no native library folder, so the ABI is the device's.
        assertEquals(Build.CPU_ABI, game.getCurABI());
        // The config answer is the JSON the launcher fetched; its first VersionList entry holds
        // the same 1.0.0.
        assertEquals(new JSONObject(game.GetServerConfigData()).getJSONArray("VersionList").getJSONObject(0).getString("newVersion"), "1.0.0");
        // One second of looper time passes before the unzip state is read.
        AppRunner.runFor(Duration.ofSeconds(1));
        assertEquals(2, game.CheckAssestUnZiping());
        game.selectVersion(3);
        // Selecting a version sends IsCompleteSwitch() and nothing else.
        assertEquals(List.of("IsCompleteSwitch()"), AppRunner.sentToGame());
    }

    @Test
    public void deviceQueriesAnswerFromTheDevice() {
        assertEquals(35, game.getSelfAPI());
        // 1 for an installed package, here this app's own, and 0 for an unknown one.
        assertEquals(1, game.CheckProgress("com.eltator.mobile.wzcq"));
        assertEquals(0, game.CheckProgress("no.such.app"));
        // Thirty-two uppercase hex digits.
        assertTrue(game.getAndroidID().matches("[0-9A-F]{32}"));
        // Only methods the SDK offers count: login does, Share does not.
        assertTrue(game.IsContainsMethod("login"));
        assertFalse(game.IsContainsMethod("Share"));
        // With no cutout applied, the mobile config reports a notch height of 0.
        assertTrue(game.GetMobileConfig().contains("\"notchHeight\":0"));
        assertEquals("com.eltator.mobile.wzcq", game.getApplicationName());
        assertEquals("com.eltator.mobile.wzcq", game.getDefaultPackageName());
    }

    @Test
    public void audioPermissionIsAskedWithCodeThreeAndADenialExplained() {
        // The permission is not yet granted, so the call answers false and asks for it with
        // request code 3.
        assertFalse(game.reqAudioPermission());
        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        assertEquals(3, request.requestCode);

        String[] audio = {Manifest.permission.RECORD_AUDIO};
        // A denial with no rationale to show opens a dialog explaining that recording is
        // unavailable; the title is compared exactly.
        game.onRequestPermissionsResult(3, audio, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("录音权限不可用", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // When a rationale should be shown, the same denial opens a different dialog, whose
        // positive button asks again with code 3.
        shadowOf(game.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        game.onRequestPermissionsResult(3, audio, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("申请权限", shadowOf(rationale).getTitle().toString());
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(3, shadowOf(game).getLastRequestedPermission().requestCode);

        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Once granted, the check answers true; other permissions go through requestSHPermissions
        // with code 321.
        assertTrue(game.reqAudioPermission());
        assertEquals(PackageManager.PERMISSION_GRANTED, game.checkSHSelfPermission(Manifest.permission.RECORD_AUDIO));
        game.requestSHPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals(321, shadowOf(game).getLastRequestedPermission().requestCode);
    }

    @Test
    public void notchOnAConfigurationChangeIsSentAsRefreshAdapt() {
        // A configuration change with unchanged settings, followed by insets carrying an 80 px
        // cutout on the left edge.
        game.onConfigurationChanged(game.getResources().getConfiguration());
        WindowInsets insets = new WindowInsets.Builder()
                .setDisplayCutout(new DisplayCutout(Insets.of(80, 0, 0, 0), new Rect(0, 0, 80, 200), null, null, null)).build();
        game.getWindow().getDecorView().dispatchApplyWindowInsets(insets);
        // The cutout's 80 px inset becomes notchHeight, and the first message to the game is
        // RefreshAdapt with the screen figures.
        assertTrue(game.GetMobileConfig().contains("\"notchHeight\":80"));
        assertTrue(AppRunner.sentToGame().get(0).startsWith("RefreshAdapt({\"realWidth\":"));
        assertFalse(game.DisplayCutout());
    }

    @Test
    public void updateClickDownloadsTheGivenUrlOrGoesHomeLater() throws Exception {
        // Mounted external storage lets the positive button start a DownloadManager download.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        game.onUpdateClick("2.0.0", "http://config.example:83/res/new.apk");
        AppRunner.runFor(Duration.ofMillis(100));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("版本更新", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRunner.runFor(Duration.ofMillis(100));
        // The request the app queued is read back to check its URL, then marked successful.
        DownloadManager.Request request = AppRunner.downloadRequest(game);
        assertEquals("http://config.example:83/res/new.apk", shadowOf(request).getUri().toString());
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);

        game.onUpdateClick("2.0.0", "http://config.example:83/res/new.apk");
        AppRunner.runFor(Duration.ofMillis(100));
        // The second prompt is declined: the negative button opens the home screen and ends the
        // process, which ShadowProcess records.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppRunner.runFor(Duration.ofMillis(100));
        Intent home = shadowOf(game).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
