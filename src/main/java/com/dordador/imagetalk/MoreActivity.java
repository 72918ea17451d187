/*
 * Shows a screen that marks a few sibling apps as installed or downloadable, launches them or
 * opens their pages on tap, and checks for, downloads and installs an update of this app. A tap on
 * the update view starts a thread that queries the server, compares version codes and posts to the
 * handler. The handler runs on the main thread: it shows the changelog dialog, starts the download
 * thread, updates the progress notification from listener callbacks, and opens the installer once
 * the md5 matches. updateInfo, apkPath and downloadNotification are shared across these steps, so
 * message 1 and the user's confirmation must come before messages 2, 3 and 5.
 */
package com.dordador.imagetalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.dordador.util.AppConfig;
import com.dordador.util.DownloadManager;
import com.dordador.util.DownloadManager.DownloadListener;
import com.dordador.util.ImageUtils;
import com.dordador.util.NetUtils;
import com.dordador.util.ToastUtils;
import com.dordador.util.UpdateInfo;
import com.dordador.util.UrlBuilder;

import org.json.JSONObject;

import java.io.File;

public class MoreActivity extends Activity {

	/**
	 * These indicators show a check mark when the matching package is installed and a download
	 * icon otherwise; onResume refreshes them every time, so returning from an install updates
	 * them.
	 */
	private ImageView butterflyIndicator;
	private ImageView tiantianIndicator;
	private ImageView goldminerIndicator;
	private TextView versionName;

	/**
	 * Set by the check thread and read on the main thread; it stops a second tap from starting
	 * another check while one runs, and the finally block clears it even when the request throws.
	 */
	boolean checkingUpdate = false;
	/**
	 * Holds the offer from the last message 1; the download click, the notification title and the
	 * md5 check in message 3 all read it.
	 */
	UpdateInfo updateInfo = null;
	DownloadManager updater = null;

