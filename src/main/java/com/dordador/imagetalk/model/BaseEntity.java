/*
 * Abstract Parcelable base holding id, name and creation time. The Parcel form starts with two
 * strings and a long in that order; there is no CREATOR here, so each concrete subclass needs its
 * own, along with toJson. describeContents returns 0 because only plain values are written.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Base of the objects a message can share (Photo4, Place3, UserProfile). Subclasses write these
 * three fields first and read them back through the Parcel constructor; toJson gives the form
 * the message cache stores.
 */
public abstract class BaseEntity implements Parcelable {
    public String id;
    public String name;
    public long createdAt;

    protected BaseEntity(String id, String name, long createdAt) {
        this.id = id;
        this.name = name;
        this.createdAt = createdAt;
    }

    protected BaseEntity(Parcel in) {
        id = in.readString();
        name = in.readString();
        createdAt = in.readLong();
    }

    public abstract JSONObject toJson();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeLong(createdAt);
    }
}
