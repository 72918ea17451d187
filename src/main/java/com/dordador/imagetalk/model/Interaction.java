/*
 * Records an interaction between a from user and a to user, along with a list of involved users
 * and a total. It parcels these after the fields the parent writes.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class Interaction extends Item2{
    public static final Parcelable.Creator<Interaction> CREATOR = new Parcelable.Creator<Interaction>(){
        @Override
        public final Interaction createFromParcel(Parcel in)
        {
            return new Interaction(in);
        }

        @Override
        public final Interaction[] newArray(int size)
        {
            return new Interaction[size];
        }
    };
    public UserBrief from;
    public UserBrief to;
    public ArrayList<UserBrief> users;
    /**
     * Kept separate from users, so it can report more users than the list holds.
     */
    public int total;

    public Interaction(String id, String name, long createdAt, UserBrief from, UserBrief to, ArrayList<UserBrief> users, int total)
    {
        super(id, name, createdAt);
        this.from = from;
        this.to = to;
        this.users = users;
        this.total = total;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The order here (from, to, users, total) must match the reads in the Parcel constructor,
        // which first consumes the parent's fields through super(in).
        super.writeToParcel(dest, flags);
        dest.writeParcelable(from, flags);
        dest.writeParcelable(to, flags);
        dest.writeTypedList(users);
        dest.writeInt(total);
    }

    protected Interaction(Parcel in)
    {
        super(in);
        from = ((UserBrief)in.readParcelable(UserBrief.class.getClassLoader()));
        to = ((UserBrief)in.readParcelable(PlaceRef.class.getClassLoader()));
        users = in.createTypedArrayList(UserBrief.CREATOR);
        total = in.readInt();
    }
}
