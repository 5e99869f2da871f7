/*
 * On click, sends what 18 through UpdateChecker; UpdateHandler handles 18 by loading native
 * libraries, applying any assets patch and opening the game screen.
 */
package my.alvinex.common.ui;

import android.view.View;

import my.alvinex.common.update.UpdateChecker;

public final class RestartLaterClickListener implements View.OnClickListener {
    final ErrorOverlay overlay;

    public RestartLaterClickListener(ErrorOverlay overlay) {
        this.overlay = overlay;
    }

    @Override
    public final void onClick(final View view) {
        UpdateChecker.sendWhat(18);
    }
}
