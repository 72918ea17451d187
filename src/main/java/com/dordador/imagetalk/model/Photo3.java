/*
 * Models a photo that is parsed from JSON, written back to JSON and passed between components as a
 * Parcel. fromJson flattens the nested "coordinates", "place" and "author" objects into plain
 * fields, and toJson rebuilds those nested objects from them. photographPath serves as the
 * Pictured full path, and createdAt is the timestamp. The Parcel writer and reader follow their
 * own field order, which differs from the constructor's, so the two must be edited together.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pictured is met by id, picture and photographPath; Timestamped by createdAt.
 */
public final class Photo3 extends Timestamped implements Parcelable, Pictured {
    public String id;
    public String picture;
    public String name;
    public long createdAt;
    public long updatedAt;
    /**
     * Stored under the JSON key "photograph_fullpath" and also read and replaced through
     * getFullPath and setFullPath.
     */
    public String photographPath;

    //coordinates
    public double longitude;
    /**
     * All three coordinates are 0 when the JSON has no "coordinates" object or lacks a key, so a
     * real position at 0,0 cannot be told apart from a missing one.
     */
    public double latitude;
    public double altitude;

    //place
    public String placeId;
    /**
     * Parsing gives the place fields an empty string when "place" is absent, while the author
     * fields below stay null when "author" is absent.
     */
    public String placeName;
    public String placeAddress;

    //user
    public String authorId;
    public String authorName;

    /**
     * A missing "liked" key parses as false, and a missing "like_count" as 0.
     */
    public boolean liked;
    public int likeCount;
    public ImageSet images;

    public long publishedAt;
    public DeviceInfo clientInfo;
    public int commentCount;
    public VoiceRecord audio;

    /**
     * Leaves every field at its Java default: null strings and objects, zero numbers and false.
     */
    public Photo3() {}

    /**
     * The parameter named comment fills images and client fills clientInfo; arguments go in this
     * order, which differs from the Parcel order.
     */
    private Photo3(
            String id,
            String picture,
            String name,
            long createdAt,
            long updatedAt,
            String photographPath,
            //coordinates
            double longitude,
            double latitude,
            double altitude,
            //place
            String placeId,
            String placeName,
            String placeAddress,
            //user
            String authorId,
            String authorName,

            boolean liked,
            int likeCount,
            ImageSet comment,
            long publishedAt,
            DeviceInfo client,
            int commentCount,
            VoiceRecord audio
    ) {
        this.id = id;
        this.picture = picture;
        this.name = name;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.photographPath = photographPath;
        this.longitude = longitude;
        this.latitude = latitude;
        this.altitude = altitude;
        this.placeId = placeId;
        this.placeName = placeName;
        this.placeAddress = placeAddress;
        this.authorId = authorId;
        this.authorName = authorName;
        this.liked = liked;
        this.likeCount = likeCount;
        this.images = comment;
        this.publishedAt = publishedAt;
        this.clientInfo = client;
        this.commentCount = commentCount;
        this.audio = audio;
    }

