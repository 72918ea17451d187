// Stand-in for an obfuscated Baidu map SDK internal that com.sydedex.mapapi.MapActivity names (a releasable map resource).
package com.sydedex.mapapi;

interface U {
    void b_();
}
