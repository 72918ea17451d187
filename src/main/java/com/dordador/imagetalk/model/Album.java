/*
 * Holds an album's metadata, parsed from JSON or a Parcel, and exposes its picture through
 * Pictured, using the cover photo id as the display id when one is set. ORDER sorts albums by
 * type, with default first, then avatar, then generic, and by creation time within a type.
 * fromJson returns null for any type outside those three, which keeps the comparator working on
 * known types.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Comparator;

import org.json.JSONObject;

public class Album implements Parcelable, Pictured {

    public static final AlbumComparator ORDER = new AlbumComparator();

    /**
     * Raw Comparator over Albums: different types rank default < avatar < generic, so
     * default(created 5), generic(1) and avatar(3) sort to default, avatar, generic. Type pairs
     * outside those three compare as equal, and the first album's type must be non-null because
     * equals is called on it.
     */
    public static final class AlbumComparator implements Comparator {
        @Override
        public final int compare(Object o1, Object o2) {
            Album alb1 = (Album) o1;
            Album alb2 = (Album) o2;
            // For the same type, albums sort by ascending createdAt; explicit comparisons avoid
            // the overflow that subtracting two longs could cause.
            if (alb1.type.equals(alb2.type)) {
                if (alb1.createdAt < alb2.createdAt) {
                    return -1;
                } else if (alb1.createdAt > alb2.createdAt) {
                    return 1;
                } else {
                    return 0;
                }
            } else {
                if (("default".equals(alb1.type)
                        && ("generic".equals(alb2.type) || "avatar"
                        .equals(alb2.type)))
                        || ("avatar".equals(alb1.type) && "generic"
                        .equals(alb2.type))) {
                    return -1;
                }

                if ("avatar".equals(alb1.type) && "default".equals(alb2.type)) {
                    return 1;
                }

                if ("generic".equals(alb1.type)
                        && ("avatar".equals(alb2.type) || "default".equals(alb2.type))) {
                    return 1;
                }
            }
            return 0;
        }
    }

    /**
     * Unlike the other fields it is private, and it is read and set only through the Pictured
     * methods.
     */
    private String fullPath;

    public String id;
    public UserBrief owner;
    public String name;
    public String description;
    public int photoCount;
    public long createdAt;
    public long updatedAt;
    public String picture;
    public String type;
    public String coverPhotoId;
    public String privacy;

    public Album(String id, UserBrief owner, String name, String description, int photoCount, long createdAt, long updatedAt, String picture,
                 String fullPath, String type, String coverPhotoId, String privacy) {
        this.id = id;
        this.owner = owner;
        this.name = name;
        this.description = description;
        this.photoCount = photoCount;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.picture = picture;
        this.fullPath = fullPath;
        this.type = type;
        this.coverPhotoId = coverPhotoId;
        this.privacy = privacy;
    }

    @Override
    public final String getFullPath() {
        return fullPath;
    }

    @Override
    public final String getDisplayId() {
        // Falls back to the album id when the cover photo id is null or empty; for example, a
        // cover id of "" yields the album id.
        return TextUtils.isEmpty(coverPhotoId) ? id : coverPhotoId;
    }

    @Override
    public final String getPicture() {
        return picture;
    }

    @Override
    public final void setFullPath(String path) {
        fullPath = path;
    }

    public static final Parcelable.Creator<Album> CREATOR = new Parcelable.Creator<Album>() {
        public Album createFromParcel(Parcel in) {
            return new Album(in);
        }

        public Album[] newArray(int size) {
            return new Album[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    /**
     * The field order here must match the private Parcel constructor exactly, because Parcel
     * values are read back by position.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fullPath);
        dest.writeString(id);
        dest.writeParcelable(owner, flags);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeInt(photoCount);
        dest.writeLong(createdAt);
        dest.writeLong(updatedAt);
        dest.writeString(picture);
        dest.writeString(type);
        dest.writeString(coverPhotoId);
        dest.writeString(privacy);
    }

    private Album(Parcel in) {
        fullPath = in.readString();
        id = in.readString();
        // UserBrief's class loader is passed so that the nested parcelable's class can be
        // resolved.
        owner = in.readParcelable(UserBrief.class.getClassLoader());
        name = in.readString();
        description = in.readString();
        photoCount = in.readInt();
        createdAt = in.readLong();
        updatedAt = in.readLong();
        picture = in.readString();
        type = in.readString();
        coverPhotoId = in.readString();
        privacy = in.readString();
    }

    /**
     * optString gives an empty string and optInt and optLong give 0 for missing keys, so only the
     * type is validated; a missing owner object passes null to UserBrief.fromJson.
     */
    public static Album fromJson(JSONObject j) {
        if (j == null)
            return null;

        String id = j.optString("id");
        UserBrief owner = UserBrief.fromJson(j.optJSONObject("owner"));
        String name = j.optString("name");
        String description = j.optString("description");
        int photoCount = j.optInt("photo_count");
        long createdAt = j.optLong("created_at");
        long updatedAt = j.optLong("updated_at");
        String picture = j.optString("picture");
        String fullPath = j.optString("fullpath");
        String albumType = j.optString("type");
        String coverPhotoId = j.optString("cover_photo_id");
        String privacy = j.optString("privacy");

        // Only the known album types are accepted
        if (!("avatar".equals(albumType) || "default".equals(albumType) || "generic"
                .equals(albumType)))
            return null;

        return new Album(id, owner, name, description, photoCount, createdAt,
                updatedAt, picture, fullPath, albumType, coverPhotoId, privacy);
    }
}
