/*
 * Tests that a native library update above the size limit waits for the user. The launcher shows
 * the update tip with the download size, and only the update button starts the download. After the
 * click the looper runs until the game opens. The test then checks the extracted file, the stored
 * lib version and the overlay's final progress.
 */
package com.eltator.mobile.wzcq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import java.io.File;
import java.time.Duration;

import my.alvinex.common.config.ResourcePaths;
import my.alvinex.common.ui.ErrorOverlay;
import my.alvinex.common.update.UpdateBootstrap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stubserver.FileServer;

@RunWith(RobolectricTestRunner.class)
public class HotUpdateTest {

    @Test
    public void largeSoLibUpdateAsksFirstThenDownloadsAndOpensTheGame() throws Exception {
        FileServer server = AppRunner.serve(AppRunner.config("\"newVersion\":\"1.0.0\",\"libVersion\":\"1.0.1\","
                + "\"resUrl\":\"http://config.example:83/res/\",\"showUpdateWndSize\":\"0\""));
        File res = new File(server.root(), "res");
        res.mkdirs();
        // 1.5 MB that does not compress: the update is counted as 1 MB, over showUpdateWndSize 0.
        byte[] lib = new byte[1536 * 1024];
        // Seeded random bytes are the same on every run and do not compress, so the zip stays near
        // 1.5 MB.
        new java.util.Random(1).nextBytes(lib);
        AppRunner.zip(new File(res, "hotLib.zip"), "libgame.txt", lib);
        try {
            FirstActivity launcher = Robolectric.buildActivity(FirstActivity.class).setup().get();
            // Two seconds of looper time let the config load and the tip appear before it is
            // checked.
            AppRunner.runFor(Duration.ofSeconds(2));
            ErrorOverlay overlay = ErrorOverlay.getInstance();
            assertEquals(View.VISIBLE, overlay.updateTipLayout.getVisibility());
            assertEquals("发现新的资源更新(1.00MB)", overlay.updateTipText.getText().toString());

            overlay.btnUpdate.performClick();
            Intent next = AppRunner.runUntilStarted(launcher);
            assertNotNull(next);
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(new File(ResourcePaths.getPatchLibDir(launcher), "libgame.txt").isFile());
            // The lib version is stored as 1.0.1 once the download is applied.
            assertEquals("1.0.1", UpdateBootstrap.versionStore.libSoInfo.localVersion);
            // The download's progress on the overlay.
            assertEquals(View.VISIBLE, overlay.contentLayout.getVisibility());
            // The progress bar, percentage and runtime library message stay at their finished
            // values after the game opens.
            assertEquals(100, overlay.progressBar.getProgress());
            assertEquals("100%", overlay.percentText.getText().toString());
            assertEquals("正在更新运行库", overlay.messageText.getText().toString());
        } finally {
            server.stop();
        }
    }
}
