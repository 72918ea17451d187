package com.dordador.imagetalk;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dordador.util.Analytics;
import com.dordador.util.NetUtils;
import com.dordador.util.NetUtils.NetworkException;
import com.dordador.util.UrlBuilder;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Login worker. It posts an OAuth password grant, stores the returned credentials, then downloads
 * the profile, and reports each step to uiHandler.
 */
final class LoginActivity$3 implements java.lang.Runnable {
	LoginActivity$3(LoginActivity loginactivity) {
		super();
		owner = loginactivity;
	}

	@Override
	public final void run() {
		// Reads the EditText fields off the UI thread, after validation has already passed on the
		// UI thread.
		String email = owner.emailField.getText().toString();
		String password = owner.passwordField.getText().toString();

		List params;

		String accessToken = null;
		String userId = null;
		String url = null;
		JSONObject json = null;
		int expiresIn = 0;
		boolean isActivated = true;
		boolean isAppActivated = false;

		// 检查网络
		if (!NetUtils.isConnected(owner)) {
			owner.uiHandler.sendEmptyMessage(6000);
			return;
		}
		owner.uiHandler.sendEmptyMessage(4000);
		// Set only after the connectivity check, so the no-network path never marks a login as
		// pending.
		owner.loginPending = true;

		params = new ArrayList();
		params.add(new BasicNameValuePair("username", email));
		params.add(new BasicNameValuePair("password", password));
		params.add(new BasicNameValuePair("client_id", "YOUR_CLIENT_ID"));
		params.add(new BasicNameValuePair("grant_type", "password"));

		url = new UrlBuilder().append("oauth").append("token").toString();
		try {
			json = NetUtils.postJson(owner, url, null, params);
			// The user cancelled the spinner during the POST, so the result is dropped and
			// uiHandler is left alone.
			if (!owner.loginPending) {
				return;
			}
			if (null == json || json.has("error")) {
				// "invalid_grant" means the credentials were rejected. Any other error, or a null
				// reply, is reported as a generic failure.
				if (null != json && "invalid_grant".equals(json.optString("error"))) {
					owner.uiHandler.sendEmptyMessage(7000);
				} else {
					owner.uiHandler.sendEmptyMessage(5000);
				}
				return;
			}
			accessToken = json.optString("access_token");
			expiresIn = json.optInt("expires_in");
			userId = json.optString("user_id");

			// 统计：报告登录
			Analytics.reportLogin(owner, userId);

			isActivated = json.optBoolean("activated");
			isAppActivated = json.optBoolean("app_activated");

			// Committed before the profile download, so a download failure still leaves the token
			// and user id stored.
			SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(owner).edit();
			preferencesEditor.putString("email", email);
			preferencesEditor.putString("oauth_token", accessToken);
			preferencesEditor.putInt("expires_in", expiresIn);
			preferencesEditor.putString("user_id", userId);
			preferencesEditor.putBoolean("activated", isActivated);
			preferencesEditor.putBoolean("app_activated", isAppActivated);
			preferencesEditor.commit();

			// When the app is not activated, a failed download is ignored and the flow continues
			// to profile setup. When it is activated, the download must succeed.
			if (!isAppActivated) {
				owner.downloadUserProfile(userId, accessToken);
				owner.uiHandler.sendEmptyMessage(8000);
			} else if (owner.downloadUserProfile(userId, accessToken)) {
				owner.uiHandler.sendEmptyMessage(8000);
				return;
			} else {
				owner.uiHandler.sendEmptyMessage(5000);
				return;
			}
		} catch (NetworkException e) {
			owner.uiHandler.sendEmptyMessage(0);
		} finally {
			owner.loginPending = false;
		}

	}

	final LoginActivity owner;
}
