/*
 * Holds one day's weather as three text fields, filled either from the server's JSON by fromJson
 * or from a Parcel when passed between components. writeToParcel and the Parcel constructor must
 * keep the same field order (condition, low, high), because a Parcel is read back by position and
 * not by name.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Weather reported with a wake-up or a check-in: condition text and the day's low and high
 * temperatures (degrees Celsius, as text).
 */
public final class Weather implements Parcelable {
    public String condition;
    public String lowTemperature;
    public String highTemperature;

    private Weather(String condition, String lowTemperature, String highTemperature) {
        this.condition = condition;
        this.lowTemperature = lowTemperature;
        this.highTemperature = highTemperature;
    }

    /**
     * Returns null for null input. Missing keys become "", which the weather text skips.
     */
    public static final Weather fromJson(JSONObject json) {
        if (json == null)
            return null;

        // Keys absent from the JSON yield "" rather than null, so none of the fields is ever null
        // after fromJson.
        String condition = json.optString("condition");
        String lowTemperature = json.optString("low_temperature");
        String highTemperature = json.optString("high_temperature");

        return new Weather(condition, lowTemperature, highTemperature);
    }

    /**
     * Parcelable requires this: the framework finds CREATOR by name to rebuild single Weather
     * objects and arrays of them.
     */
    public static final Parcelable.Creator<Weather> CREATOR = new Parcelable.Creator<Weather>() {
        public Weather createFromParcel(Parcel in) {
            return new Weather(in);
        }

        public Weather[] newArray(int size) {
            return new Weather[size];
        }
    };

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(condition);
        dest.writeString(lowTemperature);
        dest.writeString(highTemperature);
    }

    /**
     * Reads in exactly the order writeToParcel writes, so adding a field means changing both
     * methods the same way.
     */
    private Weather(Parcel in) {
        condition = in.readString();
        lowTemperature = in.readString();
        highTemperature = in.readString();
    }
}
