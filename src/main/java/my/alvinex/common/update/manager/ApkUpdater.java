/*
 * Drives an in-app APK update. parseUpdateInfo splits a "url#hash" string and shows a confirm
 * dialog, and accepting it opens a progress dialog and starts DownloadThread. That thread resumes
 * a running DownloadManager job for the same URL, installs an already downloaded file, or enqueues
 * a new download into the public Downloads directory. DownloadPoller then follows that job by
 * downloadId, writing the shared progress and localUri fields and posting messages that
 * progressHandler turns into dialog updates or a restart. Declining either dialog sends the user
 * home and kills the process.
 */
package my.alvinex.common.update.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import my.alvinex.common.DownApkBroadcast;
import my.alvinex.common.update.manager.engine.BaseUpdateTask;
import my.alvinex.common.util.file.AssetCopier;

public class ApkUpdater extends BaseUpdateTask {

	/**
	 * Message codes that DownloadPoller posts and progressHandler's switch dispatches.
	 */
	private static final int MSG_DISMISS_DIALOG = 8;
	private static final int MSG_SHOW_PROGRESS_PERCENT = 2;
	private static final int MSG_DISMISS_PROGRESS_DIALOG = 4;
	private static final int MSG_RESTART_DOWNLOAD = 16;
	DownloadThread downloadThread;
	DownloadPoller poller;
	private Dialog progressDialog;
	private ProgressBar progressBar;
	private TextView progressText;
	/**
	 * Download percentage from 0 to 100, written on the polling thread and read by progressHandler
	 * on the main thread.
	 */
	private float progress;
	/**
	 * Id of the followed DownloadManager job, taken from a matching running job or from enqueue;
	 * it must be set before startDownload, because the poller filters on it.
	 */
	private long downloadId;
	private boolean cancelled = false;
	private String apkUrl = "";
	private String apkFileName = "";
	private String apkHash = "";
	/**
	 * Together with apkFileName, set by DownloadThread, this locates the file that installApk
	 * opens.
	 */
	public String apkDir;
	private String localUri = "";

	public DownApkBroadcast downloadReceiver;

	/**
	 * 解析更新apk下载地址
	 * 
	 * @param updateInfo String 更新地址
	 */
	public final void parseUpdateInfo(String updateInfo)
	{
		// Expected form is "url#hash", e.g. "a/b.apk#h" gives apkUrl "a/b.apk" and apkHash "h";
		// without '#' nothing happens, and pieces after a second '#' are ignored.
		String[] args = updateInfo.split("#");

		if (args.length > 1)
		{
			apkUrl = args[0];
			// The dialog returns at once and the download only starts on a button click, so both
			// fields are set before anything reads them.
			showUpdateDialog();
			apkHash = args[1];
		}
	}

	/**
	 * 显示下载进度对话框
	 */
	public final void showProgressDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		// Titles, the layout and the view ids are looked up by name at runtime, so the host app
		// must ship resources with exactly these names; getIdentifier yields 0 for a missing one.
		builder.setTitle(this.context.getResources().getIdentifier("soft_updating", "string", this.context.getPackageName()));
		LayoutInflater inflater = LayoutInflater.from(this.context);
		View v = inflater.inflate(this.context.getResources().getIdentifier("softupdate_progress", "layout", this.context
				.getPackageName()), null);
		progressBar = ((ProgressBar) v.findViewById(this.context.getResources().getIdentifier("update_progress", "id", this.context
				.getPackageName())));
		progressText = ((TextView) v.findViewById(this.context.getResources().getIdentifier("textView", "id", this.context
				.getPackageName())));
		builder.setView(v);
		// The dialog cannot be cancelled, so the only way out is the cancel button, which ends the
		// process.
		builder.setCancelable(false);
		builder.setNegativeButton(this.context.getResources().getIdentifier("soft_update_cancel", "string", this.context
				.getPackageName()), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss(); // 隐藏对话框
				cancelled = true;
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
		this.progressDialog = builder.create();
		this.progressDialog.setCancelable(false);
		this.progressDialog.show();
		// Without mounted external storage the dialog stays up but no download starts, since the
		// file goes to the public Downloads directory.
		if (!Environment.getExternalStorageState().equals("mounted"))
		{
			return;
		}
		// Only the newest DownloadThread is kept; an earlier one is interrupted before the
		// reference is replaced.
		if (this.downloadThread != null)
		{
			this.downloadThread.interrupt();
		}
		this.downloadThread = new DownloadThread();
		this.downloadThread.start();
	}

