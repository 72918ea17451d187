/*
 * Models a place with its location, author, description, picture, follow state and people counts,
 * converted to and from server JSON and passed between Android components as a Parcel. toJson and
 * fromJson share key names, nesting longitude, latitude and altitude under coordinates. Each
 * people list sits under an object that holds count and data. The Parcel form carries only the
 * scalar fields and the author's id and name, so visitor, participant and follower counts and
 * lists come back as 0 and null after unparceling.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 地点
 */
public final class Place2 extends Timestamped implements Parcelable {
  public String id;
  public String name;
  public String address;
  public int distance;
  public double longitude;
  public double latitude;
  public double altitude;
  public String description;
  public String picture;
  public String picFullPath;

  public boolean following;
  public int relationship;
  public long updatedAt;
  /**
   * -1 stands for no accuracy value; fromJson uses it when loc_accuracy is absent.
   */
  public float locAccuracy = -1;


  // Customized fields
  public boolean custom;

  // People
  public UserBrief author;
  public int followerCount;
  public int visitorCount;
  public int participantCount;
  public int photoCount;

  public ArrayList<UserBrief> followers;
  public ArrayList<ProfileVisitor> visitors;
  public ArrayList<UserBrief> participants;

  public Place2() {
  }

  public JSONObject toJson() {
    JSONObject obj = null;
    try{
      obj = new JSONObject();
      obj.put("id", id);
      obj.put("name", name);
      obj.put("address", address);
      obj.put("distance", distance);


      JSONObject crds = new JSONObject();
      crds.put("long", longitude);
      crds.put("lat", latitude);
      crds.put("alt", altitude);
      obj.put("coordinates", crds);

      // Always writes an author object, left empty when author is null, so readers see the key
      // even without an author.
      JSONObject atr = new JSONObject();
      if (author != null) {
        atr.put("id", author.id);
        atr.put("name", author.name);
      }
      obj.put("author", atr);

      obj.put("description", description);
      obj.put("picture", picture);
      obj.put("pic_fullpath", picFullPath);
      obj.put("is_following", following);
      obj.put("relationship", relationship);
      obj.put("photo_count", photoCount);
      obj.put("updated_at", updatedAt);

      // Each people list is written as count plus data; a null list becomes an empty data array
      // while count is written as is, so count can exceed the data length.
      JSONObject objVisitors = new JSONObject();
      objVisitors.put("count", visitorCount);
      JSONArray arrVisitors = new JSONArray();
      if (visitors != null) {
        for (int i = 0; i < visitors.size(); i++) {
          arrVisitors.put(visitors.get(i).toJson());
        }
      }
      objVisitors.put("data", arrVisitors);
      obj.put("visitors", objVisitors);

      JSONObject objParti = new JSONObject();
      objParti.put("count", participantCount);
      JSONArray arrParti = new JSONArray();
      if (participants != null) {
        for (int i = 0; i < participants.size(); i++) {
          arrParti.put(participants.get(i).toJson());
        }
      }
      objParti.put("data", arrParti);
      obj.put("participants", objParti);

      JSONObject objFlwr = new JSONObject();
      objFlwr.put("count", followerCount);
      JSONArray arrFlwr = new JSONArray();
      if (followers != null) {
        for (int i = 0; i < followers.size(); i++) {
          arrFlwr.put(followers.get(i).toJson());
        }
      }
      objFlwr.put("data", arrFlwr);
      obj.put("followers", objFlwr);

      // follower_count is not written; fromJson then falls back to followers.count, which carries
      // the same value.
      obj.put("loc_accuracy", locAccuracy);
      obj.put("is_custom", custom);
    } catch (JSONException e) {
      // A failing put discards the whole object and returns null.
      obj = null;
      e.printStackTrace();
    }

    return obj;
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

    obj.writeDouble(longitude);
    obj.writeDouble(latitude);
    obj.writeDouble(altitude);

    // Author id and name are written as two strings even when author is null, which keeps the read
    // sequence fixed.
    obj.writeString(author != null ? author.id : null);
    obj.writeString(author != null ? author.name : null);

    obj.writeString(description);
    obj.writeString(picture);
    obj.writeString(picFullPath);
    obj.writeInt(distance);
    obj.writeInt(following ? 1 : 0);
    obj.writeInt(relationship);
    obj.writeInt(photoCount);
    obj.writeLong(updatedAt);
    obj.writeFloat(locAccuracy);

    obj.writeInt(custom ? 1 : 0);
  }

  public static final Parcelable.Creator<Place2> CREATOR
    = new Parcelable.Creator<Place2>() {
    public Place2 createFromParcel(Parcel in) {
      return new Place2(in);
    }

    public Place2[] newArray(int size) {
      return new Place2[size];
    }
  };

