/*
 * Holds a named, timestamped group of Moment images with a cover image and a separate count. It
 * moves through an Android Parcel by writing the parent's fields first and then its own.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class Collection extends Item2
{
    public static final Parcelable.Creator<Collection> CREATOR = new Parcelable.Creator<Collection>(){
        @Override
        public final Collection createFromParcel(Parcel in)
        {
            return new Collection(in);
        }

        @Override
        public final Collection[] newArray(int size)
        {
            return new Collection[size];
        }
    };
    public Moment cover;
    public ArrayList<Moment> images;
    /**
     * Stored as given and never derived from images.size(), so it can differ from the number of
     * images in the list.
     */
    public int count;
    
    public Collection(String id, String name, long createdAt, Moment cover, ArrayList<Moment> images, int count)
    {
        super(id, name, createdAt);
        this.cover = cover;
        this.images = images;
        this.count = count;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags)
    {
        // The parent's fields go first, and the Parcel constructor reads them back in the same
        // order. Any new field must be added at the same position in both methods.
        super.writeToParcel(dest, flags);
        dest.writeParcelable(cover, flags);
        dest.writeTypedList(images);
        dest.writeInt(count);
    }
    
    protected Collection(Parcel in)
    {
        super(in);
        cover = ((Moment)in.readParcelable(Moment.class.getClassLoader()));
        images = in.createTypedArrayList(Moment.CREATOR);
        count = in.readInt();
    }
}
