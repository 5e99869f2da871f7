/*
 * Tests a first start where the served config offers nothing newer. The launcher writes its
 * version files, places the special resources and opens the game, and the game screen then unpacks
 * the built-in zips. AppRunner drives the looper until the next activity starts, and that intent
 * is used to build the game screen.
 */
package com.eltator.mobile.wzcq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;

import my.alvinex.common.update.UpdateBootstrap;
import my.alvinex.common.util.AppUtils;
import my.alvinex.common.util.file.AssetCopier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubserver.FileServer;

@RunWith(RobolectricTestRunner.class)
public class LauncherFlowTest {

    @Test
    public void firstStartWithNothingToUpdateUnpacksAndOpensTheGame() throws Exception {
        // newVersion and specialResVersion are both 1.0.0, so no download is due.
        FileServer server = AppRunner.serve(AppRunner.config("\"newVersion\":\"1.0.0\",\"specialResVersion\":\"1.0.0\""));
        try {
            // App start: the real application is created, attached and created.
            assertTrue(UpdateBootstrap.getApplication() instanceof MYApplication);
            // The bootstrap's application wraps the Robolectric application as its base context.
            assertSame(RuntimeEnvironment.getApplication(), UpdateBootstrap.getApplication().getBaseContext());

            FirstActivity launcher = Robolectric.buildActivity(FirstActivity.class).setup().get();
            Intent next = AppRunner.runUntilStarted(launcher);

            assertNotNull(next);
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            // The launcher finishes itself when it hands over to the game.
            assertTrue(launcher.isFinishing());
            String dir = AppUtils.getVersionDir(launcher);
            assertEquals("1.0.0", AssetCopier.readJson(new File(dir, "VersionFile.json")).getString("specialResVersion"));
            assertTrue(AssetCopier.readJson(new File(dir, "WBVersion.txt")).has("AssetsVersionInfo"));
            String files = AppUtils.getExternalFilesPath(launcher);
            // The special resources are present though nothing was downloaded.
            assertTrue(new File(files, "SpecialRes/special.txt").isFile());

            // The game screen unpacks the built-in zips of a first install.
            MainActivity game = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            // Two seconds of looper time pass before the unpacked files are checked.
            AppRunner.runFor(java.time.Duration.ofSeconds(2));
            assertTrue(new File(files, "First/first.txt").isFile());
            assertTrue(new File(files, "Second/second.txt").isFile());
            // -1 is what CheckAssestVersion answers after this first start.
            assertEquals("-1", game.CheckAssestVersion());
        } finally {
            server.stop();
        }
    }
}
