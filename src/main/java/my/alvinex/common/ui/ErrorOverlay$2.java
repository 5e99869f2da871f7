package my.alvinex.common.ui;

import android.view.View;

import my.alvinex.common.update.UpdateChecker;

public final class ErrorOverlay$2 implements View.OnClickListener {
    final ErrorOverlay overlay;

    public ErrorOverlay$2(ErrorOverlay overlay) {
        this.overlay = overlay;
    }

    @Override
    public final void onClick(final View view) {
        UpdateChecker.getInstance();
        UpdateChecker.sendWhat(18);
    }
}
