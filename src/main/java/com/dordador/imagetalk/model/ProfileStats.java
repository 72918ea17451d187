/*
 * A FeedPayload holding per-profile counters for followed places, followers and photos, plus a
 * current status and a picture. It is built from JSON or restored from a Parcel.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public final class ProfileStats extends FeedPayload implements Parcelable {

    public int followingPlaceCount;
    public int followerCount;
    public int photoCount;
    public String currentStatus;
    public String picture;

    private ProfileStats(String id, String name, long createdAt, int followingPlaceCount, int followerCount, int photoCount,
                        String currentStatus,
                        String picture) {
        super(id, name, createdAt);
        this.followingPlaceCount = followingPlaceCount;
        this.followerCount = followerCount;
        this.photoCount = photoCount;
        this.currentStatus = currentStatus;
        this.picture = picture;
    }

    /**
     * Every field is optional: missing counts become 0 and missing strings become empty, so a
     * stats object showing all zeros may mean that the keys were absent.
     */
    public static final ProfileStats fromJson(JSONObject json) {
        if (json == null)
            return null;

        String id = json.optString("id");
        String name = json.optString("name");

        long createdAt = json.optLong("created_at");

        int followingPlaceCount = json.optInt("following_place_count");

        int followerCount = json.optInt("follower_count");

        int photoCount = json.optInt("photo_count");

        String currentStatus = json.optString("current_status");

        String picture = json.optString("picture");

        return new ProfileStats(id, name, createdAt, followingPlaceCount, followerCount, photoCount, currentStatus, picture);
    }

    public static final Parcelable.Creator<ProfileStats> CREATOR = new Parcelable.Creator<ProfileStats>() {
        public ProfileStats createFromParcel(Parcel in) {
            return new ProfileStats(in);
        }

        public ProfileStats[] newArray(int size) {
            return new ProfileStats[size];
        }
    };

    @Override
    public final int describeContents() {
        return 0;
    }

    /**
     * The parent fields come first, then the three counts and the two strings in the order the
     * Parcel constructor reads them; adding a field means changing both methods in step.
     */
    @Override
    public final void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(followingPlaceCount);
        out.writeInt(followerCount);
        out.writeInt(photoCount);
        out.writeString(currentStatus);
        out.writeString(picture);
    }

    protected ProfileStats(Parcel in) {
        super(in);
        followingPlaceCount = in.readInt();
        followerCount = in.readInt();
        photoCount = in.readInt();
        currentStatus = in.readString();
        picture = in.readString();
    }
}
