/*
 * A FeedPayload photo that carries its author, picture, place, image set and client info. It is
 * built from JSON or a Parcel and exposed through Pictured, with its own id as the display id.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public final class Photo extends FeedPayload implements Parcelable, Pictured {

    public UserBrief author;
    public String picture;
    public PlaceRef place;
    public ImageSet images;
    public DeviceInfo clientInfo;

    private Photo(String id, String name, long createdAt, UserBrief author, String picture, PlaceRef place, ImageSet images, DeviceInfo clientInfo) {
        super(id, name, createdAt);
        this.author = author;
        this.picture = picture;
        this.place = place;
        this.images = images;
        this.clientInfo = clientInfo;
    }

    /**
     * Neither fromJson nor the Parcel code sets this field, so it is null after either and is
     * filled only through setFullPath.
     */
    private String fullPath;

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
    public final void setFullPath(String path) {
        fullPath = path;
    }

    /**
     * A missing nested object comes back from optJSONObject as null and is passed on as null to
     * the nested fromJson; missing strings become empty and a missing createdAt becomes 0.
     */
    public static final Photo fromJson(JSONObject json) {
        if (json == null)
            return null;

        String id = json.optString("id");
        String name = json.optString("name");
        long createdAt = json.optLong("created_at");
        UserBrief author = UserBrief.fromJson(json.optJSONObject("author"));
        String picture = json.optString("picture");
        PlaceRef placeRef = PlaceRef.fromJson(json.optJSONObject("place"));
        ImageSet images = ImageSet.fromJson(json.optJSONObject("images"));
        DeviceInfo clientInfo = DeviceInfo.fromJson(json.optJSONObject("client_info"));

        return new Photo(id, name, createdAt, author, picture, placeRef, images, clientInfo);
    }

    public static final Parcelable.Creator<Photo> CREATOR = new Parcelable.Creator<Photo>() {
        public Photo createFromParcel(Parcel in) {
            return new Photo(in);
        }

        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };

    @Override
    public final int describeContents() {
        return 0;
    }

    /**
     * FeedPayload's fields come first, then the five fields below in an order the Parcel
     * constructor mirrors; each nested object is written with its class name so readParcelable can
     * rebuild it.
     */
    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(author, flags);
        dest.writeString(picture);
        dest.writeParcelable(place, flags);
        dest.writeParcelable(images, flags);
        dest.writeParcelable(clientInfo, flags);
    }

    protected Photo(Parcel in) {
        super(in);
        author = in.readParcelable(UserBrief.class.getClassLoader());
        picture = in.readString();
        place = in.readParcelable(PlaceRef.class.getClassLoader());
        images = in.readParcelable(ImageSet.class.getClassLoader());
        clientInfo = in.readParcelable(DeviceInfo.class.getClassLoader());
    }
}
