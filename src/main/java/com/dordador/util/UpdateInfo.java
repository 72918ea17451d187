/*
 * Builds an update description from a JSON object; parse is the only way in, since the constructor
 * is private, and it returns null for null input. Missing keys fall back to the opt* defaults: ""
 * for strings, 0 for numbers and false for the flag.
 */
package com.dordador.util;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UpdateInfo {

	public String displayName;
	public String platform;
	public String versionName;
	public int versionCode;
	public boolean mandatoryUpdate;
	public String downloadUrl;
	public String[] changeLogs;
	public String md5;
	public long packageSize;

	/**
	 * Private, so instances come only from parse.
	 */
	private UpdateInfo(String displayName, String platform,
			String versionName, int versionCode, boolean mandatoryUpdate,
			String downloadUrl, String[] changeLogs, String md5, long packageSize) {
		super();
		this.displayName = displayName;
		this.platform = platform;
		this.versionName = versionName;
		this.versionCode = versionCode;
		this.mandatoryUpdate = mandatoryUpdate;
		this.downloadUrl = downloadUrl;
		this.changeLogs = changeLogs;
		this.md5 = md5;
		this.packageSize = packageSize;
	}

	public static UpdateInfo parse(JSONObject jsonObj) {
		if (jsonObj != null) {
			String displayName = jsonObj.optString("display_name");
			String platform = jsonObj.optString("platform");
			String versionName = jsonObj.optString("version_name");
			// An absent or non-numeric "version_code" gives 0.
			int versionCode = jsonObj.optInt("version_code");
			boolean mandatoryUpdate = jsonObj.optBoolean("mandatory_update");
			String downloadUrl = jsonObj.optString("download_url");
			String[] changeLogs = null;
			JSONArray changeLogsArray = jsonObj.optJSONArray("change_logs");
			// changeLogs stays null for a missing or empty array and is never zero-length, so
			// callers must check for null.
			if (changeLogsArray != null && changeLogsArray.length() > 0) {
				changeLogs = new String[changeLogsArray.length()];
				for (int i = 0; i < changeLogsArray.length(); i++) {
					changeLogs[i] = changeLogsArray.optString(i);
				}
			}
			String md5 = jsonObj.optString("md5");
			// Read as a long; an absent size gives 0.
			long packageSize = jsonObj.optLong("package_size");
			UpdateInfo ui = new UpdateInfo(displayName, platform, versionName,
					versionCode, mandatoryUpdate, downloadUrl, changeLogs, md5,
					packageSize);
			return ui;
		}
		return null;
	}
}
