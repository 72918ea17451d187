/*
 * Posts the text typed into the feedback box, together with the stored email, user id and the app
 * package name, as form parameters to the "feedbacks" endpoint on a background thread. The
 * activity finishes right after starting that thread. If the response carries a "status" key, the
 * handler shows a thank-you toast; network errors are only printed.
 */
package com.dordador.imagetalk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dordador.util.NetUtils;
import com.dordador.util.UrlBuilder;
import com.dordador.util.UserPrefs;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class FeedBackActivity extends NetworkBaseActivity {
	EditText contentInput;
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Only code 1000 is acted on; any other what value is ignored.
			switch (msg.what) {
			// feedback submitted
			case 1000:
				Toast.makeText(FeedBackActivity.this, R.string.thanks_for_your_feedback, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		contentInput = (EditText) findViewById(R.id.feedback_content);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.feedback:
			new Thread(new Runnable() {

				@Override
				public void run() {
					List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
					// An empty input still sends a "content" pair holding an empty string.
					params.add(new BasicNameValuePair("content", contentInput.getText().toString()));
					params.add(new BasicNameValuePair("app_name", "com.dordador.imagetalk"));
					params.add(new BasicNameValuePair("email", UserPrefs.getEmail(FeedBackActivity.this)));
					params.add(new BasicNameValuePair("user_id", UserPrefs.getUserId(FeedBackActivity.this)));

					UrlBuilder u = new UrlBuilder();
					u.addSegment("feedbacks");
					String url = u.toString();

					try {
						String token = UserPrefs.getOauthToken(FeedBackActivity.this);
						JSONObject jsonObj = NetUtils.postJson(FeedBackActivity.this, url, token, params);
						// Without a "status" key no message is sent, so the user gets no feedback
						// at all.
						if (jsonObj != null && jsonObj.has("status")) {
							handler.sendEmptyMessage(1000);
						}
					} catch (NetUtils.NetworkException e) {
						e.printStackTrace();
					}
				}

			}).start();
			// Runs right after start() without waiting, so the screen closes while the request may
			// still be running.
			finish();
			break;
		}

	}
}
