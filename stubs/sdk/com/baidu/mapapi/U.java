// Stand-in for an obfuscated Baidu map SDK internal that com.baidu.mapapi.MapActivity names (a releasable map resource).
package com.baidu.mapapi;

interface U {
    void b_();
}
