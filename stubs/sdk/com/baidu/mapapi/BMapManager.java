// Stand-in for the Baidu Map SDK class com.baidu.mapapi.BMapManager: no native engine behind it.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {
    private MKLocationManager locationManager;

    public BMapManager(Context context) {
    }

    /**
     * Ignores the key and listener; the SDK reports a bad key through onGetPermissionState.
     */
    public boolean init(String strKey, MKGeneralListener listener) {
        locationManager = new MKLocationManager();
        return true;
    }

    public MKLocationManager getLocationManager() {
        return locationManager;
    }

    public boolean start() {
        return true;
    }

    public boolean stop() {
        return true;
    }

    public void destroy() {
        locationManager = null;
    }
}
