/*
 * Extends UserBrief with a contact status, a contact name, a hash and two times. Instances are
 * built from a JSON object by fromJson8 and turned back into JSON or a Parcel. The contact name is
 * also passed as the second UserBrief constructor argument. toJson starts from the UserBrief JSON
 * and adds its own keys, and writeToParcel and the Parcel constructor likewise handle the
 * UserBrief part first.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public final class Contact extends UserBrief {
    public int status;
    public String contactName;
    public String hash;
    public long createdAt;
    public long lastActivity;

    private Contact(String id, String portraitUrl, String portraitFullPath,
                    int status, String contactName, String hash, long crtAt, long actAt) {
        super(id, contactName, portraitUrl, portraitFullPath);

        this.status = status;
        this.contactName = contactName;
        this.hash = hash;
        this.createdAt = crtAt;
        this.lastActivity = actAt;
    }

    /**
     * Returns null only for a null argument. Absent keys give empty strings and zero numbers.
     */
    public static final Contact fromJson8(final JSONObject json) {
        if (json == null) {
            return null;
        }

        final String id = json.optString("id");
        json.optString("name");
        final String portraitUrl = json.optString("portrait_url");
        final String portraitFullPath = json.optString("portrait_fullpath");
        final int status = json.optInt("status");
        final String contactName = json.optString("contact_name");
        final String hash = json.optString("hash");
        final long createdAt = json.optLong("created_at");
        final long lastActivity = json.optLong("last_activity");
        return new Contact(id, portraitUrl, portraitFullPath, status,
                contactName, hash, createdAt, lastActivity);
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = null;
        try {
            json = super.toJson();
            // In org.json, put with a null value removes the key, so a null contactName or hash is
            // simply absent from the output rather than stored as a JSON null.
            json.put("status", status);
            json.put("contact_name", contactName);
            json.put("hash", hash);
            json.put("created_at", createdAt);
            json.put("last_activity", lastActivity);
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
    public void writeToParcel(Parcel data, int flag) {
        super.writeToParcel(data, flag);

        data.writeInt(status);
        data.writeString(contactName);
        data.writeString(hash);
        data.writeLong(createdAt);
        data.writeLong(lastActivity);
    }

    /**
     * Reads the UserBrief part through super(in) before its own five fields, matching the order
     * writeToParcel uses; the two must change together.
     */
    protected Contact(Parcel in) {
        super(in);

        status = in.readInt();
        contactName = in.readString();
        hash = in.readString();
        createdAt = in.readLong();
        lastActivity = in.readLong();
    }

    public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel source) {
            return new Contact(source);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };
}
