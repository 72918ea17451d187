/*
 * Screen that removes the link between the signed-in user and a Sina Weibo or QQ Weibo connection,
 * with the network chosen by the "bind_sns_type" intent extra. onCreate shows one of two layouts
 * depending on whether the user has set an email; button clicks either open a confirmation dialog
 * or start the account-settings screen for a result. Confirming starts a worker thread that posts
 * to account/unbind and reports back through integer codes sent to the handler, which updates the
 * progress dialog and, on success, clears the local binding with unbindSns and closes the screen.
 * The unbinding flag is shared between the dialog listeners and the worker threads.
 */
package com.dordador.imagetalk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.dordador.sns.connection.SnsAccountHelper;
import com.dordador.sns.connection.SnsConnectionHelper;
import com.dordador.sns.connection.SnsConnectionHelper.SnsType;
import com.dordador.util.NetUtils;
import com.dordador.util.ToastUtils;
import com.dordador.util.UrlBuilder;
import com.dordador.util.UserPrefs;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class UnbindingAccountActivity extends NetworkBaseActivity {

	private TextView titleText;

	private TextView userIdText;

	private View noAccountLayout;

	private View unbindLayout;

	private ProgressDialog progressDialog;

	private TextView hintText;

	private TextView willUnbindHintText;

	private String imagetalkUserId;

	private boolean hasAccount = true;

	boolean unbinding = false;

	SnsType snsType;

	/**
	 * Created as a field initializer, so it binds to the thread that builds the activity and
	 * handleMessage runs there; worker threads only send codes. 0 means network failure or a reply
	 * without "status", 1 means request started, 2 means server said "ok", 3 means any other
	 * status.
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				progressDialog.dismiss();
				ToastUtils.showShort(UnbindingAccountActivity.this,
						getString(R.string.network_connection_occured_error));
				break;
			case 1:

				progressDialog.setTitle(R.string.unbinding);
				progressDialog.setMessage(getString(R.string.unbinding_account_dialog_message));
				progressDialog.show();
				break;
			case 2:
				// Local cleanup happens only after the server confirmed with "ok", then finish
				// closes the screen.
				unbindSns(snsType);
				progressDialog.dismiss();

				ToastUtils.showShort(UnbindingAccountActivity.this,
						getString(R.string.unbinding_account_succeed));

				finish();

				break;
			case 3:
				// The server refused, so the local binding and settings are left untouched.
				progressDialog.dismiss();
				ToastUtils.showShort(UnbindingAccountActivity.this,
						getString(R.string.unbinding_account_failed));
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		imagetalkUserId = UserPrefs.getUserId(this);
		hasAccount = UserPrefs.isEmailSetByUser(this);
		// Enum.valueOf throws if the extra is missing or is not the exact name of a constant, so
		// callers must pass it.
		snsType = SnsType.valueOf(getIntent().getStringExtra("bind_sns_type"));

		setContentView(R.layout.unbinding_account);

		titleText = (TextView) findViewById(R.id.unbinding_account_title);
		userIdText = (TextView) findViewById(R.id.unbinding_account_imagetalk_user_id);
		noAccountLayout = findViewById(R.id.unbinding_account_no_registered_user_operate_layout);
		unbindLayout = findViewById(R.id.unbinding_account_unbinding);

		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		hintText = (TextView) findViewById(R.id.unbinding_account_hint);
		willUnbindHintText = (TextView) findViewById(R.id.unbinding_account_will_unbinding_to_hint);

		userIdText.setText(String.valueOf(imagetalkUserId));

		// Any other SnsType keeps the title and hint text from the layout.
		if (SnsType.SinaWeibo.equals(snsType)) {
			titleText.setText(R.string.cancel_sina_weibo_sync);
			titleText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_sina, 0, 0, 0);
			willUnbindHintText.setText(R.string.will_unbinding_to_sina_weibo);
		} else if (SnsType.QQWeibo.equals(snsType)) {
			titleText.setText(R.string.cancel_qq_weibo_sync);
			titleText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_tencent, 0, 0, 0);
			willUnbindHintText.setText(R.string.will_unbinding_to_qq_weibo);
		}

		// With an email set, only the single unbind button is shown; without one, the user can set
		// an email and password first or unbind anyway.
		if (hasAccount) {
			noAccountLayout.setVisibility(View.GONE);
			unbindLayout.setVisibility(View.VISIBLE);

			if (SnsType.SinaWeibo.equals(snsType)) {
				hintText.setText(R.string.unbinding_sina_weibo_hint);
			} else if (SnsType.QQWeibo.equals(snsType)) {
				hintText.setText(R.string.unbinding_qq_weibo_hint);
			}
		} else {
			noAccountLayout.setVisibility(View.VISIBLE);
			unbindLayout.setVisibility(View.GONE);

			if (SnsType.SinaWeibo.equals(snsType)) {
				hintText.setText(R.string.unbinding_sina_weibo_without_setting_account_hint);
			} else if (SnsType.QQWeibo.equals(snsType)) {
				hintText.setText(R.string.unbinding_qq_weibo_without_setting_account_hint);
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1000 comes from the set-email button; when settings returns RESULT_OK the
		// binding is cleared locally here without calling account/unbind.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1000:
				unbindSns(snsType);
				finish();
				break;

			default:
				break;
			}
		}
	};

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.unbinding_account_set_email_password:
			Intent i = new Intent(this, SettingAccountActivity.class);
			i.putExtra("for_unbinding", true);
			startActivityForResult(i, 1000);
			break;
		case R.id.unbinding_account_do_not_set_just_unbinding:
			// showDialog caches dialogs by id, so onCreateDialog builds dialog 20 (and 10 below)
			// once and later calls reuse its title and message.
			showDialog(20);
			break;
		case R.id.unbinding_account_unbinding:
			showDialog(10);
			break;

		default:
			break;
		}

	}

	/**
	 * Deletes the stored account row for the current user and this network, turns sync off for it,
	 * and removes the saved bound user id and name; commit writes the preferences synchronously.
	 * Types other than the two Weibo ones change nothing.
	 */
	private void unbindSns(SnsType type) {
		switch (type) {
		case SinaWeibo:
			String userId = UserPrefs.getUserId(this);
			SnsAccountHelper.deleteAccount(getContentResolver(), userId, SnsType.SinaWeibo);
			SnsAccountHelper.setSnsEnabled(this, SnsType.SinaWeibo, false);

			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this)
					.edit();
			editor.remove("bind_sina_user_id");
			editor.remove("bind_sina_user_name");
			editor.commit();

			break;
		case QQWeibo:
			String qqUserId = UserPrefs.getUserId(this);
			SnsAccountHelper.deleteAccount(getContentResolver(), qqUserId, SnsType.QQWeibo);
			SnsAccountHelper.setSnsEnabled(this, SnsType.QQWeibo, false);

			SharedPreferences.Editor qqEditor = PreferenceManager.getDefaultSharedPreferences(this)
					.edit();
			qqEditor.remove("bind_qq_user_id");
			qqEditor.remove("bind_qq_user_name");
			qqEditor.commit();
			break;

		default:
			break;
		}
	}

	/**
	 * Dialog 10 serves users who have an email set, dialog 20 those who do not; both run the same
	 * unbind request and differ only in message text. Any other id returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		String title = "";
		String message = "";
		switch (id) {
		case 10:

			if (SnsType.SinaWeibo.equals(snsType)) {
				message = getString(R.string.cancel_sina_weibo_sync_message);
				title = getString(R.string.cancel_sina_weibo_sync);
			} else if (SnsType.QQWeibo.equals(snsType)) {
				message = getString(R.string.cancel_qq_weibo_sync_message);
				title = getString(R.string.cancel_qq_weibo_sync);
			}

			// If snsType matches neither network, title and message stay empty strings.
			dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// unbinding
							if (!unbinding) {
								new Thread(new Runnable() {

									@Override
									public void run() {
										try {
											// Code 1 is queued before the blocking network call so
											// the progress dialog appears while this thread waits.
											handler.sendEmptyMessage(1);

											unbinding = true;

											String oauthToken = UserPrefs
													.getOauthToken(UnbindingAccountActivity.this);

											String url = new UrlBuilder().appendPath("account")
													.appendPath("unbind").toString();

											ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
											params.add(new BasicNameValuePair("type",
													SnsConnectionHelper.getSnsName(snsType)));

											// The outcome depends only on the "status" field:
											// {"status":"ok"} sends 2, {"status":"error"} sends 3
											// and the failure toast, and a null reply or one
											// without "status" sends 0 and the network error
											// toast.
											JSONObject json = NetUtils.postJson(
													UnbindingAccountActivity.this, url, oauthToken,
													params);
											if (json != null && json.has("status")) {
												String status = json.optString("status");
												if ("ok".equals(status)) {
													handler.sendEmptyMessage(2);

												} else {
													handler.sendEmptyMessage(3);
												}
											} else {
												handler.sendEmptyMessage(0);
											}

										} catch (NetUtils.NetworkException e) {
											// A network exception is shown to the user as the same
											// connection error as an unusable reply.
											e.printStackTrace();

											unbinding = false;

											handler.sendEmptyMessage(0);
										} finally {
											// Reset on every path so the user can confirm again
											// after any failure.
											unbinding = false;
										}

									}

								}).start();
							}
						}
					}).setNegativeButton(R.string.cancel, null).create();
			break;
		case 20:

			if (SnsType.SinaWeibo.equals(snsType)) {
				message = getString(R.string.cancel_sina_weibo_sync_without_setting_account_message);
				title = getString(R.string.cancel_sina_weibo_sync);
			} else if (SnsType.QQWeibo.equals(snsType)) {
				message = getString(R.string.cancel_qq_weibo_sync_without_setting_account_message);
				title = getString(R.string.cancel_qq_weibo_sync);
			}

			// Same request flow as dialog 10, used when unbinding without setting an email.
			dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// unbinding
							if (!unbinding) {

								new Thread(new Runnable() {

									@Override
									public void run() {
										try {
											// Code 1 shows the progress dialog before the blocking
											// post.
											handler.sendEmptyMessage(1);

											unbinding = true;

											String oauthToken = UserPrefs
													.getOauthToken(UnbindingAccountActivity.this);

											String url = new UrlBuilder().appendPath("account")
													.appendPath("unbind").toString();

											ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
											params.add(new BasicNameValuePair("type",
													SnsConnectionHelper.getSnsName(snsType)));

											JSONObject json = NetUtils.postJson(
													UnbindingAccountActivity.this, url, oauthToken,
													params);
											// Status "ok" sends 2, another status sends 3, a null
											// reply or no status sends 0.
											if (json != null && json.has("status")) {
												String status = json.optString("status");
												if ("ok".equals(status)) {
													handler.sendEmptyMessage(2);

												} else {
													handler.sendEmptyMessage(3);
												}
											} else {
												handler.sendEmptyMessage(0);
											}

										} catch (NetUtils.NetworkException e) {
											e.printStackTrace();

											unbinding = false;

											handler.sendEmptyMessage(0);
										} finally {
											// Cleared on every path so a later confirm can start a
											// new request.
											unbinding = false;
										}

									}

								}).start();

							}
						}
					}).setNegativeButton(R.string.cancel, null).create();
			break;
		}

		return dialog;
	}

}
