/*
 * Pairs a tag name with a count, plus an index and a selected flag, and sorts by count through a
 * shared comparator. The pair constructor leaves index at 0 and selected at false. The copy
 * constructor copies all four fields, so a copy can be changed without affecting the original.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

public final class TagCount implements Parcelable {
    public String tagName;
    public int count;
    public int index;
    public boolean selected;

    public TagCount(String tagName, int count) {
        this.tagName = tagName;
        this.count = count;
    }

    public TagCount(TagCount src) {
        this.tagName = src.tagName;
        this.count = src.count;
        this.index = src.index;
        this.selected = src.selected;
    }

    /**
     * A single shared, stateless instance serves every sort.
     */
    public static final CountComparator COMPARATOR = new CountComparator();

    // Orders by count, highest first
    public static final class CountComparator implements Comparator<TagCount> {
        /**
         * Equal counts compare as 0, so a stable sort such as Collections.sort keeps them in their
         * input order. For counts 2 and 5, the entry with 5 comes first.
         */
        @Override
        public int compare(TagCount o1, TagCount o2) {
            int res;
            if (o1.count < o2.count) {
                res = +1;
            } else if (o1.count > o2.count) {
                res = -1;
            } else {
                res = 0;
            }
            return res;
        }
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    /**
     * The order must match the Parcel constructor; selected is sent as 1 or 0.
     */
    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.tagName);
        dest.writeInt(this.count);
        dest.writeInt(this.index);
        dest.writeInt(this.selected ? 1 : 0);
    }

    private TagCount(Parcel in) {
        this.tagName = in.readString();
        this.count = in.readInt();
        this.index = in.readInt();
        this.selected = in.readInt() == 1;
    }

    public static final Parcelable.Creator<TagCount> CREATOR = new Parcelable.Creator<TagCount>() {
        public TagCount createFromParcel(Parcel in) {
            return new TagCount(in);
        }

        public TagCount[] newArray(int size) {
            return new TagCount[size];
        }
    };
}
