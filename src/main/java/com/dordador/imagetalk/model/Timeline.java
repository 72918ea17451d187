/*
 * Holds one timeline item: its author, source application, times, type, the posted Item2, a list
 * of likers, a liked flag and a page of comments. As a Timestamped it reports id as its display id
 * and timestamp as its time, not createdAt. The no-argument constructor sets nothing, so callers
 * fill the public fields directly; the Parcel constructor is the other way to build one.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class Timeline extends Timestamped implements Parcelable {
    public String id;
    public UserBrief author;
    public StringPair2 application;
    public long createdAt;
    public long timestamp;
    public String type;
    public Item2 post;
    public UserList likers;
    public boolean liked;
    public CommentPage comments;

    public Timeline() {}

    @Override
    public String getDisplayId() {
        return id;
    }

    /**
     * Returns timestamp, a field separate from createdAt, so the two can hold different values.
     */
    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here must match the Parcel constructor exactly. liked is written last, as an int.
     */
    @Override
    public void writeToParcel(Parcel data, int flag) {
        data.writeString(id);
        data.writeParcelable(author, flag);
        data.writeParcelable(application, flag);
        data.writeLong(createdAt);
        data.writeLong(timestamp);
        data.writeString(type);
        // writeParcelable stores post's runtime class name, so a subclass such as TextEntry or
        // VideoEntry is rebuilt on reading by its own CREATOR, not by Item2's.
        data.writeParcelable(post, flag);
        data.writeParcelable(likers, flag);
        data.writeParcelable(comments, flag);
        data.writeInt(liked ? 1 : 0);
    }

    protected Timeline(Parcel in) {
        id = in.readString();
        author = in.readParcelable(UserBrief.class.getClassLoader());
        application = in.readParcelable(StringPair2.class.getClassLoader());
        createdAt = in.readLong();
        timestamp = in.readLong();
        type = in.readString();
        post = in.readParcelable(Item2.class.getClassLoader());
        likers = in.readParcelable(UserList.class.getClassLoader());
        comments = in.readParcelable(CommentPage.class.getClassLoader());
        // Any stored value other than 1 reads back as false.
        liked = in.readInt() == 1;
    }

    public static final Creator<Timeline> CREATOR = new Creator<Timeline>() {
        @Override
        public Timeline createFromParcel(Parcel source) {
            return new Timeline(source);
        }

        @Override
        public Timeline[] newArray(int size) {
            return new Timeline[size];
        }
    };
}
