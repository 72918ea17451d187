/*
 * Adds an author, a member list, a Moment and a count to the Item2 name, description and creation
 * time, and moves them through Android Parcels. writeToParcel first delegates to Item2 and then
 * writes its own four fields. The protected Parcel constructor reads them back in the same
 * sequence, so reordering one side corrupts every field after it.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class ImageEntry extends Item2 implements Parcelable {
    public UserBrief author;
    public ArrayList<UserBrief> members;
    public Moment meta;
    public int count;

    public ImageEntry(String name, String desc, long createdAt, UserBrief author,
                      ArrayList<UserBrief> members, Moment meta, int count) {
        super(name, desc, createdAt);

        this.author = author;
        this.members = members;
        this.meta = meta;
        this.count = count;
    }

    @Override
    public void writeToParcel(Parcel data, int flag) {
        super.writeToParcel(data, flag);

        data.writeParcelable(author, flag);
        data.writeTypedList(members);
        data.writeParcelable(meta, flag);
        data.writeInt(count);
    }

    protected ImageEntry(Parcel in) {
        super(in);

        author = in.readParcelable(UserBrief.class.getClassLoader());
        // If members was null when written, createTypedArrayList returns null rather than an empty
        // list.
        members = in.createTypedArrayList(UserBrief.CREATOR);
        meta = in.readParcelable(Moment.class.getClassLoader());
        count = in.readInt();
    }

    public static final Creator<ImageEntry> CREATOR = new Creator<ImageEntry>() {
        @Override
        public ImageEntry createFromParcel(Parcel source) {
            return new ImageEntry(source);
        }

        @Override
        public ImageEntry[] newArray(int size) {
            return new ImageEntry[size];
        }
    };
}
