/*
 * Models a comment as a user id and name, inherited from UserBrief, plus a creation time and
 * message text. It converts to and from JSON with the keys id, name, created_at and message. It
 * round-trips through an Android Parcel, where the superclass fields come first and the two local
 * fields follow. NewestFirstComparator sorts comments by descending createdAt.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class Comment extends UserBrief {
  public long createdAt;
  public String message;
  public boolean flagged;

  public static final NewestFirstComparator newestFirst = new NewestFirstComparator();

  public Comment(String id, String name, long createdAt, String message) {
    super(id, name);
    this.createdAt = createdAt;
    this.message = message;
  }

  /**
   * Orders the larger createdAt first: comparing a comment at 200 with one at 100 returns -1, so
   * the one at 200 sorts ahead, and equal times compare as 0.
   */
  public static final class NewestFirstComparator implements Comparator {
    @Override
    public final int compare(Object x, Object y) {
      Comment cx = (Comment) x;
      Comment cy = (Comment) y;

      if (cx.createdAt < cy.createdAt) {
        return 1;
      } else if (cx.createdAt > cy.createdAt) {
        return -1;
      } else {
        return 0;
      }
    }
  }

  @Override
  public JSONObject toJson() {
    // Returns null rather than a partial object when any put fails.
    JSONObject obj = null;
    try {
      obj = new JSONObject();
      obj.put("id", id);
      obj.put("name", name);
      obj.put("created_at", createdAt);
      obj.put("message", message);
    } catch (JSONException e) {
      e.printStackTrace();
      obj = null;
    }
    return obj;
  }

  /**
   * Returns null only for null input; missing keys become empty strings and a zero createdAt
   * instead of failing.
   */
  public static Comment fromJson5(JSONObject obj) {
    Comment comment = null;

    if (obj == null) {
      return comment;
    }

    String cId = obj.optString("id");
    String cName = obj.optString("name");
    long createdAt = obj.optLong("created_at");
    String message = obj.optString("message");

    return new Comment(cId, cName, createdAt, message);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel obj, int flags) {
    // The superclass fields must be written first because the Parcel constructor reads them first
    // through super(in).
    super.writeToParcel(obj, flags);

    obj.writeLong(createdAt);
    obj.writeString(message);
  }

  public static final Parcelable.Creator<Comment> CREATOR
    = new Parcelable.Creator<Comment>() {
    public Comment createFromParcel(Parcel in) {
      return new Comment(in);
    }

    public Comment[] newArray(int size) {
      return new Comment[size];
    }
  };

  protected Comment(Parcel in) {
    super(in);
    createdAt = in.readLong();
    message = in.readString();
  }
}
