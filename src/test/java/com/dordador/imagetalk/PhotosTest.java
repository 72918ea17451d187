/*
 * Exercises the photo screens under Robolectric against the stub API server: the latest-photos
 * grid and its pager, photo details with comments and likes, deleting, saving to the gallery,
 * caption editing and abuse reports. setUp mounts a simulated SD card, signs in a new user and
 * uploads one photo through NetUtils.postPicture; most tests open that photo's details by id.
 * Menus are dialogs, driven by picking an entry by its label through ShadowAlertDialog. Results
 * are checked both on screen and on the server through TestEnv.call. Saving goes through Gallery,
 * a content provider registered under the MediaStore authority, and the saved file's EXIF position
 * is read back.
 */
package com.dordador.imagetalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dordador.imagetalk.model.Photo2;
import com.dordador.imagetalk.model.Photo3;
import com.dordador.util.ActivityLauncher;
import com.dordador.util.AppConfig;
import com.dordador.util.NetUtils;
import com.dordador.util.UrlBuilder;
import com.dordador.widget.PullToRefreshGridView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** J8, J9, J12 caption: latest photos, photo details, comments, likes, save, edit, delete, report. */
@RunWith(RobolectricTestRunner.class)
public class PhotosTest {
	/**
	 * The signed-in user's token, used for the server-side checks.
	 */
	private String token;
	private String uid;
	/**
	 * Id of the photo set-up uploads; the southern-western save test replaces it with a new photo.
	 */
	private String photoId;

	@Before
	public void setUp() throws Exception {
		TestEnv.server();
		// Runs before sign-in and upload, so the caches have their storage in place before the app
		// first uses it.
		mountSdCard();
		String email = "photos" + System.nanoTime() + "@example.com";
		// nanoTime % 1000 adds at most three digits to the name.
		JSONObject t = TestEnv.newUser(email, "小明" + System.nanoTime() % 1000);
		TestEnv.signIn(t, email);
		token = t.getString("access_token");
		uid = t.getString("user_id");
		// Every test starts with this one photo on the server.
		photoId = postPhoto(uid, token, "海边的黄昏");
	}

	/** Lets this test's background work end before the next test's set-up (TestEnv.settle). */
	@After
	public void settle() {
		TestEnv.settle();
	}

