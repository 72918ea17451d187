/*
 * Map base activity that keeps one map manager on the application object, shared by every map
 * screen, and shows the same connectivity warnings as NetworkBaseActivity. A static startedCount
 * counts started instances. onStart creates the manager if it is missing and starts it, onStop
 * stops it when the count falls to zero, and onDestroy destroys it and clears the application
 * field when no instance is started. The first-start CheckAll restart and the suppressible network
 * dialog work as in NetworkBaseActivity.
 */
package com.dordador.imagetalk;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKLocationManager;
import com.baidu.mapapi.MapActivity;
import com.dordador.util.ImageUtils;
import com.dordador.util.NetUtils;

public class NetworkBaseMapActivity extends MapActivity {
	protected Dialog dialog;
	private SharedPreferences preferences;
	private SharedPreferences.Editor preferencesEditor;
	/**
	 * Static, so it is shared by every instance of every subclass and counts map screens started
	 * but not yet stopped.
	 */
	private static int startedCount = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ImageTalkApplication app = (ImageTalkApplication)this.getApplication();
		
		//地图API
		if (app.mapManager == null) {
			// Created only when absent, so a later map screen reuses the manager another one
			// already set up.
			app.mapManager = new BMapManager(getApplication());
			app.mapManager.init("YOUR_BAIDU_MAP_KEY", new ImageTalkApplication.GeneralErrorListener());
			MKLocationManager lm = app.mapManager.getLocationManager();
			if (lm != null) {
				lm.disableProvider(0);
				lm.disableProvider(1);
			}
		}
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		preferencesEditor = preferences.edit();
		
		View contentView = getLayoutInflater().inflate(R.layout.using2gnetwork, null);
		final CheckBox dontShowAgainCb = (CheckBox) contentView.findViewById(R.id.using2gnetwork_do_not_show_again);
		
		// Same dialog as in NetworkBaseActivity: ticking the checkbox before OK stores the
		// suppress flag.
		dialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.network_using))
				.setView(contentView)
				.setNeutralButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										if (dontShowAgainCb.isChecked()) {
											preferencesEditor.putBoolean("do_not_show_using_2g_network_alert", true);
											preferencesEditor.commit();
										}
									}
				}).create();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Runs once until the flag is cleared; it cancels the CheckAll alarm and restarts that
		// service.
		if (!preferences.getBoolean("app_foreground", false))	{
			preferencesEditor.putBoolean("app_foreground", true);
			preferencesEditor.commit();
			
			AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE); 
			Intent deregIntent = new Intent("com.dordador.imagetalk.CheckAll"); 
			PendingIntent pi = PendingIntent.getService(this, 0, deregIntent, 0); 
			am.cancel(pi); 
			
			stopService(new Intent("com.dordador.imagetalk.CheckAll"));
			startService(new Intent("com.dordador.imagetalk.CheckAll"));
		}
		
		// No connection shows the unavailable notice, while a connection failing isOnline shows
		// the dialog unless suppressed.
		if (!NetUtils.isConnected(this)) {
			ImageUtils.showNetworkUnavailable(this);
		} else if (!NetUtils.isOnline(this)) {
			if (!preferences.getBoolean("do_not_show_using_2g_network_alert", false)) {
				if ((dialog != null) && !dialog.isShowing()) {
					dialog.show();
				}
			}
		}
		ImageTalkApplication app = (ImageTalkApplication)this.getApplication();
		// Checked again because another map screen's onDestroy may have released the manager while
		// this one was stopped.
		if (app.mapManager == null) {
			app.mapManager = new BMapManager(getApplication());
			app.mapManager.init("YOUR_BAIDU_MAP_KEY", new ImageTalkApplication.GeneralErrorListener());
			MKLocationManager lm = app.mapManager.getLocationManager();
			if (lm != null) {
				lm.disableProvider(0);
				lm.disableProvider(1);
			}
		}
		// Counted before starting so onStop can match each start with one decrement.
		startedCount++;
		if(app.mapManager != null){
			app.mapManager.start();
		}


	}
	
	@Override
	protected void onStop() {
		ImageTalkApplication app = (ImageTalkApplication)this.getApplication();
		
		// For example, with two map screens started the count is 2; the first stop leaves 1 and
		// the manager running, and the second stop reaches 0 and stops it.
		if(--startedCount == 0 && app.mapManager != null){
			app.mapManager.stop();
		}
		
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		ImageTalkApplication app = (ImageTalkApplication)this.getApplication();
		
		// Destroyed only when no map screen is started; a screen destroyed while another is
		// started leaves the manager in place.
		if(startedCount == 0 && app.mapManager != null){
			app.mapManager.destroy();
			app.mapManager = null;
		}
		
		super.onDestroy();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}	
}
