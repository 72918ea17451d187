/*
 * Holds two strings and passes them through a Parcel as first, then second.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

public class StringPair2 implements Parcelable {

	public String first;
	
	public String second;
	
	
	public StringPair2(String first, String second)
	{
		this.first = first;
		this.second = second;
	}
	
	
	public static final Parcelable.Creator<StringPair2> CREATOR = new Creator<StringPair2>() {
		
		@Override
		public StringPair2[] newArray(int size) {
			return new StringPair2[size];
		}
		
		@Override
		public StringPair2 createFromParcel(Parcel source) {
			return new StringPair2(source);
		}
	};
	

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(first);
		dest.writeString(second);
	}

	/**
	 * Only code in this class, here CREATOR, can call this constructor; its read order must match
	 * writeToParcel.
	 */
	private StringPair2(Parcel in)
	{
		this.first = in.readString();
		this.second = in.readString();
	}
	
	
}
