package com.eltator.mobile.wzcq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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

    private static void zip(File file, String entry) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(new byte[]{1});
        }
    }

    /** Runs until the error panel shows, and returns its code text. */
    private static String nextError(ErrorOverlay overlay) throws InterruptedException {
        for (int i = 0; i < 200 && overlay.errorLayout.getVisibility() != View.VISIBLE; i++) {
            AppRunner.runFor(Duration.ofMillis(100));
        }
        return overlay.errorCodeText.getText().toString();
    }

    @Test
    public void eachFailedDownloadIsShownAndItsRetryGoesOn() throws Exception {
        FileServer server = AppRunner.serve(AppRunner.config("\"newVersion\":\"1.0.0\",\"specialResVersion\":\"1.0.1\","
                + "\"libVersion\":\"1.0.1\",\"ApkAssest\":\"true\",\"patchAssest_version\":\"1.0.1\",\"dex_version\":\"1.0.1\","
                + "\"resUrl\":\"http://config.example:83/res/\""));
        File res = new File(server.root(), "res");
        res.mkdirs();
        // With ApkAssest the assets patch is downloaded whole, to external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        zip(new File(res, "assets.zip"), "assets/bin/patch.txt");
        try {
            FirstActivity launcher = Robolectric.buildActivity(FirstActivity.class).setup().get();
            ErrorOverlay overlay = ErrorOverlay.getInstance();

            assertEquals("错误码 (6001404)", nextError(overlay));
            zip(new File(res, "SpecialRes.zip"), "SpecialRes/update.txt");
            overlay.actionButton.performClick();

            assertEquals("错误码 (5001404)", nextError(overlay));
            zip(new File(res, "hotLib.zip"), "lib.txt");
            overlay.actionButton.performClick();

            assertEquals("错误码 (4001404)", nextError(overlay));
            zip(new File(res, "hotdex.zip"), "classes.dex");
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
