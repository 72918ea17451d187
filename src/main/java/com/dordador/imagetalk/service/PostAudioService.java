/*
 * Keeps an AudioUploader running for the service's lifetime and feeds it the audio requests sent
 * by start intents. onCreate starts the uploader and onDestroy stops it. onStart enqueues a
 * request only for the PostAudioService action while app_active is set.
 */
package com.dordador.imagetalk.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.dordador.imagetalk.model.AudioPostRequest;
import com.dordador.util.AudioUploader;

import java.util.HashMap;

public class PostAudioService extends Service {

	private SharedPreferences preferences;
	private AudioUploader audioPoster;
	/**
	 * The map is keyed by request md5, and a request whose md5 is present is not enqueued; it
	 * belongs to this service instance.
	 */
	private HashMap<String, AudioPostRequest> pendingRequests = new HashMap<String, AudioPostRequest>();

	@Override
	public void onCreate() {
		super.onCreate();
		this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
		audioPoster = new AudioUploader(this);
		audioPoster.start();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if (intent != null && "com.dordador.imagetalk.PostAudioService".equals(intent.getAction())) {
			AudioPostRequest request = (AudioPostRequest) intent.getParcelableExtra("audio_post_request");
			if (request != null) {
				if (request != null && preferences.getBoolean("app_active", false)
						&& !pendingRequests.containsKey(request.md5)) {
					audioPoster.enqueue(request);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		audioPoster.stop();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
