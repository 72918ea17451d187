/*
 * Wraps a QQ Weibo account signed in with OAuth 1.0a: fromJson builds one from a profile JSON
 * object, and the Parcelable members carry it between Android components. Every network method
 * follows the same path: it builds the request URL with its business parameters, makes a fresh
 * nonce and timestamp, signs the OAuth parameters plus those same business parameters with the app
 * secret and the inherited tokenSecret, appends the resulting auth query to the URL, executes the
 * request, and parses the JSON reply. getMutualFriends pages through loadFriendPage until it
 * returns 0, using a caller-supplied map to drop duplicates. Failures are printed and turn into
 * null, or into 0 for paging.
 */
package com.dordador.sns.connection;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.dordador.util.ImageUtils;
import com.dordador.util.NetUtils;
import com.dordador.util.UrlBuilder2;
import com.dordador.sns.connection.oauth1.OAuthParam;
import com.dordador.sns.connection.oauth1.OAuthUtil;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 *  QQ微博Connection
 */
public final class QQWeiboConnection extends SnsAccount{
	
	/**
	 * Android rebuilds instances through this public static CREATOR, which uses the Parcel
	 * constructor; that constructor and writeToParcel both defer to SnsAccount, so the read and
	 * write order stays symmetric.
	 */
	public static final Parcelable.Creator<QQWeiboConnection> CREATOR = new Parcelable.Creator<QQWeiboConnection>() {

		@Override
		public QQWeiboConnection createFromParcel(Parcel source) {
			return new QQWeiboConnection(source);
		}

		@Override
		public QQWeiboConnection[] newArray(int size) {
			return new QQWeiboConnection[size];
		}
	};
	
	
	
	/**
	 * refreshToken and expireTime are accepted only so callers such as fromJson have a uniform
	 * signature; they are not forwarded.
	 */
	public QQWeiboConnection(String accessToken, String accessTokenSecret, String refreshToken, String expireTime, 
			String snsUserId, String snsNickname, String snsHeaderUrl, 
			String snsBigHeaderUrl, String gender, String location, String bornCode, String homeCode, String workCode, 
			String rawJson, String snsType) {
		// SnsAccount keeps no refresh token or expiry (OAuth 1.0a); the secret goes to tokenSecret, the big head to avatarLarge.
		super(accessToken, null, null, accessTokenSecret, snsUserId, snsNickname, snsBigHeaderUrl, snsHeaderUrl, gender, 
				location, bornCode, homeCode, workCode, rawJson, snsType);
	}
	
	
	/**
	 * @param accessToken accessToken
	 * @param expireTime expireTime
	 * @return QQWeiboConnection，openid或nick为空时返回null
	 */
	public static final QQWeiboConnection fromJson(JSONObject json, String accessToken, String accessTokenSecret,
			String refreshToken, String expireTime) {
		
		// optString returns "" for missing keys, so the emptiness check below also rejects
		// profiles that lack openid or nick.
		if(json == null){
			return null;
		}
		String snsId = json.optString("openid");
		String nickname = json.optString("nick");
		String uname = json.optString("nick");
		if(TextUtils.isEmpty(snsId) || TextUtils.isEmpty(nickname)){
			return null;
		}
		String province = json.optString("province_code");
		String city = json.optString("city_code");
		String workCode = city;
		json.optString("email");
		String location = json.optString("location");
		// The same 100-pixel head URL is later passed as both the small and the big avatar.
		String headUrl = buildHeadUrl(json.optString("head"));
		String gender = json.optString("sex");
		if("1".equals(gender)){
		}else if ("2".equals(gender)) {
		}
		String bornCode = json.optString("country_code");
		String homeCode = province;
		
		// The full profile JSON is kept as rawJson, so fields not mapped here can still be read
		// later.
		return new QQWeiboConnection(accessToken, accessTokenSecret, refreshToken, expireTime, snsId,
				uname, headUrl, headUrl, gender, location, bornCode, homeCode, workCode, 
				json.toString(), SnsConnectionHelper.SnsType.QQWeibo.name());
		
	}
	
	
	protected QQWeiboConnection(Parcel source) {
		super(source);
	}
	
