/*
 * Pairs a total user count with a list of UserBrief objects and carries both through a Parcel.
 * Nothing ties total to the list size, so it can count users that are not in the list.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class UserList implements Parcelable {
    public int total;
    public ArrayList<UserBrief> users;

    public UserList(int total, ArrayList<UserBrief> users) {
        this.total = total;
        this.users = users;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel data, int flag) {
        data.writeInt(total);
        data.writeTypedList(users);
    }

    private UserList(Parcel data) {
        total = data.readInt();
        // Rebuilds each element with UserBrief.CREATOR; a list written as null reads back as null,
        // not as an empty list.
        users = data.createTypedArrayList(UserBrief.CREATOR);
    }

    public static final Creator<UserList> CREATOR = new Creator<UserList>() {
        @Override
        public UserList createFromParcel(Parcel source) {
            return new UserList(source);
        }

        @Override
        public UserList[] newArray(int size) {
            return new UserList[size];
        }
    };
}
