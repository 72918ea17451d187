/*
 * Runs bitmap decodes on one background thread per loader, stores results in a static LruCache,
 * and posts callbacks through a main-looper handler. decode is the common path: it skips keys
 * already pending or cached and marks the key pending. The worker then decodes a file or a contact
 * photo, caches it, clears the mark and posts either done or onLoadFailed. start and stop control
 * the worker; after stop, requests are ignored until start is called again.
 */
package com.dordador.util;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.LruCache;
import android.view.View;

/**
 * Decodes cached picture files (and contact photos) off the UI thread into one memory cache
 * shared by all loaders. Keys tell the sizes apart: loadBitmap keys by id plus the view's thumb
 * size ("id_160x160"), loadImage by the bare id, load by id plus the view's width twice. When a
 * bitmap is in the cache the given Runnable runs on the UI thread; a failed decode calls
 * onLoadFailed() there.
 */
public final class ImageLoader {

	public interface BitmapLoadListener {
		void onLoadFailed();
	}

	/**
	 * The cache budget is an eighth of the heap limit in bytes, e.g. 8 MB for a 64 MB heap,
	 * measured by sizeOf.
	 */
	private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			// Bytes per row times rows gives the bitmap's pixel memory, matching the byte budget
			// above.
			return value.getRowBytes() * value.getHeight();
		}
	};
	private static final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Keys queued or decoding now; a second request for the same key in the meantime is dropped,
	 * so its done never runs.
	 */
	private final Map<String, Boolean> pending = new ConcurrentHashMap<String, Boolean>();
	private ExecutorService executor;
	private Context context;

	public ImageLoader() {
		start();
	}

	public static Bitmap getCachedBitmap(String key) {
		return key == null ? null : memoryCache.get(key);
	}

	/**
	 * Empties the memory cache shared by all loaders.
	 */
	public static void clearCache() {
		memoryCache.evictAll();
	}

	public synchronized void start() {
		// Makes a new single-thread executor only if none exists or the old one was shut down, so
		// calling start twice still leaves one worker.
		if (executor == null || executor.isShutdown()) {
			executor = Executors.newSingleThreadExecutor();
		}
	}

	/**
	 * Drops the queued decodes; the memory cache is kept for the next screen.
	 */
	public synchronized void stop() {
		if (executor != null) {
			// shutdownNow discards queued tasks and interrupts the running one; clearing pending
			// lets those keys be requested again after start.
			executor.shutdownNow();
		}
		pending.clear();
	}

	public void loadBitmap(String id, String path, View view, BitmapLoadListener listener,
			Runnable done) {
		decode(ImageUtils.appendViewSuffix(id, view), path, 0,
				ImageUtils.getThumbSize(view).width, listener, done);
	}

	public void loadImage(String id, String path, View view, BitmapLoadListener listener,
			Runnable done) {
		int size = Math.max(view.getMeasuredWidth(), view.getMeasuredHeight());
		// An unmeasured view decodes for 640 pixels; because the key is the bare id, the first
		// decoded size is reused for every view.
		decode(id, path, 0, size > 0 ? size : 640, listener, done);
	}

	public void load(String id, String path, View view, BitmapLoadListener listener,
			Runnable done) {
		int size = view.getMeasuredWidth();
		decode(ImageUtils.appendViewSize(id, view), path, 0, size > 0 ? size : 640, listener,
				done);
	}

	/**
	 * Loads the photo of the phone contact with the given contact id.
	 */
	public void loadContactImage(String id, long contactId, final View view,
			BitmapLoadListener listener, Context context) {
		// decodeContact reads this field, so it must be set before the task is queued; the
		// application context is kept when there is one.
		this.context = context.getApplicationContext() == null ? context : context
				.getApplicationContext();
		decode(ImageUtils.appendViewSuffix(id, view), null, contactId,
				ImageUtils.getThumbSize(view).width, listener, new Runnable() {
					public void run() {
						view.invalidate();
					}
				});
	}

	private synchronized void decode(final String key, final String path, final long contactId,
			final int size, final BitmapLoadListener listener, final Runnable done) {
		// A null key, a key already in flight or a stopped executor returns at once with no
		// callback.
		if (key == null || pending.containsKey(key) || executor.isShutdown()) {
			return;
		}
		if (getCachedBitmap(key) != null) {
			if (done != null) {
				// A cache hit still posts done, so the redraw happens on the UI thread.
				handler.post(done);
			}
			return;
		}
		pending.put(key, Boolean.TRUE);
		executor.execute(new Runnable() {
			public void run() {
				Bitmap bitmap = null;
				try {
					bitmap = path != null ? decodeFile(path, size) : decodeContact(contactId);
				} catch (OutOfMemoryError e) {
					memoryCache.evictAll();
					System.gc();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (bitmap != null) {
					memoryCache.put(key, bitmap);
				}
				// The pending mark is removed before callbacks are posted, so a failed key can be
				// requested again.
				pending.remove(key);
				if (bitmap != null && done != null) {
					handler.post(done);
				} else if (bitmap == null && listener != null) {
					handler.post(new Runnable() {
						public void run() {
							listener.onLoadFailed();
						}
					});
				}
			}
		});
	}

	/**
	 * Decodes with the largest power-of-two sample size that keeps the longer side at least
	 * size pixels.
	 */
	private static Bitmap decodeFile(String path, int size) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int longer = Math.max(opts.outWidth, opts.outHeight);
		// A bounds-only decode of an unreadable or non-image file leaves no positive size, and the
		// result is null.
		if (longer <= 0) {
			return null;
		}
		int sample = 1;
		// The sample doubles while the halved longer side still reaches size: 3264 pixels with
		// size 640 stops at 4, which decodes to 816.
		while (longer / (sample * 2) >= size) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}

	private Bitmap decodeContact(long contactId) throws Exception {
		Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
		InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(
				context.getContentResolver(), uri);
		// A contact with no photo gives a null stream and so a failed load.
		if (in == null) {
			return null;
		}
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
	}
}
