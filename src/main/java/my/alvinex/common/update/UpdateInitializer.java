/*
 * Resets the update task registry and gives the context to the dex, asset and so-library tasks;
 * UpdateBootstrap.init calls it reflectively before the real application is created.
 */
package my.alvinex.common.update;

import android.content.Context;

import my.alvinex.common.update.manager.DexUpdateTask;
import my.alvinex.common.update.manager.SoLibUpdateTask;
import my.alvinex.common.update.manager.SoftUpdateManager;
import my.alvinex.common.update.manager.engine.BaseUpdateTask;

public class UpdateInitializer {
    // Invoked by name through reflection from UpdateBootstrap
    public void a(Context context) {
        BaseUpdateTask.clearAll();
        BaseUpdateTask.getTask(DexUpdateTask.class).context = context;
        BaseUpdateTask.getTask(SoftUpdateManager.class).context = context;
        BaseUpdateTask.getTask(SoLibUpdateTask.class).context = context;
    }
}
