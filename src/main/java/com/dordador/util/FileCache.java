/*
 * Stores app data as small files under AppConfig.cacheDirectory, one file per kind of data and,
 * for most kinds, per user or thread id. The public getters and setters only build the file name
 * and pass it to four private helpers: two read and write JSON objects, and two read and write raw
 * text. Reads return null and writes return false on any failure, including a missing file,
 * unparseable JSON or running out of memory, so callers must treat null as nothing cached. A write
 * replaces the whole file and never merges with earlier content.
 */
package com.dordador.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

import org.json.JSONException;
import org.json.JSONObject;

public final class FileCache {

	/**
	 * Reads the whole file into memory in 4096-char chunks using the platform default charset,
	 * then parses it. The result is null unless the file exists and holds one valid JSON object.
	 */
	private static JSONObject readJsonFile(File file) {
		JSONObject json = null;
		if (file.exists()) {
			Reader reader = null;
			Writer writer = null;
			try {
				char[] buf = new char[4096];
				reader = new InputStreamReader(new FileInputStream(file));
				writer = new StringWriter(4096);
				int r;
				while (true) {
					r = reader.read(buf);
					if (r == -1)
						break;
					writer.write(buf, 0, r);
				}
				String text = writer.toString();
				json = new JSONObject(text);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				// Running out of memory on a large file is swallowed after a GC request, which
				// leaves json null.
				System.gc();
			} finally {
				ImageUtils.closeQuietly(writer);
				ImageUtils.closeQuietly(reader);
			}
		}

		return json;
	}

	/**
	 * Returns true only after all bytes are written; a null object writes nothing and returns
	 * false.
	 */
	private static boolean writeJsonFile(JSONObject json, File file) {
		if (json != null) {
			FileOutputStream fos = null;
			try {
				File cachePath = new File(AppConfig.cacheDirectory);
				// FileOutputStream does not create missing parent folders, so the directory is
				// made here; every caller passes a file inside AppConfig.cacheDirectory.
				if (!cachePath.exists())
					cachePath.mkdirs();
				// The old file is removed before the new one is opened, so if the write then fails
				// the earlier cache is already gone.
				if (file.exists())
					file.delete();
				String text = json.toString();
				fos = new FileOutputStream(file);
				// Bytes use the default charset, which matches the reader above.
				fos.write(text.getBytes());
				return true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				System.gc();
			} finally {
				ImageUtils.closeQuietly(fos);
			}
		}

		return false;
	}

	/**
	 * Does the same chunked read as readJsonFile but returns the text unparsed, or null when the
	 * file is missing or unreadable.
	 */
	private static String readTextFile(File file) {
		String text = null;
		if (file.exists()) {
			Reader reader = null;
			Writer writer = null;
			try {
				char[] buf = new char[4096];
				reader = new InputStreamReader(new FileInputStream(file));
				writer = new StringWriter(4096);
				int r;
				while (true) {
					r = reader.read(buf);
					if (r == -1)
						break;
					writer.write(buf, 0, r);
				}
				text = writer.toString();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				System.gc();
			} finally {
				ImageUtils.closeQuietly(writer);
				ImageUtils.closeQuietly(reader);
			}
		}

		return text;
	}

	/**
	 * The text is written as-is, with no JSON check.
	 */
	private static boolean writeTextFile(String text, File file) {
		if (text != null) {
			FileOutputStream fos = null;
			try {
				File cachePath = new File(AppConfig.cacheDirectory);
				if (!cachePath.exists())
					cachePath.mkdirs();
				if (file.exists())
					file.delete();
				fos = new FileOutputStream(file);
				fos.write(text.getBytes());
				return true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				System.gc();
			} finally {
				ImageUtils.closeQuietly(fos);
			}
		}

		return false;
	}

	/**
	 * The id is concatenated into the file name, e.g. userId "42" reads "42_user.cache"; a null id
	 * becomes "null_user.cache" through Java string concatenation.
	 */
	public static final JSONObject getUserCache(String userId) {
		return readJsonFile(new File(AppConfig.cacheDirectory, userId + "_user.cache"));
	}

