/*
 * The first test walks the downloads through a run of failures, one at a time. Each missing zip
 * shows its own code on the error overlay. The test then writes that zip under the res folder and
 * presses retry, until the launch reaches MainActivity with the overlay hidden and a base.apk in
 * place. The second test checks HttpDownloader's resume from an offset: it must request only the
 * missing bytes and append them to the part already on disk.
 */
package com.eltator.mobile.wzcq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import my.alvinex.common.config.ResourcePaths;
import my.alvinex.common.download.DownloadListener;
import my.alvinex.common.download.HttpDownloader;
import my.alvinex.common.ui.ErrorOverlay;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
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
        // assets.zip is present from the start, so that step never fails and the first error shown
        // is the one for SpecialRes.
        AppRunner.zip(new File(res, "assets.zip"), "assets/bin/patch.txt", new byte[]{1});
        try {
            FirstActivity launcher = Robolectric.buildActivity(FirstActivity.class).setup().get();
            ErrorOverlay overlay = ErrorOverlay.getInstance();

            // As the order of steps shows, 6001404 appears while SpecialRes.zip is absent, 5001404
            // while hotLib.zip is absent, and 4001404 while hotdex.zip is absent.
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

    @Test
    public void downloadResumedFromAnOffsetKeepsTheBytesItHas() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File target = File.createTempFile("assets", ".zip");
        // The target already holds three bytes, "abc", as if an earlier download had stopped
        // there.
        Files.write(target.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        MockWebServer server = new MockWebServer();
        // The server answers 206 Partial Content with the remaining three bytes.
        server.enqueue(new MockResponse().setResponseCode(206).setBody("def"));
        server.start();
        // A client that honours the JVM's http proxy properties sends its request for the
        // config.example address to the mock server, with no name lookup of that host.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        CountDownLatch complete = new CountDownLatch(1);
        HttpDownloader downloader = new HttpDownloader("http://config.example:83/res/assets.zip", target.getPath(), new DownloadListener() {
            @Override
            public void onComplete() {
                complete.countDown();
            }

            @Override
            public void onProgress(float readSize, float totalSize) {
            }
        });
        try {
            // Setting downloadedLength to 3 tells the downloader it already has three bytes, which
            // is where the Range header below starts.
            downloader.downloadedLength = 3;
            downloader.start();

            // onComplete runs on the downloader's own thread, so the latch is what tells the test
            // the download ended, waiting at most 20 seconds.
            assertTrue(complete.await(20, TimeUnit.SECONDS));
            // "abcdef" is the three kept bytes plus the three received ones. If the file had been
            // rewritten from the start, it would read "def".
            assertEquals("abcdef", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
            RecordedRequest request = server.takeRequest();
            assertEquals("bytes=3-", request.getHeader("range"));
            assertNull(request.getHeader("If-Range"));
        } finally {
            server.shutdown();
        }
    }
}
