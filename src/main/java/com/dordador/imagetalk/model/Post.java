package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A post whose display id and picture come from the small image when one exists, falling back to
 * name and caption.
 */
public final class Post extends Item2 implements Pictured {
    public String caption;
    private String token;
    public PlaceRef owner;

    public ImageSet images;
    public String link;
    public DeviceInfo clientInfo;

    public Post(
            String id,
            String name,
            long publishedAt,
            String caption,
            PlaceRef owner,
            ImageSet images,
            String link,
            DeviceInfo client
    ) {
        // Item2 writes its own fields first, so the parcel constructor must call super(in) before
        // reading anything here.
        super(id, name, publishedAt);
        this.caption = caption;
        this.owner = owner;
        this.images = images;
        this.link = link;
        this.clientInfo = client;
    }

    @Override
    public final String getFullPath() {
        // The full path is held in the private token field and is set only through setFullPath.
        return token;
    }

    @Override
    public final String getDisplayId() {
        return (images == null || images.small == null) ? name : images.small.id;
    }

    @Override
    public final String getPicture() {
        return (images == null || images.small == null) ? caption : images.small.picture;
    }

    @Override
    public final void setFullPath(String token) {
        this.token = token;
    }

    @Override
    public final int describeContents() {
        return super.describeContents();
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.caption);
        // The token travels with the parcel, so a path set before sending survives a round trip.
        dest.writeString(this.token);
        dest.writeParcelable(this.owner, flags);
        dest.writeParcelable(this.images, flags);
        dest.writeString(this.link);
        dest.writeParcelable(this.clientInfo, flags);
    }

    protected Post(Parcel in) {
        super(in);
        this.caption = in.readString();
        this.token = in.readString();
        this.owner = in.readParcelable(PlaceRef.class.getClassLoader());
        this.images = in.readParcelable(ImageSet.class.getClassLoader());
        this.link = in.readString();
        this.clientInfo = in.readParcelable(DeviceInfo.class.getClassLoader());
    }

    public static final Parcelable.Creator<Post> CREATOR = new Parcelable.Creator<Post>() {
        @Override
        public final Post createFromParcel(Parcel in) {
            return new Post(in);
        }

        @Override
        public final Post[] newArray(int size) {
            return new Post[size];
        }
    };
}
