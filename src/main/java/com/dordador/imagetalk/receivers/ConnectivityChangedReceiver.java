/*
 * Starts or stops the upload and CheckAll services on connectivity broadcasts. With no connected
 * network it stops the photo queue manager, any running photo upload and CheckAll, and cancels
 * CheckAll's alarm. With a network it starts the queue manager only when PostQueueHelper reports
 * pending posts. While app_active is true it also restarts CheckAll, provided credentials and
 * activation are present.
 */
package com.dordador.imagetalk.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.dordador.util.Credentials;
import com.dordador.util.PostQueueHelper;
import com.dordador.util.UserPrefs;

public class ConnectivityChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when no network is active, so a null result and a
        // network that is not yet connected are both treated as offline.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected())
        {
            //Network is gone away, stop service
            context.stopService(new Intent("com.dordador.imagetalk.PostPhotoQueueManageService"));
            //Stop upload if currently uploading
            context.stopService(new Intent("com.dordador.imagetalk.PostPhotoService"));
            
            //因为断网了所以要通知CheckAll停止
            AlarmManager alarmMgr = (AlarmManager) context
						.getSystemService(Context.ALARM_SERVICE);
			// Cancels only an alarm whose PendingIntent matches this one, meaning the same
			// CheckAll action and request code 0.
			alarmMgr.cancel(PendingIntent.getService(context, 0, new Intent(
	                		"com.dordador.imagetalk.CheckAll"), 0));
            context.stopService(new Intent("com.dordador.imagetalk.CheckAll"));
        } else{
            if (PostQueueHelper.hasPendingPosts(context))
            {
                //Network is available. start service
                context.startService(new Intent("com.dordador.imagetalk.PostPhotoQueueManageService"));
            }
            
            boolean appActive = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("app_active", false);
			if(appActive) {
				//当处于激活状态并且网络可用时重新启动CheckAll
				AlarmManager alarmMgr = (AlarmManager) context
						.getSystemService(Context.ALARM_SERVICE);
				alarmMgr.cancel(PendingIntent.getService(context, 0, new Intent(
		                		"com.dordador.imagetalk.CheckAll"), 0));
				//We close the service first,then we will reopen it.That can cause it recall onCreate method
				context.stopService(new Intent("com.dordador.imagetalk.CheckAll"));
				String username = UserPrefs.getUserName(context);
		        String password = Credentials.getPassword(context);
		        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password) || !UserPrefs.isAppActivated(context)) {
		            // This return skips only the CheckAll restart; the queue service may already
		            // have been started above.
		            return;
		        }
				context.startService(new Intent("com.dordador.imagetalk.CheckAll"));
			}
        }
        
    }

}
