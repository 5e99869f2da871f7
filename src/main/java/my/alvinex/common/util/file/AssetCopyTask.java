package my.alvinex.common.util.file;

/**
 * Runs one copy of the copier on the thread that runs this task.
 */
public final class AssetCopyTask implements Runnable {
    private final AssetCopier copier;
    private final String sourcePath;
    private final String targetPath;

    public AssetCopyTask(AssetCopier copier, String sourcePath, String targetPath) {
        this.copier = copier;
        this.sourcePath = sourcePath;
        this.targetPath = targetPath;
    }

    @Override
    public void run() {
        copier.copy(sourcePath, targetPath);
    }
}
