/*
 * Builds OAuth 1.0a HMAC-SHA1 signatures and their protocol parameters for the microblog services,
 * and opens the authorization screen, whose result comes back in onActivityResult. A caller first
 * makes the parameter list with buildOAuthParams and adds its own request parameters. It then
 * signs the list with signGetRequest or signPostRequest. Finally it sends the same nonce,
 * timestamp, key and token with the signature, either as an Authorization header or as a query
 * string. The nonce and timestamp given to the header or query must be the ones that were signed,
 * or the server computes a different signature. The file also builds status texts that carry a
 * photo's link.
 */
package com.dordador.sns.connection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import com.dordador.imagetalk.R;
import com.dordador.sns.connection.oauth1.OAuthParam;
import com.dordador.sns.connection.oauth1.OAuthUtil;
import com.dordador.util.UrlBuilder;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 第三方微博的 OAuth 1.0a（HMAC-SHA1）签名与授权入口。
 */
public final class SnsConnectionHelper {

	/**
	 * Service kinds; startAuthorization sends name() through the intent, so renaming a constant
	 * changes the string stored under "sns_type".
	 */
	public static enum SnsType {
		SinaWeibo, QQWeibo, Renren, Kaixin001, Douban
	}

	/**
	 * 授权结果经 onActivityResult 返回，RESULT_OK 时 data 带 "sns" 账号。
	 */
	public static final int REQUEST_AUTHORIZE = 258963;

	/**
	 * 打开授权页面（请求令牌、用户授权、换取访问令牌）；forceLogin 时要求用户重新登录微博。
	 */
	public static final void startAuthorization(Activity activity,
			SnsType snsType, boolean forceLogin) {
		Intent intent = new Intent(activity, SnsAuthorizeActivity.class);
		intent.putExtra("sns_type", snsType.name());
		intent.putExtra("force_login", forceLogin);
		// The result arrives in the calling activity's onActivityResult with REQUEST_AUTHORIZE as
		// its request code.
		activity.startActivityForResult(intent, REQUEST_AUTHORIZE);
	}

	/**
	 * 服务器接口里的第三方类型名。
	 */
	public static final String getSnsName(SnsType snsType) {
		switch (snsType) {
		case SinaWeibo:
			return "sina";
		case QQWeibo:
			return "tencent";
		// Renren, Kaixin001 and Douban have no server name here and give null, so callers must
		// check before sending it.
		default:
			return null;
		}
	}

	/**
	 * 照片的公开地址：API 根地址下的 photos/{id}（不需要令牌即可取图），用在分享短信和微博里。
	 */
	public static final String photoUrlSuffix(String photoId) {
		return new UrlBuilder().append("photos").append(photoId).toString();
	}

	/**
	 * 微博文字后面接上照片地址。
	 */
	public static final String appendPhotoUrl(String content, String photoId) {
		// Empty or null content gives the link alone; "nice" gives "nice " followed by the link,
		// with one space between.
		return (TextUtils.isEmpty(content) ? "" : content + " ") + photoUrlSuffix(photoId);
	}

	/**
	 * 同步到新浪微博的照片文字；没有文字时用分享照片的模板。
	 */
	public static final String buildPhotoStatus(Context context, String content,
			String photoId) {
		// With no text, the link is passed as the template's argument rather than sent bare.
		if (TextUtils.isEmpty(content)) {
			return context.getString(R.string.share_photo_content_template,
					photoUrlSuffix(photoId));
		}
		return appendPhotoUrl(content, photoId);
	}

	/**
	 * 协议参数；没有 token（请求令牌时）就不带 oauth_token。
	 */
	public static final ArrayList<OAuthParam> buildOAuthParams(
			String consumerKey, String token, String nonce, String timestamp) {
		ArrayList<OAuthParam> params = new ArrayList<OAuthParam>();
		params.add(new OAuthParam("oauth_consumer_key", consumerKey));
		params.add(new OAuthParam("oauth_nonce", nonce));
		params.add(new OAuthParam("oauth_signature_method", "HMAC-SHA1"));
		params.add(new OAuthParam("oauth_timestamp", timestamp));
		// A null or empty token leaves oauth_token out entirely, so request-token calls sign
		// without it; the header and query builders skip it the same way.
		if (!TextUtils.isEmpty(token)) {
			params.add(new OAuthParam("oauth_token", token));
		}
		// The list is mutable so callers can add their request parameters before signing; the
		// order here does not matter because sign sorts.
		params.add(new OAuthParam("oauth_version", "1.0"));
		return params;
	}

