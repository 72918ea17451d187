/*
 * Binds a mobile number to the signed-in account and then uploads the phone's encrypted contacts,
 * in two steps: request an SMS code, then submit that code together with the contacts. onCreate
 * restores the last saved number, starts building the encrypted contact list on a worker thread,
 * and sets up number checking and a resend countdown. onClick starts SendCodeTask or
 * VerifyCodeTask on new threads. Neither task touches views; each reports its outcome as one
 * message code to the handler, which updates the progress dialog, toasts, the send button and the
 * countdown on the handler's thread. The mobileNumber, canSendCode and localContacts fields and
 * the shared preferences editor are shared between these paths.
 */
package com.dordador.imagetalk;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dordador.util.ActivityLauncher;
import com.dordador.util.ContactSync;
import com.dordador.util.ImageUtils;
import com.dordador.util.NetUtils;
import com.dordador.util.ToastUtils;
import com.dordador.util.UrlBuilder;
import com.dordador.util.UserPrefs;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SyncContactsActivity extends NetworkBaseActivity implements View.OnClickListener {
	/**
	 * The resend lockout lasts 60 000 ms, and the countdown label refreshes every 1 000 ms.
	 */
	public static long COUNT_DOWN_TOTAL = 60 * 1000;
	public static long COUNT_DOWN_INTERVAL = 1000;
	
	// handler message codes
	private static final int NETWORK_CONNECTION_OCCURED_ERROR = 1;
	private static final int PROGRESS_SYNC_START = 1000;
	private static final int PROGRESS_SYNC_COMPLETE = 2000;
	private static final int PROGRESS_SYNC_FAILED = 3000;
	private static final int PROGRESS_SENDING_SMS = 4000;
	private static final int VERIFY_CODE_SUCCEED = 5000;
	private static final int BINDED_THE_NUMBER = 6000;
	private static final int VERIFY_CODE_ERROR = 7000;
	private static final int VERIFY_CODE_EXPIRED = 8000;
	private static final int VERIFY_CODE_FREQUENTLY = 9000;
	private static final int BINDED_THE_ACCOUNT = 10000;
	private static final int VERIFY_CODE_FAILED = 11000;
	private static final int QUERY_LOCAL_CONTACTS_FAILED = 12000;
	private static final int SEND_CODE_FAILED = 13000;
	private static final int BIND_LOCAL_CONTACTS_WITH_PHONE_FAILED = 14000;
	
	/**
	 * This is false from a successful SMS request until the countdown finishes, and onClick
	 * ignores the send button while it is false.
	 */
	boolean canSendCode = true;
	EditText phoneNumberInput;
	private EditText verifyCodeInput;
	private String verifyCode;
	TextView sendCodeButton;
	/**
	 * This holds the live text of the number field through the watcher, so onClick validates and
	 * sends whatever was last typed.
	 */
	String mobileNumber;
	private CountDownTimer countDownTimer;
	private ProgressDialog progressDialog;
	
	private SharedPreferences preferences;
	private SharedPreferences.Editor preferencesEditor;
	
	/**
	 * A worker thread started in onCreate fills this, and VerifyCodeTask rebuilds it if it is
	 * still null when the code is submitted.
	 */
	JSONObject localContacts;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // This prefills the number saved after an earlier valid send or a successful bind; an
        // empty string means none is saved.
        mobileNumber = preferences.getString("mobile", "");
        preferencesEditor = preferences.edit();
		// Building the encrypted contacts runs off the main thread so that it does not delay
		// showing the layout.
		new Thread() {
			@Override
			public void run() {
				localContacts = ContactSync.buildEncryptedContacts(SyncContactsActivity.this);
			}
		}.start();
		setContentView(R.layout.sync_contacts);
		
        phoneNumberInput = (EditText) findViewById(R.id.phone_number_input);
		verifyCodeInput = (EditText) findViewById(R.id.verify_code_input);
		sendCodeButton = (TextView) findViewById(R.id.sync_contacts_send);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		if(!TextUtils.isEmpty(mobileNumber)) {
			phoneNumberInput.setText(mobileNumber);
		}
		phoneNumberInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				mobileNumber = phoneNumberInput.getText().toString();
				// The number is checked only once it reaches 11 characters. For example,
				// "1380013800" with 10 characters shows no error, and any 12-character entry
				// always shows one.
				if(!TextUtils.isEmpty(mobileNumber)) {
					if(mobileNumber.length() == 11) {			
						if(!ImageUtils.isMobileNumber(mobileNumber)) {
							phoneNumberInput.setError(getResources().getString(R.string.phone_number_error));
						}
					}else if (mobileNumber.length() > 11){ 
						phoneNumberInput.setError(getResources().getString(R.string.phone_number_error));
					}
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
		
		
        countDownTimer  = new CountDownTimer(COUNT_DOWN_TOTAL, COUNT_DOWN_INTERVAL) {
        	
			@Override
			public void onTick(long millisUntilFinished) {
				
				// The seconds shown come from integer division. For example, 42 500 ms left / 1
				// 000 shows 42.
				sendCodeButton.setText(String.format(getResources().getString(R.string.count_down_time), millisUntilFinished / COUNT_DOWN_INTERVAL));
			}
			
			@Override
			public void onFinish() {
				sendCodeButton.setText(getResources().getString(R.string.get_verify_code));
				sendCodeButton.setClickable(true);
				canSendCode = true;
			}
		};
		
		EditText elementToFocus = phoneNumberInput;
        // show keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is forced open and the caret is placed after any prefilled number, so the
        // user can edit it straight away.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
        elementToFocus.requestFocus();
        elementToFocus.setSelection(elementToFocus.getText().length());
        
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
			case R.id.sync_contacts_send:
			{
				if(canSendCode) {
					
	                // Each break inside this case leaves the whole switch, so an empty or invalid
	                // number stops here without starting a task.
	                if (TextUtils.isEmpty(mobileNumber)) {
	                	Toast.makeText(SyncContactsActivity.this, getResources().getString(R.string.phone_number_null), Toast.LENGTH_SHORT).show();
	                    break;
	                }
	                if (ImageUtils.isMobileNumber(mobileNumber)) {
	                	// Only a number that passes isMobileNumber is saved, before the request,
	                	// so it is prefilled next time even if the request fails.
	                	preferencesEditor.putString("mobile", mobileNumber);
	                	preferencesEditor.commit();
	                }else {
						Toast.makeText(SyncContactsActivity.this, getResources().getString(R.string.phone_number_error), Toast.LENGTH_SHORT).show();
						break;
					}
	                hideKeyboard();
					// The network call runs on a new thread, and its result comes back only
					// through the handler.
					new Thread(new SendCodeTask(mobileNumber)).start();
					
				}
			}
			break;
			
			
			case R.id.sync_contacts_verify:
			{
				verifyCode = verifyCodeInput.getText().toString();
				
				// An empty code only shows a toast. Any non-empty text is sent, and the server
				// decides whether it is valid.
				if(TextUtils.isEmpty(verifyCode)) {
					Toast.makeText(this, getResources().getString(R.string.verify_code_error), Toast.LENGTH_SHORT).show();
				}
				else {
					hideKeyboard();
					new Thread(new VerifyCodeTask(verifyCode)).start();
				}
			}
			break;
		}
	}
	/**
	 * This hides the keyboard using the decor view's window token, so it works whichever field has
	 * focus.
	 */
	private void hideKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
	                Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
	}
	/**
	 * This requests an SMS code with a GET to uid/bind_mobile?mobile=…, authorised by the stored
	 * OAuth token.
	 */
	private final class SendCodeTask implements Runnable {
		
		String mobile;
		public SendCodeTask(String mobile) {
		
			this.mobile = mobile;
		}
		@Override
		public void run() {

			try {
				if(!TextUtils.isEmpty(mobile)) {
					if (handler != null) {
						// The progress dialog is shown before the credentials are checked. If uid
						// or token is empty, the task returns without a request.
						handler.sendEmptyMessage(PROGRESS_SENDING_SMS);
					}
					String uid = UserPrefs.getUserId(SyncContactsActivity.this);
					String token = UserPrefs.getOauthToken(SyncContactsActivity.this);

					if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(token)) {
						return;
					}

					String baseUrl = new UrlBuilder()
							.appendPath(uid)
							.appendPath("bind_mobile")
							.appendParam("mobile", mobile)
							.toString();
					JSONObject jsonObject = NetUtils.getJson(SyncContactsActivity.this, baseUrl, token);
					if(jsonObject != null) {
						// Known server error strings map to specific messages, and any other error
						// string falls back to the generic network message.
						if(jsonObject.has("error")) {
							String error = jsonObject.optString("error");
							if("mobile_bound".equals(error)) {
								if (handler != null) {
									handler.sendEmptyMessage(BINDED_THE_NUMBER);
								}
								
							}else if("send_sms_frequently".equals(error)) {
								if (handler != null) {
									handler.sendEmptyMessage(VERIFY_CODE_FREQUENTLY);
								}
							}else if("account_bound".equals(error)) {
								if (handler != null) {
									handler.sendEmptyMessage(BINDED_THE_ACCOUNT);
								}
							}else if("send_failed".equals(error)) {
								if (handler != null) {
									handler.sendEmptyMessage(SEND_CODE_FAILED);
								}
							}else {
								if (handler != null) {
									handler.sendEmptyMessage(NETWORK_CONNECTION_OCCURED_ERROR);
								}
							}
						}else {
							String status = jsonObject.optString("status");
							//服务器返回的status的值是ok为成功，否则为失败
							if("ok".equals(status)) {
								if (handler != null) {
									handler.sendEmptyMessage(VERIFY_CODE_SUCCEED);
								}
								
							}else {
								if (handler != null) {
									handler.sendEmptyMessage(VERIFY_CODE_FAILED);
								}											
							}
						}											
					}else {
						if (handler != null) {
							handler.sendEmptyMessage(NETWORK_CONNECTION_OCCURED_ERROR);
						}
					}								
				}		
			} catch (Exception e) {
				if (handler != null) {
					handler.sendEmptyMessage(NETWORK_CONNECTION_OCCURED_ERROR);
				}
			}
		}
	}
	
	/**
	 * This submits the typed code and the encrypted contacts to the same bind_mobile path with a
	 * POST. On success it records the binding and stores the contacts.
	 */
	private final class VerifyCodeTask  implements Runnable {
		private String verifyCode;
		
		/**
		 * The argument is the verification code typed by the user.
		 */
		public VerifyCodeTask(String verifyCode) {
			
			this.verifyCode = verifyCode;
		}
		@Override
		public void run() {

			try {			
				String uid = UserPrefs.getUserId(SyncContactsActivity.this);
				String token = UserPrefs.getOauthToken(SyncContactsActivity.this);

				if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(token) || TextUtils.isEmpty(verifyCode)) {
					return;
				}

				handler.sendEmptyMessage(PROGRESS_SYNC_START);

				ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair(" mobile_verify_code", verifyCode));
				// This covers the case where the background build from onCreate has not finished
				// or produced nothing. The build is repeated here on this worker thread.
				if(localContacts == null) {
					localContacts = ContactSync.buildEncryptedContacts(SyncContactsActivity.this);
				}
				if(localContacts == null && handler != null) {
					handler.sendEmptyMessage(QUERY_LOCAL_CONTACTS_FAILED);
				}else {
					params.add(new BasicNameValuePair("contacts", localContacts.toString()));
					String baseUrl = new UrlBuilder()
										.appendPath(uid)
										.appendPath("bind_mobile")								
										.toString();
					JSONObject jsonObject = NetUtils.postJson(SyncContactsActivity.this, baseUrl, token, params);
					if(jsonObject != null) {
						if(!jsonObject.has("error")) {
							String status = jsonObject.optString("status");
							// The number saved below is the one the server returns.
							String mobile = jsonObject.optString("mobile");
							// The preferences are committed and the contacts saved before
							// PROGRESS_SYNC_COMPLETE is sent, so the contacts screen opened by the
							// handler sees the bound state.
							if("bind_mobile_success".equals(status)) {
								preferencesEditor.putString("mobile", mobile);
								preferencesEditor.putBoolean("mobile_bind_state", true);
								preferencesEditor.commit();
								ContactSync.saveContacts(SyncContactsActivity.this);
								if (handler != null) {
									handler.sendEmptyMessage(PROGRESS_SYNC_COMPLETE);
								}
							}else {
								if (handler != null) {
									handler.sendEmptyMessage(PROGRESS_SYNC_FAILED);
								}
							}
						}else {
							// The error strings are mapped like those in SendCodeTask, and
							// unrecognised ones report a sync failure instead of a network error.
							String error = jsonObject.optString("error");
							if("verify_code_invalid".equals(error)) {
								if (handler != null) {
									handler.sendEmptyMessage(VERIFY_CODE_ERROR);
								}
							}else if("verify_code_not_exists_or_expired".equals(error)) {
								if (handler != null) {
									handler.sendEmptyMessage(VERIFY_CODE_EXPIRED);
								}
							}else if("account_bound_mobil".equals(error)) {
								if (handler != null) {
									handler.sendEmptyMessage(BINDED_THE_ACCOUNT);
								}
							}else if("mobile_bound".equals(error)) {
								if (handler != null) {
									handler.sendEmptyMessage(BINDED_THE_NUMBER);
								}
							}else {
								if (handler != null) {
									handler.sendEmptyMessage(PROGRESS_SYNC_FAILED);
								}
							}
						}
					}else {
						if (handler != null) {
							handler.sendEmptyMessage(NETWORK_CONNECTION_OCCURED_ERROR);
						}
					}
				}
			} catch (NetUtils.NetworkException e) {
				if (handler != null) {
					handler.sendEmptyMessage(NETWORK_CONNECTION_OCCURED_ERROR);
				}
			}
		}
	}
	//handle the ui messages we received
	private Handler handler = new Handler() {
		// This runs on the thread whose looper the handler was bound to when the activity was
		// constructed, so every view and dialog change for both tasks happens here. Each code
		// except the two progress-start codes dismisses the dialog.
		public final void handleMessage(Message msg) {
			SyncContactsActivity context = SyncContactsActivity.this;
			switch (msg.what) {
			case PROGRESS_SENDING_SMS:
				progressDialog.setMessage(getString(R.string.query_verify_code));
				progressDialog.show();
				break;
			// This code means the SMS was sent, not that a code was verified. It blocks further
			// sends until countDownTimer.onFinish resets them.
			case VERIFY_CODE_SUCCEED:
				progressDialog.dismiss();
				ToastUtils.showShort(context, getResources().getString(R.string.verify_code_succeed));
				canSendCode = false;
				sendCodeButton.setClickable(false);
        		countDownTimer.start();
				break;
			case VERIFY_CODE_FREQUENTLY:
				progressDialog.dismiss();
				ToastUtils.showShort(context, getString(R.string.verify_code_frequently));
				break;
			case VERIFY_CODE_FAILED:
				progressDialog.dismiss();
				ToastUtils.showShort(context, getString(R.string.verify_code_failed));
				// The send button is re-enabled only for this code. The other failure codes leave
				// the button state as it was.
				canSendCode = true;
				sendCodeButton.setClickable(true);
				break;
			case VERIFY_CODE_ERROR:
				progressDialog.dismiss();
				ToastUtils.showShort(context, getString(R.string.verify_code_error));
				break;
			case VERIFY_CODE_EXPIRED :
				progressDialog.dismiss();
				ToastUtils.showShort(context, getString(R.string.verify_code_expired));
				break;
			case BINDED_THE_ACCOUNT:
				progressDialog.dismiss();
				ToastUtils.showShort(context, getString(R.string.binded_the_account));
				break;
			case BINDED_THE_NUMBER:
				
				progressDialog.dismiss();
				ToastUtils.showShort(context, getString(R.string.binded_the_number));
				break;
			case QUERY_LOCAL_CONTACTS_FAILED:
				progressDialog.dismiss();
				ToastUtils.showShort(context, getString(R.string.query_local_contacts_failed));
				break;
			case SEND_CODE_FAILED:
				progressDialog.dismiss();
				ToastUtils.showShort(context, getString(R.string.send_code_failed));
				break;
			case BIND_LOCAL_CONTACTS_WITH_PHONE_FAILED:
				progressDialog.dismiss();
				ToastUtils.showShort(context, getString(R.string.bind_local_contacts_with_phone_failed));
				break;
			case PROGRESS_SYNC_FAILED:
				progressDialog.dismiss();
				ToastUtils.showShort(context, getString(R.string.sync_failed));
				break;
			case PROGRESS_SYNC_START:
				progressDialog.setMessage(getString(R.string.sync_contacts_start));
				progressDialog.show();
				break;
			case PROGRESS_SYNC_COMPLETE:
				progressDialog.dismiss();
				ToastUtils.showShort(context, getString(R.string.sync_succeed));
				// The contacts screen is opened and then this activity finishes, so Back does not
				// return to the binding form.
				ActivityLauncher.openContacts(context);
				finish();
				break;
			case NETWORK_CONNECTION_OCCURED_ERROR:
				progressDialog.dismiss();
				ToastUtils.showShort(context,getResources().getString(R.string.network_connection_occured_error));
				break;
			}
		}
	};
}
