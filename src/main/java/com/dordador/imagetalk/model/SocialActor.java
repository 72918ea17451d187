/*
 * Builds a Comment subtype for a person found through an external source, keeping the source type
 * and the name from that source. fromJson9 accepts only the three types listed beside the type
 * field and needs a nested actor object; otherwise it returns null. Parcel support writes the
 * Comment part first, then type and sourceName.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public final class SocialActor extends Comment {
    public String type;             // mobile_contact, tencent, sina
    public String sourceName;
    public Integer relationship;

    private SocialActor(String id, String name, long createdAt, String type, String sourceName) {
        super(id, name, createdAt, null);

        this.type = type;
        this.sourceName = sourceName;
    }

    /**
     * Example: type sina, created_at 5 and actor with id a and name b yield an actor with id a,
     * name b and an empty sourceName. Type weibo or a missing actor object yields null. created_at
     * comes from the outer object, not from the actor.
     */
    public static final SocialActor fromJson9(final JSONObject json) {
        if (json == null) {
            return null;
        }

        SocialActor actor = null;
        final String type = json.optString("type");
        // equals is called on the literals, so an absent type, which optString turns into an empty
        // string, just fails the check.
        final boolean validType = "mobile_contact".equals(type) ||
                "tencent".equals(type) || "sina".equals(type);
        if (validType) {
            final long createdAt = json.optLong("created_at");
            final JSONObject actorJson = json.optJSONObject("actor");
            if (actorJson != null) {
                final String id = actorJson.optString("id");
                final String name = actorJson.optString("name");
                final String sourceName =
                        actorJson.optString("source_name");
                actor = new SocialActor(id, name, createdAt, type, sourceName);
            }
        }
        return actor;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel data, int flag) {
        // relationship is not parceled, so it is null after unparceling.
        super.writeToParcel(data, flag);

        data.writeString(type);
        data.writeString(sourceName);
    }

    protected SocialActor(Parcel in) {
        super(in);

        type = in.readString();
        sourceName = in.readString();
    }

    public static final Parcelable.Creator<SocialActor> CREATOR = new Parcelable.Creator<SocialActor>() {
        @Override
        public SocialActor createFromParcel(Parcel source) {
            return new SocialActor(source);
        }

        @Override
        public SocialActor[] newArray(int size) {
            return new SocialActor[size];
        }
    };
}
