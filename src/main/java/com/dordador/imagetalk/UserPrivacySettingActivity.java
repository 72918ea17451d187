/*
 * Shows and edits three privacy choices, for who may see the profile, the guestbook and the feed,
 * each held as the string "friends" or "public". Values come first from the per-user FileCache,
 * then a background PreferencesLoader asks the server and overwrites them; each pass posts a
 * LabelRefresher to handler so the labels are redrawn on the handler's thread. Tapping a row opens
 * a two-item dialog (ids 100, 200, 300) that sets the field and its label at once. On destroy the
 * current values are written back to the cache and sent to the server, and the logout row wipes
 * stored settings and stops the background check service.
 */
package com.dordador.imagetalk;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dordador.util.ActivityLauncher;
import com.dordador.util.FileCache;
import com.dordador.util.NetUtils;
import com.dordador.util.ToastUtils;
import com.dordador.util.UrlBuilder;
import com.dordador.util.UserPrefs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户隐私设置页
 */
public class UserPrivacySettingActivity extends NetworkBaseActivity {

    private TextView profileLabel;
    private TextView leaveMessageLabel;
    private TextView feedLabel;
    private TextView emailView;
    /**
     * Defaults used when neither the cache nor the server supplies a value; the same defaults are
     * repeated in every optString call, so changing one means changing all of them.
     */
    private String profilePrivacy = "friends";
    private String guestbookPrivacy = "public";
    private String feedPrivacy = "public";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.user_privacy_setting);

        profileLabel = (TextView) findViewById(R.id.user_privacy_setting_profile_label);
        leaveMessageLabel = (TextView) findViewById(R.id.user_privacy_setting_leave_message_label);
        feedLabel = (TextView) findViewById(R.id.user_privacy_setting_feed_label);
        emailView = (TextView) findViewById(R.id.user_privacy_setting_email);

        // The stored email is shown only when present; otherwise the layout's own text stays.
        String email = UserPrefs.getEmail(this);
        if (!TextUtils.isEmpty(email)) {
            emailView.setText(email);
        }
        // Any exception while reading the cache leaves the defaults in place; the finally block
        // still posts a refresh so the labels match whatever values stand.
        try {
            String userId = UserPrefs.getUserId(this);
            if (!TextUtils.isEmpty(userId)) {
                JSONObject data = FileCache.getPreferences(userId);
                if (data != null) {
                    profilePrivacy = data.optString("profile_privacy", "friends");
                    guestbookPrivacy = data.optString("guestbook_privacy", "public");
                    feedPrivacy = data.optString("feed_privacy", "public");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // handler is a field set while the activity is constructed, so it exists here; posting
            // defers the label update to a later pass of the handler's looper.
            if (handler != null) {
                handler.post(new LabelRefresher());
            }
        }

        // 异步加载UserPreferences
        String userId = UserPrefs.getUserId(this);
        if (!TextUtils.isEmpty(userId)) {
            // The loader reads the token itself and gives up without one; it writes the three
            // fields from its own thread and then posts a refresh.
            new Thread(new PreferencesLoader(userId)).start();
        }
    }

    @Override
    protected void onDestroy() {
        // 当对象销毁时保存设置
        try {
            // Saving needs both the user id and the token; without either, changes made on this
            // screen are stored neither locally nor on the server.
            String userId = UserPrefs.getUserId(this);
            String oauthToken = UserPrefs.getOauthToken(this);
            if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(oauthToken)) {
                JSONObject data = new JSONObject();
                data.put("profile_privacy", profilePrivacy);
                data.put("guestbook_privacy", guestbookPrivacy);
                data.put("feed_privacy", feedPrivacy);
                // The cache is written first and synchronously, so the next onCreate reads these
                // values even if the later request fails.
                FileCache.setPreferences(userId, data);
                UrlBuilder b = new UrlBuilder().appendPath(userId).appendPath("preferences");
                // This network call runs on a background thread started from onDestroy; a failure
                // is only printed and the local cache already holds the new values.
                final String url = b.toString();
                final String token = oauthToken;
                final String body = data.toString();
                // The application context is captured because this activity is being destroyed
                // while the thread may still be running.
                final Context appContext = getApplicationContext();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            NetUtils.putJsonBody(appContext, url, token, body);
                        } catch (NetUtils.NetworkException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Saving is done before handing off to the superclass.
        super.onDestroy();
    }

    /**
     * Maps each field to its label text; a value other than "friends" or "public" leaves that
     * label unchanged. It touches views, which is why it is only ever posted to handler rather
     * than run directly.
     */
    private final class LabelRefresher implements Runnable {
        @Override
        public final void run() {
            if ("friends".equals(feedPrivacy)) {
                feedLabel.setText(R.string.open_feed_to_friends);
            } else if ("public".equals(feedPrivacy)) {
                feedLabel.setText(R.string.open_feed_to_stranger);
            }
            if ("friends".equals(profilePrivacy)) {
                profileLabel.setText(R.string.open_profile_to_friends);
            } else if ("public".equals(profilePrivacy)) {
                profileLabel.setText(R.string.open_profile_to_stranger);
            }
            if ("friends".equals(guestbookPrivacy)) {
                leaveMessageLabel.setText(R.string.open_leave_message_to_friends);
            } else if ("public".equals(guestbookPrivacy)) {
                leaveMessageLabel.setText(R.string.open_leave_message_to_stranger);
            }
        }

    }

    private final class PreferencesLoader implements Runnable {

        /**
         * The id is fixed when the loader is built; the token is read later, inside run.
         */
        private String userId;

        public PreferencesLoader(String userId) {
            this.userId = userId;
        }

        @Override
        public final void run() {
            try {
                String oauthToken = UserPrefs.getOauthToken(UserPrivacySettingActivity.this);
                if (TextUtils.isEmpty(oauthToken)) {
                    return;
                }
                // GET <userId>/preferences with the token. For example
                // {"preferences":{"feed_privacy":"friends"}} sets feed to friends and resets the
                // other two to their defaults, not to their cached values.
                JSONObject response = NetUtils.getJson(
                        UserPrivacySettingActivity.this,
                        new UrlBuilder().appendPath(userId).appendPath("preferences").toString(), oauthToken);
                // An error response or a reply without "preferences" leaves the cached or default
                // values in place.
                if (response == null || response.has("error")) {
                    // Keep the cached or default values.
                } else {
                    JSONObject pref = response.optJSONObject("preferences");
                    if (pref != null) {
                        profilePrivacy = pref.optString("profile_privacy", "friends");
                        guestbookPrivacy = pref.optString("guestbook_privacy", "public");
                        feedPrivacy = pref.optString("feed_privacy", "public");
                    } else {
                        // Keep the cached or default values.
                    }
                }
            } catch (NetUtils.NetworkException e) {
                // A network failure is only printed; the finally block still redraws the labels
                // from the current values.
                e.printStackTrace();
            } finally {
                if (handler != null) {
                    handler.post(new LabelRefresher());
                }
            }
        }

    }

    /**
     * Called with the clicked view; the three row ids open the matching dialog by id and the
     * logout id signs the user out.
     */
    public void onClick(View v) {
        final int viewId = v.getId();
        switch (viewId) {
        case R.id.user_privacy_setting_profile_privacy_setting_layout:
            // The ids 100, 200 and 300 are the cases handled in onCreateDialog.
            showDialog(100);
            break;
        case R.id.user_privacy_setting_leave_message_privacy_setting_layout:
            showDialog(200);
            break;
        case R.id.user_privacy_setting_feed_privacy_setting_layout:
            showDialog(300);
            break;
        case R.id.user_privacy_setting_logout:
            //用户退出
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            // The install flag is read before clear() so it survives; after the wipe only it and
            // first_run=false are written back, and every other default preference is gone.
            boolean install_succeed = pref.getBoolean("install_loged_succeed", false);
            SharedPreferences.Editor editor = pref.edit();
            editor.clear();
            editor.commit();
            editor = pref.edit();
            editor.putBoolean("first_run", false);
            editor.putBoolean("install_loged_succeed", install_succeed);
            editor.commit();
            ActivityLauncher.openMainScreen(UserPrivacySettingActivity.this);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // The alarm is cancelled with a PendingIntent built the same way (same action, request
            // code 0), because AlarmManager matches an equal intent; the service for that action
            // is then stopped.
            Intent updateLoop = new Intent("com.dordador.imagetalk.CheckAll");
            PendingIntent pIntent = PendingIntent.getService(this, 0, updateLoop, 0);
            alarmManager.cancel(pIntent);
            stopService(new Intent(updateLoop));
            break;
        default:
            break;
        }
    }

    /**
     * In every dialog item 0 is the stranger text and item 1 the friends text, so which 0 gives
     * "public" and 1 gives "friends". The activity keeps a created dialog per id, so each listener
     * is built once and reused on later showDialog calls.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case 100:
            String[] profilePrivacyItems = new String[] { getString(R.string.open_profile_to_stranger),
                    getString(R.string.open_profile_to_friends) };
            dialog = new AlertDialog.Builder(this).setTitle(R.string.profile_privacy_setting)
                    .setItems(profilePrivacyItems, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case 0:
                                profilePrivacy = "public";
                                break;
                            case 1:
                                profilePrivacy = "friends";
                                break;
                            }
                            // The label is updated directly because dialog clicks already arrive
                            // on the UI thread.
                            if ("friends".equals(profilePrivacy)) {
                                profileLabel.setText(R.string.open_profile_to_friends);
                            } else if ("public".equals(profilePrivacy)) {
                                profileLabel.setText(R.string.open_profile_to_stranger);
                            }
                        }
                    }).create();
            break;
        case 200:
            String[] guestbookPrivacyItems = new String[] { getString(R.string.open_leave_message_to_stranger),
                    getString(R.string.open_leave_message_to_friends) };
            dialog = new AlertDialog.Builder(this).setTitle(R.string.leave_message_privacy_setting)
                    .setItems(guestbookPrivacyItems, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case 0:
                                guestbookPrivacy = "public";
                                break;
                            case 1:
                                guestbookPrivacy = "friends";
                                break;
                            }
                            if ("friends".equals(guestbookPrivacy)) {
                                leaveMessageLabel.setText(R.string.open_leave_message_to_friends);
                            } else if ("public".equals(guestbookPrivacy)) {
                                leaveMessageLabel.setText(R.string.open_leave_message_to_stranger);
                            }
                        }
                    }).create();
            break;
        case 300:
            String[] feedPrivacyItems = new String[] { getString(R.string.open_feed_to_stranger),
                    getString(R.string.open_feed_to_friends) };
            dialog = new AlertDialog.Builder(this).setTitle(R.string.feed_privacy_setting)
                    .setItems(feedPrivacyItems, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case 0:
                                feedPrivacy = "public";
                                break;
                            case 1:
                                feedPrivacy = "friends";
                                break;
                            }
                            if ("friends".equals(feedPrivacy)) {
                                feedLabel.setText(R.string.open_feed_to_friends);
                            } else if ("public".equals(feedPrivacy)) {
                                feedLabel.setText(R.string.open_feed_to_stranger);
                            }
                        }
                    }).create();
            break;
        default:
            break;
        }
        return dialog;
    }

    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * creates the activity; what=0 shows a network error toast and other codes are ignored.
     */
    private Handler handler = new Handler() {

        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                ToastUtils.showShort(UserPrivacySettingActivity.this,
                        getString(R.string.network_connection_occured_error));
                break;
            default:
                break;
            }
        }

    };

}
