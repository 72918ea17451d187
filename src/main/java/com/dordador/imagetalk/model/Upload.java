/*
 * Describes an uploaded image with a url, an optional image set, device info and a client-side
 * full path. It answers Pictured queries by preferring the small image of the set when one exists.
 * Its fields, including the full path, are parcelled after the parent's fields.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class Upload extends Item2 implements Pictured
{
    public static final Parcelable.Creator<Upload> CREATOR = new Parcelable.Creator<Upload>(){
        @Override
        public final Upload createFromParcel(Parcel in)
        {
            return new Upload(in);
        }

        @Override
        public final Upload[] newArray(int size)
        {
            return new Upload[size];
        }
    };
    private String extra;
    public ImageSet images;
    public String url;
    public DeviceInfo clientInfo;

    public Upload(String uploadId, String name, long updatedAt, String url,
            ImageSet images, DeviceInfo clientInfo)
    {
        super(uploadId, name, updatedAt);
        this.url = url;
        this.images = images;
        this.clientInfo = clientInfo;
    }

    @Override
    public final void setFullPath(String fullPath)
    {
        extra = fullPath;
    }

    @Override
    public final String getDisplayId(){
        // Falls back to name when images or its small image is null. For example, with no image
        // set, the display id is whatever name was passed in.
        return images != null && images.small != null ? images.small.id : name;
    }

    @Override
    public final String getFullPath(){
        return extra;
    }

    @Override
    public final String getPicture(){
        // Uses the same preference as getDisplayId: the small image's picture when present,
        // otherwise the raw url.
        return images != null && images.small != null ? images.small.picture : url;
    }

    @Override
    public final int describeContents()
    {
        return super.describeContents();
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        // The order (url, full path, images, client info) must match the reads in the Parcel
        // constructor.
        dest.writeString(url);
        dest.writeString(extra);
        dest.writeParcelable(images, flags);
        dest.writeParcelable(clientInfo, flags);
    }

    protected Upload(Parcel in)
    {
        super(in);
        url = in.readString();
        extra = in.readString();
        images = ((ImageSet)in.readParcelable(ImageSet.class.getClassLoader()));
        clientInfo = ((DeviceInfo)in.readParcelable(DeviceInfo.class.getClassLoader()));
    }
}
