/*
 * Drives the app's status, check-in and comment screens under Robolectric against the test API
 * server, and checks both what the screens show and what the server stored. setUp signs in a new
 * user for each test, so counts such as "exactly one status" see only that test's data. Activities
 * are built by hand from the intents that other activities record as started, and results are
 * handed back with receiveResult. Server answers arrive on background threads, so lists and texts
 * are polled with TestEnv.waitFor, and rowShowing finds a list row by the text it renders.
 */
package com.dordador.imagetalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import com.dordador.util.NetUtils;
import com.dordador.util.UserPrefs;
import com.dordador.widget.AltLinkSpan;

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
import org.robolectric.shadows.ShadowToast;

/** A status with a mention (J13), a check-in (J14), and commenting in the viewers (J15). */
@RunWith(RobolectricTestRunner.class)
public class StatusTest {
	private Application app;
	/**
	 * Access token and id of this test's signed-in user; direct server calls use them as the
	 * Authorization and as the path prefix of the user's resources.
	 */
	private String token;
	private String uid;

	@Before
	public void setUp() throws Exception {
		// Must run before the user calls: it starts the server on first use and points
		// NetUtils.baseUrl at it, so the app's own requests reach the same server.
		app = RuntimeEnvironment.getApplication();
		TestEnv.server();
		// A unique address per test, because TestEnv starts the server only once per JVM and
		// accounts from earlier tests stay on it.
		String email = "talker" + System.nanoTime() + "@example.com";
		JSONObject me = TestEnv.newUser(email, "张三");
		// Writes the session to the default preferences, so the activities built below start
		// signed in as this user.
		TestEnv.signIn(me, email);
		token = me.getString("access_token");
		uid = me.getString("user_id");
	}

	/** Lets this test's background work end before the next test's set-up (TestEnv.settle). */
	@After
	public void settle() {
		TestEnv.settle();
	}

	/** A second user who is the signed-in user's friend (both follow each other). */
	private String newFriend(String name) throws Exception {
		JSONObject friend = TestEnv.newUser("friend" + System.nanoTime() + "@example.com", name);
		String friendId = friend.getString("user_id");
		// Each side follows with its own token: the path names the follower and target_id the user
		// being followed.
		TestEnv.call("POST", uid + "/following", token, "target_id", friendId);
		TestEnv.call("POST", friendId + "/following", friend.getString("access_token"), "target_id", uid);
		return friendId;
	}

