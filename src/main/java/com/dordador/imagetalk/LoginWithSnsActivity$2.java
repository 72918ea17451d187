package com.dordador.imagetalk;

import android.os.Message;

import com.dordador.sns.connection.SnsConnectionHelper;
import com.dordador.util.NetUtils;
import com.dordador.util.NetUtils.NetworkException;
import com.dordador.util.UrlBuilder;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Creates a new account from the SNS credentials, stores the returned token and user id, and hands
 * back the SnsAccount with its userId filled in.
 */
final class LoginWithSnsActivity$2 implements java.lang.Runnable {
	LoginWithSnsActivity$2(LoginWithSnsActivity loginwithsnsactivity) {
		super();
		owner = loginwithsnsactivity;
	}

	@Override
	public final void run() {
		try {
			owner.uiHandler.sendEmptyMessage(1);
			JSONObject json = null;
			String userId;
			String accessToken;
			List<BasicNameValuePair> params = null;
			String url = null;
			// onClick has already set this before starting the thread; kept set here until finally.
			owner.creatingAccount = true;
			url = new UrlBuilder().append("account").append("users").toString();

			params = new ArrayList();
			params.add(new BasicNameValuePair("type", SnsConnectionHelper.getSnsName(SnsConnectionHelper.SnsType.valueOf(owner.snsAccount.snsType))));
			params.add(new BasicNameValuePair("thirdparty_uid", owner.snsAccount.snsUserId));
			params.add(new BasicNameValuePair("tp_oauth_token", owner.snsAccount.accessToken));
			params.add(new BasicNameValuePair("tp_oauth_token_secret", owner.snsAccount.tokenSecret));
			params.add(new BasicNameValuePair("oauth_version", owner.snsAccount.oauthVersion));
			params.add(new BasicNameValuePair("client_id", "YOUR_CLIENT_ID"));

			json = NetUtils.postJson(owner, url, null, params);
			if (null != json) {
				// Success is judged only by whether user_id is present. Any other JSON counts as
				// failure, message 3.
				if (json.has("user_id")) {
					userId = json.optString("user_id");
					accessToken = json.optString("access_token");
					owner.preferencesEditor4.putString("oauth_token", accessToken);
					owner.preferencesEditor4.putString("user_id", userId);
					owner.preferencesEditor4.commit();
					// The shared SnsAccount is changed from this thread before it is sent to the
					// UI as msg.obj.
					owner.snsAccount.userId = userId;
					Message message2 = Message.obtain(owner.uiHandler, 2, owner.snsAccount);
					owner.uiHandler.sendMessage(message2);
					return;
				}

				owner.uiHandler.sendEmptyMessage(3);
			} else {
				owner.uiHandler.sendEmptyMessage(0);
			}
		} catch (NetworkException e) {
			owner.creatingAccount = false;
			owner.uiHandler.sendEmptyMessage(0);
		} finally {
			// Always cleared, on success too, so the button works again after any outcome.
			owner.creatingAccount = false;
		}
	}

	final LoginWithSnsActivity owner;
}
