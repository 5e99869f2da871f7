/*
 * Binds a copier, a source and a target into a Runnable so the copy can be handed to another
 * thread.
 */
package my.alvinex.common.util.file;

/**
 * Runs one copy of the copier on the thread that runs this task, reporting to the copier's
 * listener as it was when the task was made.
 */
public final class AssetCopyTask implements Runnable {
    private final AssetCopier copier;
    private final String sourcePath;
    private final String targetPath;
    private final AssetCopier.Listener listener;

    public AssetCopyTask(AssetCopier copier, String sourcePath, String targetPath) {
        this.copier = copier;
        this.sourcePath = sourcePath;
        this.targetPath = targetPath;
        // Read here, not in run, so setting copier.listener for the next task before this one runs
        // leaves this task's report unchanged.
        this.listener = copier.listener;
    }

    @Override
    public void run() {
        copier.copy(sourcePath, targetPath, listener);
    }
}