	/** Index of the first row whose view shows the text in the view with this id, or -1. */
	private static int rowShowing(ListView list, int id, String text) {
		ListAdapter adapter = list.getAdapter();
		// The adapter may still be unset while the list loads; the null check gives -1 instead of
		// an exception, so waitFor keeps polling.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// Building each row with a null convertView renders it off screen, so rows outside the
			// visible area are found too.
			View row = adapter.getView(i, null, list);
			TextView tv = row == null ? null : (TextView) row.findViewById(id);
			if (tv != null && tv.getText().toString().contains(text)) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void statusWithMentionPostsAndShowsInTheFeedWithTheMentionAsLink() throws Exception {
		String friendId = newFriend("李四");
		Activity editor = Robolectric.buildActivity(PostStatusActivity.class, new Intent(app, PostStatusActivity.class))
				.setup().get();
		// The mention button starts the chooser for a result. Robolectric only records that
		// intent, so the chooser is built from it on the next lines.
		editor.findViewById(R.id.status_editor_mention).performClick();
		ShadowActivity.IntentForResult forResult = shadowOf(editor).getNextStartedActivityForResult();
		Activity chooser = Robolectric.buildActivity(FriendChooserActivity.class, forResult.intent).setup().get();
		ListView friends = (ListView) chooser.findViewById(R.id.friend_chooser_friends_list);
		// The friend list loads in the background. Once the row is there, its index is looked up
		// again, because the lambda can only return a boolean.
		TestEnv.waitFor(() -> rowShowing(friends, R.id.friend_chooser_list_item_name, "李四") >= 0);
		int row = rowShowing(friends, R.id.friend_chooser_list_item_name, "李四");
		// A null view selects by position; the id passed is the position as well.
		friends.performItemClick(null, row, row);
		chooser.findViewById(R.id.friend_chooser_done).performClick();
		// Returns the chooser's result intent to the editor's onActivityResult, using the request
		// code recorded when the chooser was started.
		shadowOf(editor).receiveResult(forResult.intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());

		((EditText) editor.findViewById(R.id.status_editor_content)).append("周末一起去爬山");
		editor.findViewById(R.id.status_editor_post).performClick();
		// The editor closes at once while the post goes on in the background, so the server is
		// polled until the status is there.
		assertTrue(editor.isFinishing());
		TestEnv.waitFor(() -> {
			try {
				return TestEnv.call("GET", uid + "/statuses", token).getJSONArray("data").length() == 1;
			} catch (Exception e) {
				// BooleanSupplier can't throw checked exceptions, so a failed call is rethrown as
				// an AssertionError that fails the test.
				throw new AssertionError(e);
			}
		});

		// Built only after the server holds the status, so its feed can contain it.
		Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView feeds = (ListView) home.findViewById(R.id.main_feeds_list);
		TestEnv.waitFor(() -> rowShowing(feeds, R.id.status_feed_item_content, "周末一起去爬山") >= 0);
		View item = feeds.getAdapter().getView(rowShowing(feeds, R.id.status_feed_item_content, "周末一起去爬山"), null, feeds);
		Spanned content = (Spanned) ((TextView) item.findViewById(R.id.status_feed_item_content)).getText();
		// The mention must be the only AltLinkSpan in the feed text, and it must carry the
		// friend's id and cover exactly "@name(id)".
		AltLinkSpan[] links = content.getSpans(0, content.length(), AltLinkSpan.class);
		assertEquals(1, links.length);
		assertEquals(friendId, links[0].userId);
		assertEquals("@李四(" + friendId + ")", content.subSequence(content.getSpanStart(links[0]),
				content.getSpanEnd(links[0])).toString());
	}

	@Test
	public void statusOverTheLengthLimitIsHeldBack() throws Exception {
		Activity editor = Robolectric.buildActivity(PostStatusActivity.class, new Intent(app, PostStatusActivity.class))
				.setup().get();
		EditText content = (EditText) editor.findViewById(R.id.status_editor_content);
		// new char[141] is 141 NUL characters, and replace turns them into 141 copies of 长, which
		// the editor must refuse as too long.
		content.setText(new String(new char[141]).replace('\0', '长'));
		editor.findViewById(R.id.status_editor_post).performClick();
		assertNotNull(content.getError());
		assertFalse(editor.isFinishing());
		// Checked at once, not polled: a refused post must leave the user with zero statuses on
		// the server.
		assertEquals(0, TestEnv.call("GET", uid + "/statuses", token).getJSONArray("data").length());
	}

	@Test
	public void checkinAtANearbyPlacePostsAndOpensInTheViewer() throws Exception {
		// The place lies 0.0001 degrees from the location that openCheckInFromMain saves (39.9087,
		// 116.3975) on each axis, so it counts as nearby.
		TestEnv.call("POST", "places", token, "name", "天安门广场", "address", "东长安街", "lat", "39.9088",
				"long", "116.3974");
		Activity chooser = openCheckInFromMain();
		ListView places = (ListView) chooser.findViewById(R.id.place_chooser_place_list);
		TestEnv.waitFor(() -> rowShowing(places, R.id.place_item_name, "天安门广场") >= 0);
		int row = rowShowing(places, R.id.place_item_name, "天安门广场");
		places.performItemClick(null, row, row);
		chooser.findViewById(R.id.place_chooser_ok).performClick();
		// OK with a place chosen starts CheckinActivity as a plain start, not for a result; the
		// class is checked before the activity is built from that intent.
		Intent checkinIntent = shadowOf(chooser).getNextStartedActivity();
		assertEquals(CheckinActivity.class.getName(), checkinIntent.getComponent().getClassName());

		Activity checkin = Robolectric.buildActivity(CheckinActivity.class, checkinIntent).setup().get();
		((EditText) checkin.findViewById(R.id.checkin_content)).setText("升旗仪式");
		checkin.findViewById(R.id.checkin_ok).performClick();
		// A check_in item in the user's own feed shows that the post reached the server.
		TestEnv.waitFor(() -> feedOf("check_in") != null);

		String checkinId = feedOf("check_in").getJSONObject("object").getString("id");
		Activity viewer = Robolectric.buildActivity(CheckinViewerActivity.class,
				new Intent(app, CheckinViewerActivity.class).putExtra("checkin_id", checkinId)).setup().get();
		TextView place = (TextView) viewer.findViewById(R.id.checkin_viewer_header_place_text);
		// The header shows the place name only once the viewer has loaded the check-in from the
		// server.
		TestEnv.waitFor(() -> place.getText().toString().contains("天安门广场"));
	}

	@Test
	public void commentsOnAStatusACheckinAndACoverShowInTheirViewers() throws Exception {
		// The status, place and check-in are created directly through the API; the cover goes
		// through the app's own NetUtils.postPicture upload.
		String statusId = TestEnv.call("POST", uid + "/statuses", token, "content", "今天天气真好").getString("id");
		String placeId = TestEnv.call("POST", "places", token, "name", "颐和园", "lat", "39.99", "long", "116.27")
				.getString("id");
		String checkinId = TestEnv.call("POST", "checkins", token, "place_id", placeId, "content", "划船").getString("id");
		File cover = new File(app.getCacheDir(), "cover.jpg");
		Files.write(cover.toPath(), "JFIF cover".getBytes("UTF-8"));
		String splashId = NetUtils.postPicture(app, NetUtils.baseUrl + "/" + uid + "/splash", token, cover, null)
				.getString("id");

		// Each row holds the viewer class, the name of its id extra, the object id, the header's
		// comment button, the list, a header view, and the text that view shows once the object
		// has loaded.
		Object[][] viewers = {
				{ StatusViewerActivity.class, "status_id", statusId, R.id.status_viewer_header_comments, R.id.status_viewer_list,
						R.id.status_viewer_header_status, "今天天气真好" },
				{ CheckinViewerActivity.class, "checkin_id", checkinId, R.id.checkin_viewer_header_comments, R.id.checkin_viewer_list,
						R.id.checkin_viewer_header_place_text, "颐和园" },
				{ SplashViewerActivity.class, "splash_id", splashId, R.id.splash_viewer_header_comments, R.id.splash_viewer_list,
						R.id.splash_viewer_header_author_name, "张三" } };
		for (Object[] v : viewers) {
			// Erasure keeps this cast from being checked at run time, so the warning is suppressed
			// on this one declaration.
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) v[0];
			String id = (String) v[2];
			// Unique to each viewer, for example 评论StatusViewerActivity, so a row found later
			// can't be left over from another viewer's pass.
			String text = "评论" + type.getSimpleName();
			Activity viewer = Robolectric.buildActivity(type, new Intent(app, type).putExtra((String) v[1], id)).setup().get();
			ListView list = (ListView) viewer.findViewById((Integer) v[4]);
			TextView shown = (TextView) viewer.findViewById((Integer) v[5]);
			// Waits until the object has loaded before the comment button is pressed.
			TestEnv.waitFor(() -> shown.getText().toString().contains((String) v[6]));
			viewer.findViewById((Integer) v[3]).performClick();
			((EditText) viewer.findViewById(R.id.photo_details_viewer_comments_content)).setText(text);
			viewer.findViewById(R.id.photo_details_viewer_comments_done).performClick();
			// The comment must show both in the viewer's list and in the server's comments for
			// that object id.
			TestEnv.waitFor(() -> rowShowing(list, R.id.photo_details_comment_item_text, text) >= 0);
			TestEnv.waitFor(() -> {
				try {
					return TestEnv.call("GET", id + "/comments", token).toString().contains(text);
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			});
		}
	}

	@Test
	public void checkinWithoutAChosenPlaceIsRefused() throws Exception {
		Activity chooser = openCheckInFromMain();
		// Pressing OK with no place chosen must keep the chooser open and show the hint toast.
		chooser.findViewById(R.id.place_chooser_ok).performClick();
		assertFalse(chooser.isFinishing());
		assertEquals(app.getString(R.string.please_choose_a_place_to_checkin), ShadowToast.getTextOfLatestToast());
	}

	/** MainActivity's check-in entry: the place chooser at the saved location, as openCheckIn starts it. */
	private Activity openCheckInFromMain() {
		Location here = new Location("gps");
		here.setLatitude(39.9087);
		here.setLongitude(116.3975);
		here.setAccuracy(30);
		// Saves the location the javadoc calls the saved location; the place posted in the
		// check-in test sits next to it.
		UserPrefs.saveLocation(app, here);
		// These extras copy MainActivity's openCheckIn, so they must change together with it.
		Intent fromMain = new Intent(app, PlaceChooserActivity.class).putExtra("from_main", true)
				.putExtra("for_checkin", true).putExtra("post_photo", false).putExtra("no_choose_place_hint", true);
		return Robolectric.buildActivity(PlaceChooserActivity.class, fromMain).setup().get();
	}

	/** The newest item of this type in the user's own feed on the server, or null. */
	private JSONObject feedOf(String type) {
		try {
			// Returns the first match in the order the server lists items. Any failure becomes an
			// AssertionError, so waitFor lambdas can call this.
			JSONArray data = TestEnv.call("GET", uid + "/own_feeds", token).getJSONArray("data");
			for (int i = 0; i < data.length(); i++) {
				if (type.equals(data.getJSONObject(i).optString("type"))) {
					return data.getJSONObject(i);
				}
			}
			return null;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
