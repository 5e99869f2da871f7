package my.alvinex.common.ui;

import android.os.Process;
import android.view.View;

public final class ErrorOverlay$1 implements View.OnClickListener {
    final ErrorOverlay overlay;

    public ErrorOverlay$1(ErrorOverlay overlay) {
        this.overlay = overlay;
    }

    @Override
    public final void onClick(final View view) {
        // Ends this process at once, with no activity finish or cleanup.
        Process.killProcess(Process.myPid());
    }
}
