/*
 * Lets the user write a short message to go with a friend request to the user passed in the
 * launching Intent, then posts it from a background thread. A text watcher shows how many of 60
 * characters remain, and the send click checks the length again before starting SendRequestTask.
 * The activity returns the target's id as an OK result and finishes straight away, without waiting
 * for the server. The worker reports its outcome by sending a code to resultHandler, which shows
 * one of four toasts on the main thread.
 */
package com.dordador.imagetalk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dordador.imagetalk.model.UserBrief;
import com.dordador.util.ImageUtils;
import com.dordador.util.NetUtils;
import com.dordador.util.ToastUtils;
import com.dordador.util.UrlBuilder;
import com.dordador.util.UserPrefs;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class FriendshipRequestActivity extends Activity {

	/**
	 * Remaining-characters counter, rewritten on every text change.
	 */
	TextView wordsRestView;

	private EditText contentInput;

	/**
	 * Target of the request, read from the "user_info" extra; when it is null, sending only closes
	 * the screen.
	 */
	private UserBrief userInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		userInfo = getIntent().getParcelableExtra("user_info");

		setContentView(R.layout.friendship_request_editor_layout);

		contentInput = (EditText) findViewById(R.id.friendship_request_editor_content);
		wordsRestView = (TextView) findViewById(R.id.friendship_request_editor_words_rest);

		contentInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				Resources res = getResources();

				// The count is 60 minus the raw length, so it can go below zero; for example, 65
				// characters shows -5 in the error colour.
				final int rest = 60 - s.toString().length();
				wordsRestView.setText(String.valueOf(rest));

				if (rest < 0) {
					wordsRestView.setTextColor(res
							.getColor(R.color.words_rest_length_err_color));
				} else {
					wordsRestView.setTextColor(res
							.getColor(R.color.words_rest_length_color));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

		});
		// Setting text fires onTextChanged, so the counter reads 60 before the user types
		// anything.
		contentInput.setText("");
	}

	/**
	 * Created on the main thread, so the worker thread can show toasts through it; codes are 1
	 * sent, 2 friend limit reached, 3 server-side failure, 0 network exception.
	 */
	private Handler resultHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: // 发送请求成功
				ToastUtils.showShort(
						FriendshipRequestActivity.this,
						getString(R.string.friendship_request_message_send_succeed));
				break;
			case 2: // 已到达好友数量上限
				ToastUtils
						.showShort(
								FriendshipRequestActivity.this,
								getString(R.string.friends_count_reached_max_limit));
				break;
			case 3: // 发送相应失败
				ToastUtils
						.showShort(
								FriendshipRequestActivity.this,
								getString(R.string.friendship_request_message_send_failed));
				break;
			case 0: // 网络异常
				ToastUtils.showShort(FriendshipRequestActivity.this,
						getString(R.string.network_connection_occured_error));
				break;
			default:
				break;
			}
		}
	};

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.friendship_request_editor_send:

			// Trimming and newline removal happen before the check, so the 60 limit applies to the
			// text actually sent, which can be shorter than what the counter showed.
			String content = contentInput.getText().toString().trim();
			content = ImageUtils.removeNewlines(content);
			if (content.length() > 60) {
				contentInput
						.setError(getString(R.string.friendship_request_message_length_err_hint));
				ToastUtils
						.showShort(
								this,
								getString(R.string.friendship_request_message_length_err_hint));
				return;
			} else {
				if (userInfo == null) {
					finish();
					return;
				}

				// The outcome arrives later through resultHandler, after this screen has already
				// finished.
				new Thread(new SendRequestTask(userInfo, content)).start();

				Intent returnIntent = new Intent();
				// The caller gets the target id as soon as the request starts, not after the
				// server confirms it.
				returnIntent.putExtra("user_id", userInfo.id);
				setResult(RESULT_OK, returnIntent);
				finish();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Holds the target and message captured at click time, so later edits cannot change what is
	 * posted.
	 */
	private final class SendRequestTask implements Runnable {

		private UserBrief userInfo;
		private String message;

		public SendRequestTask(UserBrief userInfo, String message) {
			this.userInfo = userInfo;
			this.message = message;
		}

		public final void run() {
			try {
				Context context = FriendshipRequestActivity.this;

				String currentUserId = UserPrefs.getUserId(context);
				String oauthToken = ImageUtils.getOauthToken(context);
				// The path is the current user's id followed by "following"; the target goes in
				// the form body as target_id.
				String url = new UrlBuilder().addSegment(currentUserId)
						.addSegment("following").toString();

				ArrayList<BasicNameValuePair> paramters = new ArrayList<BasicNameValuePair>();
				paramters.add(new BasicNameValuePair("target_id", userInfo.id));
				// An empty message is left out rather than sent as an empty field.
				if (!TextUtils.isEmpty(message)) {
					paramters.add(new BasicNameValuePair("message", message));
				}

				JSONObject result = NetUtils.postJson(context, url, oauthToken,
						paramters);
				if (result != null) {
					// Any response with a "status" key counts as success, whatever its value;
					// otherwise the "error" string chooses between the limit code and the generic
					// failure.
					if (result.has("status")) { // 发送好友请求成功
						resultHandler.sendEmptyMessage(1);
					} else {
						String error = result.optString("error");
						if ("friend_count_reached_max".equals(error)) { // 已到达好友数量上限
							resultHandler.sendEmptyMessage(2);
						} else { // 其它错误
							resultHandler.sendEmptyMessage(3);
						}
					}
				} else { // 请求响应失败
					// A null response is reported as failure (3), while a thrown NetworkException
					// is reported as a network error (0).
					resultHandler.sendEmptyMessage(3);
				}
			} catch (NetUtils.NetworkException e) {
				resultHandler.sendEmptyMessage(0);
				e.printStackTrace();
			}
		}

	}

}
