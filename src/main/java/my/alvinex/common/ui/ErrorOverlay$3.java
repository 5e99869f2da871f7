package my.alvinex.common.ui;

import android.view.View;

import my.alvinex.common.update.UpdateChecker;

public final class ErrorOverlay$3 implements View.OnClickListener {
    final ErrorOverlay overlay;

    public ErrorOverlay$3(ErrorOverlay overlay) {
        this.overlay = overlay;
    }

    @Override
    public final void onClick(final View view) {
        UpdateChecker.getInstance();
        UpdateChecker.sendWhat(27);
    }
}
