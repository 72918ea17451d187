/*
 * Pairs a normal and a small Picture and converts the pair to and from JSON and Parcel. fromJson
 * reads "normal" and falls back to "origin", while toJson writes only "normal" and "small". An
 * input that had only "origin" therefore comes back out under "normal".
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageSet implements Parcelable {
    public Picture small;
    public Picture normal;
    
    private ImageSet(Picture normal, Picture small) {
        this.normal = normal;
        this.small = small;
    }

    public static final ImageSet fromJson(JSONObject json) {
        // A null object gives a null set, so callers passing optJSONObject results get null when
        // the key is absent.
        if (json == null) return null;
        Picture n = Picture.fromJson(json.optJSONObject("normal"));
        // Runs only when the "normal" lookup gave null; if "origin" also gives null, normal stays
        // null.
        if (n == null) n = Picture.fromJson(json.optJSONObject("origin"));
        final Picture s = Picture.fromJson(json.optJSONObject("small"));
        return new ImageSet(n, s);
    }

    public final JSONObject toJson() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            if (normal != null) json.put("normal", normal.toJson());
            if (small != null) json.put("small", small.toJson());
        } catch (JSONException e) {
            e.printStackTrace();
            json = null;
        }
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Normal goes before small; the private Parcel constructor reads them back in that same
        // order.
        dest.writeParcelable(normal, 0);
        dest.writeParcelable(small, 0);
    }

    private ImageSet(Parcel in) {
        normal = in.readParcelable(Picture.class.getClassLoader());
        small = in.readParcelable(Picture.class.getClassLoader());
    }

    public static final Parcelable.Creator<ImageSet> CREATOR = new Parcelable.Creator<ImageSet>() {
        @Override
        public final ImageSet createFromParcel(Parcel source) {
            return new ImageSet(source);
        }

        @Override
        public final ImageSet[] newArray(int size) {
            return new ImageSet[size];
        }
    };
}