	/** The phone's SD card, where the app keeps its picture and voice caches (AppConfig: paths fixed at first use). */
	static void mountSdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Gives StatFs figures for the external storage directory so it does not read as empty.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		// Creates the cache directory the app writes pictures into, since the simulated card
		// starts empty.
		new File(AppConfig.cacheDirectory).mkdirs();
	}

	/** Makes a photo on the server through its API (multipart POST {uid}/photos), as the upload queue does. */
	static String postPhoto(String uid, String token, String name) throws Exception {
		// The default position is northern and eastern; savingWritesImageToGallery expects exactly
		// these values back.
		return postPhoto(uid, token, name, "40.359", "116.02");
	}

	private static String postPhoto(String uid, String token, String name, String lat, String lon) throws Exception {
		// A real PNG written with ImageIO gives the upload a decodable 64-by-64 image.
		File png = File.createTempFile("photo", ".png");
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		img.setRGB(3, 3, 0xff8800);
		ImageIO.write(img, "png", png);
		ArrayList<BasicNameValuePair> form = new ArrayList<BasicNameValuePair>();
		form.add(new BasicNameValuePair("name", name));
		form.add(new BasicNameValuePair("lat", lat));
		// The position goes in the form fields lat and long alongside the picture.
		form.add(new BasicNameValuePair("long", lon));
		JSONObject json = NetUtils.postPicture(RuntimeEnvironment.getApplication(),
				new UrlBuilder().append(uid).append("photos").toString(), token, png, form);
		// The server's JSON answer carries the new photo's id.
		return json.getString("id");
	}

	private PhotoDetailsViewerActivity openDetails() {
		// The details screen finds its photo through the image_uuid extra.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoDetailsViewerActivity.class)
				.putExtra("image_uuid", photoId);
		final PhotoDetailsViewerActivity a = Robolectric.buildActivity(PhotoDetailsViewerActivity.class, intent)
				.setup().get();
		// Details load in the background; tests need photoInfo before using the menu or header.
		TestEnv.waitFor(() -> a.photoInfo != null);
		return a;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps "more" and picks the menu entry with the given label. */
	private static void more(Activity a, int viewId, int labelRes) {
		more(a, a.findViewById(viewId), labelRes);
	}

	private static void more(Activity a, View view, int labelRes) {
		view.performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		String label = a.getString(labelRes);
		CharSequence[] items = shadowOf(menu).getItems();
		// The label must equal a menu entry exactly as the string resource gives it.
		shadowOf(menu).clickOnItem(Arrays.asList(items).indexOf(label));
	}

	@Test
	public void latestPhotosOpenInPagerAndSwipe() throws Exception {
		// Uploaded after set-up's photo, so it is the newest and should head the grid.
		postPhoto(uid, token, "山顶的日出");
		HelloImageTalkWorldActivity world = Robolectric.buildActivity(HelloImageTalkWorldActivity.class).setup().get();
		final GridView grid = (GridView) ((PullToRefreshGridView) world.findViewById(R.id.hello_imagetalk_world_grid))
				.getAdapterView();
		// the grid shows the cached list first, then the server's
		TestEnv.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() >= 2
				&& "山顶的日出".equals(((Photo3) grid.getAdapter().getItem(0)).name));
		// Tapping the first cell starts the pager for a result, read back with
		// getNextStartedActivityForResult.
		grid.performItemClick(null, 0, 0);

		Intent intent = shadowOf(world).getNextStartedActivityForResult().intent;
		assertEquals(HelloImageTalkWorldPageViewerActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<HelloImageTalkWorldPageViewerActivity> controller = Robolectric
				.buildActivity(HelloImageTalkWorldPageViewerActivity.class, intent).setup();
		HelloImageTalkWorldPageViewerActivity pager = controller.get();
		ViewPager viewPager = (ViewPager) pager.findViewById(R.id.hello_imagetalk_world_page_viewer_pager);
		// Idling the main looper lets the pager create and attach its page fragments before their
		// views are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("山顶的日出", pageTitle(viewPager, 0));
		// Page 1 holds the older photo, set-up's 海边的黄昏.
		viewPager.setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, viewPager.getCurrentItem());
		assertEquals("海边的黄昏", pageTitle(viewPager, 1));

		controller.recreate(); // the system rebuilds the pages from their saved arguments
		shadowOf(Looper.getMainLooper()).idle();
		TextView title = controller.get().findViewById(R.id.hello_imagetalk_world_pager_list_header_photo_title);
		// After recreate either page may be current, so either title is accepted.
		assertTrue(Arrays.asList("山顶的日出", "海边的黄昏").contains(title.getText().toString()));
	}

	private static String pageTitle(ViewPager pager, int position) {
		HelloImageTalkWorldPageViewerActivity.PhotoPagerAdapter adapter =
				(HelloImageTalkWorldPageViewerActivity.PhotoPagerAdapter) pager.getAdapter();
		// getFragment(position).getView() needs the page's fragment to have been created, hence
		// the idle before each call.
		return ((TextView) adapter.getFragment(position).getView()
				.findViewById(R.id.hello_imagetalk_world_pager_list_header_photo_title)).getText().toString();
	}

	@Test
	public void commentShowsInListAndLikeChangesCount() throws Exception {
		final PhotoDetailsViewerActivity a = openDetails();
		// Tapping the comments header opens the comment editor inside the details screen.
		a.findViewById(R.id.photo_details_header_comments).performClick();
		((EditText) a.findViewById(R.id.photo_details_viewer_comments_content)).setText("真美啊");
		a.findViewById(R.id.photo_details_viewer_comments_done).performClick();
		TestEnv.waitFor(() -> "评论发表成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		ListView list = (ListView) a.findViewById(R.id.photo_details_viewer_list);
		// Rows minus header views leaves the comment rows, which must be exactly one.
		assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount());
		JSONObject comments = TestEnv.call("GET", photoId + "/comments", token);
		assertEquals("真美啊", comments.getJSONArray("data").getJSONObject(0).getString("content"));

		// The count changes on screen at once, before the server confirms it, so the server is
		// polled afterwards.
		assertEquals("0", text(a, R.id.photo_details_header_like_count));
		a.findViewById(R.id.photo_details_header_like_count_layout).performClick();
		assertEquals("1", text(a, R.id.photo_details_header_like_count));
		TestEnv.waitFor(() -> likeCount() == 1);
	}

	private int likeCount() {
		try {
			// optInt gives 0 when the photo JSON has no like_count.
			return TestEnv.call("GET", photoId, token).optInt("like_count");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void emptyCommentIsRefused() throws Exception {
		PhotoDetailsViewerActivity a = openDetails();
		a.findViewById(R.id.photo_details_header_comments).performClick();
		a.findViewById(R.id.photo_details_viewer_comments_done).performClick();
		// The refusal happens at once: toast and field error are set before any background work
		// runs.
		assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
		assertNotNull(((EditText) a.findViewById(R.id.photo_details_viewer_comments_content)).getError());
		// Runs any posted work first, so the zero comment count on the server is not checked too
		// early.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, TestEnv.call("GET", photoId + "/comments", token).getInt("count"));
	}

	@Test
	public void deletingOwnPhotoRemovesIt() throws Exception {
		final PhotoDetailsViewerActivity a = openDetails();
		more(a, R.id.photo_details_header_more, R.string.delete_photo);
		// The delete entry asks for confirmation; the positive button confirms it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestEnv.waitFor(() -> a.isFinishing());
		TestEnv.waitFor(() -> {
			try {
				// Once deleted, the server answers a request for the photo with a not_found error.
				return "not_found".equals(TestEnv.call("GET", photoId, token).optString("error"));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void savingWritesImageToGallery() throws Exception {
		File saved = saveFromDetails();
		byte[] jpeg = java.nio.file.Files.readAllBytes(saved.toPath());
		// The second byte of the JPEG start-of-image marker shows the gallery file was written as
		// JPEG.
		assertEquals(0xd8, jpeg[1] & 0xff);
		assertPosition(saved, 40.359, 116.02);
	}

	/** Southern and western positions are kept too: the sign stands in the N/S and E/W refs alone. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void savingSouthernWesternPhotoKeepsPosition() throws Exception {
		// Replaces photoId so saveFromDetails opens this photo with its negative coordinates.
		photoId = postPhoto(uid, token, "海滩的清晨", "-22.95", "-43.21");
		assertPosition(saveFromDetails(), -22.95, -43.21);
	}

	/** Saves the photo with 更多 → 保存到相册 from its details and returns the file the gallery got. */
	private File saveFromDetails() throws Exception {
		// The gallery is registered before the screen opens so the save reaches it.
		Gallery gallery = Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		final PhotoDetailsViewerActivity a = openDetails();
		// the menu saves only once the photo's file is in the picture cache (its own TextUtils.isEmpty check)
		TestEnv.waitFor(() -> {
			// Refills the full path from the picture cache on every poll until the downloaded file
			// is there.
			com.dordador.util.ImageUtils.fillFullPathFromPicCache(a.getContentResolver(), a.bImg.getPicItem());
			return !android.text.TextUtils.isEmpty(a.bImg.getPicItem().getFullPath());
		});
		more(a, R.id.photo_details_header_more, R.string.save_to_library);
		TestEnv.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("照片已保存到"));
		// The toast ends with the saved path after a prefix with a full-width colon; cutting that
		// prefix's length leaves the path.
		File saved = new File(String.valueOf(ShadowToast.getTextOfLatestToast()).substring("照片已保存到：".length()));
		// The path must be the temp file the gallery's insert created.
		assertEquals(gallery.file, saved);
		return saved;
	}

	/** The saved file's EXIF holds the photo's position. */
	private static void assertPosition(File saved, double lat, double lon) throws IOException {
		float[] latLong = new float[2];
		// getLatLong fills the array and returns false when the EXIF holds no position.
		assertTrue(new ExifInterface(saved.getPath()).getLatLong(latLong));
		// A 0.001 tolerance allows for the precision EXIF stores coordinates in.
		assertEquals(lat, latLong[0], 0.001);
		assertEquals(lon, latLong[1], 0.001);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void savingFromPagerKeepsPosition() throws Exception {
		Gallery gallery = Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		HelloImageTalkWorldActivity world = Robolectric.buildActivity(HelloImageTalkWorldActivity.class).setup().get();
		final GridView grid = (GridView) ((PullToRefreshGridView) world.findViewById(R.id.hello_imagetalk_world_grid))
				.getAdapterView();
		TestEnv.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() >= 1
				&& "海边的黄昏".equals(((Photo3) grid.getAdapter().getItem(0)).name));
		grid.performItemClick(null, 0, 0);
		HelloImageTalkWorldPageViewerActivity pager = Robolectric.buildActivity(HelloImageTalkWorldPageViewerActivity.class,
				shadowOf(world).getNextStartedActivityForResult().intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		HelloImageTalkWorldPageViewerActivity.PhotoPagerAdapter adapter = (HelloImageTalkWorldPageViewerActivity.PhotoPagerAdapter)
				((ViewPager) pager.findViewById(R.id.hello_imagetalk_world_page_viewer_pager)).getAdapter();
		View moreView = adapter.getFragment(0).getView().findViewById(R.id.hello_imagetalk_world_pager_list_header_more);
		// The pager page keeps its photo in the more button's tag, as a
		// PhotoDetailsFragment.ActionTag.
		final Photo2 photo = ((PhotoDetailsFragment.ActionTag) moreView.getTag()).photoInfo;
		TestEnv.waitFor(() -> {
			com.dordador.util.ImageUtils.fillFullPathFromPicCache(pager.getContentResolver(), photo);
			return !android.text.TextUtils.isEmpty(photo.getFullPath());
		});
		more(pager, moreView, R.string.save_to_library);
		TestEnv.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("照片已保存到"));
		assertPosition(gallery.file, 40.359, 116.02);
	}

	/** The system gallery (MediaStore images), which Robolectric lacks: it keeps the one image inserted. */
	public static class Gallery extends ContentProvider {
		/**
		 * Set only by insert; openFile and query read it, so they need an insert first.
		 */
		File file;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			try {
				// Each insert makes a new temp file, and only the latest is kept.
				file = File.createTempFile("gallery", ".jpg");
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			// The returned item URI is the collection URI with 1 appended.
			return Uri.withAppendedPath(uri, "1");
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// A single DATA row gives the inserted file's path.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.ImageColumns.DATA });
			cursor.addRow(new Object[] { file.getPath() });
			return cursor;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Reports one row updated, whatever the update asks for.
			return 1;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}
	}

	@Test
	public void editingCaptionShowsNewText() throws Exception {
		PhotoDetailsViewerActivity viewer = openDetails();
		more(viewer, R.id.photo_details_header_more, R.string.edit_photo);
		Intent intent = shadowOf(viewer).getNextStartedActivityForResult().intent;
		ActivityController<EditPhotoDetailsActivity> c = Robolectric.buildActivity(EditPhotoDetailsActivity.class, intent)
				.setup();
		final EditPhotoDetailsActivity edit = c.get();
		// Tapping the title row opens a caption editor inside the edit screen.
		edit.findViewById(R.id.edit_photo_details_title_layout).performClick();
		((EditText) edit.findViewById(R.id.post_photo_talk)).setText("海边的黄昏，和你");
		edit.findViewById(R.id.post_photo_comments_done).performClick();
		// The new caption shows on the edit screen before anything is saved.
		assertEquals("海边的黄昏，和你", text(edit, R.id.edit_photo_details_title));
		edit.findViewById(R.id.edit_photo_details_done).performClick();
		TestEnv.waitFor(() -> edit.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

		// The edit screen's result is passed to the viewer by hand through receiveResult, since
		// the two activities were built separately.
		shadowOf(viewer).receiveResult(intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		assertEquals("海边的黄昏，和你", text(viewer, R.id.photo_details_header_img_title));
		// The server also holds the new caption as the photo's name.
		assertEquals("海边的黄昏，和你", TestEnv.call("GET", photoId, token).getString("name"));
	}

	@Test
	public void abuseReportReachesServer() throws Exception {
		PhotoDetailsViewerActivity viewer = openDetails();
		ActivityLauncher.openReportAbuse(viewer, photoId);
		Intent intent = shadowOf(viewer).getNextStartedActivity();
		ReportAbuseActivity report = Robolectric.buildActivity(ReportAbuseActivity.class, intent).setup().get();
		((EditText) report.findViewById(R.id.report_abuse_editor_content)).setText("这张照片是盗图");
		report.findViewById(R.id.report_abuse_editor_report).performClick();
		// The report screen closes as soon as the report is sent; the success toast follows once
		// the server answers.
		assertTrue(report.isFinishing());
		TestEnv.waitFor(() -> "举报成功，感谢你的反馈".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
	}
}
