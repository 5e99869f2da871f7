/*
 * Brings required resources up to date in two stages. On a first or cover install it unzips a
 * bundled special resource archive into external files and records its version. loadNecessaryRes
 * then compares versions and downloads the server archive only when the result is -1. Each stage
 * runs on a worker thread registered with ThreadCanceller. Outcomes go out through
 * GlobalConfig.loadStatus, result codes and UpdateChecker.sendWhat, with 14 on completion and 15
 * on failure. context and versionManager must be set before startUpdate.
 */
package my.alvinex.common.update.manager;

import android.content.Context;

import java.io.InputStream;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.UnknownHostException;

import my.alvinex.common.config.GlobalConfig;
import my.alvinex.common.constant.StatusCodes.LoadStatus;
import my.alvinex.common.update.UpdateBootstrap;
import my.alvinex.common.update.UpdateChecker;
import my.alvinex.common.update.manager.engine.BaseUpdateTask;
import my.alvinex.common.util.AppUtils;
import my.alvinex.common.util.Logger;
import my.alvinex.common.download.FileDownloadListener;
import my.alvinex.common.download.FileDownloader;
import my.alvinex.common.download.ThreadCanceller;
import my.alvinex.common.download.UnzipListener;
import my.alvinex.common.download.UnzipThread;
import my.alvinex.common.version.manager.VersionManager;

/**
 * 更新必要资源
 */
public class NecessaryResUpdater extends BaseUpdateTask
{
	boolean started = false;
	FileDownloader downloader;
	UnzipThread unzipper = null;
	public Context context;
	public boolean showUnzipProgress;
	public VersionManager versionManager;

	public final void startUpdate(boolean showUnzipProgress)
	{
		started = true;
		this.showUnzipProgress = showUnzipProgress;
		// A new or reinstalled build always re-extracts the bundled resources before the server
		// check.
		if (GlobalConfig.isCoverInstall || GlobalConfig.isFirstInstall)
		{
			unzipSpecialRes();
		} else
		{
			loadNecessaryRes();
		}
	}

	/**
	 * 解压特殊资源包
	 */
	private void unzipSpecialRes()
	{
		Logger.info("解压special");
		// The archive comes from the classpath; a missing one is not an error and goes straight to
		// the server check.
		InputStream in = getClass().getResourceAsStream(GlobalConfig.specialResPath);
		// 没有特殊资源包时直接检查必要资源更新
		if (in == null)
		{
			loadNecessaryRes();
		} else
		{
			UpdateBootstrap.versionStore.init();
			unzipper = new UnzipThread(in, AppUtils.getExternalFilesPath(context), new UnzipListener()
			{
				@Override
				public void onProgress(int progress, int total)
				{
					if (showUnzipProgress)
					{
						// Progress is broadcast only when startUpdate was called with
						// showUnzipProgress true.
						AppUtils.sendProgress(context, 3, progress, total, "Unzip_SpecialRes");
					}
				}

				@Override
				public void onError(final Exception e)
				{
					GlobalConfig.loadStatus = LoadStatus.NecessaryRes_Load_Failed;
					Logger.error("首次安装/覆盖安装重新解压unity必要资源   " + e.getMessage());
					AppUtils.sendResultCode(6003);
					UpdateChecker.sendWhat(15);
				}

				@Override
				public void onComplete()
				{
					// The bundled archive is stamped with the apk version and saved before the
					// server check runs.
					versionManager.localConfig.specialResVersion = GlobalConfig.apkVersion;
					versionManager.saveLocalConfig();
					unzipper.interrupt();
					loadNecessaryRes();
				}

				@Override
				public void onEmptyInput()
				{
					GlobalConfig.loadStatus = LoadStatus.NecessaryRes_Load_Failed;
					AppUtils.sendResultCode(6003);
					UpdateChecker.sendWhat(15);
				}
			});
			ThreadCanceller.register(unzipper);
			unzipper.start();
		}
	}

	/**
	 * 检查并下载必要资源
	 */
	public final void loadNecessaryRes()
	{
		// 检查特殊资源包更新
		if (versionManager.compareSpecialRes() != -1)
		{ // 无最新可用版本，不需要更新
			UpdateChecker.sendWhat(14);
			return;
		}

		// Stops a leftover unzip thread before the download starts.
		if (unzipper != null)
		{
			unzipper.interrupt();
		}
		downloader = new FileDownloader(versionManager.serverConfig.unityNecessaryResUrl, AppUtils.getAppDirPath(context) + "files/", new FileDownloadListener()
		{
			@Override
			public void onProgress(int progress, int total)
			{
			}

			@Override
			public void onError(Exception e)
			{
				GlobalConfig.loadStatus = LoadStatus.NecessaryRes_Load_Failed;
				Logger.error("checkNecessaryResUpdate  loadError    " + e.getMessage());
				// Socket, host and protocol errors map to 6004 and anything else to 6002; both
				// then send 15.
				if (e instanceof SocketException || e instanceof UnknownHostException || e instanceof ProtocolException)
				{
					AppUtils.sendResultCode(6004);
				} else
				{
					AppUtils.sendResultCode(6002);
				}
				UpdateChecker.sendWhat(15);
			}

			@Override
			public void onComplete()
			{
				downloader.interrupt();
				// The local version changes only after a complete download, so a failed one leaves
				// it as it was.
				versionManager.localConfig.specialResVersion = versionManager.serverConfig.specialResVersion;
				versionManager.saveLocalConfig();
				GlobalConfig.loadStatus = LoadStatus.NecessaryRes_Load_Success;
				UpdateChecker.sendWhat(14);
			}

			@Override
			public void onResponseError(int responseCode)
			{
				UpdateChecker.sendWhat(15);
				// The HTTP status is offset into a result code, e.g. 404 becomes 6001404.
				AppUtils.sendResultCode(responseCode + 6001000);
			}
		});
		ThreadCanceller.register(downloader);
		downloader.start();
	}
}
