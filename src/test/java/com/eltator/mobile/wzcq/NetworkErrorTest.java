/*
 * Tests how loading fails. An unreachable config server shows the network error overlay, and a
 * malformed address reaches the loader's listener as an exception.
 */
package com.eltator.mobile.wzcq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import my.alvinex.common.download.HttpLoader;
import my.alvinex.common.download.LoadListener;

import my.alvinex.common.ui.ErrorOverlay;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkErrorTest {

    @Test
    public void unreachableConfigServerShowsNetworkError() throws Exception {
        int closedPort;
        // Binds a free port and closes it at once, so nothing listens there and every proxied
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // From here on, HTTP connections in this JVM are sent to that closed port as their proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(closedPort));

        Robolectric.buildActivity(FirstActivity.class).setup();
        AppRunner.runFor(Duration.ofSeconds(1));

        ErrorOverlay overlay = ErrorOverlay.getInstance();
        assertEquals(View.VISIBLE, overlay.errorLayout.getVisibility());
        // The overlay shows code 1003 with the network failure message.
        assertEquals("错误码 (1003)", overlay.errorCodeText.getText().toString());
        assertEquals("网络连接失败，请检查网络后重试", overlay.errorMessageText.getText().toString());
    }

    @Test
    public void malformedAddressIsReportedToTheListener() throws Exception {
        CompletableFuture<Exception> reported = new CompletableFuture<>();
        // The address has no scheme, so building the URL fails, and the failure is delivered
        // through onException.
        new HttpLoader("config.example/config/android_encrypt.json", new LoadListener() {
            @Override
            public void onErrorCode(int code) {
            }

            @Override
            public void onException(Exception e) {
                reported.complete(e);
            }

            @Override
            public void onStream(InputStream is) {
            }
        }).start();

        // Waits up to twenty seconds for the listener to be called; a timeout fails the test.
        assertTrue(reported.get(20, TimeUnit.SECONDS) instanceof MalformedURLException);
    }
}
