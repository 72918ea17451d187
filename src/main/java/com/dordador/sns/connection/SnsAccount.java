/*
 * Common base for a linked weibo account, moved three ways: built from a row of the sns table,
 * written to and read from a Parcel, and exposed as a picture holder through Pictured.
 * fromCursorRow is the factory and picks the subclass from the sns_type column. The Parcel
 * constructor and writeToParcel must keep the same field order, since the fifteen constructor
 * values are read by position and avatarFullpath follows them last.
 */
package com.dordador.sns.connection;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.dordador.imagetalk.model.Pictured;

/**
 * 绑定的第三方微博账号（新浪微博、腾讯微博），字段与 sns 表的列一一对应。
 */
public abstract class SnsAccount implements Parcelable, Pictured {

	public String accessToken;
	public String userId;
	public String oauthVersion;
	public String tokenSecret;
	public String snsUserId;
	public String name;
	public String avatarLarge;
	public String profileImageUrl;
	public String gender;
	public String cityName;
	public String countryCode;
	public String provinceCode;
	public String cityCode;
	public String rawData;
	public String snsType;
	/**
	 * Not a constructor argument: it is filled afterwards from the avatar_fullpath column, from
	 * the Parcel, or through setFullPath, and getFullPath returns it.
	 */
	public String avatarFullpath;

	protected SnsAccount(String accessToken, String userId,
			String oauthVersion, String tokenSecret, String snsUserId,
			String name, String avatarLarge, String profileImageUrl,
			String gender, String cityName, String countryCode,
			String provinceCode, String cityCode, String rawData, String snsType) {
		this.accessToken = accessToken;
		this.userId = userId;
		this.oauthVersion = oauthVersion;
		this.tokenSecret = tokenSecret;
		this.snsUserId = snsUserId;
		this.name = name;
		this.avatarLarge = avatarLarge;
		this.profileImageUrl = profileImageUrl;
		this.gender = gender;
		this.cityName = cityName;
		this.countryCode = countryCode;
		this.provinceCode = provinceCode;
		this.cityCode = cityCode;
		this.rawData = rawData;
		this.snsType = snsType;
	}

	protected SnsAccount(Parcel parcel) {
		// Java evaluates arguments left to right, so the reads come off the Parcel in the order
		// writeToParcel wrote the first fifteen fields.
		this(parcel.readString(), parcel.readString(), parcel.readString(),
				parcel.readString(), parcel.readString(), parcel.readString(),
				parcel.readString(), parcel.readString(), parcel.readString(),
				parcel.readString(), parcel.readString(), parcel.readString(),
				parcel.readString(), parcel.readString(), parcel.readString());
		// Read after the fifteen constructor values, matching the last writeString in
		// writeToParcel.
		this.avatarFullpath = parcel.readString();
	}

	/**
	 * 读取游标的第一行并关闭游标；没有数据或类型不支持时返回 null。
	 */
	public static final SnsAccount fromCursor(Cursor cursor) {
		SnsAccount account = null;
		if (null != cursor) {
			if (cursor.moveToFirst()) {
				account = fromCursorRow(cursor);
			}
			// The cursor is closed whenever it is non-null, even when it has no rows, so callers
			// must not use it afterwards.
			cursor.close();
		}
		return account;
	}

	/**
	 * 读取游标当前行：新浪微博得到 SinaWeiboAccount，腾讯微博得到 QQWeiboConnection，其他类型返回 null。
	 */
	public static final SnsAccount fromCursorRow(Cursor cursor) {
		// getColumnIndex returns -1 for a missing column, so the cursor must include every column
		// read here.
		String snsType = cursor.getString(cursor.getColumnIndex("sns_type"));
		String accessToken = cursor.getString(cursor.getColumnIndex("access_token"));
		String userId = cursor.getString(cursor.getColumnIndex("user_id"));
		String oauthVersion = cursor.getString(cursor.getColumnIndex("oauth_version"));
		String tokenSecret = cursor.getString(cursor.getColumnIndex("oauth_token_secret"));
		String snsUserId = cursor.getString(cursor.getColumnIndex("sns_user_id"));
		String name = cursor.getString(cursor.getColumnIndex("name"));
		String avatarLarge = cursor.getString(cursor.getColumnIndex("avatar_large"));
		String profileImageUrl = cursor.getString(cursor.getColumnIndex("profile_image_url"));
		String gender = cursor.getString(cursor.getColumnIndex("gender"));
		String cityName = cursor.getString(cursor.getColumnIndex("city_name"));
		String countryCode = cursor.getString(cursor.getColumnIndex("country_code"));
		String provinceCode = cursor.getString(cursor.getColumnIndex("province_code"));
		String cityCode = cursor.getString(cursor.getColumnIndex("city_code"));
		String rawData = cursor.getString(cursor.getColumnIndex("raw_data"));
		SnsAccount account = null;
		// Compares with the enum constant's name, so the stored sns_type must be exactly
		// "SinaWeibo" or "QQWeibo".
		if (SnsConnectionHelper.SnsType.SinaWeibo.name().equals(snsType)) {
			account = new SinaWeiboAccount(accessToken, userId, oauthVersion,
					tokenSecret, snsUserId, name, avatarLarge, profileImageUrl,
					gender, cityName, countryCode, provinceCode, cityCode,
					rawData, snsType);
		} else if (SnsConnectionHelper.SnsType.QQWeibo.name().equals(snsType)) {
			// Arguments go in a different order from the SinaWeiboAccount call above: the token
			// secret second, then two nulls, and the profile image URL before the large avatar;
			// userId and oauthVersion are not passed, so they are set below.
			account = new QQWeiboConnection(accessToken, tokenSecret, null,
					null, snsUserId, name, profileImageUrl, avatarLarge, gender,
					cityName, countryCode, provinceCode, cityCode, rawData,
					snsType);
			account.userId = userId;
			account.oauthVersion = oauthVersion;
		}
		if (null != account) {
			// Only a recognised type reads avatar_fullpath; any other sns_type returns null.
			account.avatarFullpath = cursor.getString(cursor.getColumnIndex("avatar_fullpath"));
		}
		return account;
	}

	@Override
	public String getPicture() {
		// The large avatar is the picture for Pictured; profileImageUrl plays no part here.
		return this.avatarLarge;
	}

	@Override
	public String getDisplayId() {
		// Identifies the account by its weibo user id, not by the app's userId.
		return this.snsUserId;
	}

	@Override
	public String getFullPath() {
		return this.avatarFullpath;
	}

	@Override
	public void setFullPath(String path) {
		this.avatarFullpath = path;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flag) {
		// Order must match the Parcel constructor: the fifteen constructor fields, then
		// avatarFullpath.
		parcel.writeString(this.accessToken);
		parcel.writeString(this.userId);
		parcel.writeString(this.oauthVersion);
		parcel.writeString(this.tokenSecret);
		parcel.writeString(this.snsUserId);
		parcel.writeString(this.name);
		parcel.writeString(this.avatarLarge);
		parcel.writeString(this.profileImageUrl);
		parcel.writeString(this.gender);
		parcel.writeString(this.cityName);
		parcel.writeString(this.countryCode);
		parcel.writeString(this.provinceCode);
		parcel.writeString(this.cityCode);
		parcel.writeString(this.rawData);
		parcel.writeString(this.snsType);
		parcel.writeString(this.avatarFullpath);
	}
}