  private Place2(Parcel in) {
    locAccuracy = -1;
    id = in.readString();
    name = in.readString();
    address = in.readString();

    longitude = in.readDouble();
    latitude = in.readDouble();
    altitude = in.readDouble();

    String aId = in.readString();
    String aName = in.readString();
    // After unparceling, author is a new UserBrief built from whatever id and name were read, even
    // when both are null.
    author = new UserBrief(aId, aName);

    description = in.readString();
    picture = in.readString();
    picFullPath = in.readString();
    distance = in.readInt();
    // Booleans travel as ints, and only 1 reads back as true.
    following = in.readInt() == 1;
    relationship = in.readInt();
    photoCount = in.readInt();
    updatedAt = in.readLong();
    locAccuracy = in.readFloat();

    custom = in.readInt() == 1;
  }

  public static Place2 fromJson(JSONObject obj){
    Place2 p = null;

    if (obj == null) {
      return p;
    }

    p = new Place2();
    p.id = obj.optString("id");
    // isNull is true for a missing key as well as for a JSON null, so name, address and picture
    // stay null in both cases, while description and picFullPath go through optString directly.
    if (!obj.isNull("name")) {
      p.name = obj.optString("name");
    }
    if (!obj.isNull("address")) {
      p.address = obj.optString("address");
    }
    p.distance = obj.optInt("distance");

    JSONObject crdsObj = obj.optJSONObject("coordinates");
    if (crdsObj != null) {
      // Unlike PhotoGroup, missing coordinate members here default to 0 rather than NaN.
      p.longitude = crdsObj.optDouble("long", 0);
      p.latitude = crdsObj.optDouble("lat", 0);
      p.altitude = crdsObj.optDouble("alt", 0);
    }

    JSONObject atrObj = obj.optJSONObject("author");
    if (atrObj != null) {
      p.author = new UserBrief(atrObj.optString("id"), atrObj.optString("name"));
    }

    p.description = obj.optString("description");
    p.picFullPath = obj.optString("pic_fullpath");

    if (!obj.isNull("picture")) {
      p.picture = obj.optString("picture");
    }

    p.following = obj.optBoolean("is_following");
    p.relationship = obj.optInt("relationship");
    p.photoCount = obj.optInt("photo_count");
    p.updatedAt = obj.optLong("updated_at");

    ArrayList<ProfileVisitor> visitors = new ArrayList<ProfileVisitor>();
    JSONObject vstObj = obj.optJSONObject("visitors");
    if (vstObj != null) {
      p.visitorCount = vstObj.optInt("count");
      JSONArray dataObj = vstObj.optJSONArray("data");
      if (dataObj != null && dataObj.length() > 0) {
        for (int i = 0; i < dataObj.length(); i++) {
          JSONObject jArr = dataObj.optJSONObject(i);
          // Entries that cannot be parsed are skipped, and visitorCount still comes from the JSON
          // count rather than from the list size.
          ProfileVisitor visitor = ProfileVisitor.fromJson7(jArr);
          if (visitor != null) {
            visitors.add(visitor);
          }
        }
      }
    }
    p.visitors = visitors;

    JSONObject prtObj = obj.optJSONObject("participants");
    ArrayList<UserBrief> participants = new ArrayList<UserBrief>();
    if (prtObj != null) {
      p.participantCount = prtObj.optInt("count");
      JSONArray dataObj = prtObj.optJSONArray("data");
      if (dataObj != null && dataObj.length() > 0) {
        for (int i = 0; i < dataObj.length(); i++) {
          JSONObject userObj = dataObj.optJSONObject(i);
          UserBrief user = UserBrief.fromJson(userObj);
          if (user != null) {
            participants.add(user);
          }
        }
      }
    }
    p.participants = participants;

    JSONObject flwObj = obj.optJSONObject("followers");
    ArrayList<UserBrief> followers = new ArrayList<UserBrief>();
    if (flwObj != null) {
      p.followerCount = flwObj.optInt("count");
      JSONArray dataObj = flwObj.optJSONArray("data");
      if (dataObj != null && dataObj.length() > 0) {
        for (int i = 0; i < dataObj.length(); i++) {
          JSONObject userObj = dataObj.optJSONObject(i);
          UserBrief user = UserBrief.fromJson(userObj);
          if (user != null) {
            followers.add(user);
          }
        }
      }
    }
    p.followers = followers;
    // A loc_accuracy that is present but not numeric gives NaN from optDouble, cast to a float
    // NaN; only an absent key gives -1.
    p.locAccuracy = obj.has("loc_accuracy") ? (float) obj.optDouble("loc_accuracy") : -1;
    p.custom = obj.optBoolean("is_custom");

    // The top-level follower_count overrides the count read from "followers".
    p.followerCount = obj.optInt("follower_count", p.followerCount);

    return p;
  }

  public String getDisplayId() {
    return id;
  }

  /**
   * updatedAt serves as the Timestamped value.
   */
  public long getTimestamp() {
    return updatedAt;
  }

}