	/**
	 * The method name is part of the signed base string, so a GET signature does not verify for a
	 * POST to the same URL.
	 */
	public static final String signGetRequest(String url,
			List<OAuthParam> params, String consumerSecret, String tokenSecret)
			throws InvalidKeyException, NoSuchAlgorithmException {
		return sign("GET", url, params, consumerSecret, tokenSecret);
	}

	public static final String signPostRequest(String url,
			List<OAuthParam> params, String consumerSecret, String tokenSecret)
			throws InvalidKeyException, NoSuchAlgorithmException {
		return sign("POST", url, params, consumerSecret, tokenSecret);
	}

	/**
	 * 签名基串：方法&编码后的地址&编码后的排序参数串；密钥：consumerSecret&tokenSecret。
	 */
	private static String sign(String method, String url,
			List<OAuthParam> params, String consumerSecret, String tokenSecret)
			throws InvalidKeyException, NoSuchAlgorithmException {
		// Sorts a copy, so the caller's list keeps its order; OAuthParam orders by encoded name
		// and then by encoded value.
		ArrayList<OAuthParam> sorted = new ArrayList<OAuthParam>(params);
		Collections.sort(sorted);
		StringBuilder normalized = new StringBuilder();
		for (int i = 0; i < sorted.size(); i++) {
			OAuthParam param = sorted.get(i);
			if (i > 0) {
				normalized.append('&');
			}
			// Each name and value is encoded on its own and joined as name=value pairs separated
			// by &, e.g. oauth_nonce=abc&oauth_timestamp=1000.
			normalized.append(OAuthUtil.percentEncode(param.name)).append('=')
					.append(OAuthUtil.percentEncode(param.value));
		}
		// The joined parameter string is encoded a second time, so a=1&b=2 appears in the base
		// string as a%3D1%26b%3D2.
		String baseString = method + "&" + OAuthUtil.percentEncode(url) + "&"
				+ OAuthUtil.percentEncode(normalized.toString());
		// percentEncode turns null into an empty string, so with no token secret the key is the
		// encoded consumer secret followed by a lone &.
		String key = OAuthUtil.percentEncode(consumerSecret) + "&"
				+ OAuthUtil.percentEncode(tokenSecret);
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key.getBytes(), "HmacSHA1"));
		byte[] digest = mac.doFinal(baseString.getBytes());
		// NO_WRAP keeps the Base64 text on one line so it fits in a header; its +, / and = are
		// percent-encoded by the builders below.
		return Base64.encodeToString(digest, Base64.NO_WRAP);
	}

	/**
	 * Authorization: OAuth ... 请求头（新浪微博）。
	 */
	public static final String buildAuthorizationHeader(String nonce,
			String timestamp, String consumerKey, String token, String signature) {
		// Fields are written in the same sorted order and quoted; the signature must come from
		// sign with this same nonce, timestamp and token.
		StringBuilder header = new StringBuilder("OAuth ");
		header.append("oauth_consumer_key=\"").append(OAuthUtil.percentEncode(consumerKey)).append("\", ");
		header.append("oauth_nonce=\"").append(OAuthUtil.percentEncode(nonce)).append("\", ");
		header.append("oauth_signature=\"").append(OAuthUtil.percentEncode(signature)).append("\", ");
		header.append("oauth_signature_method=\"HMAC-SHA1\", ");
		// The timestamp goes in unencoded, so it must hold only digits, as currentTimestamp gives.
		header.append("oauth_timestamp=\"").append(timestamp).append("\", ");
		if (!TextUtils.isEmpty(token)) {
			header.append("oauth_token=\"").append(OAuthUtil.percentEncode(token)).append("\", ");
		}
		header.append("oauth_version=\"1.0\"");
		return header.toString();
	}

	/**
	 * 同样的协议参数放进查询串（腾讯微博）。
	 */
	public static final StringBuilder buildAuthQuery(String nonce,
			String timestamp, String consumerKey, String token, String signature) {
		// Gives the same fields as the header, without quotes and without a leading "?"; the
		// StringBuilder is returned so callers can append their own parameters after "&".
		StringBuilder query = new StringBuilder();
		query.append("oauth_consumer_key=").append(OAuthUtil.percentEncode(consumerKey));
		query.append("&oauth_nonce=").append(OAuthUtil.percentEncode(nonce));
		query.append("&oauth_signature=").append(OAuthUtil.percentEncode(signature));
		query.append("&oauth_signature_method=HMAC-SHA1");
		query.append("&oauth_timestamp=").append(timestamp);
		if (!TextUtils.isEmpty(token)) {
			query.append("&oauth_token=").append(OAuthUtil.percentEncode(token));
		}
		query.append("&oauth_version=1.0");
		return query;
	}
}
