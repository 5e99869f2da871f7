package com.eltator.mobile.wzcq;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import my.alvinex.common.update.UpdateChecker;
import org.robolectric.Robolectric;
import stubserver.FileServer;

/** The host's part in the tests: the served folder, and time for the main looper and threads. */
final class AppRunner {

    /** Serves a folder whose config/android_encrypt.json holds config encoded as the server sends it. */
    static FileServer serve(String config) throws Exception {
        File root = Files.createTempDirectory("served").toFile();
        new File(root, "config").mkdirs();
        if (config != null) {
            Files.write(new File(root, "config/android_encrypt.json").toPath(),
                    Base64.encode(config.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        }
        FileServer server = new FileServer(root);
        server.useAsProxy();
        return server;
    }

    static String config(String entry) {
        return "{\"VersionList\":[{\"version\":\"default\"," + entry + "}]}";
    }

    /**
     * Starts the app with nothing to update and follows it into the game screen. Each test is a
     * new process to the app, so the launcher of an earlier test is forgotten.
     */
    static MainActivity launchGame() throws Exception {
        UpdateChecker.activity = null;
        FileServer server = serve(config("\"newVersion\":\"1.0.0\""));
        try {
            FirstActivity launcher = Robolectric.buildActivity(FirstActivity.class).setup().get();
            return Robolectric.buildActivity(MainActivity.class, runUntilStarted(launcher)).setup().get();
        } finally {
            server.stop();
        }
    }

    static void runFor(Duration duration) throws InterruptedException {
        for (long ms = 0; ms < duration.toMillis(); ms += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** Runs until the activity starts another one, for at most 20 s of looper time. */
    static Intent runUntilStarted(Activity activity) throws InterruptedException {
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
