package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A post whose display id and picture come from the small image when one exists, falling back to
 * name and picture.
 */
public final class Post extends Item2 implements Pictured {
    public String picture;
    private String fullPath;
    public PlaceRef place;

    public ImageSet images;
    public String link;
    public DeviceInfo clientInfo;

    public Post(
            String id,
            String name,
            long publishedAt,
            String picture,
            PlaceRef place,
            ImageSet images,
            String link,
            DeviceInfo client
    ) {
        // Item2 writes its own fields first, so the parcel constructor must call super(in) before
        // reading anything here.
        super(id, name, publishedAt);
        this.picture = picture;
        this.place = place;
        this.images = images;
        this.link = link;
        this.clientInfo = client;
    }

    @Override
    public final String getFullPath() {
        // The full path is held in the private fullPath field and is set only through setFullPath.
        return fullPath;
    }

    @Override
    public final String getDisplayId() {
        return (images == null || images.small == null) ? name : images.small.id;
    }

    @Override
    public final String getPicture() {
        return (images == null || images.small == null) ? picture : images.small.picture;
    }

    @Override
    public final void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    @Override
    public final int describeContents() {
        return super.describeContents();
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.picture);
        // The full path travels with the parcel, so a path set before sending survives a round trip.
        dest.writeString(this.fullPath);
        dest.writeParcelable(this.place, flags);
        dest.writeParcelable(this.images, flags);
        dest.writeString(this.link);
        dest.writeParcelable(this.clientInfo, flags);
    }

    protected Post(Parcel in) {
        super(in);
        this.picture = in.readString();
        this.fullPath = in.readString();
        this.place = in.readParcelable(PlaceRef.class.getClassLoader());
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
