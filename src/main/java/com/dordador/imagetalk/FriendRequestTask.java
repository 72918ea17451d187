/*
 * Sends a friend request for targetUser by posting its id, plus an optional message, to the
 * signed-in user's following path; run() is meant for a worker thread. The server reply is reduced
 * to a code from 0 to 3 and posted to a Handler. The Handler shows a toast and, for codes 1 to 3,
 * tells the optional listener 1 for success or 0 for refusal. Because the Handler is created with
 * the object, the task must be constructed on a thread with a Looper, and the toast and listener
 * run there.
 */
package com.dordador.imagetalk;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.dordador.imagetalk.model.UserBrief;
import com.dordador.util.ImageUtils;
import com.dordador.util.NetUtils;
import com.dordador.util.ToastUtils;
import com.dordador.util.UrlBuilder;
import com.dordador.util.UserPrefs;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public final class FriendRequestTask implements Runnable {
	public interface ResultListener {
		void onResult(int result);
	}

	private Context context;
	private UserBrief targetUser;
	private String message;
	private ResultListener listener;

	public FriendRequestTask(Context context, UserBrief targetUser, String message) {
		this.context = context;
		this.targetUser = targetUser;
		this.message = message;
	}

	@Override
	public void run() {
		try {
			// A null target sends nothing and produces no toast or listener call.
			if (targetUser != null) {
				String userId = UserPrefs.getUserId(context);
				String token = ImageUtils.getOauthToken(context);
				final String url = new UrlBuilder().path(userId).path("following").toString();
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("target_id", targetUser.id));
				if (!TextUtils.isEmpty(message)) {
					params.add(new BasicNameValuePair("message", message));
				}
				JSONObject responseObject = NetUtils.postJson(context, url, token, params);
				if (responseObject != null) {
					// Any reply carrying a status key counts as success, whatever its value.
					// Without it, the error friend_count_reached_max gives code 2, and any other
					// error, or no reply at all, gives code 3.
					if (responseObject.has("status")) {
						handler.sendEmptyMessage(1);
					} else {
						String error = responseObject.optString("error");
						if ("friend_count_reached_max".equals(error)) {
							handler.sendEmptyMessage(2);
						} else {
							handler.sendEmptyMessage(3);
						}
					}
				} else {
					handler.sendEmptyMessage(3);
				}
			}
		} catch (NetUtils.NetworkException e) {
			handler.sendEmptyMessage(0);
			e.printStackTrace();
		}
	}

	public void setListener(ResultListener listener) {
		this.listener = listener;
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			Context ctx = context;
			switch (message.what) {
			case 0:
				ToastUtils.showShort(ctx, ctx.getString(R.string.network_connection_occured_error));
				break;
			case 1:
				ToastUtils.showShort(ctx, ctx.getString(R.string.friendship_request_message_send_succeed));
				if (listener != null) {
					listener.onResult(1);
				}
				break;
			case 2:
				ToastUtils.showShort(ctx, ctx.getString(R.string.friends_count_reached_max_limit));
				if (listener != null) {
					listener.onResult(0);
				}
				break;
			case 3:
				ToastUtils.showShort(ctx, ctx.getString(R.string.friendship_request_message_send_failed));
				if (listener != null) {
					listener.onResult(0);
				}
				break;
			}
		};
	};
}
