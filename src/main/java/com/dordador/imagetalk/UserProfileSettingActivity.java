/*
 * Shows the signed-in user's profile and lets them edit it. A cached JSON copy from FileCache is
 * drawn first, then a background FetchProfileTask reloads the profile from the server and
 * refreshes the cache. Edits go through managed dialogs (ids 200 to 700) that start worker
 * threads: UpdateFieldTask for single fields and RenameTask for name changes. Avatar changes come
 * back through onActivityResult and are sent by UploadAvatarTask. Worker threads never touch
 * views; they report through messageHandler, either with numeric codes that drive progressDialog
 * and toasts, or by posting Runnables such as ShowProfileTask that rebuild the screen from the
 * shared profile field.
 */
package com.dordador.imagetalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.dordador.imagetalk.model.SimpleIdentity;
import com.dordador.imagetalk.model.UserBrief;
import com.dordador.imagetalk.model.UserProfile2;
import com.dordador.imagetalk.view.AvatarView;
import com.dordador.util.FileCache;
import com.dordador.util.ImageLoader;
import com.dordador.util.ImageUtils;
import com.dordador.util.NetUtils;
import com.dordador.util.PicLoader;
import com.dordador.util.ToastUtils;
import com.dordador.util.UrlBuilder;
import com.dordador.util.UserPrefs;