	@Override
	public final void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
	}
	
	/**
	 * Pages start at index 0 and continue while loadFriendPage returns a non-zero next index. A
	 * user already present in allMutualMapThisTime, whether from an earlier page or put there by
	 * the caller, is not added to the returned list, so the list holds only users new to the map.
	 * If the map is null, every entry is skipped and the list comes back empty.
	 */
	public final ArrayList<SnsUser> getMutualFriends(Context context, HashMap<String, SnsUser> allMutualMapThisTime) {
		ArrayList<SnsUser> allMutualThisTime = new ArrayList<SnsUser>();
		int loadIndex = 0;
		do {
			loadIndex = loadFriendPage(context, loadIndex, allMutualThisTime, allMutualMapThisTime);
		} while (loadIndex != 0);
		return allMutualThisTime;
	}
	
	/**
	 * Returns the start index of the next page, or 0 when paging must stop: the last page, no data
	 * object, a non-200 status, a missing entity, or any exception. Users found before a failure
	 * stay in both collections.
	 */
	private int loadFriendPage(Context context, int startIndex,
			ArrayList<SnsUser> newMutualFriendThisTime, HashMap<String, SnsUser> allMutualFriendThisTime) {
		int nextIndex = 0;//0表示没有下一页数据
		final String API = "http://open.t.qq.com/api/friends/mutual_list";
		
		try {
			// reqnum of 30 must match the page size used in the next-index arithmetic below.
			String url = new UrlBuilder2(API).addParam("format", "json").addParam("fopenid", snsUserId).addParam("startindex", String.valueOf(startIndex)).addParam("reqnum", String.valueOf(30)).toString();
			
			// A new nonce and timestamp are made for each request, so a signature is never reused
			// between pages.
			String oauth_nonce = ImageUtils.md5(ImageUtils.newUuid());
			String oauth_timestamp = OAuthUtil.currentTimestamp();
			
			ArrayList<OAuthParam> params = SnsConnectionHelper.buildOAuthParams("YOUR_QQWEIBO_APP_KEY", accessToken, oauth_nonce, oauth_timestamp);
			
			// The business parameters added to the signature list must be exactly those in the
			// query string, with the same values; otherwise the server's recomputed signature will
			// not match.
			params.add(new OAuthParam("format", "json"));
			params.add(new OAuthParam("fopenid", snsUserId));
			params.add(new OAuthParam("startindex", String.valueOf(startIndex)));
			params.add(new OAuthParam("reqnum", String.valueOf(30)));
			
			String oauth_signature = SnsConnectionHelper.signGetRequest(API, params, "YOUR_QQWEIBO_APP_SECRET", tokenSecret);

			StringBuilder header = SnsConnectionHelper.buildAuthQuery(oauth_nonce, oauth_timestamp, "YOUR_QQWEIBO_APP_KEY", accessToken, oauth_signature);
			
			// The oauth_* parameters are joined to the existing query with "&", so the final URL
			// carries both the signed business parameters and the signature.
			StringBuilder secureUrl = new StringBuilder(url).append("&").append(header);

			HttpGet httpGet = new HttpGet(secureUrl.toString());
			HttpClient httpclient = NetUtils.getHttpClient(context);

			HttpResponse response = httpclient.execute(httpGet);
			StatusLine statusLine = response.getStatusLine();
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				String result = EntityUtils.toString(entity, "UTF-8");
				entity.consumeContent();
				// On a non-200 reply the body is only logged, and nextIndex stays 0, which ends
				// paging.
				if (statusLine == null || 200 != statusLine.getStatusCode()){
					Log.e("XX", result);
				}else {
					JSONObject root = new JSONObject(result);
					JSONObject data = root.optJSONObject("data");
					if (data == null) {//没有更多联系人
					} else {
						int hasnext = data.optInt("hasnext");
						if (hasnext == 0) {//0是有下一页，1是没有下一页
							// Rounds up to the next multiple of 30: start 0 gives 0/30+1=1, times
							// 30 = 30; start 30 gives 60; a start of 45 would give 45/30+1=2, so
							// 60.
							nextIndex = startIndex / 30 + 1;
							nextIndex *= 30;
						}
						JSONArray items = data.optJSONArray("info");
						if (items != null) {
							for (int i = 0; i < items.length(); i++) {
								JSONObject friend = items.optJSONObject(i);
								if (friend != null && newMutualFriendThisTime != null && allMutualFriendThisTime != null) {
									String friendName = friend.optString("nick");
									String friendSnsId = friend.optString("openid");
									String id = friend.optString("name");
									String headUrl = buildHeadUrl(friend.optString("headurl"));
									SnsUser connec = new SnsUser(friendSnsId, friendName, id, SnsConnectionHelper.SnsType.QQWeibo, headUrl);

									// put returns the previous value for that openid, so null
									// means it was new. The map entry is still replaced with the
									// latest SnsUser for a repeated openid.
									if (allMutualFriendThisTime.put(friendSnsId, connec) == null) {// 这个是新的联系人
										newMutualFriendThisTime.add(connec);
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			//加载异常，下一页设置为0
			nextIndex = 0;
		}
		return nextIndex;
	}
	
	/**
	 * Signs and sends the same kind of GET as loadFriendPage, with selfSnsId as fopenid. It
	 * returns null on a non-200 status, a missing data object, a missing entity, or an exception.
	 */
	public final SnsUser getUserInfo(Context context, String selfSnsId) {
		final String API = "http://open.t.qq.com/api/user/other_info";
		
		try {
			String url = new UrlBuilder2(API).addParam("format", "json").addParam("fopenid", selfSnsId).toString();
			
			String oauth_nonce = ImageUtils.md5(ImageUtils.newUuid());
			String oauth_timestamp = OAuthUtil.currentTimestamp();
			
			ArrayList<OAuthParam> params = SnsConnectionHelper.buildOAuthParams("YOUR_QQWEIBO_APP_KEY", accessToken, oauth_nonce, oauth_timestamp);
			
			params.add(new OAuthParam("format", "json"));
			params.add(new OAuthParam("fopenid", selfSnsId));
			
			String oauth_signature = SnsConnectionHelper.signGetRequest(API, params, "YOUR_QQWEIBO_APP_SECRET", tokenSecret);

			StringBuilder header = SnsConnectionHelper.buildAuthQuery(oauth_nonce, oauth_timestamp, "YOUR_QQWEIBO_APP_KEY", accessToken, oauth_signature);
			
			StringBuilder secureUrl = new StringBuilder(url).append("&").append(header);

			HttpGet httpGet = new HttpGet(secureUrl.toString());
			HttpClient httpclient = NetUtils.getHttpClient(context);

			HttpResponse response = httpclient.execute(httpGet);
			StatusLine statusLine = response.getStatusLine();
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				String result = EntityUtils.toString(entity, "UTF-8");
				entity.consumeContent();
				if (statusLine == null || 200 != statusLine.getStatusCode()){
					return null;
				}else {
					JSONObject root = new JSONObject(result);
					JSONObject user = root.optJSONObject("data");
					if (user != null) {
						String snsId = user.optString("openid");
						String nickname = user.optString("nick");
						String id = user.optString("name");
						String headurl = buildHeadUrl(user.optString("head"));
						return new SnsUser(snsId, nickname, id, SnsConnectionHelper.SnsType.SinaWeibo, headurl);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private static String buildHeadUrl(String baseUrl){
		if(TextUtils.isEmpty(baseUrl)){
			return "";
		}
		return baseUrl + "/100";
	}
	
	/**
	 * 发微博api，发布微博文字和已上传到其他地方的图片url
	 * @param context
	 * @param content 微博内容
	 * @param picUrl 已上传到其他地方可以使用的图片url
	 * @return 返回的json对象，失败时为null
	 */
	public final JSONObject postPicUrl(Context context, String content, String picUrl){
		try {
			// A null content is sent as "" so the signed value and the posted value agree, rather
			// than failing the signature or the request.
			if(content == null){
				content = "";
			}
			
			final String API = "http://open.t.qq.com/api/t/add_pic_url";
			String url = new UrlBuilder2(API).addParam("format", "json").toString();
			
			String oauth_nonce = ImageUtils.md5(ImageUtils.newUuid());
			String oauth_timestamp = OAuthUtil.currentTimestamp();
			
			ArrayList<OAuthParam> params = SnsConnectionHelper.buildOAuthParams("YOUR_QQWEIBO_APP_KEY", accessToken, oauth_nonce, oauth_timestamp);
			
			// A form-encoded POST body is part of the OAuth base string, so content and pic_url
			// are signed here and then posted with identical values below.
			params.add(new OAuthParam("format", "json"));
			params.add(new OAuthParam("content", content));
			params.add(new OAuthParam("pic_url", picUrl));
			
			String oauth_signature = SnsConnectionHelper.signPostRequest(API, params, "YOUR_QQWEIBO_APP_SECRET", tokenSecret);
			
			StringBuilder header = SnsConnectionHelper.buildAuthQuery(oauth_nonce, oauth_timestamp, "YOUR_QQWEIBO_APP_KEY", accessToken, oauth_signature);

			StringBuilder secureUrl = new StringBuilder(url).append("&").append(header);

			HttpPost httppost = new HttpPost(secureUrl.toString());

			//设置POST参数
			List<NameValuePair> params1 = new ArrayList<NameValuePair>();
			params1.add(new BasicNameValuePair("content", content));
			params1.add(new BasicNameValuePair("pic_url", picUrl));
			// The form entity is UTF-8 encoded to match the UTF-8 used when reading the reply.
			httppost.setEntity(new UrlEncodedFormEntity(params1, "UTF-8"));
			
			HttpClient httpclient = NetUtils.getHttpClient(context);
			HttpResponse reponse = httpclient.execute(httppost);
			StatusLine statusLine = reponse.getStatusLine();
			HttpEntity entity = reponse.getEntity();
			String result = EntityUtils.toString(entity, "UTF-8");
	    	entity.consumeContent();
			if (statusLine != null && 200 == statusLine.getStatusCode() && entity != null) {
					return new JSONObject(result);
			} else {
					return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 上传图片和文字
	 * @param context
	 * @param picPath 图片文件路径
	 * @param content 微博内容
	 * @return 返回的json对象，失败时为null
	 */
	public final JSONObject uploadPic(Context context, String picPath, String content){
		try {
			// The charset is used for the multipart text part so the posted content uses the same
			// UTF-8 encoding as the rest of the request.
			Charset urlCharSet = Charset.forName("UTF-8");
			if(content == null){
				content = "";
			}
			final String API = "http://open.t.qq.com/api/t/add_pic";
			String url = new UrlBuilder2(API).addParam("format", "json").toString();
			
			String oauth_nonce = ImageUtils.md5(ImageUtils.newUuid());
			String oauth_timestamp = OAuthUtil.currentTimestamp();
			
			ArrayList<OAuthParam> params = SnsConnectionHelper.buildOAuthParams("YOUR_QQWEIBO_APP_KEY", accessToken, oauth_nonce, oauth_timestamp);
			
			params.add(new OAuthParam("format", "json"));
			// Only format and content are signed. The picture travels in a multipart body, which
			// is not part of the OAuth base string.
			params.add(new OAuthParam("content", content));
			
			String oauth_signature = SnsConnectionHelper.signPostRequest(API, params, "YOUR_QQWEIBO_APP_SECRET", tokenSecret);
			
			StringBuilder header = SnsConnectionHelper.buildAuthQuery(oauth_nonce, oauth_timestamp, "YOUR_QQWEIBO_APP_KEY", accessToken, oauth_signature);

			StringBuilder secureUrl = new StringBuilder(url).append("&").append(header);

			HttpPost httppost = new HttpPost(secureUrl.toString());

			//文本，就是1个或者多个文字键值对
			List<NameValuePair> params1 = new ArrayList<NameValuePair>();
			params1.add(new BasicNameValuePair("content", content));
			
			MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
    		File file = new File(picPath);
			// If no file exists at picPath, the request is still sent with only the content part.
			if(file.exists()){
				multipartEntity.addPart("pic", new ByteArrayBody(NetUtils.readFileBytes(file), file.getName()));
			}
    		// content is sent as a multipart text field with the same value that was signed above.
    		multipartEntity.addPart("content", new StringBody(content, urlCharSet));
    		httppost.setEntity(multipartEntity);

			HttpClient httpclient = NetUtils.getHttpClient(context);
			HttpResponse reponse = httpclient.execute(httppost);
			StatusLine statusLine = reponse.getStatusLine();
			HttpEntity entity = reponse.getEntity();
			String result = EntityUtils.toString(entity, "UTF-8");
	    	entity.consumeContent();
			if (statusLine != null && 200 == statusLine.getStatusCode() && entity != null) {
					return new JSONObject(result);
			} else {
					return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Posts a private message to receiverOpenId, following the same signing steps as postPicUrl.
	 * content and fopenid are signed and then sent in the UTF-8 form body.
	 */
	public final JSONObject sendPrivateMessage(Context context, String content, String receiverOpenId) {
		try {
			if(content == null){
				content = "";
			}

			final String API = "http://open.t.qq.com/api/private/add";
			String url = new UrlBuilder2(API).addParam("format", "json").toString();
			
			String oauth_nonce = ImageUtils.md5(ImageUtils.newUuid());
			String oauth_timestamp = OAuthUtil.currentTimestamp();
			
			ArrayList<OAuthParam> params = SnsConnectionHelper.buildOAuthParams("YOUR_QQWEIBO_APP_KEY", accessToken, oauth_nonce, oauth_timestamp);
			
			params.add(new OAuthParam("format", "json"));
			params.add(new OAuthParam("content", content));
			// receiverOpenId is signed and posted as given; no check is made for null or empty
			// here.
			params.add(new OAuthParam("fopenid", receiverOpenId));
			
			String oauth_signature = SnsConnectionHelper.signPostRequest(API, params, "YOUR_QQWEIBO_APP_SECRET", tokenSecret);
			
			StringBuilder header = SnsConnectionHelper.buildAuthQuery(oauth_nonce, oauth_timestamp, "YOUR_QQWEIBO_APP_KEY", accessToken, oauth_signature);

			StringBuilder secureUrl = new StringBuilder(url).append("&").append(header);

			HttpPost httppost = new HttpPost(secureUrl.toString());

			//设置POST参数
			List<NameValuePair> params1 = new ArrayList<NameValuePair>();
			params1.add(new BasicNameValuePair("content", content));
			params1.add(new BasicNameValuePair("fopenid", receiverOpenId));
			httppost.setEntity(new UrlEncodedFormEntity(params1, "UTF-8"));

			HttpClient httpclient = NetUtils.getHttpClient(context);
			HttpResponse reponse = httpclient.execute(httppost);
			StatusLine statusLine = reponse.getStatusLine();
			HttpEntity entity = reponse.getEntity();
			String result = EntityUtils.toString(entity, "UTF-8");
	    	entity.consumeContent();
			// Only a 200 status yields a parsed JSONObject. Any other status gives null, and a
			// body that is not valid JSON ends in the catch block and also gives null.
			if (statusLine != null && 200 == statusLine.getStatusCode() && entity != null) {
					return new JSONObject(result);
			} else {
					return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
