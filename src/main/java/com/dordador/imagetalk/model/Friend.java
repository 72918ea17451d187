/*
 * A UserBrief extended with the time the friendship began and the friend's last activity time,
 * converted to and from JSON using the same keys.
 */
package com.dordador.imagetalk.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class Friend extends UserBrief {

    public long friendshipCreatedAt;
    public long lastActivity;

    private Friend(String id, String name, String portraitUrl, String portraitFullPath, long friendshipCreatedAt,
                  long lastActivity) {
        super(id, name, portraitUrl, portraitFullPath);
        this.friendshipCreatedAt = friendshipCreatedAt;
        this.lastActivity = lastActivity;
    }

    @Override
    public final JSONObject toJson() {
        JSONObject j = null;
        try {
            j = new JSONObject();
            j.put("id", id);
            j.put("name", name);
            j.put("portrait_url", portraitUrl);
            j.put("portrait_fullpath", portraitFullPath);
            j.put("friendship_created_at", friendshipCreatedAt);
            j.put("last_activity", lastActivity);
        } catch (JSONException e) {
            e.printStackTrace();
            j = null;
        }
        return j;
    }

    /**
     * Rejects only null input: missing strings become empty and missing times become 0.
     */
    public static Friend fromJson(JSONObject json) {
        if (json == null)
            return null;

        String id = json.optString("id");
        String name = json.optString("name");
        String portraitUrl = json.optString("portrait_url");
        String portraitFullPath = json.optString("portrait_fullpath");
        long friendshipCreatedAt = json.optLong("friendship_created_at");
        long lastActivity = json.optLong("last_activity");

        return new Friend(id, name, portraitUrl, portraitFullPath, friendshipCreatedAt, lastActivity);
    }

    @Override
    public final String toString() {
        return name;
    }
}
