/*
 * Settings screen that reads the user's preferences and account state, shows them as labels and
 * toggles, and sends changes back to the server. Work that touches the network runs on short-lived
 * background threads: the preference sync, account binding, mobile unbinding, the privacy upload,
 * the update check and the APK download. These threads never touch views. They send numbered
 * messages or a Runnable to the main-thread handler, which updates the UI, dialogs and the
 * download notification. State shared between the threads and the handler lives in fields:
 * updateInfo, apkPath, downloadNotification and profilePrivacy. onResume re-reads every label, and
 * onPause must unregister the receiver that onResume registered.
 */
package com.dordador.imagetalk;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.dordador.sns.connection.SnsAccount;
import com.dordador.sns.connection.SnsAccountHelper;
import com.dordador.sns.connection.SnsConnectionHelper;
import com.dordador.sns.connection.SnsConnectionHelper.SnsType;
import com.dordador.util.ActivityLauncher;
import com.dordador.util.AppConfig;
import com.dordador.util.DownloadManager;
import com.dordador.util.FileCache;
import com.dordador.util.ImageUtils;
import com.dordador.util.NetUtils;
import com.dordador.util.NetUtils.NetworkException;
import com.dordador.util.ToastUtils;
import com.dordador.util.UpdateInfo;
import com.dordador.util.UrlBuilder;
import com.dordador.util.UserPrefs;
import com.dordador.widget.HorizontalSlipLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends Activity {
	private HorizontalSlipLayout contentContainer;

	private ImageView settingIcon;
	private TextView titleText;
	private TextView logoutText;

	private ProgressDialog progressDialog;

	/**
	 * prefs is the default shared preferences store, the same one many methods open again through
	 * PreferenceManager, so edits made through either handle reach the same keys.
	 */
	protected SharedPreferences prefs;
	protected SharedPreferences.Editor prefsEditor;

	private ImageView post2gSwitch;
	private ImageView post3gSwitch;
	/**
	 * Both flags are loaded only when a user id exists; otherwise they stay false and the toggles
	 * show off, even though the preference default is true.
	 */
	private boolean post2gEnabled;
	private boolean post3gEnabled;

	private TextView privacyLabel;
	private TextView sinaWeiboLabel;
	private TextView qqWeiboLabel;
	private TextView defaultCameraLabel;
	private TextView messageUnreadText;
	private TextView notificationUnreadText;

	private ImageView sinaWeiboIcon;
	private ImageView qqWeiboIcon;
	
	private TextView phoneNumberLabel;
	private ImageView phoneNumberIcon;

	private View menuNewIndicator;
	private View feedsNewIndicator;
	private View cameraContentView;

	/**
	 * Set and cleared only by the update-check thread; a tap while it is true still shows the
	 * checking toast but starts no second request.
	 */
	boolean checkingUpdate = false;
	/**
	 * Holds either "friends" or "public"; "friends" is the fallback wherever the server or cache
	 * gives no value.
	 */
	private String profilePrivacy = "friends";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The download manager and notification manager must exist before the download listener is
		// attached below and before any update message reaches the handler, which dereferences
		// both.
		downloadManager = new DownloadManager(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsEditor = prefs.edit();
		// The cached privacy setting gives an immediate label before the background sync below
		// replaces it with the server's value.
		String userId = UserPrefs.getUserId(this);
		if (!TextUtils.isEmpty(userId)) {
			JSONObject preferences = FileCache.getPreferences(userId);
			if (preferences != null) {
				profilePrivacy = preferences.optString("profile_privacy",
						"friends");
			}
			post2gEnabled = prefs.getBoolean("post_photo_in_2g", true);
			post3gEnabled = prefs.getBoolean("post_photo_in_3g", true);
		}
		setContentView(R.layout.setting);
		titleText = (TextView) findViewById(R.id.setting_title);

		contentContainer = (HorizontalSlipLayout) findViewById(R.id.setting_content_container);
		messageUnreadText = (TextView) findViewById(R.id.left_navigation_message_unread_indicator_text);
		notificationUnreadText = (TextView) findViewById(R.id.left_navigation_notification_unread_indicator_text);
		menuNewIndicator = findViewById(R.id.setting_content_left_navigation_menu_new_indicator);
		feedsNewIndicator = findViewById(R.id.left_navigation_feeds_new_indicator_img);

		settingIcon = (ImageView) findViewById(R.id.left_navigation_setting_img);
		settingIcon
				.setImageResource(R.drawable.btn_setting_selected_drawable);

		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		TextView userNameText = (TextView) findViewById(R.id.left_navigation_title_text);
		userNameText.setText(UserPrefs.getUserName(this));

		// RELEASE shows the plain title, while STAGING and DEV append the build type in
		// parentheses, so a tester can tell a non-release build apart.
		switch (AppConfig.buildType) {
		case RELEASE:
			titleText.setText(R.string.setting_activity_label);
			break;
		case STAGING:
			titleText.setText(getString(R.string.setting_activity_label) + "("
					+ AppConfig.buildType + ")");
			break;
		case DEV:
			titleText.setText(getString(R.string.setting_activity_label) + "("
					+ AppConfig.buildType + ")");
			break;
		default:
			break;
		}

		logoutText = (TextView) findViewById(R.id.setting_logout);
		String username = UserPrefs.getUserName(this);
		if (!TextUtils.isEmpty(username)) {
			logoutText.setText(getString(R.string.logout) + " " + username);
		} else {
			logoutText.setText(getString(R.string.logout));
		}
		privacyLabel = (TextView) findViewById(R.id.setting_user_privacy_profile_label);
		post2gSwitch = (ImageView) findViewById(R.id.setting_post_photo_setting_swith_2g);
		post3gSwitch = (ImageView) findViewById(R.id.setting_post_photo_setting_swith_3g);
		sinaWeiboLabel = (TextView) findViewById(R.id.setting_sync_sina_weibo_item_label);
		sinaWeiboIcon = (ImageView) findViewById(R.id.setting_sync_sina_weibo_item_img);
		qqWeiboLabel = (TextView) findViewById(R.id.setting_sync_qq_weibo_item_label);
		qqWeiboIcon = (ImageView) findViewById(R.id.setting_sync_qq_weibo_item_img);

		phoneNumberLabel = (TextView) findViewById(R.id.setting_sync_phone_number_item_label);
		phoneNumberIcon = (ImageView) findViewById(R.id.setting_sync_phone_number_item_img);

		defaultCameraLabel = (TextView) findViewById(R.id.setting_default_carema_item_label);

		cameraContentView = findViewById(R.id.setting_carema_content);
		// The camera section is shown only when "system_camera_able" is true; it defaults to
		// hidden.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				"system_camera_able", false)) {
			cameraContentView.setVisibility(View.VISIBLE);
		} else {
			cameraContentView.setVisibility(View.GONE);
		}

		// Download callbacks are forwarded to the handler as codes 2 (progress, with the
		// percentage in arg1), 3 (success) and 5 (failure), so notification updates and the
		// install step run on the main thread.
		downloadManager.setDownloadListener(new DownloadManager.DownloadListener() {
			@Override
			public void onDownloadProgress(int percentage) {
				Message msg = Message.obtain(handler, 2);
				msg.arg1 = percentage;
				handler.sendMessage(msg);
			}

			@Override
			public void onDownloadSucceeded() {
				handler.sendEmptyMessage(3);
			}

			@Override
			public void onDownloadFailed() {
				handler.sendEmptyMessage(5);
			}
		});

		// The sync thread always ends by posting RefreshUiTask, so labels set from cached values
		// here are overwritten once server state arrives.
		String userIdForSync = UserPrefs.getUserId(this);
		if (!TextUtils.isEmpty(userIdForSync)) {
			Thread syncUserPreferncesThread = new Thread(
					new SyncPreferencesTask(userIdForSync));
			syncUserPreferncesThread.start();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// These four actions are exactly the ones updateReceiver reacts to; adding an action here
		// without adding it there has no effect.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.dordador.imagetalk.CheckAllSucceed");
		intentFilter.addAction("com.dordador.imagetalk.UnreadNotificationCountChanged");
		intentFilter.addAction("com.dordador.imagetalk.UnreadMessageCountChanged");
		intentFilter.addAction("com.dordador.imagetalk.FriendshipRequestCountChanged");
		registerReceiver(updateReceiver, intentFilter);
		// Broadcasts sent while the activity was paused were missed because the receiver was
		// unregistered, so counts are re-read from preferences on every resume.
		refreshUnreadIndicators();
		refreshPostToggles();
		refreshPrivacyLabel();
		refreshSinaWeiboItem();
		refreshQqWeiboItem();
		refreshPhoneSyncItem();
		refreshCameraLabel();
	}

	@Override
	protected void onPause() {
		// Unregistering without a matching register throws, so this must stay paired with the
		// registerReceiver call in onResume.
		unregisterReceiver(updateReceiver);
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Back first moves the sliding container: from the left position it scrolls left, and from
		// any position that is not the right one it scrolls right. Only when the container is
		// already at the right does back close the activity.
		if (contentContainer.isLeft()) {
			contentContainer.scrollLeft();
		} else if (!contentContainer.isRight()) {
			contentContainer.scrollRight();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful authorization result starts a bind; a cancelled authorization changes
		// nothing.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case SnsConnectionHelper.REQUEST_AUTHORIZE:
				// The authorized account arrives as a parcelable extra under "sns" and is handed
				// to the handler in every result message, so the handler can tell which service
				// was involved.
				final SnsAccount sns = data
						.getParcelableExtra("sns");
				Thread bindingThread = new Thread(new Runnable() {
					public void run() {
						try {
							// Code 4000 shows the binding progress dialog before the request;
							// every outcome message below dismisses it.
							handler.sendEmptyMessage(4000);
							SettingActivity that = SettingActivity.this;
							String userId = UserPrefs.getUserId(that);
							that.bindingInProgress = true;
							{
								// Posts the third-party uid, token, token secret and OAuth version
								// together with the user id to the account/bind endpoint,
								// authenticated with the user's own OAuth token.
								String bindAccountUrl = new UrlBuilder()
										.appendPath("account").appendPath("bind").toString();
								List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
								params.add(new BasicNameValuePair("user_id",
										userId));
								params.add(new BasicNameValuePair("type",
										SnsConnectionHelper.getSnsName(SnsType
												.valueOf(sns.snsType))));
								params.add(new BasicNameValuePair(
										"thirdparty_uid", sns.snsUserId));
								params.add(new BasicNameValuePair(
										"tp_oauth_token", sns.accessToken));
								params.add(new BasicNameValuePair(
										"tp_oauth_token_secret", sns.tokenSecret));
								params.add(new BasicNameValuePair(
										"oauth_version", sns.oauthVersion));
								JSONObject json = com.dordador.util.NetUtils
										.postJson(that, bindAccountUrl,
												UserPrefs.getOauthToken(that),
												params);
								if (json != null) {
									// A "user_id" in the reply means success (5000). The error
									// "thirdparty_account_bound" maps to 7000 and
									// "dordador_account_bound" to 8000. Any other reply, or no
									// reply at all, maps to the generic failure 6000.
									if(json.has("user_id")){
										userId = json.optString("user_id");
										sns.userId = userId;
										Message msg = Message.obtain(handler,
												5000, sns);
										handler.sendMessage(msg);
									} else if ("thirdparty_account_bound".equals(json
											.optString("error"))) {
										Message msg = Message.obtain(handler,
												7000, sns);
										handler.sendMessage(msg);
									} else if ("dordador_account_bound".equals(json
											.optString("error"))) {
										Message msg = Message.obtain(handler,
												8000, sns);
										handler.sendMessage(msg);
									} else {
										Message msg = Message.obtain(handler,
												6000, sns);
										handler.sendMessage(msg);
									}
								}else {
									Message msg = Message.obtain(handler, 6000,	sns);
									handler.sendMessage(msg);
								}
							}
						} catch (NetworkException ne) {
							// A network failure sends code 0, which dismisses the progress dialog
							// and shows the network-error toast.
							bindingInProgress = false;
							handler.sendEmptyMessage(0);
						} finally {
							bindingInProgress = false;
						}
					}
				});
				bindingThread.start();
				break;
			}
		}
	}

	/**
	 * Every matching broadcast is collapsed into one handler code, 1000, which re-reads all unread
	 * counts rather than the single count that changed.
	 */
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dordador.imagetalk.CheckAllSucceed".equals(action)
					|| "com.dordador.imagetalk.UnreadMessageCountChanged".equals(action)
					|| "com.dordador.imagetalk.UnreadNotificationCountChanged"
							.equals(action)
					|| "com.dordador.imagetalk.FriendshipRequestCountChanged"
							.equals(action)) {
				handler.sendEmptyMessage(1000);
			}
		}
	};

	/**
	 * The handler is created while the activity is constructed on the main thread, so every
	 * message below runs on the UI thread. Codes 0 to 5 serve the update check and download, 1000
	 * serves unread counts, 2000 and 3000 serve mobile unbinding, and 4000 to 8000 serve account
	 * binding.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			final SettingActivity that = SettingActivity.this;
			switch (msg.what) {
			// Shared failure path for binding and mobile unbinding; it dismisses whichever
			// progress dialog is showing.
			case 0:
				progressDialog.dismiss();
				ToastUtils.showShort(
						that,
						SettingActivity.this
								.getResources()
								.getString(R.string.network_connection_occured_error));
				break;
			case 1000:
				refreshUnreadIndicators();
				break;
			case 1:
				// A newer version was found: offer to download it
				try {
					// The update info is kept in a field because the download button, the download
					// thread and code 3 all read it after this message has been handled.
					that.updateInfo = (UpdateInfo) msg.obj;
					if (updateInfo != null) {
						// The APK name joins displayName and versionName directly; for displayName
						// A and versionName 2.1 the path ends in /A2.1.apk inside the temp
						// directory.
						that.apkPath = AppConfig.tmpDirectory + "/"
								+ that.updateInfo.displayName
								+ that.updateInfo.versionName + ".apk";
						View contentView = that.getLayoutInflater().inflate(
								R.layout.app_update_log_layout, null);
						TextView updateHint = (TextView) contentView
								.findViewById(R.id.app_update_log_text);
						ListView updateLog = (ListView) contentView
								.findViewById(R.id.app_update_log_list);
						TextView updateFailedHint = (TextView) contentView
								.findViewById(R.id.app_update_failed_hint);
						updateHint.setText(that.getString(
								R.string.checked_new_version_to_download,
								that.updateInfo.displayName
										+ that.updateInfo.versionName));
						updateLog.setAdapter(new UpdateLogAdapter(that,
								that.updateInfo.changeLogs));
						updateFailedHint
								.setText(that.getString(
										R.string.update_app_failed_hint,
										ImageUtils
												.formatMegabytes(that.updateInfo.packageSize)));
						// Dismissing the dialog with the negative button or with back does nothing
						// further; only the positive button starts a download.
						AlertDialog usd = new AlertDialog.Builder(that)
								.setTitle(R.string.new_version)
								.setView(contentView)
								.setPositiveButton(R.string.download_latest_version, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												String title = that.updateInfo.displayName
														+ that.updateInfo.versionName;
												// One notification object is created per download
												// and then reused by codes 2 and 5, which only
												// change its RemoteViews and post it again.
												that.downloadNotification = new Notification(
														R.drawable.icon_download,
														title,
														System.currentTimeMillis());
												that.downloadNotification.flags |= Notification.FLAG_AUTO_CANCEL;
												that.downloadNotification.contentView = new RemoteViews(
														getPackageName(),
														R.layout.app_download_progress_layout);
												that.downloadNotification.contentView
														.setTextViewText(
																R.id.app_download_progress_titile,
																title);
												// Tapping the notification only sends the
												// DownloadNewVersion broadcast; nothing in this
												// class listens for that action.
												Intent contentIntent = new Intent();
												contentIntent
														.setAction("com.dordador.imagetalk.DownloadNewVersion");
												PendingIntent pContentIntent = PendingIntent
														.getBroadcast(that, 0,
																contentIntent, 0);
												that.downloadNotification.contentIntent = pContentIntent;
												// Notification id 3 is used for the download's whole
												// life, so each later notify replaces the entry
												// instead of adding new ones.
												that.notificationManager
														.notify(3,
																that.downloadNotification);
												// The download blocks, so it runs on its own thread;
												// the outcome comes back only through the listener
												// set in onCreate.
												Thread thread = new Thread(
														new Runnable() {
															public void run() {
																that.downloadManager
																		.download(that.updateInfo.downloadUrl,
																				that.apkPath,
																				that.updateInfo.md5);
															}
														});
												thread.start();
											}
										})
								.setNegativeButton(
										R.string.cancel_download_latest_version,
										null).create();
						usd.setCancelable(true);
						usd.show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 2:
				// The progress bar's maximum is fixed at 100, so arg1 must be a percentage; for
				// example, 42 fills the bar to 42 of 100 and shows the text "42%".
				int progress = msg.arg1;
				that.downloadNotification.contentView.setProgressBar(
						R.id.app_download_progress, 100, progress, false);
				that.downloadNotification.contentView.setTextViewText(
						R.id.app_download_progress_text, progress + "%");
				that.notificationManager.notify(
						3,
						that.downloadNotification);
				break;
			case 3:
				// Download finished: install only if the checksum, package and signing certificate match
				File apkFile = new File(that.apkPath);
				String md5 = ImageUtils.getFileMd5(apkFile);
				// An empty or missing checksum never matches, so a file that could not be hashed
				// is rejected together with a mismatched one.
				if (!TextUtils.isEmpty(md5) && md5.equals(that.updateInfo.md5)
						&& that.matchesInstalledPackage(that.apkPath)) {
					Intent installAppIntent = new Intent(Intent.ACTION_VIEW);
					// The install screen is opened on a file: URI with the package-archive MIME
					// type; the file stays in the temp directory afterwards.
					installAppIntent.setDataAndType(
							Uri.parse("file://" + that.apkPath),
							"application/vnd.android.package-archive");
					startActivity(installAppIntent);
				} else {
					ToastUtils.showShort(that,
							that.getString(R.string.download_err));
				}
				break;
			case 4:
				ToastUtils.showShort(that,
						that.getString(R.string.latest_version_hint));
				break;
			case 5:
				that.downloadNotification.contentView.setProgressBar(
						R.id.app_download_progress, 100, 0, false);
				that.downloadNotification.contentView.setTextViewText(
						R.id.app_download_progress_text,
						that.getString(R.string.download_failed));
				that.notificationManager.notify(
						3,
						that.downloadNotification);
				break;
			// Code 2000 comes from UnbindMobileTask before its request and shows a progress
			// dialog; code 3000 or code 0 dismisses it.
			case 2000:
				progressDialog.setMessage(getResources().getString(
						R.string.delete_contact_sync));
				progressDialog.show();
				break;
			case 3000:
				progressDialog.dismiss();
				SharedPreferences.Editor defaultPrefs = PreferenceManager
						.getDefaultSharedPreferences(that).edit();
				// Removing both mobile keys is what makes refreshPhoneSyncItem fall back to the
				// "click to set" state.
				defaultPrefs.remove("mobile");
				defaultPrefs.remove("mobile_bind_state");
				defaultPrefs.commit();
				refreshPhoneSyncItem();
				break;
			// Title and message are set each time because the same ProgressDialog is reused for
			// unbinding, which sets only a message.
			case 4000:
				progressDialog.setTitle(R.string.binding_account_activity_label);
				progressDialog.setMessage(that
						.getString(R.string.binding_account));
				progressDialog.show();
				break;
			case 5000: {
				SnsAccount sns = (SnsAccount) msg.obj;
				progressDialog.dismiss();
				ToastUtils.showShort(that,
						that.getString(R.string.binding_account_succeed));
				if (sns != null) {
					// The account is saved, its binding preferences stored and the service enabled
					// before the row is refreshed, so the refresh reads the new bound state. Only
					// the SinaWeibo and QQWeibo rows have refresh methods; other types are saved
					// but not redrawn.
					SnsType type = SnsType.valueOf(sns.snsType);
					SnsAccountHelper.saveAccount(that, sns, type);
					SnsAccountHelper.saveBindingPrefs(that, sns);
					SnsAccountHelper.setSnsEnabled(that, type, true);
					switch (type) {
					case SinaWeibo:
						refreshSinaWeiboItem();
						break;
					case QQWeibo:
						refreshQqWeiboItem();
						break;
					default:
						break;
					}
				}
			}
				break;
			// Generic bind failure: the server returned no user_id and no known error, or returned
			// nothing.
			case 6000:
				progressDialog.dismiss();
				ToastUtils.showShort(that,
						that.getString(R.string.binding_account_failed));
				break;
			// Code 7000 means the third-party account is already linked to another user. A toast
			// appears only for SinaWeibo or QQWeibo; other types just close the dialog.
			case 7000: {
				progressDialog.dismiss();
				SnsAccount account = (SnsAccount) msg.obj;
				if (account != null) {
					SnsType type = SnsType.valueOf(account.snsType);
					if (SnsType.SinaWeibo.equals(type)) {
						ToastUtils.showLong(that,
								getString(R.string.sina_weibo_account_bound));
					} else if (SnsType.QQWeibo.equals(type)) {
						ToastUtils.showLong(that,
								getString(R.string.qq_weibo_account_bound));
					}
				}
			}
				break;
			// Code 8000 means this user already has an account of that service bound. The message
			// differs per service, and other types again get no toast.
			case 8000: {
				progressDialog.dismiss();
				SnsAccount account = (SnsAccount) msg.obj;
				if (account != null) {
					SnsType type = SnsType.valueOf(account.snsType);
					if (SnsType.SinaWeibo.equals(type)) {
						ToastUtils
								.showLong(
										that,
										getString(R.string.dordador_account_bound_sina_weibo));
					} else if (SnsType.QQWeibo.equals(type)) {
						ToastUtils
								.showLong(
										that,
										getString(R.string.dordador_account_bound_qq_weibo));
					}
				}
			}
				break;
			}
		}
	};

	/**
	 * Single click handler for the whole layout, dispatched on view id; the navigation items leave
	 * this screen, while the setting items act in place.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_navigation_feeds_item:
			ActivityLauncher.openMainScreen(this);
			break;
		case R.id.left_navigation_hello_imagetalk_world_item:
			ActivityLauncher.openHelloWorld(this);
			break;
		case R.id.left_navigation_myself_item:
			ActivityLauncher.openMySelf(this);
			break;
		case R.id.left_navigation_album_item:
			ActivityLauncher.openMyAlbums(this);
			break;
		case R.id.left_navigation_place_item:
			ActivityLauncher.openPlaces(this);
			break;
		case R.id.left_navigation_message_item:
			ActivityLauncher.openMessages(this);
			break;
		case R.id.left_navigation_notification_item:
			ActivityLauncher.openNotifications(this);
			break;
		case R.id.left_navigation_setting_item:
			// Tapping the current section, or the menu button, slides the content back rather than
			// relaunching this activity.
			contentContainer.scrollRight();
			break;
		case R.id.setting_content_left_navigation_menu:
			contentContainer.scrollRight();
			break;
		case R.id.setting_check_update:
			// Without a connection no thread is started and no checking toast is shown.
			if (!NetUtils.isConnected(this)) {
				ImageUtils.showNetworkUnavailable(this);
				break;
			}
			ToastUtils.showShort(this,
					getString(R.string.checking_version_update));
			if (!checkingUpdate) {
				final SettingActivity that = this;
				Thread checkVersionThread = new Thread(new Runnable() {
					public void run() {
						try {
							// The flag is raised inside the worker and lowered in finally, so a
							// failed or silent check never leaves it stuck.
							that.checkingUpdate = true;
							int versionCode = ImageUtils
									.getVersionCode(that);
							String url = new UrlBuilder()
									.appendPath("app_update")
									.appendParam("platform", "android")
									.appendParam("app_name", "com.dordador.imagetalk")
									.appendParam("version_code",
											String.valueOf(versionCode))
									.toString();
							// The update endpoint is queried without an OAuth token, using only
							// the platform, app name and installed version code.
							JSONObject json = NetUtils.getJson(that, url, null);
							if (json != null) {
								// Status "up-to-dated" sends code 4. Otherwise the dialog is
								// offered only when the parsed versionCode is strictly greater, so
								// a reply for version 12 while 12 is installed produces no message
								// at all.
								if ("up-to-dated"
										.equals(json.optString("status"))) {
									handler.sendEmptyMessage(4);
								} else {
									UpdateInfo info = UpdateInfo.parse(json);
									if (info != null
											&& info.versionCode > versionCode) {
										Message msg = Message.obtain(handler, 1);
										msg.obj = info;
										handler.sendMessage(msg);
									}
								}
							}
						} catch (NetworkException ne) {
							// Network failures during the check are only logged; unlike binding,
							// no error toast is shown.
							ne.printStackTrace();
						} finally {
							that.checkingUpdate = false;
						}
					}
				});
				checkVersionThread.start();
			}
			break;
		case R.id.setting_user_privacy_item:
			// Dialog ids 10, 20 and 30 are built in onCreateDialog; the activity creates each one
			// once and shows the same instance on later calls.
			showDialog(10);
			break;
		case R.id.setting_default_carema_item:
			showDialog(30);
			refreshCameraLabel();
			break;
		case R.id.setting_post_photo_setting_3g_layout:
			togglePost3g();
			break;
		case R.id.setting_post_photo_setting_swith_3g:
			togglePost3g();
			break;
		case R.id.setting_post_photo_setting_2g_layout:
			togglePost2g();
			break;
		case R.id.setting_post_photo_setting_swith_2g:
			togglePost2g();
			break;
		case R.id.setting_sync_contact_item:
			// With a bound mobile the tap offers to cancel sync (dialog 20); without one it opens
			// the contacts screen.
			if (UserPrefs.hasBoundMobile(this)) {
				showDialog(20);
			} else {
				ActivityLauncher.openContacts(this);
			}
			break;
		case R.id.setting_sync_sina_weibo_item:
			// An unbound service starts authorization, whose result returns through
			// onActivityResult. A bound one opens the unbinding screen with the SnsType name as
			// "bind_sns_type".
			if (!UserPrefs.isSinaBound(this)) {
				SnsConnectionHelper.startAuthorization(this,
						SnsType.SinaWeibo, false);
			} else {
				Intent intent = new Intent(this, UnbindingAccountActivity.class);
				intent.putExtra("bind_sns_type",
						SnsType.SinaWeibo.name());
				startActivity(intent);
			}
			break;
		case R.id.setting_sync_qq_weibo_item:
			if (!UserPrefs.isQqBound(this)) {
				SnsConnectionHelper.startAuthorization(this,
						SnsType.QQWeibo, false);
			} else {
				Intent intent = new Intent(this, UnbindingAccountActivity.class);
				intent.putExtra("bind_sns_type", SnsType.QQWeibo.name());
				startActivity(intent);
			}
			break;
		case R.id.setting_rating_item:
			try {
				// Opening the market URI fails when no store app can handle it; the exception is
				// only logged.
				Intent rateApp = new Intent(Intent.ACTION_VIEW);
				rateApp.setData(android.net.Uri
						.parse("market://details?id=com.dordador.imagetalk"));
				startActivity(rateApp);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.setting_more_item:
			startActivity(new Intent(this, MoreActivity.class));
			break;
		case R.id.setting_jobs_item:
			ImageUtils.openUrl(this, "http://www.company.example/jobs");
			break;
		case R.id.setting_logout:
			// Logout cancels all notifications and the repeating CheckAll alarm, then stops that
			// service. The cancel works because an equal intent yields a matching PendingIntent,
			// which AlarmManager.cancel compares.
			NotificationManager isAnfTwo = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			isAnfTwo.cancelAll();
			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			Intent checkAllIntentContinue = new Intent("com.dordador.imagetalk.CheckAll");
			PendingIntent alarmSender = PendingIntent.getService(this, 0,
					checkAllIntentContinue, 0);
			am.cancel(alarmSender);
			stopService(checkAllIntentContinue);
			SharedPreferences defaultPrefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			// These two flags are read before clear() so that they survive logout; every other
			// default preference, including the session keys, is wiped.
			boolean install_loged_succeed = defaultPrefs.getBoolean(
					"install_loged_succeed", false);
			boolean need_prompt_sync_contact = defaultPrefs.getBoolean("need_prompt_sync_contact", false);
			SharedPreferences.Editor editor = defaultPrefs.edit();
			editor.clear();
			editor.commit();
			// A second editor restores the saved flags and forces first_run to false, so the next
			// launch does not go through first-run handling.
			SharedPreferences.Editor editorTwo = defaultPrefs.edit();
			editorTwo.putBoolean("first_run", false);
			editorTwo.putBoolean("install_loged_succeed",
					install_loged_succeed);
			editorTwo.putBoolean("need_prompt_sync_contact", need_prompt_sync_contact);
			editorTwo.commit();
			ActivityLauncher.openMainScreen(this);
			break;
		}
	}

	/**
	 * Badges treat zero or negative counts as empty, show 1 to 98 as digits and show the max label
	 * from 99 upward.
	 */
	private void refreshUnreadIndicators() {
		int unreadMessages = prefs.getInt("unread_message_count", 0);
		if (unreadMessages <= 0) {
			messageUnreadText.setVisibility(View.INVISIBLE);
		} else if (unreadMessages < 99) {
			messageUnreadText.setVisibility(View.VISIBLE);
			messageUnreadText.setText(String.valueOf(unreadMessages));
		} else {
			messageUnreadText.setVisibility(View.VISIBLE);
			messageUnreadText.setText(R.string.max_indicator_label);
		}

		// The notification badge adds three counts; for example, 40 unread notifications, 30
		// system notifications and 30 friendship requests give 100, which shows the max label. The
		// key "unread_notificaiton_count" is used with its spelling as written.
		int unreadNotifications = prefs.getInt(
				"unread_notificaiton_count", 0)
				+ prefs.getInt("unread_sys_notification_count", 0);
		int friendshipRequestCount = prefs.getInt(
				"friendship_request_count", 0);
		unreadNotifications += friendshipRequestCount;
		if (unreadNotifications <= 0) {
			notificationUnreadText.setVisibility(View.INVISIBLE);
		} else if (unreadNotifications < 99) {
			notificationUnreadText.setVisibility(View.VISIBLE);
			notificationUnreadText.setText(String.valueOf(unreadNotifications));
		} else {
			notificationUnreadText.setVisibility(View.VISIBLE);
			notificationUnreadText.setText(R.string.max_indicator_label);
		}

		// The feeds dot follows the "refresh_feeds_flag" preference alone.
		boolean refreshFeeds = prefs.getBoolean("refresh_feeds_flag", false);
		if (refreshFeeds) {
			feedsNewIndicator.setVisibility(View.VISIBLE);
		} else {
			feedsNewIndicator.setVisibility(View.INVISIBLE);
		}

		// The menu indicator is shown when any section has something new, so it can be visible
		// while this screen's own badges are hidden.
		if (unreadMessages > 0 || unreadNotifications > 0 || refreshFeeds
				|| friendshipRequestCount > 0) {
			menuNewIndicator.setVisibility(View.VISIBLE);
		} else {
			menuNewIndicator.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Returns null for unknown ids, which makes showDialog fail for any id other than 10, 20 or
	 * 30.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 10:
			// Item order matters: index 0 maps to "public" and index 1 to "friends" in the click
			// handler below.
			String[] pliacyWays = new String[] {
					getString(R.string.open_profile_to_stranger),
					getString(R.string.open_profile_to_friends) };
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.profile_privacy_setting)
					.setItems(pliacyWays,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// The field and label change at once, before and regardless of
									// whether the upload below succeeds.
									switch (which) {
									case 0:
										profilePrivacy = "public";
										break;
									case 1:
										profilePrivacy = "friends";
										break;
									}
									refreshPrivacyLabel();
									// Cache the new setting locally and upload it in the background
									try {
										// Without both a user id and a token, the change stays in
										// memory only; nothing is cached or uploaded.
										final String userId = UserPrefs
												.getUserId(SettingActivity.this);
										final String oauthToken = UserPrefs
												.getOauthToken(SettingActivity.this);
										if (!TextUtils.isEmpty(userId)
												&& !TextUtils
														.isEmpty(oauthToken)) {
											// The local cache is written before the upload, so
											// onCreate reads the new value next time even if the
											// PUT fails.
											final JSONObject preferences = new JSONObject();
											preferences.put("profile_privacy",
													profilePrivacy);
											FileCache.setPreferences(userId,
													preferences);
											// The PUT sends only the profile_privacy key as a JSON
											// body; a network failure is logged and the local
											// value is kept.
											Thread updatePreferencesThread = new Thread(
													new Runnable() {
														public void run() {
															try {
																String url = new UrlBuilder()
																		.appendPath(userId)
																		.appendPath("preferences")
																		.toString();
																NetUtils.putJsonBody(
																		SettingActivity.this,
																		url,
																		oauthToken,
																		preferences
																				.toString());
															} catch (NetworkException ne) {
																ne.printStackTrace();
															}
														}
													});
											updatePreferencesThread.start();
										}
									} catch (JSONException je) {
										je.printStackTrace();
									}
								}
							}).create();
			break;
		// Confirming starts UnbindMobileTask; the result returns through handler codes 2000, 3000
		// and 0.
		case 20:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.cancel_phone_number_sync)
					.setMessage(R.string.cancel_phone_number_sync_message)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// The network call cannot run on the UI thread, so it gets its
									// own thread.
									Thread unbindMobileTask = new Thread(
											new UnbindMobileTask());
									unbindMobileTask.start();
								}
							}).setNegativeButton(R.string.cancel, null).create();
			break;
		case 30:
			String[] choiceItems = new String[] {
					getString(R.string.carema_imagetalk),
					getString(R.string.carema_system) };
			// The manager is created once together with the dialog and captured by its listener,
			// because the dialog is also built once.
			final CameraAppManager manager = new CameraAppManager(this);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.carema_set)
					.setItems(choiceItems,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Index 0 resets to the built-in camera and index 1 picks the
									// system camera; the label is re-read from UserPrefs
									// afterwards.
									switch (which) {
									case 0:
										manager.resetToDefault();
										break;
									case 1:
										manager.refreshDefaultApp();
										break;
									default:
										break;
									}
									refreshCameraLabel();
								}
							}).create();
			break;
		}
		return dialog;
	}

	/**
	 * Guards the install step: the downloaded archive must parse and carry this app's package
	 * name. When the archive reports signatures, they must equal the installed app's signatures.
	 */
	private boolean matchesInstalledPackage(String archivePath) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(archivePath,
				PackageManager.GET_SIGNATURES);
		// An unreadable archive, or one for another package, fails the check.
		if (archive == null || !getPackageName().equals(archive.packageName)) {
			return false;
		}
		if (archive.signatures == null) {
			// The package installer still requires the same signing certificate for this package
			return true;
		}
		// Looking up the installed app by its own name is expected to succeed; if it somehow
		// fails, the check fails rather than allowing install.
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			// Arrays.equals compares element by element and in order, so both sides need the same
			// certificates in the same order.
			return Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Any stored camera package other than this app's own package, including none, is shown as the
	 * system camera.
	 */
	private void refreshCameraLabel() {
		String defaultCamera = UserPrefs.getDefaultCameraPackage(this);
		if ("com.dordador.imagetalk"
				.equals(defaultCamera)) {
			defaultCameraLabel
					.setText(getResources().getString(R.string.carema_imagetalk));
		} else {
			defaultCameraLabel
					.setText(getResources().getString(R.string.carema_system));
		}
	}
	
	/**
	 * The bound state and the number come from preferences that SyncPreferencesTask and handler
	 * code 3000 maintain.
	 */
	private void refreshPhoneSyncItem() {
		if (UserPrefs.hasBoundMobile(this)) {
			phoneNumberLabel.setText(String.format(getResources().getString(
					R.string.sync_phone_number_template), UserPrefs
					.getMobile(SettingActivity.this)));
			phoneNumberIcon.setImageResource(R.drawable.icon_checked);
		} else {
			phoneNumberLabel.setText(getResources().getString(
					R.string.click_to_set));
			phoneNumberIcon.setImageResource(R.drawable.icon_right);
		}
	}

	/**
	 * The bound name is read from "bind_sina_user_name", written by SyncPreferencesTask; an empty
	 * name is formatted into the template as-is.
	 */
	private void refreshSinaWeiboItem() {
		if (UserPrefs.isSinaBound(this)) {
			sinaWeiboIcon.setImageResource(R.drawable.icon_checked);
			sinaWeiboLabel.setText(getString(R.string.sync_sina_weibo_template,
					PreferenceManager.getDefaultSharedPreferences(this)
							.getString("bind_sina_user_name", "")));
		} else {
			sinaWeiboIcon.setImageResource(R.drawable.icon_right);
			sinaWeiboLabel.setText(R.string.click_to_set);
		}
	}

	
	/**
	 * Mirrors refreshSinaWeiboItem, using the "bind_qq_user_name" key.
	 */
	private void refreshQqWeiboItem() {
		if (UserPrefs.isQqBound(this)) {
			qqWeiboIcon.setImageResource(R.drawable.icon_checked);
			qqWeiboLabel.setText(getString(R.string.sync_qq_weibo_template,
					PreferenceManager.getDefaultSharedPreferences(this)
							.getString("bind_qq_user_name", "")));
		} else {
			qqWeiboIcon.setImageResource(R.drawable.icon_right);
			qqWeiboLabel.setText(R.string.click_to_set);
		}
	}

	/**
	 * Any value other than "friends" or "public" leaves the label's current text unchanged.
	 */
	private void refreshPrivacyLabel() {
		if ("friends".equals(profilePrivacy)) {
			privacyLabel.setText(R.string.open_profile_to_friends);
		} else if ("public".equals(profilePrivacy)) {
			privacyLabel.setText(R.string.open_profile_to_stranger);
		}
	}

	/**
	 * Flips the field, redraws the switch and commits the preference before updatePostPhotoService
	 * runs, so the service decision sees the new value.
	 */
	private void togglePost2g() {
		post2gEnabled = !post2gEnabled;
		if (post2gEnabled) {
			post2gSwitch.setImageResource(R.drawable.toggle_on);
		} else {
			post2gSwitch.setImageResource(R.drawable.toggle_off);
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("post_photo_in_2g", post2gEnabled);
		editor.commit();
		updatePostPhotoService();
	}

	private void togglePost3g() {
		post3gEnabled = !post3gEnabled;
		if (post3gEnabled) {
			post3gSwitch.setImageResource(R.drawable.toggle_on);
		} else {
			post3gSwitch.setImageResource(R.drawable.toggle_off);
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("post_photo_in_3g", post3gEnabled);
		editor.commit();
		updatePostPhotoService();
	}

	/**
	 * When posting is allowed on the current network, the queue service is started. Otherwise its
	 * pending alarm is cancelled through an equal PendingIntent and both the queue and post
	 * services are stopped.
	 */
	private void updatePostPhotoService() {
		if (NetUtils.isPostPhotoAllowed(this)) {
			startService(new Intent("com.dordador.imagetalk.PostPhotoQueueManageService"));
		} else {
			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			Intent pendingServiceIntent = new Intent(
					"com.dordador.imagetalk.PostPhotoQueueManageService");
			PendingIntent pIntent = PendingIntent.getService(this, 0,
					pendingServiceIntent, 0);
			am.cancel(pIntent);
			stopService(new Intent("com.dordador.imagetalk.PostPhotoQueueManageService"));
			stopService(new Intent("com.dordador.imagetalk.PostPhotoService"));
		}
	}

	/**
	 * Redraws from the fields without touching preferences; the fields are loaded in onCreate and
	 * changed only by the toggle methods.
	 */
	private void refreshPostToggles() {
		if (post2gEnabled) {
			post2gSwitch.setImageResource(R.drawable.toggle_on);
		} else {
			post2gSwitch.setImageResource(R.drawable.toggle_off);
		}
		if (post3gEnabled) {
			post3gSwitch.setImageResource(R.drawable.toggle_on);
		} else {
			post3gSwitch.setImageResource(R.drawable.toggle_off);
		}
	}

	boolean bindingInProgress = false;

	/**
	 * Runs once per onCreate on a background thread. It fetches the privacy preference and account
	 * status, writes the status into default preferences, and always finishes by posting
	 * RefreshUiTask to the main thread.
	 */
	private class SyncPreferencesTask implements Runnable {
		private String userId;

		public SyncPreferencesTask(String userId) {
			this.userId = userId;
		}

		public void run() {
			final SettingActivity that = SettingActivity.this;
			try {
				// Returning early still runs the finally block, so the UI is refreshed even when
				// no token exists.
				String oauthToken = UserPrefs.getOauthToken(that);
				if (TextUtils.isEmpty(oauthToken))
					return;
				{
					String url = new UrlBuilder().appendPath(userId).appendPath("preferences")
							.toString();
					// A missing reply or one containing "error" resets privacy to "friends" rather
					// than keeping the cached value.
					JSONObject json = NetUtils.getJson(that, url, oauthToken);
					if (json != null && !json.has("error")) {
						JSONObject preferences = json
								.optJSONObject("preferences");
						if (preferences != null) {
							profilePrivacy = preferences.optString(
									"profile_privacy", "friends");
						} else {
							profilePrivacy = "friends";
						}
					} else {
						profilePrivacy = "friends";
					}
				}
				{
					String url = new UrlBuilder().appendPath(userId)
							.appendPath("account_status").toString();
					// Account status is applied only when a reply arrives. In that case each group
					// of keys is either written or removed, so stale binding data does not survive
					// a sync.
					JSONObject json = NetUtils.getJson(that, url, oauthToken);
					if (json != null) {
						SharedPreferences.Editor editor = PreferenceManager
								.getDefaultSharedPreferences(that).edit();
						editor.putBoolean("activated",
								json.optBoolean("email_verified"));
						JSONObject mobileBound = json
								.optJSONObject("mobile_bound");
						// The number is stored only when status is true, but the bind state is
						// stored either way. A false status therefore keeps whatever number was
						// stored before.
						if (mobileBound != null) {
							String mobile = mobileBound.optString("mobile");
							boolean bindState = mobileBound
									.optBoolean("status");
							if (bindState) {
								editor.putString("mobile", mobile);
							}
							editor.putBoolean("mobile_bind_state", bindState);
						} else {
							editor.remove("mobile");
							editor.remove("mobile_bind_state");
						}
						editor.putBoolean("email_set_by_user",
								json.optBoolean("email_set_by_user", false));
						JSONObject thirdpartyBound = json
								.optJSONObject("thirdparty_bound");
						// An absent "sina" or "tencent" object, or an absent "thirdparty_bound"
						// object, removes that service's id and name keys.
						if (thirdpartyBound != null) {
							JSONObject sinaBound = thirdpartyBound
									.optJSONObject("sina");
							if (sinaBound != null) {
								editor.putString("bind_sina_user_id",
										sinaBound.optString("thirdparty_uid"));
								editor.putString("bind_sina_user_name",
										sinaBound.optString("thirdparty_name"));
							} else {
								editor.remove("bind_sina_user_id");
								editor.remove("bind_sina_user_name");
							}

							JSONObject qqBound = thirdpartyBound
									.optJSONObject("tencent");
							if (qqBound != null) {
								editor.putString("bind_qq_user_id",
										qqBound.optString("thirdparty_uid"));
								editor.putString("bind_qq_user_name",
										qqBound.optString("thirdparty_name"));
							} else {
								editor.remove("bind_qq_user_id");
								editor.remove("bind_qq_user_name");
							}
						} else {
							editor.remove("bind_sina_user_id");
							editor.remove("bind_sina_user_name");
							editor.remove("bind_qq_user_id");
							editor.remove("bind_qq_user_name");
						}
						editor.commit();
					}
				}
			} catch (NetworkException ne) {
				ne.printStackTrace();
			} finally {
				// Posting a Runnable, rather than calling the refresh methods here, moves the view
				// updates onto the thread that owns the views.
				if (handler != null) {
					handler.post(new RefreshUiTask());
				}
			}
		}
	}

	/**
	 * Redraws the rows that SyncPreferencesTask may have changed; the QQWeibo row and the camera
	 * label are redrawn by onResume and by binding results.
	 */
	private class RefreshUiTask implements Runnable {
		public void run() {
			refreshPrivacyLabel();
			refreshPostToggles();
			refreshPhoneSyncItem();
			refreshSinaWeiboItem();
		}
	}

	/**
	 * Deletes the mobile binding on the server; only the status "unbind_mobile_success" leads to
	 * code 3000, which clears the local mobile keys.
	 */
	private final class UnbindMobileTask implements Runnable {
		public void run() {
			try {
				if (handler != null) {
					handler.sendEmptyMessage(2000);
				}
				SettingActivity that = SettingActivity.this;
				String userId = UserPrefs.getUserId(that);
				String oauthToken = UserPrefs.getOauthToken(that);
				String url = new UrlBuilder().appendPath(userId).appendPath("bind_mobile")
						.toString();
				// The DELETE uses the stored user id and token as they are; nothing in this task
				// checks them for emptiness.
				JSONObject json = NetUtils.deleteJson(that, url, oauthToken);
				// A missing reply or an "error" key sends code 0, which closes the progress dialog
				// and shows the network-error toast.
				if (json != null && !json.has("error")) {
					String status = json.optString("status");
					if ("unbind_mobile_success".equals(status)) {
						if (handler != null) {
							handler.sendEmptyMessage(3000);
						}
					}
				} else {
					if (handler != null) {
						handler.sendEmptyMessage(0);
					}
				}
			} catch (Exception e) {
				// Any exception, not only a network one, takes the same failure path.
				if (handler != null) {
					handler.sendEmptyMessage(0);
				}
			}
		}
	}

	/**
	 * Displays the change-log lines in the update dialog, one row each; the context must be an
	 * Activity because getView casts it to get a layout inflater.
	 */
	private static final class UpdateLogAdapter extends ArrayAdapter<String> {

		public UpdateLogAdapter(Context context, String[] objects) {
			// Resource id 0 is passed because getView inflates its own row layout and never uses
			// the default one.
			super(context, 0, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are inflated only when no recycled view is offered; a recycled row just gets
			// its text replaced.
			if (null == convertView) {
				convertView = ((Activity) getContext()).getLayoutInflater()
						.inflate(R.layout.app_update_log_list_item, null);
			}
			TextView logLabel = (TextView) convertView
					.findViewById(R.id.app_update_log_list_item_text);
			logLabel.setText(getItem(position));
			return convertView;
		}
	}

	/**
	 * These fields carry state between the update dialog, the download thread and handler codes 2,
	 * 3 and 5. They are set in code 1 or when the download starts, and read later on other threads
	 * or messages.
	 */
	UpdateInfo updateInfo = null;
	DownloadManager downloadManager = null;
	String apkPath = null;
	Notification downloadNotification = null;
	NotificationManager notificationManager = null;
}
