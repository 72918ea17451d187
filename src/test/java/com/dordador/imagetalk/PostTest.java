/*
 * Tests for posting photos and for the upload queue, run against the server from TestEnv with
 * Robolectric standing in for the device. postPhoto drives PostPhotoActivity through caption,
 * place chooser and album chooser, which stores a row in the PhotoPostQueue provider and asks for
 * PostPhotoService. Robolectric only records service starts, so startedService pulls the recorded
 * intent by action and runStartedService builds and runs the service, letting each test decide
 * when an upload happens. Queue rows are then read back by caption through status, and album
 * contents through the server's API. The network type set with setNetwork and the post_photo_in_*
 * preferences decide whether the service uploads.
 */
package com.dordador.imagetalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.location.Location;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dordador.imagetalk.model.LocalImage;
import com.dordador.imagetalk.providers.ImageTalkContract.PhotoPostQueue;
import com.dordador.imagetalk.service.PostPhotoService;
import com.dordador.util.ActivityLauncher;
import com.dordador.util.AppConfig;
import com.dordador.util.NetUtils;
import com.dordador.util.UserPrefs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/** Posting a cropped photo (J10) and the upload queue with its network policy (J11). */
@RunWith(RobolectricTestRunner.class)
public class PostTest {
	private Application app;
	private String token;
	private String uid;

	/** The system media store, which Robolectric lacks: one row per image file, as CropImageActivity inserts it. */
	public static final class MediaStoreStandIn extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider itself; each test sets it before opening
		 * an activity that queries the media URI.
		 */
		static File image;

