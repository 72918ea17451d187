/*
 * Represents one comment parsed from a JSON object, with the author reduced to an id string and a
 * name string and an optional id of the comment it replies to. As a Timestamped it reports its id
 * and createdAt through getDisplayId and getTimestamp. It is also Parcelable: writeToParcel and
 * the private Parcel constructor handle the seven fields in the same order.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public final class Comment2 extends Timestamped implements Parcelable {
    public String id;
    public String authorId;
    public String authorName;
    public String content;
    public String replyTo;
    public long createdAt;
    public int replyCount = 0;

    public Comment2(String id, String authorId, String authorName, String content, String replyTo,
                    long createdAt, int replyCount) {
        this.id = id;
        this.authorId = authorId;
        this.authorName = authorName;
        this.content = content;
        this.replyTo = replyTo;
        this.createdAt = createdAt;
        this.replyCount = replyCount;
    }

    /**
     * Returns null only for a null argument. Missing keys become empty strings from optString and
     * zero from optLong and optInt, so an empty JSON object still yields a Comment2.
     */
    public static final Comment2 fromJson(final JSONObject json) {
        if (json == null) {
            return null;
        }

        final String id = json.optString("id");
        JSONObject author = json.optJSONObject("author");
        String authorId = null;
        String authorName = null;
        // Without an author object both author fields stay null rather than empty.
        if (author != null) {
            authorId = author.optString("id");
            authorName = author.optString("name");
        }
        String content = json.optString("content");
        long createdAt = json.optLong("created_at");
        String replyTo = null;
        // isNull is true both for an absent key and for a JSON null, so either case leaves replyTo
        // as Java null instead of a string produced by optString.
        if (!json.isNull("reply_to")) {
            replyTo = json.optString("reply_to");
        }
        int replyCount = json.optInt("reply_count");
        return new Comment2(id, authorId, authorName, content, replyTo, createdAt, replyCount);
    }

    @Override
    public String getDisplayId() {
        return id;
    }

    @Override
    public long getTimestamp() {
        return createdAt;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel data, int flag) {
        data.writeString(id);
        data.writeString(authorId);
        data.writeString(authorName);
        data.writeString(content);
        data.writeString(replyTo);
        data.writeLong(createdAt);
        data.writeInt(replyCount);
    }

    /**
     * Reads fields in the order writeToParcel writes them; strings that were written as null come
     * back null.
     */
    private Comment2(Parcel data) {
        id = data.readString();
        authorId = data.readString();
        authorName = data.readString();
        content = data.readString();
        replyTo = data.readString();
        createdAt = data.readLong();
        replyCount = data.readInt();
    }

    public static final Creator<Comment2> CREATOR = new Creator<Comment2>() {
        @Override
        public Comment2 createFromParcel(Parcel source) {
            return new Comment2(source);
        }

        @Override
        public Comment2[] newArray(int size) {
            return new Comment2[size];
        }
    };
}
