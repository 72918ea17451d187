/*
 * Parses a location's county, city and short city names from JSON into a Parcelable value object.
 * fromJson fills every name with a string and never with null, so code using an instance built
 * that way needs no null checks on these fields.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Region implements Parcelable {
    public String county;
    public String city;
    public String shortCity;

    private Region(String county, String city, String shortCity) {
        this.county = county;
        this.city = city;
        this.shortCity = shortCity;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order county, city, shortCity must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.county);
        dest.writeString(this.city);
        dest.writeString(this.shortCity);
    }

    private Region(Parcel in) {
        this.county = in.readString();
        this.city = in.readString();
        this.shortCity = in.readString();
    }

    public static final Parcelable.Creator<Region> CREATOR = new Parcelable.Creator<Region>() {
        @Override
        public Region createFromParcel(Parcel source) {
            return new Region(source);
        }

        @Override
        public Region[] newArray(int size) {
            return new Region[size];
        }

    };

    /**
     * Returns null for a null object. isNull is also true for a missing key, so an absent name
     * becomes an empty string just as a JSON null does. For example, {"city_name":"X"} gives
     * county "", city "X" and shortCity "".
     */
    public static final Region fromJson(final JSONObject json) {
        final Region region;
        if (json == null) {
            region = null;
        } else {
            final String county;
            final String city;
            final String shortCity;

            if (!json.isNull("county_name")) { // JSON null becomes "" instead of "null"
                county = json.optString("county_name");
            } else {
                county = "";
            }

            if (!json.isNull("city_name")) { // JSON null becomes "" instead of "null"
                city = json.optString("city_name");
            } else {
                city = "";
            }

            if (!json.isNull("short_city_name")) { // JSON null becomes "" instead of "null"
                shortCity = json.optString("short_city_name");
            } else {
                shortCity = "";
            }
            region = new Region(county, city, shortCity);
        }
        return region;
    }

}
