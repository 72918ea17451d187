// Stand-in for the Baidu map SDK internal GlobalStore that com.baidu.mapapi.MapActivity names (a running flag and the map cache).
package com.baidu.mapapi;

final class GlobalStore {
    private static boolean sIsRuning;

    static void setsIsRuning(boolean running) {
        sIsRuning = running;
    }

    /**
     * Empty here; the SDK writes its map cache.
     */
    void saveCachFile() {
    }
}
