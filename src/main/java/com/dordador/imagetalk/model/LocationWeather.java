/*
 * Extends Item2 with a Weather and a Region and carries them across a Parcel, after the Item2
 * fields and in weather-then-region order.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 包含地区/天气信息
 */
public final class LocationWeather extends Item2 {

	public Weather weather;
	
	public Region location;
	
	
	public LocationWeather(String id, String title, long ts, Weather weather, Region location) {
		super(id, title, ts);
		this.weather = weather;
		this.location = location;
	}
	
	
	/**
	 * Creator used when unparcelling; it delegates to the protected Parcel constructor.
	 */
	public static final Parcelable.Creator<LocationWeather> CREATOR = new Creator<LocationWeather>() {
		
		@Override
		public LocationWeather[] newArray(int size) {
			return new LocationWeather[size];
		}
		
		@Override
		public LocationWeather createFromParcel(Parcel source) {
			return new LocationWeather(source);
		}
	};
	

	@Override
	public int describeContents() {
		return super.describeContents();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeParcelable(this.weather, flags);
		dest.writeParcelable(this.location, flags);
	}

	protected LocationWeather(Parcel in)
	{
		// super(in) must run first so the Item2 fields are consumed before the weather and region
		// entries.
		super(in);
		this.weather = (Weather)in.readParcelable(Weather.class.getClassLoader());
		this.location = (Region)in.readParcelable(Region.class.getClassLoader());
	}
	
	
}
