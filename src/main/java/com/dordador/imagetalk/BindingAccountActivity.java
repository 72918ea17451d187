/*
 * Links a third-party weibo account, passed in by the launching intent under "sns", to an email
 * and password account on the service. The Done button validates the form in onClick, while the
 * keyboard Done action calls startBinding directly. startBinding posts the account fields and
 * credentials from a background thread and turns the JSON reply into a numbered message. The
 * handler acts on that message on the UI thread. On success the returned user id, token and
 * activation flags go into the default shared preferences, and the account is returned to the
 * caller with RESULT_OK.
 */
package com.dordador.imagetalk;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.dordador.sns.connection.SnsAccount;
import com.dordador.sns.connection.SnsConnectionHelper;
import com.dordador.sns.connection.SnsConnectionHelper.SnsType;
import com.dordador.util.ImageUtils;
import com.dordador.util.NetUtils;
import com.dordador.util.ToastUtils;
import com.dordador.util.UrlBuilder;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class BindingAccountActivity extends NetworkBaseActivity {

	private EditText emailEditText;
	private EditText passwordEditText;

	private TextView hintView;

	private ProgressDialog progressDialog;

	/**
	 * Read from the intent in onCreate; its snsType must name a SnsType constant, since valueOf
	 * throws on any other string. The worker fills in userId on success.
	 */
	private SnsAccount snsAccount;

	private SharedPreferences sharedPreferences;
	/**
	 * One editor is kept for the activity's life; only the worker thread writes to it, and it
	 * commits once per successful reply.
	 */
	private SharedPreferences.Editor preferencesEditor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		preferencesEditor = sharedPreferences.edit();

		Intent intent = getIntent();
		snsAccount = intent.getParcelableExtra("sns");

		setContentView(R.layout.binding_account);
		emailEditText = (EditText) findViewById(R.id.binding_account_login_email);
		passwordEditText = (EditText) findViewById(R.id.binding_account_login_password);
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		hintView = (TextView) findViewById(R.id.binding_account_hint);

		// Only the two weibo types set a hint; any other constant leaves the text from the layout.
		SnsType snsType = SnsType.valueOf(snsAccount.snsType);
		if (SnsType.SinaWeibo.equals(snsType)) {
			hintView.setText(R.string.binding_account_to_sina_weibo_hint);
		} else if (SnsType.QQWeibo.equals(snsType)) {
			hintView.setText(R.string.binding_account_to_qq_weibo_hint);
		}

		passwordEditText
				.setOnEditorActionListener(new OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Returning true only for the Done action consumes it; other actions fall
						// back to the default editor handling.
						boolean catched = false;
						switch (actionId) {
						case EditorInfo.IME_ACTION_DONE:
							startBinding();
							catched = true;
						}
						return catched;
					}
				});
	}

	/**
	 * Set before the worker starts and cleared by it, so a second quick tap starts no second
	 * binding.
	 */
	private volatile boolean bindingInProgress = false;
	/**
	 * Built while the activity is constructed on the main thread, so handleMessage runs on the UI
	 * thread. The worker in startBinding is the only sender of these codes.
	 */
	private Handler handler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			Context context = BindingAccountActivity.this;
			// Every code except 1 dismisses the dialog, so each outcome of a binding attempt
			// closes the spinner that code 1 opened.
			switch (msg.what) {
			case 1: // binding started
				progressDialog.setTitle(R.string.binding_account_activity_label);
				progressDialog
						.setMessage(getString(R.string.binding_account));
				progressDialog.show();
				break;
			case 2: // binding succeeded
				progressDialog.dismiss();
				ToastUtils.showShort(context,
						context.getString(R.string.binding_account_succeed));
				// The returned account carries the userId the worker set before sending code 2.
				Intent intent = new Intent();
				intent.putExtra("sns", snsAccount);
				setResult(RESULT_OK, intent);
				finish();
				break;
			case 3: // binding failed
				progressDialog.dismiss();
				ToastUtils.showShort(context,
						getString(R.string.binding_account_failed));
				break;
			case 6: // server reported another error
				progressDialog.dismiss();
				ToastUtils.showShort(context,
						getString(R.string.binding_account_error));
				break;
			case 0: // network connection error
				ToastUtils.showShort(context,
						getString(R.string.network_connection_occured_error));
				progressDialog.dismiss();
				break;
			case 4: { // third-party account already bound
				progressDialog.dismiss();
				// obj is the activity's snsAccount, attached by the worker; an unrecognised type
				// shows no toast.
				SnsAccount account = (SnsAccount) msg.obj;
				if (null != account) {
					SnsType snsType = SnsType.valueOf(account.snsType);
					if (SnsType.SinaWeibo.equals(snsType)) {
						ToastUtils.showLong(context,
								getString(R.string.sina_weibo_account_bound));
					} else if (SnsType.QQWeibo.equals(snsType)) {
						ToastUtils.showLong(context,
								getString(R.string.qq_weibo_account_bound));
					}
				}
				break;
			}
			case 5: { // own account already bound
				progressDialog.dismiss();
				SnsAccount account = (SnsAccount) msg.obj;
				if (null != account) {
					SnsType snsType = SnsType.valueOf(account.snsType);
					if (SnsType.SinaWeibo.equals(snsType)) {
						ToastUtils
								.showLong(
										context,
										getString(R.string.dordador_account_bound_sina_weibo));
					} else if (SnsType.QQWeibo.equals(snsType)) {
						ToastUtils.showLong(context,
								getString(R.string.dordador_account_bound_qq_weibo));
					}
				}
				break;
			}
			case 7: // wrong user name or password
				progressDialog.dismiss();
				Toast.makeText(context, getText(R.string.username_or_password_error), Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	};

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.binding_account_login_done: {
			// Despite its name, this flag covers both fields. Both checks always run, so an empty
			// email and a short password show their errors together.
			boolean isValidEmail = true;
			String password = passwordEditText.getText().toString();
			if (TextUtils.isEmpty(emailEditText.getText())
					|| !ImageUtils.isValidEmail(emailEditText.getText()
							.toString())) {
				emailEditText.setError(getText(R.string.register_email_error));
				isValidEmail = false;
			}
			// Accepted lengths are 6 to 25 characters; for example, "abcde" (5) is rejected and a
			// 25-character password passes.
			if (TextUtils.isEmpty(password) || password.length() < 6
					|| password.length() > 25) {
				passwordEditText
						.setError(getText(R.string.register_password_error));
				isValidEmail = false;
			}
			if (isValidEmail) {
				startBinding();
			}
			break;
		}
		case R.id.binding_account_forget_passwd:
			Uri uri = Uri.parse("http://my.service.example/request-reset-password");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
			break;
		}

	}

	/**
	 * Reads the two text fields and snsAccount from the worker thread, so the form should not
	 * change while a request is running.
	 */
	final void startBinding() {
		if (!bindingInProgress) {
			bindingInProgress = true;
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Code 1 is sent first so the spinner is showing before the blocking
						// network call.
						handler.sendEmptyMessage(1);

						// A missing account ends with the same code 3 as an empty reply.
						if (null != snsAccount) {
							String url = new UrlBuilder()
									.appendPath("account").appendPath("bind")
									.toString();

							ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
							params.add(new BasicNameValuePair("type",
									SnsConnectionHelper.getSnsName(SnsType
											.valueOf(snsAccount.snsType))));
							params.add(new BasicNameValuePair(
									"thirdparty_uid", snsAccount.snsUserId));
							params.add(new BasicNameValuePair(
									"tp_oauth_token", snsAccount.accessToken));
							params.add(new BasicNameValuePair(
									"tp_oauth_token_secret",
									snsAccount.tokenSecret));
							params.add(new BasicNameValuePair(
									"oauth_version", snsAccount.oauthVersion));
							params.add(new BasicNameValuePair("email",
									emailEditText.getText().toString()));
							params.add(new BasicNameValuePair("password",
									passwordEditText.getText().toString()));

							params.add(new BasicNameValuePair("client_id",
									"YOUR_CLIENT_ID"));

							// A null reply counts as a failure (code 3); a reply that has no
							// user_id is instead classified by its "error" field.
							JSONObject jsonObject = NetUtils.postJson(
									BindingAccountActivity.this, url, null,
									params);

							if (null != jsonObject) {
								// The presence of user_id is the only success test. The opt
								// getters give "" or false for missing fields, so those defaults
								// are what get stored.
								if (jsonObject.has("user_id")) {
									String userId = jsonObject
											.optString("user_id");
									String accessToken = jsonObject
											.optString("access_token");
									boolean dordadorActivated = jsonObject
											.optBoolean("activated");
									boolean appActivated = jsonObject
											.optBoolean("app_activated");
									// Set before the success message so the result intent built by
									// the handler includes it.
									snsAccount.userId = userId;

									// save the user info
									preferencesEditor.putString(
											"user_id",
											userId);
									preferencesEditor
											.putString(
													"oauth_token",
													accessToken);
									preferencesEditor
											.putBoolean(
													"activated",
													dordadorActivated);
									preferencesEditor
											.putBoolean(
													"app_activated",
													appActivated);
									preferencesEditor
											.putString(
													"bind_sina_user_id",
													snsAccount.snsUserId);
									preferencesEditor
											.putString(
													"bind_sina_user_name",
													snsAccount.name);
									// commit writes synchronously on this thread before code 2 is
									// sent, so the caller can read the saved values as soon as it
									// gets the result.
									preferencesEditor.commit();

									Message message = Message.obtain(
											handler,
											2,
											snsAccount);
									handler.sendMessage(message);
								} else {
									// Each known error string maps to its own code: account bound
									// elsewhere to 4, own account already bound to 5,
									// invalid_grant to 7; anything else, including no error field,
									// maps to 6.
									if ("thirdparty_account_bound"
											.equals(jsonObject
													.optString("error"))) {
										// send thirdparty_account_bound
										Message message = Message
												.obtain(handler,
														4,
														snsAccount);
										handler.sendMessage(message);
									} else if ("dordador_account_bound"
											.equals(jsonObject
													.optString("error"))) {
										// send dordador_account_bound
										Message message = Message
												.obtain(handler,
														5,
														snsAccount);
										handler.sendMessage(message);
									} else if ("invalid_grant"
											.equals(jsonObject
													.optString("error"))) {
										handler.sendEmptyMessage(7);
									} else {
										handler.sendEmptyMessage(6);
									}
								}

							} else {
								handler.sendEmptyMessage(3);
							}

						} else {
							handler.sendEmptyMessage(3);
						}
					} catch (Exception e) {
						// Any exception, including a bad snsType name, shows the network error
						// toast (code 0).
						bindingInProgress = false;

						handler.sendEmptyMessage(0);

					} finally {
						// Runs on every path, so a later tap or Done action can start a new
						// attempt once this one ends.
						bindingInProgress = false;
					}
				}

			});
			thread.start();
		}
	}
}
