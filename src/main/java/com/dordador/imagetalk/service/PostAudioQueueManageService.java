/*
 * Re-submits the signed-in user's queued audio posts. For each row of the audio post queue with
 * the stored user id, oldest created_at first, it starts PostAudioService with that row as its
 * request. It does nothing without a user id or while app_active is unset.
 */
package com.dordador.imagetalk.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.dordador.imagetalk.model.AudioPostRequest;
import com.dordador.imagetalk.providers.ImageTalkContract;
import com.dordador.util.ImageUtils;
import com.dordador.util.UserPrefs;

public class PostAudioQueueManageService extends IntentService {

	ContentResolver contentResolver;
	SharedPreferences preferences;

	public PostAudioQueueManageService() {
		super("PostAudioQueueManageService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		contentResolver = this.getContentResolver();
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The query runs on a new thread, so onHandleIntent returns before any rows are read.
		new Thread(new Runnable() {
			@Override
			public final void run() {
				String userId = UserPrefs.getUserId(PostAudioQueueManageService.this);

				if (!TextUtils.isEmpty(userId) && preferences.getBoolean("app_active", false)) {
					Cursor cursor = null;
					try {
						String where = "user_id = " + userId;
						cursor = contentResolver.query(ImageTalkContract.AudioPostQueue.CONTENT_URI, null,
								where, null, "created_at");
						while (cursor.moveToNext()) {
							// Rows that readAudioRecord turns into null are skipped and start no
							// service.
							AudioPostRequest audioInfo = ImageUtils.readAudioRecord(cursor);
							if (audioInfo != null) {
								Intent postIntent = new Intent("com.dordador.imagetalk.PostAudioService");
								postIntent.putExtra("audio_post_request", audioInfo);
								startService(postIntent);
							}
						}
					} finally {
						// The finally block closes the cursor even when reading a row throws.
						if (cursor != null && (!cursor.isClosed())) {
							cursor.close();
						}
					}
				}
			}
		}).start();
	}
}
