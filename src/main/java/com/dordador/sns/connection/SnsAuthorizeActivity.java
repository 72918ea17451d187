/*
 * Runs a three-legged OAuth 1.0a sign-in for Sina or Tencent weibo inside a WebView and returns
 * the resulting account to the caller. onCreate picks the keys by sns_type; then a background
 * thread fetches a request token, and the UI thread loads the authorize page. When the page
 * redirects to CALLBACK_URL, another thread exchanges the verifier for an access token, loads the
 * user's profile and hands it to finishWithAccount. The request token fields are written by the
 * first thread before the page loads, so they are set by the time the callback starts the second.
 */
package com.dordador.sns.connection;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dordador.sns.connection.SnsConnectionHelper.SnsType;
import com.dordador.sns.connection.oauth1.OAuthParam;
import com.dordador.sns.connection.oauth1.OAuthUtil;
import com.dordador.util.ImageUtils;
import com.dordador.util.NetUtils;
import com.dordador.util.UserPrefs;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 微博授权页面（OAuth 1.0a）：取请求令牌，在页面里让用户授权，用 oauth_verifier 换访问令牌，
 * 再取用户资料。成功时以 RESULT_OK 返回，data 带 "sns" 账号；失败或取消时 RESULT_CANCELED。
 */
public class SnsAuthorizeActivity extends Activity {

	/**
	 * The authorize page is told to redirect here; shouldOverrideUrlLoading catches any URL
	 * starting with it instead of letting the WebView load it.
	 */
	private static final String CALLBACK_URL = "imagetalk://sns_authorize";

