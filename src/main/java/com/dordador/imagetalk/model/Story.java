/*
 * Extends Item2 with a highlighted post, a list of posts and a total count, and round-trips
 * through a Parcel after the fields that Item2 writes.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class Story extends Item2 {
  public Post2 highlight;
  public ArrayList<Post2> items;
  /**
   * Stored on its own, so it need not equal items.size().
   */
  public int total;

  public Story(String id, String title, long timestamp, Post2 higlight, ArrayList<Post2> items, int total) {
    super(id, title, timestamp);
    this.highlight = higlight;
    this.items = items;
    this.total = total;
  }

  @Override
  public void writeToParcel(Parcel parcel, int i) {
    // The superclass writes first because the Parcel constructor calls super(in) before reading
    // highlight, items and total in this order.
    super.writeToParcel(parcel, i);
    parcel.writeParcelable(highlight, i);
    parcel.writeTypedList(items);
    parcel.writeInt(total);
  }

  public static final Parcelable.Creator<Story> CREATOR
    = new Parcelable.Creator<Story>() {
    @Override
    public Story createFromParcel(Parcel source) {
      return new Story(source);
    }

    @Override
    public Story[] newArray(int size) {
      return new Story[size];
    }
  };

  protected Story(Parcel in) {
    super(in);
    highlight = in.readParcelable(Post2.class.getClassLoader());
    items = in.createTypedArrayList(Post2.CREATOR);
    total = in.readInt();
  }
}
