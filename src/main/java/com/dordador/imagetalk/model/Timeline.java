package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * getTimestamp uses timestamp, not createdAt, so ordering through Timestamped follows that field.
 */
public final class Timeline extends Timestamped implements Parcelable {
    public String id;
    public UserBrief author;
    public StringPair2 media;
    public long createdAt;
    public long timestamp;
    public String text;
    public Item2 post;
    public UserList attachments;
    public boolean hidden;
    public CommentPage extra;

    public Timeline() {}

    @Override
    public String getDisplayId() {
        return id;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here must match the Parcel constructor exactly. hidden is written last, as an int.
     */
    @Override
    public void writeToParcel(Parcel data, int flag) {
        data.writeString(id);
        data.writeParcelable(author, flag);
        data.writeParcelable(media, flag);
        data.writeLong(createdAt);
        data.writeLong(timestamp);
        data.writeString(text);
        // writeParcelable records the runtime class, so an Item2 subclass is rebuilt as that
        // subclass on read.
        data.writeParcelable(post, flag);
        data.writeParcelable(attachments, flag);
        data.writeParcelable(extra, flag);
        // Encoded as 1 or 0; the reader treats only 1 as true.
        data.writeInt(hidden ? 1 : 0);
    }

    protected Timeline(Parcel in) {
        id = in.readString();
        author = in.readParcelable(UserBrief.class.getClassLoader());
        media = in.readParcelable(StringPair2.class.getClassLoader());
        createdAt = in.readLong();
        timestamp = in.readLong();
        text = in.readString();
        // The Item2 class loader must be able to reach the subclass named in the parcel.
        post = in.readParcelable(Item2.class.getClassLoader());
        attachments = in.readParcelable(UserList.class.getClassLoader());
        extra = in.readParcelable(CommentPage.class.getClassLoader());
        hidden = in.readInt() == 1;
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
