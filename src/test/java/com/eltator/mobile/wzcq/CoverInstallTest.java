/*
 * Checks what the launcher does with the version record it finds at start. A record from an older
 * APK marks a cover install, clears the old version folder's files and the resource list, and
 * rewrites the record for the current version. A record whose fields do not parse is treated as a
 * first install and rewritten with unzipcount 0. Files are seeded with AssetCopier.writeFile
 * before the launcher starts, and the launcher must reach its next screen before anything is
 * checked.
 */
package com.eltator.mobile.wzcq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import java.io.File;

import my.alvinex.common.config.GlobalConfig;
import my.alvinex.common.update.UpdateChecker;
import my.alvinex.common.util.AppUtils;
import my.alvinex.common.util.file.AssetCopier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubserver.FileServer;

@RunWith(RobolectricTestRunner.class)
public class CoverInstallTest {

    /** Each test is a new process to the app: the launcher and splash of an earlier test are forgotten. */
    @Before
    public void newProcess() {
        UpdateChecker.activity = null;
        GlobalConfig.isReady = false;
    }

    @Test
    public void installOverAnOlderVersionClearsItsFiles() throws Exception {
        // What version 0.9.0 left behind.
        String files = AppUtils.getExternalFilesPath(RuntimeEnvironment.getApplication());
        File versionDir = new File(AppUtils.getVersionDir(RuntimeEnvironment.getApplication()));
        // Every version in the record is 0.9.0, older than the 1.0.0 the record is rewritten with
        // below.
        AssetCopier.writeFile("{\"apkVersion\":\"0.9.0\",\"patchAssest_version\":\"0.9.0\",\"specialResVersion\":\"0.9.0\","
                + "\"unzipcount\":2,\"isOriginalAPKUnziped\":true}", new File(versionDir, "VersionFile.json"));
        AssetCopier.writeFile("old", new File(versionDir, "stale.txt"));
        AssetCopier.writeFile("old", new File(files, "ResourceList.txt"));
        // 1.0.0 offers no update, so the launcher goes on to its next screen.
        FileServer server = AppRunner.serve(AppRunner.config("\"newVersion\":\"1.0.0\""));
        try {
            FirstActivity launcher = Robolectric.buildActivity(FirstActivity.class).setup().get();
            // Waiting for the next screen ensures the install check has already run.
            Intent next = AppRunner.runUntilStarted(launcher);

            assertNotNull(next);
            assertFalse(new File(versionDir, "stale.txt").exists());
            assertFalse(new File(files, "ResourceList.txt").exists());
            assertEquals("1.0.0", AssetCopier.readJson(new File(versionDir, "VersionFile.json")).getString("apkVersion"));
            // The launcher recorded this start as a cover install.
            assertEquals(true, GlobalConfig.isCoverInstall);
        } finally {
            server.stop();
        }
    }

    @Test
    public void unreadableVersionFileIsTakenAsAFirstInstall() throws Exception {
        File versionFile = new File(AppUtils.getVersionDir(RuntimeEnvironment.getApplication()), "VersionFile.json");
        // unzipcount is a string where a number is read, so the record cannot be used even though
        // apkVersion matches.
        AssetCopier.writeFile("{\"apkVersion\":\"1.0.0\",\"unzipcount\":\"two\"}", versionFile);
        FileServer server = AppRunner.serve(AppRunner.config("\"newVersion\":\"1.0.0\""));
        try {
            FirstActivity launcher = Robolectric.buildActivity(FirstActivity.class).setup().get();

            assertNotNull(AppRunner.runUntilStarted(launcher));
            // getInt throws if the key is missing, so this also requires the rewritten record to
            // contain unzipcount.
            assertEquals(0, AssetCopier.readJson(versionFile).getInt("unzipcount"));
        } finally {
            server.stop();
        }
    }
}
