/*
 * Parcelable bundle of a place's id, name, address and map position, handed to the place screen
 * through an Intent extra.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The place handed to the place screen when it opens on the map ("place_loction_info" extra).
 */
public final class ForwardInfo implements Parcelable {
    public String id;
    public String name;
    public String address;
    public double longitude;
    public double latitude;

    /**
     * The constructor takes longitude before latitude, the reverse of the usual latitude,
     * longitude order, so a swapped call site puts the point in the wrong spot.
     */
    public ForwardInfo(String id, String name, String address, double longitude, double latitude) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public static final Parcelable.Creator<ForwardInfo> CREATOR = new Parcelable.Creator<ForwardInfo>() {
        public ForwardInfo createFromParcel(Parcel in) {
            return new ForwardInfo(in);
        }

        public ForwardInfo[] newArray(int size) {
            return new ForwardInfo[size];
        }
    };

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(address);
        // Coordinates are written as doubles after the three strings, so no precision is lost
        // between sender and receiver.
        dest.writeDouble(longitude);
        dest.writeDouble(latitude);
    }

    /**
     * Must read the strings and then the two doubles in exactly this order.
     */
    private ForwardInfo(Parcel in) {
        id = in.readString();
        name = in.readString();
        address = in.readString();
        longitude = in.readDouble();
        latitude = in.readDouble();
    }
}
