/*
 * A BaseItem that links an owning user to a FollowTarget and is carried between components as a
 * Parcel.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class ConnectionItem extends BaseItem {

    public UserBrief owner;
    public FollowTarget target;

    public ConnectionItem(String id, String name, long createdAt, UserBrief owner, FollowTarget target) {
        super(id, name, createdAt);
        this.owner = owner;
        this.target = target;
    }

    public static final Parcelable.Creator<ConnectionItem> CREATOR = new Parcelable.Creator<ConnectionItem>() {
        public ConnectionItem createFromParcel(Parcel in) {
            return new ConnectionItem(in);
        }

        public ConnectionItem[] newArray(int size) {
            return new ConnectionItem[size];
        }
    };

    /**
     * After the BaseItem fields come owner and then target; the Parcel constructor reads them in
     * the same order, each with its own class loader.
     */
    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(owner, flags);
        dest.writeParcelable(target, flags);
    }

    protected ConnectionItem(Parcel in) {
        super(in);
        owner = in.readParcelable(UserBrief.class.getClassLoader());
        target = in.readParcelable(FollowTarget.class.getClassLoader());
    }
}
