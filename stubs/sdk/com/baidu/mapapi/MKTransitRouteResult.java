// Stand-in for the Baidu Map SDK class com.baidu.mapapi.MKTransitRouteResult (only a listener parameter type here).
package com.baidu.mapapi;

public class MKTransitRouteResult {
}
