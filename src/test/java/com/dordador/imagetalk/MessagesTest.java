/*
 * Robolectric tests that create users and content on the TestEnv server, sign one user in and
 * drive notification, guestbook, message-thread, conversation-list and share activities. When one
 * activity starts another, the next is built from the intent captured with getNextStartedActivity,
 * so each step runs on exactly the extras the app produced. Outcomes are checked in views and
 * toasts and by reading the server back. Static helpers extract ids and tokens from user JSON,
 * make friendships, upload a photo, and read unread notifications or guestbook replies; each
 * helper that can throw rethrows unchecked, so it can run inside waitFor lambdas.
 */
package com.dordador.imagetalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dordador.imagetalk.model.Identifiable;
import com.dordador.imagetalk.model.Message2;
import com.dordador.imagetalk.model.Message3.MessageStatus;
import com.dordador.imagetalk.model.Notification2;
import com.dordador.imagetalk.model.Photo2;
import com.dordador.imagetalk.model.UserBrief;
import com.dordador.util.ActivityLauncher;
import com.dordador.util.NetUtils;
import com.dordador.util.UrlBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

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

/** Notifications, guestbook replies, private messages and sharing (J22, J23, J24). */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
	/**
	 * The Robolectric application, used for intents, string lookups and uploads.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		TestEnv.server();
	}

	/** Lets this test's background work end before the next test's set-up (TestEnv.settle). */
	@After
	public void settle() {
		TestEnv.settle();
	}

	/** J22: another user's comment shows in the notifications tab, opens its photo, and mark-read clears the count. */
	@Test
	public void commentNotificationOpensPhotoAndMarkReadClearsCount() throws Exception {
		JSONObject owner = TestEnv.newUser("n-owner@example.com", "阿明");
		JSONObject friend = TestEnv.newUser("n-friend@example.com", "小红");
		String photoId = postPhoto(owner);
		// Two items are created for the owner, both by the friend: a comment on the photo and a
		// guestbook message. The owner signs in only afterwards, so both are waiting when the
		// activity loads.
		TestEnv.call("POST", photoId + "/comments", token(friend), "content", "拍得真好");
		TestEnv.call("POST", uid(owner) + "/guestbook/messages", token(friend), "content", "周末见");
		TestEnv.signIn(owner, "n-owner@example.com");

		NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class,
				new Intent(app, NotificationActivity.class)).setup().get();
		TestEnv.waitFor(() -> activity.notificationAdapter != null && activity.notificationAdapter.getSource().getCount() == 2);
		TextView badge = activity.findViewById(R.id.notification_tab_notification_new_indicator);
		// The badge shows both unread items.
		assertEquals("2", badge.getText().toString());
		// The two rows can come in either order, so the comment row is found by its type.
		int comment = indexOf(activity, "comment");
		View row = activity.notificationAdapter.getView(comment, null, activity.notificationList);
		assertTrue(text(row, R.id.notification_list_item_notification).contains("小红"));

		// Opening the row marks it read, so the badge drops from 2 to 1; the started intent names
		// the commented photo.
		clickRow(activity.notificationList, row, comment);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(PhotoDetailsViewerActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(photoId, opened.getStringExtra("image_uuid"));
		assertEquals("1", badge.getText().toString());

		// Read-all hides the badge at once, and the server's unread list then becomes empty.
		activity.findViewById(R.id.notification_read_all).performClick();
		assertEquals(View.GONE, badge.getVisibility());
		TestEnv.waitFor(() -> unreadNotifications(owner) == 0);
	}

	/** The system tab shows the operator's notice; a pending friend request stays out of it. */
	@Test
	public void systemTabShowsOperatorNoticeOnly() throws Exception {
		JSONObject owner = TestEnv.newUser("s-owner@example.com", "阿明");
		JSONObject asker = TestEnv.newUser("s-asker@example.com", "小红");
		// The owner has both a pending follow request and an operator notice; the system tab must
		// list only the notice.
		TestEnv.call("POST", uid(asker) + "/following", token(asker), "target_id", uid(owner));
		TestEnv.server().postSystemNotification(uid(owner), "text", "图说今晚十点维护", null);
		TestEnv.signIn(owner, "s-owner@example.com");
		NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class,
				new Intent(app, NotificationActivity.class)).setup().get();
		// Switching to the system tab is what creates sysNotificationAdapter, so the wait checks
		// that it is not null.
		activity.findViewById(R.id.notification_tab_sys_notification_indicator_layout).performClick();
		TestEnv.waitFor(() -> activity.sysNotificationAdapter != null);
		assertEquals(1, activity.sysNotificationAdapter.getSource().getCount());
		View row = activity.sysNotificationAdapter.getView(0, null, activity.sysNotificationList);
		assertEquals("图说今晚十点维护", text(row, R.id.sys_notification_list_item_notification));
	}

	/** A comment on my wake event (recorded by the other client) opens the event from its notification. */
	@Test
	public void commentOnWakeEventOpensItFromNotification() throws Exception {
		JSONObject owner = TestEnv.newUser("w-owner@example.com", "阿明");
		JSONObject friend = TestEnv.newUser("w-friend@example.com", "小红");
		// The event is recorded with a null payload; its returned id is what the notification
		// click must pass as wakeup_sleep_info_ID.
		String event = TestEnv.server().recordUserEvent(uid(owner), "wake", null);
		TestEnv.call("POST", event + "/comments", token(friend), "content", "早");
		TestEnv.signIn(owner, "w-owner@example.com");
		NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class,
				new Intent(app, NotificationActivity.class)).setup().get();
		TestEnv.waitFor(() -> activity.notificationAdapter != null && activity.notificationAdapter.getSource().getCount() == 1);
		clickRow(activity.notificationList, activity.notificationAdapter.getView(0, null, activity.notificationList), 0);

		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(event, opened.getStringExtra("wakeup_sleep_info_ID"));
		WakeupSleepViewerActivity viewer = Robolectric.buildActivity(WakeupSleepViewerActivity.class, opened).setup().get();
		TestEnv.waitFor(() -> "阿明起床了".equals(text(viewer, R.id.wakeup_sleep_viewer_header_content)));
		ListView comments = viewer.findViewById(R.id.wakeup_sleep_viewer_list);
		// The first comment row follows the list's header views, so its adapter position is
		// getHeaderViewsCount().
		assertTrue(text(comments.getAdapter().getView(comments.getHeaderViewsCount(), null, comments),
				R.id.photo_details_comment_item_text).contains("早"));
	}

	/** An id that names no wake or sleep event closes the viewer with the read error. */
	@Test
	public void wakeViewerClosesOnAnIdThatIsNoEvent() throws Exception {
		JSONObject owner = TestEnv.newUser("w-none" + System.nanoTime() + "@example.com", "阿明");
		// A status id names a real object but not a wake or sleep event, so the viewer must finish
		// itself with the read error.
		String statusId = TestEnv.call("POST", uid(owner) + "/statuses", token(owner), "content", "早").getString("id");
		Intent open = new Intent(app, WakeupSleepViewerActivity.class).putExtra("wakeup_sleep_info_ID", statusId)
				.putExtra("user_info", new UserBrief(uid(owner), "阿明"));
		WakeupSleepViewerActivity viewer = Robolectric.buildActivity(WakeupSleepViewerActivity.class, open).setup().get();
		TestEnv.waitFor(viewer::isFinishing);
		assertEquals(app.getString(R.string.read_data_error), ShadowToast.getTextOfLatestToast());
	}

	/** J22: a guestbook message opened from its notification gets a reply. */
	@Test
	public void guestbookMessageGetsReply() throws Exception {
		JSONObject owner = TestEnv.newUser("g-owner@example.com", "阿明");
		JSONObject friend = TestEnv.newUser("g-friend@example.com", "小红");
		// The message id is kept so that its replies can be queried from the server later.
		String messageId = TestEnv.call("POST", uid(owner) + "/guestbook/messages", token(friend), "content", "周末见")
				.getString("id");
		TestEnv.signIn(owner, "g-owner@example.com");
		NotificationActivity notifications = Robolectric.buildActivity(NotificationActivity.class,
				new Intent(app, NotificationActivity.class)).setup().get();
		TestEnv.waitFor(() -> notifications.notificationAdapter != null
				&& notifications.notificationAdapter.getSource().getCount() == 1);
		clickRow(notifications.notificationList,
				notifications.notificationAdapter.getView(0, null, notifications.notificationList), 0);

		// The details screen is built from the intent that the notification click started.
		LeaveMessageDetailsActivity details = Robolectric.buildActivity(LeaveMessageDetailsActivity.class,
				shadowOf(notifications).getNextStartedActivity()).setup().get();
		TestEnv.waitFor(() -> "小红".equals(text(details, R.id.leave_message_details_name)));
		assertEquals("周末见", text(details, R.id.leave_message_details_leave_message_content));
		details.findViewById(R.id.leave_message_details_reply).performClick();
		((EditText) details.findViewById(R.id.post_photo_talk)).setText("好的，不见不散");
		details.findViewById(R.id.post_photo_comments_done).performClick();

		TestEnv.waitFor(() -> replies(owner, messageId).length() == 1);
		JSONObject reply = replies(owner, messageId).getJSONObject(0);
		assertEquals("好的，不见不散", reply.getString("content"));
		// The reply's sender is the signed-in owner, not the friend who wrote the message.
		assertEquals(uid(owner), reply.getJSONObject("sender").getString("id"));
	}

	/** A reply is checked before anything is sent: an empty one is refused. */
	@Test
	public void emptyGuestbookReplyIsRefused() throws Exception {
		JSONObject owner = TestEnv.newUser("g2-owner@example.com", "阿明");
		JSONObject friend = TestEnv.newUser("g2-friend@example.com", "小红");
		JSONObject message = TestEnv.call("POST", uid(owner) + "/guestbook/messages", token(friend), "content", "在吗");
		TestEnv.signIn(owner, "g2-owner@example.com");
		// built as NotificationActivity builds it from a gb_message notification
		Message2 entry = new Message2(message.getString("id"), null, false, "在吗", new UserBrief(uid(friend), "小红"),
				new UserBrief(uid(owner), "阿明"), null, 0, 0);
		Intent intent = new Intent(app, LeaveMessageDetailsActivity.class).putExtra("leave_message", entry);
		LeaveMessageDetailsActivity details = Robolectric.buildActivity(LeaveMessageDetailsActivity.class, intent).setup().get();
		details.findViewById(R.id.leave_message_details_reply).performClick();
		((EditText) details.findViewById(R.id.post_photo_talk)).setText("   ");
		details.findViewById(R.id.post_photo_comments_done).performClick();
		assertEquals(app.getString(R.string.comments_cannot_be_empty), ShadowToast.getTextOfLatestToast());
		assertEquals(0, replies(owner, message.getString("id")).length());
	}

	/** J23: a message sent from a profile shows in both users' threads and in the receiver's MessagesActivity. */
	@Test
	public void messageFromProfileShowsInBothThreadsAndConversationList() throws Exception {
		JSONObject sender = TestEnv.newUser("m-sender@example.com", "阿明");
		JSONObject receiver = TestEnv.newUser("m-receiver@example.com", "小红");
		befriend(sender, receiver);
		TestEnv.signIn(sender, "m-sender@example.com");
		// as UserViewerActivity starts it from the profile's message button
		Intent fromProfile = new Intent(app, MessageThreadActivity.class).putExtra("post_to",
				new UserBrief(uid(receiver), "小红"));
		MessageThreadActivity thread = Robolectric.buildActivity(MessageThreadActivity.class, fromProfile).setup().get();
		TestEnv.waitFor(() -> thread.messageThread != null); // the thread's own load has landed: sends join its list
		thread.messageInput.setText("晚上一起吃饭");
		thread.findViewById(R.id.message_thread_send).performClick();
		// The sent message becomes the thread's only row, and the wait holds until its status is
		// Posted.
		TestEnv.waitFor(() -> thread.adapter.getCount() == 1 && thread.adapter.getItem(0).status == MessageStatus.Posted);
		assertEquals("晚上一起吃饭", thread.adapter.getItem(0).content);

		// Signing in as the receiver before building MessagesActivity makes the list show the
		// receiver's conversations.
		TestEnv.signIn(receiver, "m-receiver@example.com");
		MessagesActivity messages = Robolectric.buildActivity(MessagesActivity.class, new Intent(app, MessagesActivity.class))
				.setup().get();
		ListView list = messages.findViewById(R.id.messages_list);
		TestEnv.waitFor(() -> list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("阿明", text(row, R.id.messages_list_item_name));
		assertEquals("晚上一起吃饭", text(row, R.id.messages_list_item_summary));
		// The receiver has not opened the thread yet, so it shows one unread message.
		assertEquals("1", text(row, R.id.messages_list_item_unread));

		clickRow(list, row, 0);
		MessageThreadActivity peerThread = Robolectric.buildActivity(MessageThreadActivity.class,
				shadowOf(messages).getNextStartedActivity()).setup().get();
		TestEnv.waitFor(() -> peerThread.adapter != null && peerThread.adapter.getCount() == 1);
		assertEquals("晚上一起吃饭", peerThread.adapter.getItem(0).content);
		// The receiver's thread shows the message with the sender's id.
		assertEquals(uid(sender), peerThread.adapter.getItem(0).sender.id);
	}

	/** J23: a message typed in the known thread that Find friends' 私信 button opens reaches the receiver. */
	@Test
	public void messageFromFindFriendsReachesReceiver() throws Exception {
		JSONObject sender = TestEnv.newUser("f-sender@example.com", "阿明");
		// nanoTime modulo 10000 adds up to four digits to the name, so the search name changes
		// between runs and is less likely to match older users.
		String name = "小芳" + System.nanoTime() % 10000;
		JSONObject receiver = TestEnv.newUser("f-receiver@example.com", name);
		befriend(sender, receiver);
		// A type "1" message sent through messages/inbox creates the thread on the server before
		// the app is started.
		TestEnv.call("POST", "messages/inbox", token(sender), "ids", uid(receiver), "content", "在吗", "type", "1");
		TestEnv.signIn(sender, "f-sender@example.com");
		// the conversation list seen once keeps the thread in the app's cache, where Find friends looks it up
		MessagesActivity messages = Robolectric.buildActivity(MessagesActivity.class, new Intent(app, MessagesActivity.class))
				.setup().get();
		TestEnv.waitFor(() -> ((ListView) messages.findViewById(R.id.messages_list)).getAdapter().getCount() == 1);

		FindFriendsActivity find = Robolectric.buildActivity(FindFriendsActivity.class).setup().get();
		((EditText) find.findViewById(R.id.find_friends_search_input)).setText(name);
		find.findViewById(R.id.find_friends_search).performClick();
		ListView found = find.findViewById(R.id.find_friends_list);
		// The first result's message button may appear after the list itself, so the wait checks
		// for both.
		TestEnv.waitFor(() -> found.getAdapter() != null && found.getAdapter().getCount() > 0
				&& found.getAdapter().getView(0, null, found).findViewById(R.id.find_friends_list_item_message) != null);
		found.getAdapter().getView(0, null, found).findViewById(R.id.find_friends_list_item_message).performClick();
		MessageThreadActivity thread = Robolectric.buildActivity(MessageThreadActivity.class,
				shadowOf(find).getNextStartedActivity()).setup().get();
		TestEnv.waitFor(() -> thread.messageThread != null);
		thread.messageInput.setText("周末见");
		thread.findViewById(R.id.message_thread_send).performClick();
		// The receiver's first thread is read as the conversation with the sender.
		String threadId = TestEnv.call("GET", "me/messages", token(receiver)).getJSONArray("data").getJSONObject(0).getString("id");
		TestEnv.waitFor(() -> {
			try {
				return TestEnv.call("GET", threadId + "/messages", token(receiver)).toString().contains("周末见");
			} catch (Exception e) {
				// Unlike a "not yet" result, a failing server call is rethrown and ends the wait
				// with an error.
				throw new RuntimeException(e);
			}
		});
	}

	/** The server refuses messages between non-friends; the thread marks the message failed. */
	@Test
	public void messageToNonFriendFails() throws Exception {
		JSONObject sender = TestEnv.newUser("m2-sender@example.com", "阿明");
		// No friendship is made with the stranger, so the server refuses the message.
		JSONObject stranger = TestEnv.newUser("m2-stranger@example.com", "路人");
		TestEnv.signIn(sender, "m2-sender@example.com");
		MessageThreadActivity thread = Robolectric.buildActivity(MessageThreadActivity.class,
				new Intent(app, MessageThreadActivity.class).putExtra("post_to", new UserBrief(uid(stranger), "路人")))
				.setup().get();
		TestEnv.waitFor(() -> thread.messageThread != null); // the thread's own load has landed: sends join its list
		thread.messageInput.setText("你好");
		thread.findViewById(R.id.message_thread_send).performClick();
		// The message still becomes a row, and the wait holds until it reaches status Failed; the
		// toast gives the not-friends reason.
		TestEnv.waitFor(() -> thread.adapter.getCount() == 1 && thread.adapter.getItem(0).status == MessageStatus.Failed);
		assertEquals(app.getString(R.string.message_post_failed_not_your_friends), ShadowToast.getTextOfLatestToast());
	}

	/** J24: a photo shared to the feed and as a message reaches the server. */
	@Test
	public void photoSharedToFeedAndAsMessageReachesServer() throws Exception {
		JSONObject owner = TestEnv.newUser("s-owner@example.com", "阿明");
		JSONObject friend = TestEnv.newUser("s-friend@example.com", "小红");
		befriend(owner, friend);
		String photoId = postPhoto(owner);
		TestEnv.signIn(owner, "s-owner@example.com");
		// Photo2 is built from the server's JSON for the photo, the same object the share
		// launchers are given.
		Photo2 photo = Photo2.fromJson(TestEnv.call("GET", photoId, token(owner)));
		// A bare Activity serves as the launcher, so the intents captured from it are only those
		// made by ActivityLauncher.
		Activity viewer = Robolectric.buildActivity(Activity.class).setup().get();

		ActivityLauncher.shareToFeeds(viewer, photo);
		ShareActivity toFeeds = Robolectric.buildActivity(ShareActivity.class, shadowOf(viewer).getNextStartedActivity())
				.setup().get();
		// The content layout opens the text box; done keeps the text and ok sends the share.
		toFeeds.findViewById(R.id.share_content_layout).performClick();
		((EditText) toFeeds.findViewById(R.id.share_content_edit)).setText("看看这张");
		toFeeds.findViewById(R.id.share_content_done).performClick();
		toFeeds.findViewById(R.id.share_ok).performClick();
		TestEnv.waitFor(toFeeds::isFinishing);
		// The first own-feed item must be a forward that carries the typed text.
		JSONObject feedItem = TestEnv.call("GET", uid(owner) + "/own_feeds", token(owner)).getJSONArray("data")
				.getJSONObject(0);
		assertEquals("forward", feedItem.getString("type"));
		assertTrue(feedItem.toString().contains("看看这张"));

		ActivityLauncher.shareToMessage(viewer, photo);
		ShareActivity toFriend = Robolectric.buildActivity(ShareActivity.class, shadowOf(viewer).getNextStartedActivity())
				.setup().get();
		toFriend.findViewById(R.id.share_add).performClick();
		// Pressing add opens FriendChooserActivity for a result, which is answered below with a
		// list of one friend under "choosed_friends".
		Intent chooser = shadowOf(toFriend).getNextStartedActivity();
		assertEquals(FriendChooserActivity.class.getName(), chooser.getComponent().getClassName());
		ArrayList<UserBrief> chosen = new ArrayList<UserBrief>();
		chosen.add(new UserBrief(uid(friend), "小红"));
		shadowOf(toFriend).receiveResult(chooser, Activity.RESULT_OK,
				new Intent().putParcelableArrayListExtra("choosed_friends", chosen));
		// The chosen friend's name fills the receiver field before the share is sent.
		assertEquals("小红", text(toFriend, R.id.share_to));
		toFriend.findViewById(R.id.share_ok).performClick();
		TestEnv.waitFor(toFriend::isFinishing);

		String threadId = TestEnv.call("GET", "me/messages", token(friend)).getJSONArray("data").getJSONObject(0)
				.getString("id");
		JSONObject message = TestEnv.call("GET", threadId + "/messages", token(friend)).getJSONObject("messages")
				.getJSONArray("data").getJSONObject(0);
		// The friend's first message has type 2, and its share object names the photo.
		assertEquals(2, message.getInt("type"));
		assertEquals(photoId, message.getJSONObject("share").getString("id"));
	}

	/** Sharing as a message needs a receiver: without one nothing is sent. */
	@Test
	public void shareAsMessageWithoutReceiverIsRefused() throws Exception {
		JSONObject owner = TestEnv.newUser("s2-owner@example.com", "阿明");
		String photoId = postPhoto(owner);
		TestEnv.signIn(owner, "s2-owner@example.com");
		Activity viewer = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityLauncher.shareToMessage(viewer, Photo2.fromJson(TestEnv.call("GET", photoId, token(owner))));
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, shadowOf(viewer).getNextStartedActivity())
				.setup().get();
		// Without a chosen receiver, ok only shows a toast: the activity keeps running and starts
		// nothing.
		share.findViewById(R.id.share_ok).performClick();
		assertEquals(app.getString(R.string.please_choose_receiver), ShadowToast.getTextOfLatestToast());
		assertFalse(share.isFinishing());
		assertNull(shadowOf(share).getNextStartedActivity());
	}

	private static String uid(JSONObject user) {
		// optString rather than getString, so the helper throws no checked JSONException.
		return user.optString("user_id");
	}

	private static String token(JSONObject user) {
		return user.optString("access_token");
	}

	private static void befriend(JSONObject a, JSONObject b) throws Exception {
		TestEnv.call("POST", uid(a) + "/following", token(a), "target_id", uid(b));
		TestEnv.call("POST", uid(b) + "/accept_request", token(b), "requester_id", uid(a));
	}

	/** Uploads a small picture as the user, the way the app's uploader posts it. */
	private String postPhoto(JSONObject user) throws Exception {
		File file = File.createTempFile("photo", ".png");
		Files.write(file.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
		// The upload path is built as <user id>/photos by UrlBuilder.
		String url = new UrlBuilder().appendPath(uid(user)).appendPath("photos").toString();
		return NetUtils.postPicture(app, url, token(user), file, null).getString("id");
	}

	private static int unreadNotifications(JSONObject user) {
		try {
			// Counts the entries that the unread=1 query returns.
			return TestEnv.call("GET", uid(user) + "/notifications?unread=1", token(user)).getJSONArray("data").length();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static JSONArray replies(JSONObject user, String messageId) {
		try {
			// The replies listed for one guestbook message in the user's guestbook.
			return TestEnv.call("GET", uid(user) + "/guestbook/messages/" + messageId + "/replies", token(user))
					.getJSONArray("data");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The position of the first notification of the given type. */
	private static int indexOf(NotificationActivity activity, String type) {
		ArrayAdapter<Identifiable> items = activity.notificationAdapter.getSource();
		for (int i = 0; i < items.getCount(); i++) {
			// Each item in the notification list is cast to Notification2 to read its type; the
			// first match wins, and no match fails the test.
			if (type.equals(((Notification2) items.getItem(i)).type)) {
				return i;
			}
		}
		throw new AssertionError("no " + type + " notification");
	}

	private static void clickRow(ListView list, View row, int index) {
		// ListView positions include header views, so the position adds getHeaderViewsCount(),
		// while the id passed is the plain data index.
		list.performItemClick(row, list.getHeaderViewsCount() + index, index);
	}

	private static String text(Activity activity, int id) {
		// Text of a TextView looked up in the whole activity.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(View view, int id) {
		// Text of a TextView looked up inside one row view.
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
