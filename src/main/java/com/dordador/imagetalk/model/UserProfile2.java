/*
 * Models a user's profile: identity, contact and bio strings, counters, following state, a privacy
 * setting, a current status and a list of visitors. fromJson reads the server object, normalises
 * gender, defaults privacy and pulls the visitor list through ProfileVisitor.fromJson7. toJson
 * writes the same key layout back, including nested current_status and visitors objects.
 * writeToParcel and the Parcel constructor move the strings first and then the integers, in one
 * fixed order both sides must share, with following packed as 1 or 0 and splash last.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UserProfile2 implements Parcelable {
    public String id;
    public String name;
    public String gender;
    public String mobile;
    public String city;
    public String company;
    public String birthday;
    public String intro;
    public String picture;
    public String currentStatusId;
    public String currentStatusContent;

    public boolean following;
    public int likeCount;
    public int followingProfileCount;
    public int followingPlaceCount;
    /**
     * Copied as a plain int from JSON and Parcel; nothing in this class interprets its value.
     */
    public int relationship = 0;
    public int followerCount;
    public int photoCount;
    public String school;
    /**
     * Default privacy is friends; fromJson applies the same default when profile_privacy is
     * missing.
     */
    public String profilePrivacy = "friends";
    public int requestCount;
    public int visitorCount;
    public ArrayList<ProfileVisitor> visitors;
    public String splash;

    /**
     * gender starts as x, the value fromJson also uses for a missing or unrecognised gender.
     */
    protected UserProfile2() {
        gender = "x";
    }
	
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", id);
			json.put("name", name);
			json.put("gender", gender);
			json.put("mobile", mobile);
			json.put("city", city);
			json.put("company", company);
			json.put("birthday", birthday);
			json.put("intro", intro);
			json.put("picture", picture);
			json.put("is_following", following);
			json.put("like_count", likeCount);
			json.put("following_place_count", followingPlaceCount);
			json.put("following_profile_count", followingProfileCount);
			json.put("follower_count", followerCount);
            json.put("profile_privacy", profilePrivacy);
            // current_status is always written as an object; it is empty when both the id and
            // content are null, since put drops null values.
            JSONObject jCurrentStatus = new JSONObject();
            jCurrentStatus.put("id", currentStatusId);
            jCurrentStatus.put("content", currentStatusContent);
            json.put("current_status", jCurrentStatus);
            JSONObject jVisitors = new JSONObject();
            jVisitors.put("count", visitorCount);
            JSONArray jArray = new JSONArray();
            // A null visitors list writes an empty data array, while count still carries
            // visitorCount.
            if(visitors != null) {
	            for(int i=0; i<visitors.size(); i++) {
	            	jArray.put(visitors.get(i).toJson());
	            }
            }
            jVisitors.put("data", jArray);
            json.put("visitors", jVisitors);
            
            json.put("request_count", requestCount);
            json.put("relationship", relationship);
            json.put("photo_count", photoCount);
            json.put("school", school);
            json.put("splash", splash);
		} catch (JSONException e) {
			json = null;
			e.printStackTrace();
		}
		return json;
	}
	
	public static UserProfile2 fromJson(JSONObject json) {
		UserProfile2 up = null;
		if(json == null) up = null;
		else {
			up = new UserProfile2();
			up.id = json.optString("id");
			up.name = json.optString("name");
            // Gender is normalised in two steps: a missing key gives x, and any non-empty value
            // other than f or m, such as male, also becomes x. An empty string stays empty.
            up.gender = json.has("gender") ? json.optString("gender") : "x";
            if(!TextUtils.isEmpty(up.gender) && !"f".equals(up.gender) && !"m".equals(up.gender)) up.gender = "x";
			up.mobile = json.optString("mobile");
			up.city = json.optString("city");
			up.company = json.optString("company");
			up.birthday = json.optString("birthday");
			up.intro = json.optString("intro");
			up.picture = json.optString("picture");
			up.following = json.optBoolean("is_following");
			up.likeCount = json.optInt("like_count");
			up.followingPlaceCount = json.optInt("following_place_count");
			up.followingProfileCount = json.optInt("following_profile_count");
			up.followerCount = json.optInt("follower_count");
			JSONObject jVisitors = json.optJSONObject("visitors");
			// visitors is always a list after parsing, empty when the visitors object or its data
			// array is missing. visitorCount is the server's count and can differ from the list
			// size.
			ArrayList<ProfileVisitor> visitors = new ArrayList<ProfileVisitor>();
			if(jVisitors != null) {
				up.visitorCount = jVisitors.optInt("count");
				JSONArray jArray = jVisitors.optJSONArray("data");
				if(jArray != null) {
					for(int i=0; i<jArray.length(); i++) {
						ProfileVisitor visitor = ProfileVisitor.fromJson7(jArray.optJSONObject(i));
						if(visitor != null) visitors.add(visitor);
					}
				}
			}
			up.visitors = visitors;
			up.requestCount = json.optInt("request_count");
			up.relationship = json.optInt("relationship");
			up.photoCount = json.optInt("photo_count");
			up.school = json.optString("school");
            JSONObject jCurrentStatus = json.optJSONObject("current_status");
            if(jCurrentStatus != null) {
                up.currentStatusId = jCurrentStatus.optString("id");
                up.currentStatusContent = jCurrentStatus.optString("content");
            }

            // The fallback friends is returned when the key is absent.
            up.profilePrivacy = json.optString("profile_privacy", "friends");
            up.splash = json.optString("splash");
		}
		return up;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(gender);
		dest.writeString(mobile);
		dest.writeString(city);
		dest.writeString(company);
		dest.writeString(birthday);
		dest.writeString(intro);
		dest.writeString(picture);
        // The string block order, with currentStatusContent before school and currentStatusId,
        // must match the Parcel constructor exactly.
        dest.writeString(currentStatusContent);
        dest.writeString(school);
        dest.writeString(currentStatusId);
        dest.writeString(profilePrivacy);

		dest.writeInt(likeCount);
		dest.writeInt(followingPlaceCount);
		dest.writeInt(followingProfileCount);
		dest.writeInt(followerCount);
		
		dest.writeInt(requestCount);
		dest.writeInt(relationship);
		dest.writeInt(visitorCount);
		dest.writeInt(photoCount);
		// Stored as an int because the read side compares with 1; any other value reads back as
		// false.
		dest.writeInt(following ? 1 : 0);
        dest.writeString(splash);
	}
	
	/**
	 * This constructor does not run the no-argument one, so gender and the other fields take
	 * exactly the values read from the Parcel.
	 */
	protected UserProfile2(Parcel in) {
		id = in.readString();
		name = in.readString();
		gender = in.readString();
		mobile = in.readString();
		city = in.readString();
		company = in.readString();
		birthday = in.readString();
		intro = in.readString();
		picture = in.readString();
        currentStatusContent = in.readString();
        school = in.readString();
        currentStatusId = in.readString();
        profilePrivacy = in.readString();
		
		likeCount = in.readInt();
		followingPlaceCount = in.readInt();
		followingProfileCount = in.readInt();
		followerCount = in.readInt();
		
		requestCount = in.readInt();
		relationship = in.readInt();
		visitorCount = in.readInt();
		photoCount = in.readInt();
		following = in.readInt() == 1;
        splash = in.readString();
	}
	
	
	public static final Parcelable.Creator<UserProfile2> CREATOR = new Creator<UserProfile2>() {
		
		@Override
		public UserProfile2[] newArray(int size) {
			return new UserProfile2[size];
		}
		
		@Override
		public UserProfile2 createFromParcel(Parcel source) {
			return new UserProfile2(source);
		}
	};
	
}
