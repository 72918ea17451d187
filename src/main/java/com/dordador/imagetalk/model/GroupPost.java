/*
 * Holds a group post: an author, a place, a list of member briefs and a count, on top of the id,
 * name and published time kept by Item2. It travels as a Parcel, with the superclass writing and
 * reading its own fields first. This class's fields follow in one fixed order that writeToParcel
 * and the Parcel constructor must share.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class GroupPost extends Item2 {
    public UserBrief author;
    public PlaceRef place;
    public ArrayList<UserBrief> members;
    /**
     * Stored as given and kept apart from members; nothing here ties it to the size of that list.
     */
    public int count;

    public GroupPost(
            String id,
            String name,
            long publishedAt,
            UserBrief author,
            PlaceRef place,
            ArrayList<UserBrief> memebers,
            int count
    ) {
        super(id, name, publishedAt);
        this.author = author;
        this.place = place;
        this.members = memebers;
        this.count = count;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.author, flags);
        dest.writeParcelable(this.place, flags);
        // A typed list pairs with createTypedArrayList in the reading constructor; a null members
        // list goes out as a null marker and comes back as null.
        dest.writeTypedList(this.members);
        dest.writeInt(this.count);
    }

    protected GroupPost(Parcel in) {
        super(in);
        this.author = in.readParcelable(UserBrief.class.getClassLoader());
        this.place = in.readParcelable(PlaceRef.class.getClassLoader());
        this.members = in.createTypedArrayList(UserBrief.CREATOR);
        this.count = in.readInt();
    }

    public static final Parcelable.Creator<GroupPost> CREATOR = new Parcelable.Creator<GroupPost>() {
        @Override
        public final GroupPost createFromParcel(Parcel in) {
            return new GroupPost(in);
        }

        @Override
        public final GroupPost[] newArray(int size) {
            return new GroupPost[size];
        }
    };
}
