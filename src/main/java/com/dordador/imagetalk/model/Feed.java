/*
 * Models one feed entry: a picture with its author, image set, visitors, likers, comments and
 * client device info. fromJson builds an entry from a server JSON object. writeToParcel and the
 * private Parcel constructor move it between Android components, and both must list the fields in
 * the same order. Through the Pictured methods it exposes its id, picture and full path, and
 * setFullPath can replace the full path after construction.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Feed implements Parcelable, Pictured{
    public static final Parcelable.Creator<Feed> CREATOR =
            new Parcelable.Creator<Feed>(){
        @Override
        public final Feed createFromParcel(Parcel in){
            return new Feed(in);
        }

        @Override
        public final Feed[] newArray(int size){
            return new Feed[size];
        }
    };

    public String id;
    public String picture;
    public String fullpath;
    public long updatedAt;
    public long createdAt;
    /**
     * Taken from the count field of the visitors object, not from the list size, so it can be
     * larger than the number of visitors actually loaded.
     */
    public int visitorCount;
    public ArrayList<ProfileVisitor> visitors;
    public int likerCount;
    public ArrayList<UserBrief> likers;
    public boolean liked;
    public ArrayList<Comment2> comments;
    public UserBrief author;
    public ImageSet images;
    public DeviceInfo clientInfo;

    /**
     * Leaves every field at its default value; fromJson fills the fields in directly afterwards.
     */
    public Feed(){
    }

    @Override
    public final int describeContents(){
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags){
        out.writeString(id);
        out.writeString(picture);
        out.writeString(fullpath);
        out.writeLong(updatedAt);
        out.writeLong(createdAt);

        out.writeInt(visitorCount);
        out.writeInt(likerCount);
        // The flag travels as the int 1 or 0, and the Parcel constructor restores it by comparing
        // with 1.
        out.writeInt(liked ? 1 : 0);

        out.writeParcelable(author, flags);
        out.writeParcelable(images, flags);

        out.writeTypedList(visitors);
        out.writeTypedList(likers);
        out.writeTypedList(comments);

        out.writeParcelable(clientInfo, flags);
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them. A single mismatch would shift
     * every value read after it.
     */
    private Feed(Parcel in){
        id = in.readString();
        picture = in.readString();
        fullpath = in.readString();
        updatedAt = in.readLong();
        createdAt = in.readLong();

        visitorCount = in.readInt();
        likerCount = in.readInt();
        liked = in.readInt() == 1;

        author = (UserBrief)in.readParcelable(UserBrief.class.getClassLoader());
        images = (ImageSet)in.readParcelable(ImageSet.class.getClassLoader());

        visitors = in.createTypedArrayList(ProfileVisitor.CREATOR);
        likers = in.createTypedArrayList(UserBrief.CREATOR);
        comments = in.createTypedArrayList(Comment2.CREATOR);
        clientInfo = (DeviceInfo)in.readParcelable(DeviceInfo.class.getClassLoader());
    }

    @Override
    public final String getDisplayId(){
        return id;
    }

    @Override
    public final String getFullPath(){
        return fullpath;
    }

    @Override
    public final String getPicture(){
        return picture;
    }

    @Override
    public final void setFullPath(String fullPath){
        fullpath = fullPath;
    }

    /**
     * Returns the small image of the set, or null when no image set is present.
     */
    public final Pictured getImageAuthor(){
        return images == null ? null : images.small;
    }

    /**
     * Returns null only for a null source. Missing keys fall back to the org.json opt defaults
     * (empty string, 0, false), so even an empty object produces a feed.
     */
    public static Feed fromJson(JSONObject src){
        Feed feed = null;

        if(src != null){
            feed = new Feed();
            feed.id = src.optString("id");
            feed.picture = src.optString("picture");
            feed.updatedAt = src.optLong("updated_at");
            feed.createdAt = src.optLong("created_at");
            feed.liked = src.optBoolean("liked");

            // The list is created before the check, so feed.visitors is never null. With no
            // visitors object, the list stays empty and visitorCount stays 0.
            ArrayList<ProfileVisitor> visitors = new ArrayList<ProfileVisitor>();
            JSONObject visitorObj = src.optJSONObject("visitors");
            if(visitorObj != null){
                feed.visitorCount = visitorObj.optInt("count");
                JSONArray dataArray = visitorObj.optJSONArray("data");
                if(dataArray != null && dataArray.length() > 0){
                    ProfileVisitor visitor = null;
                    for(int i = 0; i < dataArray.length(); i++){
                        // Entries that are not objects, or that the parser rejects, come back as
                        // null and are skipped. The list can therefore be shorter than the array.
                        visitor = ProfileVisitor.fromJson7(dataArray.optJSONObject(i));
                        if(visitor != null){
                            visitors.add(visitor);
                        }
                    }
                }
            }
            feed.visitors = visitors;

            // Likers are parsed the same way as visitors: the count comes from the object, null
            // entries are dropped, and the list is empty when the key is absent.
            JSONObject likerObj = src.optJSONObject("likers");
            ArrayList<UserBrief> likers = new ArrayList<UserBrief>();
            if(likerObj != null){
                feed.likerCount = likerObj.optInt("count");
                JSONArray dataArray = likerObj.optJSONArray("data");
                if(dataArray != null && dataArray.length() > 0){
                    UserBrief liker = null;
                    for(int i = 0; i < dataArray.length(); i++){
                        liker = UserBrief.fromJson(dataArray.optJSONObject(i));
                        if(liker != null){
                            likers.add(liker);
                        }
                    }
                }
            }
            feed.likers = likers;
            feed.author = UserBrief.fromJson(src.optJSONObject("author"));
            // A plain string field, so it becomes an empty string rather than null when the key is
            // absent.
            feed.fullpath = src.optString("fullpath");
            feed.images = ImageSet.fromJson(src.optJSONObject("images"));
            feed.clientInfo = DeviceInfo.fromJson(src.optJSONObject("client_info"));
        }
        return feed;
    }
}
