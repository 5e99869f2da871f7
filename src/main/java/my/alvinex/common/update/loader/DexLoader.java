/*
 * Walks one folder and loads every file ending in .so with System.load.
 */
package my.alvinex.common.update.loader;

import android.content.Context;

import java.io.File;

import my.alvinex.common.util.Logger;

/**
 * Loads the patched native libraries of libDir, so they are the ones the app runs.
 */
public final class DexLoader {

    public static void load(Context context, String libDir) {
        File[] files = new File(libDir).listFiles();
        // A missing or unreadable folder gives null, and nothing is loaded.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.getName().endsWith(".so")) {
                // Files load in listFiles order, which is not sorted; a failed load throws
                // UnsatisfiedLinkError and the remaining files are not loaded.
                System.load(file.getAbsolutePath());
                Logger.info("加载so " + file.getName());
            }
        }
    }
}
