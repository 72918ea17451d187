/*
 * Periodically looks up a cell-based location. Each intent starts a thread that asks CellIdLocator
 * for a fix, passes any fix to ActivityLauncher.startLocationUpdate, and arms an alarm that sends
 * the same intent action ten minutes later. Whether or not a fix is found, the next alarm is set
 * only while app_active is set.
 */
package com.dordador.imagetalk.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import com.dordador.util.ActivityLauncher;
import com.dordador.util.CellIdLocator;

public class RequestLocationWithCellIdService extends IntentService {
	
	protected SharedPreferences preferences;
	protected SharedPreferences.Editor preferencesEditor;
	
	public RequestLocationWithCellIdService()
	{
		super("RequestLocationWithCellIdService");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
		this.preferencesEditor = preferences.edit();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		new Thread(new Runnable() {
			@Override
			public final void run() {
				Location loc = CellIdLocator.locate(RequestLocationWithCellIdService.this);
				if (loc != null) {
					boolean isActive = preferences.getBoolean("app_active", false);
					if (isActive) {
						ActivityLauncher.startLocationUpdate(RequestLocationWithCellIdService.this, loc);
						// Rescheduling happens only while the app is active, so an inactive app
						// stops the periodic cycle; a failed lookup tries again at the next run.
						scheduleNextLocationRequest(RequestLocationWithCellIdService.this);
					}
				} else if (preferences.getBoolean("app_active", false)) {
					scheduleNextLocationRequest(RequestLocationWithCellIdService.this);
				}
			}
		}).start();
	}

	/**
	 * This computes 10 * 60 * 1000 = 600000 ms, so the alarm fires ten minutes of wall-clock time
	 * after this call.
	 */
	static void scheduleNextLocationRequest(RequestLocationWithCellIdService service) {
		Intent intent = new Intent("com.dordador.imagetalk.RequestLocationWithCellId");
		// Request code 0 with the same action yields a matching PendingIntent each time, and
		// AlarmManager.set replaces an earlier alarm for it, so only one request stays scheduled.
		PendingIntent pendingIntent = PendingIntent.getService(service, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
		long nextUpdate = 10 * 60 * 1000;
		long nextUpdateAt = System.currentTimeMillis() + nextUpdate;
		// RTC uses wall-clock time and does not wake a sleeping device, so the request can run
		// later than planned.
		alarmManager.set(AlarmManager.RTC, nextUpdateAt, pendingIntent);
	}
}
