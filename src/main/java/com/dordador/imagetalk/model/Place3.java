/*
 * Models a place with an author, address, description and a coordinate pair. fromJson accepts only
 * objects with a non-empty id and reads longitude and latitude from a nested coordinates object.
 * toJson writes the same nested shape back under the keys long and lat. The Parcel constructor and
 * writeToParcel carry the same fields in the same order after the parent's fields.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class Place3 extends BaseEntity
{
    public UserBrief author;
    public String address;
    public String description;
    /**
     * Longitude and latitude are parcelled as doubles, longitude first, and must be read back in
     * that order.
     */
    public double longitude;
    public double latitude;

    public static final Parcelable.Creator<Place3> CREATOR = new Parcelable.Creator<Place3>(){
        @Override
        public final Place3 createFromParcel(Parcel in){
            return new Place3(in);
        }

        @Override
        public final Place3[] newArray(int size){
            return new Place3[size];
        }
    };

    @Override
    public final void writeToParcel(Parcel dest, int flags){
        super.writeToParcel(dest, flags);
        dest.writeParcelable(author, flags);
        dest.writeString(address);
        dest.writeString(description);
        dest.writeDouble(longitude);
        dest.writeDouble(latitude);
    }

    /**
     * Private, so instances come only from fromJson or from a Parcel.
     */
    private Place3(String id, String name, long createdAt,
            UserBrief author, String address, String description,
            double longitude, double latitude){
        super(id, name, createdAt);
        this.author = author;
        this.address = address;
        this.description = description;
        this.longitude = longitude;
        this.latitude = latitude;
    }

    protected Place3(Parcel in){
        super(in);
        author = (UserBrief)in.readParcelable(UserBrief.class.getClassLoader());
        address = in.readString();
        description = in.readString();
        longitude = in.readDouble();
        latitude = in.readDouble();
    }

    /**
     * Returns null if any put fails. For example, org.json rejects a NaN coordinate, so a place
     * parsed with a missing long value cannot be turned back into JSON.
     */
    @Override
    public final JSONObject toJson() {
        JSONObject obj;
        try{
            obj = new JSONObject();
            obj.put("id", id);
            obj.put("name", name);
            obj.put("created_at", createdAt);
            if(author != null){
                obj.put("author", author.toJson());
            }
            obj.put("address", address);
            obj.put("description", description);
            JSONObject coordinates = new JSONObject();
            coordinates.put("long", longitude);
            coordinates.put("lat", latitude);
            obj.put("coordinates", coordinates);
        }catch(JSONException e){
            e.printStackTrace();
            obj = null;
        }
        return obj;
    }

    public static final  Place3 fromJson(JSONObject src){
        Place3 place = null;
        
        if(src != null){
            String placeId = src.optString("id");
            if(!TextUtils.isEmpty(placeId)){
                String name = src.optString("name");
                long createdAt = src.optLong("created_at");
                UserBrief author = UserBrief.fromJson(src.optJSONObject("author"));
                String address = src.optString("address");
                String description = src.optString("description");
                // Both stay 0.0 when the coordinates object is absent.
                double longitude = 0.0;
                double latitude = 0.0;
                JSONObject coordinates = src.optJSONObject("coordinates");
                if(coordinates != null){
                    // optDouble gives NaN, not 0.0, when a key is missing inside a coordinates
                    // object that is present. For example, {"lat": 1.5} yields longitude NaN and
                    // latitude 1.5.
                    longitude= coordinates.optDouble("long");
                    latitude= coordinates.optDouble("lat");
                }
                place = new Place3(placeId, name, createdAt,
                        author, address, description,
                        longitude, latitude);
            }
            
        }
        
        return place;
    }
}
