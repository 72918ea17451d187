/*
 * Builds a friend suggestion from one entry of a suggestion reply. The constructor is private, so
 * fromJson is the only way to create one, and it rejects entries that lack an id. getDisplayId
 * hands that id to code that works with Identifiable values.
 */
package com.dordador.imagetalk.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * A user suggested as a friend, with where the suggestion comes from (source "mobile", "sina",
 * "tencent" or "common") and, for a mobile contact, the contact's name.
 */
public final class SuggestedFriend extends Identifiable {
    public String id;
    public String name;
    public String source;
    public String contact;

    private SuggestedFriend(String id, String name, String source, String contact) {
        this.id = id;
        this.name = name;
        this.source = source;
        this.contact = contact;
    }

    @Override
    public final String getDisplayId() {
        return id;
    }

    /**
     * Returns null for null input and for an entry without id.
     */
    public static final SuggestedFriend fromJson(JSONObject json) {
        if (json == null)
            return null;

        // optString gives "" for a missing key, so isEmpty treats a missing id and an empty id
        // alike; name, source and contact default to "" rather than null.
        String id = json.optString("id");
        if (TextUtils.isEmpty(id))
            return null;
        String name = json.optString("name");
        String source = json.optString("source");
        String contact = json.optString("contact");

        return new SuggestedFriend(id, name, source, contact);
    }
}
