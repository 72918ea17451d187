/*
 * Ties a PlaceRef to a tagged item. The constructor passes the place id into the parent's name
 * position, and the place reference is parcelled after the parent's fields.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class PlaceTag extends Item2
{
    public static final Parcelable.Creator<PlaceTag> CREATOR = new Parcelable.Creator<PlaceTag>(){
        @Override
        public final PlaceTag createFromParcel(Parcel in)
        {
            return new PlaceTag(in);
        }

        @Override
        public final PlaceTag[] newArray(int size)
        {
            return new PlaceTag[size];
        }
    };
    public PlaceRef place;

    public PlaceTag(String placeTagId, String placeId, long createdAt, PlaceRef place)
    {
        super(placeTagId, placeId, createdAt);
        this.place = place;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        // Written last, so the Parcel constructor reads it after super(in) has consumed the
        // parent's fields.
        dest.writeParcelable(place, flags);
    }

    protected PlaceTag(Parcel in)
    {
        super(in);
        place = ((PlaceRef)in.readParcelable(PlaceRef.class.getClassLoader()));
    }
}
