// Stand-in for the Baidu Map SDK class com.baidu.mapapi.MKAddrInfo: a reverse-geocoding answer.
package com.baidu.mapapi;

public class MKAddrInfo {
    public GeoPoint geoPt;
    public String strAddr;
    public MKGeocoderAddressComponent addressComponents = new MKGeocoderAddressComponent();
}
