/*
 * Abstract Parcelable base storing id, name and creation time for forward-feed payloads, with no
 * toJson, unlike BaseEntity. There is no CREATOR here, so each concrete subclass supplies one that
 * calls its own Parcel constructor, which must call this one before reading more.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of the payloads a forward feed item points at (Photo, Place, ProfileStats). Subclasses
 * write these three fields first and read them back through the Parcel constructor.
 */
public abstract class FeedPayload implements Parcelable {
    public String id;
    public String name;
    public long createdAt;

    protected FeedPayload(String id, String name, long createdAt) {
        this.id = id;
        this.name = name;
        this.createdAt = createdAt;
    }

    protected FeedPayload(Parcel in) {
        id = in.readString();
        name = in.readString();
        createdAt = in.readLong();
    }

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
