/*
 * Restarts the CheckAll service on a battery broadcast, but only while the app_active preference
 * is true. It cancels the service's alarm and stops the service. It then starts CheckAll again
 * only when a user name, a password and the activated flag are all present.
 */
package com.dordador.imagetalk.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.dordador.util.Credentials;
import com.dordador.util.UserPrefs;

/**
 * 监听电池电量变化广播,应用处于激活状态时重新启动CheckAll
 *
 */
public class BatteryLevelReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean appActive = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("app_active", false);
		if(appActive) {
			AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			alarmMgr.cancel(PendingIntent.getService(context, 0, new Intent("com.dordador.imagetalk.CheckAll"), 0));
			// Stopping before starting means the start below creates the service afresh. When
			// credentials or activation are missing, the early return leaves the service stopped.
			context.stopService(new Intent("com.dordador.imagetalk.CheckAll"));
			String username = UserPrefs.getUserName(context);
	        String password = Credentials.getPassword(context);
	        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password) || !UserPrefs.isAppActivated(context)) {
	            return;
	        }
			context.startService(new Intent("com.dordador.imagetalk.CheckAll"));
		}
	}
}
