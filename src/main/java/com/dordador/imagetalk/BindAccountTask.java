/*
 * Binds an authorized QQ Weibo account to the signed-in user on a worker thread. It posts the
 * account's third-party id, OAuth token, secret and version to the server's account/bind endpoint,
 * then reports the outcome to the owning activity through its handler. On success, the handler
 * receives the account as the message object, now carrying the server's user_id. The caller sets
 * the owner's bindingAccount flag before starting the thread, and run clears it when it ends,
 * whatever the outcome.
 */
package com.dordador.imagetalk;

import android.os.Message;

import com.dordador.sns.connection.SnsAccount;
import com.dordador.util.NetUtils;
import com.dordador.util.UrlBuilder;
import com.dordador.util.UserPrefs;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

final class BindAccountTask implements Runnable {
	final QQWeiboFriendsActivity owner;
	/** 绑定的QQ微博帐号 **/
	private final SnsAccount account; 
	
	BindAccountTask(QQWeiboFriendsActivity owner, SnsAccount account) {
		this.owner = owner;
		this.account = account;
	}
	
	@Override
	public final void run() {
		try {
			// Sent before any network work, so the progress dialog is up while the request runs.
			owner.handler.sendEmptyMessage(QQWeiboFriendsActivity.MSG_BIND_ACCOUNT_BEGAN);
			QQWeiboFriendsActivity activity = owner;
			String imageTalkUserId = UserPrefs.getUserId(activity);
			String url = new UrlBuilder().append("account").append("bind").toString();
			ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("user_id", imageTalkUserId));
			nameValuePairs.add(new BasicNameValuePair("type", "tencent"));
			nameValuePairs.add(new BasicNameValuePair("thirdparty_uid", account.snsUserId));
			nameValuePairs.add(new BasicNameValuePair("tp_oauth_token", account.accessToken));
			nameValuePairs.add(new BasicNameValuePair("tp_oauth_token_secret", account.tokenSecret));
			nameValuePairs.add(new BasicNameValuePair("oauth_version", account.oauthVersion));
			// Uses the user's own OAuth token; a null reply falls through to the generic failure
			// message, the same as an unrecognised error.
			JSONObject object = NetUtils.postJson(activity, url, UserPrefs.getOauthToken(activity), nameValuePairs);
			if (object != null) {
				if (object.has("user_id")) {// 绑定成功后，服务器将提供用户识别号
					String userId = object.optString("user_id");
					account.userId = userId;
					Message msg = Message.obtain(owner.handler,
							QQWeiboFriendsActivity.MSG_BIND_ACCOUNT_SUCCEED, account);
					owner.handler.sendMessage(msg);
				} else if ("thirdparty_account_bound".equals(object.optString("error"))) {// 已有其他账号绑定此QQ微博帐号，将不允许重复绑定
					owner.handler.sendEmptyMessage(QQWeiboFriendsActivity.MSG_BIND_QQ_WEIBO_ACCOUNT);
				} else if ("dordador_account_bound".equals(object.optString("error"))) {// 当前账号已绑定其他QQ微博账号
					owner.handler.sendEmptyMessage(QQWeiboFriendsActivity.MSG_BIND_DORDADOR_WEIBO_ACCOUNT);
				} else {
					owner.handler.sendEmptyMessage(QQWeiboFriendsActivity.MSG_BIND_ACCOUNT_FAILED);
				}
			} else {
				owner.handler.sendEmptyMessage(QQWeiboFriendsActivity.MSG_BIND_ACCOUNT_FAILED);
			}
		} catch (NetUtils.NetworkException e) {
			owner.bindingAccount = false;
			owner.handler.sendEmptyMessage(QQWeiboFriendsActivity.MSG_NETWORK_ERROR);
		} finally {
			owner.bindingAccount = false;
		}
	}
}
