// Stand-in for the Baidu Map SDK class com.baidu.mapapi.MKPoiResult: one page of a POI search.
package com.baidu.mapapi;

import java.util.ArrayList;

public class MKPoiResult {
    private int numPages;
    private int pageIndex;
    private ArrayList<MKPoiInfo> allPoi;
    private ArrayList<MKPoiResult> multiPoiResult;

    public int getNumPages() {
        return numPages;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public ArrayList<MKPoiInfo> getAllPoi() {
        return allPoi;
    }

    public ArrayList<MKPoiResult> getMultiPoiResult() {
        return multiPoiResult;
    }
}
