/*
 * Lets a user who signed in through Sina Weibo either bind that identity to an existing account or
 * create a new account from it. The SinaWeiboAccount arrives as the "sns" intent extra in
 * onCreate. The bind path hands it to BindingAccountActivity and relays that screen's result. The
 * create path posts the account's token fields from a background thread that never touches views:
 * it sends message codes to the handler, which shows the progress dialog or an error alert, or
 * finishes through onAccountCreated. Both successful paths end with RESULT_OK for the caller.
 */
package com.dordador.imagetalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;

import com.dordador.sns.connection.SinaWeiboAccount;
import com.dordador.util.NetUtils;
import com.dordador.util.NetUtils.NetworkException;
import com.dordador.util.ToastUtils;
import com.dordador.util.UrlBuilder;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class LoginWithSinaActivity extends Activity {
	
	/**
	 * Third-party identity read from the "sns" extra; its userId is filled in once the server
	 * creates an account.
	 */
	SinaWeiboAccount snsAccount;
	
	private SharedPreferences preferences;
	/**
	 * Editor created once in onCreate and reused by the worker thread to store the new user_id and
	 * oauth_token.
	 */
	SharedPreferences.Editor editor;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		snsAccount = intent.getParcelableExtra("sns");
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		editor = preferences.edit();
		
		setContentView(R.layout.login_with_sina_weibo);
		
		// Created here but shown only when the handler receives manage_account_dialog, so the
		// worker can show it without touching views itself.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled child results are ignored, which leaves the user on this screen to choose
		// again.
		if(resultCode == RESULT_OK) {
			switch(requestCode) {
				case BINGING_EXIST_ACCOUNT_REQUEST_CODE:
					// Passes the binding screen's result data straight through to whoever started
					// this activity.
					setResult(RESULT_OK, data);
					this.finish();
					break;
				default:
					break;
			}
		} 
	}
	
	/**
	 * Ids other than the two choice buttons fall through with no action.
	 */
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.login_with_sina_weibo_binding_exist_account:
				Intent intent = new Intent(this, BindingAccountActivity.class);
				intent.putExtra("sns", snsAccount);
				// The request code lets onActivityResult tell this result apart from any other.
				this.startActivityForResult(intent, BINGING_EXIST_ACCOUNT_REQUEST_CODE);
				break;
			case R.id.login_with_sina_weibo_create_new_account:
				this.createAccount();
				break;
		}
	}
	
	/**
	 * Re-entry flag for createAccount; the worker's finally block clears it on every outcome, so a
	 * later tap can retry.
	 */
	boolean creatingAccount = false;
	/**
	 * Creates the account on a worker thread. The creatingAccount guard is set on the calling
	 * thread before the worker starts, so a second quick tap returns without starting another.
	 */
	private void createAccount() {
		if(creatingAccount) {
			return;
		}
		creatingAccount = true;
		
		
		//we need to run this in the background
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The worker cannot touch views, so it asks the UI thread to show the progress
					// dialog before the network call.
					handler.sendEmptyMessage(manage_account_dialog);
					creatingAccount = true;
					
					UrlBuilder builder = new UrlBuilder();
					builder.appendPath("account").appendPath("users");
					String url = builder.toString();
					// Form fields for the account-creation request; all come from the Sina account
					// except the fixed type and client_id.
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("type", "sina"));
					nameValuePairs.add(new BasicNameValuePair("thirdparty_uid", snsAccount.snsUserId));
					nameValuePairs.add(new BasicNameValuePair("tp_oauth_token", snsAccount.accessToken));
					nameValuePairs.add(new BasicNameValuePair("tp_oauth_token_secret", snsAccount.tokenSecret));
					nameValuePairs.add(new BasicNameValuePair("oauth_version", snsAccount.oauthVersion));
					nameValuePairs.add(new BasicNameValuePair("client_id", "CLIENT_ID_PLACEHOLDER"));
					
					// A null reply is treated as a network error below, and a thrown
					// NetworkException takes the catch branch; both show the same alert.
					JSONObject json = NetUtils.postJson(LoginWithSinaActivity.this, url, null, nameValuePairs);
					
					if(json != null) {
						// A reply without user_id counts as a service error, even though the
						// request itself got through.
						if(json.has("user_id")){
							String user_id = json.optString("user_id");
							String access_token = json.optString("access_token");
							editor.putString("oauth_token", access_token);
							editor.putString("user_id", user_id);
							// commit writes synchronously, which is acceptable here because this
							// runs off the UI thread.
							editor.commit();
							
							snsAccount.userId = user_id;
							
							// The account travels as msg.obj so the UI thread can return it in the
							// result intent.
							Message msg = Message.obtain(handler, create_account_ok_so_send_sns_feeds, snsAccount);
							
							handler.sendMessage(msg);
							
						} else {
							handler.sendEmptyMessage(manage_account_service_exception_dialog);
						}
					} else {
						handler.sendEmptyMessage(manage_account_network_error_dialog);
					}
				} catch(NetworkException e) {
				    creatingAccount = false;
					handler.sendEmptyMessage(manage_account_network_error_dialog);
				} finally {
					// Runs on every exit path, including a runtime exception, so the guard does
					// not stay set.
					creatingAccount = false;
				}	
			}
		}).start();
	}
	
	/**
	 * Runs on the UI thread from the handler; returns the account, now carrying userId, as the
	 * "sns" extra.
	 */
	private void onAccountCreated(SinaWeiboAccount account) {
		progressDialog.dismiss();
		ToastUtils.showShort(this, getString(R.string.create_new_account_succeed));
		Intent intent = new Intent();
		intent.putExtra("sns", account);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	ProgressDialog progressDialog;
	
	/**
	 * Created on the UI thread with the activity, so handleMessage runs there; each case maps one
	 * message code from the worker to a dialog change or to the finish path.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case create_account_ok_so_send_sns_feeds:
					onAccountCreated((SinaWeiboAccount)msg.obj);
					break;
				case manage_account_dialog:
				    progressDialog.setMessage(LoginWithSinaActivity.this.getString(R.string.create_thirdparty_account));
		            progressDialog.show();
					break;
				case manage_account_network_error_dialog:
					progressDialog.dismiss();
					// Error alerts only dismiss the progress dialog and leave the activity open,
					// so the user can tap again.
					new AlertDialog.Builder(LoginWithSinaActivity.this)
					.setTitle(R.string.manage_account_title)
					.setMessage(R.string.manage_account_network_error_msg)
					.setPositiveButton(R.string.ok, null)
					.show();
					break;
				case manage_account_service_exception_dialog:
					progressDialog.dismiss();
					new AlertDialog.Builder(LoginWithSinaActivity.this)
					.setTitle(R.string.manage_account_title)
					.setMessage(R.string.manage_account_service_exception_msg)
					.setPositiveButton(R.string.ok, null)
					.show();
					break;
			}
		}
	};
	
	private static final int BINGING_EXIST_ACCOUNT_REQUEST_CODE = 123456;
	
	/**
	 * Message codes; their values only need to be distinct within this handler.
	 */
	private final int create_account_ok_so_send_sns_feeds = 2;
	private final int manage_account_dialog = 1;
	private final int manage_account_network_error_dialog = 0;
	private final int manage_account_service_exception_dialog = 3;
}
