/*
 * Drives the app's people screens under Robolectric against the stub API server that TestEnv
 * provides: a user's profile, the friend request editor, find-friends suggestions and search, and
 * contact syncing by phone number. Every test starts from setUp, which signs in a new user and
 * registers a second user whose name and id the tests look for. The second user acts only through
 * TestEnv.call with its own token, to set up data or to confirm on the server what the app did.
 * Screens are reached through the intents the app's launchers start, built with Robolectric, and
 * polled with TestEnv.waitFor until background loading shows the expected text. PhoneBook stands
 * in for the address book in the contacts test.
 */
package com.dordador.imagetalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dordador.util.ActivityLauncher;
import com.dordador.util.UserPrefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ApiServer;

/** J20, J21, J25, J27: profiles, friend requests, finding friends, phone contacts. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {
	/**
	 * Id of the signed-in user, used as the requester id and as the entry looked for in the other
	 * user's lists.
	 */
	private String me;
	private String myName;
	/**
	 * JSON that TestEnv.newUser returns for the second user; otherId and otherToken read its
	 * user_id and access_token so the test can act as that user on the server.
	 */
	private JSONObject other;
	private String otherName;

	@Before
	public void setUp() throws Exception {
		// Touches the shared ApiServer before any user is made; the contacts test gets the same
		// server from this call later.
		TestEnv.server();
		// nanoTime makes the address differ on every set-up, so each test registers a new account.
		String email = "people" + System.nanoTime() + "@example.com";
		// The suffix is nanoTime % 10000, at most four digits (for example ...123456 gives 3456),
		// so searches and list checks can look for a name specific to this run.
		myName = "小明" + System.nanoTime() % 10000;
		JSONObject t = TestEnv.newUser(email, myName);
		// Makes this user the app's signed-in user; the tests later read its token back from
		// UserPrefs.
		TestEnv.signIn(t, email);
		me = t.getString("user_id");
		otherName = "王芳" + System.nanoTime() % 10000;
		// The second user is registered but not signed in, so the app always sees it as someone
		// else.
		other = TestEnv.newUser("other" + System.nanoTime() + "@example.com", otherName);
	}

	/** Lets this test's background work end before the next test's set-up (TestEnv.settle). */
	@After
	public void settle() {
		TestEnv.settle();
	}

	private String otherId() throws Exception {
		return other.getString("user_id");
	}

	private String otherToken() throws Exception {
		return other.getString("access_token");
	}

	/** Opens a user's profile the way the app does (ActivityLauncher.openUserProfileById) and waits for it to load. */
	private UserViewerActivity openProfile(String uid) {
		// A bare Activity serves as the launching screen so the intent ActivityLauncher starts can
		// be captured with getNextStartedActivity.
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityLauncher.openUserProfileById(from, uid);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(UserViewerActivity.class.getName(), intent.getComponent().getClassName());
		// The captured intent is passed on unchanged, so the profile gets the extras exactly as
		// the launcher set them.
		final UserViewerActivity a = Robolectric.buildActivity(UserViewerActivity.class, intent).setup().get();
		final ListView feeds = (ListView) a.findViewById(R.id.user_viewer_feeds_layout_list);
		// The profile loads in the background; header() and the tests need both the loaded profile
		// and the feed adapter, and would hit a null adapter without this wait.
		TestEnv.waitFor(() -> a.userProfile != null && feeds.getAdapter() != null);
		return a;
	}

	/** The header row of the profile's feed list (it holds the profile buttons). */
	private static View header(UserViewerActivity a) {
		ListView feeds = (ListView) a.findViewById(R.id.user_viewer_feeds_layout_list);
		// Position 0 is the header row; a new view is built on every call (no convertView), so it
		// reflects the adapter's current data rather than the view on screen.
		return feeds.getAdapter().getView(0, null, feeds);
	}

	/** Whether some row of the list (header rows included) shows the text. */
	private static boolean shows(ListView list, String text) {
		Adapter adapter = list.getAdapter();
		// A list with no adapter yet counts as not showing the text, which lets callers poll
		// before the list is bound.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (hasText(adapter.getView(i, null, list), text)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Depth-first search of the view tree using contains, so a search for 小明 also matches a view
	 * showing 小明1234.
	 */
	private static boolean hasText(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
			return true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (hasText(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True when some entry of the page's data array has this id; a page without a data array gives
	 * false.
	 */
	private static boolean hasId(JSONObject page, String id) throws Exception {
		JSONArray data = page.optJSONArray("data");
		for (int i = 0; data != null && i < data.length(); i++) {
			if (id.equals(data.getJSONObject(i).optString("id"))) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void otherUsersProfileShowsStatusesAndAlbums() throws Exception {
		// Makes the profile public so a stranger can see its statuses, unlike the default checked
		// in the next test.
		TestEnv.call("PUT", otherId() + "/preferences", otherToken(), "profile_privacy", "public");
		TestEnv.call("POST", otherId() + "/statuses", otherToken(), "content", "今天去爬山");
		TestEnv.call("POST", otherId() + "/albums", otherToken(), "name", "旅行相册", "privacy", "public");

		final UserViewerActivity a = openProfile(otherId());
		final ListView feeds = (ListView) a.findViewById(R.id.user_viewer_feeds_layout_list);
		// Feeds arrive after the profile itself, so the test waits for the status text before
		// checking the title.
		TestEnv.waitFor(() -> shows(feeds, "今天去爬山"));
		assertEquals(otherName, ((TextView) a.findViewById(R.id.user_viewer_title)).getText().toString());

		// The album button lives in the feed list's header row, not in the activity layout.
		header(a).findViewById(R.id.user_viewer_album_btn).performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(UserAlbumsActivity.class.getName(), intent.getComponent().getClassName());
		UserAlbumsActivity albums = Robolectric.buildActivity(UserAlbumsActivity.class, intent).setup().get();
		final ListView list = (ListView) albums.findViewById(R.id.user_albums_list);
		TestEnv.waitFor(() -> shows(list, "旅行相册"));
	}

	/** A stranger's feeds (friends-only profile, the default) stay hidden; the header shows who it is. */
	@Test
	public void friendsOnlyProfileHidesFeedsButShowsHeader() throws Exception {
		// No preferences call here, so the profile keeps the server's default privacy while this
		// status exists to be hidden.
		TestEnv.call("POST", otherId() + "/statuses", otherToken(), "content", "只给好友看");
		final UserViewerActivity a = openProfile(otherId());
		// Waiting for the name first proves the profile has loaded, so the assertFalse below
		// cannot pass merely because nothing has loaded yet.
		TestEnv.waitFor(() -> otherName.contentEquals(((TextView) header(a).findViewById(R.id.user_viewer_user_name)).getText()));
		assertEquals(View.VISIBLE, header(a).findViewById(R.id.user_viewer_addfriend_btn).getVisibility());
		assertFalse(shows((ListView) a.findViewById(R.id.user_viewer_feeds_layout_list), "只给好友看"));
	}

	@Test
	public void friendRequestWithMessageIsAcceptedAndBothListsShowIt() throws Exception {
		UserViewerActivity a = openProfile(otherId());
		// The add-friend button opens the request editor inside the same activity, which is why
		// its fields are found through a.
		header(a).findViewById(R.id.user_viewer_addfriend_btn).performClick();
		((EditText) a.findViewById(R.id.friendship_request_editor_content)).setText("我是你的同学");
		a.findViewById(R.id.friendship_request_editor_send).performClick();

		// A one-element array lets the lambda hand the found message out, since it cannot assign a
		// local variable.
		final String[] message = new String[1];
		TestEnv.waitFor(() -> {
			try {
				// Polls the other user's pending requests as that user; only the first entry
				// counts, and only when it comes from this user.
				JSONArray data = TestEnv.call("GET", otherId() + "/requests", otherToken()).getJSONArray("data");
				message[0] = data.length() > 0 && me.equals(data.getJSONObject(0).optString("id"))
						? data.getJSONObject(0).optString("message") : null;
			} catch (Exception e) {
				// Rethrows as unchecked so a lambda that calls the server can be passed to
				// waitFor.
				throw new RuntimeException(e);
			}
			return message[0] != null;
		});
		assertEquals("我是你的同学", message[0]);
		// The profile's relationship value the test expects once the request has been sent.
		assertEquals(1, a.userProfile.relationship);

		// The other user accepts directly on the server; the app takes no part in this step.
		TestEnv.call("POST", otherId() + "/accept_request", otherToken(), "requester_id", me);
		// setUp's signIn stored the token in the app's preferences, so the app's own token is read
		// back from there.
		String myToken = UserPrefs.getOauthToken(RuntimeEnvironment.getApplication());
		// After acceptance each user's following list holds the other.
		assertTrue(hasId(TestEnv.call("GET", me + "/following/profiles", myToken), otherId()));
		assertTrue(hasId(TestEnv.call("GET", otherId() + "/following/profiles", otherToken()), me));
		// A new profile screen is opened because the first one loaded its profile before the
		// acceptance.
		final UserViewerActivity again = openProfile(otherId());
		assertEquals(2, again.userProfile.relationship);
		TestEnv.waitFor(() -> shows(again.rightFriendsList, myName));
	}

	@Test
	public void tooLongFriendRequestMessageIsRefused() throws Exception {
		UserViewerActivity a = openProfile(otherId());
		header(a).findViewById(R.id.user_viewer_addfriend_btn).performClick();
		StringBuilder text = new StringBuilder();
		// Builds a 61-character message, long enough that the editor refuses it.
		for (int i = 0; i < 61; i++) {
			text.append('好');
		}
		((EditText) a.findViewById(R.id.friendship_request_editor_content)).setText(text);
		a.findViewById(R.id.friendship_request_editor_send).performClick();

		assertEquals(a.getString(R.string.friendship_request_message_length_err_hint), ShadowToast.getTextOfLatestToast());
		// The editor stays open (the input's parent remains visible) so the message can be
		// shortened.
		assertEquals(View.VISIBLE, ((View) a.findViewById(R.id.friendship_request_editor_content).getParent()).getVisibility());
		// Relationship stays 0 and the server holds no request, proving nothing was sent.
		assertEquals(0, a.userProfile.relationship);
		assertEquals(0, TestEnv.call("GET", otherId() + "/requests", otherToken()).getJSONArray("data").length());
	}

	@Test
	public void searchByNameFindsUserAndSuggestionCanBeDismissed() throws Exception {
		// A friend of a friend is suggested ("common" source).
		JSONObject friend = TestEnv.newUser("friend" + System.nanoTime() + "@example.com", "共同好友");
		String myToken = UserPrefs.getOauthToken(RuntimeEnvironment.getApplication());
		// Follow and accept, done for this user and then for the other, makes the new user a
		// friend of both, so the other user becomes a friend of a friend.
		TestEnv.call("POST", me + "/following", myToken, "target_id", friend.getString("user_id"));
		TestEnv.call("POST", friend.getString("user_id") + "/accept_request", friend.getString("access_token"), "requester_id", me);
		TestEnv.call("POST", otherId() + "/following", otherToken(), "target_id", friend.getString("user_id"));
		TestEnv.call("POST", friend.getString("user_id") + "/accept_request", friend.getString("access_token"), "requester_id", otherId());

		final FindFriendsActivity a = Robolectric.buildActivity(FindFriendsActivity.class).setup().get();
		final LinearLayout cards = (LinearLayout) a.findViewById(R.id.find_friends_suggestion_friends_layout);
		// Suggestion cards load in the background; wait until one shows the other user's name.
		TestEnv.waitFor(() -> hasText(cards, otherName));
		View card = cards.getChildAt(0);
		// The waitFor above guarantees some card holds the name, so this scan stops before passing
		// the last child.
		for (int i = 1; !hasText(card, otherName); i++) {
			card = cards.getChildAt(i);
		}
		card.findViewById(R.id.find_friends_suggestion_friend_item_ignore).performClick();
		// The card disappears at once in the app; the next wait checks that the server also stops
		// suggesting the user.
		assertFalse(hasText(cards, otherName));
		TestEnv.waitFor(() -> {
			try {
				// Queries only the common-friend source of suggestions, the one that produced the
				// card.
				return !hasId(TestEnv.call("GET", "suggestions/users/may_interested?src=common", myToken), otherId());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});

		((EditText) a.findViewById(R.id.find_friends_search_input)).setText(otherName);
		// Searching by name still finds the user after the suggestion was dismissed.
		a.findViewById(R.id.find_friends_search).performClick();
		final ListView list = (ListView) a.findViewById(R.id.find_friends_list);
		TestEnv.waitFor(() -> shows(list, otherName));
	}

	/** The phone's address book as Robolectric serves it: one row per number (Phone.CONTENT_URI). */
	public static final class PhoneBook extends ContentProvider {
		/**
		 * Static so the test can fill the rows before Robolectric creates the provider; columns
		 * are contact id, display name and number.
		 */
		static final MatrixCursor rows = new MatrixCursor(new String[] {Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER});

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Each query gets its own copy, so moving or closing the returned cursor never
			// disturbs rows for the next query; any other URI gets an empty cursor with the same
			// columns.
			MatrixCursor copy = new MatrixCursor(rows.getColumnNames());
			// moveToPosition(-1) rewinds before the first row so every query walks all rows.
			for (rows.moveToPosition(-1); uri.equals(Phone.CONTENT_URI) && rows.moveToNext();) {
				copy.addRow(new Object[] {rows.getString(0), rows.getString(1), rows.getString(2)});
			}
			return copy;
		}

		@Override
		public String getType(Uri uri) {
			// The provider is read-only: type, insert, delete and update return null or 0.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void boundMobileUploadsContactsAndListsThoseOnTheApp() throws Exception {
		// The other user has bound 13800000001; the phone knows them and one person not on the app.
		TestEnv.call("GET", otherId() + "/bind_mobile?mobile=13800000001", otherToken());
		TestEnv.call("POST", otherId() + "/bind_mobile", otherToken(), " mobile_verify_code",
				TestEnv.server().lastSmsCode("13800000001"));
		// The spaced form of the bound number; the test expects the app to still match this
		// contact to the other user.
		PhoneBook.rows.addRow(new Object[] {"1", "王芳", "138 0000 0001"});
		PhoneBook.rows.addRow(new Object[] {"2", "李雷", "13900000002"});
		// Registers PhoneBook under the contacts authority so the app's address-book queries reach
		// it.
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);

		final ApiServer server = TestEnv.server();
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityLauncher.openContacts(from);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(SyncContactsActivity.class.getName(), intent.getComponent().getClassName());
		final SyncContactsActivity sync = Robolectric.buildActivity(SyncContactsActivity.class, intent).setup().get();
		((EditText) sync.findViewById(R.id.phone_number_input)).setText("13700000003");
		sync.findViewById(R.id.sync_contacts_send).performClick();
		TestEnv.waitFor(() -> server.lastSmsCode("13700000003") != null);
		((EditText) sync.findViewById(R.id.verify_code_input)).setText(server.lastSmsCode("13700000003"));
		sync.findViewById(R.id.sync_contacts_verify).performClick();
		// The sync screen finishes once verification succeeds, having started the contacts list.
		TestEnv.waitFor(() -> sync.isFinishing());

		intent = shadowOf(sync).getNextStartedActivity();
		assertEquals(ContactsActivity.class.getName(), intent.getComponent().getClassName());
		final ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class, intent).setup().get();
		// Four rows means two section headers plus two contacts; waiting for row 3's photo waits
		// for the server's answer on which contacts are on the app.
		TestEnv.waitFor(() -> contacts.adapter != null && contacts.adapter.getCount() == 4
				&& contacts.adapter.getItem(3).photo != null);
		// Rows: header L, 李雷 (not on the app: invite), header W, 王芳 (on the app: add as friend).
		assertEquals("李雷", contacts.adapter.getItem(1).name);
		// The matched contact carries the other user's id in its photo.
		assertEquals(otherId(), contacts.adapter.getItem(3).photo.id);
		View user = contacts.adapter.getView(3, null, contacts.listView);
		assertEquals(View.VISIBLE, user.findViewById(R.id.local_simple_contact_list_item_imagetalk_avatar).getVisibility());
		assertTrue(hasText(user, contacts.getString(R.string.add_friend)));
		// Row 1, the contact not on the app, shows an invite button instead.
		View invite = contacts.adapter.getView(1, null, contacts.listView).findViewById(R.id.local_simple_contact_list_item_invite);
		assertEquals(contacts.getString(R.string.send_invite), ((TextView) invite).getText().toString());

		invite.performClick();
		Intent sms = shadowOf(contacts).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The invite opens an SMS to the contact's number as stored.
		assertEquals("smsto:13900000002", sms.getDataString());
		// The contacts screen stays open while the SMS app handles the invite.
		assertFalse(contacts.isFinishing());
	}
}
