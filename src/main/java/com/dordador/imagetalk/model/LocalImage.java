/*
 * Pairs a display name with a Uri for an image and carries both through a Parcel.
 */
package com.dordador.imagetalk.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public final class LocalImage implements Parcelable {
    public String name;
    public Uri uri;

    public LocalImage(String name, Uri uri) {
        this.name = name;
        this.uri = uri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel data, int flag) {
        data.writeString(name);
        // writeParcelable stores the Uri's class name with its data, so the constructor reads it
        // back with the Uri class loader; a null uri comes back as null.
        data.writeParcelable(uri, flag);
    }

    private LocalImage(Parcel in) {
        name = in.readString();
        uri = in.readParcelable(Uri.class.getClassLoader());
    }

    public static final Creator<LocalImage> CREATOR = new Creator<LocalImage>() {
        @Override
        public LocalImage createFromParcel(Parcel source) {
            return new LocalImage(source);
        }

        @Override
        public LocalImage[] newArray(int size) {
            return new LocalImage[size];
        }
    };
}