	/**
	 * 显示程序更新提示对话框
	 */
	private void showUpdateDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		builder.setTitle(this.context.getResources().getIdentifier("soft_update_title", "string", this.context.getPackageName()));
		builder.setMessage(this.context.getResources().getIdentifier("soft_update_info", "string", this.context.getPackageName()));
		builder.setPositiveButton(this.context.getResources().getIdentifier("soft_update_updatebtn", "string", this.context
				.getPackageName()), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				showProgressDialog();
			}
		});
		builder.setNegativeButton(this.context.getResources().getIdentifier("soft_update_later", "string", this.context
				.getPackageName()), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Choosing later also leaves the app: the home screen is brought up and this
				// process is killed.
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
		Dialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * 注册下载广播并轮询下载状态
	 */
	private void startDownload()
	{
		// The receiver is registered once and reused when a download is restarted, so broadcasts
		// are not delivered twice.
		if (this.downloadReceiver == null)
		{
			this.downloadReceiver = new DownApkBroadcast();
			IntentFilter intentfilter = new IntentFilter();
			intentfilter.addAction("android.intent.action.DOWNLOAD_COMPLETE");
			intentfilter.addAction("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED");
			context.registerReceiver(this.downloadReceiver, intentfilter);
		}
		// Each download started is followed, a download started again too.
		this.poller = new DownloadPoller(context, progressHandler);
		// run() is called directly, so the polling loop blocks the calling DownloadThread until
		// the job succeeds, fails or a query throws.
		this.poller.run();
	}

	/**
	 * install apk
	 */
	private void installApk()
	{
		try
		{
			// If the downloaded file is missing, nothing is launched.
			File targetApk = new File(this.apkDir, this.apkFileName);
			if (!AssetCopier.checkFileExists(targetApk))
			{
				return;
			}
			Intent intent;
			// From API 24 a file Uri cannot be passed to another app, so the APK is shared through
			// a FileProvider with authority packageName + ".fileProvider", which the manifest must
			// declare.
			if (Build.VERSION.SDK_INT >= 24)
			{
				intent = new Intent("android.intent.action.INSTALL_PACKAGE");
				Uri apkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", targetApk);

				// setFlags replaces every flag, so it must come before the addFlags calls.
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			} else
			{
				intent = new Intent("android.intent.action.VIEW");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				String type = "application/vnd.android.package-archive";
				intent.setDataAndType(Uri.fromFile(targetApk), type);
			}
			((Activity) context).startActivityForResult(intent, 101);
		} catch (Exception e)
		{
			// Any failure is only logged, including a context that is not an Activity, since the
			// cast sits inside the try.
			e.printStackTrace();
		}
	}

	/**
	 * Android 8.0及以上检查是否有安装权限
	 */
	public final void checkInstallPermission()
	{
		// canRequestPackageInstalls exists only from API 26; on older versions installApk runs
		// directly.
		if (Build.VERSION.SDK_INT >= 26)
		{
			boolean haveInstallPermission = context.getPackageManager().canRequestPackageInstalls();
			if (!haveInstallPermission)
			{
				// Opens the unknown-sources settings for this package with request code 100;
				// installing after the user grants it is left to whoever handles that result.
				Uri packageURI = Uri.parse("package:" + context.getPackageName());
				Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", packageURI);
				((Activity) context).startActivityForResult(intent, 100);
			} else
			{
				installApk();
			}
		} else
		{
			installApk();
		}
	}

	/**
	 * Runs off the main thread because the DownloadManager queries and the poller loop block.
	 */
	final class DownloadThread extends Thread
	{
		@Override
		public void run()
		{
			String url = apkUrl;

			File cacheDir = context.getExternalFilesDir("/apkFile");
			if (!cacheDir.exists())
			{
				cacheDir.mkdir();
			}
			apkDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
			// Takes the last path segment and cuts off any query string, e.g. "x/y/app.apk?v=2"
			// gives "app.apk"; a URL ending in '/' gives an empty name.
			apkFileName = url.substring(url.lastIndexOf('/') + 1);
			String[] tempFileNameArray = apkFileName.split("[?]");
			apkFileName = tempFileNameArray[0];

			DownloadManager.Request downloadRequest = new DownloadManager.Request(Uri.parse(url));
			downloadRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, apkFileName);
			MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
			// The MIME type is looked up from the URL's extension and may be null when the
			// extension is unknown.
			String mimeString = mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
			downloadRequest.setMimeType(mimeString);
			downloadRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			downloadRequest.setVisibleInDownloadsUi(true);
			downloadRequest.allowScanningByMediaScanner();

			DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			if (downloadManager != null)
			{
				String downloadingUrl;
				String downloadedUri;
				String downloadedTitle;

				// 已在下载中则继续跟踪该任务
				DownloadManager.Query downloadQuery = new DownloadManager.Query();
				// First check: a running job with exactly the same URL string is followed instead
				// of enqueuing a duplicate.
				downloadQuery.setFilterByStatus(DownloadManager.STATUS_RUNNING);
				Cursor downloadingCursor = downloadManager.query(downloadQuery);
				while (downloadingCursor.moveToNext())
				{
					downloadingUrl = downloadingCursor.getString(downloadingCursor.getColumnIndex(DownloadManager.COLUMN_URI));
					downloadedUri = downloadingCursor.getString(downloadingCursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
					if (downloadingUrl.equals(url))
					{
						downloadId = Integer.parseInt(downloadingCursor.getString(downloadingCursor
								.getColumnIndex(DownloadManager.COLUMN_ID)));
						// startDownload blocks in the poller loop, so localUri here is assigned
						// only after polling ends.
						startDownload();
						localUri = downloadingCursor.getString(downloadingCursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
						return;
					}

				}

				// 已下载完成且文件存在则直接安装
				downloadQuery.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
				// Second check reuses the query with a new status filter; a finished job counts
				// only if a file named by its title still exists in Downloads.
				Cursor downloadedCursor = downloadManager.query(downloadQuery);
				while (downloadedCursor.moveToNext())
				{
					downloadingUrl = downloadedCursor.getString(downloadedCursor.getColumnIndex(DownloadManager.COLUMN_URI));
					downloadedTitle = downloadedCursor.getString(downloadedCursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
					if (downloadingUrl.equals(url) && new File(apkDir, downloadedTitle).exists())
					{
						// apkFileName switches to the job's title so that installApk opens that
						// file.
						apkFileName = downloadedTitle;
						localUri = downloadedCursor.getString(downloadedCursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
						checkInstallPermission();
						if (progressDialog.isShowing())
						{
							progressDialog.dismiss();
						}
						return;
					}

				}

				// 开始下载
				downloadId = downloadManager.enqueue(downloadRequest);
				statusHandler.sendEmptyMessage(1);
				startDownload();
			}
		}
	}

	/**
	 * The Handler is built in a field initializer without a Looper, so it binds to the thread
	 * constructing ApkUpdater; it touches views, so that must be the main thread.
	 */
	private Handler progressHandler = new Handler(new Handler.Callback()
	{

		@Override
		public boolean handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case MSG_SHOW_PROGRESS_PERCENT:
				progressBar.setProgress((int) progress);
				// Rounds to two decimals, e.g. 1 of 3 bytes gives 33.333…, round(3333.33) = 3333,
				// shown as "33.33%".
				float f = Math.round(progress * 100.0f) / 100.0f;
				progressText.setText(String.valueOf(f + "%"));
				// A dialog closed earlier is reopened once progress is reported again.
				if (!progressDialog.isShowing())
				{
					progressDialog.show();
				}
				break;
			case MSG_DISMISS_DIALOG:
				if (progressDialog.isShowing())
				{
					progressDialog.dismiss();
				}
				break;
			// A failed job is retried from scratch: a new DownloadThread checks running and
			// finished jobs again, then enqueues.
			case MSG_RESTART_DOWNLOAD:
				if (downloadThread != null)
				{
					downloadThread.interrupt();
				}
				downloadThread = new DownloadThread();
				downloadThread.start();
				break;
			}
			// Returning false lets Handler.handleMessage run as well, which does nothing here.
			return false;
		}
	});

	private Handler statusHandler = new Handler(new Handler.Callback()
	{

		@Override
		public boolean handleMessage(Message msg)
		{
			switch (msg.what)
			{

			}
			return false;
		}
	});

	/**
	 * Follows a single job by the downloadId read once when run starts.
	 */
	final class DownloadPoller implements Runnable
	{
		private Context context;
		private Handler handler;
		private DownloadManager downloadManager;

		public DownloadPoller(Context context, Handler handler)
		{
			this.context = context;
			this.handler = handler;
		}

		@Override
		public void run()
		{
			boolean doLoop = true;
			downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			DownloadManager.Query query = new DownloadManager.Query();
			// The filter is captured here, so a later change to downloadId does not redirect a
			// running poller.
			query.setFilterById(downloadId);
			while (doLoop)
			{

				try
				{
					Cursor cursor = downloadManager.query(query);
					if ((cursor != null) && (cursor.moveToFirst()))
					{
						switch (cursor.getInt(cursor.getColumnIndex("status")))
						{
						// Success records the file Uri, asks for the dialog to close and ends the
						// loop without starting installation.
						case DownloadManager.STATUS_SUCCESSFUL:
							localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
							handler.sendEmptyMessage(MSG_DISMISS_DIALOG);
							doLoop = false;
							break;
						case DownloadManager.STATUS_PAUSED:
							handler.sendEmptyMessage(MSG_DISMISS_PROGRESS_DIALOG);
							break;
						// Failure ends this poller, and the handler then starts a fresh
						// DownloadThread, which creates its own poller.
						case DownloadManager.STATUS_FAILED:
							handler.sendEmptyMessage(MSG_RESTART_DOWNLOAD);
							doLoop = false;
							break;
						case DownloadManager.STATUS_RUNNING:
							int totalBytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
							// 已经下载文件大小
							int currentBytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
							// Percent of bytes done, e.g. 512 of 2048 bytes gives 25.0.
							progress = ((float) currentBytes * 1.0f / totalBytes * 100.0f);
							handler.sendEmptyMessage(MSG_SHOW_PROGRESS_PERCENT);
							break;
						default:
							break;
						}
					}
					if (cursor != null)
					{
						cursor.close();
					}
				} catch (Exception e)
				{
					// Any query error stops polling without telling the UI.
					e.printStackTrace();
					doLoop = false;
				}
			}
		}
	}
}
