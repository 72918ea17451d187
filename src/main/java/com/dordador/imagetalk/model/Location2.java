/*
 * Wraps a Region as a named, timestamped item so it can be parcelled. The only added field is
 * written after the parent's fields.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class Location2 extends Item2
{
    public static final Parcelable.Creator<Location2> CREATOR = new Parcelable.Creator<Location2>(){
        @Override
        public final Location2 createFromParcel(Parcel in)
        {
            return new Location2(in);
        }

        @Override
        public final Location2[] newArray(int size)
        {
            return new Location2[size];
        }
    };
    public Region location;

    public Location2(String id, String name, long createdAt, Region location)
    {
        super(id, name, createdAt);
        this.location = location;
    }

    @Override
    public int describeContents()
    {
        // Delegates to the parent, so the flags are the same as the parent reports.
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(location, flags);
    }

    protected Location2(Parcel in)
    {
        super(in);
        // Reads back the Region that writeToParcel wrote last. It is null if null was written.
        location = (Region)in.readParcelable(Region.class.getClassLoader());
    }
}
