/*
 * Lets a user attach an email and password to their account. It validates the three inputs, then
 * on a background thread asks the server whether any profile already uses the email. It then posts
 * either to an unbind endpoint or to an update-email endpoint, chosen by the launching intent's
 * "for_unbinding" extra. The worker thread reports each outcome as a message code to the Handler,
 * which drives the progress dialog and toasts. On success the Handler saves the email in default
 * shared preferences and finishes with RESULT_OK. onCreate must run first, because it creates the
 * dialog and the preference editor that the Handler uses.
 */
package com.dordador.imagetalk;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dordador.util.ImageUtils;
import com.dordador.util.NetUtils;
import com.dordador.util.NetUtils.NetworkException;
import com.dordador.util.ToastUtils;
import com.dordador.util.UrlBuilder;
import com.dordador.util.UserPrefs;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SettingAccountActivity extends NetworkBaseActivity {
			
	private SharedPreferences preferences9;
	private SharedPreferences.Editor preferencesEditor9;
	
	EditText emailInput;
	EditText passwordConfirmInput;
	private EditText passwordInput;
	/**
	 * Checked in onClick to avoid starting a second submission, set by the worker thread, and
	 * cleared in its finally block so a later attempt can run.
	 */
	boolean submitting = false;
	/**
	 * Chooses the unbind endpoint when true and the update-email endpoint when false.
	 */
	boolean unbinding = false;
	private ProgressDialog progressDialog;
	
	/**
	 * Message codes: 0 means the request failed or the reply had no status, 1 shows the progress
	 * dialog, 2 is success, 3 is a server refusal, and 4 means the email is already in use.
	 */
	Handler handler = new Handler(){
        
        @Override
        public final void handleMessage(Message msg) {
        	 
            switch (msg.what) {             
        	case 0:                    	
        		progressDialog.dismiss();
        		ToastUtils.showShort(SettingAccountActivity.this,getString(R.string.network_connection_occured_error));
        		return;
            case 1:                    	
            	progressDialog.setTitle(R.string.setting_account_activity_label);
            	progressDialog.setMessage(getString(R.string.start_setting_account));
            	progressDialog.show();
                return;
            // Stores the email as typed and flags it as user-set before returning RESULT_OK, so
            // the caller sees the new value in default preferences.
            case 2:
            	progressDialog.dismiss();
            	ToastUtils.showShort(SettingAccountActivity.this,getString(R.string.setting_account_succeed));              
            	String email = emailInput.getText().toString();
        		preferencesEditor9.putBoolean("email_set_by_user", true);
        		preferencesEditor9.putString("email", email);
        		preferencesEditor9.commit();
        		setResult(RESULT_OK);
        		finish();
            	return;
            case 3:
            	progressDialog.dismiss();
            	ToastUtils.showShort(SettingAccountActivity.this,getString(R.string.setting_account_failed));              
            	return;
            // Also reached when the profile search finds the email already taken, before any
            // account request is sent.
            case 4:
            	progressDialog.dismiss();
        		Toast.makeText(SettingAccountActivity.this
        				 , getText(R.string.setting_account_email_has_been_used)
        				 , Toast.LENGTH_SHORT).show();
        		
            default:
                break;
            }
        }

	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		preferences9 = PreferenceManager.getDefaultSharedPreferences(this);
        preferencesEditor9 = preferences9.edit();   			
        // Defaults to true, so an intent without this extra takes the unbind path.
        unbinding = getIntent().getBooleanExtra("for_unbinding", true);
		
		setContentView(R.layout.setting_account);
		
		emailInput = (EditText) findViewById(R.id.setting_account_register_email);
		passwordInput = (EditText) findViewById(R.id.setting_account_register_password);
		passwordInput.setTypeface(Typeface.DEFAULT);
		passwordInput.setTransformationMethod( new PasswordTransformationMethod());
		passwordConfirmInput = (EditText) findViewById(R.id.setting_account_register_password_makesure);
		passwordConfirmInput.setTypeface(Typeface.DEFAULT);
		passwordConfirmInput.setTransformationMethod( new PasswordTransformationMethod());
		
		// Created once and reused for every submission; only the Handler shows or dismisses it.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	}
	
	public void onClick(View v) {
		
		switch (v.getId()) {		

		// Only the OK button id is handled; any other view id falls to the empty default.
		case R.id.setting_account_ok:
			
			// All three checks run, even after one fails, so every bad field shows its error at
			// the same time.
			boolean valid = true;
			String password = passwordInput.getText().toString();
			

	        if (TextUtils.isEmpty(emailInput.getText())
	        		|| !ImageUtils.isValidEmail(emailInput.getText().toString())) {
	        	emailInput.setError(getText(R.string.register_email_error));
	        	valid = false;
	        }
	        // The accepted length is 6 to 25 inclusive. For example, a 5-character password is
	        // rejected and a 25-character one passes.
	        if (TextUtils.isEmpty(password)
	        		|| password.length() < 6 || password.length() > 25) {
	        	passwordInput.setError(getText(R.string.register_password_error));
	        	valid = false;
	        }
            // An exact, case-sensitive match against the first password field is required.
            if (!passwordConfirmInput.getText().toString().equals(password)) {
            	passwordConfirmInput.setError(getText(R.string.register_password_makesure_error));
	        	valid = false;
            }
            
	        if (valid && !submitting) {

	        	new Thread(new Runnable() {
	    			@Override
	    			public void run() {
	    				try {	    					
	    					// The dialog is shown by posting a message because this code runs off
	    					// the main thread.
	    					handler.sendEmptyMessage(1);
	    					submitting = true;
	    					JSONObject data = null;

	    					data = NetUtils.getJson(SettingAccountActivity.this, new UrlBuilder().addSegment("search")
	    							.addSegment("profile")
	    							.addParam("email",emailInput.getText().toString()).toString(), null);
	    					
	    					// the email is free when no profile is found with it
	    					boolean emailAvailable =(data!=null && data.has("count") && data.optInt("count")==0);
	    					
	    	            	if (emailAvailable) {
	    	            		
	    	            		// The same token authorizes whichever of the two posts runs.
	    	            		String oauthToken = UserPrefs.getOauthToken(SettingAccountActivity.this);

								
								if (unbinding){
									String uri = new UrlBuilder().addSegment("account")
											.addSegment("unbind").toString();
			    					
			            			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();	    					
			    					params.add(new BasicNameValuePair("email", emailInput.getText().toString()));
			    					// The confirmation text is sent; validation has already
			    					// required it to equal the first password field.
			    					params.add(new BasicNameValuePair("password", passwordConfirmInput.getText().toString()));
			    					
	    	            			
	    	            			// "ok" in status gives code 2, and "email_duplicate" in error
	    	            			// gives code 4. Any other status gives 3, and a null reply or
	    	            			// one without status gives 0.
	    	            			data = NetUtils.postJson(SettingAccountActivity.this, uri, oauthToken, params);
	    	            			if (data!=null && data.has("status")){
	    	            				if ("ok".equals(data.optString("status"))){
	    	            					handler.sendEmptyMessage(2);//OK
	    	            				}else if ("email_duplicate".equals(data.optString("error"))){
		    	            					handler.sendEmptyMessage(4);
	    	            					
	    	            				}else{
	    	            					handler.sendEmptyMessage(3);
	    	            				}
	    	            				
	    	            				
	    	            			}else{
	    	            				handler.sendEmptyMessage(0);
	    	            			}
	    	            			
								}else{
									
									String uri = new UrlBuilder().addSegment("account")
	    									.addSegment("update_account_email").toString();
	    					
			    					List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();	    					
			    					params.add(new BasicNameValuePair("email", emailInput.getText().toString()));
			    					params.add(new BasicNameValuePair("password", passwordConfirmInput.getText().toString()));
			    					
	    	            			
	    	            			data = NetUtils.postJson(SettingAccountActivity.this, uri, oauthToken, params);
	    	            			if (data!=null && data.has("status")){
	    	            				// The update endpoint reports success as "updated" rather
	    	            				// than "ok"; the other branches mirror the unbind path.
	    	            				if ("updated".equals(data.optString("status"))){
	    	            					handler.sendEmptyMessage(2);//OK
	    	            				}else if ("email_duplicate".equals(data.optString("error"))){
	    	            					handler.sendEmptyMessage(4);
    	            					
	    	            				}else{
	    	            					handler.sendEmptyMessage(3);
	    	            				}
	    	            				
	    	            				
	    	            			}else{
	    	            				handler.sendEmptyMessage(0);
	    	            			}
								}											
                			}
	    					else {
	    						handler.sendEmptyMessage(4);
	    					}
                            	
	    				} catch (NetworkException e) {
	    					e.printStackTrace();
	    					submitting = false;
	    					handler.sendEmptyMessage(0);
						} finally {
							// Runs on every path, including success, so the flag is cleared
							// whenever the worker thread ends.
							submitting = false;
						}
	    			}
	    		}).start();
	        }
			break;
		default:
			
		}
		
	}
}
