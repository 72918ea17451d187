/*
 * Models a shared item with a caption, place, image set, link and device info on top of the id,
 * name and timestamp kept by Item2. The display id and picture come from the small image when
 * present, otherwise from name and caption. The token set through setFullPath is written into the
 * Parcel, so it survives a round trip. The superclass writes and reads its fields first, then this
 * class's fields in one fixed order.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class ShareItem extends Item2 implements Pictured {
    public String caption;
    /**
     * Held only through setFullPath and getFullPath; null after the public constructor.
     */
    private String token;
    public PlaceRef place;

    public ImageSet images;
    public String link;
    public DeviceInfo clientInfo;

    public ShareItem(
            String id,
            String name,
            long timestamp,
            String caption,
            PlaceRef place,
            ImageSet images,
            String link,
            DeviceInfo client
    ) {
        super(id, name, timestamp);
        this.caption = caption;
        this.place = place;
        this.images = images;
        this.link = link;
        this.clientInfo = client;
    }

    @Override
    public final String getFullPath() {
        return token;
    }

    @Override
    public final String getDisplayId() {
        // Falls back to name both when images is null and when it lacks a small picture; for
        // example, a set with only a normal picture still yields name.
        return (images == null || images.small == null) ? name : images.small.id;
    }

    @Override
    public final String getPicture() {
        // With no small picture the caption text stands in for the picture value.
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
        // Writing the token keeps a full path set before sending; the Parcel constructor reads it
        // at this same position.
        dest.writeString(this.token);
        dest.writeParcelable(this.place, flags);
        dest.writeParcelable(this.images, flags);
        dest.writeString(this.link);
        // clientInfo comes last, matching the final read in the Parcel constructor.
        dest.writeParcelable(this.clientInfo, flags);
    }

    protected ShareItem(Parcel in) {
        super(in);
        this.caption = in.readString();
        this.token = in.readString();
        this.place = in.readParcelable(PlaceRef.class.getClassLoader());
        this.images = in.readParcelable(ImageSet.class.getClassLoader());
        this.link = in.readString();
        this.clientInfo = in.readParcelable(DeviceInfo.class.getClassLoader());
    }

    public static final Parcelable.Creator<ShareItem> CREATOR = new Parcelable.Creator<ShareItem>() {
        @Override
        public final ShareItem createFromParcel(Parcel in) {
            return new ShareItem(in);
        }

        @Override
        public final ShareItem[] newArray(int size) {
            return new ShareItem[size];
        }
    };
}
