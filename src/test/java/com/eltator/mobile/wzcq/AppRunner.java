/*
 * Provides the host side of the app for the tests: a served folder acting as the config server
 * through a proxy, mounted storage with a Downloads folder, and a way to move time forward. Time
 * moves in 50 ms steps of the main looper, each followed by a 20 ms real sleep, so background
 * threads get to run and post back between idles. The other helpers poll for an outcome (a started
 * screen, a shown error panel, a new download request) in bounded rounds, and return null or the
 * last state when time runs out.
 */
package com.eltator.mobile.wzcq;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import my.alvinex.common.ui.ErrorOverlay;
import my.alvinex.common.update.UpdateChecker;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import stubserver.FileServer;

/** The host's part in the tests: the served folder, and time for the main looper and threads. */
final class AppRunner {

    /** Serves a folder whose config/android_encrypt.json holds config encoded as the server sends it. */
    static FileServer serve(String config) throws Exception {
        // Each call gets a fresh temporary root, so the configs of separate tests never mix.
        File root = Files.createTempDirectory("served").toFile();
        new File(root, "config").mkdirs();
        // A null config leaves the file absent, so a test can write bytes of its own, as
        // ConfigParseErrorTest does.
        if (config != null) {
            Files.write(new File(root, "config/android_encrypt.json").toPath(),
                    Base64.encode(config.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        }
        FileServer server = new FileServer(root);
        // The app's requests name other hosts, such as config.example, so this server is set up as
        // the proxy they go through.
        server.useAsProxy();
        return server;
    }

    static String config(String entry) {
        // For example, config("\"newVersion\":\"1.0.0\"") gives
        // {"VersionList":[{"version":"default","newVersion":"1.0.0"}]}.
        return "{\"VersionList\":[{\"version\":\"default\"," + entry + "}]}";
    }

    /**
     * Starts the app with nothing to update and follows it into the game screen. Each test is a
     * new process to the app, so the launcher of an earlier test is forgotten.
     */
    static MainActivity launchGame() throws Exception {
        // Clears the launcher reference a previous test left in the static field.
        UpdateChecker.activity = null;
        // 1.0.0 offers no update, so the launcher goes on to start the game screen.
        FileServer server = serve(config("\"newVersion\":\"1.0.0\""));
        try {
            ActivityController<FirstActivity> launcher = Robolectric.buildActivity(FirstActivity.class).setup();
            // Builds the game screen from the intent the launcher started; that intent is null if
            // nothing was started within 20 s.
            MainActivity game = Robolectric.buildActivity(MainActivity.class, runUntilStarted(launcher.get())).setup().get();
            // The launcher has finished: a device destroys it once the game screen shows.
            launcher.pause().stop().destroy();
            return game;
        } finally {
            // The server is needed only during launch, and is stopped here even if the launch
            // fails.
            server.stop();
        }
    }

    /** Writes a zip of one entry. */
    static void zip(File file, String entry, byte[] data) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(data);
        }
    }

    /** What the game was sent, as "method(message)". */
    static List<String> sentToGame() {
        List<String> sent = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // Keeps the text after the first '.', so "Obj.method(msg)" gives "method(msg)". A
            // message without a '.' is kept whole, since indexOf gives -1 and the substring starts
            // at 0.
            sent.add(item.msg.substring(item.msg.indexOf('.') + 1));
        }
        return sent;
    }

    /** Runs until the error panel shows, and returns its code text. */
    static String nextError(ErrorOverlay overlay) throws InterruptedException {
        // Up to 200 rounds of 100 ms; returns the text whatever the panel's visibility is by then.
        for (int i = 0; i < 200 && overlay.errorLayout.getVisibility() != View.VISIBLE; i++) {
            runFor(Duration.ofMillis(100));
        }
        return overlay.errorCodeText.getText().toString();
    }

    /** A device's storage: mounted, with the public Downloads folder inside it. */
    static File downloadsFolder() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The storage root is set to the parent of Downloads, so storage paths and the Downloads
        // folder agree.
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
        downloads.mkdirs();
        return downloads;
    }

    /** Waits for the app's newest download request, as the device's download service receives it. */
    static DownloadManager.Request downloadRequest(Context context) throws InterruptedException {
        ShadowDownloadManager downloads = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
        // Sleeps in real time without idling the looper, so only work on other threads can make
        // the request appear; waits at most 500 × 20 ms.
        for (int i = 0; i < 500 && downloads.getRequestCount() == 0; i++) {
            Thread.sleep(20);
        }
        DownloadManager.Request request = null;
        // Scans ids 9 down to 0 and keeps the first one found, so the newest of up to ten requests
        // is returned, or null if there are none.
        for (long id = 9; request == null && id >= 0; id--) {
            request = downloads.getRequest(id);
        }
        return request;
    }

    static void runFor(Duration duration) throws InterruptedException {
        // Rounds up to whole 50 ms steps: 100 ms gives two steps, 120 ms gives three.
        for (long ms = 0; ms < duration.toMillis(); ms += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // A real-time pause so background threads can run and post before the next idle.
            Thread.sleep(20);
        }
    }

    /** Runs until the activity starts another one, for at most 20 s of looper time. */
    static Intent runUntilStarted(Activity activity) throws InterruptedException {
        // 200 rounds of 100 ms; returns null if nothing was started.
        for (int i = 0; i < 200; i++) {
            runFor(Duration.ofMillis(100));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
        }
        return null;
    }
}
