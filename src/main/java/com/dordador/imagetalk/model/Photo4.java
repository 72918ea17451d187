/*
 * Represents a single photo with its author, image set, picture string and a full path that exists
 * only on the client. fromJson rejects objects without an id. toJson writes every field except the
 * full path, while the Parcel pair carries all fields, including the full path. Pictured callers
 * read the id and picture and can store a full path through setFullPath.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class Photo4 extends BaseEntity implements Pictured
{
    public static final Parcelable.Creator<Photo4> CREATOR = new Parcelable.Creator<Photo4>() {
        @Override
        public final Photo4 createFromParcel(Parcel in) {
            return new Photo4(in);
        }

        @Override
        public final Photo4[] newArray(int size) {
            return new Photo4[size];
        }
    };
    public UserBrief author;
    /**
     * Holds the full path set through setFullPath. It is parcelled but never written to or read
     * from JSON, so it is lost on a JSON round trip.
     */
    private String extra;
    public String picture;
    public ImageSet images;

    private Photo4(String id, String name, long createdAt,
            UserBrief author, String picture, ImageSet images)
    {
        super(id, name, createdAt);
        this.author = author;
        this.picture = picture;
        this.images = images;
    }

    /**
     * Reads author, picture, images and then the full path, mirroring writeToParcel after the
     * parent's fields.
     */
    protected Photo4(Parcel in)
    {
        super(in);
        author = ((UserBrief)in.readParcelable(UserBrief.class.getClassLoader()));
        picture = in.readString();
        images = ((ImageSet)in.readParcelable(ImageSet.class.getClassLoader()));
        extra = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(author, flags);
        dest.writeString(picture);
        dest.writeParcelable(images, flags);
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
     * Author and images are written only when they are present. Any JSONException makes the method
     * return null instead of a partial object.
     */
    @Override
    public final JSONObject toJson(){
        JSONObject obj;
        try{
            obj = new JSONObject();
            obj.put("id", this.id);
            obj.put("name", this.name);
            obj.put("created_at", this.createdAt);
            if(author != null){
                obj.put("author", author.toJson());
            }
            if(images != null){
                obj.put("images", images.toJson());
            }
            obj.put("picture", picture);
        }catch(JSONException e){
            e.printStackTrace();
            obj = null;
        }
        return obj;
    }

    /**
     * Returns null for a null source or a missing or empty id. The other keys are optional and
     * fall back to org.json defaults or to whatever the nested parsers return.
     */
    public static final Photo4 fromJson(JSONObject src){
        Photo4 photo = null;

        if(src != null){
            String photoId = src.optString("id");
            if(!TextUtils.isEmpty(photoId )){
                String photoName = src.optString("name");
                long createdAt = src.optLong("created_at");
                UserBrief author = UserBrief.fromJson(src.optJSONObject("author"));
                ImageSet images = ImageSet.fromJson(src.optJSONObject("images"));
                String picture = src.optString("picture");
                photo = new Photo4(photoId, photoName, createdAt, author, picture, images);
            }
        }
        return photo;
    }

}
