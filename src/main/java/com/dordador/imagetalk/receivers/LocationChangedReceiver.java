/*
 * Handles broadcasts delivered through location PendingIntents. A provider-disabled extra is
 * rebroadcast as an app-level disabled event. A location extra is routed by the intent action: a
 * one-shot request is unregistered and passed to LocationHelper.onOneshotLocation, and a
 * background request goes to onBackgroundLocation. The two extras are checked independently, so
 * one intent can trigger both paths; other actions carrying a location are ignored.
 */
package com.dordador.imagetalk.receivers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.dordador.util.LocationHelper;
import com.dordador.util.Logger;

public class LocationChangedReceiver extends BroadcastReceiver {
    protected static String TAG = "LocationChangedReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        //The provider was enabled or disabled
        if (intent.hasExtra(LocationManager.KEY_PROVIDER_ENABLED))
        {
            // The default of true means an intent without a usable value counts as enabled, so no
            // disabled event is sent.
            boolean enabled = intent.getBooleanExtra(LocationManager.KEY_PROVIDER_ENABLED, true);

            if (!enabled)
            {
                context.sendBroadcast(new Intent("com.dordador.imagetalk.ActiveLocationUpdateProviderDisabled"));
                Logger.logDebug("Active location update provider disabled");
            }
        }

        if (intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED))
        {
            // Get the new location
            Bundle extras = intent.getExtras();
            Location location = (Location) extras.get(LocationManager.KEY_LOCATION_CHANGED);
            String action = intent.getAction();

            if ("com.dordador.imagetalk.RequestLocationUpdateOneshot".equals(action))
            {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

                if (locationManager != null)
                {
                    Intent scanOneLocationIntent = new Intent("com.dordador.imagetalk.RequestLocationUpdateOneshot");

                    // PendingIntents match on action and request code. Removing updates for this
                    // broadcast (same action, code 0) means the one-shot request delivers only the
                    // fix handled here.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, scanOneLocationIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    locationManager.removeUpdates(pendingIntent);
                }

                LocationHelper.onOneshotLocation(context, location);
                Logger.logDebug("Receieve oneshot update broadcast");
            }
            else if ("com.dordador.imagetalk.RequestLocationUpdateBackground".equals(action))
            {
                LocationHelper.onBackgroundLocation(context, location);
                Logger.logDebug("Receieve background update broadcast");
            }
        }
    }
}
