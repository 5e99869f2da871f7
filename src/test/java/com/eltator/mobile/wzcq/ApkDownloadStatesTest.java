package com.eltator.mobile.wzcq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;


import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadService.class)
public class ApkDownloadStatesTest {

    /** A download the device's service already has for the update's URL. */
    private static DownloadManager.Request earlierDownload(Context context, int status) {
        DownloadManager downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(APK_URL)).setTitle("new.apk");
        downloads.enqueue(request);
        shadowOf(request).setStatus(status);
        return request;
    }

    private static final String APK_URL = "http://config.example:83/res/new.apk";

    /** A device's storage: mounted, with the public Downloads folder inside it. */
    private static File downloadsFolder() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
        downloads.mkdirs();
        return downloads;
    }

    private static void acceptUpdate(MainActivity game) throws InterruptedException {
        game.onUpdateClick("2.0.0", APK_URL);
        AppRunner.runFor(Duration.ofMillis(100));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRunner.runFor(Duration.ofMillis(100));
    }

    @Test
    public void runningDownloadOfTheSameUrlIsFollowed() throws Exception {
        downloadsFolder();
        MainActivity game = AppRunner.launchGame();
        DownloadManager.Request running = earlierDownload(game, DownloadManager.STATUS_RUNNING);
        acceptUpdate(game);
        DownloadService.setStatusUntilPolled(running, DownloadManager.STATUS_RUNNING);
        shadowOf(running).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        Thread.sleep(100);
        AppRunner.runFor(Duration.ofMillis(100));
        assertEquals(1, shadowOf((DownloadManager) game.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void finishedDownloadWithItsFileIsInstalledAtOnce() throws Exception {
        Files.write(new File(downloadsFolder(), "new.apk").toPath(), new byte[]{1});
        MainActivity game = AppRunner.launchGame();
        shadowOf(game.getPackageManager()).setCanRequestPackageInstalls(true);
        earlierDownload(game, DownloadManager.STATUS_SUCCESSFUL);
        acceptUpdate(game);
        ShadowActivity.IntentForResult install = null;
        for (int i = 0; i < 500 && install == null; i++) {
            Thread.sleep(10);
            install = shadowOf(game).getNextStartedActivityForResult();
        }
        assertEquals(101, install.requestCode);
        assertEquals("content://com.eltator.mobile.wzcq.fileProvider/download/new.apk", install.intent.getData().toString());
        assertEquals(1, shadowOf((DownloadManager) game.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    @Test
    public void failedDownloadIsStartedAgain() throws Exception {
        downloadsFolder();
        MainActivity game = AppRunner.launchGame();
        acceptUpdate(game);
        DownloadManager.Request first = AppRunner.downloadRequest(game);
        DownloadService.setStatusUntilPolled(first, DownloadManager.STATUS_FAILED);
        DownloadManager downloads = (DownloadManager) game.getSystemService(Context.DOWNLOAD_SERVICE);
        for (int i = 0; i < 100 && shadowOf(downloads).getRequestCount() < 2; i++) {
            AppRunner.runFor(Duration.ofMillis(50));
        }
        assertEquals(2, shadowOf(downloads).getRequestCount());
    }

}
