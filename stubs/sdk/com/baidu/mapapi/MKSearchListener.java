// Stand-in for the Baidu Map SDK interface com.baidu.mapapi.MKSearchListener.
package com.baidu.mapapi;

public interface MKSearchListener {
    void onGetPoiResult(MKPoiResult result, int type, int iError);

    void onGetAddrResult(MKAddrInfo result, int iError);

    void onGetDrivingRouteResult(MKDrivingRouteResult result, int iError);

    void onGetTransitRouteResult(MKTransitRouteResult result, int iError);

    void onGetWalkingRouteResult(MKWalkingRouteResult result, int iError);

    void onGetBusDetailResult(MKBusLineResult result, int iError);
}
