/*
 * Turns a guestbook record from JSON into an Item subclass that also carries a recipient and an
 * optional replied-to message, and writes it back out with the same keys. fromJson3 reads the
 * author from "sender" and toJson writes it back under that key, so a round trip keeps the field
 * names stable.
 */
package com.dordador.imagetalk.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class GuestbookEntry extends Item {
    public UserBrief recipient;
    public Message2 replyTo;

    private GuestbookEntry(String id, String name, String type, long createdAt, UserBrief author, String content, UserBrief recipient, Message2 replyTo) {
        super(id, name, type, createdAt, author, content);
        this.recipient = recipient;
        this.replyTo = replyTo;
    }

    /**
     * Returns null for a null object and for any type other than "gb_message" or "gb_reply". For
     * example, {"type":"comment"} yields null. A missing id, name or content becomes an empty
     * string, and a missing created_at becomes 0.
     */
    public static GuestbookEntry fromJson3(final JSONObject json) {
        final GuestbookEntry ge;
        if (json == null) {
            ge = null;
        } else {
            String id = json.optString("id");
            String name = json.optString("name");
            String type = json.optString("type");
            final boolean isFollowing = ("gb_message".equals(type) || "gb_reply".equals(type));
            if (!isFollowing) {
                ge = null;
            } else {
                long createdAt = json.optLong("created_at");
                UserBrief author = UserBrief.fromJson(json.optJSONObject("sender"));
                String content = json.optString("content");
                UserBrief recipient = UserBrief.fromJson(json.optJSONObject("recipient"));
                Message2 replyTo = Message2.fromJson(json.optJSONObject("reply_to"));

                ge = new GuestbookEntry(id, name, type, createdAt, author, content, recipient, replyTo);
            }
        }
        return ge;
    }

    /**
     * An absent author, recipient or replyTo is left out of the output rather than written as
     * null. A JSONException is printed and makes the whole result null.
     */
    @Override
    public final JSONObject toJson() {
        final JSONObject json;
        try {
            json = new JSONObject();

            json.put("id", this.id);
            json.put("name", this.name);
            json.put("type", this.type);

            json.put("created_at", this.createdAt);

            if (this.author != null) {
                json.put("sender", this.author.toJson());
            }

            json.put("content", this.content);

            if (this.recipient != null) {
                json.put("recipient", this.recipient.toJson());
            }

            if (this.replyTo != null) {
                json.put("reply_to", this.replyTo.toJson());
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return json;
    }
}
