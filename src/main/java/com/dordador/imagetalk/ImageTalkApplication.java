/*
 * Sets up state shared across the app: the API base URL from resources, the Baidu map manager with
 * two location providers turned off, and a static queue of map search requests. Each SearchRequest
 * carries the manager, listener, search object and point it needs. Its execute initialises the
 * search with the manager and listener and then issues one query, or does nothing when either is
 * null. Requests enter and leave the queue through enqueue and dequeue, which synchronize on one
 * static lock, as isQueueEmpty does. onTerminate destroys the map manager, empties the queue and
 * clears the saved address, the activity flags and the saved location.
 */
package com.dordador.imagetalk;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKGeneralListener;
import com.baidu.mapapi.MKLocationManager;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.dordador.util.BlockingTaskQueue;
import com.dordador.util.Logger;
import com.dordador.util.NetUtils;
import com.dordador.util.UserPrefs;

/**
 * 所有属于这个程序的Activity共享的数据
 *
 */
public class ImageTalkApplication extends Application {

    /**
     * Created in onCreate, then destroyed and set back to null in onTerminate.
     */
    public BMapManager mapManager = null;

    /**
     * Guards the static queue calls below so that checks, puts and polls do not interleave.
     */
    private static Object queueLock = new Object();
    public static BlockingTaskQueue<ImageTalkApplication.SearchRequest> requests = 
        new BlockingTaskQueue<ImageTalkApplication.SearchRequest>();

    @Override
    public void onCreate() {
        // API root for every UrlBuilder URL; the resource lets a run point the app at another server.
        NetUtils.baseUrl = getString(R.string.api_base_url);

        // Initiate the mapManager of Baidu map's SDK.
        mapManager = new BMapManager(this);
        // Initialisation errors reach GeneralErrorListener, which only logs them.
        mapManager.init("YOUR_BAIDU_MAP_API_KEY", new GeneralErrorListener());
        MKLocationManager locationManager = mapManager.getLocationManager();
        // Providers 0 and 1 are turned off only when the SDK returns a location manager.
        if (locationManager != null) {
            locationManager.disableProvider(0);
            locationManager.disableProvider(1);
        }

        super.onCreate();
    }

    @Override
    public void onTerminate() {
        if (mapManager != null) {
            mapManager.destroy();
            mapManager = null;
        }

        // Drops any pending search requests.
        requests.clear();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        // Clears the saved address and marks the app inactive and not in the foreground,
        // committing at once.
        editor.remove("address");
        editor.putBoolean("app_active", false);
        editor.putBoolean("app_foreground", false);
        editor.commit();
        UserPrefs.clearSavedLocation(this);

        super.onTerminate();
    }

    /**
     * Holds what one map query needs; each subclass issues its own query in execute.
     */
    public static abstract class SearchRequest {
        protected BMapManager manager;
        protected MKSearchListener listener;
        protected MKSearch search;
        protected GeoPoint point;

        public SearchRequest(final BMapManager manager, final MKSearchListener listener, final MKSearch search, final GeoPoint point) {
            this.manager = manager;
            this.listener = listener;
            this.search = search;
            this.point = point;
        }

        public abstract void execute();
    }

    public static final class PoiSearchRequest extends SearchRequest {
        public String keyword;
        public int radius;
        public BMapManager manager;
        public MKSearchListener listener;
        public MKSearch search;
        public GeoPoint point;

        public PoiSearchRequest(BMapManager manager, MKSearchListener listener, MKSearch search, GeoPoint point, String keyword) {
            super(manager, listener, search, point);
            // These fields hide the inherited ones, so they need their own values.
            this.manager = manager;
            this.listener = listener;
            this.search = search;
            this.point = point;
            this.keyword = keyword;
            // Both keyword searches use a radius of 1500; callers can change the public field
            // before execute.
            this.radius = 1500;
        }

        @Override
        public void execute() {
            if ((this.manager == null) || (this.listener == null)) return;

            // init binds this request's listener before each query, so the query's results go to
            // that listener.
            this.search.init(this.manager, this.listener);
            this.search.poiSearchNearBy(this.keyword, this.point, this.radius);
            Logger.logDebugTagged("ImageTalkApplication", "Process PoiSearchRequest in ImageTalkApplication");
        }

        @Override
        public String toString() {
            return "PoiSearchRequest";
        }
    }

    public static final class MultiSearchRequest extends SearchRequest {
        public int radius;
        public String keywords[];

        public MultiSearchRequest(BMapManager manager, MKSearchListener listener, MKSearch search, GeoPoint point, String keywords[]) {
            super(manager, listener, search, point);
            this.keywords = keywords;
            this.radius = 1500;
        }

        @Override
        public void execute() {
            if (this.manager == null || this.listener == null) return;

            this.search.init(this.manager, this.listener);
            // Searches for several keywords around the point in one call, using the inherited
            // fields set by the super constructor.
            this.search.poiMultiSearchNearBy(this.keywords, this.point, this.radius);
            Logger.logDebugTagged("ImageTalkApplication", "Process MultiSearchRequest in ImageTalkApplication");
        }

        @Override
        public String toString() {
            return "MultiSearchRequest";
        }
    }

    public static final class ReverseGeocodeRequest extends SearchRequest {
        public ReverseGeocodeRequest(BMapManager manager, MKSearchListener listener, MKSearch search, GeoPoint point) {
            super(manager, listener, search, point);
        }

        @Override
        public void execute() {
            if ((this.manager == null) || (this.listener == null)) return;

            this.search.init(this.manager, this.listener);
            // Reverse geocoding needs only the point, so this request has no fields of its own.
            this.search.reverseGeocode(this.point);
            Logger.logDebugTagged("ImageTalkApplication", "Process ReverseGeocodeRequest in ImageTalkApplication");
        }

        @Override
        public String toString() {
            return "MKReverseGeoCodeRequest";
        }
    }

    /**
     * Only logs the SDK's network and permission error codes; it does not retry or change any
     * state.
     */
    public static final class GeneralErrorListener implements MKGeneralListener {
        @Override
        public void onGetNetworkState(int errorCode) {
            Log.e("ImageTalkApplication", "Baidu Map API onGetNetworkState error: " + errorCode);
        }

        @Override
        public void onGetPermissionState(int errorCode) {
            Log.e("ImageTalkApplication", "Baidu Map API onGetPermissionState error: " + errorCode);
        }
    }

    public static final boolean isQueueEmpty() {
        synchronized (queueLock) {
            return requests.isEmpty();
        }
    }

    /**
     * Returns false only when put is interrupted; the interrupt is logged.
     */
    public static final boolean enqueue(final SearchRequest request) {
        synchronized (queueLock) {
            try {
                requests.put(request);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
    }

    /**
     * Takes the head of the queue through poll, under the same lock as enqueue.
     */
    public static final SearchRequest dequeue() {
        synchronized (queueLock) {
            return requests.poll();
        }
    }
}