    /**
     * Builds the nested JSON form from the flat fields, using the keys fromJson reads, so a parsed
     * photo round-trips. A null string value drops its key under org.json put, and images,
     * clientInfo and audio are added only when present.
     */
    public final JSONObject toJson() {
        final JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("name", name);
            json.put("picture", picture);
            json.put("photograph_fullpath", photographPath);
            json.put("created_at", createdAt);
            json.put("updated_at", updatedAt);

            final JSONObject coordinates = new JSONObject();
            // org.json rejects NaN or infinite doubles with a JSONException, so a NaN longitude
            // makes the whole method return null.
            coordinates.put("long", longitude);
            coordinates.put("lat", latitude);
            coordinates.put("alt", altitude);
            json.put("coordinates", coordinates);

            final JSONObject place = new JSONObject();
            place.put("id", placeId);
            place.put("name", placeName);
            place.put("address", placeAddress);
            json.put("place", place);

            final JSONObject author = new JSONObject();
            author.put("id", authorId);
            author.put("name", authorName);
            json.put("author", author);

            json.put("liked", liked);
            json.put("like_count", likeCount);

            if (images != null) json.put("images", images.toJson());
            json.put("published_at", publishedAt);
            if (clientInfo != null) json.put("client_info", clientInfo.toJson());
            json.put("comment_count", commentCount);
            if (audio != null) json.put("audio", audio.toJson());
        } catch (JSONException e) {
            e.printStackTrace();
            // Returns null rather than a partial object on any JSONException.
            return null;
        }
        return json;
    }

    public static Photo3 fromJson(JSONObject json) {
        if (json == null) return null;
        final String id = json.optString("id");
        final String name = json.optString("name");
        // isNull is true both for a missing key and for JSON null, so picture becomes null there,
        // whereas name and id become empty strings.
        final String picture = (json.isNull("picture") ? null : json.optString("picture"));
        final String photographPath = json.optString("photograph_fullpath");
        final long createdAt = json.optLong("created_at");
        final long updatedAt = json.optLong("updated_at");

        final JSONObject coordinates = json.optJSONObject("coordinates");
        // Coordinates start at 0 and each keeps 0 when its key is missing.
        double lon = 0, lat = 0, alt = 0;
        if (coordinates != null) {
            lon = coordinates.optDouble("long", 0.0D);
            lat = coordinates.optDouble("lat", 0.0D);
            alt = coordinates.optDouble("alt", 0.0D);
        }

        final JSONObject place = json.optJSONObject("place");
        // Empty strings here let place fields stay non-null even when the JSON has no "place"
        // object.
        String pId = "", pName = "", pAddress = "";
        if (place != null) {
            pId = place.optString("id");
            pName = place.optString("name");
            pAddress = place.optString("address");
        }

        final JSONObject author = json.optJSONObject("author");
        // Unlike the place fields, the author fields stay null when "author" is missing.
        String aId = null;
        String aName = null;
        if (author != null) {
            aId = author.optString("id");
            aName = author.optString("name");
        }

        boolean liked = json.optBoolean("liked");
        int likeCount = json.optInt("like_count");
        ImageSet images = ImageSet.fromJson(json.optJSONObject("images"));

        final long publishedAt = json.optLong("published_at");
        final DeviceInfo clientInfo = DeviceInfo.fromJson(json.optJSONObject("client_info"));
        final int commentCount = json.optInt("comment_count");
        final VoiceRecord audio = VoiceRecord.fromJson(json.optJSONObject("audio"));

        return new Photo3(
                id, picture, name, createdAt, updatedAt, photographPath,
                lon, lat, alt,
                pId, pName, pAddress,
                aId, aName,
                liked, likeCount, images,
                publishedAt,
                clientInfo,
                commentCount,
                audio
        );
    }

    @Override
    public final String getDisplayId() {
        return id;
    }

    /**
     * The timestamp is the creation time, not publishedAt.
     */
    @Override
    public final long getTimestamp() {
        return createdAt;
    }

    @Override
    public final String getPicture() {
        return picture;
    }

    @Override
    public final void setFullPath(String token) {
        // Replaces the value parsed from "photograph_fullpath"; the new path is carried by the
        // next toJson or Parcel write.
        this.photographPath = token;
    }

    @Override
    public final String getFullPath() {
        return photographPath;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    /**
     * Author fields are written before place fields here, unlike the constructor and the JSON; the
     * Parcel constructor reads them in this same order.
     */
    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.picture);
        dest.writeLong(this.createdAt);
        dest.writeLong(this.updatedAt);
        dest.writeString(this.photographPath);
        //coordinates
        dest.writeDouble(this.longitude);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.altitude);
        //user
        dest.writeString(this.authorId);
        dest.writeString(this.authorName);
        //place
        dest.writeString(this.placeId);
        dest.writeString(this.placeName);
        dest.writeString(this.placeAddress);

        // The flag travels as an int, and the reader treats only 1 as true.
        dest.writeInt(this.liked ? 1 : 0);
        dest.writeInt(this.likeCount);
        dest.writeParcelable(this.images, flags);

        dest.writeLong(this.publishedAt);
        dest.writeParcelable(this.clientInfo, flags);
        dest.writeInt(this.commentCount);
        // A null audio is written as a null Parcelable and read back as null.
        dest.writeParcelable(this.audio, flags);
    }

    public Photo3(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.picture = in.readString();
        this.createdAt = in.readLong();
        this.updatedAt = in.readLong();
        this.photographPath = in.readString();
        this.longitude = in.readDouble();
        this.latitude = in.readDouble();
        this.altitude = in.readDouble();
        this.authorId = in.readString();
        this.authorName = in.readString();
        this.placeId = in.readString();
        this.placeName = in.readString();
        this.placeAddress = in.readString();
        this.liked = (in.readInt() == 1);
        this.likeCount = in.readInt();
        this.images = in.readParcelable(ImageSet.class.getClassLoader());
        this.publishedAt = in.readLong();
        this.clientInfo = in.readParcelable(DeviceInfo.class.getClassLoader());
        this.commentCount = in.readInt();
        this.audio = in.readParcelable(VoiceRecord.class.getClassLoader());
    }

    public static final Creator<Photo3> CREATOR = new Creator<Photo3>() {
        @Override
        public final Photo3 createFromParcel(Parcel source) {
            return new Photo3(source);
        }

        @Override
        public final Photo3[] newArray(int size) {
            return new Photo3[size];
        }
    };

    /**
     * Returns null when there is no image set or it has no small picture; otherwise the small
     * Picture itself, typed as Pictured.
     */
    public final Pictured smallImage() {
        return this.images == null ? null : this.images.small;
    }
}
