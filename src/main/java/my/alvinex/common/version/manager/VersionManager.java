/*
 * Loads the locally recorded update configuration, detects first and cover installs, then fetches
 * and decodes the server's version list to decide what must be patched. init(String) drives the
 * chain: loadLocalConfig reads or recreates VersionFile.json, checkCoverInstall may wipe old
 * files, a LocalVersionStore is placed in UpdateBootstrap, and downloadServerConfig starts an HTTP
 * load whose listener fills serverConfig and totalUpdateSize. Results reach the rest of the app
 * through GlobalConfig fields and UpdateChecker.sendWhat, with 2 after a parsed config and 3 on a
 * failure. needsUpdate and compareSpecialRes read serverConfig, so they only make sense after the
 * 2 message.
 */
package my.alvinex.common.version.manager;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;

import my.alvinex.common.codec.Decoder;
import my.alvinex.common.config.GlobalConfig;
import my.alvinex.common.config.SharedFlag;
import my.alvinex.common.constant.StatusCodes.LoadStatus;
import my.alvinex.common.ui.ErrorOverlay;
import my.alvinex.common.update.UpdateBootstrap;
import my.alvinex.common.update.UpdateChecker;
import my.alvinex.common.util.AppUtils;
import my.alvinex.common.util.Logger;
import my.alvinex.common.download.HttpLoader;
import my.alvinex.common.download.LoadListener;
import my.alvinex.common.download.ThreadCanceller;
import my.alvinex.common.util.file.AssetCopier;
import my.alvinex.common.update.version.UpdateConfig;
import my.alvinex.common.update.version.VersionFileBase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VersionManager extends VersionFileBase {
	public String serverUrl;
	public UpdateConfig localConfig;
	/**
	 * Set by onStream; null until the server config has been parsed.
	 */
	public UpdateConfig serverConfig;
	/**
	 * Computed by UpdateBootstrap.computeTotalSize once serverConfig is final; stays 0 before
	 * that.
	 */
	public int totalUpdateSize = 0;

	public VersionManager(Context context) {
		super(context, "VersionFile.json", AppUtils.getVersionDir(context));
	}

	/**
	 * Indexes entries by their version field, so a later entry with the same version replaces an
	 * earlier one. It then picks the exact version, its truncated form from
	 * AppUtils.truncateVersion, or the entry named default, in that order. It returns null for a
	 * null list, or when nothing matches after logging.
	 */
	public static JSONObject findMatchingConfig(String version,
			JSONArray versionList) {
		JSONObject reKV = null;
		try {
			if (versionList == null) {
				return reKV;
			}
			HashMap<String, String> kvHashMap = new HashMap<String, String>();
			for (int i = 0; i < versionList.length(); i++) {
				JSONObject json = versionList.getJSONObject(i);
				kvHashMap.put(json.getString("version"), json.toString());
			}

			String shortVersion = AppUtils.truncateVersion(version);
			if (kvHashMap.containsKey(version)) {
				reKV = new JSONObject(kvHashMap.get(version));
			} else if (kvHashMap.containsKey(shortVersion)) {
				reKV = new JSONObject(kvHashMap.get(shortVersion));
			} else if (kvHashMap.containsKey("default")) {
				reKV = new JSONObject(kvHashMap.get("default"));
			} else {
				Log.e("错误", "未找到对应包版本号配置信息");
			}
		} catch (Throwable t) {
			// Any JSON error surfaces unchecked instead of being declared.
			throw sneakyThrow(t);
		}
		return reKV;
	}

	public void downloadServerConfig(String url) {
		// A null URL only shows the no-exit dialog: no load starts and no sendWhat message is
		// sent.
		if (url == null) {
			ErrorOverlay.getInstance().showNoExitDialog();
			return;
		}
		HttpLoader loader = new HttpLoader(url, new LoadListener() {
		    @Override
			public void onErrorCode(int errorCode) {
				GlobalConfig.loadStatus = LoadStatus.Versoin_Download_Failed;
				// Before the app is ready, the code is parked in SharedFlag for later use.
				if (GlobalConfig.isReady == false) {
					SharedFlag.pendingErrorCode = errorCode;
				} else {
					// Once the launcher is ready, the code is offset into the 1001 range, e.g. error 404
					// becomes 1001404.
					AppUtils.sendResultCode(1001 * 1000 + errorCode);
				}
				UpdateChecker.sendWhat(3);
			}

			@Override
			public void onStream(InputStream is) {
				BufferedReader reader = null;
				try {
					reader = new BufferedReader(new InputStreamReader(is));
					// The whole body is read into one string and decoded before any JSON parsing.
					// The decoded text is kept in GlobalConfig.serverConfigData.
					GlobalConfig.serverConfigData = Decoder.decode(AssetCopier.readAll(reader));
					try {
						JSONObject json = new JSONObject(GlobalConfig.serverConfigData);
						JSONArray array = json.getJSONArray("VersionList");
						// The entry is chosen by the APK version, so one server file can carry
						// configs for several APK builds.
						JSONObject obj = findMatchingConfig(GlobalConfig.apkVersion, array);
						serverConfig = new UpdateConfig(obj);
				        
						// When the server does not force an update, the entry is turned into a
						// forced one and its patch target is adjusted against the assets version
						// already reached. With assets at 1.0.2, patch 1.0.3 and dll 1.0.5, the
						// first branch shows progress and targets 1.0.5. With assets at 1.0.4 and
						// the same server values, the second branch targets 1.0.5 from
						// dmVersionUrl and shows no progress.
						if (serverConfig.forceUpdate == false) {

							serverConfig.forceUpdate = true;

							if (AppUtils.compareVersion(UpdateBootstrap.versionStore.assetsInfo.newVersion,
									serverConfig.patchAssestVersion) == -1) {
								serverConfig.showProgressDialog = true;
								if (AppUtils.compareVersion(serverConfig.dllVersion, serverConfig.patchAssestVersion) == 1) {
									serverConfig.patchAssestVersion = serverConfig.dllVersion;
								}
							} else if (AppUtils.compareVersion(
									UpdateBootstrap.versionStore.assetsInfo.newVersion, serverConfig.dllVersion) == -1) {
								serverConfig.showProgressDialog = false;
								serverConfig.patchAssestVersion = serverConfig.dllVersion;
								serverConfig.patchAssestUrl = serverConfig.dmVersionUrl;

							}
						}
						
						// The size is computed and message 2 sent only after serverConfig is
						// final, so receivers of 2 can read both fields.
						totalUpdateSize = UpdateBootstrap.computeTotalSize(serverConfig);
						UpdateChecker.sendWhat(2);

					} catch (JSONException e) {
						Logger.error("服务器配置文件加载错误,请检查配置文件格式与内容", e);
						if (GlobalConfig.isReady == false) {
							GlobalConfig.loadStatus = LoadStatus.Versoin_Parse_Failed;
						} else {
							AppUtils.sendResultCode(1002);
						}
						UpdateChecker.sendWhat(3);
					} finally {
						try {
							reader.close();
						} catch (IOException e) {
							Logger.error("加载服务器配置文件，关闭缓冲区异常", e);
						}
						try {
							is.close();
						} catch (IOException e) {
							Logger.error("加载服务器配置文件，关闭输入流常", e);
						}
					}
				} catch (Exception e) {
					Logger.error("加载服务器配置文件异常", e);
					onException(e);
				}
			}

			@Override
			public void onException(Exception e) {
				GlobalConfig.loadStatus = LoadStatus.Versoin_Download_Failed;
				Logger.warn("Versoin_Download_Failed   " + e.getMessage());
				// Socket, unknown-host and protocol errors are reported as 1003, and every other
				// exception as 1001. Unlike onErrorCode, the code is sent even before the app is
				// ready.
				if (e instanceof SocketException || e instanceof UnknownHostException || e instanceof ProtocolException) {
					AppUtils.sendResultCode(1003);
				} else {
					AppUtils.sendResultCode(1001);
				}
				UpdateChecker.sendWhat(3);
			}
		});
		ThreadCanceller.register(loader);
		loader.start();
	}

	private void loadLocalConfig() {
		Logger.debug("LoadClientVersion versionFile path = " + versionFile.getAbsolutePath());
		if (versionFile.exists()) {
			JSONObject json = AssetCopier.readJson(versionFile);
			try {
				localConfig = new UpdateConfig(json);
			} catch (JSONException e) {
				Logger.error(versionFile.getAbsolutePath() + "转换json异常", e);
				// An unreadable version file is taken as a first install.
				markFirstInstall();
			}
			String versionName = AppUtils.getVersionName(context);
			// The recorded patch version never stays below the installed version name; for
			// example, a recorded 1.0.0 with 1.2.0 installed becomes 1.2.0. This change is in
			// memory only.
			if (AppUtils.compareVersion(versionName, localConfig.patchAssestVersion) == 1) {
				localConfig.patchAssestVersion = versionName;
			}
		} else {
			Logger.debug("is first install ");
			markFirstInstall();
		}
		// Runs after localConfig has been set on every path, because it compares against
		// localConfig.apkVersion.
		checkCoverInstall();

		// Must be set before the download starts, because onStream reads
		// UpdateBootstrap.versionStore.assetsInfo.
		UpdateBootstrap.versionStore = new LocalVersionStore(context);
		downloadServerConfig(serverUrl);
	}

	private void checkCoverInstall() {
		// An APK newer than the recorded one means the app was installed over an older build. A
		// fresh config from clearOldFiles records the current APK version, so the comparison gives
		// 0 and this branch is not taken.
		if (AppUtils.compareVersion(GlobalConfig.apkVersion, localConfig.apkVersion) == 1) {
			Logger.debug("is cover install ");
			GlobalConfig.isCoverInstall = true;
			clearOldFiles();
		}
	}

	private void markFirstInstall() {
		GlobalConfig.isFirstInstall = true;
		clearOldFiles();
	}

	/**
	 * Deletes the three list files from the external files directory and the whole version
	 * directory. It then replaces localConfig with one pinned to the current APK version and
	 * special resource version 0, and writes it out, so both callers end with a saved baseline.
	 */
	private void clearOldFiles() {
		// This local File shadows the inherited versionFile field and points into the external
		// files directory instead.
		File versionFile = new File(AppUtils.getExternalFilesPath(context), "VersionFile.json");
		if (versionFile.exists()) {
			AssetCopier.deleteRecursively(versionFile, Boolean.TRUE);
		}
		File resourceList = new File(AppUtils.getExternalFilesPath(context), "ResourceList.txt");
		if (resourceList.exists()) {
			AssetCopier.deleteRecursively(resourceList, Boolean.TRUE);
		}
		File cacheList = new File(AppUtils.getExternalFilesPath(context), "CacheList.txt");
		if (cacheList.exists()) {
			AssetCopier.deleteRecursively(cacheList, Boolean.TRUE);
		}
		File updatePath = new File(AppUtils.getVersionDir(context));
		if (updatePath.exists()) {
			AssetCopier.deleteRecursively(updatePath, Boolean.TRUE);
		}

		localConfig = new UpdateConfig();
		localConfig.apkVersion = GlobalConfig.apkVersion;
		localConfig.patchAssestVersion = GlobalConfig.apkVersion;
		localConfig.specialResVersion = "0";
		saveLocalConfig();
	}

	@Override
	public final void init() {
	}

	public final void init(String url) {
		this.serverUrl = url;
		loadLocalConfig();
	}

	/**
	 * Returns the compareVersion result of the local value against the server's special resource
	 * version, so serverConfig must already be parsed.
	 */
	public final int compareSpecialRes() {
		// "0" means no special resource version is recorded, so the APK version is
		// compared instead.
		if ("0".equals(localConfig.specialResVersion)) {
			return AppUtils.compareVersion(GlobalConfig.apkVersion, this.serverConfig.specialResVersion);
		}
		return AppUtils.compareVersion(localConfig.specialResVersion, this.serverConfig.specialResVersion);
	}

	public final boolean needsUpdate() {
		boolean dexUpdate = false;
		String currentVersion = GlobalConfig.apkVersion;
		String[] parts = GlobalConfig.apkVersion.split("\\.");
		if (parts.length > 3) {
			currentVersion = parts[0] + "." + parts[1] + "." + parts[2];
		}
		
		// A dex update needs all three conditions: the dex version reached is below the server's,
		// the device API level is at least dexLimitLevel, and the server enables Android updates.
		if (AppUtils.compareVersion(UpdateBootstrap.versionStore.dexInfo.newVersion, serverConfig.dexVersion) == -1
				&& Build.VERSION.SDK_INT >= GlobalConfig.dexLimitLevel
				&& serverConfig.isOpenAndroidUpdate) {
			dexUpdate = true;
		} else {
			dexUpdate = false;
		}
		// True when the truncated APK version is below hotapkVersion or a dex update applies.
		return AppUtils.compareVersion(currentVersion, serverConfig.hotapkVersion) == -1
				|| dexUpdate;
	}

	/**
	 * loadLocalConfig reads this file back through UpdateConfig, so these key names and spellings
	 * form the stored format. The APK version written comes from GlobalConfig, not from
	 * localConfig.
	 */
	public final void saveLocalConfig() {
		JSONObject json = new JSONObject();
		try {
			json.put("apkVersion", GlobalConfig.apkVersion);
			json.put("patchAssest_version", localConfig.patchAssestVersion);
			json.put("specialResVersion", localConfig.specialResVersion);
			json.put("unzipcount", localConfig.unzipCount);
			json.put("isOriginalAPKUnziped", localConfig.isOriginalApkUnziped);
		} catch (JSONException e) {
			Logger.error("本地资源版本配置存储失败", e);
		}
		// The file is written even if a put failed, holding whatever keys were added before the
		// failure.
		AssetCopier.writeFile(json.toString(), versionFile);
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
