/*
 * Started service that obtains a location fix, saves it to user prefs and then stops itself.
 * requestLocation listens on the network provider, falling back to GPS, through
 * networkLocationListener, whose first non-null fix is stored before stopSelf ends the service. It
 * also registers bestProviderListener on the provider picked by the fine-accuracy criteria, unless
 * that is the same provider. Provider enabled or disabled callbacks, and the app broadcast
 * registered in onCreate, all call requestLocation again to re-pick providers, and onDestroy
 * unregisters the receiver and both listeners.
 */
package com.dordador.imagetalk.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.dordador.util.UserPrefs;

/**
 * 定位当前位置服务
 */
public class CurrentLocationQueryService extends Service {
    private LocationManager locationManager;

    private Criteria criteria;

    /**
     * Receives updates from the criteria-chosen provider; its fixes are discarded, and only its
     * provider callbacks act, by re-running requestLocation.
     */
    private LocationListener bestProviderListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // 不做什么处理
        }

        @Override
        public void onProviderDisabled(String provider) {
            requestLocation();
        }

        @Override
        public void onProviderEnabled(String provider) {
            requestLocation();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * The first non-null fix is stored and stopSelf ends the service, whose onDestroy removes both
     * listeners.
     */
    private LocationListener networkLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                storeLocation(CurrentLocationQueryService.this, location);
                stopSelf();
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            requestLocation();
        }

        @Override
        public void onProviderEnabled(String provider) {
            requestLocation();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Listens for the app's provider-disabled broadcast action registered in onCreate; any such
     * broadcast re-picks providers.
     */
    protected BroadcastReceiver providerDisabledReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            requestLocation();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // 条件: 精度高, 电源中等
        criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setPowerRequirement(Criteria.POWER_MEDIUM);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        IntentFilter locationProviderDisabledFilter = new IntentFilter(
                "com.dordador.imagetalk.ActiveLocationUpdateProviderDisabled");
        registerReceiver(providerDisabledReceiver, locationProviderDisabledFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 无sticky属性
        requestLocation();
        // Not sticky: if the process is killed the service is not recreated until started again.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(providerDisabledReceiver);
        locationManager.removeUpdates(networkLocationListener);
        locationManager.removeUpdates(bestProviderListener);

        super.onDestroy();
    }

    final void requestLocation() {
        String provider = null;
        // Network is preferred over GPS; with neither enabled provider stays null and only the
        // best-provider request below can run.
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
        } else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.GPS_PROVIDER;
        }

        if (!TextUtils.isEmpty(provider)) {
            // Updates at most every 180000 ms (3 minutes), with no minimum distance.
            locationManager.requestLocationUpdates(provider,
                    180000L,
                    0.0F, networkLocationListener);
        }

        // With enabledOnly false the chosen provider may currently be disabled, or the result may
        // be null.
        final String bestProvider = locationManager.getBestProvider(criteria, false);

        // 有可能找不到provider 而返回null null的话就不进行了
        if (!TextUtils.isEmpty(bestProvider) && !bestProvider.equals(provider)) {
            // Zero time and distance ask for updates as often as the provider delivers them, with
            // callbacks on the main looper.
            locationManager.requestLocationUpdates(bestProvider, 0, 0, bestProviderListener,
                    getMainLooper());
        }
    }

    private static void storeLocation(CurrentLocationQueryService service, Location location) {
        UserPrefs.saveLocation(service, location);
    }
}
