/*
 * Represents a reply item with a thumbnail URL and path, an ImageSet content reference, device
 * info and a local file path. It implements Pictured by preferring the small image in contentRef.
 * getDisplayId and getPicture fall back to the item name and to thumbPath when contentRef or its
 * small entry is null. getFullPath and setFullPath only read and write localPath. The Parcel
 * methods write and read the extra fields after Item2's, in the same order.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class Reply extends Item2 implements Pictured {

    public String thumbUrl;

    public String thumbPath;

    /** 本地图片路径 */
    private String localPath;

    public ImageSet contentRef;

    public DeviceInfo clientInfo;

    public Reply(String id, String title, long ts, String thumbUrl, String thumbPath, ImageSet contentRef, DeviceInfo clientInfo) {
        super(id, title, ts);
        this.thumbUrl = thumbUrl;
        this.thumbPath = thumbPath;
        this.contentRef = contentRef;
        this.clientInfo = clientInfo;
    }

    @Override
    public final String getFullPath() {
        return this.localPath;
    }

    @Override
    public final String getDisplayId() {
        // For example, with contentRef null the inherited name is returned; with contentRef.small
        // set, its picture value is returned instead.
        return contentRef != null && contentRef.small != null ? contentRef.small.picture : name;
    }

    @Override
    public final String getPicture() {
        // Returns the small image's fullpath when present, otherwise the thumbPath given at
        // construction.
        return contentRef != null && contentRef.small != null ? contentRef.small.fullpath : thumbPath;
    }

    @Override
    public final void setFullPath(String fullPath) {
        this.localPath = fullPath;
    }


    public static final Parcelable.Creator<Reply> CREATOR = new Creator<Reply>() {

        @Override
        public Reply[] newArray(int size) {
            return new Reply[size];
        }

        @Override
        public Reply createFromParcel(Parcel source) {
            return new Reply(source);
        }
    };


    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.thumbUrl);
        dest.writeString(this.thumbPath);
        // localPath is included so a path set through setFullPath survives the Parcel round trip.
        dest.writeString(this.localPath);
        dest.writeParcelable(this.contentRef, flags);
        dest.writeParcelable(this.clientInfo, flags);
    }

    protected Reply(Parcel in) {
        super(in);
        this.thumbUrl = in.readString();
        this.thumbPath = in.readString();
        this.localPath = in.readString();
        this.contentRef = in.readParcelable(ImageSet.class.getClassLoader());
        this.clientInfo = in.readParcelable(DeviceInfo.class.getClassLoader());
    }

}
