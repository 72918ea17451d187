/*
 * Builds a static map image URL for one point, either from Baidu's service after converting the
 * coordinates or from Google's static map service. getPicture returns null until setUseBaiduMap
 * has chosen a provider and built the URL. The fullPath accessors only store a title, and width
 * and height become the requested image size.
 */
package com.dordador.imagetalk.model;

import com.baidu.mapapi.CoordinateConvert;
import com.baidu.mapapi.GeoPoint;

import java.net.URLEncoder;
import java.util.Locale;

public final class StaticMap implements Pictured {
  public double longitude;
  public double latitude;

  private int width;
  private int height;
  private String url;

  private String title;
  private String id;

  /**
   * null means no provider has been chosen yet, and getPicture relies on that.
   */
  private Boolean useBaiduMap = null;

  public StaticMap(String id, double lon, double lat, int width, int height) {
    this.id = id;
    this.longitude = lon;
    this.latitude = lat;
    this.width = width;
    this.height = height;
  }

  public String getFullPath() {
    return title;
  }

  public String getDisplayId() {
    return id;
  }

  public void setFullPath(String path) {
    this.title = path;
  }

  public String getPicture() {
    return useBaiduMap == null ? null : url;
  }

  public void setUseBaiduMap(boolean useBaiduMap) {
    this.useBaiduMap = useBaiduMap;
    if (this.useBaiduMap != null) {
      if (this.useBaiduMap) {
        // Convert coordinate to Baidu.
        GeoPoint gp = CoordinateConvert
          .fromWgs84ToBaidu(new GeoPoint((int) (latitude * 1e6), (int) (longitude * 1e6)));

        // GeoPoint takes integer millionths of a degree, so latitude 39.9 becomes 39900000; the
        // converted point is decoded and divided back by 1e6, and if decoding yields null the
        // original coordinates are kept.
        gp = CoordinateConvert.bundleDecode(gp);
        if (gp != null) {
          longitude = (double) gp.getLongitudeE6() / 1e6; // Update longitude by converted value.
          latitude = (double) gp.getLatitudeE6() / 1e6; // Update latitude by converted value.
        }

        StringBuffer sb = new StringBuffer();
        sb.append("http://api.map.baidu.com/staticimage?");
        // Here longitude comes before latitude, the reverse of the Google marker below.
        sb.append("center=").append(longitude).append(",").append(latitude); // Center coordinate.
        sb.append("&width=").append(width); // Map width.
        sb.append("&height=").append(height); // Map height.
        sb.append("&zoom=14"); // Zoom level.
        sb.append("&markers=");
        sb.append(longitude).append(",").append(latitude); // Marker position.
        sb.append("&markerStyles=m,%20,0x008000"); // Marker style.

        url = sb.toString();
      } else {
        // Google static map.
        String locale = Locale.getDefault().toString();

        StringBuffer sb = new StringBuffer();
        sb.append("http://maps.google.com/maps/api/staticmap?");
        sb.append("zoom=14");
        sb.append("&maptype=roadmap");
        // For width 300 and height 200 this appends size=300x200.
        sb.append("&size=").append(width).append("x").append(height);
        // Marker style.
        sb.append("&markers=color").append(URLEncoder.encode(":")).append("green")
          .append(URLEncoder.encode("|")).append(latitude).append(",").append(longitude);
        // The marker value above is URL-encoded, so it reads color%3Agreen%7C followed by
        // latitude,longitude.
        sb.append("&sensor=false");
        // Map labels in the language of the default locale.
        sb.append("&language=").append(locale);

        url = sb.toString();
      }
    }
  }

  public Boolean getUseBaiduMap() {
    return useBaiduMap;
  }
}
