/*
 * Describes a picture post parsed from server JSON: id, name, picture, image set, creation and
 * publish times, place, author, album and device info. Both constructors are private, so new
 * instances come only from fromJson or from the Parcel creator. Callers read id and picture
 * through the Pictured methods and may set a full path after parsing. writeToParcel and the Parcel
 * constructor share one fixed field order, so a field added to one must be added to the other at
 * the same position.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Moment implements Parcelable, Pictured {
    public String id;
    public String name;
    public String picture;
    public ImageSet images;
    public long createdAt;
    /**
     * Private and changed after construction only through setFullPath; its first value comes from
     * the "fullpath" key.
     */
    private String fullPath;
    public PlaceRef place;
    public UserBrief author;
    public Album album;
    public long publishedAt;
    public DeviceInfo clientInfo;

    /**
     * Takes every field in one call; fromJson is its only caller here.
     */
    private Moment(
            String id,
            String name,
            String picture,
            ImageSet images,
            long createdAt,
            String fullPath,
            PlaceRef place,
            UserBrief author,
            Album album,
            long publishedAt,
            DeviceInfo clientInfo
    ) {
        this.id = id;
        this.name = name;
        this.picture = picture;
        this.images = images;
        this.createdAt = createdAt;
        this.fullPath = fullPath;
        this.place = place;
        this.author = author;
        this.album = album;
        this.publishedAt = publishedAt;
        this.clientInfo = clientInfo;
    }

    public static final Moment fromJson(JSONObject json) {
        if (json == null) return null;
        // optString yields an empty string, not null, for a missing key, so id, name, picture and
        // fullPath are never null after parsing.
        final String id = json.optString("id");
        final String name = json.optString("name");
        final String picture = json.optString("picture");
        final ImageSet images = ImageSet.fromJson(json.optJSONObject("images"));
        // A missing or non-numeric "created_at" becomes 0; "published_at" below is handled the
        // same way.
        final long createdAt = json.optLong("created_at");
        final String fullPath = json.optString("fullpath");
        final PlaceRef place = PlaceRef.fromJson(json.optJSONObject("place"));
        final UserBrief author = UserBrief.fromJson(json.optJSONObject("author"));
        final Album album = Album.fromJson(json.optJSONObject("album"));
        // An album with no owner takes the moment's author; for example, an album object with no
        // owner inside a moment by user U gets owner U. If the author is also absent, the owner
        // stays null.
        if (album != null && album.owner == null) album.owner = author;
        final long publishedAt = json.optLong("published_at");
        final DeviceInfo clientInfo = DeviceInfo.fromJson(json.optJSONObject("client_info"));
        return new Moment(id, name, picture, images, createdAt, fullPath, place, author, album, publishedAt, clientInfo);
    }

    @Override
    public final String getFullPath() {
        return fullPath;
    }

    @Override
    public final String getDisplayId() {
        return id;
    }

    @Override
    public final String getPicture() {
        return picture;
    }

    @Override
    public final void setFullPath(String fullPath_) {
        this.fullPath = fullPath_;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here must match the Parcel constructor exactly, since a Parcel holds no
     * field names.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.picture);
        dest.writeParcelable(this.images, flags);
        dest.writeLong(this.createdAt);
        dest.writeString(this.fullPath);
        dest.writeParcelable(this.place, flags);
        dest.writeParcelable(this.author, flags);
        dest.writeParcelable(this.album, flags);
        dest.writeLong(this.publishedAt);
        dest.writeParcelable(this.clientInfo, flags);
    }

    private Moment(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.picture = in.readString();
        this.images = in.readParcelable(ImageSet.class.getClassLoader());
        this.createdAt = in.readLong();
        this.fullPath = in.readString();
        this.place = in.readParcelable(PlaceRef.class.getClassLoader());
        this.author = in.readParcelable(UserBrief.class.getClassLoader());
        this.album = in.readParcelable(Album.class.getClassLoader());
        this.publishedAt = in.readLong();
        this.clientInfo = in.readParcelable(DeviceInfo.class.getClassLoader());
    }

    public static final Parcelable.Creator<Moment> CREATOR = new Parcelable.Creator<Moment>() {
        @Override
        public final Moment createFromParcel(Parcel source) {
            return new Moment(source);
        }

        @Override
        public final Moment[] newArray(int size) {
            return new Moment[size];
        }
    };

}
