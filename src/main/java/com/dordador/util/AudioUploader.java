/*
 * Uploads recorded audio for photos on one background thread. enqueue wraps a request in an
 * UploadTask, records its objectId in a static map and queues it, so a second request for the same
 * id is dropped until the first is released. start must be called to create the QueueWorker, which
 * takes jobs in order, runs each, then releases its id; stop puts a PoisonPill at the head, so the
 * worker ends after its current job. A task checks the "app_active" preference, its map entry and
 * network permission, verifies the file's MD5, posts it, then either caches the result and deletes
 * the queue row or bumps the retry count.
 */
package com.dordador.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Process;
import android.preference.PreferenceManager;

import com.dordador.imagetalk.model.AudioPostRequest;
import com.dordador.imagetalk.providers.ImageTalkContract;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public final class AudioUploader {

	private Context context;
	/**
	 * Created in the constructor, so enqueue can add jobs before start; they wait until a worker
	 * takes them.
	 */
	private BlockingTaskQueue<UploadJob> queue;
	private QueueWorker worker;

	/**
	 * Static, so it is shared by every AudioUploader. enqueue and the worker both lock on it.
	 */
	private static HashMap<String, UploadTask> inProgressIds = new HashMap<String, UploadTask>();

	public AudioUploader(final Context context) {
		this.context = context;
		this.queue = new BlockingTaskQueue<UploadJob>();
	}

	public final void start() {
		worker = new QueueWorker(queue, this);
		worker.start();
	}

	public final void stop() {
		if (worker != null)
			worker.shutdown();
		// Jobs still waiting are dropped with the worker; their ids are freed for a later
		// enqueue, since the map is static and outlives this uploader.
		for (UploadJob job : queue) {
			if (job instanceof UploadTask) {
				((UploadTask) job).release();
			}
		}
	}

	public interface UploadJob {

		public void execute(AudioUploader uploader);

	}

	public final void enqueue(AudioPostRequest item) {
		if (item != null) {
			// Skips objects already marked in progress, and marks the id when the task is queued.
			synchronized (inProgressIds) {
				try {
					UploadTask task = new UploadTask(item);
					// A task is built even for a duplicate and then dropped; enqueuing id "7"
					// twice before the first runs queues only one task.
					if (inProgressIds.containsKey(item.objectId) == false) {
						inProgressIds.put(item.objectId, task);
						// The put happens under the same lock as the map update, so a map entry
						// and its queued task appear together.
						queue.put(task);
					}
				} catch (InterruptedException e) {
					Logger.logError("uploadAudioInBackgroundThread() interrupted!");
				}
			}
		}
	}

	/**
	 * Sentinel job: its execute does nothing, and the worker leaves its loop when it takes one.
	 */
	public static final class PoisonPill implements UploadJob {

		@Override
		public final void execute(AudioUploader uploader) {

		}

	}

	private static final class QueueWorker extends Thread {

		private BlockingTaskQueue<UploadJob> queue;
		private AudioUploader owner;

		public QueueWorker(BlockingTaskQueue<UploadJob> queue,
				AudioUploader owner) {
			this.queue = queue;
			this.owner = owner;
		}

		public final void shutdown() {
			try {
				// putFirst places the pill ahead of waiting jobs, so those are never run; stop
				// then releases their ids.
				queue.putFirst(new PoisonPill());
			} catch (InterruptedException e) {
				Logger.logError("LoaderThread.shutdown() interrupted!");
			}
		}

		@Override
		public final void run() {
			// Move the priority of this thread to background
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			while (true) {
				try {
					UploadJob task = queue.take();
					// The pill is not an UploadTask, so it has no id to release.
					if (task instanceof PoisonPill) {
						task.execute(owner);
						break;
					}
					try {
						task.execute(owner);
					} finally {
						// The finally releases the id even when execute throws, so the same object
						// can be enqueued again.
						if (task instanceof UploadTask) {
							((UploadTask) task).release();
						}
					}
				} catch (InterruptedException e) {
					// An interrupt is only logged; the loop goes back to taking jobs.
					Logger.logError("background LoaderThread interrupted!");
				}

			}
		}
	}

	public static final class UploadTask implements UploadJob {

		public AudioPostRequest item;

		public UploadTask(AudioPostRequest item) {
			super();
			this.item = item;
		}

		@Override
		public final void execute(AudioUploader uploader) {
			if (item == null) {
				return;
			}
			Context context = uploader.context;
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			// Returning here leaves the queue row untouched and adds no retry; the worker still
			// frees the id.
			if (prefs.getBoolean("app_active", false) == false) {
				return;
			}

			synchronized (inProgressIds) {
				// Identity check: after stop has freed an id and a newer task has claimed it, this
				// older task returns without uploading.
				if (inProgressIds.get(item.objectId) != this) {
					return;
				}
			}

			// When posting is not allowed, nothing is changed and the row stays for a later
			// attempt.
			if (NetUtils.isPostPhotoAllowed(context)) {
				ContentResolver contentResolver = context.getContentResolver();
				Uri uri = Uri.withAppendedPath(
						ImageTalkContract.AudioPostQueue.PHOTO_ID_URI,
						item.objectId);
				try {
					File spxFile = new File(item.spxFilePath);
					String accessToken = UserPrefs.getOauthToken(context);

					// 判断录音文件是否存在
					// 判断上传请求和录音文件是否匹配。
					if (spxFile.exists()
							&& item.md5.equals(ImageUtils.getFileMd5(spxFile))) {

						// Reached only when the file exists and its MD5 equals item.md5.
						String url = new UrlBuilder().path("audioes").toString();
						ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
						params.add(new BasicNameValuePair("object_id",
								item.objectId));
						params.add(new BasicNameValuePair("object_type", "photo"));

						JSONObject resp = NetUtils.postAudio(context, url,
								accessToken, spxFile, params);

						// A response lacking either "id" or "audio" counts as a failed attempt.
						if (resp != null && resp.has("id") && resp.has("audio")) {

							String serverId = resp.optString("id");
							String audio = resp.optString("audio");
							// save to local cache
							ContentValues values = new ContentValues();
							// The cache row is keyed by the id the server returned, not by
							// item.objectId.
							values.put("object_id", serverId);
							values.put("url", audio);
							values.put("pcm_file_path", item.pcmFilePath);
							values.put("spx_file_path", item.spxFilePath);
							contentResolver
									.insert(ImageTalkContract.AudioCache.CONTENT_URI,
											values);

							// The queue row is removed only after the cache insert.
							contentResolver.delete(uri, null, null);
						} else {
							// Update retry count
							markRetry(contentResolver);
						}
					} else {
						// A missing file or an MD5 mismatch drops the request for good, with no
						// retry.
						contentResolver.delete(uri, null, null);
					}
				} catch (NetUtils.NetworkException e) {
					e.printStackTrace();
					// Update retry count
					markRetry(contentResolver);
				}
			}
			// QueueWorker releases the id in a finally once this returns or throws.
		}

		/**
		 * Removes the entry only while it still maps to this task, so a stale task cannot free an
		 * id a newer task holds.
		 */
		private void release() {
			synchronized (inProgressIds) {
				if (inProgressIds.get(item.objectId) == this) {
					inProgressIds.remove(item.objectId);
				}
			}
		}

		private void markRetry(ContentResolver contentResolver) {
			// Increments the in-memory count and writes it to this id's queue row; nothing here
			// caps the count.
			item.retryCount++;
			ContentValues values = new ContentValues();
			values.put("retry_count", item.retryCount);
			Uri uri = Uri
					.withAppendedPath(
							ImageTalkContract.AudioPostQueue.PHOTO_ID_URI,
							item.objectId);
			contentResolver.update(uri, values, null, null);
		}

	}

}
