/*
 * Holds a post item that adds a place, a region, weather, mentioned users and a coordinate pair to
 * the fields Item2 carries, and moves them across a Parcel. writeToParcel lets Item2 write its
 * part first, and the Parcel constructor lets Item2 read first. Both then handle the extra fields
 * in one shared order, which the two sides must keep in step.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class LocationPost extends Item2 {

    public PlaceRef place;

    public Region location;

    public Weather weather;

    public ArrayList<UserBrief> mentions;

    public double longitude;

    public double latitude;


    public LocationPost(String id, String title, long ts, PlaceRef place, Region location, Weather weather, ArrayList<UserBrief> mentions, double longitude, double latitude) {
        super(id, title, ts);
        this.place = place;
        this.location = location;
        this.weather = weather;

        this.mentions = mentions;

        this.longitude = longitude;
        this.latitude = latitude;
    }


    /**
     * Rebuilds instances through the protected Parcel constructor; newArray only returns an empty
     * array of the given size.
     */
    public static final Parcelable.Creator<LocationPost> CREATOR = new Creator<LocationPost>() {

        @Override
        public LocationPost[] newArray(int size) {
            return new LocationPost[size];
        }

        @Override
        public LocationPost createFromParcel(Parcel source) {
            return new LocationPost(source);
        }
    };


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.place, flags);
        dest.writeParcelable(this.location, flags);
        dest.writeParcelable(this.weather, flags);
        dest.writeTypedList(this.mentions);
        // Latitude is written before longitude, the reverse of the constructor's argument order;
        // the Parcel constructor reads them in this same order.
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
    }

    protected LocationPost(Parcel in) {
        super(in);
        this.place = in.readParcelable(PlaceRef.class.getClassLoader());
        this.location = in.readParcelable(Region.class.getClassLoader());
        this.weather = in.readParcelable(Weather.class.getClassLoader());
        // createTypedArrayList pairs with writeTypedList, so a mentions list written as null is
        // read back as null.
        this.mentions = in.createTypedArrayList(UserBrief.CREATOR);
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
    }

}
