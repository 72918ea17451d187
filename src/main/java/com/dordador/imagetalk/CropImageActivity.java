/*
 * Lets the user crop and rotate an image received as a file or content URI, then hands the crop on
 * in one of three modes chosen by intent extras. onCreate reads the rotation, location and capture
 * time from EXIF or the media store, and decodes a downsampled bitmap. It rejects images whose
 * size cannot be read or whose short side ends up under 240 pixels. onResume gives the bitmap and
 * the current rotation to the crop view. The save button either registers the crop in the media
 * store and opens the post screen, uploads it as the user's cover on a worker thread, or returns
 * its path as the activity result.
 */
package com.dordador.imagetalk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dordador.imagetalk.model.LocalImage;
import com.dordador.imagetalk.view.CropImageView;
import com.dordador.imagetalk.view.RotatableBitmap;
import com.dordador.util.AppConfig;
import com.dordador.util.ActivityLauncher;
import com.dordador.util.FileCache;
import com.dordador.util.ImageFileUtils;
import com.dordador.util.ImageLoader;
import com.dordador.util.ImageUtils;
import com.dordador.util.NetUtils;
import com.dordador.util.TimeParser;
import com.dordador.util.ToastUtils;
import com.dordador.util.UrlBuilder;
import com.dordador.util.UserPrefs;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class CropImageActivity extends Activity {
	private Uri sourceUri;
	/**
	 * Boxed so that null means no location is known; save checks for null, NaN and infinity before
	 * using either coordinate.
	 */
	private Double longitude;
	private Double latitude;
	private Long dateTaken;
	private Bitmap bitmap;
	/**
	 * Degrees taken from EXIF or the media store, then raised by 90 on each rotate press with no
	 * wrap to 360.
	 */
	private int rotation;
	private CropImageView cropView;
	private TextView backButton;

	// 是否直接从相机拍摄中进来
	private boolean fromCamera = false;
	/**
	 * Started in onStart, stopped in onStop, and its cache is cleared on start and on every decode
	 * failure.
	 */
	private ImageLoader imageLoader;
	private boolean cropForPostPhoto = false;
	/**
	 * Local path of the source image; it stays null for the shared-album stream case and is passed
	 * to PostPhotoActivity inside a LocalImage.
	 */
	private String filePath = null;

	// 裁剪封面从拼图页面中启动
	private boolean cropForCoverFromPintu = false;
	private String cachedPath = null;
	private String uploadedPath = null; // 已经上传图片文件的路径

	private ProgressDialog progressDialog;
	/**
	 * Written by the upload thread and read by onClick on the UI thread, so save presses are
	 * ignored while an upload is in flight.
	 */
	private boolean uploading = false; // 图片是否在上传过程中

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final ContentResolver resolver = getContentResolver();

		String userId = UserPrefs.getUserId(this);
		String oauthToken = UserPrefs.getOauthToken(this);
		// Without a user id or token, the user is sent to the splash screen flagged for re-login.
		// Only the post and cover modes need the account: sign-up crops its avatar before it has one.
		if ((TextUtils.isEmpty(userId)
				|| (TextUtils.isEmpty(oauthToken))) && (getIntent().getBooleanExtra("crop_for_post_photo", false)
				|| getIntent().getBooleanExtra("crop_for_cover_from_pintu", false))) {
			// finish() only marks the activity to close, so the rest of onCreate still runs after
			// this redirect.
			finish();
			startActivity(new Intent(this, SplashActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra(
							"relogin", true));
		}

		progressDialog = new ProgressDialog(CropImageActivity.this);
		progressDialog.setProgress(0);
		imageLoader = new ImageLoader();

		sourceUri = this.getIntent().getData();

		fromCamera = this.getIntent().getBooleanExtra("camera_crop", false);
		cropForPostPhoto = this.getIntent().getBooleanExtra(
				"crop_for_post_photo", false);
		cropForCoverFromPintu = this.getIntent().getBooleanExtra(
				"crop_for_cover_from_pintu", false);

		// Metadata reading and both decode passes share this try; any Exception or
		// OutOfMemoryError shows the format error, finishes and clears the loader cache.
		try {
			boolean isCanonicalize = false;
			// A URI without a scheme throws here and is handled by the catch below.
			if (sourceUri.getScheme().equalsIgnoreCase("file")) {
				this.filePath = Uri.decode(sourceUri.getEncodedPath());
				rotation = ImageFileUtils.readExifRotation(filePath);
				ExifInterface exif = new ExifInterface(this.filePath);

				float[] latLng = new float[2];
				// getLatLong leaves the array untouched when the GPS tags are missing, so latitude
				// and longitude become 0.0 rather than null.
				exif.getLatLong(latLng);
				latitude = Double.valueOf(latLng[0]);
				longitude = Double.valueOf(latLng[1]);
				// A missing or unparsable date is handled at save time, where a null or zero
				// dateTaken is replaced by the current time.
				dateTaken = TimeParser.parseDateTime(exif
						.getAttribute(ExifInterface.TAG_DATETIME));

			} else if (sourceUri.getScheme().equalsIgnoreCase("content")) {
				final Cursor mediaCursor = Media.query(resolver, sourceUri,
						null);

				// 谷歌共享相册的图片不读取文件路径, 直接从流中解码
				if (sourceUri
						.toString()
						.startsWith(
								"content://com.google.android.gallery3d.provider/picasa/item")) {
					isCanonicalize = true;

					if (ImageUtils.hasFirstRow(mediaCursor)) {
						// 读取旋转角度
						final int colOrientation = mediaCursor
								.getColumnIndexOrThrow(Media.ORIENTATION);
						this.rotation = mediaCursor.getInt(colOrientation);
					}
				} else {
					try {
						if (ImageUtils.hasFirstRow(mediaCursor)) {
							// 读取旋转角度
							final int colOrientation = mediaCursor
									.getColumnIndexOrThrow(Media.ORIENTATION);
							this.rotation = mediaCursor.getInt(colOrientation);

							final int colData = mediaCursor
									.getColumnIndexOrThrow(Media.DATA);
							// The DATA column is the filesystem path that the decode step below
							// reads.
							this.filePath = mediaCursor.getString(colData);
							final int colLatitude = mediaCursor
									.getColumnIndexOrThrow(Media.LATITUDE);
							this.latitude = mediaCursor.getDouble(colLatitude);

							final int colLongitude = mediaCursor
									.getColumnIndexOrThrow(Media.LONGITUDE);
							this.longitude = mediaCursor.getDouble(colLongitude);

							final int colTaken = mediaCursor
									.getColumnIndexOrThrow(Media.DATE_TAKEN);
							this.dateTaken = mediaCursor.getLong(colTaken);

							// 未取到旋转角度时自行读取EXIF
							if (this.rotation == 0) {
								// Falls back to the file's own EXIF when the media store reports
								// orientation 0.
								this.rotation = ImageFileUtils
										.readExifRotation(this.filePath);
							}
						}
					} finally {
						// Runs even when a column lookup throws, so the cursor is closed on every
						// path through this branch.
						if (mediaCursor != null && !mediaCursor.isClosed()) {
							mediaCursor.close();
						}
					}

				}
			}

			BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
			// The first pass reads only the header dimensions and allocates no pixels.
			decodeOptions.inJustDecodeBounds = true;
			// 获得图片的长宽
			int width = 0;
			int height = 0;
			if (isCanonicalize) {
				Rect padding = new Rect();
				// This stream is used up by the bounds pass, so the second decode below opens a
				// new stream from the resolver.
				BitmapFactory.decodeStream(
						resolver.openInputStream(sourceUri), padding,
						decodeOptions);
			} else {
				BitmapFactory.decodeFile(this.filePath, decodeOptions);
			}
			width = decodeOptions.outWidth;
			height = decodeOptions.outHeight;
			// Non-positive dimensions mean the header could not be read, so the activity finishes
			// with the format error.
			if (width <= 0 || height <= 0) {
				ToastUtils.showShort(this,
						getString(R.string.picture_format_error));
				this.finish();
			} else {
				// 找到原图短边和界面图之间的倍数
				float divide = (float) Math.min(width, height)
						/ Math.max(640, 640);

				// 缩放后短边过小时采样率减半
				int sampleSize = ImageUtils.nextPowerOfTwo((int) Math
						.floor(divide));
				// If the power of two times 640 is larger than the short side, it is halved. For
				// example, if 3 rounds up to 4, then 640*4 = 2560 > 2000, so the sample size
				// becomes 2 and the short side decodes to 1000 px.
				if (Math.max(640, 640)
						* sampleSize > Math.min(width, height)) {
					sampleSize = sampleSize / 2;
				}
				// A short side under 640 floors the ratio to 0, and halving can leave 0, so the
				// value is clamped to at least 1.
				sampleSize = sampleSize > 0 ? sampleSize : 1;

				decodeOptions.inJustDecodeBounds = false;
				decodeOptions.inSampleSize = sampleSize;

				ImageUtils.enableNativeAlloc(decodeOptions);

				if (isCanonicalize) {
					Rect padding = new Rect();
					this.bitmap = BitmapFactory.decodeStream(
							resolver.openInputStream(sourceUri), padding,
							decodeOptions);
				} else {
					this.bitmap = BitmapFactory.decodeFile(this.filePath,
							decodeOptions);
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
			ToastUtils.showShort(this,
					getString(R.string.picture_format_error));
			this.finish();
			imageLoader.clearCache();
		} catch (OutOfMemoryError e) {
			ToastUtils.showShort(this,
					getString(R.string.picture_format_error));
			this.finish();
			imageLoader.clearCache();
			e.printStackTrace();
		}

		// Images whose decoded short side is under 240 px are refused with a long toast.
		if (this.bitmap != null) {
			int width = this.bitmap.getWidth();
			int height = this.bitmap.getHeight();
			if (Math.min(width, height) < 240) {
				ToastUtils.showLong(this, this
						.getString(R.string.crop_image_width_height_error));
				this.finish();
			}
		}

		// The layout is set even on the failure paths above, because finish() does not leave
		// onCreate.
		setContentView(R.layout.crop_image);

		this.cropView = (CropImageView) findViewById(R.id.crop_image_img);
		this.backButton = (TextView) findViewById(R.id.crop_image_back);
		// The back button reads "retry" only for camera captures outside post mode; every other
		// case reads "cancel".
		if (this.fromCamera && !this.cropForPostPhoto) {
			backButton.setText(getResources().getString(R.string.retry));
		} else {
			backButton.setText(getResources().getString(R.string.cancel));
		}
	}

	// 上传成功后跳转到主页面
	protected final void finishAfterUpload() {
		// Called from the handler's success message once the cover upload has finished.
		ActivityLauncher.openMainScreen(CropImageActivity.this);
		finish();
	}

	public void onClick(final View view) {
		switch (view.getId()) {
		case R.id.crop_image_back:
			this.finish();
			break;
		case R.id.crop_image_rotate_right:
			// Rotation accumulates as 90, 180, 270, 360 and so on, and the raw value is passed to
			// RotatableBitmap.
			rotation += 90;
			final RotatableBitmap rotatedBitmap = new RotatableBitmap(this.bitmap,
					this.rotation);
			this.cropView.setImageRotateBitmapResetBase(rotatedBitmap, true);
			break;

		// Save branches on the mode flags read in onCreate: post photo first, then pintu cover,
		// otherwise the crop path is returned to the caller.
		case R.id.crop_image_save:
			if (cropForPostPhoto) {
				String cropPhotoPath = cropView.getCropBitmapFile();
				// An empty path from the crop view counts as a failed crop in all three modes.
				if (!TextUtils.isEmpty(cropPhotoPath)) {
					// 保存到相册
					try {
						final String title = ImageUtils
								.generateUniquePhotoName(this);
						final String displayPhotoName = new StringBuilder(
								title).append(".jpg").toString();
						final File fileCropped = new File(cropPhotoPath);
						final long size = fileCropped.length();

						// The 9 is only an initial size; at most nine keys are put, the last two
						// being latitude and longitude.
						final ContentValues values = new ContentValues(9);
						values.put(Images.ImageColumns.TITLE, title);
						values.put(Images.ImageColumns.DISPLAY_NAME,
								displayPhotoName);

						if (this.dateTaken == null || this.dateTaken == 0)
							this.dateTaken = System.currentTimeMillis();
						values.put(Images.ImageColumns.DATE_TAKEN,
								this.dateTaken);
						values.put(Images.ImageColumns.MIME_TYPE, "image/jpeg");
						values.put(Media.ORIENTATION, 0);
						values.put(Images.ImageColumns.DATA, cropPhotoPath);
						values.put(Images.ImageColumns.SIZE, size);

						// Location is stored, and EXIF edited, only when both coordinates are
						// non-null and finite.
						if (this.longitude != null
								&& !Double.isNaN(this.longitude.doubleValue())
								&& !Double.isInfinite(this.longitude
										.doubleValue())
								&& this.latitude != null
								&& !Double.isNaN(this.latitude.doubleValue())
								&& !Double.isInfinite(this.latitude
										.doubleValue())) {
							values.put(Images.ImageColumns.LATITUDE,
									this.latitude);
							values.put(Images.ImageColumns.LONGITUDE,
									this.longitude);

							// EXIF is edited on the file at pathNow, which is built from the app
							// directory and the new display name.
							String pathNow = AppConfig.huashuoDirectory + "/"
									+ displayPhotoName;

							// 全图片附上EXIF资讯
							ExifInterface editExif = null;
							try {
								editExif = new ExifInterface(pathNow );
								editExif.setAttribute(ExifInterface.TAG_MAKE,
										android.os.Build.MANUFACTURER);
								editExif.setAttribute(ExifInterface.TAG_MODEL,
										android.os.Build.MODEL);
								// Skips the 0,0 that a file without GPS tags produces.
								if (latitude != 0 && longitude != 0) {
									// 将经纬度直接写到 Exif
									int num1Lat = (int) Math.floor(Math.abs(latitude));
									int num2Lat = (int) Math
											.floor((Math.abs(latitude) - num1Lat) * 60);
									double num3Lat = (Math.abs(latitude) - ((double) num1Lat + (double) num2Lat / 60)) * 3600000;

									int num1Lon = (int) Math.floor(Math.abs(longitude));
									int num2Lon = (int) Math
											.floor((Math.abs(longitude) - num1Lon) * 60);
									double num3Lon = (Math.abs(longitude) - ((double) num1Lon + (double) num2Lon / 60)) * 3600000;

									editExif.setAttribute(
											ExifInterface.TAG_GPS_LATITUDE, num1Lat
													+ "/1," + num2Lat + "/1,"
													+ num3Lat + "/1000");
									editExif.setAttribute(
											ExifInterface.TAG_GPS_LONGITUDE,
											num1Lon + "/1," + num2Lon + "/1,"
													+ num3Lon + "/1000");

									// The parts above use absolute values, so the hemisphere goes
									// into the ref tags. Zero is excluded earlier, which means S
									// and W here mean negative values.
									if (latitude > 0) {
										editExif.setAttribute(
												ExifInterface.TAG_GPS_LATITUDE_REF,
												"N");
									} else {
										editExif.setAttribute(
												ExifInterface.TAG_GPS_LATITUDE_REF,
												"S");
									}
									if (longitude > 0) {
										editExif.setAttribute(
												ExifInterface.TAG_GPS_LONGITUDE_REF,
												"E");
									} else {
										editExif.setAttribute(
												ExifInterface.TAG_GPS_LONGITUDE_REF,
												"W");
									}
								}

								// saveAttributes rewrites the file; an IOException is only logged,
								// and the media store insert still goes ahead.
								editExif.saveAttributes();
							} catch (IOException e) {
								e.printStackTrace();
							}

						}

						// insert returns the new row's URI, or null when the media store refuses
						// the row.
						final Uri uri = this.getContentResolver().insert(
								Images.Media.EXTERNAL_CONTENT_URI, values);
						if (uri != null) {
							// PostPhotoActivity receives the cropped image as its data URI and the
							// original path and URI as an extra.
							LocalImage originImage = new LocalImage(filePath,
									sourceUri);
							Intent intent = new Intent(this,
									PostPhotoActivity.class);
							intent.setData(uri);
							intent.putExtra("croped_original_image",
									originImage);
							startActivity(intent);
						} else {
							ToastUtils.showShort(this,
									getString(R.string.crop_image_failed));
						}
					} catch (Exception e) {
						// Any failure while saving is only logged, and the activity still finishes
						// below.
						e.printStackTrace();
					}
				} else {
					ToastUtils.showShort(this,
							getString(R.string.crop_image_failed));
				}
				// Post mode always closes this screen, whether the save worked or not.
				this.finish();
			} else if (cropForCoverFromPintu) {
				String cropPhotoPath = cropView.getCropBitmapFile();
				if (!TextUtils.isEmpty(cropPhotoPath)) {
					if (!uploading) {
						// 上传功能
						final UploadTask uploadTask = new UploadTask(
								cropPhotoPath);
						// The upload runs on a plain thread, and its results come back to the UI
						// through handler messages.
						final Thread uploadThread = new Thread(uploadTask);
						uploadThread.start();
					}

				} else {
					ToastUtils.showShort(this,
							getString(R.string.crop_image_failed));
				}
			} else {
				String cropPhotoPath = cropView.getCropBitmapFile();
				if (!TextUtils.isEmpty(cropPhotoPath)) {
					Intent intent = new Intent();
					intent.putExtra("crop_img_file", cropPhotoPath);
					// The caller reads the cropped file's path from the "crop_img_file" extra.
					setResult(RESULT_OK, intent);
				} else {
					ToastUtils.showShort(this,
							getString(R.string.crop_image_failed));
				}
				this.finish();
			}
			break;
		}
	}

	/**
	 * Runnable for the cover upload. It sends message 10 first, then 20 on success, 30 when the
	 * response lacks a picture, or 0 on a network error.
	 */
	private final class UploadTask implements Runnable {
		private String path;

		public UploadTask(String path) {
			this.path = path;
		}

		public final void run() {
			// An empty path returns before any message is sent, so no dialog appears.
			if (TextUtils.isEmpty(path)) {
				return;
			}

			final Context context = CropImageActivity.this;

			try {
				CropImageActivity.this.handler.sendEmptyMessage(10);
				// The flag is raised only once the thread is running and is reset in the finally
				// block below.
				uploading = true;

				final String oauthToken = ImageUtils.getOauthToken(context);

				File file = new File(path);
				JSONObject json = NetUtils
						.postPictureNoDefaults(context, (new UrlBuilder()).appendPath(
								"me").appendPath("splash").toString(), oauthToken,
								file, null);
				// Success requires a "picture" key in the JSON; a null response or a missing key
				// sends message 30.
				if (json != null && json.has("picture")) {
					String pathOnServer = json.optString("picture");

					uploadedPath = path;
					if (!TextUtils.isEmpty(path)) {
						// Records the server path, keyed by its MD5, against the local cropped
						// file.
						ImageUtils.insertPicCacheRecord(context,
								ImageUtils.md5(pathOnServer), pathOnServer,
								path);
					}

					try {
						String userId = UserPrefs
								.getUserId(context);
						// Updates the "splash" field of the cached user JSON; when nothing is
						// cached for the user, nothing changes.
						JSONObject userObject = FileCache
								.getUserCache(userId);
						if (userObject != null) {
							userObject.put("splash", pathOnServer);

							FileCache.setUserCache(userId, userObject);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					CropImageActivity.this.handler.sendEmptyMessage(20);
				} else {
					CropImageActivity.this.handler.sendEmptyMessage(30);
				}
			} catch (NetUtils.NetworkException e) {
				CropImageActivity.this.handler.sendEmptyMessage(0);
			} finally {
				// Runs on every path, including the network error, so a later save press can start
				// another upload.
				uploading = false;
			}
		}
	}

	/**
	 * Created during field initialisation with the default constructor, so it binds to the looper
	 * of the thread that builds the activity. UploadTask posts all of its UI changes through it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			final Context context = CropImageActivity.this;
			switch (msg.what) {
			case 0: // 网络连接出错
				progressDialog.dismiss();
				ToastUtils.showShort(context,
						getString(R.string.network_connection_occured_error));
				break;
			case 10: // 准备上传图片
				progressDialog.setTitle(R.string.upload_personal_cover);
				progressDialog.setMessage(context
						.getString(R.string.uploading_personal_cover));
				progressDialog.show();
				break;
			case 20: // 上传成功
				// Opens the main screen and finishes this activity, then dismisses the dialog and
				// shows the success toast.
				finishAfterUpload();
				progressDialog.dismiss();
				ToastUtils.showShort(context,
						getString(R.string.upload_personal_cover_succeed));
				break;
			case 30: // 上传失败
				progressDialog.dismiss();
				ToastUtils.showShort(context,
						getString(R.string.upload_personal_cover_failed));
				break;
			}
		}
	};
	@Override
	protected void onStart() {
		super.onStart();
		this.imageLoader.start();
		// The loader cache is cleared each time the activity becomes visible.
		this.imageLoader.clearCache();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilds the crop view from the stored bitmap and rotation every time the activity
		// resumes, with resetBase set to true.
		if(this.bitmap != null){
			final RotatableBitmap rotatedBitmap = new RotatableBitmap(this.bitmap,this.rotation);
			this.cropView.setImageRotateBitmapResetBase(rotatedBitmap,true);
		}
	}
	@Override
	protected void onStop() {
		this.imageLoader.stop();
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The isRecycled check keeps recycle from being called twice on the same bitmap.
		if(this.bitmap != null && !this.bitmap.isRecycled()){
			this.bitmap.recycle();
		}
	}
}
