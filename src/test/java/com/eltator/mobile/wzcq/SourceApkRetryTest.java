/*
 * Drives FirstActivity's update pipeline against a local FileServer through two failures and their
 * retries. An APK cut short makes the first step fail, and the error overlay shows a code and a
 * low-storage text. The test then points the pipeline back at the real APK and presses retry. The
 * next failure is a missing assets.zip. Once that file is supplied, a second retry lets the
 * pipeline finish: it starts MainActivity and leaves a base.apk that holds both the APK's entries
 * and the downloaded asset.
 */
package com.eltator.mobile.wzcq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.zip.ZipFile;

import my.alvinex.common.config.ResourcePaths;
import my.alvinex.common.ui.ErrorOverlay;
import my.alvinex.common.update.UpdateBootstrap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import stubserver.FileServer;

@RunWith(RobolectricTestRunner.class)
public class SourceApkRetryTest {

    @Test
    public void brokenSourceApkAndMissingAssetsAreShownAndRetried() throws Exception {
        // 100 free blocks of 4096 bytes come to 409,600 bytes, which is the nearly full storage
        // behind the low-storage text checked below.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 100, 100);
        FileServer server = AppRunner.serve(AppRunner.config("\"newVersion\":\"1.0.0\",\"patchAssest_version\":\"1.0.1\","
                + "\"resUrl\":\"http://config.example:83/res/\""));
        File res = new File(server.root(), "res");
        res.mkdirs();
        // Under Robolectric the app's APK (sourceDir) is the packaged target/resources.ap_; the
        // pipeline is first pointed at a copy of it cut short.
        File broken = File.createTempFile("broken", ".apk");
        // Only the first 200 bytes are kept, so the zip's central directory at the end of the file
        // is gone and the copy cannot be opened as a zip.
        Files.write(broken.toPath(), Arrays.copyOf(Files.readAllBytes(Paths.get("target/resources.ap_")), 200));
        // The path is static and is read when the pipeline runs, so it has to be set before the
        // activity is built.
        UpdateBootstrap.apkPath = broken.getPath();
        try {
            FirstActivity launcher = Robolectric.buildActivity(FirstActivity.class).setup().get();
            ErrorOverlay overlay = ErrorOverlay.getInstance();

            assertEquals("错误码 (2001)", AppRunner.nextError(overlay));
            // An I/O failure with the device's storage nearly full is reported as low storage.
            assertEquals("存储空间不足，请清理后重试", overlay.errorMessageText.getText().toString());
            // The real APK is restored before the retry, so the retry gets past this step and
            // reaches the assets download.
            UpdateBootstrap.apkPath = RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir;
            overlay.actionButton.performClick();

            assertEquals("错误码 (3001404)", AppRunner.nextError(overlay));
            // assets.zip is written under the res folder the config's resUrl points at, holding a
            // single one-byte entry.
            AppRunner.zip(new File(res, "assets.zip"), "assets/bin/patch.txt", new byte[]{1});
            overlay.actionButton.performClick();

            Intent next = AppRunner.runUntilStarted(launcher);
            assertNotNull(next);
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            // base.apk sits next to the base cache APK path. It must hold the original manifest
            // and the added entry, which shows the APK was copied and the asset merged into the
            // copy.
            try (ZipFile patch = new ZipFile(new File(new File(ResourcePaths.getBaseCacheApkPath(launcher)).getParent(), "base.apk"))) {
                assertNotNull(patch.getEntry("AndroidManifest.xml"));
                assertNotNull(patch.getEntry("assets/bin/patch.txt"));
            }
        } finally {
            server.stop();
        }
    }
}