	public static final boolean setUserCache(String userId, JSONObject json) {
		return writeJsonFile(json, new File(AppConfig.cacheDirectory, userId + "_user.cache"));
	}

	public static final JSONObject getCameraParam() {
		return readJsonFile(new File(AppConfig.cacheDirectory, "camera_param.cache"));
	}

	/**
	 * Returns false when the file did not exist or could not be removed.
	 */
	public static final boolean deleteCameraParam() {
		boolean ret = false;
		try {
			ret = new File(AppConfig.cacheDirectory, "camera_param.cache").delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	public static final boolean setCameraParam(JSONObject json) {
		return writeJsonFile(json, new File(AppConfig.cacheDirectory, "camera_param.cache"));
	}

	/**
	 * The file name has no id part, so one file is shared whichever user is active.
	 */
	public static final JSONObject getNearstPlaces() {
		return readJsonFile(new File(AppConfig.cacheDirectory, "nearst_places.cache"));
	}

	public static final boolean setNearstPlaces(JSONObject json) {
		return writeJsonFile(json, new File(AppConfig.cacheDirectory, "nearst_places.cache"));
	}

	public static JSONObject getPreferences(String uid) {
		return readJsonFile(new File(AppConfig.cacheDirectory, uid + "_preferences.cache"));
	}

	public static boolean setPreferences(String uid, JSONObject json) {
		return writeJsonFile(json, new File(AppConfig.cacheDirectory, uid + "_preferences.cache"));
	}

	/**
	 * Each uid gets its own messages file, while the per-thread cache further down is keyed by
	 * thread id instead.
	 */
	public static JSONObject getMessages(String uid) {
		return readJsonFile(new File(AppConfig.cacheDirectory, uid + "_messages.cache"));
	}

	public static boolean setMessages(String uid, JSONObject json) {
		return writeJsonFile(json, new File(AppConfig.cacheDirectory, uid + "_messages.cache"));
	}

	public static JSONObject getNotification(String uid) {
		return readJsonFile(new File(AppConfig.cacheDirectory, uid + "_notification.cache"));
	}

	public static boolean setNotification(String uid, JSONObject json) {
		return writeJsonFile(json, new File(AppConfig.cacheDirectory, uid + "_notification.cache"));
	}

	/**
	 * Feeds and own feeds live in separate files, so overwriting one list leaves the other
	 * untouched.
	 */
	public static final JSONObject getFeeds(String uid) {
		return readJsonFile(new File(AppConfig.cacheDirectory, uid + "_feeds.cache"));
	}

	public static final boolean setFeeds(String uid, JSONObject json) {
		return writeJsonFile(json, new File(AppConfig.cacheDirectory, uid + "_feeds.cache"));
	}

	public static final JSONObject getFollowingPlace(String uid) {
		return readJsonFile(new File(AppConfig.cacheDirectory, uid
				+ "_following_place.cache"));
	}

	public static final boolean setFollowingPlace(String uid, JSONObject json) {
		return writeJsonFile(json, new File(AppConfig.cacheDirectory, uid
				+ "_following_place.cache"));
	}

	public static final JSONObject getFriends(String uid) {
		return readJsonFile(new File(AppConfig.cacheDirectory, uid + "_friends.cache"));
	}

	public static final boolean setFriends(String uid, JSONObject json) {
		return writeJsonFile(json, new File(AppConfig.cacheDirectory, uid + "_friends.cache"));
	}

	/**
	 * Kept in a file distinct from the plain friends cache, so updating one does not touch the
	 * other.
	 */
	public static final JSONObject getPinyinFriends(String uid) {
		return readJsonFile(new File(AppConfig.cacheDirectory, uid + "_pinyin_friends.cache"));
	}

	public static final boolean setPinyinFriends(String uid, JSONObject json) {
		return writeJsonFile(json, new File(AppConfig.cacheDirectory, uid
				+ "_pinyin_friends.cache"));
	}

	public static final boolean setPhoto(String uid, JSONObject json) {
		return writeJsonFile(json, new File(AppConfig.cacheDirectory, uid + "_photo.cache"));
	}

	/**
	 * Keyed by thread id, e.g. "t9" maps to "t9_message_thread.cache".
	 */
	public static final JSONObject getMessageThread(String thread_id) {
		return readJsonFile(new File(AppConfig.cacheDirectory, thread_id
				+ "_message_thread.cache"));
	}

	public static final boolean setMessageThread(String thread_id, JSONObject json) {
		return writeJsonFile(json, new File(AppConfig.cacheDirectory, thread_id
				+ "_message_thread.cache"));
	}

	public static JSONObject getSysNotification(String uid) {
		return readJsonFile(new File(AppConfig.cacheDirectory, uid
				+ "_sys_notification.cache"));
	}

	public static boolean setSysNotification(String uid, JSONObject json) {
		return writeJsonFile(json, new File(AppConfig.cacheDirectory, uid
				+ "_sys_notification.cache"));
	}

	/**
	 * Returns the raw file text, not a JSONObject, because savePois stores the string without
	 * parsing it.
	 */
	public static String getPois(String poid) {
		return readTextFile(new File(AppConfig.cacheDirectory, poid + "_pois.cache"));
	}

	/**
	 * Returns the absolute path of the written file, e.g. one ending in "p1_pois.cache" for poid
	 * "p1". It returns null when json is null or the write fails.
	 */
	public static String savePois(String poid, String json) {
		File file = new File(AppConfig.cacheDirectory, poid + "_pois.cache");
		if (writeTextFile(json, file)) {
			return file.getAbsolutePath();
		} else {
			return null;
		}
	}

	/**
	 * Albums and their photos are stored as two separate files per user.
	 */
	public static JSONObject getAlbums(String uid) {
		return readJsonFile(new File(AppConfig.cacheDirectory, uid + "_albums.cache"));
	}

	public static boolean setAlbums(String uid, JSONObject json) {
		return writeJsonFile(json, new File(AppConfig.cacheDirectory, uid + "_albums.cache"));
	}

	public static JSONObject getAlbumPhotos(String uid) {
		return readJsonFile(new File(AppConfig.cacheDirectory, uid + "_album_photos.cache"));
	}

	public static boolean setAlbumPhotos(String uid, JSONObject json) {
		return writeJsonFile(json, new File(AppConfig.cacheDirectory, uid + "_album_photos.cache"));
	}

	public static final JSONObject getOwnFeeds(String uid) {
		return readJsonFile(new File(AppConfig.cacheDirectory, uid + "_own_feeds.cache"));
	}

	public static final boolean setOwnFeeds(String uid, JSONObject json) {
		return writeJsonFile(json, new File(AppConfig.cacheDirectory, uid + "_own_feeds.cache"));
	}

	/**
	 * The Sina and QQ friend lists each get their own per-user file, separate from the app's own
	 * friends cache.
	 */
	public static final JSONObject getSinaWeiboFriends(String uid) {
		return readJsonFile(new File(AppConfig.cacheDirectory, uid + "_sina_weibo_friends.cache"));
	}

	public static final boolean setSinaWeiboFriends(String uid, JSONObject json) {
		return writeJsonFile(json, new File(AppConfig.cacheDirectory, uid
				+ "_sina_weibo_friends.cache"));
	}

	public static final JSONObject getQqWeiboFriends(String uid) {
		return readJsonFile(new File(AppConfig.cacheDirectory, uid + "_qq_weibo_friends.cache"));
	}

	public static final boolean setQqWeiboFriends(String uid, JSONObject json) {
		return writeJsonFile(json, new File(AppConfig.cacheDirectory, uid
				+ "_qq_weibo_friends.cache"));
	}

	/**
	 * Like the camera and nearby-place caches, this file name has no id part.
	 */
	public static final JSONObject getLatestPhotos() {
		return readJsonFile(new File(AppConfig.cacheDirectory, "latest_photos.cache"));
	}

	public static final boolean setLatestPhotos(JSONObject json) {
		return writeJsonFile(json, new File(AppConfig.cacheDirectory, "latest_photos.cache"));
	}
}
