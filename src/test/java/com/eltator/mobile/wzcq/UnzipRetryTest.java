/*
 * A plain file placed where the first built-in zip's folder belongs makes that zip's extraction
 * fail. The test expects three attempts, after which the error overlay shows code 8001. Deleting
 * the file and pressing retry must let extraction go on, so that both First and Second end up
 * unpacked.
 */
package com.eltator.mobile.wzcq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.time.Duration;

import my.alvinex.common.ui.ErrorOverlay;
import my.alvinex.common.util.file.AssetCopier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import stubserver.FileServer;

@RunWith(RobolectricTestRunner.class)
public class UnzipRetryTest {

    @Test
    public void builtInZipThatFailsThreeTimesIsShownAndItsRetryGoesOn() throws Exception {
        // A file where the first zip's folder goes: its entries cannot be written.
        File files = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        File blocker = new File(files, "First");
        AssetCopier.writeFile("", blocker);
        FileServer server = AppRunner.serve(AppRunner.config("\"newVersion\":\"1.0.0\",\"hotapk_version\":\"1.0.1\""));
        try {
            Robolectric.buildActivity(FirstActivity.class).setup();
            ErrorOverlay overlay = ErrorOverlay.getInstance();

            assertEquals("错误码 (8001)", AppRunner.nextError(overlay));
            // The test counts log lines tagged Update whose message is exactly the zip's asset
            // path. Three of them mark three attempts before the error was shown.
            assertEquals(3, ShadowLog.getLogsForTag("Update").stream().filter(log -> log.msg.equals("/assets/First.zip")).count());

            blocker.delete();
            overlay.actionButton.performClick();
            File second = new File(files, "Second/second.txt");
            // Polls up to 200 times 100 ms, which is 20 seconds of looper time, and stops early
            // once Second's file exists.
            for (int i = 0; i < 200 && !second.isFile(); i++) {
                AppRunner.runFor(Duration.ofMillis(100));
            }
            assertTrue(new File(files, "First/first.txt").isFile());
            assertTrue(second.isFile());
        } finally {
            server.stop();
        }
    }
}
