/*
 * Base activity that sets up shared preferences, two image loaders and a network warning dialog,
 * and checks connectivity each time it starts. onStart depends on the objects created in onCreate,
 * so the usual Activity call order must hold. On a start with the app_foreground flag unset, it
 * sets the flag, cancels the alarm for the CheckAll service and restarts that service. The loaders
 * are started in onStart and stopped in onStop, matching the visible lifetime.
 */
package com.dordador.imagetalk;

import android.app.Activity;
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

import com.dordador.util.ImageLoader;
import com.dordador.util.ImageUtils;
import com.dordador.util.NetUtils;
import com.dordador.util.PicLoader;

public class NetworkBaseActivity extends Activity {
	protected Dialog dialog;
	protected ImageLoader imageLoader;
	protected PicLoader picLoader;
	
	protected SharedPreferences preferences;
	protected SharedPreferences.Editor preferencesEditor;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		preferencesEditor = preferences.edit();
		
		imageLoader = new ImageLoader();
		picLoader = new PicLoader(this);
		View contentView = getLayoutInflater().inflate(R.layout.using2gnetwork, null);
		final CheckBox dontShowAgainCb = (CheckBox) contentView.findViewById(R.id.using2gnetwork_do_not_show_again);
		
		// Built once per activity. Its OK button stores the suppress flag only when the checkbox
		// is ticked, which silences this dialog on later starts.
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
		
		// Once the flag is written as true, this block is skipped on later starts until something
		// clears it.
		if (!preferences.getBoolean("app_foreground", false))
		{
			preferencesEditor.putBoolean("app_foreground", true);
			preferencesEditor.commit();
			
			AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE); 
			Intent deregIntent = new Intent("com.dordador.imagetalk.CheckAll"); 
			// A PendingIntent with the same action and request code 0 matches the one an alarm was
			// set with, which lets am.cancel remove that alarm.
			PendingIntent pi = PendingIntent.getService(this, 0, deregIntent, 0); 
			am.cancel(pi); 

			// Stopping first and then starting makes the service begin fresh.
			stopService(new Intent("com.dordador.imagetalk.CheckAll"));
			startService(new Intent("com.dordador.imagetalk.CheckAll"));
		}
		
		// No connection shows the unavailable notice. A connection for which isOnline is false
		// shows the dialog unless suppressed. Otherwise nothing is shown.
		if (!NetUtils.isConnected(this))	{
			ImageUtils.showNetworkUnavailable(this);
		} else if (!NetUtils.isOnline(this)) {
			if (!preferences.getBoolean("do_not_show_using_2g_network_alert", false)) {
				// The isShowing check keeps repeated starts from showing the dialog again while it
				// is already open.
				if ((dialog != null) && !dialog.isShowing()) {
					dialog.show();
				}
			}
		}
		
		picLoader.start();
		imageLoader.start();
	}
	
	@Override
	protected void onStop() {
		picLoader.stop();
		imageLoader.stop();
		
		super.onStop();
	}
}
