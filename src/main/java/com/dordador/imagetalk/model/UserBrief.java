/*
 * Models a user's id, name, portrait URL and local portrait path, built from JSON, a Parcel or
 * direct values. When no portrait URL is given, the constructors build one from the id with
 * UrlBuilder, so portraitUrl is filled even if the JSON lacks it. It implements Pictured by
 * exposing portraitUrl as the picture and portraitFullPath as the settable local path. It reports
 * a timestamp of 0.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dordador.util.UrlBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class UserBrief extends Timestamped implements Parcelable, Pictured {
	
	public String id;
	
	public String name;
	
	public String portraitUrl;
	
    public String portraitFullPath;
	
	
	public UserBrief(String id, String name, String portraitUrl, String portraitFullPath)
	{
		this.id = id;
		this.name = name;
		// TextUtils.isEmpty treats null and the empty string alike, so either one triggers the
		// built URL.
		if(TextUtils.isEmpty(portraitUrl)) this.portraitUrl = buildPortraitUrl(id);
		else this.portraitUrl = portraitUrl;
		
		this.portraitFullPath = portraitFullPath;
	}
	
	/**
	 * Always builds the portrait URL from the id and leaves portraitFullPath null.
	 */
	public UserBrief(String id, String name)
	{
		this.id = id;
		this.name = name;
		this.portraitUrl = buildPortraitUrl(id);
	}
	
	private static String buildPortraitUrl(String userId)
	{
		// Appends the user id and then the segment picture as path parts of a new UrlBuilder.
		return new UrlBuilder().appendPath(userId).appendPath("picture").toString();
	}
	
	
	@Override
	public final long getTimestamp() {
		return 0;
	}
	
	
	/**
	 * A null field drops its key, because JSONObject.put with a null value removes the mapping.
	 */
	public JSONObject toJson()
	{
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("id", this.id);
			json.put("name", this.name);
			json.put("portrait_url", this.portraitUrl);
			json.put("portrait_fullpath", this.portraitFullPath);
		} catch (JSONException e) {
			json = null;
			e.printStackTrace();
		}
		return json;
	}
	
	/**
	 * Missing keys read as empty strings, so a JSON object without portrait_url still gets a built
	 * URL through the four-argument constructor.
	 */
	public static UserBrief fromJson(JSONObject json)
	{
		UserBrief ub = null;
		
		if(json == null) ub = null;
		else {
			String id = json.optString("id");
			String name = json.optString("name");
			String url = json.optString("portrait_url");
			String fullPath = json.optString("portrait_fullpath");
			
			ub = new UserBrief(id, name, url, fullPath);
		}
		
		return ub;
	}
	

	public static final Parcelable.Creator<UserBrief> CREATOR = new Creator<UserBrief>() {
		
		@Override
		public UserBrief[] newArray(int size) {
			return new UserBrief[size];
		}
		
		@Override
		public UserBrief createFromParcel(Parcel source) {
			return new UserBrief(source);
		}
	};
	

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(portraitUrl);
        dest.writeString(portraitFullPath);
	}

	/**
	 * Restores fields exactly as written, without the URL fallback the other constructors apply.
	 */
	protected UserBrief(Parcel in)
	{
		this.id = in.readString();
		this.name = in.readString();
		this.portraitUrl = in.readString();
        this.portraitFullPath = in.readString();
	}
	
	
	@Override
	public final String getDisplayId() {
		return this.id;
	}

	@Override
	public final String getPicture() {
		return this.portraitUrl;
	}

	
	@Override
	public final String getFullPath() {
		return this.portraitFullPath;
	}

	@Override
	public final void setFullPath(String fullPath) {
		this.portraitFullPath = fullPath;
	}

	
}
