/*
 * Checks how config failures reach the error overlay. Text that is not valid JSON and text not in
 * Base64 both show code 1002, and a response body cut off while it is read shows 1001. Each test
 * serves its config, starts the launcher and waits on ErrorOverlay. Statics on UpdateChecker and
 * GlobalConfig are reset first, so no state from another test carries over.
 */
package com.eltator.mobile.wzcq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;

import my.alvinex.common.config.GlobalConfig;
import my.alvinex.common.ui.ErrorOverlay;
import my.alvinex.common.update.UpdateChecker;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stubserver.FileServer;

@RunWith(RobolectricTestRunner.class)
public class ConfigParseErrorTest {

    /** Each test is a new process to the app: the launcher and splash of an earlier test are forgotten. */
    @Before
    public void newProcess() {
        UpdateChecker.activity = null;
        GlobalConfig.isReady = false;
    }

    @Test
    public void unparsableConfigIsShownAs1002AfterTheSplash() throws Exception {
        // Valid Base64 of invalid JSON, so decoding succeeds and parsing fails.
        FileServer server = AppRunner.serve("{\"VersionList\": not a list");
        try {
            Robolectric.buildActivity(FirstActivity.class).setup();
            // One second of real time without idling the looper: the overlay stays invisible until
            // looper time passes the splash.
            Thread.sleep(1000);
            ErrorOverlay overlay = ErrorOverlay.getInstance();
            assertEquals(View.INVISIBLE, overlay.errorLayout.getVisibility());

            // Two seconds of looper time carry the app past the splash, after which the panel
            // shows.
            AppRunner.runFor(Duration.ofSeconds(2));
            assertEquals(View.VISIBLE, overlay.errorLayout.getVisibility());
            assertEquals("错误码 (1002)", overlay.errorCodeText.getText().toString());

            // No step retries a config that cannot be read: the button ends the app.
            System.setSecurityManager(new SecurityManager() {
                @Override
                public void checkPermission(Permission permission) {
                }

                @Override
                public void checkExit(int status) {
                    throw new SecurityException("exit " + status);
                }
            });
            try {
                overlay.actionButton.performClick();
                fail("the app went on");
            } catch (SecurityException exit) {
                // The app asked to exit with status 0.
                assertEquals("exit 0", exit.getMessage());
            } finally {
                // Removed in finally so later tests run without it.
                System.setSecurityManager(null);
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void configNotInTheServersEncodingIsShownAs1002() throws Exception {
        // Served as it is, not in Base64: its "=" is where no Base64 text has one.
        FileServer server = AppRunner.serve(null);
        // Written into the served folder after the server was made, since serve(null) wrote no
        // config file.
        Files.write(new File(server.root(), "config/android_encrypt.json").toPath(),
                AppRunner.config("\"newVersion\":\"1.0.0\",\"newApk\":\"new.apk?v=2\"").getBytes(StandardCharsets.UTF_8));
        try {
            Robolectric.buildActivity(FirstActivity.class).setup();
            assertEquals("错误码 (1002)", AppRunner.nextError(ErrorOverlay.getInstance()));
        } finally {
            server.stop();
        }
    }

    @Test
    public void configCutOffWhileReadIsShownAsAFailedDownload() throws Exception {
        MockWebServer server = new MockWebServer();
        // 50 copies of the config, sent in 64-byte chunks, with the connection dropped during the
        // body, so reading starts and then breaks.
        server.enqueue(new MockResponse().setChunkedBody(AppRunner.config("\"newVersion\":\"1.0.0\"").repeat(50), 64)
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        server.start();
        // Sends the app's HTTP through the mock server whatever host the app asks for.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        try {
            Robolectric.buildActivity(FirstActivity.class).setup();
            // A read that breaks partway counts as a failed download (1001), not as a parse error.
            assertEquals("错误码 (1001)", AppRunner.nextError(ErrorOverlay.getInstance()));
        } finally {
            server.shutdown();
        }
    }
}
