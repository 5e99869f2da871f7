package com.eltator.mobile.wzcq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;

import my.alvinex.common.R;
import my.alvinex.common.ui.ErrorOverlay;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubserver.FileServer;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherShowsLoadingWindowWithLogo() throws Exception {
        FileServer server = new FileServer(Files.createTempDirectory("served").toFile());
        server.useAsProxy();
        try {
            FirstActivity activity = Robolectric.buildActivity(FirstActivity.class).setup().get();

            assertTrue(RuntimeEnvironment.getApplication() instanceof HTApplication);
            ImageView logo = activity.findViewById(R.id.logo);
            assertEquals(View.VISIBLE, logo.getVisibility());
            assertNotNull(logo.getDrawable());
            assertSame(logo, ErrorOverlay.getInstance().loadingImageView);
        } finally {
            server.stop();
        }
    }
}
