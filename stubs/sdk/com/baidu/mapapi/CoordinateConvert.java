// Stand-in for the Baidu Map SDK class com.baidu.mapapi.CoordinateConvert: it does no datum shift.
package com.baidu.mapapi;

public class CoordinateConvert {

    /**
     * The SDK shifts WGS84 into Baidu's own coordinates; the stand-in has no map of its own to
     * match, so it hands back the same point.
     */
    public static GeoPoint fromWgs84ToBaidu(GeoPoint point) {
        if (point == null) {
            return null;
        }
        return new GeoPoint(point.getLatitudeE6(), point.getLongitudeE6());
    }

    public static GeoPoint bundleDecode(GeoPoint point) {
        return point;
    }
}
