// Stand-in for the Baidu Map SDK class com.baidu.mapapi.MKSearch: answers from no map data, through the listener, later on the main thread.
package com.baidu.mapapi;

import android.os.Handler;
import android.os.Looper;

public class MKSearch {
    /** The SDK's MKEvent.ERROR_RESULT_NOT_FOUND. */
    private static final int ERROR_RESULT_NOT_FOUND = 100;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MKSearchListener listener;

    /** No search here ever gives a page, so the page size changes nothing. */
    public static void setPoiPageCapacity(int capacity) {
    }

    public boolean init(BMapManager manager, MKSearchListener listener) {
        this.listener = listener;
        return true;
    }

    /** The stand-in knows no places: the listener gets no result and "not found". */
    public int poiSearchNearBy(String key, GeoPoint pt, int radius) {
        return answerPoiNotFound();
    }

    /**
     * Like the single-key search, every keyword list gets no result and error 100, posted to the
     * main thread, where the SDK would search its map data.
     */
    public int poiMultiSearchNearBy(String[] keys, GeoPoint pt, int radius) {
        return answerPoiNotFound();
    }

    /** No search ever gave a page, so there is no next page to go to. */
    public int goToPoiPage(int index) {
        return -1;
    }

    /** Answers with the point itself and no names: the stand-in has no address data. */
    public int reverseGeocode(final GeoPoint pt) {
        final MKSearchListener target = listener;
        if (target == null) {
            return -1;
        }
        handler.post(new Runnable() {
            public void run() {
                MKAddrInfo info = new MKAddrInfo();
                info.geoPt = pt;
                target.onGetAddrResult(info, 0);
            }
        });
        return 0;
    }

    private int answerPoiNotFound() {
        final MKSearchListener target = listener;
        if (target == null) {
            return -1;
        }
        handler.post(new Runnable() {
            public void run() {
                target.onGetPoiResult(null, 0, ERROR_RESULT_NOT_FOUND);
            }
        });
        return 0;
    }
}