	/**
	 * Download target, built from the display name plus the version name: for example "App" and
	 * "1.2" give tmpDirectory/App1.2.apk.
	 */
	String apkPath = null;
	/**
	 * Created only when the user accepts the download; messages 2 and 5 change its remote views
	 * and post it again.
	 */
	Notification downloadNotification = null;
	NotificationManager notificationManager = null;
	// 1: new version found, 2: download progress, 3: download finished,
	// 4: already up to date, 5: download failed
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int msgWhat = msg.what;
			switch (msgWhat) {
			case 1:
				try {
					updateInfo = (UpdateInfo) msg.obj;
					if (updateInfo != null) {
						// getName keeps only the part after the last separator, so the apk always
						// lands directly in tmpDirectory.
						String apkName = new File(updateInfo.displayName
								+ updateInfo.versionName + ".apk").getName();
						apkPath = AppConfig.tmpDirectory + "/" + apkName;
						LayoutInflater inflater = getLayoutInflater();
						View view = inflater.inflate(
								R.layout.app_update_log_layout, null);
						TextView updateLog = (TextView) view
								.findViewById(R.id.app_update_log_text);
						ListView updateLogList = (ListView) view
								.findViewById(R.id.app_update_log_list);
						TextView updateFailedHint = (TextView) view
								.findViewById(R.id.app_update_failed_hint);
						updateLog.setText(getString(
								R.string.checked_new_version_to_download,
								updateInfo.displayName + updateInfo.versionName));
						updateLogList.setAdapter(new UpdateLogAdapter(
								MoreActivity.this, updateInfo.changeLogs));
						// The hint states the package size formatted as megabytes.
						updateFailedHint.setText(getString(
								R.string.update_app_failed_hint,
								ImageUtils.formatMegabytes(updateInfo.packageSize)));
						AlertDialog alertDlg = new AlertDialog.Builder(
								MoreActivity.this)
								.setTitle(R.string.new_version)
								.setView(view)
								.setPositiveButton(
										R.string.download_latest_version,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												String tickerText = updateInfo.displayName
														+ updateInfo.versionName;
												downloadNotification = new Notification(
														R.drawable.icon_download,
														tickerText, System
																.currentTimeMillis());
												// FLAG_AUTO_CANCEL removes the notification when the
												// user taps it.
												downloadNotification.flags |= Notification.FLAG_AUTO_CANCEL;
												downloadNotification.contentView = new RemoteViews(
														getPackageName(),
														R.layout.app_download_progress_layout);
												downloadNotification.contentView
														.setTextViewText(
																R.id.app_download_progress_titile,
																tickerText);
												// A tap on the notification sends a broadcast with
												// this action rather than opening an activity.
												PendingIntent pendingIntent = PendingIntent
														.getBroadcast(
																MoreActivity.this,
																0,
																new Intent(
																		"com.dordador.imagetalk.DownloadNewVersion"),
																0);
												downloadNotification.contentIntent = pendingIntent;
												// Every update reuses id 3, so progress replaces
												// this one notification instead of stacking new
												// ones.
												notificationManager.notify(3,
														downloadNotification);

												// The download blocks, so it runs off the main
												// thread; results come back through the listener set
												// in onCreate.
												new Thread(new Runnable() {

													@Override
													public void run() {
														updater.download(
																updateInfo.downloadUrl,
																apkPath,
																updateInfo.md5);
													}
												}).start();
											}
										}).setNegativeButton(
										R.string.cancel_download_latest_version,
										null).create();
						alertDlg.setCancelable(true);
						alertDlg.show();
					}
				} catch (Exception e) {
					// Any failure while building the dialog is only printed, so no dialog appears.
					e.printStackTrace();
				}
				break;
			case 2:
				// arg1 carries the percentage from onDownloadProgress; with a maximum of 100, a
				// value of 42 fills 42% of the bar and shows "42%".
				int progress = msg.arg1;
				downloadNotification.contentView.setProgressBar(
						R.id.app_download_progress, 100, progress, false);
				downloadNotification.contentView.setTextViewText(
						R.id.app_download_progress_text, progress + "%");
				notificationManager.notify(3, downloadNotification);
				break;
			case 3:
				// install only when the downloaded file matches the expected md5
				String fileMd5 = ImageUtils
						.getFileMd5(new File(apkPath));
				// An empty digest, meaning the file could not be read, or a mismatch both lead to
				// the error toast instead of installing.
				if (!TextUtils.isEmpty(fileMd5)
						&& fileMd5.equals(updateInfo.md5)) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// A file URI with the apk MIME type makes the system package installer handle
					// the intent.
					intent.setDataAndType(Uri.parse("file://" + apkPath),
							"application/vnd.android.package-archive");
					startActivity(intent);
				} else {
					ToastUtils.showShort(
							MoreActivity.this, getString(R.string.download_err));
				}
				break;
			case 4:
				ToastUtils.showShort(
						MoreActivity.this,
						getString(R.string.latest_version_hint));
				break;
			case 5:
				// On failure the bar resets to 0 and the percentage text is replaced by the
				// failure text, under the same id 3.
				downloadNotification.contentView.setProgressBar(
						R.id.app_download_progress, 100, 0, false);
				downloadNotification.contentView.setTextViewText(
						R.id.app_download_progress_text,
						getString(R.string.download_failed));
				notificationManager.notify(3, downloadNotification);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The updater and the notification manager must exist before any click, because the
		// handler uses both without null checks.
		updater = new DownloadManager(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		setContentView(R.layout.more_content);

		butterflyIndicator = (ImageView) findViewById(R.id.more_butterfly_indicator);
		goldminerIndicator = (ImageView) findViewById(R.id.more_goldminer_indicator);
		tiantianIndicator = (ImageView) findViewById(R.id.more_dordador_tiantian_indicator);
		versionName = (TextView) findViewById(R.id.more_version_name);
		// Callbacks may arrive on the download thread, so each one only posts a handler message
		// and all view work happens on the main thread.
		updater.setDownloadListener(new DownloadListener() {

				@Override
				public void onDownloadSucceeded() {
					handler.sendEmptyMessage(3);
				}
				
				@Override
				public void onDownloadProgress(int progress) {
					// Message.obtain takes a message from the pool with what 2 and this handler as
					// target.
					Message progressMsg = Message.obtain(handler, 2);
					progressMsg.arg1 = progress;
					handler.sendMessage(progressMsg);
				}
				
				@Override
				public void onDownloadFailed() {
					handler.sendEmptyMessage(5);
				}
			});
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (ImageUtils.isPackageInstalled(this,
				"com.dordador.games.goldminer")) {
			goldminerIndicator.setImageResource(R.drawable.checked);
		} else {
			goldminerIndicator.setImageResource(R.drawable.icon_download);
		}

		if (ImageUtils.isPackageInstalled(this,
				"com.dordador.games.butterfly")) {
			butterflyIndicator.setImageResource(R.drawable.checked);
		} else {
			butterflyIndicator.setImageResource(R.drawable.icon_download);
		}

		if (ImageUtils.isPackageInstalled(this,
				"com.dordador.tiantian")) {
			tiantianIndicator.setImageResource(R.drawable.checked);
		} else {
			tiantianIndicator.setImageResource(R.drawable.icon_download);
		}
		
		// Shows this app's own version name.
		versionName.setText(ImageUtils.getVersionName(this));
	}
	
	/**
	 * Dispatches by view id; ids without a case do nothing.
	 */
	public void onClick(View v) {
		int vid = v.getId();

		switch (vid) {
		case R.id.more_check_update:
			if (NetUtils.isConnected(this)) {
				// The toast appears even while a check is already running; only starting the
				// thread is guarded.
				ToastUtils.showShort(
						MoreActivity.this, getString(R.string.checking_version_update));
				if (!checkingUpdate) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							Context ctx = MoreActivity.this;

							try {
								checkingUpdate = true;

								// The installed version code is both sent to the server and
								// compared with the reply.
								int vc = ImageUtils.getVersionCode(ctx);

								UrlBuilder u = new UrlBuilder();
								u.method("app_update") // 方法名
										.param("platform", "android") // 平台名
										.param("app_name", "com.dordador.imagetalk") // app名称
										.param("version_code", String.valueOf(vc)); // 程序版本号

								// A null reply posts nothing, so the user sees only the earlier
								// checking toast.
								JSONObject json = NetUtils.getJson(ctx, u.toString(), null);

								if (json != null) {
									String s = json.optString("status");
									if ("up-to-dated".equals(s)) {
										handler.sendEmptyMessage(4);
									} else {
										UpdateInfo uf = UpdateInfo.parse(json);

										// An update is offered only for a strictly higher version
										// code: installed 12 and server 12 post nothing and show
										// no toast.
										if (uf != null && uf.versionCode > vc) {
											Message msg = Message.obtain(handler, 1);
											msg.obj = uf;
											handler.sendMessage(msg);
										}
									}
								}
							} catch (NetUtils.NetworkException e) {
								// Network errors are only printed; no message reaches the user.
								e.printStackTrace();
							} finally {
								checkingUpdate = false;
							}
						}
					}).start();
				}
			} else {
				ImageUtils.showNetworkUnavailable(
						this);
			}
			break;
		case R.id.more_share:
			ImageUtils.shareBySms(this);
			break;
		case R.id.more_feedback:
			startActivity(new Intent(this ,FeedBackActivity.class));
			break;
		case R.id.more_about_dordador:
			String setting_url = "http://www.studio.example";
			ImageUtils.openUrl(this, setting_url);
			break;
		// An installed game is launched directly; otherwise its product page opens in a browser.
		case R.id.more_butterfly:
			if (ImageUtils.isPackageInstalled(this,
					"com.dordador.games.butterfly")) {
				ImageUtils.launchApp(this, "com.dordador.games.butterfly");
			} else {
				String url = "http://www.studio.example/products-butterfly";
				ImageUtils.openUrl(this, url);
			}
			break;
		case R.id.more_dordador_tiantian:
			if (ImageUtils.isPackageInstalled(
					this, "com.dordador.tiantian")) {
				ImageUtils.launchApp(this,
						"com.dordador.tiantian");
			} else {
				String url = "http://www.studio.example/products-tiantian";
				ImageUtils.openUrl(this, url);
			}
			break;
		case R.id.more_goldminer:
			if (ImageUtils.isPackageInstalled(this,
					"com.dordador.games.goldminer")) {
				ImageUtils.launchApp(this, "com.dordador.games.goldminer");
			} else {
				String url = "http://www.studio.example/products-goldminer";
				ImageUtils.openUrl(this, url);
			}
			break;
		default:
			break;
		}
	}
	
	private final class UpdateLogAdapter extends ArrayAdapter<String> {

		public UpdateLogAdapter(Context context, String[] objects) {
			// Passes resource 0 because getView below always inflates its own item layout.
			super(context, 0, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused; a new row is inflated only when none is offered.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.app_update_log_list_item, null);
			}
			TextView title = (TextView) convertView.findViewById(R.id.app_update_log_list_item_text);
			// Each row shows one changelog line from the string array given to the constructor.
			title.setText(getItem(position));
			return convertView;
		}
	}
}
