/*
 * Polls the server for unread counts every five minutes while a user is signed in. onHandleIntent
 * runs on the IntentService worker thread: it fetches the stats, stages each count through
 * saveCount, commits, and only then broadcasts, so receivers that read the preferences see the new
 * values. After a fetch that succeeds, returns nothing or throws NetworkException, it arms the
 * next run with an alarm; only a missing user id or token ends the chain.
 */
package com.dordador.imagetalk.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.dordador.util.NetUtils;
import com.dordador.util.UrlBuilder;
import com.dordador.util.UserPrefs;

import org.json.JSONObject;

/**
 * 后台轮询（action com.dordador.imagetalk.CheckAll）：取 me/notification/stats，把未读数存进
 * 偏好设置（各界面从那里读取），有变化的发对应的 …CountChanged 广播，最后发 CheckAllSucceed，
 * 并用同一个 PendingIntent 定下一次轮询；界面取消这个闹钟即停止轮询。
 */
public class CheckAllService extends IntentService {

    /**
     * Five minutes in milliseconds: 5 × 60 × 1000 = 300000.
     */
    private static final long CHECK_INTERVAL = 5 * 60 * 1000;

    public CheckAllService() {
        super("CheckAllService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String token = UserPrefs.getOauthToken(this);
        // This path returns before the alarm is set, so polling stops until something starts the
        // service again.
        if (TextUtils.isEmpty(UserPrefs.getUserId(this)) || TextUtils.isEmpty(token)) {
            return;
        }
        try {
            String url = new UrlBuilder().path("me").path("notification").path("stats").toString();
            JSONObject json = NetUtils.getJson(this, url, token);
            if (json != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = prefs.edit();
                boolean messagesChanged = saveCount(prefs, editor, json, "unread_message_count", "unread_message_count");
                boolean notificationsChanged = saveCount(prefs, editor, json, "unread_notification_count", "unread_notificaiton_count");
                // Ordinary and system notifications share one broadcast, so a change in either one
                // sets the flag.
                notificationsChanged |= saveCount(prefs, editor, json, "unread_sys_notification_count", "unread_sys_notification_count");
                boolean requestsChanged = saveCount(prefs, editor, json, "friendship_request_count", "friendship_request_count");
                // Feed times are in seconds, as MainActivity.hasNewFeeds compares them.
                if (json.optLong("feeds_last_modified") > prefs.getLong("latest_feeds_update_time", 0)) {
                    editor.putBoolean("refresh_feeds_flag", true);
                }
                // commit writes synchronously, so the preferences already hold the new counts
                // before any of the broadcasts below goes out.
                editor.commit();

                if (messagesChanged) {
                    sendBroadcast(new Intent("com.dordador.imagetalk.UnreadMessageCountChanged"));
                }
                if (notificationsChanged) {
                    sendBroadcast(new Intent("com.dordador.imagetalk.UnreadNotificationCountChanged"));
                }
                if (requestsChanged) {
                    sendBroadcast(new Intent("com.dordador.imagetalk.FriendshipRequestCountChanged"));
                }
                sendBroadcast(new Intent("com.dordador.imagetalk.CheckAllSucceed"));
            }
        } catch (NetUtils.NetworkException e) {
            e.printStackTrace();
        }

        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        // The same action, request code 0 and flags 0 each time give an equal PendingIntent, so
        // the alarm replaces any pending one, and cancelling an equal intent stops the loop.
        PendingIntent next = PendingIntent.getService(this, 0, new Intent("com.dordador.imagetalk.CheckAll"), 0);
        // ELAPSED_REALTIME does not wake the device, so a check that falls due during sleep runs
        // when the device next wakes.
        am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + CHECK_INTERVAL, next);
    }

    /**
     * Stores a count the stats carry under its preference key; returns whether it changed.
     */
    private static boolean saveCount(SharedPreferences prefs, SharedPreferences.Editor editor,
            JSONObject json, String field, String key) {
        // A field missing from the reply leaves the stored count untouched and is reported as
        // unchanged.
        if (!json.has(field)) {
            return false;
        }
        int count = json.optInt(field);
        editor.putInt(key, count);
        // Compares against the committed value, since the editor's put is not visible through
        // prefs before commit; e.g. stored 3 and reply 5 give true, reply 3 gives false, and a
        // first reply of 0 gives false.
        return count != prefs.getInt(key, 0);
    }
}
