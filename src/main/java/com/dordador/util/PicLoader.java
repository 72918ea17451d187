/*
 * Runs picture downloads on a two-thread pool, one task per display id, and stores each finished
 * file's path in a cache table chosen by the item's kind. A second request for an id still pending
 * is dropped. The task removes its id when done, then reports start, success or failure through a
 * main-thread handler. stop() shuts the pool down and start() builds a new one.
 */
package com.dordador.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dordador.imagetalk.model.Pictured;
import com.dordador.imagetalk.model.SnsAccount;
import com.dordador.imagetalk.model.StaticMap;
import com.dordador.imagetalk.model.UserBrief;
import com.dordador.imagetalk.model.UserProfile;
import com.dordador.imagetalk.providers.ImageTalkContract.PlaceMapPicCache;

/**
 * Downloads pictures into the file cache in the background and records them in the provider's
 * cache tables (avatars in AvatarCache, static maps in PlaceMapPicCache, the rest in PicCache).
 * A picture already being downloaded is not asked for twice. Listeners hear back on the UI thread.
 */
public final class PicLoader {

	public interface PicDownloadListener {
		void onPicDownloadStart(Pictured item);

		void onPicDownloadSucceed(Pictured item);

		void onPicDownloadFailed(Pictured item);
	}

	/**
	 * Bound to the main looper, so every listener call runs on the UI thread whichever worker
	 * finished the download.
	 */
	private static final Handler handler = new Handler(Looper.getMainLooper());
	private final Context context;
	/**
	 * Maps display id to its queued or running task; its keys are the ids that enqueue refuses to
	 * submit again.
	 */
	private final Map<String, Future<?>> pending = new ConcurrentHashMap<String, Future<?>>();
	private ExecutorService executor;

	public PicLoader(Context context) {
		this.context = context.getApplicationContext() == null ? context : context
				.getApplicationContext();
		start();
	}

	public synchronized void start() {
		if (executor == null || executor.isShutdown()) {
			// A shut-down pool cannot take tasks, so after stop() a new one is built; two threads
			// cap concurrent downloads at two.
			executor = Executors.newFixedThreadPool(2);
		}
	}

	/**
	 * Cancels what is queued or running; downloads asked for while stopped are dropped, and the
	 * views ask again when they are drawn.
	 */
	public synchronized void stop() {
		if (executor != null) {
			executor.shutdownNow();
		}
		pending.clear();
	}

	public void downloadPic(Pictured item, PicDownloadListener listener) {
		enqueue(item, listener, false);
	}

	public void showStaticMap(StaticMap item, PicDownloadListener listener) {
		enqueue(item, listener, true);
	}

	public void cancelDownload(String displayId) {
		if (displayId == null) {
			return;
		}
		Future<?> future = pending.remove(displayId);
		if (future != null) {
			// Interrupts a running download; a task cancelled before it starts never runs, so its
			// listener hears nothing.
			future.cancel(true);
		}
	}

	private synchronized void enqueue(final Pictured item, final PicDownloadListener listener,
			final boolean placeMap) {
		// The check and the put below happen under the same lock, so two calls for one id cannot
		// both submit.
		if (item == null || TextUtils.isEmpty(item.getDisplayId())
				|| pending.containsKey(item.getDisplayId()) || executor.isShutdown()) {
			return;
		}
		final String key = item.getDisplayId();
		pending.put(key, executor.submit(new Runnable() {
			public void run() {
				boolean succeed = false;
				try {
					report(listener, item, 0);
					String url = item.getPicture();
					if (!TextUtils.isEmpty(url)) {
						String[] path = new String[1];
						// The file is named by the MD5 of the url and its saved path comes back
						// through path[0]; success needs a true return and a path.
						succeed = NetUtils.downloadImage(context, url,
								UserPrefs.getOauthToken(context), ImageUtils.md5(url), path)
								&& path[0] != null;
						if (succeed) {
							item.setFullPath(path[0]);
							record(item, url, path[0], placeMap);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Taking the lock makes this removal wait until enqueue has put the future, so
					// an early finish cannot leave a stale key that blocks the id for good.
					synchronized (PicLoader.this) {
						pending.remove(key);
					}
				}
				// Sent after the key is removed, so a listener may ask again for the same item; an
				// exception counts as failure (2).
				report(listener, item, succeed ? 1 : 2);
			}
		}));
	}

	private void record(Pictured item, String url, String fullPath, boolean placeMap) {
		if (placeMap) {
			ContentValues values = new ContentValues();
			values.put("object_id", item.getDisplayId());
			values.put("full_path", fullPath);
			values.put("picture", url);
			context.getContentResolver().insert(PlaceMapPicCache.CONTENT_URI, values);
		} else if (item instanceof UserBrief || item instanceof SnsAccount
				|| item instanceof UserProfile) {
			ImageUtils.insertAvatarCacheRecord(context, item.getDisplayId(), url, fullPath);
		} else {
			ImageUtils.insertPicCacheRecord(context, item.getDisplayId(), url, fullPath);
		}
	}

	private static void report(final PicDownloadListener listener, final Pictured item,
			final int what) {
		if (listener == null) {
			return;
		}
		handler.post(new Runnable() {
			public void run() {
				if (what == 0) {
					listener.onPicDownloadStart(item);
				} else if (what == 1) {
					listener.onPicDownloadSucceed(item);
				} else {
					listener.onPicDownloadFailed(item);
				}
			}
		});
	}
}
