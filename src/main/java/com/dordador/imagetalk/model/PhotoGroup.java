/*
 * Models a group of photos taken at one place, built from a server JSON object and passed between
 * Android components as a Parcel. fromJson reads the place fields and collects the embedded
 * photos, stamping each one with this group's id and name. It sorts them with the shared
 * photoOrder comparator and rejects groups that end up with no photos. The Parcel constructor
 * reads fields in exactly the order writeToParcel writes them, with the photo list carried through
 * Photo3.CREATOR.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 地点簿
 *
 */
public final class PhotoGroup extends Timestamped implements Parcelable {
  public String id;
  public String name;
  public int distance;
  public long updatedAt;
  /**
   * Taken from photos.count in the JSON, independent of how many entries photos holds, so a count
   * of 12 can come with only 3 parsed photos.
   */
  public int photoCount;
  public double longitude;
  public double latitude;
  public String address;

  public ArrayList<Photo3> photos;
  private static final DescendingTimeComparator photoOrder = new DescendingTimeComparator();

  public PhotoGroup(String id, String name, String address, int distance, long updatedAt, int photoCount, ArrayList<Photo3> photos, double lon, double lat) {
    this.id = id;
    this.name = name;
    this.address = address;
    this.distance = distance;
    this.updatedAt = updatedAt;
    this.photoCount = photoCount;
    this.photos = photos;
    longitude = lon;
    latitude = lat;
  }

  /**
   * Supplies updatedAt as the Timestamped value, so a group is timed by its last update rather
   * than by any photo's time.
   */
  public long getTimestamp() {
    return updatedAt;
  }

  public String getDisplayId() {
    return id;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel obj, int flags) {
    obj.writeString(id);
    obj.writeString(name);
    obj.writeString(address);
    obj.writeInt(distance);
    obj.writeLong(updatedAt);

    // photoCount is sent separately from the list.
    obj.writeInt(photoCount);
    // Must stay between photoCount and longitude, because the constructor reads the list with
    // createTypedArrayList at the same position.
    obj.writeTypedList(photos);
    obj.writeDouble(longitude);
    obj.writeDouble(latitude);
  }

  public static final Parcelable.Creator<PhotoGroup> CREATOR
    = new Parcelable.Creator<PhotoGroup>() {
    public PhotoGroup createFromParcel(Parcel in) {
      return new PhotoGroup(in);
    }

    public PhotoGroup[] newArray(int size) {
      return new PhotoGroup[size];
    }
  };

  private PhotoGroup(Parcel in) {
    id = in.readString();
    name = in.readString();
    address = in.readString();
    distance = in.readInt();
    updatedAt = in.readLong();
    photoCount = in.readInt();
    photos = in.createTypedArrayList(Photo3.CREATOR);
    longitude = in.readDouble();
    latitude = in.readDouble();
  }

  public static PhotoGroup fromJson(JSONObject obj) {
    if (obj == null) {
      return null;
    } else {
      String id = obj.optString("id");
      String name = obj.optString("name");
      String address = obj.optString("address");
      int distance = obj.optInt("distance");
      long updatedAt = obj.optLong("updated_at");

      int photoCount = 0;
      JSONObject photosObj = obj.optJSONObject("photos");
      ArrayList<Photo3> photos = new ArrayList<Photo3>();
      if (photosObj != null) {
        photoCount = photosObj.optInt("count");

        // isNull is also true when data is absent, so a missing or JSON-null data array leaves
        // photos empty.
        if (!photosObj.isNull("data")) {
          JSONArray dataObj = photosObj.optJSONArray("data");
          if (dataObj != null && dataObj.length() > 0) {
            for (int i = 0; i < dataObj.length(); i++) {
              Photo3 photo = Photo3.fromJson(dataObj.optJSONObject(i));
              // Entries that Photo3.fromJson rejects are dropped without notice.
              if (photo != null) {
                // 设置地点拍照的拥有地点id和地点名称
                photo.placeId = id;
                photo.placeName = name;
                photos.add(photo);
              }
            }
          }
        }
      }
      Collections.sort(photos, photoOrder);

      // A group with no usable photos yields null even when photos.count is positive, so callers
      // must handle null from non-null input.
      if (photos.size() <= 0) {
        return null;
      }

      // Read coordinates.
      double longitude = 0, latitude = 0;
      JSONObject cObj = obj.optJSONObject("coordinates");
      // When coordinates exists but lacks long or lat, optDouble without a fallback gives NaN,
      // whereas a missing coordinates object leaves both values at 0.
      if (cObj != null) {
        longitude = cObj.optDouble("long");
        latitude = cObj.optDouble("lat");
      }

      return new PhotoGroup(id, name, address, distance, updatedAt, photoCount, photos, longitude, latitude);
    }
  }
}
