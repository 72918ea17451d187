/*
 * SnsAccount subclass that SnsAccount.fromJson creates for the type "tencent". It adds only its
 * own display id and Parcelable creator, so its parcel data is exactly the parent's fields.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class TencentAccount extends SnsAccount {
    @SuppressWarnings("hiding")
    public static final Parcelable.Creator<TencentAccount> CREATOR = new Parcelable.Creator<TencentAccount>() {
        @Override
        public TencentAccount createFromParcel(Parcel in) {
            return new TencentAccount(in);
        }
        @Override
        public TencentAccount[] newArray(int size) {
            return new TencentAccount[size];
        }
    };

    public TencentAccount(String id, int status, UserBrief profile) {
        super(id, status, profile);
    }

    /**
     * Without a profile the id gets a prefix, so "123" is shown as "qq_123".
     */
    @Override
    public final String getDisplayId() {
        if (this.profile != null) {
            return this.profile.getDisplayId();
        } else {
            return "qq_" + this.id;
        }
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
    }

    protected TencentAccount(Parcel in) {
        super(in);
    }
}
