/*
 * Pairs a UserBrief with an Item2 and carries both through a Parcel. writeParcelable records each
 * object's class name, so readParcelable can restore the item as whichever Item2 subclass was
 * written.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 二元组
 */
public final class UserItemPair implements Parcelable {

	public UserBrief user;
	
	public Item2 item;
	
	
	public UserItemPair(UserBrief user, Item2 item)
	{
		this.user = user;
		this.item = item;
	}
	
	
	public static final Parcelable.Creator<UserItemPair> CREATOR = new Creator<UserItemPair>() {
		
		@Override
		public UserItemPair[] newArray(int size) {
			return new UserItemPair[size];
		}
		
		@Override
		public UserItemPair createFromParcel(Parcel source) {
			return new UserItemPair(source);
		}
	};
	

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(this.user, flags);
		dest.writeParcelable(this.item, flags);
	}

	private UserItemPair(Parcel in)
	{
		this.user = in.readParcelable(UserBrief.class.getClassLoader());
		// The Item2 class loader resolves the recorded subclass name when the item is rebuilt.
		this.item = in.readParcelable(Item2.class.getClassLoader());
	}
	
}
