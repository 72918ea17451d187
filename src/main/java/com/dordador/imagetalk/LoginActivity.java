/*
 * Runs the email and password login screen. onClick checks both fields, then LoginTask posts them
 * to the oauth/token path, saves the returned token and account flags in default shared
 * preferences, and fetches the user profile through downloadUserProfile. Each step reaches
 * uiHandler as a what-code, and the handler chooses between an error toast, MainActivity and
 * profile setup. loginPending is the state the threads share: LoginTask sets it once the request
 * starts, a cancelled progress dialog clears it, and the worker drops a late response when it
 * finds it cleared.
 */
package com.dordador.imagetalk;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dordador.sns.connection.SnsAccount;
import com.dordador.util.ActivityLauncher;
import com.dordador.util.FileCache;
import com.dordador.util.ImageUtils;
import com.dordador.util.NetUtils;
import com.dordador.util.NetUtils.NetworkException;
import com.dordador.util.UrlBuilder;
import com.dordador.util.UserPrefs;

import org.json.JSONObject;
import com.dordador.util.Analytics;
import java.util.ArrayList;
import java.util.List;
import org.apache.http.message.BasicNameValuePair;

/**
 * Login screen. Credentials are posted on a worker thread (LoginTask), and its progress
 * comes back as what-codes to uiHandler, which is the only place dialogs and toasts are touched.
 */
public class LoginActivity extends Activity implements View.OnClickListener {

	/**
	 * Read directly by LoginTask on its worker thread when the login starts.
	 */
	EditText emailField;
	EditText passwordField;
	/**
	 * True only while a login request is in flight and not cancelled; written by LoginTask and
	 * LoginCancelListener.
	 */
	boolean loginPending = false;