		@Override public boolean onCreate() { return true; }
		/**
		 * Ignores projection, selection and sort, and always returns one row. The coordinates in
		 * that row are the photo's own position.
		 */
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATE_TAKEN,
					MediaStore.Images.Media.LONGITUDE, MediaStore.Images.Media.LATITUDE, MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { 1355400000000L, 116.39, 39.91, image.getPath() });
			return c;
		}
		/**
		 * Every URI opens the same file, read-only.
		 */
		@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
		}
		@Override public String getType(Uri uri) { return "image/jpeg"; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void setUp() throws Exception {
		// Set in setUp rather than at construction, before TestEnv prepares the server.
		app = RuntimeEnvironment.getApplication();
		TestEnv.server();
		String email = "poster" + System.nanoTime() + "@example.com";
		JSONObject t = TestEnv.newUser(email, "拍客");
		TestEnv.signIn(t, email);
		token = t.getString("access_token");
		uid = t.getString("user_id");
		// Marks the app as active, which a newly opened home screen otherwise sets after a delay,
		// without opening that screen.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("app_active", true).commit();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
		// Tests start on a mobile connection; the Wi-Fi-only test depends on that.
		setNetwork(ConnectivityManager.TYPE_MOBILE);
	}

	/** Lets this test's background work end before the next test's set-up (TestEnv.settle). */
	@After
	public void settle() {
		TestEnv.settle();
	}

	private void setNetwork(int type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected network of the given type with subtype 0, reported as available.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
				true, NetworkInfo.State.CONNECTED));
	}

	/** Opens PostPhotoActivity on a cropped image as CropImageActivity does; sets caption, place and album; confirms. */
	private Activity postPhoto(String caption, String place, String album) throws Exception {
		// The file name comes from the caption's hash, so each caption gets its own file. Only the
		// bytes written here reach the upload.
		File image = new File(app.getCacheDir(), caption.hashCode() + ".jpg");
		try (FileOutputStream out = new FileOutputStream(image)) {
			out.write(("JFIF " + caption).getBytes("UTF-8"));
		}
		MediaStoreStandIn.image = image;
		Intent intent = new Intent(app, PostPhotoActivity.class);
		// Math.abs keeps the id positive: a hash of -5 gives the file -5.jpg and media id 5.
		intent.setData(Uri.parse("content://media/external/images/media/" + Math.abs(caption.hashCode())));
		intent.putExtra("croped_original_image", new LocalImage(image.getPath(), Uri.fromFile(image)));
		// The activity reads the cropped image from the croped_original_image extra and its
		// metadata from the URI's provider row.
		Activity activity = Robolectric.buildActivity(PostPhotoActivity.class, intent).setup().get();

		// The caption box is opened, filled and confirmed before the place and album are picked.
		activity.findViewById(R.id.post_photo_comment).performClick();
		((EditText) activity.findViewById(R.id.post_photo_talk)).setText(caption);
		activity.findViewById(R.id.post_photo_comments_done).performClick();

		// Each chooser is started for a result, and choose consumes the next such start, so the
		// place must be handled before the album.
		if (place != null) {
			activity.findViewById(R.id.post_photo_poi_layout).performClick();
			choose(activity, PlaceChooserActivity.class, R.id.place_chooser_place_list, R.id.place_item_name, place,
					R.id.place_chooser_ok);
		}
		if (album != null) {
			activity.findViewById(R.id.post_photo_album_layout).performClick();
			choose(activity, AlbumChooserActivity.class, R.id.album_chooser_list, R.id.album_chooser_list_item_name, album,
					R.id.album_chooser_ok);
		}
		// Confirming queues the photo and records a start of PostPhotoService, which the test runs
		// later.
		activity.findViewById(R.id.post_photo_next).performClick();
		return activity;
	}

	/** Index of the first row showing exactly this text in the view with this id, or -1. */
	private static int rowShowing(ListView list, int id, String text) {
		// Builds each row through the adapter and returns -1 while no adapter is set, so the
		// method can be polled.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView view = row == null ? null : (TextView) row.findViewById(id);
			if (view != null && text.equals(view.getText().toString())) {
				return i;
			}
		}
		return -1;
	}

	/** Picks the row showing the text in a chooser started for a result, confirms, and hands the result back. */
	private static void choose(Activity caller, Class<? extends Activity> chooserType, int listId, int textId,
			String text, int okId) {
		ShadowActivity.IntentForResult forResult = shadowOf(caller).getNextStartedActivityForResult();
		// The chooser is built from the recorded intent, so it receives the same extras the caller
		// sent.
		Activity chooser = Robolectric.buildActivity(chooserType, forResult.intent).setup().get();
		ListView list = (ListView) chooser.findViewById(listId);
		TestEnv.waitFor(() -> rowShowing(list, textId, text) >= 0);
		int row = rowShowing(list, textId, text);
		// Position and id are both the row index, so the chooser's item listener sees a normal
		// click on that row.
		list.performItemClick(null, row, row);
		chooser.findViewById(okId).performClick();
		// Delivers the chooser's result intent to the caller's onActivityResult with RESULT_OK.
		shadowOf(caller).receiveResult(forResult.intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
	}

	/** The next service start the app asked for with this action (others, like CheckAll, are passed over). */
	private Intent startedService(String action) {
		// Each step consumes a recorded start; starts with other actions are lost once passed
		// over.
		for (Intent next = shadowOf(app).getNextStartedService(); next != null; next = shadowOf(app).getNextStartedService()) {
			if (action.equals(next.getAction())) {
				return next;
			}
		}
		// Reached when the record runs out without a match.
		throw new AssertionError("not started: " + action);
	}

	/** The host's part: runs the upload service the app started (Robolectric only records it). */
	private ServiceController<PostPhotoService> runStartedService(Application app) {
		// startCommand with start id 1 runs the upload request in the recorded intent.
		return Robolectric.buildService(PostPhotoService.class, startedService("com.dordador.imagetalk.PostPhotoService"))
				.create().startCommand(0, 1);
	}

	private Cursor queueRow(String caption) {
		// Selects the queue row by its name column, which holds the caption.
		Cursor c = app.getContentResolver().query(PhotoPostQueue.CONTENT_URI, null, "name = ?",
				new String[] { caption }, null);
		// Fails the test when no row exists. The caller must close the cursor.
		assertTrue(c.moveToFirst());
		return c;
	}

	private int status(String caption) {
		Cursor c = queueRow(caption);
		int status = c.getInt(c.getColumnIndexOrThrow("post_status"));
		// Closed here so that polling in waitFor does not leave cursors open.
		c.close();
		return status;
	}

	private JSONArray albumPhotos(String albumId) throws Exception {
		// Lists the album's photos from the server, the check that an upload really arrived.
		return TestEnv.call("GET", uid + "/albums/" + albumId + "/photos", token).getJSONArray("data");
	}

	private String newAlbum(String name) throws Exception {
		return TestEnv.call("POST", uid + "/albums", token, "name", name).getString("id");
	}

	@Test
	public void croppedPhotoWithCaptionPlaceAndAlbumIsQueuedAndUploaded() throws Exception {
		// The album is created on the server first so the album chooser can list it.
		String albumId = newAlbum("旅行");
		// The saved location sits next to the place created below, about 30 metres away.
		Location here = new Location("gps");
		here.setLatitude(40.3590);
		here.setLongitude(116.0200);
		UserPrefs.saveLocation(app, here);
		TestEnv.call("POST", "places", token, "name", "八达岭长城", "lat", "40.3592", "long", "116.0198");
		postPhoto("长城上的日落", "八达岭长城", "旅行");

		Cursor row = queueRow("长城上的日落");
		// The album choice is stored in the queue row before any upload.
		assertEquals(albumId, row.getString(row.getColumnIndexOrThrow("album_id")));
		row.close();
		runStartedService(app);
		// Waits for post_status 4, after which the album holds exactly the photo posted.
		TestEnv.waitFor(() -> status("长城上的日落") == 4);

		JSONArray photos = albumPhotos(albumId);
		assertEquals(1, photos.length());
		assertEquals("长城上的日落", photos.getJSONObject(0).getString("name"));
		// The server records the chosen place on the photo.
		assertEquals("八达岭长城", photos.getJSONObject(0).getJSONObject("place").getString("name"));
	}

	@Test
	public void captionOverTheLimitIsRefused() throws Exception {
		File image = new File(app.getCacheDir(), "long.jpg");
		// An empty file: the caption check runs without any image content.
		new FileOutputStream(image).close();
		MediaStoreStandIn.image = image;
		Activity activity = Robolectric.buildActivity(PostPhotoActivity.class,
				new Intent(app, PostPhotoActivity.class).setData(Uri.parse("content://media/external/images/media/1")))
				.setup().get();
		EditText talk = (EditText) activity.findViewById(R.id.post_photo_talk);
		// 121 repeated characters, one over a limit of 120, so confirming the caption sets an
		// error on the field.
		talk.setText(new String(new char[121]).replace('\0', '字'));
		activity.findViewById(R.id.post_photo_comments_done).performClick();
		assertNotNull(talk.getError());
	}

	@Test
	public void failedUploadIsRetriedFromTheQueueAndAnotherDeleted() throws Exception {
		String albumId = newAlbum("失败重试");
		postPhoto("断网时的照片", null, "失败重试");
		// The server address is saved so it can be restored once the failure is recorded.
		String server = NetUtils.baseUrl;
		// Port 1 on the local machine, so every request fails to connect.
		NetUtils.baseUrl = "http://127.0.0.1:1";
		runStartedService(app);
		// The upload fails and its row reaches post_status 3. The address is then restored, so the
		// retry below goes to the real server.
		TestEnv.waitFor(() -> status("断网时的照片") == 3);
		NetUtils.baseUrl = server;
		postPhoto("不要了的照片", null, null);
		// This post's service start is consumed but never run, so its row stays queued for the
		// delete below.
		startedService("com.dordador.imagetalk.PostPhotoService");

		Activity queue = Robolectric.buildActivity(PostPhotoQueueAcitvity.class).setup().get();
		ListView list = (ListView) queue.findViewById(R.id.post_photo_queue_list);
		// Fills the ListView's children from the adapter, which layout would do on a device.
		shadowOf(list).populateItems();
		// Both queued photos are listed, the failed one first.
		assertEquals(2, list.getChildCount());
		View failed = list.getChildAt(0);
		assertEquals(View.VISIBLE, failed.findViewById(R.id.post_photo_queue_list_item_retry_layout).getVisibility());
		failed.findViewById(R.id.post_photo_queue_list_item_retry).performClick();
		// The retry button records a new start of the upload service, which is run here.
		runStartedService(app);
		TestEnv.waitFor(() -> status("断网时的照片") == 4);
		assertEquals(1, albumPhotos(albumId).length());

		final View other = list.getChildAt(1);
		// Calls the context-menu handler directly, with menu info pointing at row 1 (the unsent
		// photo), as a long press on that row would.
		queue.onContextItemSelected(new RoboMenuItem(0) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(other, 1, 1);
			}
		});
		Intent delete = startedService("com.dordador.imagetalk.DeletePostPhotoService");
		// The delete action is handled by PostPhotoService itself; start id 2 follows the earlier
		// run's 1.
		Robolectric.buildService(PostPhotoService.class, delete).create().startCommand(0, 2);
		Cursor gone = app.getContentResolver().query(PhotoPostQueue.CONTENT_URI, null, "name = ?",
				new String[] { "不要了的照片" }, null);
		// No row under that caption remains after the delete.
		assertFalse(gone.moveToFirst());
		gone.close();
	}

	@Test
	public void wifiOnlyPolicyHoldsTheQueueOnMobileUntilWifiComes() throws Exception {
		// Forbids uploads on 2G and 3G, so a mobile connection holds the queue.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("post_photo_in_2g", false)
				.putBoolean("post_photo_in_3g", false).commit();
		String albumId = newAlbum("只用无线");
		postPhoto("等无线网的照片", null, "只用无线");
		ServiceController<PostPhotoService> held = runStartedService(app);
		// There is no state to wait on here, so a short sleep gives the worker time to see the
		// mobile network and skip the upload.
		Thread.sleep(500); // the upload worker has taken the request and let it be
		// post_status 2 while held, with nothing reaching the album.
		assertEquals(2, status("等无线网的照片"));
		assertEquals(0, albumPhotos(albumId).length());
		held.destroy(); // as when the connection drops: the worker stops before anything still queued

		setNetwork(ConnectivityManager.TYPE_WIFI);
		// The receiver is invoked directly with a connectivity broadcast; Robolectric would not
		// send one when setNetwork changes the shadow.
		new com.dordador.imagetalk.receivers.ConnectivityChangedReceiver().onReceive(app,
				new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The receiver reacts to Wi-Fi by starting the queue manager, which in turn must start
		// PostPhotoService.
		Intent manage = startedService("com.dordador.imagetalk.PostPhotoQueueManageService");
		Robolectric.buildService(com.dordador.imagetalk.service.PostPhotoQueueManageService.class, manage).create()
				.startCommand(0, 2);
		// Peeking leaves the start recorded for runStartedService to consume.
		TestEnv.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		runStartedService(app);
		TestEnv.waitFor(() -> status("等无线网的照片") == 4);
		assertEquals(1, albumPhotos(albumId).length());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // a real JPEG, so that its EXIF can be written
	public void builtInCameraTakesAPictureThatReachesPostPhotoActivity() throws Exception {
		// Makes StatFs report 10000 blocks for external storage instead of an empty result.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, 10000, 10000);
		// The saved location is what the camera writes into the JPEG's EXIF, checked at the end.
		Location rio = new Location("network");
		rio.setLatitude(-22.95);
		rio.setLongitude(-43.21);
		UserPrefs.saveLocation(app, rio);
		Activity home = Robolectric.buildActivity(Activity.class).setup().get();
		// Starts the built-in camera activity, recorded on home.
		ActivityLauncher.launchCamera(home); // no default camera app chosen: the built-in one
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, shadowOf(home).getNextStartedActivity())
				.setup().get();
		// The preview starts after setup, on a camera opened by the activity.
		TestEnv.waitFor(() -> camera.camera != null && shadowOf(camera.camera).isPreviewing());

		View mask = camera.findViewById(R.id.camera_mask_frame);
		Canvas canvas = new Canvas(Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888));
		canvas.save(); // the mask restores once more than it saves: its accelerated window (target 19) lets that pass
		// The mask is drawn before shutterRect is read, so the touches below aim at the bounds
		// that drawing used.
		mask.draw(canvas);
		Rect shutter = ReflectionHelpers.getField(mask, "shutterRect");
		// A press and release at the shutter's centre, 9 ms apart, make a tap that takes the
		// picture.
		mask.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, shutter.centerX(), shutter.centerY(), 0));
		mask.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, shutter.centerX(), shutter.centerY(), 0));
		// The camera hardware's part: Robolectric's camera records the JPEG callback; it gets the captured frame.
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		// The JPEG callback the activity passed to takePicture, read from the shadow camera's
		// field so the test can deliver a frame.
		Camera.PictureCallback jpegCallback = ReflectionHelpers.getField(camera.camera, "mJpegCallback");
		// An 800x600 frame compressed at quality 90, handed over as the captured picture.
		jpegCallback.onPictureTaken(jpeg.toByteArray(), camera.camera);

		TestEnv.waitFor(() -> shadowOf(camera).peekNextStartedActivity() != null);
		Intent post = shadowOf(camera).getNextStartedActivity();
		assertEquals(PostPhotoActivity.class.getName(), post.getComponent().getClassName());
		// The saved shot is named with the user id and an underscore at the front; exactly one is
		// expected in the cache directory.
		File[] shots = new File(AppConfig.cacheDirectory).listFiles((dir, name) -> name.startsWith(uid + "_"));
		assertEquals(1, shots.length);
		assertTrue(shots[0].length() > 0);
		float[] position = new float[2];
		assertTrue(new ExifInterface(shots[0].getPath()).getLatLong(position));
		// The EXIF position matches the saved location to within 0.001 degrees, allowing for
		// rounding in EXIF's storage.
		assertEquals(-22.95, position[0], 0.001);
		assertEquals(-43.21, position[1], 0.001);
	}
}
