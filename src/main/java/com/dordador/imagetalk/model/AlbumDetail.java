/*
 * Carries one album's id, name, description and privacy between components as a Parcelable; the
 * Parcel form is just the four strings in a fixed order.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An album just created or renamed on the server: what the client sent and the new id.
 * ImageUtils.toAlbum turns it into an Album.
 */
public final class AlbumDetail implements Parcelable {
    public String id;
    public String name;
    public String description;
    /** The album's privacy ("public" or "friends"). */
    public String extra;

    /**
     * The privacy argument is stored in extra, so readers must look there for it.
     */
    public AlbumDetail(String id, String name, String description, String privacy) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.extra = privacy;
    }

    public static final Parcelable.Creator<AlbumDetail> CREATOR = new Parcelable.Creator<AlbumDetail>() {
        public AlbumDetail createFromParcel(Parcel in) {
            return new AlbumDetail(in);
        }

        public AlbumDetail[] newArray(int size) {
            return new AlbumDetail[size];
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
        dest.writeString(description);
        dest.writeString(extra);
    }

    /**
     * Reads the strings in exactly the order writeToParcel writes them; since a Parcel is read by
     * position, reordering either side silently swaps values.
     */
    private AlbumDetail(Parcel in) {
        id = in.readString();
        name = in.readString();
        description = in.readString();
        extra = in.readString();
    }
}
