/*
 * Models a user profile with follower, followed-place and photo counts, a picture and a status
 * line. fromJson requires a non-empty id and reads snake_case keys, and toJson writes the same
 * keys back. A profile therefore survives a JSON round trip except for the full path. The full
 * path exists only in memory and in parcels; setFullPath sets it and getFullPath returns it.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserProfile extends BaseEntity implements Pictured
{
    public static final Parcelable.Creator<UserProfile> CREATOR = new Parcelable.Creator<UserProfile>(){
        @Override
        public final UserProfile createFromParcel(Parcel in)
        {
            return new UserProfile(in);
        }

        @Override
        public final UserProfile[] newArray(int size)
        {
            return new UserProfile[size];
        }
    };
    public int followerCount;
    public int followingPlaceCount;
    public int photoCount;
    public String picture;
    public String currentStatus;

    /**
     * Client-only full path, written last to the parcel and never included in JSON.
     */
    private String extra;
    
    /**
     * Private, so instances come only from fromJson or from a Parcel.
     */
    private UserProfile(String id, String name, long createdAt,
            int followerCount, int followingPlaceCount, int photoCount, 
            String picture,
            String currentStatus){
        super(id, name, createdAt);
        this.followerCount = followerCount;
        this.followingPlaceCount = followingPlaceCount;
        this.photoCount = photoCount;
        this.picture = picture;
        this.currentStatus = currentStatus;
    }

    /**
     * Reads the three counts in the order follower, following place, photo, then picture, status
     * and full path. This is exactly the order writeToParcel writes them after the parent's
     * fields.
     */
    protected UserProfile(Parcel in)
    {
        super(in);
        followerCount = in.readInt();
        followingPlaceCount = in.readInt();
        photoCount = in.readInt();
        picture = in.readString();
        currentStatus = in.readString();
        extra = in.readString();
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeInt(followerCount);
        dest.writeInt(followingPlaceCount);
        dest.writeInt(photoCount);
        dest.writeString(picture);
        dest.writeString(currentStatus);
        dest.writeString(extra);
    }

    @Override
    public final void setFullPath(String fullPath){
        extra = fullPath;
    }

    @Override
    public final String getDisplayId(){
        return id;
    }

    @Override
    public final String getFullPath(){
        return extra;
    }

    @Override
    public final String getPicture(){
        return picture;
    }

    /**
     * Writes the same keys that fromJson reads. Any JSONException returns null rather than a
     * partial object.
     */
    @Override
    public final JSONObject toJson() {
        JSONObject obj;
        try{
            obj = new JSONObject();
            obj.put("id", id);
            obj.put("name", name);
            obj.put("created_at", createdAt);
            obj.put("following_place_count", followingPlaceCount);
            obj.put("follower_count", followerCount);
            obj.put("photo_count", photoCount);
            obj.put("current_status", currentStatus);
            obj.put("picture", picture);
        }catch(JSONException e){
            e.printStackTrace();
            obj = null;
        }
        return obj;
    }

    public static final UserProfile fromJson(JSONObject src){
        UserProfile userProfile = null;

        if(src != null){
            String userId = src.optString("id");
            // An empty or missing id rejects the whole object and returns null. When keys are
            // absent, counts default to 0 and strings default to empty.
            if(!TextUtils.isEmpty(userId)){
                String name = src.optString("name");
                long createdAt = src.optLong("created_at");
                int followerCount = src.optInt("follower_count");
                int followingPlaceCount = src.optInt("following_place_count");
                int photoCount = src.optInt("photo_count");
                String picture = src.optString("picture");
                String currentStatus = src.optString("current_status");
                userProfile = new UserProfile(userId, name, createdAt,
                        followerCount, followingPlaceCount, photoCount, 
                        picture,
                        currentStatus);
            }

        }

        return userProfile;
    }
}
