/*
 * Receiver side of the APK update: it reacts to the DownloadManager completion broadcast by
 * calling the shared ApkUpdater task from BaseUpdateTask.
 */
package my.alvinex.common;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import my.alvinex.common.update.manager.ApkUpdater;
import my.alvinex.common.update.manager.engine.BaseUpdateTask;

/**
 * On a finished download of the new APK, goes on to install it.
 */
public class DownApkBroadcast extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored; the download id in the intent is not read.
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            BaseUpdateTask.getTask(ApkUpdater.class).checkInstallPermission();
        }
    }
}
