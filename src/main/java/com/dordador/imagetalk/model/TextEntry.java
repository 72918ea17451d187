/*
 * Adds an author, a member list, a Post3 and a count to the Item2 name, description and creation
 * time, and carries them across Android Parcels. The Item2 fields are written and read first
 * through super. The four own fields follow in one order that writeToParcel and the Parcel
 * constructor share.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class TextEntry extends Item2 implements Parcelable {
    public UserBrief author;
    public ArrayList<UserBrief> members;
    public Post3 meta;
    public int count;

    public TextEntry(String name, String desc, long createdAt, UserBrief author,
                     ArrayList<UserBrief> members, Post3 meta, int count) {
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

    protected TextEntry(Parcel in) {
        super(in);

        author = in.readParcelable(UserBrief.class.getClassLoader());
        // A members list written as null comes back as null from createTypedArrayList, so readers
        // must allow for a null list.
        members = in.createTypedArrayList(UserBrief.CREATOR);
        meta = in.readParcelable(Moment.class.getClassLoader());
        count = in.readInt();
    }

    public static final Creator<TextEntry> CREATOR = new Creator<TextEntry>() {
        @Override
        public TextEntry createFromParcel(Parcel source) {
            return new TextEntry(source);
        }

        @Override
        public TextEntry[] newArray(int size) {
            return new TextEntry[size];
        }
    };
}