	private SnsType snsType;
	private boolean forceLogin;
	private String consumerKey;
	private String consumerSecret;
	private String requestToken;
	private String requestTokenSecret;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// valueOf throws if the extra is missing or is not a SnsType name, so callers must pass
		// sns_type.
		snsType = SnsType.valueOf(getIntent().getStringExtra("sns_type"));
		forceLogin = getIntent().getBooleanExtra("force_login", false);
		if (SnsType.SinaWeibo.equals(snsType)) {
			consumerKey = "YOUR_CONSUMER_KEY";
			consumerSecret = "YOUR_CONSUMER_SECRET";
		} else {
			consumerKey = "YOUR_QQWEIBO_APP_KEY";
			consumerSecret = "YOUR_QQWEIBO_APP_SECRET";
		}
		webView = new WebView(this);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith(CALLBACK_URL)) {
					// A missing oauth_verifier makes fetchAccount return null, and the activity
					// then reports failure.
					final String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
					// The network work runs off the UI thread; finishWithAccount switches back to
					// it.
					new Thread(new Runnable() {
						public void run() {
							finishWithAccount(fetchAccount(verifier));
						}
					}).start();
					// Returning true stops the WebView from trying to load the custom-scheme URL.
					return true;
				}
				return false;
			}
		});
		setContentView(webView);
		new Thread(new Runnable() {
			public void run() {
				final String authorizeUrl = fetchRequestToken();
				runOnUiThread(new Runnable() {
					public void run() {
						if (null == authorizeUrl) {
							onAuthorizeFailed();
						} else {
							webView.loadUrl(authorizeUrl);
						}
					}
				});
			}
		}).start();
	}

	private String oauthUrl(String step) {
		if (SnsType.SinaWeibo.equals(snsType)) {
			return "http://api.t.sina.com.cn/oauth/" + step;
		}
		return "http://open.t.qq.com/cgi-bin/" + step;
	}

	/**
	 * 取请求令牌，返回授权页地址；失败返回 null。
	 */
	private String fetchRequestToken() {
		// No token exists yet, so null and an empty secret are passed for the first leg.
		List<NameValuePair> reply = signedGet(oauthUrl("request_token"), null, "",
				new OAuthParam("oauth_callback", CALLBACK_URL));
		requestToken = valueOf(reply, "oauth_token");
		requestTokenSecret = valueOf(reply, "oauth_token_secret");
		if (null == requestToken) {
			return null;
		}
		// The token is percent-encoded for the query string; forceLogin from the intent adds
		// forcelogin=true.
		return oauthUrl("authorize") + "?oauth_token=" + OAuthUtil.percentEncode(requestToken)
				+ (forceLogin ? "&forcelogin=true" : "");
	}

	/**
	 * 换访问令牌并取用户资料；失败返回 null。
	 */
	private SnsAccount fetchAccount(String verifier) {
		if (null == verifier) {
			return null;
		}
		List<NameValuePair> reply = signedGet(oauthUrl("access_token"), requestToken,
				requestTokenSecret, new OAuthParam("oauth_verifier", verifier));
		String token = valueOf(reply, "oauth_token");
		String tokenSecret = valueOf(reply, "oauth_token_secret");
		// A reply without oauth_token, including any failed or non-200 request, ends the flow with
		// null.
		if (null == token) {
			return null;
		}
		try {
			if (SnsType.SinaWeibo.equals(snsType)) {
				// The user_id in the access-token reply selects whose profile is fetched.
				String uid = valueOf(reply, "user_id");
				String json = get("http://api.t.sina.com.cn/users/show.json", token, tokenSecret,
						new OAuthParam("user_id", uid));
				return null == json ? null : SinaWeiboAccount.fromJsonUser(new JSONObject(json),
						token, UserPrefs.getUserId(this), "1.0", tokenSecret);
			}
			String json = get("http://open.t.qq.com/api/user/info", token, tokenSecret,
					new OAuthParam("format", "json"));
			SnsAccount account = null == json ? null : QQWeiboConnection.fromJson(
					new JSONObject(json).optJSONObject("data"), token, tokenSecret, null, null);
			if (null != account) {
				// Ties the weibo account to the signed-in app user.
				account.userId = UserPrefs.getUserId(this);
				account.oauthVersion = "1.0";
			}
			return account;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private List<NameValuePair> signedGet(String url, String token, String tokenSecret,
			OAuthParam extra) {
		String body = get(url, token, tokenSecret, extra);
		// Token replies are form-encoded name=value pairs joined by &; a null body gives a null
		// list, which valueOf treats as holding no values.
		return null == body ? null : URLEncodedUtils.parse(body, java.nio.charset.Charset.forName("UTF-8"));
	}

	/**
	 * 签名的 GET，协议参数放在查询串里；只有 200 才返回响应体。
	 */
	private String get(String url, String token, String tokenSecret, OAuthParam extra) {
		try {
			// Every request gets a fresh nonce: the MD5 of a new UUID.
			String nonce = ImageUtils.md5(ImageUtils.newUuid());
			String timestamp = OAuthUtil.currentTimestamp();
			ArrayList<OAuthParam> params = SnsConnectionHelper.buildOAuthParams(consumerKey,
					token, nonce, timestamp);
			// The extra parameter is signed with the protocol parameters but appended to the query
			// separately below, since buildAuthQuery is not given it.
			params.add(extra);
			String signature = SnsConnectionHelper.signGetRequest(url, params, consumerSecret,
					tokenSecret);
			StringBuilder query = SnsConnectionHelper.buildAuthQuery(nonce, timestamp,
					consumerKey, token, signature);
			query.append('&').append(OAuthUtil.percentEncode(extra.name)).append('=')
					.append(OAuthUtil.percentEncode(extra.value));
			HttpResponse response = NetUtils.getHttpClient(this).execute(
					new HttpGet(url + "?" + query));
			// The body is read before the status check, so the entity is consumed either way; any
			// status other than 200 returns null.
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			if (200 == response.getStatusLine().getStatusCode()) {
				return body;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the first match, or null when the list is null or has no pair with that name.
	 */
	private static String valueOf(List<NameValuePair> pairs, String name) {
		if (null != pairs) {
			for (NameValuePair pair : pairs) {
				if (name.equals(pair.getName())) {
					return pair.getValue();
				}
			}
		}
		return null;
	}

	private void finishWithAccount(final SnsAccount account) {
		// Called from a worker thread, while setResult, finish and the Toast must run on the UI
		// thread.
		runOnUiThread(new Runnable() {
			public void run() {
				if (null == account) {
					onAuthorizeFailed();
				} else {
					Intent data = new Intent();
					// The account travels as a Parcelable, written by SnsAccount.writeToParcel.
					data.putExtra("sns", account);
					setResult(RESULT_OK, data);
					finish();
				}
			}
		});
	}

	private void onAuthorizeFailed() {
		Toast.makeText(this, "授权失败，请稍后再试", Toast.LENGTH_SHORT).show();
		// Failure returns RESULT_CANCELED, the same result as the user backing out, so the caller
		// needs only one check for both.
		setResult(RESULT_CANCELED);
		finish();
	}
}
