/*
 * Click handler for the overlay that ends the app's own process, so the next launch starts with a
 * fresh process.
 */
package my.alvinex.common.ui;

import android.os.Process;
import android.view.View;

public final class RestartClickListener implements View.OnClickListener {
    final ErrorOverlay overlay;

    public RestartClickListener(ErrorOverlay overlay) {
        this.overlay = overlay;
    }

    @Override
    public final void onClick(final View view) {
        // Ends this process at once, with no activity finish or cleanup.
        Process.killProcess(Process.myPid());
    }
}
