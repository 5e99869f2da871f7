package my.alvinex.common.ui;

public final class ErrorOverlay$6 implements Runnable {
    final ErrorOverlay overlay;

    public ErrorOverlay$6(ErrorOverlay overlay) {
        this.overlay = overlay;
    }

    @Override
    public final void run() {
        // Needs overlay.handler to be set before this runs, or posting message 12 throws.
        overlay.handler.sendEmptyMessage(12);
    }
}
