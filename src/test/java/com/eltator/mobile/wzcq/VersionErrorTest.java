/*
 * Serving no config makes the config fetch fail while the splash screen is still up. That failure
 * is parked in SharedFlag.pendingErrorCode instead of being shown. Once the splash ends, the
 * overlay shows it. The test then writes a Base64-encoded config where the server serves it and
 * presses retry, and the launch goes on to MainActivity.
 */
package com.eltator.mobile.wzcq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.util.Base64;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import my.alvinex.common.config.SharedFlag;
import my.alvinex.common.ui.ErrorOverlay;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stubserver.FileServer;

@RunWith(RobolectricTestRunner.class)
public class VersionErrorTest {

    @Test
    public void missingConfigIsShownAfterTheSplashAndRetryLoadsItAgain() throws Exception {
        FileServer server = AppRunner.serve(null);
        try {
            FirstActivity launcher = Robolectric.buildActivity(FirstActivity.class).setup().get();
            // The failure comes before the splash ends: it is parked, not shown.
            Thread.sleep(1000);
            ErrorOverlay overlay = ErrorOverlay.getInstance();
            assertEquals(404, SharedFlag.pendingErrorCode);
            assertEquals(View.INVISIBLE, overlay.errorLayout.getVisibility());

            // Advancing the looper two seconds ends the splash, which is when the parked code is
            // shown. Its 404 appears at the end of the displayed code.
            AppRunner.runFor(Duration.ofSeconds(2));
            assertEquals(View.VISIBLE, overlay.errorLayout.getVisibility());
            assertEquals("错误码 (1001404)", overlay.errorCodeText.getText().toString());
            assertEquals("更新出错，请重试", overlay.errorMessageText.getText().toString());
            // While the error is showing, the launcher must not start the next screen.
            assertNull(org.robolectric.Shadows.shadowOf(launcher).getNextStartedActivity());

            File config = new File(server.root(), "config/android_encrypt.json");
            // The config file is the JSON encoded in Base64 with NO_WRAP, so it has no line
            // breaks.
            Files.write(config.toPath(), Base64.encode(AppRunner.config("\"newVersion\":\"1.0.0\"")
                    .getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            overlay.actionButton.performClick();
            Intent next = AppRunner.runUntilStarted(launcher);
            assertEquals(View.INVISIBLE, overlay.errorLayout.getVisibility());
            assertNotNull(next);
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        } finally {
            server.stop();
        }
    }
}
