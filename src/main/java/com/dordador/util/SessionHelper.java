/*
 * Signs the user out after the server rejects the session. It stops background work, wipes
 * preferences except three flags and reopens the splash screen for a new login.
 */
package com.dordador.util;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dordador.imagetalk.SplashActivity;

/**
 * Ends a session the server no longer accepts.
 */
public final class SessionHelper {

	/**
	 * Signs the user out as the setting screen's logout does (background checks stopped, the
	 * stored login cleared), shows the message and goes back to the first screen to log in again.
	 */
	public static void onUnauthorized(Context context, String message) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		Intent checkAll = new Intent("com.dordador.imagetalk.CheckAll");
		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(PendingIntent
				.getService(context, 0, checkAll, 0));
		context.stopService(checkAll);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Read before clearing, since clear() drops them; they are written back so the wipe keeps
		// them.
		boolean installLogged = prefs.getBoolean("install_loged_succeed", false);
		boolean promptSyncContact = prefs.getBoolean("need_prompt_sync_contact", false);
		prefs.edit().clear().commit();
		// first_run is written as false whatever it held before.
		prefs.edit().putBoolean("first_run", false)
				.putBoolean("install_loged_succeed", installLogged)
				.putBoolean("need_prompt_sync_contact", promptSyncContact).commit();

		ToastUtils.showShort(context, message);
		Intent intent = new Intent(context, SplashActivity.class);
		// NEW_TASK lets a non-activity context start the screen; CLEAR_TOP with SINGLE_TOP closes
		// the screens above an existing splash and reuses it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("relogin", true);
		context.startActivity(intent);
	}
}
