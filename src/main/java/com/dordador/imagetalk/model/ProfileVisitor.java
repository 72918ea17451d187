/*
 * Extends UserBrief with a visit count, a creation timestamp, a list of recent users and an
 * integer flag, for entries in a profile's visitor list. fromJson7 builds one from a JSON object,
 * and toJson adds created_at and view_count to the JSON that UserBrief produces. The Parcel
 * methods append all four extra fields after the UserBrief fields.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProfileVisitor extends UserBrief {

	// 用户访问个人主页的次数
	public String viewCount;
	
	// 创建时间戳
	public long createdAt;
	
	public ArrayList<UserBrief> recentUsers;
	
	public Integer flags;
	
	
	/**
	 * Passing url through to UserBrief means an empty portrait_url is replaced by a URL built from
	 * the id.
	 */
	private ProfileVisitor(String id, String name, String viewCount, String url, String fullPath, long createdAt) {
		super(id, name, url, fullPath);
		this.viewCount = viewCount;
		this.createdAt = createdAt;
	}
	
	@Override
	public final JSONObject toJson() {
		JSONObject json = null;
		
		json = super.toJson();
		// super.toJson can return null after a JSONException; the extra keys are then skipped and
		// null is returned.
		if(json != null) {
			try {
				json.put("created_at", this.createdAt);
				json.put("view_count", this.viewCount);
			} catch (JSONException e) {
				json = null;
				e.printStackTrace();
			}
		}
		
		return json;
	}
	
	/**
	 * Reads only the six keys below; recentUsers and flags are not taken from JSON and stay null.
	 */
	public static ProfileVisitor fromJson7(JSONObject json) {
		ProfileVisitor visitor = null;
		
		if(json == null) visitor = null;
		else {
			String id = json.optString("id");
			String name = json.optString("name");
			String viewCount = json.optString("view_count");
			String url = json.optString("portrait_url");
			String fullPath = json.optString("portrait_fullpath");
			long createdAt = json.optLong("created_at");
			
			visitor = new ProfileVisitor(id, name, viewCount, url, fullPath, createdAt);
		}
		
		return visitor;
	}
	
	
	public static final Parcelable.Creator<ProfileVisitor> CREATOR = new Creator<ProfileVisitor>() {
		
		@Override
		public ProfileVisitor[] newArray(int size) {
			return new ProfileVisitor[size];
		}
		
		@Override
		public ProfileVisitor createFromParcel(Parcel source) {
			return new ProfileVisitor(source);
		}
	};
	

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(viewCount);
		dest.writeLong(createdAt);
		dest.writeTypedList(recentUsers);
		// A null flags is written as 0, so after a round trip flags is never null and a null flag
		// cannot be told apart from 0.
		dest.writeInt(this.flags != null ? this.flags : 0);
	}

	protected ProfileVisitor(Parcel in)
	{
		super(in);
		viewCount = in.readString();
		createdAt = in.readLong();
		recentUsers = in.createTypedArrayList(UserBrief.CREATOR);
		this.flags = in.readInt();
	}

	
}