import java.io.File;
import java.sql.Date;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class UserProfileSettingActivity extends Activity {
	/**
	 * Latest profile on screen. FetchProfileTask replaces it and UpdateFieldTask changes it field
	 * by field; it stays null until the cache or a fetch supplies one.
	 */
	private UserProfile2 profile;
	/**
	 * Both loaders are handed to AvatarView.setPicItem; they are started in onStart and stopped in
	 * onStop.
	 */
	private ImageLoader imageCache;
	private PicLoader picLoader;

    /**
     * One spinner dialog is reused for every update, rename and upload; its title and message are
     * reset for each operation before show().
     */
    private ProgressDialog progressDialog;
	
	private AvatarView avatarView;
	private TextView userNameText;
	private TextView introText;
	private TextView dordadorIdText;
	private TextView genderText;
	private TextView emailText;
	private TextView birthdayText;
	private TextView emailVerifyText;
	private TextView mobilePhoneText;
	private TextView mobileVerifyText;
	private TextView schoolText;
	private TextView companyText;
	
	/**
	 * Shown only while the gender is still "x", marking that it can still be chosen.
	 */
	private View genderIndicator;
	private View genderLayout;
	
	/**
	 * Loading, error and content panes are toggled by the Show/Hide task runnables; the refresh
	 * button lives inside the error pane.
	 */
	private View networkErrorLayout;
	private View loadingLayout;
	private View refreshButton;
	private View contentLayout;
	
	/**
	 * Colour for empty optional rows versus filled ones, read from resources in onCreate.
	 */
	private int hintTextColor;
	private int textColor;
	
	/**
	 * Set by FetchProfileTask while it runs so that fetchProfile skips starting another fetch;
	 * cleared in that task's finally block.
	 */
	private Boolean fetchingProfile = false;
	
	/**
	 * Local path of the last avatar the server accepted; onActivityResult compares
	 * croppedImagePath against it so the same file is not uploaded again.
	 */
	private String lastAvatarPath = null;
	
	/**
	 * Created on the UI thread along with the activity, so codes and Runnables sent from worker
	 * threads run on the main thread. Codes: 0 network failure; 2, 3 and 4 field update started,
	 * succeeded, failed; 5, 7 and 6 rename started, succeeded, failed; 10, 20 and 30 avatar upload
	 * started, succeeded, failed. Start codes show progressDialog, end codes dismiss it and toast.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public final void handleMessage(final Message msg) {
			final Context context = UserProfileSettingActivity.this;
			
			switch (msg.what) {
			case 0:
				progressDialog.dismiss();
				ToastUtils.showShort(context, getString(R.string.network_connection_occured_error));
				break;
			case 2:
				progressDialog.setTitle(R.string.update_profile);
                progressDialog.setMessage(getString(R.string.updating_profile));
                progressDialog.show();
				break;
			case 3:
				progressDialog.dismiss();
				ToastUtils.showShort(context, getString(R.string.update_profile_succeed));
				// Redraws from the profile field as it is when this message is handled.
				messageHandler.post(new ShowProfileTask(profile));
				break;
			case 4:
				progressDialog.dismiss();
				ToastUtils.showShort(context, getString(R.string.update_profile_failed));
				break;
			case 5:
				progressDialog.setTitle(R.string.user_profile_setting_change_name_dialog_title);
				progressDialog.setMessage(getString(R.string.applying_rename));
				progressDialog.show();
				break;
			case 6:
				progressDialog.dismiss();
				ToastUtils.showShort(context, getString(R.string.user_profile_setting_change_name_failed));
				break;
			case 7:
				progressDialog.dismiss();
				ToastUtils.showShort(context, getString(R.string.user_profile_setting_change_name_succeed));
				break;
			case 10:
				progressDialog.setTitle(R.string.upload_new_avatar);
				progressDialog.setMessage(getString(R.string.uploading_new_avatar));
				progressDialog.show();
				break;
			case 20:
				progressDialog.dismiss();
				ToastUtils.showShort(context, getString(R.string.upload_new_avatar_succeed));
				break;
			case 30:
				progressDialog.dismiss();
				ToastUtils.showShort(context, getString(R.string.upload_new_avatar_failed));
				break;
			}
        }
    };

	/**
	 * Busy flag set by UploadAvatarTask and also by UpdateFieldTask; the dialog listeners and
	 * onActivityResult skip starting a new task while it is true.
	 */
	private Boolean uploadingAvatar = false;
    /**
     * Value the gender dialog sends. It starts as "x" and only changes when female ("f") or male
     * ("m") is tapped, so pressing OK with nothing chosen sends "x".
     */
    private String newGender = "x";
    /**
     * True while RenameTask talks to the server; the rename dialog starts no other request
     * meanwhile.
     */
    private Boolean renaming = false;
    
	/**
	 * Path of the most recent camera or cropped image picked as avatar. It is kept across results
	 * and compared with lastAvatarPath.
	 */
	private String croppedImagePath;

	/**
	 * Read only by FetchProfileTask's constructor; while false, that task keeps the user id and
	 * offline flag it was given.
	 */
	private boolean cancelled = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Loaders and colours are set up before the layout, and the progress dialog is created
        // before any handler message can arrive.
        this.picLoader = new PicLoader(this);
    	this.imageCache = new ImageLoader();
       	hintTextColor = getResources().getColor(R.color.user_profile_setting_hint_text_color);
       	textColor = getResources().getColor(R.color.user_profile_setting_text_color);
		
		// Used to look up the on-disk profile; fetchProfile reads the id from UserPrefs again on
		// each call.
		this.userId = UserPrefs.getUserId(this);

		
        setContentView(R.layout.user_profile_setting);
        
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		avatarView = (AvatarView) this.findViewById(R.id.user_profile_setting_avatar);
		avatarView.setDrawWithRoundCorner(false);
		
        userNameText = (TextView) this.findViewById(R.id.user_profile_setting_user_name);
        introText = (TextView) this.findViewById(R.id.user_profile_setting_intro);
        dordadorIdText = (TextView) this.findViewById(R.id.user_profile_setting_dordador_id);
        genderText = (TextView) this.findViewById(R.id.user_profile_setting_gender);
        emailText = (TextView) this.findViewById(R.id.user_profile_setting_email);
        birthdayText = (TextView) this.findViewById(R.id.user_profile_setting_birthday);
        emailVerifyText = (TextView) this.findViewById(R.id.user_profile_setting_email_verify_indicator);
        mobilePhoneText = (TextView) this.findViewById(R.id.user_profile_setting_mobile_phone);
        mobileVerifyText = (TextView) this.findViewById(R.id.user_profile_setting_mobile_phone_verify_indicator);
        schoolText = (TextView) this.findViewById(R.id.user_profile_setting_school);
        companyText = (TextView) this.findViewById(R.id.user_profile_setting_company);
        
        genderIndicator = this.findViewById(R.id.user_profile_setting_gender_indicator);
        // Gender editing starts hidden and disabled; ShowProfileTask enables it only when the
        // profile's gender is "x".
        genderIndicator.setVisibility(View.GONE);
        
        genderLayout = this.findViewById(R.id.user_profile_setting_gender_layout);
        genderLayout.setClickable(false);
        
        // Loading and error panes start hidden; the content pane keeps its layout default until a
        // task changes it.
        loadingLayout = this.findViewById(R.id.user_viewer_profile_layout_loading_layout);
        loadingLayout.setVisibility(View.GONE);
       
        networkErrorLayout = this.findViewById(R.id.user_viewer_profile_layout_network_err_hint);
        networkErrorLayout.setVisibility(View.GONE);
       
        refreshButton = networkErrorLayout.findViewById(R.id.network_error_hint_refresh);
        contentLayout = this.findViewById(R.id.user_profile_setting_content);
        
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				ToastUtils.showShort(UserProfileSettingActivity.this, getString(R.string.trying_to_refresh));
				// offline=false, so the loading pane is shown and another failure brings the error
				// pane back.
				fetchProfile(false);
			}
		});
       
		// Records whether a cached profile is already on screen. It becomes the offline flag of
		// the first fetch, so a failed refresh only toasts instead of replacing the cached view
		// with the error pane.
		boolean dataLoaded = false;
		
		// Show the cached profile first, then refresh it from the server.
		if (!TextUtils.isEmpty(userId)) {
			final JSONObject profileObject = FileCache.getUserCache(userId);
			
			if (profileObject != null) {
				profile = UserProfile2.fromJson(profileObject);
				
				// Posting instead of drawing directly defers the first render until the main
				// thread has finished onCreate.
				if (messageHandler != null && profile != null) {
					messageHandler.post(new ShowProfileTask(profile));
					dataLoaded = true;
				}
			}
		}
		
		fetchProfile(dataLoaded);
    }
    
	@Override
	protected void onStart() {
		super.onStart();
		
		// Paired with onStop; the image cache is also emptied each time the activity starts.
		picLoader.start();
		imageCache.start();
		imageCache.clearCache();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
        picLoader.stop();
        imageCache.stop();
	}
	
	private String userId;
	
	/**
	 * Starts a FetchProfileTask on a new thread unless one has set fetchingProfile. offline=true
	 * means a profile is already shown: the task then skips the loading pane and reports failures
	 * with a toast (code 0) instead of the error pane.
	 */
	private void fetchProfile(final boolean offline) {
		if (!fetchingProfile) {
			new Thread(new FetchProfileTask(UserPrefs.getUserId(this), offline)).start();
		}
	}
	
	/**
	 * Click handler for the setting rows, dispatched by view id. Each row either opens a managed
	 * dialog by id (700 rename, 200 gender, 300 birthday, 400 intro, 500 school, 600 company) or
	 * starts another activity.
	 */
	public void onClick(final View v) {
		final int vid = v.getId();
		
		switch (vid) {
			case R.id.user_profile_setting_set_avatar:
			{
				new AlertDialog.Builder(this)
					.setTitle(R.string.choose_avatar)
					.setItems(R.array.choose_avatar_type_array, new DialogInterface.OnClickListener() {
						@Override
		                public void onClick(final DialogInterface dialog, final int which) {
							// Item 0 opens the in-app camera (request 1000), which returns the
							// image path directly. Item 1 picks any openable image (request 2000),
							// which is then sent to the crop screen.
							switch (which) {
								case 1:
								{ 
									final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
									intent.setType("image/*");
									intent.addCategory(Intent.CATEGORY_OPENABLE);
									startActivityForResult(intent, 2000);
				                    break;
								}
								case 0:
								{
									final Intent intent = new Intent(UserProfileSettingActivity.this, CameraActivity.class);
									intent.putExtra("take_avatar", true);
									startActivityForResult(intent, 1000);
				                    break;
				                }
			                }
			            }
			        }).create().show();
				break;
			}
			case R.id.user_profile_setting_change_name:
			{
				showDialog(700);
				break;
			}
			case R.id.user_profile_setting_gender_layout:
			{
				// Gender can be set only once: the dialog opens only while the stored gender is
				// "x".
				if (profile != null && "x".equals(profile.gender)) {
					showDialog(200);
				}
				
				break;
			}
			case R.id.user_profile_setting_email_layout:
			{
				// With an email already set, go to verification. Otherwise open account settings
				// for request 4000, whose OK result reloads the profile.
				final boolean e = UserPrefs.isEmailSetByUser(this);
				
				if (e) {
					this.startActivity(new Intent(this, EmailVerifyActivity.class));	
				} else {
                    final Intent i = new Intent(this, SettingAccountActivity.class);
                    i.putExtra("for_unbinding", false);
                    this.startActivityForResult(i, 4000);
				}
				break;
			}
			case R.id.user_profile_setting_birthday_layout:
			{
				showDialog(300);
				break;
			}
			case R.id.user_profile_setting_school_layout:
			{
				showDialog(500);
				break;
			}
			case R.id.user_profile_setting_company_layout:
			{
				showDialog(600);
				break;
			}
			case R.id.user_profile_setting_intro_layout:
			{
				showDialog(400);
				break;
			}
		}
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    	// Cancelled results are ignored entirely, including the upload check at the end.
    	if (resultCode == Activity.RESULT_OK) {
    		// done is true only for the camera result; UploadAvatarTask then uses postPicture
    		// instead of postPictureNoDefaults.
    		boolean done = false;
    		
	    	switch (requestCode) {
	    	case 2000:
	    	{
		        // The picked image is not used directly; CropImageActivity returns the cropped
		        // file as request 3000.
		        final Uri uri = data.getData();
		        
		        final Intent intent = new Intent(UserProfileSettingActivity.this, CropImageActivity.class);
		        intent.setData(uri);
	            this.startActivityForResult(intent, 3000);
	            
	            break;	    		
	    	}
	    	case 1000:
	    	{
	    		// The picture was taken with the camera.
	    		done = true;
            	final String imgPath = data.getStringExtra("crop_img_file");

				if (!TextUtils.isEmpty(imgPath)) {
					try {
						croppedImagePath = imgPath;
						// croppedImagePath is set before the preview, so even if the preview
						// throws, the upload check below still sees the new path. Both Exception
						// and OutOfMemoryError are caught, reported as a picture format error, and
						// followed by clearing the image cache.
						showAvatar(croppedImagePath);
					} catch (Exception e) {
						e.printStackTrace();
						ToastUtils.showShort(UserProfileSettingActivity.this, getString(R.string.picture_format_error));
						imageCache.clearCache();
					} catch (OutOfMemoryError e) {
						ToastUtils.showShort(UserProfileSettingActivity.this, getString(R.string.picture_format_error));
						imageCache.clearCache();
					}
				}
				
	    		break;
	        }
	    	case 3000:
	        {
				final String imgPath = data.getStringExtra("crop_img_file");
				
				if (!TextUtils.isEmpty(imgPath)) {
					try {
						croppedImagePath = imgPath;
						// Same handling as the camera result, for the file returned by the crop
						// screen.
						showAvatar(croppedImagePath);
					} catch (Exception e) {
						e.printStackTrace();
						ToastUtils.showShort(UserProfileSettingActivity.this, getString(R.string.picture_format_error));
						imageCache.clearCache();
					} catch (OutOfMemoryError e) {
						ToastUtils.showShort(UserProfileSettingActivity.this, getString(R.string.picture_format_error));
						imageCache.clearCache();
					}
				}
				
	        	break;
	        }
            case 4000:
            {
            	// Account settings may have changed the email, so reload with the loading pane
            	// shown.
            	fetchProfile(false); 
	    		break;
	    	}
	    	}
	    	
	    	// Runs after every OK result, not just image ones. Example: once /x.jpg uploads,
	    	// lastAvatarPath is /x.jpg and a later result with the same path starts nothing. If
	    	// that upload failed, lastAvatarPath is unchanged, so the next OK result (even request
	    	// 4000) tries /x.jpg again.
	    	if (!TextUtils.isEmpty(croppedImagePath) && !croppedImagePath.equals(lastAvatarPath)) {
	    		final String p = croppedImagePath;
	    		
	    		if (!uploadingAvatar) {
	    			new Thread(new UploadAvatarTask(p, done)).start();
	    		}
	    	} 
    	}
    }
	
	/**
	 * Sends the chosen image to the profile's picture endpoint on a worker thread. It reports code
	 * 10 at the start, then 20 on success or 30 or 0 on failure.
	 */
	private class UploadAvatarTask implements Runnable {
		private String path;
		/**
		 * True for camera images; selects NetUtils.postPicture over postPictureNoDefaults.
		 */
		private boolean useDefaults;
		
		public UploadAvatarTask(final String path, final boolean done) {
			this.path = path;
			this.useDefaults = done;
		}
		
		@Override
		public void run() {
			// Returns before any progress message, so an empty path or a profile without an id
			// leaves no dialog open.
			if (TextUtils.isEmpty(path) || TextUtils.isEmpty(profile.id)) {
				return;
			}
			
			try {
				messageHandler.sendEmptyMessage(10);
				// Set after the start message; the finally block clears it on every path,
				// including a network failure.
				uploadingAvatar = true;
				
				final String oauthToken = ImageUtils.getOauthToken(UserProfileSettingActivity.this);
				final File file = new File(path);
			
				final String url = new UrlBuilder().append(profile.id).append("picture").toString();
				final JSONObject jsonObj;

				if (useDefaults) {
					jsonObj = NetUtils.postPicture(UserProfileSettingActivity.this, url, oauthToken, file, null);
				} else {
					jsonObj = NetUtils.postPictureNoDefaults(UserProfileSettingActivity.this, url, oauthToken, file, null);
				}
			
				// Success needs a JSON reply holding a "url" key; anything else, including a null
				// reply, shows the failure toast.
				if (null != jsonObj) {
					if (jsonObj.has("url")) {
						final String imgUrl = jsonObj.optString("url");
						// Remembered only on success, so onActivityResult will not upload this
						// same path again.
						lastAvatarPath = path;
						
						if (!TextUtils.isEmpty(path)) {
							// Stores the returned URL together with the local file path for this
							// profile id through ImageUtils.
							ImageUtils.insertAvatarCacheRecord(UserProfileSettingActivity.this, profile.id, imgUrl, path);
						}
						
						messageHandler.sendEmptyMessage(20);
					} else {
						messageHandler.sendEmptyMessage(30);
					}
				} else {
					messageHandler.sendEmptyMessage(30);
				}
			} catch (NetUtils.NetworkException e) {
				messageHandler.sendEmptyMessage(0);
			} finally {
				uploadingAvatar = false;
			}
		}
	}
	
	/**
	 * Submits a name-change request with an optional reason. A reply whose status is
	 * "application_created" counts as success (code 7); any other reply or any exception counts as
	 * failure (code 6).
	 */
	private final class RenameTask implements Runnable {
		private String newName;
		private String reason;
		
		public RenameTask(final String newName, final String reason) {
			this.newName = newName;
			this.reason = reason;
		}
		
		@Override
		public final void run() {
			final Context context = UserProfileSettingActivity.this;
			
			try {
				final String userId = UserPrefs.getUserId(context);
				final String oauthToken = ImageUtils.getOauthToken(context);
				
				// Without a user id or token the task quits silently, before the progress dialog
				// is shown.
				if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(oauthToken)) { return; }

				messageHandler.sendEmptyMessage(5);
				// Set after the progress message and cleared in finally, so the rename dialog can
				// start a new request once this one ends.
				renaming = true;
				
				final String url = new UrlBuilder().append(userId).append("rename").toString();
				final ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				
				// A null name is sent as an empty value; the reason parameter is left out when
				// empty.
				params.add(new BasicNameValuePair("new_name", TextUtils.isEmpty(newName) ? "" : newName));
			    
				if (!TextUtils.isEmpty(reason)) params.add(new BasicNameValuePair("reason", reason));
			    
				final JSONObject jsonObj = NetUtils.postJson(context, url, oauthToken, params);
			    
				if (jsonObj != null && "application_created".equals(jsonObj.optString("status"))) {
					messageHandler.sendEmptyMessage(7);
			    } else {
			    	messageHandler.sendEmptyMessage(6);
			    }
			} catch (Exception e) {
				messageHandler.sendEmptyMessage(6);
			} finally {
				renaming = false;
			}
		}
	}
	
	/**
	 * Builds each managed dialog once per id. The activity keeps the created dialog, so values
	 * captured here, such as the gender preselection, are fixed at first show, while
	 * onPrepareDialog refreshes the text editors before later shows.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		
		final Context context = this;
		
		switch (id) {
		case 700:
		{
			final View layout = getLayoutInflater().inflate(R.layout.user_change_name_editor, null);
			final EditText b = (EditText) layout.findViewById(R.id.user_change_name_editor_content);
			final EditText c = (EditText) layout.findViewById(R.id.user_change_name_reason_editor_content);
			
			final DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					final String n = b.getText().toString().trim();
			    	final String r = c.getText().toString().trim();
				    final Context context = UserProfileSettingActivity.this;
				    	
				    // Names shorter than two characters after trimming are rejected locally with
				    // the failure toast; for example " a " trims to "a" and never reaches the
				    // server.
				    if (n.length() < 2) {
				       	ToastUtils.showShort(context, getString(R.string.user_profile_setting_change_name_failed));
				    } else {
				    	// A tap while a rename is running is dropped without any message.
				    	if (!renaming) {
				            new Thread(new RenameTask(n, r)).start();
				        }
				    }
				}
			};
			
			dialog = new AlertDialog.Builder(context)
				.setTitle(R.string.user_profile_setting_change_name_dialog_title)
				.setView(layout)
				.setPositiveButton(R.string.ok, l)
				.setNegativeButton(R.string.cancel, null)
				.create();
			        	
			break;
		}
        case 200:
        {
            // Checked index for setSingleChoiceItems: -1 checks nothing, 0 is female and 1 is
            // male, matching the order of the items array.
            int gender = -1;            
            
            if (profile != null) {
            	if ("f".equals(profile.gender)) {
            		gender = 0;
            	} else if ("m".equals(profile.gender)) {
            		gender = 1;
            	}
            }
            
            final String items[] = { getString(R.string.female), getString(R.string.male) };

        	final DialogInterface.OnClickListener l1 = new DialogInterface.OnClickListener() {
             	public void onClick(final DialogInterface dialog, final int item) {
             		if (item == 0) {
             			newGender = "f";
             		} else if (item == 1) {
             			newGender = "m";
             		}
             	}
            };

        	final DialogInterface.OnClickListener l2 = new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                	// Field updates share the uploadingAvatar busy flag, so OK is ignored while an
                	// avatar upload or another field update is running.
                	if (!uploadingAvatar) {
    			    	new Thread(new UpdateFieldTask("gender", newGender)).start();
                	}
                }
            };
        	
            final DialogInterface.OnClickListener l3 = null;
             
            dialog = new AlertDialog.Builder(this)
            	.setTitle(R.string.user_gender_chooser_dialog_title)
                .setSingleChoiceItems(items, gender, l1)
                .setPositiveButton(R.string.ok, l2)
                .setNegativeButton(R.string.cancel, l3)
                .create();
            
            break; 
        }
        case 300:
        {
        	// Fallback when no birthday is stored: 1 January 1980, with month 0 because DatePicker
        	// months are zero-based.
        	int year = 1980;
        	int monthOfYear = 0;
        	int dayOfMonth = 1;
			
        	if (profile != null && !TextUtils.isEmpty(profile.birthday)) {
        		// Date.valueOf needs yyyy-[m]m-[d]d text, and Time.month is zero-based like the
        		// picker's. Example: "1990-05-17" gives year 1990, month 4, day 17.
        		final Date d = Date.valueOf(profile.birthday);
 			    final Time t = new Time();
 			    t.set(d.getTime());
 			    
 			    year = t.year;
 			    monthOfYear = t.month;
 			    dayOfMonth = t.monthDay;
        	}
            
            final DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
	    		@Override
		        public void onDateSet(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
	    		    final Time t = new Time();
	    		    // Time.set takes day, month and year in that order. Example: picking 17 May
	    		    // 1990 arrives as month 4, and Date.toString turns that local midnight back
	    		    // into "1990-05-17", the same format read above.
	    		    t.set(dayOfMonth, monthOfYear, year);
	    		    
	    		    final Date date = new Date(t.toMillis(true));
	    		    	
	    		    if (!uploadingAvatar) {
	    			    new Thread(new UpdateFieldTask("birthday", date.toString())).start();
	    		    }
		        }
	    	};
	    	            
	    	dialog = new DatePickerDialog(this, listener, year, monthOfYear, dayOfMonth);
        	break;
        }
        case 400:
        {
        	final View layout = getLayoutInflater().inflate(R.layout.user_intro_editor, null);	                
	                
        	final EditText b = (EditText) layout.findViewById(R.id.user_intro_editor_content);
        	
        	if (profile != null && !TextUtils.isEmpty(profile.intro)) {
        		b.setTextKeepState(profile.intro);
        	}
        		
    		final DialogInterface.OnClickListener l1 = new DialogInterface.OnClickListener() {
        			@Override
               	public void onClick(final DialogInterface dialog, final int which) {
           			final Context context = UserProfileSettingActivity.this;
           			// Trimmed and stripped of newlines before the length check, so the limit
           			// applies to single-line text; exactly 140 characters is accepted, 141 is
           			// rejected.
           			String text = b.getText().toString().trim();
           			text = ImageUtils.removeNewlines(text);
           			
           			if (text.length() > 140) {
           				ToastUtils.showShort(context, getString(R.string.user_intro_editor_content_length_error));
           			} else {
	                    	if (!uploadingAvatar) {
	                    		new Thread(new UpdateFieldTask("intro", text)).start();
	                    	}
           			}
               	}
    		};
    	    		
    		final DialogInterface.OnClickListener l2 = null;
    			
    		dialog = new AlertDialog.Builder(this)
    			.setTitle(R.string.user_intro_editor_dialog_title)
    			.setView(layout)
    			.setPositiveButton(R.string.ok, l1)
               	.setNegativeButton(R.string.cancel, l2)
               	.create();
	  		
    		break;
        }
        case 500:
        {
        	final View layout = getLayoutInflater().inflate(R.layout.user_school_editor, null);	 
        	        

        	final EditText b = (EditText) layout.findViewById(R.id.user_school_editor_content);
        	
        	// Initial fill only; onPrepareDialog sets and selects the current value each time the
        	// dialog is shown again.
        	if (profile != null && !TextUtils.isEmpty(profile.school)) {
        		b.setTextKeepState(profile.school);
        	}
        	
        	final DialogInterface.OnClickListener l1 = new DialogInterface.OnClickListener() {
               	public void onClick(final DialogInterface dialog, final int which) {
                	// An empty box still sends an update, with an empty value.
                	final String text = b.getText().toString().trim();
                	if (!uploadingAvatar) {
                		new Thread(new UpdateFieldTask("school", text)).start();
                	}
               	}
			};
 	    		
 			final DialogInterface.OnClickListener l2 = null;
 			
 			dialog = new AlertDialog.Builder(this)
 				.setTitle(R.string.user_school_editor_dialog_title)
 				.setView(layout)
 				.setPositiveButton(R.string.ok, l1)
               	.setNegativeButton(R.string.cancel, l2)
               	.create();
 	  		
 	  		break;
        }
        case 600:
        {
        	final View layout = getLayoutInflater().inflate(R.layout.user_company_editor, null);	 
        	        

        	final EditText b = (EditText) layout.findViewById(R.id.user_company_editor_content);
        	
        	if (profile != null && !TextUtils.isEmpty(profile.company)) {
        		b.setTextKeepState(profile.company);
        	}
        	
        	final DialogInterface.OnClickListener l1 = new DialogInterface.OnClickListener() {
               	public void onClick(final DialogInterface dialog, final int which) {
                	// An empty box still sends an update, with an empty value.
                	final String text = b.getText().toString().trim();
                	if (!uploadingAvatar) {
                		new Thread(new UpdateFieldTask("company", text)).start();
                	}
               	}
			};
 	    		
 			final DialogInterface.OnClickListener l2 = null;
 			
 			dialog = new AlertDialog.Builder(this)
 				.setTitle(R.string.user_company_editor_dialog_title)
 				.setView(layout)
 				.setPositiveButton(R.string.ok, l1)
               	.setNegativeButton(R.string.cancel, l2)
               	.create();
 	  		
 	  		break;
        }
		}
		
		return dialog;
	}
	
	/**
	 * Runs before every show of a kept dialog, copying the current profile value into the editor
	 * and selecting it so typing replaces it. When the profile value is empty, the editor keeps
	 * whatever was last typed.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		switch (id) {
        case 400:
        {
        	final EditText b = (EditText) dialog.findViewById(R.id.user_intro_editor_content);
        	
        	if (profile != null && !TextUtils.isEmpty(profile.intro)) {
        		b.setText(profile.intro);
        		b.selectAll();
        	}
        	
        	break;
        }
        case 500:
        {
        	final EditText b = (EditText) dialog.findViewById(R.id.user_school_editor_content);
        	
        	if (profile != null && !TextUtils.isEmpty(profile.school)) {
        		b.setText(profile.school);
        		b.selectAll();
        	}
        	
        	break;
        }
        case 600:
        {
        	final EditText b = (EditText) dialog.findViewById(R.id.user_company_editor_content);
        	
        	if (profile != null && !TextUtils.isEmpty(profile.company)) {
        		b.setText(profile.company);
        		b.selectAll();
        	}
        	
        	break;
        }
		}
	}
	
	/**
	 * Posted from FetchProfileTask's finally block; hides only the loading pane, leaving whichever
	 * of content or error the fetch chose.
	 */
	private final class HideLoadingTask implements Runnable {
		@Override
		public final void run() {
			loadingLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Switches to the loading pane alone; posted only for fetches that are not offline.
	 */
	private final class ShowLoadingTask implements Runnable {
		@Override
		public final void run() {
			loadingLayout.setVisibility(View.VISIBLE);
			networkErrorLayout.setVisibility(View.GONE);
			contentLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Shows the error pane alone; its refresh button starts a new fetch that is not offline.
	 */
	private final class ShowErrorTask implements Runnable {
		@Override
		public final void run() {
			loadingLayout.setVisibility(View.GONE);
			networkErrorLayout.setVisibility(View.VISIBLE);
			contentLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Rebuilds every row from the profile it was given. Its own profile field shadows the
	 * activity's, so it draws the object passed in when it was created.
	 */
	private final class ShowProfileTask implements Runnable {
		private UserProfile2 profile;
		
		public ShowProfileTask(final UserProfile2 profile) {
			this.profile = profile;
		}
		
		@Override
		public final void run() {
			// The error pane is hidden even when profile is null, but the content pane is then
			// left as it was.
			networkErrorLayout.setVisibility(View.GONE);
			
			if (profile != null) {
				avatarView.setPicItem(picLoader, imageCache, new UserBrief(profile.id, profile.name));
				userNameText.setText(profile.name);
				contentLayout.setVisibility(View.VISIBLE);
				
				if (!TextUtils.isEmpty(profile.intro)) {
					introText.setText(profile.intro);
					introText.setTextColor(textColor);
				} else {
					introText.setText("");
					introText.setTextColor(hintTextColor);
				}
				
				// The email and its verified state come from UserPrefs, not from the profile
				// object.
				final boolean e = UserPrefs.isEmailSetByUser(UserProfileSettingActivity.this);
			
				if (e) {
					emailText.setText(UserPrefs.getEmail(UserProfileSettingActivity.this));
					emailVerifyText.setVisibility(View.VISIBLE);
					
					final boolean activated = UserPrefs.isActivated(UserProfileSettingActivity.this);
				    
					if (activated) {
						emailVerifyText.setText(R.string.verified);
						emailVerifyText.setTextColor(getResources().getColor(R.color.verified_color));
					} else {
						emailVerifyText.setText(R.string.unverified);
						emailVerifyText.setTextColor(getResources().getColor(R.color.unverified_color));
					}
				} else {
					emailText.setText(R.string.email_do_not_set);
					emailVerifyText.setVisibility(View.GONE);
				}
				
				// The gender can only be chosen while it is still unset ("x").
				if ("x".equals(profile.gender)) {
					genderIndicator.setVisibility(View.VISIBLE);
					genderLayout.setClickable(true);
				} else {
					genderIndicator.setVisibility(View.GONE);
					genderLayout.setClickable(false);
				}
				
				genderText.setText(ImageUtils.getGenderLabel(UserProfileSettingActivity.this, profile.gender));
				dordadorIdText.setText(profile.id);
				
				if (!TextUtils.isEmpty(profile.birthday)) {
					birthdayText.setText(profile.birthday);
					birthdayText.setTextColor(textColor);
				} else {
					birthdayText.setText("");
					birthdayText.setTextColor(hintTextColor);
				}
				
				if (!TextUtils.isEmpty(profile.school)) {
					schoolText.setText(profile.school);
					schoolText.setTextColor(textColor);
				} else {
					schoolText.setText("");
					schoolText.setTextColor(hintTextColor);
				}

				if (!TextUtils.isEmpty(profile.company)) {
					companyText.setText(profile.company);
					companyText.setTextColor(textColor);
				} else {
					companyText.setText("");
					companyText.setTextColor(hintTextColor);
				}
				
				// INVISIBLE rather than GONE keeps the phone row's space when no number is set.
				if (!TextUtils.isEmpty(profile.mobile)) {
					mobilePhoneText.setText(profile.mobile);
					mobilePhoneText.setVisibility(View.VISIBLE);
					mobileVerifyText.setVisibility(View.VISIBLE);
				} else {
					mobilePhoneText.setVisibility(View.INVISIBLE);
					mobileVerifyText.setVisibility(View.INVISIBLE);
				}
			}
		}
	}
	
	/**
	 * Loads the user's JSON profile from the server on a worker thread. On success it replaces
	 * profile, stores the JSON through FileCache and ImageUtils.saveUserProfile, and posts
	 * ShowProfileTask. Failures show the error pane when offline is false, and toast code 0
	 * otherwise.
	 */
	private final class FetchProfileTask implements Runnable {
		private String userId;
		private boolean offline;
		
		public FetchProfileTask(final String userId, final boolean offline) {
			// When cancelled is true the fields keep their defaults, so the task runs with a null
			// user id and offline false.
			if (!cancelled) {
				this.userId = userId;
				this.offline = offline;
			}
		}
		
		@Override
		public final void run() {

			final Context context = UserProfileSettingActivity.this;
			
			try {
				// Set on the worker thread once the task is running; the finally block clears it.
				fetchingProfile = true;

				if (messageHandler != null && !offline) {
					messageHandler.post(new ShowLoadingTask());
				}
				
				final String oauthToken = ImageUtils.getOauthToken(context);
			
				final String url = new UrlBuilder()
					.append(userId)
					.toString();
			
				final JSONObject jsonObj = NetUtils.getJson(context, url, oauthToken);
				
				// A null reply and an unparsable reply are handled alike: error pane or toast,
				// depending on offline.
				if (jsonObj != null) {
					final UserProfile2 p = UserProfile2.fromJson(jsonObj);
					
					if (p != null) {
						profile = p;
						// The cache is written only after a successful parse, so the next onCreate
						// can draw this profile at once.
						FileCache.setUserCache(userId, jsonObj);
						ImageUtils.saveUserProfile(context, jsonObj);
						
						if (messageHandler != null) {
							messageHandler.post(new ShowProfileTask(profile));
						}
					} else if (!offline) {
						messageHandler.post(new ShowErrorTask());
					} else {
						messageHandler.sendEmptyMessage(0);
					}
				} else if (messageHandler != null) {
					if (!offline) {
						messageHandler.post(new ShowErrorTask());
					} else {
						messageHandler.sendEmptyMessage(0);
					}
				}
			} catch (NetUtils.NetworkException e) {
				fetchingProfile = false;

				if (messageHandler != null) {
					if (!offline) {
						messageHandler.post(new ShowErrorTask());
					} else {
						messageHandler.sendEmptyMessage(0);
					}
				}
			} finally {
				// Cleared on every exit, and the loading pane is hidden even right after
				// ShowProfileTask or ShowErrorTask was posted.
				fetchingProfile = false;
				
				if (messageHandler != null) {
					messageHandler.post(new HideLoadingTask());
				}
			}
		}
	}

	/**
	 * PUTs one field/value pair to the profile URL, for example ("birthday", "1990-05-17"). On
	 * status "updated" it copies the server's returned data into profile and the default
	 * SharedPreferences, rewrites the file cache, redraws and sends code 3; otherwise code 4, or 0
	 * on a network error.
	 */
	private final class UpdateFieldTask implements Runnable {
		private String field;
		private String value;
		
		public UpdateFieldTask(final String field, final String value) {
			this.field = field;
			this.value = value;
		}
		
		@Override
		public final void run() {
			try {
				messageHandler.sendEmptyMessage(2);
				// Same flag the avatar upload uses; the dialog listeners check it before starting
				// another update.
				uploadingAvatar = true;
				
				final String oauthToken = ImageUtils.getOauthToken(UserProfileSettingActivity.this);
			
				final String url = new UrlBuilder()
					.append(profile.id)
					.toString();
				
				final ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>(); 
			    
				// A null value is sent as an empty string.
				params.add(new BasicNameValuePair(field, value != null ? value : ""));
				final JSONObject jsonObj = NetUtils.putJson(UserProfileSettingActivity.this, url, oauthToken, params);
				
				if (jsonObj != null && "updated".equals(jsonObj.optString("status"))) {
					final JSONObject data = jsonObj.optJSONObject("data");
					final SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(UserProfileSettingActivity.this).edit();
					
					// Set on every successful update, whether or not the reply carries data.
					prefs.putBoolean("app_activated", true);
					
					// Values come from optString, so any key missing from data becomes an empty
					// string in both profile and preferences. City is stored too, though this
					// screen does not display it.
					if (data != null && profile != null) {
						final String name = data.optString("name");
						profile.name = name;
						final String mobile = data.optString("mobile");
						profile.mobile = mobile;
						final String gender = data.optString("gender");
						profile.gender = gender;
						final String city = data.optString("city");
						profile.city = city;
						final String company = data.optString("company");
						profile.company = company;
						final String intro = data.optString("intro");
						profile.intro = intro;
						
						final String picture = data.optString("picture");
						profile.picture = picture;
						
						final String school = data.optString("school");
						profile.school = school;
						
						final String birthday = data.optString("birthday");
						profile.birthday = birthday;
						
						// Status is replaced only when the reply includes a current_status object;
						// otherwise the old status id and content stay.
						final JSONObject currentStatus = data.optJSONObject("current_status");
						
						if (currentStatus != null) {
							profile.currentStatusId = currentStatus.optString("id");
							profile.currentStatusContent = currentStatus.optString("content");
						}

						prefs.putString("name", name);
						prefs.putString("mobile", mobile);
						prefs.putString("gender", gender);
						prefs.putString("city", city);
						prefs.putString("company", company);
						
						prefs.putString("intro", intro);
						prefs.putString("school", school);
						prefs.putString("birthday", birthday);
					}
					
					// commit writes the preferences synchronously on this worker thread.
					prefs.commit();
					
					if (profile != null && !TextUtils.isEmpty(profile.id)) {
						// Caches the merged profile object, not the raw reply, under the profile
						// id.
						FileCache.setUserCache(profile.id, profile.toJson());
					}
					
					// Code 3 also posts a ShowProfileTask, so a successful update redraws twice.
					messageHandler.post(new ShowProfileTask(profile));
					messageHandler.sendEmptyMessage(3);
				} else {
					messageHandler.sendEmptyMessage(4);
				}
			} catch (NetUtils.NetworkException e) {
				messageHandler.sendEmptyMessage(0);
			} finally {
				uploadingAvatar = false;
			}
		}
	}
	
	/**
	 * Previews a local image file in the avatar view; an empty path leaves the current avatar. It
	 * is called before the upload, so the new picture shows at once.
	 */
	private void showAvatar(final String path) {
		if (!TextUtils.isEmpty(path)) {
			avatarView.setPicItem(picLoader, imageCache, new SimpleIdentity(path));
		}
	}
}
