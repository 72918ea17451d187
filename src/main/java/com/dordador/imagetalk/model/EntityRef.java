/*
 * A BaseItem that wraps a FeedPayload target and can be parcelled.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class EntityRef extends BaseItem implements Parcelable {
    public FeedPayload target;

    public EntityRef(String id, String name, long createdAt, FeedPayload target) {
        super(id, name, createdAt);
        this.target = target;
    }

    public static final Parcelable.Creator<EntityRef> CREATOR = new Parcelable.Creator<EntityRef>() {
        public EntityRef createFromParcel(Parcel in) {
            return new EntityRef(in);
        }

        public EntityRef[] newArray(int size) {
            return new EntityRef[size];
        }
    };

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // writeParcelable stores the concrete class name, so a Photo, Place or ProfileStats target
        // comes back as that subclass when it is read with FeedPayload's class loader.
        dest.writeParcelable(target, flags);
    }

    protected EntityRef(Parcel in) {
        super(in);
        target = in.readParcelable(FeedPayload.class.getClassLoader());
    }
}
