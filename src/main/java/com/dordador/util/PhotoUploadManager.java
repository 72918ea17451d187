/*
 * Uploads photos one at a time on a background thread fed by a blocking task queue, tracking each
 * photo's state in the PhotoPostQueue content provider by the photo's md5. Callers construct the
 * manager, call start() to launch the worker, enqueue items, and later call stop(), which puts a
 * stop task at the head of the queue. Each upload task builds a multipart request with optional
 * place, coordinate and text fields, marks the row as posting (status 1) and posts it. On success
 * it records status 4, caches the result, uploads any audio and forwards to bound social accounts;
 * failures go through markRetry, which sets status 3. A static md5-to-request map, changed only
 * while synchronized on the map itself, is shared with enqueue, dequeue and notifyProgress, and a
 * static Handler receives progress, completion and failure messages.
 */
package com.dordador.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.dordador.imagetalk.PostPhotoQueueAcitvity;
import com.dordador.imagetalk.R;
import com.dordador.imagetalk.model.PhotoPostItem;
import com.dordador.imagetalk.model.UploadRequest;
import com.dordador.imagetalk.providers.ImageTalkContract.AudioCache;
import com.dordador.imagetalk.providers.ImageTalkContract.AudioPostQueue;
import com.dordador.imagetalk.providers.ImageTalkContract.PhotoPostQueue;
import com.dordador.imagetalk.providers.ImageTalkContract.PicCache;
import com.dordador.imagetalk.providers.ImageTalkContract.SnsPostQueue;
import com.dordador.sns.connection.SnsAccountHelper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 上传管理。
 * <p>这个类包括一个用于在后台线程处理请求的队列，使用时创建一个PhotoUploadManager对象，然后调用{@link #start()}方法。当不再需要使用时，调用{@link #stop()}方法。
 * <p>{@link #enqueue(PhotoPostItem)}用于将请求提交到队列。{@link #dequeue(Context, PhotoPostItem)}用于取消提交。{@link #setHandler(Handler)}用于获得上传时的进度反馈。
 */
public final class PhotoUploadManager {

	/**
	 * Read by every task through the owner reference for the content resolver, preferences,
	 * strings and the notification service.
	 */
	private Context context;
	private UploadWorker worker;
	/**
	 * The same queue instance is handed to the worker in start(), so enqueue and dequeue act
	 * directly on what the worker takes from.
	 */
	private BlockingTaskQueue<QueuedTask> queue;
	/**
	 * Static, so shared by every manager instance; holds only uploads currently being posted,
	 * keyed by md5, and every write to it is made inside synchronized(uploads).
	 */
	private static HashMap<String, UploadRequest> uploads = new HashMap<String, UploadRequest>();
	/**
	 * Static and set through setHandler; while it is null the notify methods return without
	 * sending anything.
	 */
	private static Handler handler;
	
	/**
	 * Selects the ticker text in buildNotification; both states otherwise build the same
	 * notification.
	 */
	private static enum NotifyState {
		/** 成功，表示照片上传成功。 */
		Succeed,
		
		/** 失败，表示组图上传失败。 */
		Failed
	}
	
	/**
	 * Runs queued tasks in order on one thread, passing the owning manager so tasks can reach its
	 * context and queue.
	 */
	private static final class UploadWorker extends Thread {
		private BlockingTaskQueue<QueuedTask> queue;
		private PhotoUploadManager owner;
		
		public UploadWorker(BlockingTaskQueue<QueuedTask> queue, PhotoUploadManager owner) {
			this.queue = queue;
			this.owner = owner;
		}
		
		/**
		 * putFirst makes the stop task the next one taken, ahead of any waiting uploads; those are
		 * never run because the loop ends after the stop task.
		 */
		public final void shutdown() {
			try {
				queue.putFirst(new StopTask());
			} catch (InterruptedException ex) {
				Logger.logError("LoaderThread.shutdown() interrupted!");
			}
		}

		@Override
		public final void run() {
			// Background priority keeps upload work from competing with the UI thread.
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			
			for (;;) {
				try {
					// take() waits for a task; an interrupt is only logged and the loop goes on,
					// so the thread ends only after running a StopTask.
					QueuedTask task = queue.take();
					task.run(owner);
					// The type check comes after run() so the stop task's row reset completes
					// before the thread exits.
					if (task instanceof StopTask) {
						break;
					}
				} catch (InterruptedException ex) {
					Logger.logError("background LoaderThread interrupted!");
				}
			}
		}
	}
	
	/**
	 * 发送请求的抽象接口。
	 */
	private static interface QueuedTask {
		/**
		 * 运行任务代码。
		 */
		public void run(PhotoUploadManager post);
	}
	
	/**
	 * Puts rows left in the posting state back into status 2 and forgets all in-flight uploads, so
	 * nothing still looks as though it is being sent once the worker stops.
	 */
	private static final class StopTask implements QueuedTask {
		@Override
		public final void run(PhotoUploadManager post) {
			Context context = post.context;
			ContentResolver resolver = context.getContentResolver();
			ContentValues values = new ContentValues();
			values.put("post_status", 2);

			String userId = UserPrefs.getUserId(context);
			// Without a user id nothing is reset, the saved posting path stays and the uploads map
			// keeps its entries.
			if (!TextUtils.isEmpty(userId)) {
				// 所有post_status = 1改为2
				String selection = new StringBuilder()
				.append("user_id")
				.append(" = ")
				.append(userId)
				.append(" AND ")
				.append("post_status").append(" = ").append(1)
				.toString();
				// The selection is built by concatenating the user id into the SQL text, with no
				// selection arguments.
				resolver.update(PhotoPostQueue.CONTENT_URI, values, selection, null);
				
				ImageUtils.clearPostingPhotoPath(context);
				PhotoUploadManager.clearUploads();
			}
		}
	}
	
	/**
	 * Uploads one PhotoPostItem; dequeue reads the item back through getUpload() to match queued
	 * tasks by md5.
	 */
	private static final class UploadTask implements QueuedTask {
		
		private PhotoPostItem upload;
		
		public final PhotoPostItem getUpload() { return this.upload; }
		
		public UploadTask(PhotoPostItem upload) {
			this.upload = upload;
		}
		
		@Override
		public final void run(PhotoUploadManager post) {
			
			Context context = post.context;
			ContentResolver resolver = context.getContentResolver();
			// When the "app_active" preference is false or absent, the task returns without
			// touching the row, so the photo keeps its current status.
			boolean autoPost = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("app_active", false);
			
		try {
			try {
				// Also returns silently when this md5 is already being posted or NetUtils says
				// posting is not allowed now; the row is left unchanged for a later attempt.
				if (!autoPost 
						|| uploads.get(upload.md5) != null
						|| !NetUtils.isPostPhotoAllowed(context)) {
					return;
				}
	
				String userId = UserPrefs.getUserId(context);
				String oauthToken = ImageUtils.getOauthToken(context);
				if (null == upload || TextUtils.isEmpty(oauthToken) || TextUtils.isEmpty(userId)) {
					return;
				}
				
				// The endpoint path is the user id followed by "photos".
				String url = new UrlBuilder()
				.append(userId)
				.append("photos")
				.toString();
				
				UploadProgressListener listener = null;
				// The listener is keyed by md5 so progress callbacks can find this request in the
				// uploads map, where notifyProgress reads the entity's content length.
				listener = new UploadProgressListener(upload.md5);
	
				ProgressMultipartEntity photoEntity = new ProgressMultipartEntity(listener);
				
				UploadRequest request = new UploadRequest(upload, listener, photoEntity);
				
				// If external storage is unavailable the task returns with no retry mark and no
				// row change.
				if (ImageUtils.isExternalStorageAvailable(false)) {
					File f = new File(upload.fullPath);
					// The file must still exist and hash to the recorded md5; otherwise the queue
					// row is deleted in the else branch below.
					if (f.exists() && ImageUtils.getFileMd5(f).equals(upload.md5)) {
						if (f.exists()) {
							photoEntity.addPart("picture", new FileBody(f));
						}
			
						Charset utf8 = Charset.forName("UTF-8");
						if (!TextUtils.isEmpty(upload.albumId)) { 
							photoEntity.addPart("album_id", new StringBody(upload.albumId, utf8));
						}
						
						if (!TextUtils.isEmpty(upload.meta)) {
							photoEntity.addPart("meta", new StringBody(upload.meta, utf8));
						}
						
						// add place_id
						if (upload.createPlace) {// 创建地点
							// findPlaceId creates a place on the server; a non-empty id is written
							// into the item and the queue row before it is added as place_id.
							String placeId = findPlaceId(upload, context);
							if (!TextUtils.isEmpty(placeId)) {
								upload.poiId = placeId;
								// update
								long now = System.currentTimeMillis();
								ContentValues values = new ContentValues();
								values.put("poi_id", placeId);
								values.put("updated_at", now);
								PhotoPostQueue.updateByMd5(resolver, upload.md5, values);
								
								photoEntity.addPart("place_id", new StringBody(placeId, utf8));
							}
						} else {
							// Old-style tags have a poi id but neither poiSource nor pois and send
							// the poi id directly as place_id; new-style tags are first resolved
							// to a place id through the "pois" endpoint.
							if (!TextUtils.isEmpty(upload.poiId)) {// 标记地点
								// poi_id非空串通过新老判断标识
								if (TextUtils.isEmpty(upload.poiSource) && TextUtils.isEmpty(upload.pois)) {
									// 老标签地点
									photoEntity.addPart("place_id", new StringBody(upload.poiId, utf8));
								} else {
									// 新标签地点
									String pois = upload.pois;
									// pois missing from the database are read from the file cache;
									// with no external storage the task returns without marking a
									// retry.
									if (TextUtils.isEmpty(pois)) {// 如果ImageTalk 数据库没有记录，则从SDcard获取
										if (ImageUtils.isExternalStorageAvailable(false)) {
											pois = FileCache.getPois(upload.md5);
										} else {
											return;
										}
									}
									
									// A new-style tag whose pois cannot be found anywhere gets its
									// queue row deleted and is never posted.
									if (TextUtils.isEmpty(pois)) {// 补录
										PhotoPostQueue.deleteByMd5(resolver, upload.md5);
										return;
									}
									
									String poiId = upload.poiId;
									String token = UserPrefs.getOauthToken(context);
									String placeId = null;
									// The server answers with a place_id; a null response or empty
									// value means the photo is sent without any place.
									if (!TextUtils.isEmpty(poiId) && !TextUtils.isEmpty(pois)) {
										String url2 = new UrlBuilder().append("pois").toString();
										List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
										params.add(new BasicNameValuePair("poi_id", poiId));
										params.add(new BasicNameValuePair("pois", pois));
										JSONObject json = NetUtils.postJson(context, url2, token, params);
										
										if (json != null) {
											String key = "place_id";
											placeId = json.optString(key);
										}
									}
									
									if (!TextUtils.isEmpty(placeId)) {
										photoEntity.addPart("place_id", new StringBody(placeId, utf8));
									}
								}
							}
						}
						
						// add lat & long
						if (upload.latitude != 0.0d && !Double.isNaN(upload.latitude)) { 
							// A coordinate that is exactly 0.0 or NaN is left out of the request,
							// for example latitude 0.0 sends no "lat" part.
							photoEntity.addPart("lat", new StringBody(String.valueOf(upload.latitude), utf8));
						}
						
						if (upload.longitude != 0.0d && !Double.isNaN(upload.longitude)) {
							photoEntity.addPart("long", new StringBody(String.valueOf(upload.longitude), utf8));
						}
						
						// add name
						if (!TextUtils.isEmpty(upload.name)) {
							photoEntity.addPart("name", new StringBody(upload.name, utf8));
						}
						
						if (!TextUtils.isEmpty(upload.extra)) {
							photoEntity.addPart("extra", new StringBody(upload.extra, utf8));
						}
	
						// Posting permission is checked again after the request is built; if it is
						// now denied the upload counts as a failure through markRetry, unlike the
						// silent skip at the top.
						if (!NetUtils.isPostPhotoAllowed(context)) {
							markRetry(upload, resolver, post);
						} else {
							String path = ImageUtils.getPostingPhotoPath(context);
	
							// Posting happens only when no posting path is saved or it names
							// another file; if it already names this photo, nothing is sent and
							// the row is left as is.
							if (TextUtils.isEmpty(path) || !upload.fullPath.equals(path)) {
								ImageUtils.savePostingPhotoPath(context, upload.fullPath);
	
								ContentValues values = new ContentValues();
								// Status 1 marks the row as posting; StopTask later moves any such
								// rows to status 2.
								values.put("post_status", 1);
								values.put("updated_at", System.currentTimeMillis());
								PhotoPostQueue.updateByMd5(resolver, upload.md5, values);
			
								synchronized (uploads) {
									// Registered before the blocking post so findUploader and
									// notifyProgress see the request while it is being sent.
									uploads.put(upload.md5, request);
								}
								
								// Blocks until the server responds; a null result or a response
								// with an "error" key is handled by markRetry.
								JSONObject json = NetUtils.postMultipart(context, url, oauthToken, photoEntity);
								
								if (null == json || json.has("error")) {
									markRetry(upload, resolver, post);
								} else {
									// [start] on Post photo completed.
									PhotoUploadManager.notifyCompleted(upload.md5);
	
									String key = "id";
									String photoId = json.optString(key);
			
									key = "picture";
									String picture = json.optString(key);
			
		
									ContentValues values2 = new ContentValues();
									// Status 4 marks completion and stores the server's photo id
									// and picture URL on the row.
									values2.put("post_status", 4);
									values2.put("photo_id", photoId);
									values2.put("picture", picture);
			
									PhotoPostQueue.updateByMd5(resolver, upload.md5, values2);
			
									// 本地缓存
									String full_path = upload.fullPath;
				
									ContentValues values3 = new ContentValues();
									values3.put("object_id", photoId);
				
									// 只缓存full_path和picture
									values3.put("full_path", full_path);
									values3.put("picture", picture);
				
									// The cache row links the server object id to the local file
									// path and the picture URL.
									resolver.insert(PicCache.CONTENT_URI, values3);
									
									synchronized (uploads) {
										uploads.remove(upload.md5);
									}
									
									// 音频上传出错不影响组图流程
									if (!TextUtils.isEmpty(upload.spxFilePath)) {
										// The result of uploadAudio is ignored, so an audio
										// failure never changes the photo's completed status.
										uploadAudio(photoId, upload, resolver, context);
									}
			
									// post状态目录中有多少条completed，汇总一起做一次通告
									String arg0 = UserPrefs.getUserId(context);
									if (!TextUtils.isEmpty(arg0)) {
										StringBuilder arg1 = new StringBuilder()
											.append("user_id").append(" = ").append(arg0)
											.append(" AND ")
											.append("post_status").append(" = ").append(4);
										Cursor cursor = null;
										int num = 0;
										try {
											cursor = resolver.query(PhotoPostQueue.CONTENT_URI, null, arg1.toString(), null, null);
											num = cursor.getCount();
										} finally {
											if (cursor != null) {
												cursor.close();
											}
										}
			
										if (num > 0) {
											String title = context.getString(R.string.post_photo_content_title);
											String text = context.getString(R.string.post_photo_succeed_content_text_template, num);
			
											Notification notification = buildNotification(context, title, text, NotifyState.Succeed);
											NotificationManager notificationManager = (NotificationManager) context
													.getSystemService(Context.NOTIFICATION_SERVICE);
											notificationManager.notify(4, notification);
			
											// Clearing the saved path lets the next photo pass the
											// path check above.
											ImageUtils.clearPostingPhotoPath(context);
			
											String snsPhotoId = null;
											String snsPictureUrl = null;
											if (json != null) {
												key = "id";
												// These values repeat the photo id and picture URL
												// read from the same response earlier.
												snsPhotoId = json.optString(key);
				
												key = "picture";
												snsPictureUrl = json.optString(key);
											}
											Location location = new Location("constructed_location_provider");
											location.setLatitude(upload.latitude);
											location.setLongitude(upload.longitude);
											location.setAccuracy(upload.accuracy);
											
											// 查询sns待发送的队列，取决于是否转播
											String def = upload.name;
											Cursor snsCursor = SnsPostQueue.queryByMd5(resolver, upload.md5);
											// sns_switch_flag stays 0 when no SnsPostQueue row
											// exists for this md5; only a non-zero flag forwards
											// the photo, and the row is deleted either way.
											int snsSwitchFlag = 0;
											try {
												if (ImageUtils.hasFirstRow(snsCursor)) {
													//获取要发送到的sns信息
													int snsColIndex = snsCursor.getColumnIndexOrThrow("sns_switch_flag");
													snsSwitchFlag = snsCursor.getInt(snsColIndex);
												}
											} finally {
												if (snsCursor != null && !snsCursor.isClosed()) {
													snsCursor.close();
												}
											}
											
											if (snsSwitchFlag != 0) {
												SnsAccountHelper.forwardToBoundSns(context, arg0, snsSwitchFlag, upload.fullPath, def, snsPhotoId, snsPictureUrl);
											}
											SnsPostQueue.deleteByMd5(resolver, upload.md5);
										}
			
									}
									// [end] on Post photo completed.
								}
							}
						}
						
					} else {
						// Reached when the file is gone or its content no longer matches the md5,
						// so the photo is dropped from the queue rather than retried.
						resolver.delete(Uri.withAppendedPath(PhotoPostQueue.MD5_URI, upload.md5), null, null);
					}
				}
				
			} catch (IllegalCharsetNameException ex) {
				markRetry(upload, resolver, post);
			} catch (UnsupportedCharsetException ex) {
				markRetry(upload, resolver, post);
			} catch (UnsupportedEncodingException ex) {
				markRetry(upload, resolver, post);
			} catch (NetUtils.NetworkException ex) {
				markRetry(upload, resolver, post);
			}
			
		} finally {
			// Runs on every exit, including the early returns, so the md5 is never left in the
			// in-flight map by this task.
			synchronized (uploads) {
				uploads.remove(upload.md5);
			}
		}
		
		}
		
		/**
		 * Posts name, address and coordinates to the "places" endpoint and returns the response's
		 * "id"; a missing user id or token, a response without "id", or a network error all yield
		 * null.
		 */
		private static String findPlaceId(PhotoPostItem upload, Context context) {
			
			String placeId = null;
			
			String userId = UserPrefs.getUserId(context);
			String oauthToken = ImageUtils.getOauthToken(context);
			if (null == upload || TextUtils.isEmpty(oauthToken) || TextUtils.isEmpty(userId)) {
				return placeId;
			}
			
			try {
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("name", upload.placeName));
				params.add(new BasicNameValuePair("address", upload.address));
										
				double longitude = upload.longitude;
				double latitude = upload.latitude;
				float accuracy = upload.accuracy;
						
				params.add(new BasicNameValuePair("long", Double.toString(longitude)));
				params.add(new BasicNameValuePair("lat", Double.toString(latitude)));
				
				//当accuracy 等于Float.MAX_VALUE、<= 0，不传递loc_accuracy到服务器
				if (accuracy != Float.MAX_VALUE && accuracy > 0) {
					params.add(new BasicNameValuePair("loc_accuracy", Float.toString(accuracy)));
				}
				
				String url = new UrlBuilder().append("places").toString();
				JSONObject json = NetUtils.postJson(context, url, oauthToken, params);
				
				String key = "id";
				if (json != null && json.has(key)) {
					placeId = json.optString(key);
				}
			} catch (NetUtils.NetworkException e) {
				e.printStackTrace();
			}
			
			return placeId;
		}
		
		/**
		 * Returns true only when the server answer has both "id" and "audio" and an AudioCache row
		 * is written; other outcomes except a missing file queue the audio in AudioPostQueue.
		 */
		private static boolean uploadAudio(String photoId, PhotoPostItem upload,
				ContentResolver cr, Context context) {

			boolean hasUploaded = false;

			// 上传音频
			if (!TextUtils.isEmpty(upload.spxFilePath)) {
				File f = new File(upload.spxFilePath);
				try {
					// A missing audio file is neither uploaded nor queued, and the method returns
					// false.
					if (f.exists()) {
						String url = new UrlBuilder()
								.append("audioes")
								.toString();
	
						List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
						params.add(new BasicNameValuePair("object_id", photoId));
						params.add(new BasicNameValuePair("object_type",
								"photo"));
	
						JSONObject json = NetUtils.postAudio(context, url,
								UserPrefs.getOauthToken(context), f, params);
	
						String key = "id";
						// The audio id comes from "id" and its URL from "audio"; a response
						// lacking either key is queued for a later attempt instead.
						if (null != json && json.has(key)) {
	
							key = "audio";
							if (json.has(key)) {
								// 取到audio_id
								String audioId = json.optString("id");
	
								// 取到url
								key = "audio";
								String audioUrl = json.optString(key);
	
								// 上传成功存入数据库
								ContentValues values3 = new ContentValues();
								values3.put("object_id",
										audioId);
								values3.put("url", audioUrl);
								values3.put(
										"pcm_file_path",
										upload.pcmFilePath);
								values3.put(
										"spx_file_path",
										upload.spxFilePath);
	
								cr.insert(AudioCache.CONTENT_URI, values3);
	
								hasUploaded = true;
							} else {
								insertAudioRecord(photoId, upload, cr, context, f);
							}
						} else {
							insertAudioRecord(photoId, upload, cr, context, f);
						}
					}
				} catch (NetUtils.NetworkException ex) {
					// A network error queues the audio record so it can be sent later.
					insertAudioRecord(photoId, upload, cr, context, f);
				}
			}

			return hasUploaded;
		}
				
		/**
		 * Queues an audio upload against the server photo id with a retry count of 0 and returns
		 * the inserted row's Uri.
		 */
		private static Uri insertAudioRecord(String photoId, PhotoPostItem upload, ContentResolver cr, Context context, File f) {
			ContentValues values = new ContentValues();
			values.put("photo_id", photoId);
			values.put("audio_spx_file",
					upload.spxFilePath);
			values.put("audio_spx_file_md5",
					ImageUtils.getFileMd5(f));
			values.put("audio_pcm_file",
					upload.pcmFilePath);
			// created_at is stored in seconds, unlike the millisecond updated_at values elsewhere;
			// 5000 ms gives 5.
			values.put("created_at",
					System.currentTimeMillis() / 1000);
			values.put("retry_count", 0);
			values.put("user_id",
					UserPrefs.getUserId(context));
	
			return cr
					.insert(AudioPostQueue.CONTENT_URI,
							values);
		}
		
		// 出错时针对上传失败重试次数进行计数
		private static void markRetry(PhotoPostItem upload, ContentResolver cr, PhotoUploadManager post) {
			// The handler is told of the failure before the row is counted and updated.
			PhotoUploadManager.notifyFailed(upload.md5);

			String md5 = upload.md5;
			Cursor cursor = null;
			int retryCount = 0;
			Context context = post.context;
			try {
				cursor = PhotoPostQueue.queryByMd5(cr, md5);
				// The stored count is raised only when the row exists; a stored 0 becomes 1, which
				// allows an immediate re-enqueue below, while a stored 1 becomes 2 and the photo
				// waits.
				if (cursor.moveToFirst()) {
					retryCount = cursor.getInt(cursor
							.getColumnIndex("retry_count"));
					++retryCount;
				}
			} finally {
				if (null != cursor && !cursor.isClosed()) {
					cursor.close();
				}
			}
			
			ContentValues values = new ContentValues();
			values.put("post_status",
					3);
			values.put("retry_count", retryCount);
			PhotoPostQueue.updateByMd5(cr, md5, values);
			
			// Removing the md5 here lets the enqueue below pass its in-flight check.
			synchronized (uploads) {
				uploads.remove(upload.md5);
			}

			String userId = UserPrefs.getUserId(context);
			if (!TextUtils.isEmpty(userId)) {
				// 检查队列中是否有失败的照片，用notify给出提示
				StringBuilder selection = new StringBuilder()
						.append("user_id").append(" = ").append(userId)
						.append(" AND ")
						.append("post_status").append(" = ").append(3);
				int num = 0;
				try {
					// The notification reports how many of this user's photos are in status 3, not
					// just this one.
					cursor = cr.query(PhotoPostQueue.CONTENT_URI, null, selection.toString(), null, null);
					num = cursor.getCount();
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				if (num > 0) {
					// 组图上传失败的状态栏通知
					String title = context.getString(R.string.post_photo_content_title);
					String text = context.getString(R.string.post_photo_failed_content_text_template, num);
					Notification notification = buildNotification(context, title, text, NotifyState.Failed);
					NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.notify(4, notification);
					
					// The failed photo is queued again right away only on Wi-Fi and only after its
					// first failure. Otherwise it waits in the database as status 3.
					if (NetUtils.isWifiConnected(context) && retryCount == 1) {
						// enqueue runs on the worker thread here, so the retry task joins the back
						// of the queue behind any waiting uploads.
						post.enqueue(upload);
					}
					
					// Clearing the saved path keeps a later task for this same photo from being
					// skipped by the path check in run; it happens only when a user id exists and
					// failed rows were found.
					ImageUtils.clearPostingPhotoPath(context);
				}
			}
		}
	
	    /**
	     * Both states produce the same auto-cancelling notification that opens
	     * PostPhotoQueueAcitvity as single-top; only the ticker text differs.
	     */
	    private static Notification buildNotification(Context context, String title, String text, NotifyState type) {
	    	Notification notification = null;
    		switch (type) {
    		case Succeed: {
    	        String tickerText = context.getString(R.string.post_photo_succeed_ticker_text);
    	        long when = System.currentTimeMillis();
    	        notification = new Notification(R.drawable.notification_icon_upload, tickerText, when);
    	        notification.flags |= Notification.FLAG_AUTO_CANCEL;
    	        notification.defaults = 65532;
    	        
    	        Intent intent = new Intent(context, PostPhotoQueueAcitvity.class);
    		    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    		    PendingIntent pendindIntent = PendingIntent.getActivity(context, 0, intent, 0);
    		    notification.setLatestEventInfo(context, title, text, pendindIntent);
    		} break;
    		
    		case Failed: {
    	        String tickerText = context.getString(R.string.post_photo_failed_ticker_text);
    	        long when = System.currentTimeMillis();
    	        notification = new Notification(R.drawable.notification_icon_upload, tickerText, when);
    	        notification.flags |= Notification.FLAG_AUTO_CANCEL;
    	        notification.defaults = 65532;
    	        
    	        Intent intent = new Intent(context, PostPhotoQueueAcitvity.class);
    		    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    		    PendingIntent pendindIntent = PendingIntent.getActivity(context, 0, intent, 0);
    		    notification.setLatestEventInfo(context, title, text, pendindIntent);
    		} break;
    		
    		default:
    			break;
    		}
    		return notification;
	    }
	    
	}
	
	/**
	 * PhotoUploadManager构造函数。
	 * @param context 应用程序上下文。
	 */
	public PhotoUploadManager(Context context) {
		// The worker thread is not created until start() is called.
		this.context = context;
		this.queue = new BlockingTaskQueue<PhotoUploadManager.QueuedTask>();
	}
	
	/**
	 * 启动工作线程。
	 */
	public final void start() {
		// Each call creates and starts a new worker on the same queue.
		this.worker = new UploadWorker(queue, this);
		this.worker.start();
	}
	
	/**
	 * 停止工作线程。
	 */
	public final void stop() {
		// Before start() there is no worker, and stop() does nothing.
		if (this.worker != null) {
			this.worker.shutdown();
		}
	}
	
	/**
	 * 将发送请求提交到队列中。
	 * @param upload 照片信息。
	 */
	public final void enqueue(PhotoPostItem upload) {
		// A null item is ignored; only the in-flight map is checked, so an md5 already waiting in
		// the queue is not detected here.
		if (upload != null) {
			synchronized(uploads) {
				try {
					UploadTask task = new UploadTask(upload);
					/** 正在上传的列表中不存在的才添加 */
					if (uploads.get(upload.md5) == null) {
						// If the put is interrupted, the item is dropped and the interruption is
						// only logged.
						queue.put(task);
					}
				} catch (InterruptedException ex) {
					Logger.logError("uploadImageInBackground() interrupted!");
				}
			}
		}
	}
	
	/**
	 * 将发送请求从队列中取消。
	 * @param upload 照片信息。
	 */
	public final void dequeue(Context context, PhotoPostItem upload) {
		if (upload != null) {
			synchronized(uploads) {
				// 遍历等待发送的列表
				QueuedTask t = null;
				// Scans the waiting tasks for the first UploadTask with the same md5; t is set
				// back to null at the end of each non-matching pass, so after the loop it is
				// non-null only when a match was found.
				for (Iterator<QueuedTask> it = queue.iterator(); it.hasNext();) {
					t = it.next();
					if (t != null && t instanceof UploadTask) {
						UploadTask _t = (UploadTask)t;
						PhotoPostItem _task = _t.getUpload();
						// 找到这条上传并终止
						if (_task != null && upload.md5.equals(_task.md5)) {
							break;
						}
					}
					t = null;
				}
				if (t != null) {
					// Only that first matching task is removed from the queue.
					queue.remove(t);
				}
				
				// 从正在上传的列表中移除此上传
				uploads.remove(upload.md5);
				
				// The row is deleted even if the photo is being posted right now; a task already
				// running on the worker is not stopped, only its map entry goes away.
				PhotoPostQueue.deleteByMd5(context.getContentResolver(), upload.md5);
			}
		}
	} 
	
	/**
	 * Returns the request for a photo currently being posted, or null for a null item or a photo
	 * that is not in flight.
	 */
	public static final UploadRequest findUploader(PhotoPostItem item) {
		UploadRequest r = null;
		synchronized(uploads) {
			if (item != null && uploads != null) {
				r = uploads.get(item.md5);
			}
		}
		return r;
	}
	
	public static final void clearUploads() {
		synchronized(uploads) {
			uploads.clear();
		}
	}
	
	/**
	 * One handler serves every manager, and each call replaces the previous one; passing null
	 * turns off all progress, completion and failure messages.
	 */
	public static final void setHandler(Handler handler) {
		PhotoUploadManager.handler = handler;
	}
	
	/**
	 * Sends the percentage sent for an in-flight md5, for example 512 of 2048 bytes gives
	 * (512/2048)*100 = 25; no message is sent when the md5 is not in flight.
	 */
	public static final void notifyProgress(final String md5, long progress) {
		Handler h = handler;
		if (null == h) {
			return;
		}
		
		Message msg = Message.obtain(
				h, 
				462438255);
		
		final UploadRequest uploader = uploads.get(md5);
		if (uploader != null) {
			// Float division means a zero content length gives 0 for zero progress and
			// Integer.MAX_VALUE for any positive progress, because of how NaN and Infinity cast to
			// int.
			int val = (int)(((float)progress / (float)uploader.entity.getContentLength()) * 100);
			msg.arg1 = val;
			msg.obj = md5;
			h.sendMessage(msg);
		}
	}
	
	/**
	 * Sends the md5 as the message object so the handler can tell which photo finished.
	 */
	public static final void notifyCompleted(final String md5) {
		Handler h = handler;
		if (null == h) {
			return;
		}
		
		Message msg = Message.obtain(
				h, 
				552834264);
		msg.obj = md5;
		
		h.sendMessage(msg);
	}
	
	/**
	 * Sends the md5 of the failed photo; markRetry calls it before updating the row.
	 */
	public static final void notifyFailed(final String md5) {
		Handler h = handler;
		if (null == h) {
			return;
		}
		
		Message msg = Message.obtain(
				h, 
				90396009);
		msg.obj = md5;
		
		h.sendMessage(msg);
	}

}
