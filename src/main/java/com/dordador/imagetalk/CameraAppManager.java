/*
 * Loads a list of permitted camera apps from a bundled JSON asset and keys it by package name. It
 * then matches that list against the installed activities that handle the image-capture intent.
 * The constructor fills the map before any other call, so the queries return only capture
 * activities whose package appears in the asset. refreshDefaultApp and resetToDefault both end in
 * saveDefault, which writes the chosen app's activity, package and label to the default shared
 * preferences.
 */
package com.dordador.imagetalk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.dordador.util.FileLogger;
import com.dordador.util.ImageUtils;
import com.dordador.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class CameraAppManager {
	public CameraAppManager(Context context) {
		this.context = context;
		loadCameraApps(context);
	}
	
	private void loadCameraApps(Context context) {
		AssetManager assManager = context.getAssets();
		
		try {
			// Each array element must hold package_name, activity_name, apk_name and description
			// strings. An element missing any of them is skipped by the inner catch while the rest
			// still load. An unreadable asset or a null array leaves the map empty.
			InputStream is = assManager.open("legal_carema_apps_list.txt");
			JSONArray array = ImageUtils.readJsonArray(is);
			if (array != null)
			{
				for (int i = 0; i < array.length(); ++i)
				{
					CameraAppInfo info = new CameraAppInfo();
					try {
						info.packageName = array.getJSONObject(i).getString("package_name");
						info.activityName = array.getJSONObject(i).getString("activity_name");
						info.appName = array.getJSONObject(i).getString("apk_name");
						info.description = array.getJSONObject(i).getString("description");
						
						// A later entry with the same package name replaces an earlier one.
						appMap.put(info.packageName, info);
						FileLogger.writeLog("CaremaAppPackageInfo: " + info.packageName + "  " + info.activityName);
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private List<ResolveInfo> queryCameraActivities() {
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> result = new ArrayList<ResolveInfo>();
		
		// MATCH_DEFAULT_ONLY limits results to activities that accept the implicit intent's
		// default category. The loop then keeps only packages found in the asset list, so an empty
		// map always yields an empty result.
		List<ResolveInfo> resolveInfos = pm.queryIntentActivities(captureIntent, PackageManager.MATCH_DEFAULT_ONLY);
		for (int i = 0; i < resolveInfos.size(); ++i)
		{
			FileLogger.writeLog("ResolveInfos: " + resolveInfos.get(i).activityInfo.name + "   " + resolveInfos.get(i).activityInfo.packageName);
			Logger.logDebugTaggedAlt("XX", "ResolveInfos: " + resolveInfos.get(i).activityInfo.name + "   " + resolveInfos.get(i).activityInfo.packageName);
			
			if (appMap.containsKey(resolveInfos.get(i).activityInfo.packageName))
				result.add(resolveInfos.get(i));
		}
			
		return result;
	}
	
	
	///////////////////Attributes	
	public static final class CameraAppInfo {
		public String appName;
        public String activityName;
        public String packageName;
        public String description;
	}
	
	private Context context;
	private boolean hasDefaultSet = false;
	private boolean autoSelect = true;
	
	private HashMap<String, CameraAppInfo> appMap = new HashMap<String, CameraAppInfo>();
	/**
	 * Shared by every instance; only its action matters, as the key for the capture-activity
	 * query.
	 */
	private static Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	
	
	
	///////////////////////以下为管理CameraApp的方法
	public final void refreshDefaultApp() {
		List<ResolveInfo> resolveInfos = queryCameraActivities();
		for (int i = 0; i < resolveInfos.size(); ++i)
		{
			ResolveInfo info = resolveInfos.get(i);
			String packageName = info.activityInfo.packageName;
			// This app's own package is skipped here and set only through resetToDefault. Every
			// other match is saved in turn, so when several qualify, the one the package manager
			// lists last ends up stored.
			if (appMap.containsKey(packageName) && !"com.dordador.imagetalk".equals(packageName)) {
				CameraAppInfo appInfo = appMap.get(packageName);
				// Replaces the asset's name and activity with what the installed package reports,
				// changing the entry held in the map itself.
				appInfo.appName = info.loadLabel(context.getPackageManager()).toString();
				appInfo.activityName = info.activityInfo.name;
				appMap.put(appInfo.packageName, appInfo);
				saveDefault(appInfo);
			}
		}
	}
	
	public final boolean hasCameraApps() {
		return queryCameraActivities().size() > 0;
	}
	
	public final void resetToDefault() {
		// The entry comes from the asset file rather than the installed activities, so this app's
		// package must be listed there.
		saveDefault (appMap.get("com.dordador.imagetalk"));
	}
	
	/**
	 * Writes three keys with three separate commits, so the preferences change one key at a time
	 * rather than all together.
	 */
	private void saveDefault(CameraAppInfo info) {
		//store default application class name
		SharedPreferences.Editor activityEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		activityEditor.putString("default_carema_app_actvity_name", info.activityName);
		activityEditor.commit();
		
		//store default application package name
		SharedPreferences.Editor packageEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		packageEditor.putString("default_carema_app_package_name", info.packageName);
		packageEditor.commit();
		
		//store default application ui label
		SharedPreferences.Editor nameEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		nameEditor.putString("default_carema_app_name", info.appName);
		nameEditor.commit();
	}
}
