/*
 * Shows the stored account email and whether it is activated, and lets an unactivated user ask the
 * server to resend activation. A tap on the reactivate view starts ReactivateTask on a new thread,
 * which reports back through a main-thread Handler: first a start message, then exactly one of
 * success, failure or network error. The handler drives one shared progress dialog and shows
 * toasts. A volatile flag, set on the UI thread and cleared in the worker's finally block, keeps a
 * single request in flight at a time.
 */
package com.dordador.imagetalk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dordador.util.NetUtils;
import com.dordador.util.ToastUtils;
import com.dordador.util.UrlBuilder;
import com.dordador.util.UserPrefs;

import org.json.JSONObject;

public class EmailVerifyActivity extends Activity {
	private ProgressDialog progressDialog;
	/**
	 * Volatile because onClick writes it on the UI thread and the worker clears it; while it is
	 * true, further taps are ignored.
	 */
	private volatile boolean reactivating = false;
	private TextView emailText;
	private TextView reactiveText;
	private TextView hintText;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// ReactivateTask sends 100 first and then one of 200, 300 or 1; each of those last
			// three dismisses the dialog that 100 showed.
			switch (msg.what) {
			// reactivation started
			case 100:
				progressDialog.setTitle(R.string.reactive);
				progressDialog.setMessage(getString(R.string.reactiving));
				progressDialog.show();
				break;
			// reactivation succeeded
			case 200:
				progressDialog.setTitle(R.string.reactive);
				progressDialog.setMessage(getString(R.string.reactive_succeed));
				ToastUtils.showShort(EmailVerifyActivity.this, getString(R.string.reactive_succeed));
				progressDialog.dismiss();
				break;
			// reactivation failed
			case 300:
				progressDialog.setTitle(R.string.reactive);
				progressDialog.setMessage(getString(R.string.reactive_failed));
				ToastUtils.showShort(EmailVerifyActivity.this, getString(R.string.reactive_failed));
				progressDialog.dismiss();
				break;
			// network error
			case 1:
				ToastUtils.showShort(EmailVerifyActivity.this, getString(R.string.network_connection_occured_error));
				progressDialog.dismiss();
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_email_verify_content);
		// Created once and reused for every attempt; the handler relies on it already existing
		// when messages arrive.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		emailText = (TextView) findViewById(R.id.user_email_verify_content);
		reactiveText = (TextView) findViewById(R.id.user_email_verify_reactive);
		hintText = (TextView) findViewById(R.id.user_email_verify_hint);
		String email = UserPrefs.getEmail(this);
		if (!TextUtils.isEmpty(email)) {
			emailText.setText(email);
		}
		// The labels are set once here; onClick rereads the activation flag at tap time rather
		// than trusting these labels.
		if (UserPrefs.isActivated(this)) {
			reactiveText.setText(R.string.email_verifed);
			hintText.setText(R.string.verified_email_hint);
		} else {
			reactiveText.setText(R.string.reactive);
			hintText.setText(R.string.reactive_email_hint);
		}
	}

	/**
	 * Only the reactivate view is handled; a tap does nothing when the account is already
	 * activated or a request is running.
	 */
	public void onClick(View v) {
		boolean verified = false;
		switch (v.getId()) {
		case R.id.user_email_verify_reactive:
			verified = UserPrefs.isActivated(this);
			// The flag is set here, before the worker starts, so a second quick tap is caught.
			if (!reactivating && !verified) {
				reactivating = true;
				new Thread(new ReactivateTask()).start();
			}
			break;
		}
	}

	public final class ReactivateTask implements Runnable {
		@Override
		public void run() {
			try {
				handler.sendEmptyMessage(100);
				String userId = UserPrefs.getUserId(EmailVerifyActivity.this);
				String token = UserPrefs.getOauthToken(EmailVerifyActivity.this);
				// Path segments are account, users, the user id, reactivate; for user id 42 that
				// gives account/users/42/reactivate on UrlBuilder's base.
				String url = new UrlBuilder().addSegment("account").addSegment("users").addSegment(userId).addSegment("reactivate").toString();
				JSONObject jsonObj = NetUtils.postJsonBody(EmailVerifyActivity.this, url, token, null, true);
				// Success is judged by the presence of a "status" key, not its value; a null
				// response counts as failure.
				if (jsonObj != null && jsonObj.has("status")) {
					handler.sendEmptyMessage(200);
				} else {
					handler.sendEmptyMessage(300);
				}
			} catch (NetUtils.NetworkException e) {
				handler.sendEmptyMessage(1);
			} finally {
				// Cleared on every outcome, including exceptions other than NetworkException, so a
				// later tap can retry.
				reactivating = false;
			}
		}
	}
}
