/*
 * Models a text post with its author, comments, place and client device info. fromJson builds a
 * post from a server object and discards any post whose content is empty. writeToParcel and the
 * private Parcel constructor move a post between components with the fields in one fixed order.
 * getDisplayId exposes the post id to code that works with Identifiable.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Post3 extends Identifiable implements Parcelable {
    public static final Parcelable.Creator<Post3> CREATOR =
            new Parcelable.Creator<Post3>(){
        @Override
        public final Post3 createFromParcel(Parcel in){
            return new Post3(in);
        }

        @Override
        public final Post3[] newArray(int size){
            return new Post3[size];
        }
    };

    public String id;
    public String content;
    public UserBrief author;
    public long updatedAt;
    public long createdAt;
    public ArrayList<Comment2> comments;
    /**
     * Comes from the count field of the comments object, independent of how many comments were
     * parsed into the list.
     */
    public int commentCount;
    public PlaceRef place;
    public DeviceInfo clientInfo;

    public Post3(){
    }

    @Override
    public final int describeContents(){
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags){
        out.writeString(id);
        out.writeString(content);
        out.writeParcelable(author, flags);
        out.writeLong(updatedAt);
        out.writeLong(createdAt);
        out.writeTypedList(comments);
        out.writeInt(commentCount);
        out.writeParcelable(place, flags);
        out.writeParcelable(clientInfo, flags);
    }

    /**
     * Must read in exactly the order writeToParcel writes: id, content, author, the two
     * timestamps, comments, count, place, client info.
     */
    private Post3(Parcel in){
        id= in.readString();
        content = in.readString();
        author = in.readParcelable(UserBrief.class.getClassLoader());
        updatedAt = in.readLong();
        createdAt = in.readLong();
        comments = in.createTypedArrayList(Comment2.CREATOR);
        commentCount = in.readInt();
        place = in.readParcelable(PlaceRef.class.getClassLoader());
        clientInfo = in.readParcelable(DeviceInfo.class.getClassLoader());
    }

    public static final Post3 fromJson(JSONObject src){
        if(src == null){
            return null;
        }

        Post3 post = new Post3();
        post.id = src.optString("id");
        post.createdAt = src.optLong("created_at");
        post.updatedAt = src.optLong("updated_at");
        post.content = src.optString("content");

        // Always a list, and empty when the comments object or its data array is absent.
        ArrayList<Comment2> comments = new ArrayList<Comment2>();
        JSONObject comment = src.optJSONObject("comments");
        if(comment != null){
            post.commentCount = comment.optInt("count");
            JSONArray dataArray = comment.optJSONArray("data");
            if(dataArray != null && dataArray.length() > 0){
                for(int i = 0; i < dataArray.length(); i++){
                    // Entries that fail to parse come back as null and are dropped, so
                    // comments.size() can be smaller than the array length.
                    Comment2 comment2 = Comment2.fromJson(dataArray.optJSONObject(i));
                    if(comment2 != null){
                        comments.add(comment2);
                    }
                }
            }
        }

        post.comments = comments;
        post.author = UserBrief.fromJson(src.optJSONObject("author"));
        post.place = PlaceRef.fromJson(src.optJSONObject("place"));
        post.clientInfo = DeviceInfo.fromJson(src.optJSONObject("client_info"));
        // The post is fully parsed before this check. Missing or empty content still returns null,
        // even when id and author are present.
        if(TextUtils.isEmpty(post.content)){
            post = null;
        }

        return post;
    }

    @Override
    public final String getDisplayId(){
        return id;
    }
}
