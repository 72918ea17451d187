/*
 * Models a posted picture with its place reference, image set, author, device info and timestamps,
 * read from server JSON and passed between Android components as a Parcel. fromJson requires a
 * place object: without one it returns null and parses nothing else. Nested objects are parcelled
 * with writeParcelable and read back in the same order with each class's class loader. The label
 * set through setFullPath is held only in memory and is not parcelled.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Post2 implements Parcelable, Pictured {
  public String id;
  public String name;
  public String picture;
  public String message;
  public PlaceRef place;
  public ImageSet images;
  public long createdAt;
  public UserBrief author;
  public DeviceInfo clientInfo;
  public long publishedAt;

  /**
   * Backs getFullPath and setFullPath; it starts null and is lost across a Parcel round trip.
   */
  private String label;

  private Post2(String id, String name, String picture, String message, PlaceRef place,
               ImageSet images, long createdAt, UserBrief author, long publishedAt, DeviceInfo clientInfo) {

    this.id = id;
    this.name = name;
    this.picture = picture;
    this.message = message;
    this.place = place;
    this.images = images;
    this.createdAt = createdAt;
    this.author = author;
    this.publishedAt = publishedAt;
    this.clientInfo = clientInfo;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int i) {
    parcel.writeString(id);
    parcel.writeString(name);
    parcel.writeString(picture);
    parcel.writeString(message);
    // writeParcelable records the class name with each object and accepts null, so a post without
    // images, author or clientInfo still round-trips.
    parcel.writeParcelable(place, i);
    parcel.writeParcelable(images, i);
    parcel.writeLong(createdAt);
    parcel.writeParcelable(author, i);
    parcel.writeLong(publishedAt);
    parcel.writeParcelable(clientInfo, i);
  }

  public static final Parcelable.Creator<Post2> CREATOR
    = new Parcelable.Creator<Post2>() {
    @Override
    public Post2 createFromParcel(Parcel source) {
      return new Post2(source);
    }

    @Override
    public Post2[] newArray(int size) {
      return new Post2[size];
    }
  };

  protected Post2(Parcel in) {
    this.id = in.readString();
    this.name = in.readString();
    this.picture = in.readString();
    this.message = in.readString();
    this.place = in.readParcelable(PlaceRef.class.getClassLoader());
    this.images = in.readParcelable(ImageSet.class.getClassLoader());
    this.createdAt = in.readLong();
    this.author = in.readParcelable(UserBrief.class.getClassLoader());
    this.publishedAt = in.readLong();
    this.clientInfo = in.readParcelable(DeviceInfo.class.getClassLoader());
  }

  public static final Post2 fromJson(JSONObject obj) {
    Post2 post = null;

    if (obj != null) {
      String pId = obj.optString("id");

      String message = null;
      // A missing or JSON-null message stays null instead of becoming a string.
      if (!obj.isNull("message")) {
        message = obj.optString("message");
      }

      long createdAt = obj.optLong("created_at");
      // id and picture use optString directly, so a missing key gives an empty string.
      String picture = obj.optString("picture");

      PlaceRef place = PlaceRef.fromJson(obj.optJSONObject("place"));
      if (place != null) {
        ImageSet images = ImageSet.fromJson(obj.optJSONObject("images"));

        String pName = null;
        if (!obj.isNull("name")) {
          pName = obj.optString("name");
        }

        UserBrief author = null;
        JSONObject atr = obj.optJSONObject("author");
        if (atr != null) {
          // The author is rebuilt from id and name only, and stays null when the author object is
          // missing.
          author = new UserBrief(atr.optString("id"), atr.optString("name"));
        }

        long publishedAt = obj.optLong("published_at");

        DeviceInfo clientInfo = DeviceInfo.fromJson(obj.optJSONObject("client_info"));

        post = new Post2(pId, pName, picture, message, place, images, createdAt, author, publishedAt, clientInfo);
      }
    }

    return post;
  }

  @Override
  public String getFullPath() {
    return label;
  }

  @Override
  public String getDisplayId() {
    return id;
  }

  @Override
  public String getPicture() {
    return picture;
  }

  @Override
  public void setFullPath(String path) {
    label = path;
  }
}
