/*
 * A base record of a name, a description and a creation time that the entry classes extend and
 * carry through Parcels. The subclasses here call super.writeToParcel first and read through this
 * protected constructor first. So these three fields lead every one of their parcels.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Item2 implements Parcelable {
    public String name;
    public String description;
    public long createdAt;

    public Item2(String name, String description, long createdAt) {
        this.name = name;
        this.description = description;
        this.createdAt = createdAt;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel data, int flag) {
        data.writeString(name);
        data.writeString(description);
        data.writeLong(createdAt);
    }

    protected Item2(Parcel in) {
        name = in.readString();
        description = in.readString();
        createdAt = in.readLong();
    }

    /**
     * Builds plain Item2 objects; each subclass here declares its own CREATOR so that its extra
     * fields are read as well.
     */
    public static final Creator<Item2> CREATOR = new Creator<Item2>() {
        @Override
        public Item2 createFromParcel(Parcel source) {
            return new Item2(source);
        }

        @Override
        public Item2[] newArray(int size) {
            return new Item2[size];
        }
    };
}
