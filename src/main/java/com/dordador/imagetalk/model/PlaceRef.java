package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dordador.util.ImageUtils;

import org.json.JSONObject;

/**
 * A lightweight reference to a place, used inside posts.
 */
public class PlaceRef implements Parcelable {
  public String id;
  public String name;
  public String address;
  public boolean poiBased = false;
  public boolean newPlace = false;

  public PlaceRef(String id, String name, String address) {
    this.id = id;
    this.name = name;
    this.address = address;
  }

  /**
   * Reads in the order writeToParcel writes: id, name, address, then poiBased and newPlace as ints.
   */
  public PlaceRef(Parcel in) {
    id = in.readString();
    name = in.readString();
    address = in.readString();
    poiBased = in.readInt() == 1;
    newPlace = in.readInt() == 1;
  }

	/**
	 * Returns null for null input. poiBased and newPlace are not read from JSON and stay false.
	 */
	public static PlaceRef fromJson(JSONObject obj) {
    if (obj == null) return null;

		String id = obj.optString("id");
		// Newlines are stripped from the name only; address is kept as given.
		String name = ImageUtils.removeNewlines(obj.optString("name"));
		String address = obj.optString("address");

    return new PlaceRef(id, name, address);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(address);
    dest.writeInt(poiBased ? 1 : 0);
    dest.writeInt(newPlace ? 1 : 0);
	}

	public static final Parcelable.Creator<PlaceRef> CREATOR
	= new Parcelable.Creator<PlaceRef>() {
		public PlaceRef createFromParcel(Parcel in) {
			return new PlaceRef(in);
		}

		public PlaceRef[] newArray(int size) {
			return new PlaceRef[size];
		}
	};
}
