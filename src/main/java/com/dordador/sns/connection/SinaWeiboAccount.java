/*
 * Represents a bound Sina Weibo account, built from a user JSON object, and makes signed calls to
 * the service's REST API to post statuses, read profiles, find mutual follows and send @-mention
 * invitations. Every call makes a fresh nonce and timestamp. It signs the request with OAuth 1
 * using the account's accessToken and tokenSecret through SnsConnectionHelper, then sends it with
 * the HttpClient from NetUtils. Failures are printed and become a null result, or a zero cursor
 * that ends paging for the id fetches. Parcel support relies on SnsAccount to write and read all
 * account state.
 */
package com.dordador.sns.connection;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.dordador.sns.connection.oauth1.OAuthParam;
import com.dordador.sns.connection.oauth1.OAuthUtil;
import com.dordador.util.ImageUtils;
import com.dordador.util.NetUtils;
import com.dordador.util.UrlBuilder2;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SinaWeiboAccount extends SnsAccount {

	/**
	 * Parcelable factory Android uses to rebuild accounts. createFromParcel goes through the
	 * Parcel constructor, so the read order is whatever SnsAccount writes in writeToParcel.
	 */
	public static final Parcelable.Creator<SinaWeiboAccount> CREATOR = new Parcelable.Creator() {

		@Override
		public final SinaWeiboAccount[] newArray(int paramInt) {
			return new SinaWeiboAccount[paramInt];
		}

		@Override
		public final SinaWeiboAccount createFromParcel(Parcel paramParcel) {
			return new SinaWeiboAccount(paramParcel);
		}

	};

	/**
	 * Request parameter names, set to the same literals by both constructors. They are never
	 * written to a Parcel, so a rebuilt account gets them back from the Parcel constructor rather
	 * than from the stream.
	 */
	public final String accessTokenKey;
	public final String statusKey;
	public final String latKey;
	public final String longKey;
	public final String annotationsKey;
	public final String idKey;
	public final String uidKey;
	public final String countKey;
	public final String pageKey;

	/**
	 * Reads the shared account state through SnsAccount and must stay in step with writeToParcel,
	 * which adds nothing of its own.
	 */
	protected SinaWeiboAccount(Parcel parcel) {
		super(parcel);
		accessTokenKey = "access_token";
		statusKey = "status";
		latKey = "lat";
		longKey = "long";
		annotationsKey = "annotations";

		idKey = "id";
		uidKey = "uid";
		countKey = "count";
		pageKey = "page";
	}

	/**
	 * All profile values go straight to SnsAccount; snsType is meant to be an SnsType name, as
	 * fromJsonUser supplies, because SnsAccountHelper.saveBindingPrefs parses it with
	 * SnsType.valueOf.
	 */
	public SinaWeiboAccount(String accessToken, String userId,
			String oauthVersion, String tokenSecret, String snsUserId,
			String name, String avatarLarge, String profileImageUrl,
			String gender, String cityName, String countryCode,
			String provinceCode, String cityCode, String rawData, String snsType) {
		super(accessToken, userId, oauthVersion, tokenSecret, snsUserId, name,
				avatarLarge, profileImageUrl, gender, cityName, countryCode,
				provinceCode, cityCode, rawData, snsType);
		accessTokenKey = "access_token";
		statusKey = "status";
		latKey = "lat";
		longKey = "long";
		annotationsKey = "annotations";

		idKey = "id";
		uidKey = "uid";
		countKey = "count";
		pageKey = "page";
	}

	/**
	 * Maps a Sina Weibo user object to an account. Missing string fields come back from optString
	 * as empty strings, and the whole JSON text is kept as rawData.
	 */
	public final static SinaWeiboAccount fromJsonUser(JSONObject user,
			String accessToken, String userId, String oauthVersion,
			String tokenSecret) {
		if (null == user) {
			return null;
		}
		SinaWeiboAccount ret = null;
		String uid = user.optString("id");
		String screenName = user.optString("screen_name");
		String name = user.optString("name");
		// Both the service id and the display name are required; without either, no account is
		// built.
		if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(name)) {
			return null;
		}
		String provinceCode = user.optString("province");
		String cityCode = user.optString("city");
		String cityName = user.optString("location");
		String avatarLarge = user.optString("avatar_large");
		String profileImageUrl = user.optString("profile_image_url");
		String gender = user.optString("gender");
		// Normalises gender to m, f or x. Any other value, including a missing one, becomes x, so
		// "n" or "" both give "x".
		gender = "m".equals(gender) ? "m" : "f".equals(gender) ? "f" : "x";
		String countryCode = user.optString("country");
		ret = new SinaWeiboAccount(accessToken, userId, oauthVersion,
				tokenSecret, uid, name, avatarLarge, profileImageUrl, gender,
				cityName, countryCode, provinceCode, cityCode, user.toString(),
				SnsConnectionHelper.SnsType.SinaWeibo.name());
		return ret;
	}

	/**
	 * Posts a text status and returns the parsed JSON reply on HTTP 200, or null on any other
	 * status or caught exception.
	 */
	public final JSONObject postStatus(Context context, String text) {
		JSONObject ret = null;
		String url = "http://api.t.sina.com.cn/statuses/update.json";
		String at = this.accessToken;
		String consumerKey = "YOUR_CONSUMER_KEY";
		String consumerSecret = "YOUR_CONSUMER_SECRET";
		try {
			String nonce = ImageUtils.md5(ImageUtils.newUuid());
			String timestamp = OAuthUtil.currentTimestamp();
			ArrayList<OAuthParam> oauthParams = SnsConnectionHelper
					.buildOAuthParams(consumerKey, at, nonce, timestamp);
			// The status is a form-encoded body field, so OAuth 1 puts it in the signature base.
			// Leaving it out here while still sending it would make the signature not match.
			oauthParams.add(new OAuthParam("status", text));
			String signature = SnsConnectionHelper.signPostRequest(url,
					oauthParams, consumerSecret, tokenSecret);
			String auth = SnsConnectionHelper.buildAuthorizationHeader(nonce,
					timestamp, consumerKey, at, signature);
			HttpPost httpPost = new HttpPost(url);
			httpPost.setHeader("Authorization", auth);
			List<NameValuePair> nvPairs = new ArrayList<NameValuePair>();
			nvPairs.add(new BasicNameValuePair("status", text));
			// The body must carry the same status value that was signed, encoded as UTF-8.
			httpPost.setEntity(new UrlEncodedFormEntity(nvPairs, "UTF-8"));
			HttpClient client = NetUtils.getSecureHttpClient(context);
			HttpResponse response = client.execute(httpPost);
			StatusLine statusLine = response.getStatusLine();
			HttpEntity entity = response.getEntity();
			// The body is read in full before the status check, so error replies are consumed too.
			String entityText = EntityUtils.toString(entity, "UTF-8");
			entity.consumeContent();
			if ((null != statusLine) && (200 == statusLine.getStatusCode())
					&& (null != entity)) {
				ret = new JSONObject(entityText);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Uploads a picture with a status as multipart form data and returns the parsed reply on HTTP
	 * 200, otherwise null.
	 */
	public final JSONObject postStatusWithImage(Context context, String imgPath,
			String text) {
		JSONObject ret = null;
		try {
			Charset utf8 = Charset.forName("UTF-8");
			String url = "http://api.t.sina.com.cn/statuses/upload.json";
			String at = this.accessToken;
			String consumerKey = "YOUR_CONSUMER_KEY";
			String consumerSecret = "YOUR_CONSUMER_SECRET";
			String nonce = ImageUtils.md5(ImageUtils.newUuid());
			String timestamp = OAuthUtil.currentTimestamp();
			ArrayList<OAuthParam> oauthParams = SnsConnectionHelper
					.buildOAuthParams(consumerKey, at, nonce, timestamp);
			// Only the OAuth parameters are signed here. Multipart fields are not form-encoded, so
			// they stay out of the signature base, unlike in postStatus.
			String signature = SnsConnectionHelper.signPostRequest(url,
					oauthParams, consumerSecret, tokenSecret);
			String auth = SnsConnectionHelper.buildAuthorizationHeader(nonce,
					timestamp, consumerKey, at, signature);
			HttpPost httpPost = new HttpPost(url);
			httpPost.setHeader("Authorization", auth);

			MultipartEntity reqEntity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			File file = new File(imgPath);
			// A missing file is skipped without notice, and the request then goes out with only
			// the status part.
			if (file.exists()) {
				ContentBody cbFile = new ByteArrayBody(
						NetUtils.readFileBytes(file),
						file.getName());
				reqEntity.addPart("pic", cbFile);
			}
			// A null text is sent as an empty status so StringBody always gets a value.
			text = null == text ? "" : text;
			reqEntity.addPart("status", new StringBody(text, utf8));
			httpPost.setEntity(reqEntity);
			HttpClient client = NetUtils.getSecureHttpClient(context);
			HttpResponse response = client.execute(httpPost);
			StatusLine statusLine = response.getStatusLine();
			HttpEntity entity = response.getEntity();
			if ((null != statusLine) && (200 == statusLine.getStatusCode())
					&& (null != entity)) {
				// Here the body is read only on a 200 reply that has an entity.
				String entityText = EntityUtils.toString(entity, "UTF-8");
				entity.consumeContent();
				ret = new JSONObject(entityText);
			}
		} catch (IllegalCharsetNameException e) {
			e.printStackTrace();
		} catch (UnsupportedCharsetException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Fetches one page of up to 5000 ids the account follows and returns the next cursor, with 0
	 * meaning stop. New ids are appended to friendIds, and uniqueIds keeps each id once across
	 * pages.
	 */
	private int fetchFriendIdsPage(Context context, int cursor,
			ArrayList<String> friendIds, HashMap<String, String> uniqueIds) {
		try {
			// The request URL carries the query parameters, while the signature uses the bare URL
			// plus the same parameters listed in oauthParams, because OAuth 1 builds its base
			// string from them separately. The two sets of values must match exactly.
			String url = new UrlBuilder2(
					"http://api.t.sina.com.cn/friends/ids.json").addParam("user_id",
					this.snsUserId).addParam("cursor", String.valueOf(cursor)).addParam(
					"count", String.valueOf(5000)).toString();
			String oauthUrl = "http://api.t.sina.com.cn/friends/ids.json";
			String at = this.accessToken;
			String consumerKey = "YOUR_CONSUMER_KEY";
			String consumerSecret = "YOUR_CONSUMER_SECRET";
			String nonce = ImageUtils.md5(ImageUtils.newUuid());
			String timestamp = OAuthUtil.currentTimestamp();
			ArrayList<OAuthParam> oauthParams = SnsConnectionHelper
					.buildOAuthParams(consumerKey, at, nonce, timestamp);
			oauthParams.add(new OAuthParam("user_id", this.snsUserId));
			oauthParams.add(new OAuthParam("cursor", String.valueOf(cursor)));
			oauthParams.add(new OAuthParam("count", String.valueOf(5000)));
			String signature = SnsConnectionHelper.signGetRequest(oauthUrl,
					oauthParams, consumerSecret, tokenSecret);
			String auth = SnsConnectionHelper.buildAuthorizationHeader(nonce,
					timestamp, consumerKey, at, signature);
			HttpGet httpGet = new HttpGet(url);
			httpGet.setHeader("Authorization", auth);
			HttpClient client = NetUtils.getSecureHttpClient(context);
			HttpResponse response = client.execute(httpGet);

			StatusLine statusLine = response.getStatusLine();
			HttpEntity entity = response.getEntity();
			if (null != entity) {
				String entityText = EntityUtils.toString(entity, "UTF-8");
				entity.consumeContent();
				if ((null != statusLine) && (200 == statusLine.getStatusCode())) {
					JSONObject json = new JSONObject(entityText);
					// A missing next_cursor reads as 0, which ends paging in the caller.
					cursor = json.optInt("next_cursor", 0);
					JSONArray array = json.optJSONArray("ids");
					if (array != null) {
						for (int i = 0; i < array.length(); i++) {
							String uid = array.optString(i);
							if (!TextUtils.isEmpty(uid)) {
								// put returns null only for an id not seen before, so an id
								// repeated across pages is appended once. If either collection is
								// null, nothing is collected.
								if ((null != friendIds)
										&& (null != uniqueIds)
										&& (null == uniqueIds.put(uid, uid))) {
									friendIds.add(uid);
								}
							}
						}
					}
				} else {
					// On a non-200 reply, log the body and return 0 to stop paging.
					Log.e("XX", entityText);
					cursor = 0;
				}
			} else {
				cursor = 0;
			}

		} catch (Exception e) {
			// Any failure, including malformed JSON, also returns 0, so the caller's loop ends
			// instead of asking again.
			e.printStackTrace();
			cursor = 0;
		}
		return cursor;
	}

	/**
	 * Pages through the followed ids, starting at cursor -1 for the first page, until a page
	 * returns 0. For example, cursors -1, then 5000, then 0 make two requests. A failure midway
	 * returns whatever was gathered so far.
	 */
	private ArrayList<String> fetchAllFriendIds(Context context,
			HashMap<String, String> uniqueIds) {
		int cursor = -1;
		ArrayList<String> friendIds = new ArrayList<String>();
		do {
			cursor = this
					.fetchFriendIdsPage(context, cursor, friendIds, uniqueIds);
		} while (cursor != 0);

		return friendIds;
	}

	/**
	 * Same paging as fetchFriendIdsPage, but over the accounts that follow this one. Callers pass
	 * fresh collections per page when they want only that page's ids.
	 */
	private int fetchFollowerIdsPage(Context context, int cursor,
			ArrayList<String> followerIds, HashMap<String, String> uniqueIds) {
		try {
			String url = new UrlBuilder2(
					"http://api.t.sina.com.cn/followers/ids.json").addParam("user_id",
					this.snsUserId).addParam("cursor", String.valueOf(cursor))
					.addParam("count", String.valueOf(5000)).toString();

			String oauthUrl = "http://api.t.sina.com.cn/followers/ids.json";
			String at = this.accessToken;
			String consumerKey = "YOUR_CONSUMER_KEY";
			String consumerSecret = "YOUR_CONSUMER_SECRET";
			String nonce = ImageUtils.md5(ImageUtils.newUuid());
			String timestamp = OAuthUtil.currentTimestamp();
			ArrayList<OAuthParam> oauthParams = SnsConnectionHelper
					.buildOAuthParams(consumerKey, at, nonce, timestamp);
			oauthParams.add(new OAuthParam("user_id", this.snsUserId));
			oauthParams.add(new OAuthParam("cursor", String.valueOf(cursor)));
			oauthParams.add(new OAuthParam("count", String.valueOf(5000)));
			String signature = SnsConnectionHelper.signGetRequest(oauthUrl,
					oauthParams, consumerSecret, tokenSecret);
			String auth = SnsConnectionHelper.buildAuthorizationHeader(nonce,
					timestamp, consumerKey, at, signature);
			HttpGet httpGet = new HttpGet(url);
			httpGet.setHeader("Authorization", auth);
			HttpClient client = NetUtils.getSecureHttpClient(context);
			HttpResponse response = client.execute(httpGet);
			StatusLine statusLine = response.getStatusLine();
			HttpEntity entity = response.getEntity();
			if (null != entity) {
				String entityText = EntityUtils.toString(entity, "UTF-8");
				entity.consumeContent();
				if ((null != statusLine) && (200 == statusLine.getStatusCode())) {
					JSONObject json = new JSONObject(entityText);
					cursor = json.optInt("next_cursor", 0);
					JSONArray array = json.optJSONArray("ids");
					if (array != null) {
						for (int i = 0; i < array.length(); i++) {
							String uid = array.optString(i);
							if (!TextUtils.isEmpty(uid)) {
								if ((null != followerIds)
										&& (null != uniqueIds)
										&& (null == uniqueIds.put(uid, uid))) {
									followerIds.add(uid);
								}
							}
						}
					}
				} else {
					Log.e("XX", entityText);
					cursor = 0;
				}
			} else {
				cursor = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			cursor = 0;
		}
		return cursor;
	}

	// Friends who also show up among the followers, checked page by page.
	public final ArrayList<String> getMutualFriendIds(Context context) {
		ArrayList<String> mutualFriendIds = new ArrayList<String>();
		// uniqueFriendIds only removes duplicates while friends are loaded; it is not read
		// afterwards.
		HashMap<String, String> uniqueFriendIds = new HashMap<String, String>();
		ArrayList<String> friendIds = this.fetchAllFriendIds(context,
				uniqueFriendIds);
		if (null != friendIds && friendIds.size() > 0) {
			// Follower pages are handled one at a time rather than all loaded. Each page gets
			// fresh collections, and its id map is the lookup for that page.
			int cursor = -1;
			do {
				HashMap<String, String> uniqueIds = new HashMap<String, String>();
				ArrayList<String> followerIds = new ArrayList<String>();

				cursor = this.fetchFollowerIdsPage(context, cursor,
						followerIds, uniqueIds);

				if (followerIds.size() > 0) {
					// Each friend found in this page's followers is recorded, then removed from
					// friendIds so a later page cannot add it again. For example, friends [a,b,c]
					// with page 1 followers {b} and page 2 followers {b,c} gives [b,c], with b
					// listed once.
					for (int i = 0; i < friendIds.size(); i++) {
						String id = friendIds.get(i);
						if (!TextUtils.isEmpty(id)
								&& uniqueIds.containsKey(id)) {
							mutualFriendIds.add(id);
						}
					}
					friendIds.removeAll(mutualFriendIds);
					uniqueIds.clear();
					followerIds.clear();
				}

			} while (cursor != 0);

		}

		return mutualFriendIds;
	}

	/**
	 * Reads one user's profile by id and returns it as an SnsUser, or null on a non-200 reply, a
	 * missing body or any exception.
	 */
	public final SnsUser getUserInfo(Context context, String uid) {
		SnsUser user = null;
		try {
			// user_id appears both in the query and in the signed parameters, and the two must
			// carry the same value.
			String url = new UrlBuilder2(
					"http://api.t.sina.com.cn/users/show.json").addParam("user_id", uid)
					.toString();

			String oauthUrl = "http://api.t.sina.com.cn/users/show.json";
			String at = this.accessToken;
			String consumerKey = "YOUR_CONSUMER_KEY";
			String consumerSecret = "YOUR_CONSUMER_SECRET";
			String nonce = ImageUtils.md5(ImageUtils.newUuid());
			String timestamp = OAuthUtil.currentTimestamp();
			ArrayList<OAuthParam> oauthParams = SnsConnectionHelper
					.buildOAuthParams(consumerKey, at, nonce, timestamp);
			oauthParams.add(new OAuthParam("user_id", uid));
			String signature = SnsConnectionHelper.signGetRequest(oauthUrl,
					oauthParams, consumerSecret, tokenSecret);
			String auth = SnsConnectionHelper.buildAuthorizationHeader(nonce,
					timestamp, consumerKey, at, signature);
			HttpGet httpGet = new HttpGet(url);
			httpGet.setHeader("Authorization", auth);
			HttpClient client = NetUtils.getSecureHttpClient(context);
			HttpResponse response = client.execute(httpGet);

			StatusLine statusLine = response.getStatusLine();
			HttpEntity entity = response.getEntity();
			if (null != entity) {
				String entityText = EntityUtils.toString(entity, "UTF-8");

				entity.consumeContent();
				if ((null != statusLine) && (200 == statusLine.getStatusCode())) {
					JSONObject json = new JSONObject(entityText);
					// Fields missing from the reply come through as empty strings.
					String userId = json.optString("id");
					String userName = json.optString("name");
					String screenName = json.optString("screen_name");
					String avatarUrl = json.optString("profile_image_url");
					user = new SnsUser(userId, userName, screenName,
							SnsConnectionHelper.SnsType.SinaWeibo, avatarUrl);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return user;
	}

	/**
	 * Adds nothing beyond SnsAccount, because the key fields are constants restored by the Parcel
	 * constructor.
	 */
	@Override
	public final void writeToParcel(Parcel parcel, int flag) {
		super.writeToParcel(parcel, flag);
	}

	/**
	 * Posts invitation statuses that @-mention the friends' screen names, packing as many names as
	 * fit into each post before the tip text. A null or empty list posts nothing, and null entries
	 * are skipped.
	 */
	public final void shareMentions(Context context,
			ArrayList<com.dordador.imagetalk.model.SnsAccount> friends) {
		if ((null == friends) || (friends.size() == 0)) {
			return;
		}
		StringBuffer buff = new StringBuffer();
		String tip = " 一起来画说吧！ http://app.example/dl ";
		for (int i = 0; i < friends.size(); i++) {
			com.dordador.imagetalk.model.SnsAccount friend = friends.get(i);
			if (null != friend) {
				String rawUserName = friend.screenName;
				String userName = "@" + rawUserName + " ";
				// keep room for the invitation text within the 140-character limit
				if ((userName.length() + buff.length() + 35) <= 140) {
					buff.append(userName);
				} else {
					buff.append(tip);
					String msg = buff.toString();
					// The result of each post is ignored, so a failed batch is not retried and its
					// names are not carried over.
					this.postStatus(context, msg);
					buff.setLength(0);
					buff.append(userName);
				}
			}
		}
		// Sends the last, partly filled batch. The buffer is non-empty only if at least one
		// non-null friend remained after the last post.
		if (buff.length() > 0) {
			buff.append(tip);
			String text = buff.toString();
			this.postStatus(context, text);
		}
	}
}
