/*
 * Keeps the version records for three update parts (assets, dex and native libraries) in
 * WBVersion.txt under the app's version directory. The file is one JSON object whose three values
 * are each a VersionInfo serialized as a JSON string, so reading it nests two parses. init must
 * run before the fields are used: it writes defaults when the file is missing, loads the records,
 * and falls back to the installed version name when the app is newer than what is stored.
 * saveIfUpToDate writes the records only once every part has reached its target version.
 */
package my.alvinex.common.version.manager;

import android.content.Context;

import my.alvinex.common.util.AppUtils;
import my.alvinex.common.util.Logger;
import my.alvinex.common.util.file.AssetCopier;
import my.alvinex.common.version.VersionInfo;
import my.alvinex.common.update.version.VersionFileBase;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocalVersionStore extends VersionFileBase {
	public VersionInfo assetsInfo;
	public VersionInfo dexInfo;
	public VersionInfo libSoInfo;

	public LocalVersionStore(Context context) {
		super(context, "WBVersion.txt", AppUtils.getVersionDir(context));
	}

	private void saveInfo() {
		JSONObject json = new JSONObject();
		try {
			json.put("AssetsVersionInfo", assetsInfo.toJsonString());
			json.put("DexVersionInfo", dexInfo.toJsonString());
			json.put("LibSoVersionInfo", libSoInfo.toJsonString());
		} catch (JSONException e) {
			Logger.error("本地配置存储失败", e);
		}
		AssetCopier.writeFile(json.toString(), versionFile);
	}

	private void resetInfo() {
		assetsInfo = new VersionInfo();
		assetsInfo.setVersion(getVersionName());
		dexInfo = new VersionInfo();
		dexInfo.setVersion(getVersionName());
		libSoInfo = new VersionInfo();
		libSoInfo.setVersion(getVersionName());
	}

	@Override
	public final void init() {
		// On a missing file the defaults are written first, so the read below always finds a file.
		if (!versionFile.exists()) {
			resetInfo();
			saveInfo();
		}
		JSONObject json = AssetCopier.readJson(versionFile);
		try {
			if (json.has("AssetsVersionInfo")) {
				assetsInfo = new VersionInfo(json.getString("AssetsVersionInfo"));
			}
			if (json.has("DexVersionInfo")) {
				dexInfo = new VersionInfo(json.getString("DexVersionInfo"));
			}
			if (json.has("LibSoVersionInfo")) {
				libSoInfo = new VersionInfo(json.getString("LibSoVersionInfo"));
			}
		} catch (JSONException e) {
			Logger.error("本地配置解析失败", e);
		}

		String versionName = getVersionName();
		// If the installed version name is above any part's local version, all three records are
		// replaced in memory. For example, installed 2.1.0 against a recorded 2.0.5 sets both
		// fields of every record to 2.1.0. The file stays unchanged until saveInfo runs.
		if (AppUtils.compareVersion(versionName, assetsInfo.localVersion) > 0
				|| AppUtils.compareVersion(versionName, dexInfo.localVersion) > 0
				|| AppUtils.compareVersion(versionName, libSoInfo.localVersion) > 0) {
			resetInfo();
		}
	}

	public final void saveIfUpToDate() {
		if (assetsInfo.isUpToDate() && dexInfo.isUpToDate()
				&& libSoInfo.isUpToDate()) {
			saveInfo();
		}
	}
}
