/*
 * Runs a PhotoUploadManager for the service's lifetime and routes start intents to it. The
 * PostPhotoService action enqueues a photo post and the DeletePostPhotoService action removes one.
 * The uploader is started in onCreate and stopped in onDestroy.
 */
package com.dordador.imagetalk.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.dordador.imagetalk.model.PhotoPostItem;
import com.dordador.imagetalk.model.UploadRequest;
import com.dordador.util.PhotoUploadManager;

import java.util.HashMap;

public class PostPhotoService extends Service {

	/**
	 * The map is static, so it outlives a single service instance within the process. A request
	 * whose md5 is a key is not enqueued, and a delete removes that md5.
	 */
	private static HashMap<String, UploadRequest> pendingRequests = new HashMap<String, UploadRequest>();
	private SharedPreferences preferences;
	private PhotoUploadManager photoPoster;

	@Override
	public void onCreate() {
		super.onCreate();
		this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
		this.photoPoster = new PhotoUploadManager(this);
		photoPoster.start();
	}

	@Override
	public void onDestroy() {
		photoPoster.stop();
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if (intent != null) {
			String action = intent.getAction();
			if ("com.dordador.imagetalk.PostPhotoService".equals(action)) {
				PhotoPostItem request = (PhotoPostItem) intent.getExtras().getParcelable(
						"photo_post_request");
				if (request != null) {
					boolean isActive = preferences.getBoolean("app_active", false);
					// Requests that arrive while app_active is unset are dropped, not held for
					// later.
					if (isActive && pendingRequests.get(request.md5) == null) {
						photoPoster.enqueue(request);
					}
				}
			} else if ("com.dordador.imagetalk.DeletePostPhotoService".equals(action)) {
				PhotoPostItem request = (PhotoPostItem) intent.getExtras().getParcelable(
						"photo_post_request");
				if (request != null) {
					pendingRequests.remove(request.md5);
					// dequeue receives this service as its context along with the item to remove.
					photoPoster.dequeue(this, request);
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
