package com.eltator.mobile.wzcq;

import static org.junit.Assert.assertEquals;

import android.view.View;

import java.net.ServerSocket;
import java.time.Duration;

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
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(closedPort));

        Robolectric.buildActivity(FirstActivity.class).setup();
        AppRunner.runFor(Duration.ofSeconds(1));

        ErrorOverlay overlay = ErrorOverlay.getInstance();
        assertEquals(View.VISIBLE, overlay.errorLayout.getVisibility());
        assertEquals("错误码 (1003)", overlay.errorCodeText.getText().toString());
        assertEquals("网络连接失败，请检查网络后重试", overlay.errorMessageText.getText().toString());
    }
}
