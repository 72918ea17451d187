/*
 * Settings screen with two switches that allow or forbid posting photos on 2G and on 3G
 * connections. onCreate reads both flags from the default shared preferences and sets each toggle
 * image to match. Each toggle flips its flag, redraws its image, commits the new value and calls
 * updatePostService. That method asks NetUtils.isPostPhotoAllowed whether posting is allowed now,
 * then either starts the queue service or cancels the service's alarm and stops both posting
 * services.
 */
package com.dordador.imagetalk;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.dordador.util.NetUtils;

public class PostPhotoSettingActivity extends Activity {
    private SharedPreferences preferences;
    
    private boolean enable2g;
    private boolean enable3g;
    
    private ImageView switch2gView;
    private ImageView switch3gView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Missing keys count as true, so both switches show on until the user changes them.
        enable2g = preferences.getBoolean("post_photo_in_2g", true);
        enable3g = preferences.getBoolean("post_photo_in_3g", true);
        
        setContentView(R.layout.post_photo_setting);
        
        switch2gView = (ImageView)findViewById(R.id.post_photo_setting_swith_2g);
        switch3gView = (ImageView)findViewById(R.id.post_photo_setting_swith_3g);
        
        if(enable2g) {
            switch2gView.setImageResource(R.drawable.toggle_on);
        } else {
            switch2gView.setImageResource(R.drawable.toggle_off);
        }
        if(enable3g) {
            switch3gView.setImageResource(R.drawable.toggle_on);
        } else {
            switch3gView.setImageResource(R.drawable.toggle_off);
        }
    }
    
    public void onClick(View v) {
        switch(v.getId()) {
            // Tapping the whole row or the switch image toggles the same setting.
            case R.id.post_photo_setting_2g_layout:
            case R.id.post_photo_setting_swith_2g:
                toggle2g();
                break;
            
            case R.id.post_photo_setting_3g_layout:
            case R.id.post_photo_setting_swith_3g:
                toggle3g();
                break;
        }
    }
    
    private void toggle2g() {
        enable2g = !enable2g;
        
        if(enable2g) {
            switch2gView.setImageResource(R.drawable.toggle_on);
        } else {
            switch2gView.setImageResource(R.drawable.toggle_off);
        }
        
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("post_photo_in_2g", enable2g);
        // Committed before updatePostService, so the saved value is in place before the service
        // state changes.
        editor.commit();
        
        updatePostService();
    }
    
    private void toggle3g() {
        enable3g = !enable3g;
        
        if(enable3g) {
            switch3gView.setImageResource(R.drawable.toggle_on);
        } else {
            switch3gView.setImageResource(R.drawable.toggle_off);
        }
        
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("post_photo_in_3g", enable3g);
        editor.commit();
        
        updatePostService();
    }
    
    /**
     * Brings the running services in line with the settings after each toggle.
     */
    private void updatePostService() {
        if(NetUtils.isPostPhotoAllowed(this)) {
            startService(new Intent("com.dordador.imagetalk.PostPhotoQueueManageService"));
        } else {
            AlarmManager alarmManager = (AlarmManager)getSystemService(
                    Context.ALARM_SERVICE);
            // An equal intent yields a matching PendingIntent, so cancel removes any alarm that
            // was scheduled for the queue service with that intent.
            PendingIntent managePendingIntent = PendingIntent.getService(this, 0, new Intent(
                    "com.dordador.imagetalk.PostPhotoQueueManageService"), 0);
            alarmManager.cancel(managePendingIntent);
            
            // Stops both the queue manager and the posting service, not only the one the alarm
            // would start.
            stopService(new Intent("com.dordador.imagetalk.PostPhotoQueueManageService"));
            stopService(new Intent("com.dordador.imagetalk.PostPhotoService"));
        }
    }
}
