/*
 * End-to-end test of a full update. A stub server offers new special resources, assets, a native
 * library and a dex, the launcher downloads and applies all four, and the restart prompt then
 * leads into the game. The test drives the looper in 100 ms steps until the prompt shows and
 * checks that each file landed where the app reads it. It then clicks cancel to continue and
 * confirm to restart, and it stops the server in finally so a failed assertion leaves nothing
 * running.
 */
package com.eltator.mobile.wzcq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Process;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import my.alvinex.common.config.ResourcePaths;
import my.alvinex.common.ui.ErrorOverlay;
import my.alvinex.common.util.AppUtils;
import my.alvinex.common.util.file.AssetCopier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import stubserver.FileServer;

@RunWith(RobolectricTestRunner.class)
public class FullUpdateTest {

    /** A native library of this machine, standing for the patched library of a device. */
    private static byte[] hostLibrary() throws Exception {
        // Looks up to two levels deep under each folder for a file named exactly libz.so.1 and
        // returns the first match's bytes, so the served library is a real shared object of the
        // host.
        for (String dir : new String[]{"/lib", "/usr/lib"}) {
            try (Stream<Path> found = Files.find(Paths.get(dir), 2, (path, attrs) -> path.getFileName().toString().equals("libz.so.1"))) {
                Path lib = found.findFirst().orElse(null);
                if (lib != null) {
                    return Files.readAllBytes(lib);
                }
            }
        }
        // Reached only when neither folder holds the file; the test then fails here before
        // anything is served.
        throw new IllegalStateException("no libz.so.1 on this machine");
    }

    @Test
    public void everyUpdateOfferedIsAppliedThenTheRestartPromptLeadsIntoTheGame() throws Exception {
        // Every part is offered at 1.0.1 against a newVersion of 1.0.0, so all four downloads are
        // due, and restartAfterUpdate of 1 makes the launcher show the restart prompt.
        FileServer server = AppRunner.serve(AppRunner.config("\"newVersion\":\"1.0.0\",\"specialResVersion\":\"1.0.1\","
                + "\"patchAssest_version\":\"1.0.1\",\"libVersion\":\"1.0.1\",\"dex_version\":\"1.0.1\","
                + "\"restartAfterUpdate\":\"1\",\"resUrl\":\"http://config.example:83/res/\""));
        File res = new File(server.root(), "res");
        res.mkdirs();
        // Each zip is served under res/, the resUrl above; the one-byte contents 1, 2 and 3 let
        // the later checks tell the files apart.
        AppRunner.zip(new File(res, "SpecialRes.zip"), "SpecialRes/update.txt", new byte[]{1});
        AppRunner.zip(new File(res, "assets.zip"), "assets/bin/patch.txt", new byte[]{2});
        AppRunner.zip(new File(res, "hotLib.zip"), "libz.so", hostLibrary());
        AppRunner.zip(new File(res, "hotdex.zip"), "classes.dex", new byte[]{3});
        try {
            FirstActivity launcher = Robolectric.buildActivity(FirstActivity.class).setup().get();
            ErrorOverlay overlay = ErrorOverlay.getInstance();
            // At most 200 steps of 100 ms, twenty seconds of looper time; if the prompt never
            // comes, the assertion below fails with the real visibility.
            for (int i = 0; i < 200 && overlay.restartLayout.getVisibility() != View.VISIBLE; i++) {
                AppRunner.runFor(Duration.ofMillis(100));
            }
            assertEquals(View.VISIBLE, overlay.restartLayout.getVisibility());
            assertEquals(View.INVISIBLE, overlay.restartCancelButton.getVisibility());
            assertEquals(View.INVISIBLE, overlay.errorLayout.getVisibility());

            assertTrue(new File(AppUtils.getAppDirPath(launcher) + "files/SpecialRes/update.txt").isFile());
            // The app's own APK, unzipped, with the downloaded assets, zipped again into the cache APK.
            try (ZipFile cache = new ZipFile(ResourcePaths.getBaseCacheApkPath(launcher))) {
                assertNotNull(cache.getEntry("AndroidManifest.xml"));
                assertNotNull(cache.getEntry("assets/bin/patch.txt"));
            }
            assertTrue(new File(ResourcePaths.getDexPatchDir(launcher), "classes.dex").isFile());
            assertTrue(new File(ResourcePaths.getPatchLibDir(launcher), "libz.so").isFile());

            // Later: the libs are loaded, the patch installed, the versions saved, the game opened.
            overlay.restartCancelButton.performClick();
            // performClick above runs the cancel listener whatever the button's visibility; the
            // looper then runs until the launcher starts its next activity.
            Intent next = AppRunner.runUntilStarted(launcher);
            assertNotNull(next);
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            // Applying the patch removes the cache APK and leaves base.apk in the same folder.
            assertFalse(new File(ResourcePaths.getBaseCacheApkPath(launcher)).exists());
            assertTrue(new File(new File(ResourcePaths.getBaseCacheApkPath(launcher)).getParent(), "base.apk").isFile());
            // Reading byte 2 through the app's own AssetManager shows that the patched APK's
            // assets are in use.
            try (java.io.InputStream patched = launcher.getAssets().open("bin/patch.txt")) {
                assertEquals(2, patched.read());
            }
            String saved = AssetCopier.readJson(new File(AppUtils.getVersionDir(launcher), "WBVersion.txt")).toString();
            // The saved versions must all be the new ones: any leftover 1.0.0 fails, with the
            // file's text as the message.
            assertTrue(saved, saved.contains("1.0.1") && !saved.contains("1.0.0"));

            // Restart now ends the process.
            overlay.restartConfirmButton.performClick();
            // ShadowProcess records the kill instead of ending the test JVM.
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        } finally {
            server.stop();
        }
    }
}
