/*
 * Re-submits the current user's pending photo posts. It reads the matching photo post queue rows
 * on a new thread, sorts them with PhotoPostItem.CREATED_ORDER, and starts PostPhotoService once
 * per item in that order. It does nothing without a stored user id or while app_active is unset.
 */
package com.dordador.imagetalk.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.dordador.imagetalk.model.PhotoPostItem;
import com.dordador.imagetalk.providers.ImageTalkContract;
import com.dordador.util.ImageUtils;
import com.dordador.util.UserPrefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PostPhotoQueueManageService extends IntentService {

	ContentResolver contentResolver;
	SharedPreferences preferences;

	public PostPhotoQueueManageService() {
		super("PostPhotoQueueManageService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		contentResolver = this.getContentResolver();
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		new Thread(new Runnable() {
			@Override
			public final void run() {
				String userId = UserPrefs.getUserId(PostPhotoQueueManageService.this);

				if (!TextUtils.isEmpty(userId) && preferences.getBoolean("app_active", false)) {
					// All rows are collected first, so the cursor is closed before any service is
					// started.
					List<PhotoPostItem> items = new ArrayList<PhotoPostItem>();
					Cursor cursor = null;
					try {
						// Skip entries in post status 4 and 1
						String where = "user_id = " + userId + " AND post_status <> 4 AND post_status <> 1";
						cursor = contentResolver.query(ImageTalkContract.PhotoPostQueue.CONTENT_URI, null, where,
								null, null);
						while (cursor.moveToNext()) {
							items.add(ImageUtils.readPhotoRecord(cursor));
						}
					} finally {
						if (cursor != null && (!cursor.isClosed())) {
							cursor.close();
						}
					}

					// The query passes no sort order, so the order of the startService calls comes
					// only from this sort.
					Collections.sort(items, PhotoPostItem.CREATED_ORDER);

					int len = items.size();
					if (len != 0) {
						// Each item gets its own start intent, and PostPhotoService decides
						// whether to enqueue it.
						for (int i = 0; i < len; i++) {
							PhotoPostItem item = items.get(i);
							Intent postIntent = new Intent("com.dordador.imagetalk.PostPhotoService");
							postIntent.putExtra("photo_post_request", item);
							startService(postIntent);
						}
					}
				}
			}
		}).start();

	}
}
