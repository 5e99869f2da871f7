/*
 * The listener that UpdateHandler calls, one method per Message.what code, on the handler's
 * thread; onProgress gets the step id, percent and text of message 1, and onException gets the
 * whole message 100.
 */
package my.alvinex.common.update.callback;

import android.os.Message;

/**
 * The steps of the update pipeline that the update handler (UpdateHandler) reports.
 */
public interface UpdateCallback {
    void onException(Message message);

    void onVersionLoadError();

    void onProgress(int id, int progress, Object obj);

    void onResourceDownloaded();

    void onVersionLoaded();

    void onNecessaryResLoadFailed();

    void onUpdateDone();

    void onNecessaryResLoaded();

    void onReady();

    void onSoLoaded();

    void onShowUpdate();

    void onSourceApkUnzipFailed();

    void onDexLoaded();

    void onAssetsLoaded();

    void onAssetsLoadFailed();

    void onSourceApkUnzipped();
}
