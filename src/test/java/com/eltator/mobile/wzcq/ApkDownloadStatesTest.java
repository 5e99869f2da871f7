/*
 * Checks how the APK update reacts to what the device's download service already holds or reports.
 * A running download of the same URL is followed instead of started twice, a finished one whose
 * file exists goes straight to install, and a failed one is started again. Each test launches into
 * the game screen through AppRunner, accepts the update dialog, then plays the download service by
 * setting statuses on Robolectric's shadow requests; setStatusUntilPolled holds a status until the
 * app's poller has read it. Request counts on the shadow DownloadManager show whether the app
 * started a new download.
 */
package com.eltator.mobile.wzcq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;
import android.widget.TextView;

import my.alvinex.common.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadService.class)
public class ApkDownloadStatesTest {

    /** A download the device's service already has for the update's URL. */
    private static DownloadManager.Request earlierDownload(Context context, int status) {
        DownloadManager downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(APK_URL)).setTitle("new.apk");
        // Enqueued first so the shadow counts it and hands it out, then given the status the app
        // will read on its query.
        downloads.enqueue(request);
        shadowOf(request).setStatus(status);
        return request;
    }

    /**
     * The URL the update offer passes below, so an earlier download of it can match the app's own.
     */
    private static final String APK_URL = "http://config.example:83/res/new.apk";

    /** Accepts the game's update offer on the game screen, where its dialog shows. */
    private static void acceptUpdate(MainActivity game) throws InterruptedException {
        game.onUpdateClick("2.0.0", APK_URL);
        // Lets the main looper run the posted dialog show before the dialog is fetched.
        AppRunner.runFor(Duration.ofMillis(100));
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's context wraps an activity; comparing the base context shows the dialog is
        // on the game screen, not on the destroyed launcher.
        assertSame(game, ((ContextWrapper) update.getContext()).getBaseContext());
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRunner.runFor(Duration.ofMillis(100));
    }

    /** Waits for the app's next start of a screen for a result; plain starts are passed over. */
    private static ShadowActivity.IntentForResult nextStartForResult(MainActivity game) throws InterruptedException {
        ShadowActivity.IntentForResult started = null;
        // Gives up after 1000 rounds of 10 ms of looper time. A plain startActivity is recorded
        // with requestCode -1, so such entries are skipped and polling goes on.
        for (int i = 0; i < 1000 && (started == null || started.requestCode < 0); i++) {
            AppRunner.runFor(Duration.ofMillis(10));
            started = shadowOf(game).getNextStartedActivityForResult();
        }
        // Null if nothing was started in time; the caller's later field read then fails.
        return started;
    }

    @Test
    public void runningDownloadOfTheSameUrlIsFollowed() throws Exception {
        AppRunner.downloadsFolder();
        MainActivity game = AppRunner.launchGame();
        // Registered before accepting, so the app finds the download already running when it
        // looks.
        DownloadManager.Request running = earlierDownload(game, DownloadManager.STATUS_RUNNING);
        acceptUpdate(game);
        // RUNNING holds until the poller reads it, then SUCCESSFUL is set. The sleep gives the
        // poller's thread time to query again.
        DownloadService.setStatusUntilPolled(running, DownloadManager.STATUS_RUNNING);
        shadowOf(running).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        Thread.sleep(100);
        AppRunner.runFor(Duration.ofMillis(100));
        // Still one request: the app followed the existing download instead of enqueuing its own.
        assertEquals(1, shadowOf((DownloadManager) game.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
        // The latest dialog is the progress dialog, and it has closed on success.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void finishedDownloadWithItsFileIsInstalledOnceAllowed() throws Exception {
        // Puts new.apk in the Downloads folder before launch, so the finished download already has
        // its file.
        Files.write(new File(AppRunner.downloadsFolder(), "new.apk").toPath(), new byte[]{1});
        MainActivity game = AppRunner.launchGame();
        earlierDownload(game, DownloadManager.STATUS_SUCCESSFUL);
        acceptUpdate(game);
        // No install permission yet: the settings screen, and back on the game screen once allowed.
        ShadowActivity.IntentForResult settings = nextStartForResult(game);
        // 100 is the request code for the settings screen and 101 the code for the installer, the
        // same codes ApkUpdateTest checks.
        assertEquals(100, settings.requestCode);
        // Permission is granted before the result is delivered, as it would be on returning from
        // settings.
        shadowOf(game.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(game).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult install = nextStartForResult(game);
        assertEquals(101, install.requestCode);
        assertEquals("content://com.eltator.mobile.wzcq.fileProvider/download/new.apk", install.intent.getData().toString());
        // A finished download causes no new request.
        assertEquals(1, shadowOf((DownloadManager) game.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    @Test
    public void failedDownloadIsStartedAgain() throws Exception {
        AppRunner.downloadsFolder();
        MainActivity game = AppRunner.launchGame();
        acceptUpdate(game);
        // The app's own first request; failing it should make the app enqueue the same download
        // again.
        DownloadManager.Request first = AppRunner.downloadRequest(game);
        shadowOf(first).setStatus(DownloadManager.STATUS_FAILED);
        DownloadManager downloads = (DownloadManager) game.getSystemService(Context.DOWNLOAD_SERVICE);
        // Waits up to 500 × 50 ms of looper time for the second request.
        for (int i = 0; i < 500 && shadowOf(downloads).getRequestCount() < 2; i++) {
            AppRunner.runFor(Duration.ofMillis(50));
        }
        assertEquals(2, shadowOf(downloads).getRequestCount());

        // The download started again is followed to its end.
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        DownloadManager.Request again = AppRunner.downloadRequest(game);
        shadowOf(again).setTotalSize(200);
        // 50 of 200 bytes is 50 / 200 × 100 = 25.0, shown as "25.0%".
        shadowOf(again).setBytesSoFar(50);
        DownloadService.setStatusUntilPolled(again, DownloadManager.STATUS_RUNNING);
        shadowOf(again).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        for (int i = 0; i < 500 && progress.isShowing(); i++) {
            AppRunner.runFor(Duration.ofMillis(50));
        }
        // The text set during the RUNNING poll stays after success closes the dialog.
        assertEquals("25.0%", ((TextView) progress.findViewById(R.id.textView)).getText().toString());
        assertFalse(progress.isShowing());
    }

}
