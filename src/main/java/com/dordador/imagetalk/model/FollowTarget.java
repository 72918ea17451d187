/*
 * Parcelable reference from a follow entry to its target, stored as three strings written and read
 * back in the order id, name, type.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a follow feed entry points at: a place or a profile, told apart by type ("place" or
 * "profile").
 */
public final class FollowTarget implements Parcelable {
    public String id;
    public String name;
    public String type;

    /**
     * type is stored as given with no check, so a value other than place or profile, or null,
     * passes through unchanged.
     */
    public FollowTarget(String id, String name, String type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public static final Parcelable.Creator<FollowTarget> CREATOR = new Parcelable.Creator<FollowTarget>() {
        public FollowTarget createFromParcel(Parcel in) {
            return new FollowTarget(in);
        }

        public FollowTarget[] newArray(int size) {
            return new FollowTarget[size];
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
        dest.writeString(type);
    }

    /**
     * Reads in write order; used only through CREATOR.
     */
    private FollowTarget(Parcel in) {
        id = in.readString();
        name = in.readString();
        type = in.readString();
    }
}
