/*
 * Represents a message with a sender, a recipient, a privacy flag and a reply count. It is
 * converted from and to JSON and passed between components as a Parcelable. fromJson and toJson
 * use the same keys, so a message read from JSON can be written back and read again. Here replyTo
 * is a plain string, whereas GuestbookEntry holds the replied-to message as a full Message2.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public final class Message2 extends Identifiable implements Parcelable {
    public String id;
    public String title;
    public boolean isPrivate;
    public String content;
    public UserBrief sender;
    public UserBrief recipient;
    public String replyTo;
    public long createdAt;
    public int replyCount;

    public Message2(String id, String title, boolean isPrivate, String content, UserBrief sender, UserBrief recipient, String replyTo, long createdAt, int replyCount) {
        this.id = id;
        this.title = title;
        this.isPrivate = isPrivate;
        this.content = content;
        this.sender = sender;
        this.recipient = recipient;
        this.replyTo = replyTo;
        this.createdAt = createdAt;
        this.replyCount = replyCount;
    }

    /**
     * The message id doubles as its display id.
     */
    @Override
    public final String getDisplayId() {
        return this.id;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    /**
     * The field order here must match the Parcel constructor. sender and recipient go through
     * writeParcelable, which records the class name so they can be rebuilt on the reading side.
     */
    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.title);
        dest.writeInt(this.isPrivate ? 1 : 0);
        dest.writeString(this.content);
        dest.writeParcelable(this.sender, flags);
        dest.writeParcelable(this.recipient, flags);
        dest.writeString(this.replyTo);
        dest.writeLong(this.createdAt);
        dest.writeInt(this.replyCount);
    }

    /**
     * Returns null only for a null object. Missing keys fall back to the org.json defaults: empty
     * strings for id, title, content and reply_to, false for private, and 0 for created_at and
     * reply_count.
     */
    public static final Message2 fromJson(final JSONObject json) {
        final Message2 msg;
        if (json == null) {
            msg = null;
        } else {
            String id = json.optString("id");
            String title = json.optString("title");
            boolean isPrivate = json.optBoolean("private");
            String content = json.optString("content");
            UserBrief sender = UserBrief.fromJson(json.optJSONObject("sender"));
            UserBrief recipient = UserBrief.fromJson(json.optJSONObject("recipient"));
            String replyTo = json.optString("reply_to");
            long createdAt = json.optLong("created_at");
            int replyCount = json.optInt("reply_count");

            msg = new Message2(id, title, isPrivate, content, sender, recipient, replyTo, createdAt, replyCount);
        }
        return msg;
    }

    /**
     * sender and recipient are left out when null rather than written as null. A JSONException is
     * printed, and the method then returns null instead of a partly built object.
     */
    public final JSONObject toJson() {
        final JSONObject json;
        try {
            json = new JSONObject();
            json.put("id", this.id);
            json.put("title", this.title);
            json.put("private", this.isPrivate);
            json.put("content", this.content);
            if (this.sender != null) {
                json.put("sender", this.sender.toJson());
            }
            if (this.recipient != null) {
                json.put("recipient", this.recipient.toJson());
            }
            json.put("reply_to", this.replyTo);
            json.put("created_at", this.createdAt);
            json.put("reply_count", replyCount);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Reads sender and recipient with the UserBrief class loader so the parcel can find their
     * creator; the read order mirrors writeToParcel.
     */
    private Message2(Parcel in) {
        this.id = in.readString();
        this.title = in.readString();
        this.isPrivate = (in.readInt() == 1) ? true : false;
        this.content = in.readString();
        this.sender = in.readParcelable(UserBrief.class.getClassLoader());
        this.recipient = in.readParcelable(UserBrief.class.getClassLoader());
        this.replyTo = in.readString();
        this.createdAt = in.readLong();
        this.replyCount = in.readInt();
    }

    public static final Parcelable.Creator<Message2> CREATOR = new Parcelable.Creator<Message2>() {
        public Message2 createFromParcel(Parcel in) {
            return new Message2(in);
        }

        public Message2[] newArray(int size) {
            return new Message2[size];
        }
    };
}
