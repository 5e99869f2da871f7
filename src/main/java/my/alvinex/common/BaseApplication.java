package my.alvinex.common;

import android.app.Application;

/**
 * Base of the real application that UpdateBootstrap creates and attaches.
 */
public class BaseApplication extends Application {
}
