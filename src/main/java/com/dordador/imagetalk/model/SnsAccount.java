/*
 * Represents a linked social network account: an id, a status, an optional UserBrief profile, and
 * avatar and name fields. Picture, full path and display id come from the profile when there is
 * one and fall back to the account's own fields otherwise. fromJson picks a concrete subclass from
 * the type, and toJson and the parcel methods write the same fields back.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class SnsAccount extends Identifiable implements Parcelable, Pictured {
    public static final Parcelable.Creator<SnsAccount> CREATOR = new Creator<SnsAccount>() {
        @Override
        public SnsAccount createFromParcel(Parcel source) {
            return new SnsAccount(source);
        }
        @Override
        public SnsAccount[] newArray(int size) {
            return new SnsAccount[size];
        }
    };

    public String id;
    public int status;
    public UserBrief profile;

    public String type;

    public String avatar;
    public String avatarFullpath;
    public String userName;
    public String screenName;
    public Integer extraId = null;

    public SnsAccount(String id, int status, UserBrief profile) {
        this.id = id;
        this.status = status;
        this.profile = profile;
    }

    @Override
    public final String getPicture() {
        return this.profile == null ? this.avatar : this.profile.getPicture();
    }

    /**
     * setFullPath and getFullPath follow the same profile-first rule as getPicture. A path set
     * while profile is non-null is therefore stored in the profile, and avatarFullpath is left
     * unchanged.
     */
    @Override
    public final void setFullPath(String fullPath) {
        if (this.profile != null) {
            this.profile.setFullPath(fullPath);
        } else {
            this.avatarFullpath = fullPath;
        }
    }

    @Override
    public final String getFullPath() {
        return this.profile == null ? this.avatarFullpath : this.profile.getFullPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Subclasses call this through super, so it defines the whole parcel format for every account.
     * The order must match the protected Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.userName);
        dest.writeString(this.screenName);
        dest.writeInt(this.status);
        dest.writeString(this.avatar);
        dest.writeString(this.avatarFullpath);
        dest.writeParcelable(this.profile, flags);
        dest.writeString(this.type);
    }

    /**
     * This constructor is protected so SinaAccount and TencentAccount can reuse it from their own
     * creators. profile is read with the UserBrief class loader.
     */
    protected SnsAccount(Parcel in) {
        this.id = in.readString();
        this.userName = in.readString();
        this.screenName = in.readString();
        this.status = in.readInt();
        this.avatar = in.readString();
        this.avatarFullpath = in.readString();
        this.profile = in.readParcelable(UserBrief.class.getClassLoader());
        this.type = in.readString();
    }

    /**
     * Without a profile the raw id is used; both subclasses override this to add a prefix.
     */
    @Override
    public String getDisplayId() {
        return this.profile == null ? this.id : this.profile.getDisplayId();
    }

    /**
     * Returns null for a null object and for any type other than "sina" or "tencent", so this
     * method never produces a plain SnsAccount. Fields not taken by the constructor are assigned
     * afterwards on the returned subclass instance.
     */
    public static SnsAccount fromJson(final JSONObject json) {
        SnsAccount sa = null;
        if (json != null) {
            String id = json.optString("id");
            String type = json.optString("type");
            int status = json.optInt("status");
            UserBrief profile = UserBrief.fromJson(json.optJSONObject("profile"));
            String avatar = json.optString("avatar");
            String avatarFullpath = json.optString("avatar_fullpath");
            String userName = json.optString("sns_user_name");
            String screenName = json.optString("sns_screen_name");
            if ("sina".equals(type)) {
                sa = new SinaAccount(id, status, profile);
                sa.type = type;
                sa.avatar = avatar;
                sa.avatarFullpath = avatarFullpath;
                sa.userName = userName;
                sa.screenName = screenName;
            } else if ("tencent".equals(type)) {
                sa = new TencentAccount(id, status, profile);
                sa.type = type;
                sa.avatar = avatar;
                sa.avatarFullpath = avatarFullpath;
                sa.userName = userName;
                sa.screenName = screenName;
            }
        }
        return sa;
    }

    /**
     * A null profile is left out. A JSONException is printed and null is returned.
     */
    public final JSONObject toJson() {
        JSONObject json;
        try {
            json = new JSONObject();
            json.put("id", this.id);
            json.put("type", this.type);
            json.put("status", this.status);
            if (this.profile != null) {
                json.put("profile", this.profile.toJson());
            }
            json.put("avatar", this.avatar);
            json.put("avatar_fullpath", this.avatarFullpath);
            json.put("sns_user_name", this.userName);
            json.put("sns_screen_name", this.screenName);
        } catch (JSONException e) {
            e.printStackTrace();
            json = null;
        }
        return json;
    }

}
