/*
 * Models a post tied to a place, built from a server JSON object or restored from a Parcel.
 * fromJson requires a parseable place and then fills identity, timestamps, content, comments,
 * author, device info, the optional region and weather, mentions and coordinates. Each nested
 * value comes from the fromJson of its model type. writeToParcel and the Parcel constructor walk
 * the fields in one fixed order that neither may change alone. Coordinates stay NaN unless a
 * coordinates object is present.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Post4 extends Identifiable implements Parcelable {

    public String id;

    public PlaceRef place;

    public String content;

    public UserBrief author;

    public long createdAt;

    public long updatedAt;

    public ArrayList<Comment2> comments;

    public int commentCount;

    public Region location;

    public Weather weather;

    public ArrayList<UserBrief> mentions;

    /** 取自coordinates; 否则为NaN */
    public double longitude = Double.NaN;

    /** 取自coordinates; 否则为NaN */
    public double latitude = Double.NaN;

    public DeviceInfo clientInfo;


    public Post4() {
        super();
    }


    @Override
    public final String getDisplayId() {
        return this.id;
    }


    public static final Parcelable.Creator<Post4> CREATOR = new Creator<Post4>() {

        @Override
        public Post4[] newArray(int size) {
            return new Post4[size];
        }

        @Override
        public Post4 createFromParcel(Parcel source) {
            return new Post4(source);
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.content);
        dest.writeParcelable(this.author, flags);
        // updatedAt is written before createdAt and the reader mirrors this, so swapping either
        // side alone would exchange the two timestamps.
        dest.writeLong(this.updatedAt);
        dest.writeLong(this.createdAt);
        dest.writeTypedList(this.comments);
        dest.writeInt(this.commentCount);
        dest.writeParcelable(this.place, flags);
        dest.writeParcelable(this.clientInfo, flags);
        dest.writeParcelable(this.location, flags);
        dest.writeParcelable(this.weather, flags);
        dest.writeTypedList(this.mentions);
        dest.writeDouble(this.longitude);
        dest.writeDouble(this.latitude);
    }

    protected Post4(Parcel in) {
        this.id = in.readString();
        this.content = in.readString();
        this.author = in.readParcelable(UserBrief.class.getClassLoader());
        this.updatedAt = in.readLong();
        this.createdAt = in.readLong();
        this.comments = in.createTypedArrayList(Comment2.CREATOR);
        this.commentCount = in.readInt();
        this.place = in.readParcelable(PlaceRef.class.getClassLoader());
        this.clientInfo = in.readParcelable(DeviceInfo.class.getClassLoader());
        this.location = in.readParcelable(Region.class.getClassLoader());
        this.weather = in.readParcelable(Weather.class.getClassLoader());
        this.mentions = in.createTypedArrayList(UserBrief.CREATOR);
        this.longitude = in.readDouble();
        this.latitude = in.readDouble();
    }


    /**
     * Returns null for a null object, and also when PlaceRef.fromJson gives null for the place
     * entry, so a post without a usable place is never returned half filled.
     */
    public static final Post4 fromJson(JSONObject json) {
        Post4 post = null;
        if(json != null) {
            post = new Post4();

            // place
            PlaceRef place = PlaceRef.fromJson(json.optJSONObject("place"));
            if(place != null) {
                post.place = place;

                // optString and optLong give empty strings and 0 for missing keys rather than
                // null.
                post.id = json.optString("id");
                post.createdAt = json.optLong("created_at");
                post.updatedAt = json.optLong("updated_at");
                post.content = json.optString("content");

                // comments
                ArrayList<Comment2> cmtList = new ArrayList<Comment2>();
                JSONObject jCmt = json.optJSONObject("comments");
                if(jCmt != null) {
                    // commentCount comes from the server's count, not the list size; for example,
                    // count 12 with three data entries gives commentCount 12 and three comments.
                    post.commentCount = jCmt.optInt("count");
                    JSONArray cmtArray = jCmt.optJSONArray("data");
                    if(cmtArray != null && cmtArray.length() > 0) {
                        for(int i=0; i<cmtArray.length(); i++) {
                            Comment2 cmt = Comment2.fromJson(cmtArray.optJSONObject(i));
                            if(cmt != null) cmtList.add(cmt);
                        }
                    }
                }
                post.comments = cmtList;

                post.author = UserBrief.fromJson(json.optJSONObject("author"));
                post.clientInfo = DeviceInfo.fromJson(json.optJSONObject("client_info"));

                // location and weather are read only from the nested extra object and stay null
                // when it is absent.
                JSONObject jExtra = json.optJSONObject("extra");
                if(jExtra != null) {
                    Region region = Region.fromJson(jExtra.optJSONObject("location"));
                    Weather weather = Weather.fromJson(jExtra.optJSONObject("weather"));
                    post.location = region;
                    post.weather = weather;
                }

                // mentions stays null when the array is absent; each entry is added exactly as
                // UserBrief.fromJson returns it, so a non-object entry becomes a null element.
                JSONArray jMentions = json.optJSONArray("mentions");
                if(jMentions != null) {
                    ArrayList<UserBrief> mentions = new ArrayList<UserBrief>();
                    for(int i=0; i<jMentions.length(); i++) {
                        mentions.add(UserBrief.fromJson(jMentions.optJSONObject(i)));
                    }
                    post.mentions = mentions;
                }

                // optDouble yields NaN for a missing or non-numeric key, so a coordinates object
                // lacking long keeps longitude as NaN.
                JSONObject jCoor = json.optJSONObject("coordinates");
                if(jCoor != null) {
                    post.longitude = jCoor.optDouble("long");
                    post.latitude = jCoor.optDouble("lat");
                }

            } else post = null;
        }

        return post;
    }

}
