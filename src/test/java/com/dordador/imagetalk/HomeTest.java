/*
 * Robolectric tests that drive MainActivity against the TestEnv server. They cover the feed, the
 * personal cover, the update check and download, and the CheckAll poll. Each test first builds
 * server state through TestEnv.call or the server object, as the user that setUp created and
 * signed in. It then starts MainActivity and waits, through TestEnv.waitFor or by idling the main
 * Looper, for the feed, header, dialogs, toasts or notifications to show that state. The update
 * tests hold MainActivity's start-up AsyncTasks until after onResume, and tearDown clears any
 * published release so none carries over to the next test.
 */
package com.dordador.imagetalk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dordador.imagetalk.service.CheckAllService;
import com.dordador.util.AppConfig;
import com.dordador.util.FileCache;
import com.dordador.util.ImageLoader;
import com.dordador.util.ImageUtils;
import com.dordador.util.NetUtils;
import com.dordador.util.UserPrefs;

import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The home feed (J6), the personal cover (J7), the update check and download (J31), background work (J32). */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/**
	 * The Robolectric application: the context for uploads, string lookups, the notification
	 * manager and started-service records.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Id and access token of the user that setUp creates; server calls made as that user pass this
	 * token.
	 */
	private String uid;
	private String token;

	@Before
	public void setUp() throws Exception {
		TestEnv.server();
		// System.nanoTime makes the email differ in every test, so each test gets its own new
		// account.
		String email = "home" + System.nanoTime() + "@example.com";
		JSONObject me = TestEnv.newUser(email, "主人");
		// Signs the new account in within the app, so every MainActivity built later shows this
		// user's data.
		TestEnv.signIn(me, email);
		uid = me.getString("user_id");
		token = me.getString("access_token");
	}

	/**
	 * Background work is settled first, and only then is the release cleared, so no test leaves a
	 * release behind that a later MainActivity would offer.
	 */
	@After
	public void noRelease() throws Exception {
		TestEnv.settle();
		TestEnv.server().publishRelease(null);
	}

	/** J6: a friend's statuses fill the feed, the footer loads the next page; friends pane and header avatar. */
	@Test
	public void feedShowsFriendsStatusesAndFooterLoadsNextPage() throws Exception {
		JSONObject friend = TestEnv.newUser("friend" + System.nanoTime() + "@example.com", "李四");
		String friendId = friend.getString("user_id");
		// This user follows and the friend then accepts, each call with its own token; the friends
		// count of 1 checked below depends on both calls.
		TestEnv.call("POST", uid + "/following", token, "target_id", friendId);
		TestEnv.call("POST", friendId + "/accept_request", friend.getString("access_token"), "requester_id", uid);
		// Twenty-one statuses span more than one page. The newest, number 21, shows after the
		// first load, while number 1 shows only after the footer loads the next page.
		for (int i = 1; i <= 21; i++) {
			TestEnv.call("POST", friendId + "/statuses", friend.getString("access_token"), "content", "第" + i + "条");
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView feeds = main.findViewById(R.id.main_feeds_list);
		TestEnv.waitFor(() -> feedRow(main, feeds, R.id.status_feed_item_content, "第21条") >= 0);
		assertEquals(-1, feedRow(main, feeds, R.id.status_feed_item_content, "第1条"));
		// Position getSource().getCount() is one past the last data row, and the adapter puts the
		// load-more footer there; clicking that footer view asks for the next page.
		main.feedsAdapter.getView(main.feedsAdapter.getSource().getCount(), null, feeds).performClick(); // the load-more footer
		TestEnv.waitFor(() -> feedRow(main, feeds, R.id.status_feed_item_content, "第1条") >= 0);

		TextView friendsCount = main.findViewById(R.id.right_layout_friends_count_text);
		// The pane counts the one friend made above, so the label must read exactly 好友（1）.
		TestEnv.waitFor(() -> "好友（1）".contentEquals(friendsCount.getText()));
		TextView edit = main.findViewById(R.id.right_layout_friends_edit_text);
		// A click on edit turns its label into the done string; the assert checks that the label
		// has switched.
		edit.performClick();
		assertEquals(main.getString(R.string.done), edit.getText().toString());

		main.findViewById(R.id.home_list_header_avatar).performClick();
		// The header avatar starts MySelfActivity; the check reads the class name of the started
		// intent.
		assertEquals(MySelfActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/** J6: a forwarded profile gets a feed row. */
	@Test
	public void forwardedProfileGetsAFeedRow() throws Exception {
		// A forward of the user's own profile becomes an item in the user's own feed; the test
		// only checks that the adapter builds a view for the first row.
		TestEnv.call("POST", uid + "/forward", token, "message", "看看我");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView feeds = main.findViewById(R.id.main_feeds_list);
		// feedsAdapter can still be null just after setup, so the condition checks it before
		// reading the count.
		TestEnv.waitFor(() -> main.feedsAdapter != null && main.feedsAdapter.getSource().getCount() > 0);
		assertTrue(main.feedsAdapter.getView(0, null, feeds) != null);
	}

	/** J6: pulling the feed down past the release point reloads it, showing a status posted since it opened. */
	@Test
	public void pullingFeedDownRefreshesIt() throws Exception {
		TestEnv.call("POST", uid + "/statuses", token, "content", "早上好");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView feeds = main.findViewById(R.id.main_feeds_list);
		TestEnv.waitFor(() -> feedRow(main, feeds, R.id.status_feed_item_content, "早上好") >= 0);
		// a second later: the feed reloads only when the server's last change is newer (in seconds) than its first row,
		// and the header springs back after the first load (190 ms) before a pull can start
		Thread.sleep(1000);
		// Runs the main-Looper work that falls due within the next 100 ms of simulated time, so
		// the pull below starts from a settled header.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		TestEnv.call("POST", uid + "/statuses", token, "content", "晚上好");
		// All events share one timestamp; only their y coordinate changes.
		long t = SystemClock.uptimeMillis();
		feeds.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		// The drag moves from y=10 in 30-pixel steps up to y=790, the last value that is not over
		// 800, and then lifts at y=800. That makes a pull of 790 pixels, which the wait below
		// needs to trigger the reload.
		for (int y = 10; y <= 800; y += 30) {
			feeds.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		feeds.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 800, 0));
		TestEnv.waitFor(() -> feedRow(main, feeds, R.id.status_feed_item_content, "晚上好") >= 0);
	}

	/** J7: a gallery picture, cropped, becomes the cover on the server and in the header; reset removes it. */
	@Test
	public void coverFromGalleryIsUploadedAndResetRemovesIt() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The user's cache entry must exist before the cover is chosen, since the checks below
		// read splash from it.
		TestEnv.waitFor(() -> FileCache.getUserCache(uid) != null);
		chooseCover(main);
		TestEnv.waitFor(() -> toastIs(R.string.upload_personal_cover_succeed));
		// The server's splash value must equal the cached one, which shows the app wrote the
		// upload result into its user cache.
		String cover = TestEnv.call("GET", uid, token).getString("splash");
		assertEquals(cover, FileCache.getUserCache(uid).getString("splash"));
		View header = main.findViewById(R.id.home_list_header_personal_splash); // draws the bitmap cached for the cover URL
		// The header's bitmap is cached under the md5 of the cover URL with the header's size
		// appended, so a cache hit shows that the new cover was loaded for this very view.
		TestEnv.waitFor(() -> ImageLoader.getCachedBitmap(ImageUtils.appendViewSize(ImageUtils.md5(cover), header)) != null);

		header.performClick();
		// Item 1 of the cover dialog resets the cover; chooseCover uses item 0 for the gallery.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		TestEnv.waitFor(() -> toastIs(R.string.reset_default_splash_succeed));
		// After the reset, neither the server nor the cache holds a splash key.
		assertFalse(TestEnv.call("GET", uid, token).has("splash"));
		assertFalse(FileCache.getUserCache(uid).has("splash"));
	}

	/** An upload that cannot reach the server says so and leaves the cover as it was. */
	@Test
	public void coverUploadWithoutServerFails() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestEnv.waitFor(() -> FileCache.getUserCache(uid) != null);
		// NetUtils.baseUrl is static and shared. It is pointed at a local address the upload
		// cannot reach, and the finally block restores it, so the checks below and later tests
		// reach the test server again.
		String server = NetUtils.baseUrl;
		NetUtils.baseUrl = "http://127.0.0.1:1";
		try {
			chooseCover(main);
			TestEnv.waitFor(() -> toastIs(R.string.network_connection_occured_error));
		} finally {
			NetUtils.baseUrl = server;
		}
		// The failed attempt added no splash on the server or in the cache.
		assertFalse(TestEnv.call("GET", uid, token).has("splash"));
		assertFalse(FileCache.getUserCache(uid).has("splash"));
	}

	/** Resetting when no cover was ever set: the server refuses and the failure is shown. */
	@Test
	public void resetWithoutCoverFails() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.home_list_header_personal_splash).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// The reset request has no cover to remove for this new user, and the test expects the
		// failure toast.
		TestEnv.waitFor(() -> toastIs(R.string.reset_default_splash_failed));
	}

	/** J31: a newer release is offered at start; its download, md5 matching, opens the installer. */
	@Test
	public void newerReleaseIsOfferedAndDownloadOpensInstaller() throws Exception {
		// The release's download URL points to a photo uploaded from this 11-byte file, so a
		// correct download must reproduce exactly these bytes.
		File apk = new File(app.getCacheDir(), "new.apk");
		Files.write(apk.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 'a', 'p', 'k'});
		String id = NetUtils.postPicture(app, NetUtils.baseUrl + "/" + uid + "/photos", token, apk, null).getString("id");
		// Lowercase hex md5 of the file. BigInteger with signum 1 keeps the digest non-negative,
		// and %032x pads it back to 32 digits; a digest whose first byte is 0x0f therefore starts
		// with "0f" rather than losing the leading zero.
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(apk.toPath()))));
		// Version code 2 is above the installed one (1, as the same-version test notes), so the
		// release must be offered.
		publish(NetUtils.baseUrl + "/photos/" + id, md5, 2);

		// The dialog must be showing when startMainCheckingUpdateAfterResume returns, and
		// updateDialog throws if it is not.
		MainActivity main = startMainCheckingUpdateAfterResume();
		AlertDialog dialog = updateDialog();
		// The title joins display_name and version_name from publish.
		assertEquals("发现新版本：图说2.0", ((TextView) dialog.findViewById(R.id.app_update_log_text)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent[] install = new Intent[1];
		// Started activities are drained one at a time and the last ACTION_VIEW intent is kept;
		// any other starts that come first are passed over.
		TestEnv.waitFor(() -> {
			for (Intent i = shadowOf(main).getNextStartedActivity(); i != null; i = shadowOf(main).getNextStartedActivity()) {
				if (Intent.ACTION_VIEW.equals(i.getAction())) {
					install[0] = i;
				}
			}
			return install[0] != null;
		});
		// The installer intent carries the package-archive MIME type.
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		File downloaded = new File(install[0].getData().getPath());
		// The download is saved in AppConfig.tmpDirectory under the display name plus version name
		// with an .apk suffix.
		assertEquals(new File(AppConfig.tmpDirectory, "图说2.0.apk"), downloaded);
		// Byte equality with the uploaded file shows the download is complete.
		assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(downloaded.toPath()));
	}

	/** A download that fails turns the progress notification into "下载失败". */
	@Test
	public void failedDownloadShowsInNotification() throws Exception {
		// A download URL for which the download is expected to fail; the md5 "0" cannot equal any
		// 32-digit digest.
		publish(NetUtils.baseUrl + "/photos/999999", "0", 2);
		startMainCheckingUpdateAfterResume();
		updateDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		TestEnv.waitFor(() -> {
			// The progress notification is looked up by id 3 and is null until it has been posted.
			Notification n = shadowOf(nm).getNotification(3);
			// The RemoteViews are inflated into a throwaway FrameLayout so that the progress text
			// can be read.
			View shown = n == null ? null : n.contentView.apply(app, new FrameLayout(app));
			return shown != null && app.getString(R.string.download_failed)
					.equals(((TextView) shown.findViewById(R.id.app_download_progress_text)).getText().toString());
		});
	}

	/** With no newer release than the installed one, Main stays silent: no update dialog. */
	@Test
	public void sameVersionReleaseShowsNoDialog() throws Exception {
		publish(NetUtils.baseUrl + "/photos/1", "0", 1); // the installed versionCode
		startMainCheckingUpdateAfterResume();
		// findUpdateDialog is used instead of updateDialog, because updateDialog throws when no
		// update dialog is showing.
		assertNull(findUpdateDialog());
	}

	/** J32: the CheckAll poll brings a new friend request into Main's badge; a place broadcast shows the place. */
	@Test
	public void checkAllPollUpdatesBadgeAndPlaceBroadcastShowsPlace() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// One second of simulated main-Looper time is idled before the started-service records are
		// searched for the CheckAll action; the captured intent is replayed below.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent checkAll = startedService("com.dordador.imagetalk.CheckAll");
		TextView badge = main.findViewById(R.id.left_navigation_notification_unread_indicator_text);
		// The badge starts hidden, before any request exists.
		assertTrue(badge.getVisibility() != View.VISIBLE);

		JSONObject other = TestEnv.newUser("asker" + System.nanoTime() + "@example.com", "王五");
		// The new follow request raises the friendship-request count. The expected badge is the
		// sum of the three server counts; for example 0 + 0 + 1 gives "1".
		TestEnv.call("POST", other.getString("user_id") + "/following", other.getString("access_token"), "target_id", uid);
		JSONObject stats = TestEnv.call("GET", uid + "/notification/stats", token);
		String expected = String.valueOf(stats.getInt("unread_notification_count")
				+ stats.getInt("unread_sys_notification_count") + stats.getInt("friendship_request_count"));
		// The service is built from the captured intent and given one start command. MainActivity
		// is not rebuilt, so the badge can change only through this poll.
		Robolectric.buildService(CheckAllService.class, checkAll).create().startCommand(0, 1);
		TestEnv.waitFor(() -> badge.getVisibility() == View.VISIBLE && expected.contentEquals(badge.getText()));

		UserPrefs.saveAddress(app, "北京市海淀区中关村大街"); // as PlaceAddressUpdateService stores it
		// The broadcast carries only a Location under "extrac_key_location", while the header is
		// expected to show the address stored just above.
		app.sendBroadcast(new Intent("com.dordador.imagetalk.PlaceUpdated").putExtra("extrac_key_location",
				new android.location.Location("network")));
		// Idling delivers the broadcast on the main Looper before the header is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("北京市海淀区中关村大街",
				((TextView) main.findViewById(R.id.home_list_header_place_text)).getText().toString());
	}

	/** A new friendship reads "X和Y成为了好友" in the feed. */
	@Test
	public void newFriendshipShowsInFeed() throws Exception {
		befriend("李四");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView feeds = main.findViewById(R.id.main_feeds_list);
		// The row joins both display names, this user's from setUp first.
		TestEnv.waitFor(() -> feedRow(main, feeds, R.id.follow_feed_item_message, "主人和李四成为了好友") >= 0);
	}

	/** A friend's new cover reads "李四更换了封面" with nothing after it. */
	@Test
	public void friendsNewCoverShowsInFeed() throws Exception {
		JSONObject friend = befriend("李四");
		// A blank 64x32 image is uploaded as the friend's photo and then set as the friend's
		// splash, which is the change the cover row reports.
		File png = File.createTempFile("cover", ".png");
		ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "png", png);
		String url = NetUtils.baseUrl + "/" + friend.getString("user_id") + "/photos";
		String photo = NetUtils.postPicture(app, url, friend.getString("access_token"), png, null).getString("id");
		TestEnv.call("POST", friend.getString("user_id") + "/splash", friend.getString("access_token"), "photo_id", photo);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView feeds = main.findViewById(R.id.main_feeds_list);
		// feedRow compares exactly, so the trailing space is part of the expected text.
		TestEnv.waitFor(() -> feedRow(main, feeds, R.id.splash_feed_item_message, "李四更换了封面 ") >= 0);
	}

	/** A friend's wake event, recorded by the other client, shows in the feed, opens and takes a comment. */
	@Test
	public void friendsWakeEventOpensAndTakesComment() throws Exception {
		JSONObject friend = befriend("李四");
		// recordUserEvent stores a wake event on the server with location and weather in its
		// payload; its return value is the event id used for the comments query below.
		String event = TestEnv.server().recordUserEvent(friend.getString("user_id"), "wake", new JSONObject()
				.put("location", new JSONObject().put("city_name", "北京市").put("short_city_name", "北京"))
				.put("weather", new JSONObject().put("condition", "晴").put("low_temperature", "3").put("high_temperature", "12")));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView feeds = main.findViewById(R.id.main_feeds_list);
		TestEnv.waitFor(() -> feedRow(main, feeds, R.id.wakeup_feed_item_message, "李四起床了") >= 0);
		View row = main.feedsAdapter.getView(feedRow(main, feeds, R.id.wakeup_feed_item_message, "李四起床了"), null, feeds);
		// The payload contains weather, so the row's weather view must be visible.
		assertEquals(View.VISIBLE, row.findViewById(R.id.wakeup_feed_item_weather).getVisibility());
		row.findViewById(R.id.wakeup_feed_item_layout).performClick();

		Intent opened = shadowOf(main).getNextStartedActivity();
		// The viewer is built from the intent that MainActivity started, so it receives the same
		// extras the row click put in.
		WakeupSleepViewerActivity viewer = Robolectric.buildActivity(WakeupSleepViewerActivity.class, opened).setup().get();
		TestEnv.waitFor(() -> "李四起床了".contentEquals(((TextView) viewer.findViewById(R.id.wakeup_sleep_viewer_header_content)).getText()));
		// Opening the comment box, typing and pressing done sends the comment for the event.
		viewer.findViewById(R.id.wakeup_sleep_viewer_header_comments).performClick();
		((EditText) viewer.findViewById(R.id.photo_details_viewer_comments_content)).setText("早上好");
		viewer.findViewById(R.id.photo_details_viewer_comments_done).performClick();
		// optJSONObject(0) is null while the list is empty, so optString then throws; any
		// exception is therefore treated as "not there yet" and the wait polls again.
		TestEnv.waitFor(() -> {
			try {
				return "早上好".equals(TestEnv.call("GET", event + "/comments", token).getJSONArray("data")
						.optJSONObject(0).optString("content"));
			} catch (Exception e) {
				return false;
			}
		});
	}

	/** A new user who asked this test's user and was accepted: a friend. */
	private JSONObject befriend(String name) throws Exception {
		// The new user's email is made unique with nanoTime; this user follows and the new user
		// accepts, so the pair become friends.
		JSONObject friend = TestEnv.newUser("friend" + System.nanoTime() + "@example.com", name);
		TestEnv.call("POST", uid + "/following", token, "target_id", friend.getString("user_id"));
		TestEnv.call("POST", friend.getString("user_id") + "/accept_request", friend.getString("access_token"), "requester_id", uid);
		return friend;
	}

	/** Header cover → "from gallery" → a picked image → CropImageActivity → its cropped file back to Main. */
	private void chooseCover(MainActivity main) throws Exception {
		main.findViewById(R.id.home_list_header_personal_splash).performClick();
		// Item 0 of the cover dialog picks from the gallery, which starts an ACTION_PICK for a
		// result.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// A made-up content URI; it is only compared, because the crop intent has to carry it on
		// unchanged.
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// Returning the pick result makes MainActivity start CropImageActivity for a result, with
		// the picked URI as its data.
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
		assertEquals(picked, crop.intent.getData());
		// The crop result is a real 64x32 JPEG, passed back by path under "crop_img_file", which
		// MainActivity then sends to the server.
		File cropped = new File(app.getCacheDir(), "cover" + System.nanoTime() + ".jpg");
		ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "jpg", cropped);
		shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("crop_img_file", cropped.getPath()));
	}

	private void publish(String url, String md5, int versionCode) throws Exception {
		// package_size 11 matches the 11 bytes written by the installer test.
		TestEnv.server().publishRelease(new JSONObject().put("display_name", "图说").put("platform", "android")
				.put("version_name", "2.0").put("version_code", versionCode).put("download_url", url).put("md5", md5)
				.put("package_size", 11).put("change_logs", new JSONArray().put("封面更清晰")));
	}

	/**
	 * Starts Main with its start-up AsyncTasks held until after onResume, so the update check finds it in the
	 * foreground as on a device (under Robolectric the check would otherwise finish before isActive is set).
	 */
	private MainActivity startMainCheckingUpdateAfterResume() throws Exception {
		List<Runnable> held = new ArrayList<>();
		// Every AsyncTask executed during setup is put into held instead of being run.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		MainActivity main;
		try {
			main = Robolectric.buildActivity(MainActivity.class).setup().get();
		} finally {
			// The finally block restores a real executor even if setup throws, so later AsyncTasks
			// in this test still run.
			ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
		}
		// The held tasks run one after another on a background thread, and join waits for them
		// all. idle then delivers their main-thread results, such as the update dialog.
		Thread background = new Thread(() -> held.forEach(Runnable::run));
		background.start();
		background.join();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	private static AlertDialog findUpdateDialog() {
		// Every dialog that Robolectric recorded as shown is scanned. The update dialog is
		// recognised by its log text view, since other dialogs may also be open.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d.findViewById(R.id.app_update_log_text) != null) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	private static AlertDialog updateDialog() {
		AlertDialog dialog = findUpdateDialog();
		if (dialog == null) {
			throw new AssertionError("no update dialog");
		}
		return dialog;
	}

	/**
	 * Only the latest toast counts, so a matching toast followed by a different one fails this
	 * check.
	 */
	private boolean toastIs(int id) {
		return app.getString(id).equals(ShadowToast.getTextOfLatestToast());
	}

	/** The next service start the app asked for with this action (others are passed over). */
	private Intent startedService(String action) {
		// Each getNextStartedService call consumes one record, so starts passed over here are gone
		// for any later search.
		for (Intent next = shadowOf(app).getNextStartedService(); next != null; next = shadowOf(app).getNextStartedService()) {
			if (action.equals(next.getAction())) {
				return next;
			}
		}
		throw new AssertionError("not started: " + action);
	}

	/** Index in Main's feed adapter of the row whose view textId shows exactly this text, or -1. */
	private static int feedRow(MainActivity main, ListView feeds, int textId, String text) {
		// The null check on the adapter gives -1 before the feed has loaded, instead of failing.
		// Each row is inflated afresh with a null convertView, and the loop stops at getCount, so
		// the footer row is never examined.
		for (int i = 0; main.feedsAdapter != null && i < main.feedsAdapter.getSource().getCount(); i++) {
			TextView content = main.feedsAdapter.getView(i, null, feeds).findViewById(textId);
			if (content != null && text.equals(content.getText().toString())) {
				return i;
			}
		}
		return -1;
	}
}
