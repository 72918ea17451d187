// Stand-in for the Baidu Map SDK class com.baidu.mapapi.MKPoiInfo: one point of interest.
package com.baidu.mapapi;

public class MKPoiInfo {
    public String name;
    public String address;
    public String city;
    public String phoneNum;
    public String postCode;
    public GeoPoint pt;
}
