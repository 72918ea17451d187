/*
 * SnsAccount subclass that SnsAccount.fromJson creates for the type "sina". It adds only its own
 * display id and Parcelable creator, so its parcel data is exactly the parent's fields.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class SinaAccount extends SnsAccount {
    @SuppressWarnings("hiding")
    public static final Parcelable.Creator<SinaAccount> CREATOR = new Parcelable.Creator<SinaAccount>() {
        @Override
        public SinaAccount createFromParcel(Parcel in) {
            return new SinaAccount(in);
        }
        @Override
        public SinaAccount[] newArray(int size) {
            return new SinaAccount[size];
        }
    };

    public SinaAccount(String id, int status, UserBrief profile) {
        super(id, status, profile);
    }

    /**
     * Without a profile the id gets a prefix, so "123" is shown as "sina_123".
     */
    @Override
    public final String getDisplayId() {
        if (this.profile != null) {
            return this.profile.getDisplayId();
        } else {
            return "sina_" + this.id;
        }
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
    }

    protected SinaAccount(Parcel in) {
        super(in);
    }
}
