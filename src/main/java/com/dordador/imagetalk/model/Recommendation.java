/*
 * Models a suggestion to connect with a user, holding the recommended user, a type string, any
 * common friends and an optional relationship code. fromJson builds it from server JSON, and the
 * class round-trips through a Parcel in the field order that writeToParcel writes. Its display id
 * is the recommended user's id.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Recommendation extends Identifiable implements Parcelable {
  public UserBrief recommendTo;
  public String type;
  public ArrayList<UserBrief> commonFriends;
  /**
   * Boxed so that an absent relationship can be told apart from 0.
   */
  public Integer relationship;

  private Recommendation(UserBrief recommendTo, String type, ArrayList<UserBrief> commonFriends, Integer relationship) {
    this.recommendTo = recommendTo;
    this.type = type;
    this.commonFriends = commonFriends;
    this.relationship = relationship;
  }

  @Override
  public String getDisplayId() {
    // Returns an empty string rather than null when no recommended user was parsed.
    return recommendTo != null ? recommendTo.id : "";
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel obj, int flags) {
    obj.writeParcelable(recommendTo, flags);
    obj.writeString(type);
    obj.writeTypedList(commonFriends);
    // writeValue keeps a null relationship null across the parcel round trip.
    obj.writeValue(relationship);
  }

  public static final Parcelable.Creator<Recommendation> CREATOR
        = new Parcelable.Creator<Recommendation>() {
        public Recommendation createFromParcel(Parcel in) {
              return new Recommendation(in);
        }

        public Recommendation[] newArray(int size) {
              return new Recommendation[size];
        }
    };

  private Recommendation(Parcel in) {
    recommendTo = in.readParcelable(UserBrief.class.getClassLoader());
    type = in.readString();
    commonFriends = in.createTypedArrayList(UserBrief.CREATOR);
    relationship = (Integer) in.readValue(Integer.class.getClassLoader());
  }

  public static final Recommendation fromJson(JSONObject obj) {
    Recommendation r = null;

    if (obj != null) {
      String type = obj.optString("type");

      UserBrief recommendTo = UserBrief.fromJson(obj.optJSONObject("recommend_to"));

      // A missing common_friends key leaves the list null, while a present but empty array gives
      // an empty list; entries that UserBrief.fromJson rejects are dropped.
      ArrayList<UserBrief> commonFriends = null;
      JSONArray frnObj = obj.optJSONArray("common_friends");
      if (frnObj != null) {
        commonFriends = new ArrayList<UserBrief>();
        for (int i = 0; i < frnObj.length(); i++) {
          UserBrief user = UserBrief.fromJson(frnObj.optJSONObject(i));
          if (user != null) {
            commonFriends.add(user);
          }
        }
      }

      // A relationship that is present but not a number reads as 0, since optInt falls back to 0.
      Integer re = obj.has("relationship") ? obj.optInt("relationship") : null;

      return new Recommendation(recommendTo, type, commonFriends, re);
    }

    return r;
  }
}