	private LinearLayout rootLayout;
	/**
	 * One dialog reused across attempts: what-code 4000 shows it and each outcome hides or
	 * dismisses it.
	 */
	private ProgressDialog progressDialog;
	private Dialog networkDialog;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.login, null);
		setContentView(rootLayout);
		emailField = (EditText) findViewById(R.id.welcome_login_email);
		// Removing the background drawables strips the default EditText frame from both fields.
		emailField.setBackgroundDrawable(null);
		passwordField = (EditText) findViewById(R.id.welcome_login_password);
		passwordField.setBackgroundDrawable(null);
		// Resets the password field to the default typeface, then masks its characters through the
		// transformation method.
		passwordField.setTypeface(Typeface.DEFAULT);
		passwordField.setTransformationMethod(new PasswordTransformationMethod());
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		// Prefills the last saved email, so a returning user only types the password.
		String email = UserPrefs.getEmail(LoginActivity.this);
		if (!TextUtils.isEmpty(email)) {
			emailField.setText(email);
		}
		EditText focusTarget = emailField;

		InputMethodManager inputMethodManager = (InputMethodManager) LoginActivity.this.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Forces the soft keyboard open as the screen appears.
		inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_FORCED);

		// Focus is requested 100 ms later on the UI thread, after onCreate has returned and the
		// content view is set.
		uiHandler.postDelayed(new FocusTask(this, focusTarget), 100);

		// Cancelling the dialog, for example with the back key, clears loginPending, which tells
		// LoginTask to drop the response.
		progressDialog.setOnCancelListener(new LoginCancelListener(this));
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any of these three request codes returning RESULT_OK closes this screen and passes
		// RESULT_OK to its caller; other codes and non-OK results leave it open.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 789456:
					setResult(Activity.RESULT_OK);
					finish();
					break;
				case 2012227:
					setResult(Activity.RESULT_OK);
					finish();
					break;
				case 2012228:
					setResult(Activity.RESULT_OK);
					finish();
					break;
				default:
					break;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		final int id = view.getId();
		Intent intent = null;
		Uri uri = null;
		switch (id) {
			case R.id.welcome_forget_passwd:
				// Password reset is handled by a web page opened in the browser.
				uri = Uri.parse("http://my.photochat.example/request-reset-password");
				intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				break;
			case R.id.welcome_login_done:
				boolean ok = true;
				String password = passwordField.getText().toString();
				// Both checks run before anything returns, so both fields can show their errors at
				// once.
				if (TextUtils.isEmpty(emailField.getText()) || !ImageUtils.isValidEmail(emailField.getText().toString())) {
					emailField.setError(getText(R.string.register_email_error));
					ok = false;
				}
				// Length must be 6 to 25 inclusive: 5 characters fails, 6 and 25 pass, 26 fails.
				if (TextUtils.isEmpty(password) || password.length() < 6 || password.length() > 25) {
					passwordField.setError(getText(R.string.register_password_error));
					ok = false;
				}
				if (ok) {
					InputMethodManager iMM = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
					// Hides the keyboard before the login starts; LoginTask runs on its own thread
					// because it performs network I/O, which Android does not allow on the main
					// thread.
					iMM.hideSoftInputFromWindow(rootLayout.getWindowToken(), 0);
					new Thread(new LoginTask(this)).start();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Fetches the profile JSON for userId with the access token, caches and saves it, and returns
	 * whether that worked. It is called from LoginTask's worker thread and reports 9000, then
	 * 10000 on success or 11000 when the response is null or a NetworkException is thrown.
	 */
	final boolean downloadUserProfile(String userId, String accessToken) {
		uiHandler.sendEmptyMessage(9000);
		// The profile URL is built by UrlBuilder with only the user id appended.
		String userProfileUrl = new UrlBuilder().append(userId).toString();
		JSONObject json = null;
		try {
			json = NetUtils.getJson(LoginActivity.this, userProfileUrl, accessToken);
			if (null != json) {
				// Cache user profile
				FileCache.setUserCache(userId, json);
				ImageUtils.saveUserProfile(LoginActivity.this, json);
				uiHandler.sendEmptyMessage(10000);
				return true;
			}
		} catch (NetworkException e) {
			e.printStackTrace();
		}
		uiHandler.sendEmptyMessage(11000);
		return false;
	}

	/**
	 * Built during construction on the main thread, so its messages run on the main looper and may
	 * touch views; worker threads only send codes to it.
	 */
	Handler uiHandler = new Handler() {

		@Override
		public final void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					// hide() rather than dismiss() keeps the dialog reusable for a retry. The
					// toast shows only if the user had not cancelled; arg1 carries loginPending as
					// the worker saw it, because its finally clears the flag before this runs.
					progressDialog.hide();
					if (msg.arg1 == 1) {
						Toast.makeText(LoginActivity.this, R.string.network_connection_occured_error, Toast.LENGTH_SHORT).show();
					}
					break;
				// 4000 sets up and shows the spinner when the request starts.
				case 4000:
					progressDialog.setTitle(R.string.login);
					progressDialog.setMessage(getResources().getString(R.string.logining_please_wait));
					progressDialog.show();
					break;
				// 5000 is a generic failure: an error response other than invalid_grant, or a
				// failed profile download for an app-activated account.
				case 5000:
					progressDialog.hide();
					Toast.makeText(LoginActivity.this, R.string.login_failed, Toast.LENGTH_SHORT).show();
					break;
				// 7000 means the server answered invalid_grant, which is reported as a wrong email
				// or password.
				case 7000:
					progressDialog.dismiss();
					Toast.makeText(LoginActivity.this, getText(R.string.username_or_password_error), Toast.LENGTH_SHORT).show();
					break;
				// 8000 is the success path, sent after LoginTask has stored the tokens.
				case 8000:
					progressDialog.dismiss();

					// 停止验证请求
					final AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
					final Intent intent = new Intent("com.dordador.imagetalk.CheckAll");
					final PendingIntent pendingIntent = PendingIntent.getService(LoginActivity.this, 0, intent, 0);
					am.cancel(pendingIntent);
					stopService(intent);

					final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
					final SharedPreferences.Editor editor = sp.edit();
					// Marks the app as active in default preferences, committed synchronously.
					editor.putBoolean("app_active", true);
					editor.commit();

					String accessToken = ImageUtils.getOauthToken(LoginActivity.this);
					String userId = UserPrefs.getUserId(LoginActivity.this);
					boolean userActivated = UserPrefs.isAppActivated(LoginActivity.this);

					// The queue service starts only with a non-empty token, a non-empty user id
					// and app_activated true, as stored by LoginTask.
					if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(userId) && userActivated) {
						startService(new Intent("com.dordador.imagetalk.PostPhotoQueueManageService"));
					}

					// Activated users go to MainActivity, where FLAG_ACTIVITY_CLEAR_TOP removes
					// activities above an existing instance, and this screen finishes with
					// RESULT_OK. Others are sent to profile setup with no SNS account, and this
					// screen is not finished.
					if (userActivated) {
						final Intent intentMainPage = new Intent(LoginActivity.this, MainActivity.class);
						intentMainPage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intentMainPage);
						setResult(RESULT_OK);
						finish();
					} else {
						ActivityLauncher.openProfileInit(LoginActivity.this, (SnsAccount) null);
					}

					break;
				// 6000 is sent before any request when no network is connected; showDialog builds
				// dialog 2012 once through onCreateDialog and reuses it after that.
				case 6000:
					showDialog(2012);
					break;
				// 9000 to 11000 only change the dialog text while downloadUserProfile runs.
				case 9000:
					progressDialog.setMessage(getResources().getString(R.string.downloading_user_profile));
					break;
				case 10000:
					progressDialog.setMessage(getResources().getString(R.string.download_user_profile_succeed));
					break;
				case 11000:
					progressDialog.setMessage(getResources().getString(R.string.download_user_profile_failed));
					break;
				// 12000 reports an email that is already registered.
				case 12000:
					progressDialog.dismiss();
					Toast.makeText(LoginActivity.this, getText(R.string.email_has_registered), Toast.LENGTH_SHORT).show();
					break;
			}

		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2012:
				// The positive button opens the system wireless settings; the negative button has
				// no listener and only closes the dialog.
				networkDialog = new AlertDialog.Builder(LoginActivity.this).setTitle(R.string.network_error).setMessage(R.string.has_no_available_network_connection)
						.setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
								startActivity(intent);
							}
						}).setNegativeButton(R.string.cancel, null).create();
				dialog = networkDialog;
				break;
		}
		return dialog;
	}


	/**
	 * Clears loginPending when the progress dialog is cancelled. The request in flight keeps
	 * running, and LoginTask ignores its result.
	 */
	private static final class LoginCancelListener implements DialogInterface.OnCancelListener {
		LoginCancelListener(LoginActivity loginactivity) {
			super();
			owner = loginactivity;
		}

		@Override
		public final void onCancel(DialogInterface dialog) {
			owner.loginPending = false;
		}

		final LoginActivity owner;
	}

	private static final class LoginTask implements java.lang.Runnable {
		LoginTask(LoginActivity loginactivity) {
			super();
			owner = loginactivity;
		}

		/**
		 * Runs the whole login on a worker thread. The connectivity check comes first, so no
		 * progress dialog opens while offline. Once the request has started, the finally block
		 * clears loginPending on every return and exception.
		 */
		@Override
		public final void run() {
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
			owner.loginPending = true;

			// Password grant: the email is sent as the username.
			params = new ArrayList();
			params.add(new BasicNameValuePair("username", email));
			params.add(new BasicNameValuePair("password", password));
			params.add(new BasicNameValuePair("client_id", "YOUR_CLIENT_ID"));
			params.add(new BasicNameValuePair("grant_type", "password"));

			url = new UrlBuilder().append("oauth").append("token").toString();
			try {
				json = NetUtils.postJson(owner, url, null, params);
				// loginPending was cleared by a cancelled dialog while the POST ran, so the
				// response is dropped with no message.
				if (!owner.loginPending) {
					return;
				}
				// A null body or an error key counts as failure; only invalid_grant is reported as
				// wrong credentials (7000), everything else as 5000.
				if (null == json || json.has("error")) {
					if (null != json && "invalid_grant".equals(json.optString("error"))) {
						owner.uiHandler.sendEmptyMessage(7000);
					} else {
						owner.uiHandler.sendEmptyMessage(5000);
					}
					return;
				}
				// optString, optInt and optBoolean return defaults instead of throwing when a key
				// is missing.
				accessToken = json.optString("access_token");
				expiresIn = json.optInt("expires_in");
				userId = json.optString("user_id");

				// 统计：报告登录
				Analytics.reportLogin(owner, userId);

				isActivated = json.optBoolean("activated");
				isAppActivated = json.optBoolean("app_activated");

				// Everything is committed synchronously, so the UI thread can read the token and
				// user id when it handles 8000.
				SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(owner).edit();
				preferencesEditor.putString("email", email);
				preferencesEditor.putString("oauth_token", accessToken);
				preferencesEditor.putInt("expires_in", expiresIn);
				preferencesEditor.putString("user_id", userId);
				preferencesEditor.putBoolean("activated", isActivated);
				preferencesEditor.putBoolean("app_activated", isAppActivated);
				preferencesEditor.commit();

				// When app_activated is false, the download result is ignored and 8000 is sent
				// anyway, which leads to profile setup; when true, a failed download becomes 5000
				// instead of success.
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
				owner.uiHandler.obtainMessage(0, owner.loginPending ? 1 : 0, 0).sendToTarget();
			} finally {
				owner.loginPending = false;
			}

		}

		final LoginActivity owner;
	}

	/**
	 * Posted with a delay by onCreate to move focus into the given field.
	 */
	private static final class FocusTask implements java.lang.Runnable {
		FocusTask(LoginActivity loginactivity, EditText edittext) {
			super();
			owner = loginactivity;
			editText = edittext;
		}

		@Override
		public final void run() {
			editText.requestFocus();
		}

		final LoginActivity owner;
		private final EditText editText;
	}
}
