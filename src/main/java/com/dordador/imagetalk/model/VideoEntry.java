/*
 * Adds an author, a member list, a Post4 and a count to the Item2 name, description and creation
 * time, and carries them across Android Parcels. writeToParcel delegates to Item2 first and then
 * writes its own four fields. The Parcel constructor reads them back in that same sequence, so
 * both must change together.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class VideoEntry extends Item2 implements Parcelable {
    public UserBrief author;
    public ArrayList<UserBrief> members;
    public Post4 meta;
    public int count;

    public VideoEntry(String name, String desc, long createdAt, UserBrief author,
                      ArrayList<UserBrief> members, Post4 meta, int count) {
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

    protected VideoEntry(Parcel in) {
        super(in);

        author = in.readParcelable(UserBrief.class.getClassLoader());
        members = in.createTypedArrayList(UserBrief.CREATOR);
        // The Post4 class loader lets readParcelable find the class named in the parcel; a meta
        // written as null reads back as null.
        meta = in.readParcelable(Post4.class.getClassLoader());
        count = in.readInt();
    }

    public static final Creator<VideoEntry> CREATOR = new Creator<VideoEntry>() {
        @Override
        public VideoEntry createFromParcel(Parcel source) {
            return new VideoEntry(source);
        }

        @Override
        public VideoEntry[] newArray(int size) {
            return new VideoEntry[size];
        }
    };
}
