/*
 * Holds two version strings, the installed (local) one and the target (new) one, and converts them
 * to and from a flat JSON object with the keys localVersion and newVersion.
 */
package my.alvinex.common.version;

import my.alvinex.common.util.Logger;
import my.alvinex.common.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class VersionInfo {
	public String localVersion = "";
	public String newVersion = "";

	public VersionInfo() {
	}

	/**
	 * A missing key leaves that field at its empty default. Unparsable input is logged and leaves
	 * both fields empty.
	 */
	public VersionInfo(String jsonStr) {
		try {
			JSONObject json = new JSONObject(jsonStr);
			if (json.has("localVersion")) {
				localVersion = json.getString("localVersion");
			}
			if (json.has("newVersion")) {
				this.newVersion = json.getString("newVersion");
			}
		} catch (JSONException e) {
			Logger.error("加载json异常\n" + jsonStr, e);
		}
	}

	public final String toJsonString() {
		JSONObject json = new JSONObject();
		try {
			json.put("localVersion", localVersion);
			json.put("newVersion", newVersion);
		} catch (JSONException e) {
			Logger.error("json转string异常", e);
		}
		return json.toString();
	}

	public final void setVersion(String version) {
		localVersion = version;
		newVersion = version;
	}

	/**
	 * True unless compareVersion reports -1 for local against new, so equal versions count as up
	 * to date.
	 */
	public final boolean isUpToDate() {
		return AppUtils.compareVersion(localVersion, newVersion) != -1;
	}

	@Override
	public final String toString() {
		return "localVersion:" + localVersion + " newVersion" + newVersion;
	}
}
