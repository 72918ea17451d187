/*
 * Lets a user who signed in through a social network either link that account to an existing one
 * or create a new account from it, then returns the resulting SnsAccount to the caller. The
 * linking path hands off to BindingAccountActivity and forwards its OK result and data unchanged.
 * The create path runs CreateAccountTask on a worker thread, which posts the social network's
 * tokens to the account/users path, saves the returned token and user id, and reports to uiHandler
 * through what-codes. creatingAccount stops a second request from starting while one runs.
 */
package com.dordador.imagetalk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.dordador.sns.connection.SnsAccount;
import com.dordador.sns.connection.SnsConnectionHelper.SnsType;
import com.dordador.util.ToastUtils;
import com.dordador.sns.connection.SnsConnectionHelper;
import com.dordador.util.NetUtils;
import com.dordador.util.NetUtils.NetworkException;
import com.dordador.util.UrlBuilder;
import java.util.ArrayList;
import java.util.List;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class LoginWithSnsActivity extends NetworkBaseActivity {

	/**
	 * Opened once in onCreate and later used by CreateAccountTask on its worker thread to save the
	 * new token and user id.
	 */
	private SharedPreferences preferences4;
	SharedPreferences.Editor preferencesEditor4;
	private TextView titleView;
	private ProgressDialog progressDialog;

	/**
	 * The social account passed in under the "sns" extra; onCreate needs it non-null, and
	 * CreateAccountTask sets its userId before returning it.
	 */
	SnsAccount snsAccount;

	/**
	 * Guards against a double tap. It is set on the UI thread before the worker starts, so a
	 * second fast tap fails the check.
	 */
	boolean creatingAccount = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		snsAccount = (SnsAccount) getIntent().getParcelableExtra("sns");
		preferences4 = PreferenceManager.getDefaultSharedPreferences(LoginWithSnsActivity.this);
		preferencesEditor4 = preferences4.edit();
		setContentView(R.layout.login_with_sns);
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		titleView = (TextView) findViewById(R.id.login_with_sns_title);
		// valueOf throws IllegalArgumentException when snsType is not a SnsType constant name.
		// Only Sina Weibo and QQ Weibo get their own title and icon; other types keep the layout
		// defaults.
		SnsType snsType = SnsType.valueOf(snsAccount.snsType);
		switch (snsType) {
			case SinaWeibo:
				titleView.setText(R.string.login_with_sina_weibo_title);
				titleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_sina, 0, 0, 0);
				break;
			case QQWeibo:
				titleView.setText(R.string.login_with_qq_weibo_title);
				titleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_tencent, 0, 0, 0);
				break;
			case Renren:
				break;
			case Kaixin001:
				break;
			case Douban:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 123456 is the binding screen; its OK result and data go straight to this
		// activity's caller.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 123456:
					setResult(Activity.RESULT_OK, data);
					finish();
					break;
				default:
					break;
			}
		}
	}

	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.login_with_sns_binding_exist_account:
				Intent intentLoginWithSns = new Intent(LoginWithSnsActivity.this, BindingAccountActivity.class);
				intentLoginWithSns.putExtra("sns", snsAccount);
				startActivityForResult(intentLoginWithSns, 123456);
				break;
			case R.id.login_with_sns_create_new_account:
				if (!creatingAccount) {
					creatingAccount = true;
					new Thread(new CreateAccountTask(this)).start();
				}
				break;
		}
	}

	/**
	 * Runs on the main thread. Its what-codes are 0 for a network error, 1 when the request
	 * starts, 2 for success with the updated SnsAccount in obj, and 3 when the server returned no
	 * user id.
	 */
	Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			final Activity activity = LoginWithSnsActivity.this;
			switch (msg.what) {
				case 0:
					progressDialog.dismiss();
					ToastUtils.showShort(activity, getString(R.string.network_connection_occured_error));
					break;
				case 1:
					progressDialog.setTitle(R.string.create_new_account_title);
					progressDialog.setMessage(getString(R.string.creating_new_account));
					progressDialog.show();
					break;
				case 2:
					SnsAccount snsAccount = (SnsAccount) msg.obj;
					progressDialog.dismiss();
					ToastUtils.showShort(LoginWithSnsActivity.this, getString(R.string.create_new_account_succeed));
					// The caller receives the SnsAccount, now carrying the new userId, under the
					// same "sns" key used for input.
					Intent data = new Intent();
					data.putExtra("sns", snsAccount);
					setResult(Activity.RESULT_OK, data);
					finish();
					break;
				case 3:
					progressDialog.dismiss();
					ToastUtils.showShort(activity, getString(R.string.create_new_account_failed));
					break;
			}

		}
	};

	private static final class CreateAccountTask implements java.lang.Runnable {
		CreateAccountTask(LoginWithSnsActivity loginwithsnsactivity) {
			super();
			owner = loginwithsnsactivity;
		}

		/**
		 * Sends 1 first so the dialog shows, then posts the account request. The outcome is 2 when
		 * the JSON has user_id, 3 when it is non-null without one, and 0 when it is null or a
		 * NetworkException is thrown.
		 */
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
				// The SNS type is sent as its service name from SnsConnectionHelper, along with
				// the third-party user id and the OAuth token, secret and version.
				params.add(new BasicNameValuePair("type", SnsConnectionHelper.getSnsName(SnsConnectionHelper.SnsType.valueOf(owner.snsAccount.snsType))));
				params.add(new BasicNameValuePair("thirdparty_uid", owner.snsAccount.snsUserId));
				params.add(new BasicNameValuePair("tp_oauth_token", owner.snsAccount.accessToken));
				params.add(new BasicNameValuePair("tp_oauth_token_secret", owner.snsAccount.tokenSecret));
				params.add(new BasicNameValuePair("oauth_version", owner.snsAccount.oauthVersion));
				params.add(new BasicNameValuePair("client_id", "YOUR_CLIENT_ID"));

				json = NetUtils.postJson(owner, url, null, params);
				if (null != json) {
					if (json.has("user_id")) {
						userId = json.optString("user_id");
						accessToken = json.optString("access_token");
						// Only the token and user id are saved; commit writes them before the
						// success message is sent.
						owner.preferencesEditor4.putString("oauth_token", accessToken);
						owner.preferencesEditor4.putString("user_id", userId);
						owner.preferencesEditor4.commit();
						owner.snsAccount.userId = userId;
						// Message.obtain targets uiHandler and carries the updated account as obj.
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
				// Runs on every outcome, so the create button works again after a failure.
				owner.creatingAccount = false;
			}
		}

		final LoginWithSnsActivity owner;
	}
}
