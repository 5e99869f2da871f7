package com.eltator.mobile.wzcq;

import static org.junit.Assert.assertEquals;

import android.view.View;

import java.time.Duration;

import my.alvinex.common.ui.ErrorOverlay;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stubserver.FileServer;

@RunWith(RobolectricTestRunner.class)
public class ConfigParseErrorTest {

    @Test
    public void unparsableConfigIsShownAs1002AfterTheSplash() throws Exception {
        FileServer server = AppRunner.serve("{\"VersionList\": not a list");
        try {
            Robolectric.buildActivity(FirstActivity.class).setup();
            Thread.sleep(1000);
            ErrorOverlay overlay = ErrorOverlay.getInstance();
            assertEquals(View.INVISIBLE, overlay.errorLayout.getVisibility());

            AppRunner.runFor(Duration.ofSeconds(2));
            assertEquals(View.VISIBLE, overlay.errorLayout.getVisibility());
            assertEquals("错误码 (1002)", overlay.errorCodeText.getText().toString());
        } finally {
            server.stop();
        }
    }
}
