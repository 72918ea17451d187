/*
 * A FeedPayload place with address, coordinates, picture, photo count and description, built from
 * JSON or restored from a Parcel.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public final class Place extends FeedPayload {

    public String address;
    public double longitude;
    public double latitude;
    public String picture;
    public int photoCount;
    public String description;

    private Place(String id, String name, long createdAt, String address, double longitude, double latitude, String picture, int photoCount,
                 String description) {
        super(id, name, createdAt);
        this.address = address;
        this.longitude = longitude;
        this.latitude = latitude;
        this.picture = picture;
        this.photoCount = photoCount;
        this.description = description;
    }

    public static final Place fromJson(JSONObject json) {
        if (json == null)
            return null;

        String id = json.optString("id");
        String name = json.optString("name");
        String address = json.optString("address");
        // Coordinates sit in a nested object under the keys long and lat; for example,
        // {"coordinates":{"lat":48.1,"long":11.5}} gives latitude 48.1 and longitude 11.5. Without
        // that object, or when a key is missing or not numeric, the value stays 0, which cannot be
        // told apart from a real zero coordinate.
        JSONObject coordJson = json.optJSONObject("coordinates");
        double longitude = 0, latitude = 0;
        if (coordJson != null) {
            longitude = coordJson.optDouble("long", 0);
            latitude = coordJson.optDouble("lat", 0);
        }
        String picture = json.optString("picture");
        int photoCount = json.optInt("photo_count");

        String description = json.optString("description");

        long createdAt = json.optLong("created_at");

        return new Place(id, name, createdAt, address, longitude, latitude, picture, photoCount, description);
    }

    public static final Parcelable.Creator<Place> CREATOR = new Parcelable.Creator<Place>() {
        public Place createFromParcel(Parcel in) {
            return new Place(in);
        }

        public Place[] newArray(int size) {
            return new Place[size];
        }
    };

    @Override
    public final int describeContents() {
        return 0;
    }

    /**
     * Longitude is written before latitude, and the Parcel constructor reads them in the same
     * order, so changing the order on one side alone would swap the coordinates.
     */
    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(address);
        dest.writeDouble(longitude);
        dest.writeDouble(latitude);
        dest.writeString(picture);
        dest.writeInt(photoCount);
        dest.writeString(description);
    }

    protected Place(Parcel in) {
        super(in);
        address = in.readString();
        longitude = in.readDouble();
        latitude = in.readDouble();
        picture = in.readString();
        photoCount = in.readInt();
        description = in.readString();
    }
}
