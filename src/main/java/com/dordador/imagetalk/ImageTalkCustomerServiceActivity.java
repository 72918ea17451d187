/*
 * Shows the profile page of a fixed customer-service account and lets the signed-in user message
 * it or send it a friend request. onCreate reads cached message threads, binds the views, then
 * starts FetchCustomerServiceTask on a new thread. That task posts Runnables (ShowLoadingTask,
 * ShowNetworkErrorTask, ShowContentTask, HideLoadingTask) to the handler, so every view change
 * runs on the UI thread. The posted order decides what stays visible. The loading flag and the
 * customerService field are shared between the worker thread and the UI thread.
 */
package com.dordador.imagetalk;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.View;
import android.widget.TextView;

import com.dordador.imagetalk.model.Conversation;
import com.dordador.imagetalk.model.NameEntry;
import com.dordador.imagetalk.model.UserBrief;
import com.dordador.imagetalk.model.UserProfile2;
import com.dordador.util.FileCache;
import com.dordador.util.ImageLoader;
import com.dordador.util.ImageUtils;
import com.dordador.util.NetUtils;
import com.dordador.util.PicLoader;
import com.dordador.util.ToastUtils;
import com.dordador.util.UrlBuilder;
import com.dordador.util.UserPrefs;
import com.dordador.widget.CircleAvatarView;
import com.dordador.widget.PersonalSplashView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageTalkCustomerServiceActivity extends NetworkBaseActivity {

	/**
	 * Started in onResume and stopped in onPause together with picDownloader; both are handed to
	 * the avatar and splash views in ShowContentTask.
	 */
	private ImageLoader picLoader;
	private PicLoader picDownloader;

	/**
	 * Fixed identity of the customer-service account, set in onCreate; its id is what
	 * loadCustomerService fetches and what onClick matches against cached threads.
	 */
	private UserBrief user = null;

	/**
	 * Written by the worker thread and kept across refreshes: a failed or empty fetch leaves the
	 * previous profile in place.
	 */
	private UserProfile2 customerService;
	/**
	 * Stays null when there is no signed-in user id or no cached messages, and then onClick opens
	 * a message screen without a thread id.
	 */
	private ArrayList<Conversation> threads;

	private Time time;
	private View loadingLayout;
	private View contentLayout;
	private View networkErrorLayout;
	/**
	 * True while a fetch is running; the refresh button checks it so that two fetch threads are
	 * not started at once.
	 */
	private boolean loading = false;
	private TextView titleView;
	private PersonalSplashView splashView;

	private CircleAvatarView avatarView;
	private View friendsLayout;
	private View avatarTimelineLayout;
	private View noContentLayout;
	private View addFriendLayout;
	private View waitingLayout;

	/**
	 * Created while the activity is constructed on the main thread, so posted Runnables run on the
	 * UI thread. Message 0 is sent by the fetch task on a network failure and shows a toast.
	 */
	private Handler handler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				ToastUtils.showShort(ImageTalkCustomerServiceActivity.this,
						getString(R.string.network_connection_occured_error));
				break;
			default:
				break;
			}
		}
	};



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		user = new UserBrief("20110813", getString(R.string.imagetalk_customer_service));

		time = new Time();
		time.setToNow();

		picLoader = new ImageLoader();
		picDownloader = new PicLoader(this);

		// Runs before any view exists because it only fills the threads list from the file cache.
		loadCachedThreads();


		setContentView(R.layout.imagetalk_customer_service);

		// Find the loading hint layout and hide it.
		loadingLayout = findViewById(R.id.imagetalk_customer_service_loading_layout);
		loadingLayout.setVisibility(View.GONE);

		// Find the network error hint layout.
		networkErrorLayout = findViewById(R.id.imagetalk_customer_service_network_err_hint);
		loadingLayout.setVisibility(View.GONE);

		// Hide content layout to wait for data loading
		contentLayout = findViewById(R.id.imagetalk_customer_service_content);
		contentLayout.setVisibility(View.GONE);

		// Get views
		avatarView = (CircleAvatarView) findViewById(R.id.imagetalk_customer_service_avatar);
		noContentLayout = findViewById(R.id.imagetalk_customer_service_no_visible_content);
		friendsLayout = findViewById(R.id.imagetalk_customer_service_friends_visible_layout);
		waitingLayout = findViewById(R.id.imagetalk_customer_service_wating_layout);
		addFriendLayout = findViewById(R.id.imagetalk_customer_service_add_friend_layout);
		avatarTimelineLayout = findViewById(R.id.imagetalk_customer_service_avatar_timeline);
		avatarTimelineLayout.setVisibility(View.GONE);
		splashView = (PersonalSplashView) findViewById(R.id.imagetalk_customer_service_personal_splash);
		titleView = (TextView) findViewById(R.id.imagetalk_customer_service_title);

		// Called last because the tasks it posts use the layout fields found above.
		loadCustomerService();
	}



	@Override
	protected void onResume() {
		super.onResume();

		picLoader.start();
		picDownloader.start();
	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code matches the one passed to startActivityForResult in onClick; on success
		// the add-friend button gives way to the waiting hint.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Friendship request sent
			case 374364:
				addFriendLayout.setVisibility(View.GONE);
				avatarTimelineLayout.setVisibility(View.VISIBLE);
				waitingLayout.setVisibility(View.VISIBLE);
				break;
			}
		}
	}



	@Override
	protected void onPause() {
		super.onPause();

		picLoader.stop();
		picDownloader.stop();
	}



	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	// ==================================================
	// Callback to xml events.
	// ==================================================
	public void onClick(View view) {
		switch (view.getId()) {
		// Finds an existing conversation with the customer-service account so that
		// MessageThreadActivity continues it instead of starting a new one.
		case R.id.imagetalk_customer_service_message_to: {
			if (user == null) {
				break;
			}

			UserBrief receiver = new UserBrief(user.id, user.name);
			String userId = UserPrefs.getUserId(this);
			String threadId = null;

			if (threads != null) {
				for (int i = 0; i < threads.size(); i++) {
					Conversation thread = threads.get(i);
					String senderId = thread.sender.id;
					String receiverId = thread.receiver.id;
					// A thread matches when the current user and the customer-service id each
					// appear as sender or receiver. Example: sender is the current user and
					// receiver is the service id, so me and that are both true and its id is used;
					// the loop stops at the first match.
					boolean me = userId.equals(senderId) || userId.equals(receiverId);
					boolean that = receiver.id.equals(senderId) || receiver.id.equals(receiverId);

					if (me && that) {
						threadId = thread.id;
						break;
					}
				}
			}

			Intent msgInt = new Intent(this, MessageThreadActivity.class);
			msgInt.putExtra("post_to", receiver);
			if (!TextUtils.isEmpty(threadId)) {
				msgInt.putExtra("message_thread_id", threadId);
			}
			startActivity(msgInt);


			break;
		}

		case R.id.imagetalk_customer_service_add_friend: {
			if (user == null) {
				break;
			}

			Intent intent = new Intent(this, FriendshipRequestActivity.class);
			intent.putExtra("user_info", user);
			// The result comes back to onActivityResult under the same request code.
			startActivityForResult(intent, 374364);
			break;
		}

		case R.id.network_error_hint_refresh: {
			if (!loading) {
				ToastUtils.showShort(this, getString(R.string.trying_to_refresh));
				loadCustomerService();
			}
			break;
		}
		}
	}

	// ==================================================
	// Load customer service profile
	// ==================================================
	private void loadCustomerService() {
		// Each call starts a fresh thread; only the refresh path guards against overlap through
		// the loading flag.
		new Thread(new FetchCustomerServiceTask(user.id)).start();
	}

	// ==================================================
	// Load threads
	// ==================================================
	private void loadCachedThreads() {
		String userId = UserPrefs.getUserId(this);
		if (TextUtils.isEmpty(userId)) {
			return;
		}

		// A null result means nothing is cached for this user, so threads stays null.
		JSONObject obj = FileCache.getMessages(userId);
		if (obj == null) {
			return;
		}

		threads = new ArrayList<Conversation>();

		JSONArray data = obj.optJSONArray("data");
		// A missing data array yields an empty list; entries for which fromJson returns null are
		// skipped.
		for (int i = 0; data != null && i < data.length(); i++) {
			Conversation conversation = Conversation.fromJson(data.optJSONObject(i));
			if (conversation != null) {
				threads.add(conversation);
			}
		}
	}

	// ==================================================
	//
	// Imagetalk task types
	//
	// ==================================================

	// ==================================================
	// Fetch customer service task
	// ==================================================
	private final class FetchCustomerServiceTask implements Runnable {
		private String userId;
		public FetchCustomerServiceTask(String userId) {
			this.userId = userId;
		}

		@Override
		public final void run() {
			try {
				// Set on the worker thread before the loading view is posted, so a refresh tap
				// during the fetch is ignored.
				loading = true;

				if (handler != null) {
					handler.post(new ShowLoadingTask());
				}

				UrlBuilder ub = new UrlBuilder().appendUserId(userId);
				String url = ub.toString();
				JSONObject json = NetUtils.getJson(ImageTalkCustomerServiceActivity.this,
						url, ImageUtils.getOauthToken(ImageTalkCustomerServiceActivity.this));
				// A null response leaves customerService unchanged, so the previous profile, if
				// any, is shown again.
				if (json != null) {
					customerService = UserProfile2.fromJson(json);
				}
			} catch (NetUtils.NetworkException e) {
				// The error hint is shown only when no profile has ever loaded; with an older
				// profile, only the toast appears and ShowContentTask redisplays that profile.
				if (handler != null) {
					handler.sendEmptyMessage(0);
					if (customerService == null) {
						handler.post(new ShowNetworkErrorTask());
					}
				}
			} finally {
				// The finally block runs on success and on failure, so loading is always cleared
				// and the content and hide-loading tasks are always posted. When customerService
				// is still null, ShowContentTask only hides the loading view and leaves the error
				// hint in place.
				loading = false;

				if (handler != null) {
					handler.post(new ShowContentTask(customerService));
					handler.post(new HideLoadingTask());
				}
			}
		}
	}

	// ==================================================
	// Show loading task
	// ==================================================
	private final class ShowLoadingTask implements Runnable {

		@Override
		public final void run() {
			// Content is hidden during a refresh and shown again only by ShowContentTask when a
			// profile exists.
			contentLayout.setVisibility(View.GONE);

			loadingLayout.setVisibility(View.VISIBLE);
			networkErrorLayout.setVisibility(View.GONE);
		}

	}

	// ==================================================
	// Hide loading task
	// ==================================================
	private final class HideLoadingTask implements Runnable {

		@Override
		public final void run() {
			loadingLayout.setVisibility(View.GONE);
		}

	}

	// ==================================================
	// Show content task
	// ==================================================
	private final class ShowContentTask implements Runnable {

		private UserProfile2 info;

		public ShowContentTask(UserProfile2 info) {
			this.info = info;
		}

		@Override
		public final void run() {
			loadingLayout.setVisibility(View.GONE);

			// A null profile means the first fetch failed; the method returns so that the error
			// hint stays the visible state.
			if (info == null) {
				return;
			}

			contentLayout.setVisibility(View.VISIBLE);

			if (!TextUtils.isEmpty(info.name)) {
				titleView.setText(info.name);
			}

			avatarView.setPicItem(picDownloader, picLoader,
					new UserBrief(info.id, info.name));

			// The splash entry reuses the fixed account id with the profile's splash value.
			splashView.setPicItem(picDownloader, picLoader,
					new NameEntry("20110813", info.splash, null));

			// Relationship 2: friends, 1: request waiting for approval
			if (info.relationship == 2
					|| info.id.equals(UserPrefs.getUserId(ImageTalkCustomerServiceActivity.this))) {
				friendsLayout.setVisibility(View.VISIBLE);
				avatarTimelineLayout.setVisibility(View.GONE);
				noContentLayout.setVisibility(View.GONE);
			} else {
				// A pending request hides the add-friend button and shows the waiting hint,
				// matching the state that onActivityResult sets after a request is sent.
				if (info.relationship == 1) {
					friendsLayout.setVisibility(View.GONE);

					noContentLayout.setVisibility(View.VISIBLE);
					addFriendLayout.setVisibility(View.GONE);
					avatarTimelineLayout.setVisibility(View.VISIBLE);
					waitingLayout.setVisibility(View.VISIBLE);

				} else {
					// For any other relationship value, the add-friend layout keeps its current
					// visibility, so the user can send a request.
					friendsLayout.setVisibility(View.GONE);
					avatarTimelineLayout.setVisibility(View.VISIBLE);
					noContentLayout.setVisibility(View.VISIBLE);
				}
			}
		}

	}

	// ==================================================
	// Show network error hint task
	// ==================================================
	private final class ShowNetworkErrorTask implements Runnable {

		@Override
		public final void run() {
			// Posted before ShowContentTask and HideLoadingTask, so those later tasks must not
			// hide this hint when the profile is null.
			contentLayout.setVisibility(View.GONE);

			loadingLayout.setVisibility(View.GONE);
			networkErrorLayout.setVisibility(View.VISIBLE);
		}

	}

}
