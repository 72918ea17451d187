/*
 * Holds a photo with its counts, author, likers, comments, visitors, place, image set, device
 * info, audio and coordinates. It is built from JSON and passed between Android components as a
 * Parcel. fromJson sets fields directly on a fresh instance, reading comments, visitors and likers
 * from nested objects holding count and data, and always leaves those three lists non-null.
 * writeToParcel and the private Parcel constructor must handle the same fields in the same order.
 * As Pictured it exposes picture and fullpath, and getThumbnail returns the small entry of images.
 */
package com.dordador.imagetalk.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Photo2 extends Timestamped implements Parcelable, Pictured {
	public String id;
	public String name;
	public String picture;
	public String fullpath;
	public long createdAt;
	public long updatedAt;
	public long publishedAt;
	public boolean liked = false;
	public int likeCount;
	public int commentCount;
	public int visitorCount;
	/**
	 * fromJson never sets shareCount, so it stays 0 for parsed photos, though the Parcel still
	 * carries it.
	 */
	public int shareCount;
	public UserBrief author;
	public ArrayList<UserBrief> likers;
	public ArrayList<Comment2> comments;
	public ArrayList<ProfileVisitor> visitors;
	public String placeId;
	public String placeName;
	public String placeAddress;
	public ImageSet images;
	public DeviceInfo clientInfo;
	public VoiceRecord audio;
	/**
	 * Both coordinates stay 0.0 when the JSON has no coordinates object. Inside such an object,
	 * optDouble gives NaN for a missing long or lat key.
	 */
	public double longitude;
	public double latitude;
	
	/**
	 * Used by fromJson, which assigns fields one by one. Until they are set, lists and strings on
	 * an instance built here are null.
	 */
	public Photo2() {}

	/**
	 * create a Photo instance from a JSONOBject object
	 * 
	 * @param jsonObject
	 *            input json object
	 * @return Photo created
	 */
	public static final Photo2 fromJson(JSONObject jsonObject) {
		// Only null input returns null. A non-null object with no keys still yields a Photo2 with
		// empty-string id, name and picture.
		if (jsonObject == null) {
			return null;
		}

		Photo2 photo = new Photo2();

		photo.id = jsonObject.optString("id");
		photo.name = jsonObject.optString("name");

		photo.createdAt = jsonObject.optLong("created_at");
		photo.updatedAt = jsonObject.optLong("updated_at");
		photo.liked = jsonObject.optBoolean("liked");
		photo.picture = jsonObject.optString("picture");
        
        ArrayList<Comment2> comments = new ArrayList<Comment2>();
        JSONObject object2 = jsonObject.optJSONObject("comments");
        if (object2 != null) {
        	// commentCount comes from the server's count, not from comments.size(). For example,
        	// count 12 with 3 entries in data gives commentCount 12 and a list of 3.
        	photo.commentCount = object2.optInt("count");
        	JSONArray array = object2.optJSONArray("data");
        	if (array != null && array.length() > 0) {
	        	for (int i = 0; i < array.length(); i++) {
	        		Comment2 comment = Comment2.fromJson(array.optJSONObject(i));
	        		if (comment != null) comments.add(comment);
	        	}
        	}
        }
        photo.comments = comments;

        ArrayList<ProfileVisitor> visitors = new ArrayList<ProfileVisitor>();
        object2 = jsonObject.optJSONObject("visitors");
        if (object2 != null) {
        	photo.visitorCount = object2.optInt("count");
	        JSONArray array = object2.optJSONArray("data");
        	if (array != null && array.length() > 0) {
	        	for (int i = 0; i < array.length(); i++) {
		            // Visitors are parsed with ProfileVisitor.fromJson7, and entries it returns
		            // null for are skipped.
		            ProfileVisitor visitor = ProfileVisitor.fromJson7(array.optJSONObject(i));
		            if (visitor != null) visitors.add(visitor);
	        	}
        	}
        }
        photo.visitors = visitors;
        
        object2 = jsonObject.optJSONObject("likers");
        ArrayList<UserBrief> likers = new ArrayList<UserBrief>();
        if (object2 != null) {
        	// likeCount is set only when a likers object exists. Without one, likeCount stays 0
        	// and likers is empty.
        	photo.likeCount = object2.optInt("count");
	        JSONArray array = object2.optJSONArray("data");
        	if (array != null && array.length() > 0) {
	        	for (int i = 0; i < array.length(); i++) {
	        		UserBrief liker = UserBrief.fromJson(array.optJSONObject(i));
	        		if (liker != null) likers.add(liker);
	        	}
        	}
        }
        photo.likers = likers;
        photo.author = UserBrief.fromJson(jsonObject.optJSONObject("author"));
        // A missing fullpath becomes an empty string from optString rather than null.
        photo.fullpath = jsonObject.optString("fullpath");
        // The place fields stay null when there is no place object. Inside one, missing keys
        // become empty strings.
        JSONObject object = jsonObject.optJSONObject("place");
        if (object != null) {
        	photo.placeId = object.optString("id");
        	photo.placeName = object.optString("name");
        	photo.placeAddress = object.optString("address");
        }
        photo.images = ImageSet.fromJson(jsonObject.optJSONObject("images"));
        
        photo.publishedAt = jsonObject.optLong("published_at");
        
        photo.clientInfo = DeviceInfo.fromJson(jsonObject.optJSONObject("client_info"));
        
        photo.audio = VoiceRecord.fromJson(jsonObject.optJSONObject("audio"));
        
		JSONObject coordinatesObject = jsonObject.optJSONObject("coordinates");
		if (coordinatesObject != null) {
			photo.longitude = coordinatesObject.optDouble("long");
			photo.latitude = coordinatesObject.optDouble("lat");
		}
  
		return photo;

	}

	public static final Creator<Photo2> CREATOR = new Creator() {
		public Photo2 createFromParcel(Parcel in) {
			return new Photo2(in);
		}

		public Photo2[] newArray(int size) {
			return new Photo2[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * updatedAt is written before createdAt, and the Parcel constructor reads them in that same
	 * order, so the two must change together. Lists use writeTypedList, so each element is rebuilt
	 * through its own Creator.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.id);
		dest.writeString(this.name);
		dest.writeString(this.picture);
		dest.writeString(this.fullpath);
		dest.writeLong(this.updatedAt);
		dest.writeLong(this.createdAt);
		dest.writeInt(this.liked ? 1 : 0);
		dest.writeInt(this.likeCount);
		dest.writeInt(this.commentCount);
		dest.writeInt(this.visitorCount);
		dest.writeInt(this.shareCount);
		dest.writeParcelable(this.author, flags);
		dest.writeTypedList(this.visitors);
		dest.writeTypedList(this.likers);
		dest.writeTypedList(this.comments);
		dest.writeString(this.placeId);
		dest.writeString(this.placeName);
		dest.writeString(this.placeAddress);
		dest.writeParcelable(this.images, flags);
		dest.writeLong(this.publishedAt);
		dest.writeParcelable(this.clientInfo, flags);
		dest.writeParcelable(this.audio, flags);
		dest.writeDouble(this.longitude);
		dest.writeDouble(this.latitude);
	}

	/**
	 * Creates fresh lists for readTypedList to fill, pairing each list with its element type's
	 * Creator. A photo read from a Parcel therefore always has non-null visitors, likers and
	 * comments.
	 */
	private Photo2(Parcel in) {
		this.id = in.readString();
		this.name = in.readString();
		this.picture = in.readString();
		this.fullpath = in.readString();
		this.updatedAt = in.readLong();
		this.createdAt = in.readLong();
		this.liked = in.readInt() == 1;
		this.likeCount = in.readInt();
		this.commentCount = in.readInt();
		this.visitorCount = in.readInt();
		this.shareCount = in.readInt();
		this.author = in.readParcelable(UserBrief.class.getClassLoader());
		this.visitors = new ArrayList<ProfileVisitor>();
		in.readTypedList(this.visitors, ProfileVisitor.CREATOR);
		this.likers = new ArrayList<UserBrief>();
		in.readTypedList(this.likers, UserBrief.CREATOR);
		this.comments = new ArrayList<Comment2>();
		in.readTypedList(this.comments, Comment2.CREATOR);
		this.placeId = in.readString();
		this.placeName = in.readString();
		this.placeAddress = in.readString();
		// Each nested Parcelable is read with its own class's loader, matching the writeParcelable
		// calls in writeToParcel.
		this.images = in.readParcelable(ImageSet.class.getClassLoader());
		this.publishedAt = in.readLong();
		this.clientInfo = in.readParcelable(DeviceInfo.class.getClassLoader());
		this.audio = in.readParcelable(VoiceRecord.class.getClassLoader());
		this.longitude = in.readDouble();
		this.latitude = in.readDouble();
	}

	/**
	 * Uses createdAt. publishedAt and updatedAt play no part in timestamp ordering.
	 */
	@Override
	public long getTimestamp() {
		return this.createdAt;
	}

	@Override
	public String getDisplayId() {
		return this.id;
	}

	/**
	 * Returns null when images is null; otherwise it returns the set's small entry as is.
	 */
	public final Pictured getThumbnail() {
		return this.images == null ? null : this.images.small;
	}
	
	@Override
	public String getFullPath() {
		return this.fullpath;
	}

	@Override
	public void setFullPath(String filePath) {
		this.fullpath = filePath;
	}


	@Override
	public String getPicture() {
		return this.picture;
	}
}
