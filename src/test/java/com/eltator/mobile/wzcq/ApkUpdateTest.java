/*
 * Follows one APK update from the launcher to the installer. A served config naming version 2.0.0
 * and an APK URL makes the app offer an update, and accepting it enqueues a DownloadManager
 * request for that URL. The test then plays both the download service and the device: it reads
 * progress from the dialog, sends the DOWNLOAD_COMPLETE broadcast, grants install permission
 * through the settings screen (request code 100), and receives the FileProvider install (request
 * code 101). A cancelled install shows a failure dialog on resume, and once the APK is deleted the
 * install check starts nothing.
 */
package com.eltator.mobile.wzcq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import my.alvinex.common.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import my.alvinex.common.update.manager.ApkUpdater;
import my.alvinex.common.update.manager.engine.BaseUpdateTask;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import stubserver.FileServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadService.class)
public class ApkUpdateTest {

    @Test
    public void newerApkOnTheServerIsDownloadedAndInstalledThroughTheFileProvider() throws Exception {
        AppRunner.downloadsFolder();
        // 2.0.0 makes an update offer appear; launchGame serves 1.0.0 when a test needs nothing to
        // update.
        FileServer server = AppRunner.serve(AppRunner.config("\"newVersion\":\"2.0.0\",\"newApk\":\"http://config.example:83/res/new.apk\""));
        try {
            ActivityController<FirstActivity> controller = Robolectric.buildActivity(FirstActivity.class).setup();
            FirstActivity launcher = controller.get();
            // Two seconds of looper time for the config fetch and version check to finish and show
            // the offer.
            AppRunner.runFor(Duration.ofSeconds(2));

            AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("版本更新", shadowOf(update).getTitle().toString());
            assertEquals("发现新版本，是否立即更新？", shadowOf(update).getMessage().toString());
            update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppRunner.runFor(Duration.ofMillis(50));
            AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("正在更新", shadowOf(progress).getTitle().toString());

            // The test plays the device's download service.
            DownloadManager.Request request = AppRunner.downloadRequest(launcher);
            assertEquals("http://config.example:83/res/new.apk", shadowOf(request).getUri().toString());
            // The file the download service would write. Its path must match the
            // .../download/new.apk URI checked below.
            File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "new.apk");
            apk.getParentFile().mkdirs();
            Files.write(apk.toPath(), new byte[]{1, 2, 3});
            // The poller posts a progress message on every query while the download runs, so it
            // runs only until the poller has seen it.
            shadowOf(request).setTotalSize(200);
            shadowOf(request).setBytesSoFar(50);
            DownloadService.setStatusUntilPolled(request, DownloadManager.STATUS_RUNNING);
            shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            // The sleep lets the poller thread query once more and see SUCCESSFUL; runFor then
            // delivers what it posted.
            Thread.sleep(100);
            AppRunner.runFor(Duration.ofMillis(100));
            // 50 of 200 bytes gives 25.0%.
            assertEquals("25.0%", ((TextView) progress.findViewById(R.id.textView)).getText().toString());
            assertFalse(progress.isShowing());

            // Download complete, no install permission yet: the settings screen, request code 100.
            launcher.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            AppRunner.runFor(Duration.ofMillis(100));
            ShadowActivity.IntentForResult settings = shadowOf(launcher).getNextStartedActivityForResult();
            assertEquals(100, settings.requestCode);
            // The per-app unknown-sources settings screen, where installs are allowed.
            assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.intent.getAction());

            // Granted before the result, so the app's recheck on return passes.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
            shadowOf(launcher).receiveResult(settings.intent, Activity.RESULT_OK, null);
            ShadowActivity.IntentForResult install = shadowOf(launcher).getNextStartedActivityForResult();
            assertEquals(101, install.requestCode);
            assertEquals("content://com.eltator.mobile.wzcq.fileProvider/download/new.apk", install.intent.getData().toString());

            // A cancelled install is reported when the launcher comes back.
            shadowOf(launcher).receiveResult(install.intent, Activity.RESULT_CANCELED, null);
            // Cycling pause and resume gives the launcher the comeback the report waits for; three
            // seconds of looper time let the dialog show.
            controller.pause().resume();
            AppRunner.runFor(Duration.ofSeconds(3));
            assertEquals("更新失败", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

            // With the file gone, installing does nothing.
            apk.delete();
            // Calls the install check directly on the running updater task. With no file, nothing
            // is started, not even the settings screen.
            BaseUpdateTask.getTask(ApkUpdater.class).checkInstallPermission();
            assertTrue(shadowOf(launcher).getNextStartedActivityForResult() == null);
        } finally {
            // Stops the server even if an assertion fails, so later tests do not reach it.
            server.stop();
        }
    }
}
