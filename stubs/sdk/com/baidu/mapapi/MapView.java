// Stand-in for the Baidu map SDK MapView internals that com.baidu.mapapi.MapActivity names; no map is drawn.
package com.baidu.mapapi;

import android.content.Context;
import android.graphics.Bitmap;

public class MapView {
    Object nativeMap;
    Bitmap VmapBitMap;

    void initEnviornment(Context context, String key, String version) {
    }

    void closeMapview() {
    }
}
