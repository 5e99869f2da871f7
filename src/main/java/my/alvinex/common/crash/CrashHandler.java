/*
 * One shared instance, created on the first getInstance call; getInstance does not install it as a
 * handler, and defaultHandler and context are filled in by its callers.
 */
package my.alvinex.common.crash;

import android.content.Context;

import my.alvinex.common.util.Logger;

/**
 * Records an uncaught exception, then hands it to the handler that was the default before.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler instance;
    public Thread.UncaughtExceptionHandler defaultHandler;
    public Context context;

    public static CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Logger.logException("崩溃 " + thread.getName(), ex);
        // With no previous handler the exception is only logged, and no further crash handling
        // runs.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
