// Stand-in for the Baidu Map SDK class com.baidu.mapapi.MKLocationManager: it has no location source.
package com.baidu.mapapi;

public class MKLocationManager {

    /** Provider 0 is GPS and 1 the network locator in the SDK; the stand-in has neither to turn off. */
    public boolean disableProvider(int provider) {
        return true;
    }
}
