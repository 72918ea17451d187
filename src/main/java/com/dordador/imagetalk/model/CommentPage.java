/*
 * Pairs a total count with one list of Comment2 objects and moves both through a Parcel. Nothing
 * ties total to comments.size(), so the total can count comments that are not in the list.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class CommentPage implements Parcelable {
    public int total;
    public ArrayList<Comment2> comments;

    public CommentPage(int total, ArrayList<Comment2> comments) {
        this.total = total;
        this.comments = comments;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel data, int flag) {
        data.writeInt(total);
        data.writeTypedList(comments);
    }

    private CommentPage(Parcel data) {
        total = data.readInt();
        // Rebuilds each element with Comment2.CREATOR; a list written as null reads back as null.
        comments = data.createTypedArrayList(Comment2.CREATOR);
    }

    public static final Creator<CommentPage> CREATOR = new Creator<CommentPage>() {
        @Override
        public CommentPage createFromParcel(Parcel source) {
            return new CommentPage(source);
        }

        @Override
        public CommentPage[] newArray(int size) {
            return new CommentPage[size];
        }
    };
}
