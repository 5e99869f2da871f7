/*
 * When run, posts message 12 to the overlay's handler; UpdateHandler dispatches what 12 to
 * onReady.
 */
package my.alvinex.common.ui;

public final class LogoTimeoutTask implements Runnable {
    final ErrorOverlay overlay;

    public LogoTimeoutTask(ErrorOverlay overlay) {
        this.overlay = overlay;
    }

    @Override
    public final void run() {
        // Needs overlay.handler to be set before this runs, or posting message 12 throws.
        overlay.handler.sendEmptyMessage(12);
    }
}
