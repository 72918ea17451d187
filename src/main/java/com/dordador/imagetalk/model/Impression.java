/*
 * Holds an impression summary parsed from JSON: an average score, ordered per-tag counts, a list
 * of chosen tag names, an optional score and two user totals. Three static maps share the same
 * fourteen tag keys and link each key to a string resource, a large drawable and a small drawable.
 * The text map also serves as the list of accepted tags, so fromJson drops any tag it does not
 * contain. The object passes between Android components as a Parcelable, and writeToParcel and the
 * Parcel constructor must keep the same field order.
 */
package com.dordador.imagetalk.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.dordador.imagetalk.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Impression implements Parcelable {
    /**
     * Maps a tag key to its string resource. Its key set decides which tags fromJson accepts, so a
     * new tag must be added here as well as to both icon maps.
     */
    private static final HashMap<String, Integer> TEXT_RES_MAP;
    private static final HashMap<String, Integer> ICON_MAP;
    private static final HashMap<String, Integer> SMALL_ICON_MAP;

    static {
        TEXT_RES_MAP = new HashMap<String, Integer>();
        TEXT_RES_MAP.put("attractions", R.string.impression_tag_attractions);
        TEXT_RES_MAP.put("shopping", R.string.impression_tag_shopping);
        TEXT_RES_MAP.put("hotel", R.string.impression_tag_hotel);
        TEXT_RES_MAP.put("cafe", R.string.impression_tag_cafe);
        TEXT_RES_MAP.put("restaurant", R.string.impression_tag_restaurant);
        TEXT_RES_MAP.put("park", R.string.impression_tag_park);
        TEXT_RES_MAP.put("teahouse", R.string.impression_tag_teahouse);
        TEXT_RES_MAP.put("snack", R.string.impression_tag_snack);
        TEXT_RES_MAP.put("taobao_store", R.string.impression_tag_taobao_store);
        TEXT_RES_MAP.put("bar", R.string.impression_tag_bar);
        TEXT_RES_MAP.put("school", R.string.impression_tag_school);
        TEXT_RES_MAP.put("leisure", R.string.impression_tag_leisure);
        TEXT_RES_MAP.put("house", R.string.impression_tag_house);
        TEXT_RES_MAP.put("office", R.string.impression_tag_office);

        ICON_MAP = new HashMap<String, Integer>();
        ICON_MAP.put("attractions", R.drawable.impression_attractions);
        ICON_MAP.put("shopping", R.drawable.impression_shopping);
        ICON_MAP.put("hotel", R.drawable.impression_hotel);
        ICON_MAP.put("cafe", R.drawable.impression_cafe);
        ICON_MAP.put("restaurant", R.drawable.impression_restaurant);
        ICON_MAP.put("park", R.drawable.impression_park);
        ICON_MAP.put("teahouse", R.drawable.impression_teahouse);
        ICON_MAP.put("snack", R.drawable.impression_snack);
        ICON_MAP.put("taobao_store", R.drawable.impression_taobao_store);
        ICON_MAP.put("bar", R.drawable.impression_bar);
        ICON_MAP.put("school", R.drawable.impression_school);
        ICON_MAP.put("leisure", R.drawable.impression_leisure);
        ICON_MAP.put("house", R.drawable.impression_house);
        ICON_MAP.put("office", R.drawable.impression_office);

        SMALL_ICON_MAP = new HashMap<String, Integer>();
        SMALL_ICON_MAP.put("attractions", R.drawable.impression_attractions_small);
        SMALL_ICON_MAP.put("shopping", R.drawable.impression_shopping_small);
        SMALL_ICON_MAP.put("hotel", R.drawable.impression_hotel_small);
        SMALL_ICON_MAP.put("cafe", R.drawable.impression_cafe_small);
        SMALL_ICON_MAP.put("restaurant", R.drawable.impression_restaurant_small);
        SMALL_ICON_MAP.put("park", R.drawable.impression_park_small);
        SMALL_ICON_MAP.put("teahouse", R.drawable.impression_teahouse_small);
        SMALL_ICON_MAP.put("snack", R.drawable.impression_snack_small);
        SMALL_ICON_MAP.put("taobao_store", R.drawable.impression_taobao_store_small);
        SMALL_ICON_MAP.put("bar", R.drawable.impression_bar_small);
        SMALL_ICON_MAP.put("school", R.drawable.impression_school_small);
        SMALL_ICON_MAP.put("leisure", R.drawable.impression_leisure_small);
        SMALL_ICON_MAP.put("house", R.drawable.impression_house_small);
        SMALL_ICON_MAP.put("office", R.drawable.impression_office_small);
    }

    public float averageScore;
    public ArrayList<TagCount> tags;
    public boolean tagged;
    public boolean hasScore;
    public ArrayList<String> taggedNames;
    public int score;
    public int totalScoreUser;
    public int totalTagUser;

    private Impression(float averageScore, ArrayList<TagCount> tags, boolean tagged, boolean hasScore, ArrayList<String> taggedNames, int score, int totalScoreUser, int totalTagUser) {
        this.averageScore = averageScore;
        this.tags = tags;
        this.tagged = tagged;
        this.hasScore = hasScore;
        this.taggedNames = taggedNames;
        this.score = score;
        this.totalScoreUser = totalScoreUser;
        this.totalTagUser = totalTagUser;
    }

    /**
     * Returns null when the object is null or has no "tags" key at all. A missing average_score
     * becomes NaN, since optDouble returns NaN for absent keys, and missing totals become 0.
     */
    public static final Impression fromJson(final JSONObject json) {
        final Impression imp;
        if (json == null || !json.has("tags")) {
            imp = null;
        } else {
            final float averageScore = (float) json.optDouble("average_score");
            final JSONObject tagsJson = json.optJSONObject("tags");
            final JSONArray tagsOrderJson = json.optJSONArray("tags_order");
            final ArrayList<TagCount> tags;
            // Both the count object and the order array are needed; without either one, tags stays
            // null rather than empty.
            if (tagsJson == null || tagsOrderJson == null) {
                tags = null;
            } else {
                tags = new ArrayList<TagCount>();
                // The list follows tags_order, not the key order of the tags object, and keeps
                // only known tags that also have a count. Example: order ["bar","zoo","cafe"] with
                // counts {"cafe":3} gives a single entry cafe=3, because zoo is unknown and bar
                // has no count.
                for (int i = 0; i < tagsOrderJson.length(); i++) {
                    String t = tagsOrderJson.optString(i);
                    if (TEXT_RES_MAP.containsKey(t) && tagsJson.has(t)) {
                        int c = tagsJson.optInt(t);
                        tags.add(new TagCount(t, c));
                    }
                }
            }
            final boolean tagged;
            final ArrayList<String> taggedNames;
            // tagged means only that the "taged" key exists. If its value is not an array, tagged
            // is true while taggedNames is null. Unknown names inside the array are dropped.
            if (!json.has("taged")) {
                tagged = false;
                taggedNames = null;
            } else {
                tagged = true;
                JSONArray jtaggedNames = json.optJSONArray("taged");
                if (jtaggedNames == null) {
                    taggedNames = null;
                } else {
                    taggedNames = new ArrayList<String>();
                    for (int i = 0; i < jtaggedNames.length(); i++) {
                        String t = jtaggedNames.optString(i);
                        if (TEXT_RES_MAP.containsKey(t)) {
                            taggedNames.add(t);
                        }
                    }
                }
            }

            final boolean hasScore;
            final int score;
            // An absent score is marked by hasScore set to false and the sentinel -1, so callers
            // should test hasScore before reading score.
            if (!json.has("score")) {
                hasScore = false;
                score = -1;
            } else {
                hasScore = true;
                score = json.optInt("score");
            }
            final int totalScoreUser = json.optInt("total_score_user");
            final int totalTagUser = json.optInt("total_tag_user");

            imp = new Impression(averageScore, tags, tagged, hasScore, taggedNames, score, totalScoreUser, totalTagUser);
        }
        return imp;
    }

    /**
     * Uses an exact string match against taggedNames. Returns false when taggedNames is null,
     * which includes the case where the "taged" key was absent.
     */
    public final boolean hasTag(String tag) {
        return this.taggedNames == null ? false : (this.taggedNames.indexOf(tag) != -1);
    }

    /**
     * An unknown tag yields an empty string instead of a resource lookup.
     */
    public static final String getTagText(Context context, String tag) {
        Integer resId = TEXT_RES_MAP.get(tag);
        return resId == null ? "" : context.getResources().getString(resId);
    }

    /**
     * Returns null for an unknown tag, so the result must be checked before it is unboxed to an
     * int.
     */
    public static final Integer getTagIcon(String tag) {
        return ICON_MAP.get(tag);
    }
    
    /**
     * Follows the same null rule as getTagIcon, but uses the small drawables.
     */
    public static final Integer getTagSmallIcon(String tag) {
        return SMALL_ICON_MAP.get(tag);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    /**
     * Null tags and taggedNames survive the trip, because the typed-list and string-list writers
     * record null and the matching create calls return null. The booleans are stored as the ints 1
     * or 0.
     */
    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(this.averageScore);
        dest.writeTypedList(this.tags);
        dest.writeInt(this.tagged ? 1 : 0);
        dest.writeInt(this.hasScore ? 1 : 0);
        dest.writeStringList(this.taggedNames);
        dest.writeInt(this.score);
        dest.writeInt(this.totalScoreUser);
        dest.writeInt(this.totalTagUser);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side shifts
     * every later value.
     */
    private Impression(Parcel in) {
        this.averageScore = in.readFloat();
        this.tags = in.createTypedArrayList(TagCount.CREATOR);
        this.tagged = (in.readInt() == 1) ? true : false;
        this.hasScore = (in.readInt() == 1) ? true : false;
        this.taggedNames = in.createStringArrayList();
        this.score = in.readInt();
        this.totalScoreUser = in.readInt();
        this.totalTagUser = in.readInt();
    }

    public static final Parcelable.Creator<Impression> CREATOR = new Parcelable.Creator<Impression>() {
        public Impression createFromParcel(Parcel in) {
            return new Impression(in);
        }

        public Impression[] newArray(int size) {
            return new Impression[size];
        }
    };

}
