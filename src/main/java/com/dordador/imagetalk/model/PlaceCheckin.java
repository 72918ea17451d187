/*
 * A BaseItem that records an author's check-in at a place, with a list of PlaceRef check-ins and a
 * count, carried as a Parcel.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class PlaceCheckin extends BaseItem {

    public UserBrief author;
    public PlaceRef place;
    /**
     * count is stored separately and is not derived from checkins.size(); the two are parcelled
     * independently and can disagree.
     */
    public ArrayList<PlaceRef> checkins;
    public int count;

    public PlaceCheckin(String id, String name, long createdAt, UserBrief author, PlaceRef place, ArrayList<PlaceRef> checkins, int count) {
        super(id, name, createdAt);
        this.author = author;
        this.place = place;
        this.checkins = checkins;
        this.count = count;
    }

    public static final Parcelable.Creator<PlaceCheckin> CREATOR = new Parcelable.Creator<PlaceCheckin>() {
        public PlaceCheckin createFromParcel(Parcel in) {
            return new PlaceCheckin(in);
        }

        public PlaceCheckin[] newArray(int size) {
            return new PlaceCheckin[size];
        }
    };

    /**
     * The base fields come first, then author, place, the typed checkins list and count; the
     * Parcel constructor must read them in this order, using PlaceRef.CREATOR for the list.
     */
    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(author, flags);
        dest.writeParcelable(place, flags);
        dest.writeTypedList(checkins);
        dest.writeInt(count);
    }

    protected PlaceCheckin(Parcel in) {
        super(in);
        author = in.readParcelable(UserBrief.class.getClassLoader());
        place = in.readParcelable(PlaceRef.class.getClassLoader());
        checkins = in.createTypedArrayList(PlaceRef.CREATOR);
        count = in.readInt();
    }

}
