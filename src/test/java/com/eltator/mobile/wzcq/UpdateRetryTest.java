package com.eltator.mobile.wzcq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.view.View;

import java.io.File;

import my.alvinex.common.config.ResourcePaths;
import my.alvinex.common.ui.ErrorOverlay;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import stubserver.FileServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateRetryTest {

    @Test
    public void eachFailedDownloadIsShownAndItsRetryGoesOn() throws Exception {
        FileServer server = AppRunner.serve(AppRunner.config("\"newVersion\":\"1.0.0\",\"specialResVersion\":\"1.0.1\","
                + "\"libVersion\":\"1.0.1\",\"ApkAssest\":\"true\",\"patchAssest_version\":\"1.0.1\",\"dex_version\":\"1.0.1\","
                + "\"resUrl\":\"http://config.example:83/res/\""));
        File res = new File(server.root(), "res");
        res.mkdirs();
        // With ApkAssest the assets patch is downloaded whole, to external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppRunner.zip(new File(res, "assets.zip"), "assets/bin/patch.txt", new byte[]{1});
        try {
            FirstActivity launcher = Robolectric.buildActivity(FirstActivity.class).setup().get();
            ErrorOverlay overlay = ErrorOverlay.getInstance();

            assertEquals("错误码 (6001404)", AppRunner.nextError(overlay));
            AppRunner.zip(new File(res, "SpecialRes.zip"), "SpecialRes/update.txt", new byte[]{1});
            overlay.actionButton.performClick();

            assertEquals("错误码 (5001404)", AppRunner.nextError(overlay));
            AppRunner.zip(new File(res, "hotLib.zip"), "lib.txt", new byte[]{1});
            overlay.actionButton.performClick();

            assertEquals("错误码 (4001404)", AppRunner.nextError(overlay));
            AppRunner.zip(new File(res, "hotdex.zip"), "classes.dex", new byte[]{1});
            overlay.actionButton.performClick();

            Intent next = AppRunner.runUntilStarted(launcher);
            assertEquals(View.INVISIBLE, overlay.errorLayout.getVisibility());
            assertNotNull(next);
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(new File(new File(ResourcePaths.getBaseCacheApkPath(launcher)).getParent(), "base.apk").isFile());
        } finally {
            server.stop();
        }
    }
}
