/*
 * Holds a picture id and its "picture" value from JSON, plus a fullpath that starts out null and
 * is set later through setFullPath. fromJson reads only id and picture, while toJson and the
 * parcel also carry fullpath. A path that has been set therefore survives parceling, but fromJson
 * does not restore it.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Picture implements Parcelable, Pictured {
    public static final Parcelable.Creator<Picture> CREATOR = new Creator() {
        @Override
        public Picture createFromParcel(Parcel source) {
            return new Picture(source);
        }
        @Override
        public Picture[] newArray(int size) {
            return new Picture[size];
        }
    };

    public String id;
    public String picture;
    public String fullpath;

    private Picture(String id, String picture) {
        this.id = id;
        this.picture = picture;
        this.fullpath = null;
    }

    /**
     * Returns null for a null object; absent keys become empty strings.
     */
    public static final Picture fromJson(final JSONObject json) {
        final Picture image;

        if (json == null) {
            image = null;
        } else {
            image = new Picture(
                    json.optString("id"),
                    json.optString("picture")
                    );
        }

        return image;
    }
    
    /**
     * A null fullpath drops the key, because org.json put removes a mapping whose value is null. A
     * JSONException yields null.
     */
    public final JSONObject toJson() {
        final JSONObject json;
        try {
            json = new JSONObject();
            json.put("id", this.id);
            json.put("picture", this.picture);
            json.put("fullpath", this.fullpath);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.picture);
        dest.writeString(this.fullpath);
    }

    /**
     * Reads the three strings in the same order writeToParcel writes them.
     */
    private Picture(Parcel in) {
        this.id = in.readString();
        this.picture = in.readString();
        this.fullpath = in.readString();
    }

    @Override
    public final String getFullPath() {
        return this.fullpath;
    }

    @Override
    public final String getDisplayId() {
        return this.id;
    }

    @Override
    public final String getPicture() {
        return this.picture;
    }

    @Override
    public final void setFullPath(String fullPath) {
        this.fullpath = fullPath;
    }

    
}
