/*
 * Extracts the bundled archives listed in GlobalConfig.initialZipPaths, one at a time and in
 * order, into the app's external files path. localVersion.unzipCount serves as both the index of
 * the next archive and the persisted progress. start resets it on a first or cover install and
 * otherwise resumes from it. unzipNext picks the archive at that index, and the Handler advances
 * and saves it after each archive. Worker callbacks post message 6 for done or skipped and 8 for
 * failure, so counter changes happen on the handler's thread. A failing archive is retried until
 * three failures in a row occur.
 */
package my.alvinex.common.update.manager;

import android.os.Handler;
import android.os.Message;

import java.io.InputStream;

import my.alvinex.common.config.GlobalConfig;
import my.alvinex.common.constant.StatusCodes;
import my.alvinex.common.event.EventReporter;
import my.alvinex.common.update.UpdateChecker;
import my.alvinex.common.update.manager.engine.BaseUpdateTask;
import my.alvinex.common.util.AppUtils;
import my.alvinex.common.util.Logger;
import my.alvinex.common.download.ThreadCanceller;
import my.alvinex.common.download.UnzipListener;
import my.alvinex.common.download.UnzipThread;
import my.alvinex.common.version.manager.VersionManager;
import my.alvinex.common.update.version.UpdateConfig;

/**
 * 解压内置资源的任务
 */
public class ResourceUnzipTask extends BaseUpdateTask {
    public VersionManager versionManager;
	public UpdateConfig localVersion;
    public UpdateConfig serverConfig;
    /**
     * Consecutive failures of the current archive; reset on each success and on start.
     */
    int retryCount = 0;
    public boolean notifyOnDone = false;
    /**
     * Blocks re-entry into start; cleared only once the retry limit is reached.
     */
    public boolean running = false;
    public boolean cancelled = false;
    /**
     * Current extraction thread, kept so that starting another extraction interrupts it first.
     */
    UnzipThread unzipTask;

	public final void start(boolean notifyOnDone) {
        if (running) {
            return;
        }
        running = true;
        this.notifyOnDone = notifyOnDone;
        retryCount = 0;
        // During a hot update nothing is extracted; message 19 does nothing in the handler, and 30
        // goes out only if the caller asked for it.
        if (GlobalConfig.isHotUpdating) {
            handler.sendEmptyMessage(19);
            if (this.notifyOnDone) {
                UpdateChecker.sendWhat(30);
            }
            return;
        }else if (isNewInstall()) {
            localVersion.unzipCount = 0;
            unzipNext();
            return;
        } else if (localVersion.unzipCount < GlobalConfig.initialZipPaths.length) {
            unzipNext();
            return;
        } else {
            handler.sendEmptyMessage(19);
            if (this.notifyOnDone) {
                UpdateChecker.sendWhat(30);
            }
        }
    }

    public final boolean hasPendingUnzip() {
		return getUnzippedCount() < GlobalConfig.initialZipPaths.length;
	}

	private int getUnzippedCount() {
		// Without a version manager or local config this reports every archive as done, so
		// hasPendingUnzip returns false.
		if (versionManager == null || localVersion == null) {
			return GlobalConfig.initialZipPaths.length;
		}
		return localVersion.unzipCount;
	}

    final void unzipNext() {
        // A negative count or one above the array length does nothing; a count equal to the length
        // means all archives are done.
        if (localVersion.unzipCount >= 0 && localVersion.unzipCount <= GlobalConfig.initialZipPaths.length) {
            if (localVersion.unzipCount < GlobalConfig.initialZipPaths.length) {
                unzipResource(GlobalConfig.initialZipPaths[localVersion.unzipCount]);
            }
        }
    }

    private void unzipResource(String path) {
        cancelUnzip();
        // Archives are read as classpath resources; a missing one is counted as done through
        // message 6 rather than treated as a failure.
        InputStream in = getClass().getResourceAsStream(path);
        if (in == null) {
            Logger.warn("没有获取到文件，跳过解压" + path);
            handler.sendEmptyMessage(6);
            return;
        }
        Logger.info(path);

        unzipTask = new UnzipThread(in, AppUtils.getExternalFilesPath(context), new UnzipListener() {

            @Override
            public void onProgress(int curSize, int maxSize) {
            }

            @Override
            public void onError(Exception e) {
                handler.sendEmptyMessage(8);
                Logger.error("" + e.getMessage());
            }

            @Override
            public void onEmptyInput() {
                Logger.warn("没有拿到压缩资源");
            }

            @Override
            public void onComplete() {
                handler.sendEmptyMessage(6);
                Logger.info("");
            }
        });
        ThreadCanceller.register(unzipTask);
        unzipTask.start();
    }

	private void cancelUnzip() {
		if (unzipTask != null) {
			unzipTask.interrupt();
		}
	}

	private static boolean isNewInstall() {
		return GlobalConfig.isFirstInstall
				|| GlobalConfig.isCoverInstall;
	}

	/**
	 * Built with the no-argument constructor, so it binds to the Looper of the thread that
	 * constructs this task.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message m) {
			switch (m.what) {
			case 6:
				retryCount = 0;
                localVersion.unzipCount++;
				if (notifyOnDone && localVersion.unzipCount == 2) {
					UpdateChecker.sendWhat(30);
				}
				versionManager.saveLocalConfig();
                Logger.info("已解压数量 localVersion.unzipcount = " + localVersion.unzipCount);
                // Reports how many archives remain, e.g. with three paths and a count of 1 it
                // sends "2".
                EventReporter.report("", String.valueOf(GlobalConfig.initialZipPaths.length - localVersion.unzipCount));
                if (localVersion.unzipCount < 0) {
					return;
                } else if (localVersion.unzipCount >= GlobalConfig.initialZipPaths.length) {
                    localVersion.unzipCount = GlobalConfig.initialZipPaths.length;
					return;
				}
				unzipNext();
				break;
			case 8:
				retryCount++;
				if (retryCount >= 3) {
					// 8002 if at least one archive was already extracted, 8001 if the very first
					// one failed.
					int errorCode = localVersion.unzipCount > 0 ? 8002 : 8001;
					GlobalConfig.loadStatus = StatusCodes.LoadStatus.unzip_reszip_failed;
					AppUtils.sendResultCode(errorCode);
					// The error panel's button starts the unzip again.
					running = false;
					break;
				}
				// The count is unchanged, so the same archive is tried again.
				unzipNext();
				break;
			case 19:
				break;
			}
		}
	};
}
