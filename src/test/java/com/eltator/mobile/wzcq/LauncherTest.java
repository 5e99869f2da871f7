/*
 * Tests the launcher's opening: the logo shows first and then gives way to the loading window. A
 * launcher built on FirstActivityBase enters the game only after its privacy permission request is
 * answered. The first test routes requests through a stub server with an empty folder, so no
 * config is served and only the window changes are checked.
 */
package com.eltator.mobile.wzcq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import my.alvinex.common.FirstActivityBase;
import my.alvinex.common.R;
import my.alvinex.common.ui.ErrorOverlay;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import stubserver.FileServer;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherShowsLoadingWindowWithLogo() throws Exception {
        // The served folder is empty, so requests go through the stub proxy and find nothing.
        FileServer server = new FileServer(Files.createTempDirectory("served").toFile());
        server.useAsProxy();
        try {
            FirstActivity activity = Robolectric.buildActivity(FirstActivity.class).setup().get();

            assertTrue(RuntimeEnvironment.getApplication() instanceof HTApplication);
            ImageView logo = activity.findViewById(R.id.logo);
            assertEquals(View.VISIBLE, logo.getVisibility());
            assertNotNull(logo.getDrawable());
            // The overlay holds this same logo view as its loading image.
            assertSame(logo, ErrorOverlay.getInstance().loadingImageView);

            // After the logo (message 12) the loading window takes its place.
            AppRunner.runFor(Duration.ofSeconds(2));
            // Two seconds of looper time are enough for the logo step to pass.
            assertEquals(View.INVISIBLE, logo.getVisibility());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.FirstActivityWnd).getVisibility());
        } finally {
            server.stop();
        }
    }

    /** A launcher that asks for the privacy permissions first, as FirstActivityBase does by default. */
    public static class GatedLauncher extends FirstActivityBase {
        /**
         * How many times EnterGame has been called.
         */
        int entered;

        @Override
        public void EnterGame() {
            // Counts instead of opening the game, so the test can see whether and when it ran.
            entered++;
        }
    }

    @Test
    public void permissionGateEntersTheGameOnlyAfterTheRequest() {
        GatedLauncher launcher = Robolectric.buildActivity(GatedLauncher.class).setup().get();
        assertEquals(0, launcher.entered);
        ShadowActivity.PermissionsRequest request = shadowOf(launcher).getLastRequestedPermission();
        // Request code 1 carries the launcher's PrivacyPermissions, in the same order.
        assertEquals(1, request.requestCode);
        assertEquals(List.of(launcher.PrivacyPermissions), List.of(request.requestedPermissions));

        // Three results of 0, which is PackageManager.PERMISSION_GRANTED, answer the request;
        // EnterGame then runs exactly once.
        launcher.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{0, 0, 0});
        assertEquals(1, launcher.entered);
    }
}
