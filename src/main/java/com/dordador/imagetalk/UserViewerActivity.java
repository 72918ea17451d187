/*
 * Shows another user's profile screen: a header with avatar, name, splash picture and friendship
 * controls sits above that user's paged feed, and a right-hand panel lists either common friends
 * or the profiles the user follows. onCreate wires the views and then starts LoadFeedsTask on a
 * plain thread. That task fetches the profile and the first feed page and posts Runnables to
 * messageHandler, which switch the screen between loading, error, privacy-hint and feed states.
 * Once the profile is known, ShowRightListRunnable picks the right panel's source from
 * userProfile.relationship, and the refresh and page tasks fill it. Friend requests and
 * unfriending run on their own threads and update relationship and the header at once, before the
 * server answers.
 */
package com.dordador.imagetalk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dordador.imagetalk.model.Conversation;
import com.dordador.imagetalk.model.Friend;
import com.dordador.imagetalk.model.Identifiable;
import com.dordador.imagetalk.model.NameEntry;
import com.dordador.imagetalk.model.Timeline;
import com.dordador.imagetalk.model.FeedParser;
import com.dordador.imagetalk.model.UserBrief;
import com.dordador.imagetalk.model.UserProfile2;
import com.dordador.imagetalk.view.UpdateLoadListView;
import com.dordador.util.ActivityLauncher;
import com.dordador.util.FileCache;
import com.dordador.util.ImageLoader;
import com.dordador.util.ImageUtils;
import com.dordador.util.NetUtils;
import com.dordador.util.PicLoader;
import com.dordador.util.ToastUtils;
import com.dordador.util.UrlBuilder;
import com.dordador.util.UserPrefs;
import com.dordador.widget.CircleAvatarView;
import com.dordador.widget.FeedsListView;
import com.dordador.widget.HorizontalSlipLayout;
import com.dordador.widget.PagedAdapter;
import com.dordador.widget.PagedAdapter.PageRequest;
import com.dordador.widget.PagedAdapter.PageResult;
import com.dordador.widget.PagedAdapter.PagingInfo;
import com.dordador.widget.PersonalSplashView;
import com.dordador.widget.SuspendFrameListView;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listens to both request-editor slide animations so it can track the animating flag, and to item
 * clicks in the right-hand friends list.
 */
public class UserViewerActivity extends NetworkBaseActivity
		implements Animation.AnimationListener, AdapterView.OnItemClickListener {
	/** The Constant MATCH_PARENT_PARAMS. */
	private static final FrameLayout.LayoutParams MATCH_PARENT_PARAMS =
			new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	
	/** The feeds adapter. */
	private PagedAdapter<Identifiable> feedsAdapter;

	/** The feeds list. */
	private FeedsListView feedsList;

	/** The header view. */
	private View headerView;

	/** Whether the feeds are being loaded. */
	private boolean loadingFeeds = false;

	/** The loading layout. */
	private View loadingLayout;

	/** The network error layout. */
	private View networkErrorLayout;

	/** The refresh button. */
	private View refreshButton;

	/** The requestEditText. */
	private EditText requestEditText;
	/**
	 * Shows 60 minus the current length of the request text, so the value goes negative once the
	 * text is too long.
	 */
	TextView wordsRestText;

	/** The time. */
	private Time time;

	/** The user profile. */
	UserProfile2 userProfile;

	/** The title text. */
	private TextView titleText;
	
	/**
	 * Read only for its window token, which toggleRequestEditor needs to hide the soft keyboard.
	 */
	private View contentLayout;
	
	/**
	 * Slides between the main content and rightLayout; onCreate sets slip mode "none" for one
	 * fixed user id and "left" for every other id.
	 */
	private HorizontalSlipLayout slipLayout;
	
	private View rightLayout;
	
	/**
	 * Pull-to-refresh list with one header view, so adapter positions are offset by the header
	 * count in onItemClick.
	 */
	SuspendFrameListView rightFriendsList;
	private ProgressDialog progressDialog;
	private View friendsBtn;
	private View shareUserBtn;
	private View guestBtn;

	/** The relation messages. */
	private ArrayList<Conversation> relations;
	
	/**
	 * Created by ShowRightListRunnable once the profile has loaded; it stays null before that,
	 * which is why the refresh listener checks it.
	 */
	RightFriendsAdapter rightFriendsAdapter;
	
	private TextView rightHeaderText;
	
	/**
	 * Written from background tasks and read on the UI thread when the right header and footer
	 * texts are formatted; it stays 0 until a task sets it.
	 */
	private int commonFriendsCount;
	
	/**
	 * Footer label created in createEndView for the non-friend case; it is null until then, so
	 * CommonFriendsTask.replaceResults checks it before writing the count.
	 */
	private TextView commonFriendsText;

	/** The splash view. */
	private PersonalSplashView splashView;
	
	/** The image cache. */
	private PicLoader imageCache;
	
	/** The image loader. */
	private ImageLoader imageLoader;
	
	/**
	 * Id of the viewed user, taken from the "user_id" extra; onCreate calls equals on it, so the
	 * activity needs that extra to start.
	 */
	String userId;
	
	private View requestEditorLayout;
	
	private Animation slideInAnim;
	
	private Animation slideOutAnim;
	
	/**
	 * Set in onAnimationStart and cleared in onAnimationEnd; toggleRequestEditor ignores calls
	 * while it is true so show and hide cannot overlap.
	 */
	private boolean animating;

	/** The message handler. */
	private Handler messageHandler = new Handler() {
		@Override
		public final void handleMessage(final Message msg) {
			// What 0 is what every background task in this class sends when a network call throws;
			// other values are ignored.
			switch (msg.what) {
				case 0:
					ToastUtils.showShort(UserViewerActivity.this,
								getString(R.string.network_connection_occured_error));
					break;
				default:
					break;
			}
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		time = new Time();
		time.setToNow();
		imageLoader = new ImageLoader();
		imageCache = new PicLoader(this);
		userId = getIntent().getStringExtra("user_id");
		// Cached conversations are loaded up front so findThreadId can reuse an existing thread
		// when the message button is pressed.
		loadRelations();
		slideOutAnim = AnimationUtils.loadAnimation(this, R.anim.slide_down_out);
		slideInAnim = AnimationUtils.loadAnimation(this, R.anim.slide_up_in);
		// Both animations report back to this activity; onAnimationEnd then shows the keyboard
		// after sliding in, or hides the editor layout after sliding out.
		slideOutAnim.setAnimationListener(this);
		slideInAnim.setAnimationListener(this);
		setContentView(R.layout.user_viewer);
		contentLayout = findViewById(R.id.user_viewer_content_layout);
		rightLayout = findViewById(R.id.user_viewer_right_layout);
		slipLayout = (HorizontalSlipLayout) findViewById(R.id.user_viewer_content_container);
		headerView = getLayoutInflater().inflate(R.layout.user_viewer_header, null);
		View headerContent = headerView.findViewById(R.id.user_viewer_header_content_conainer);
		// The header reserves the full splash height plus a bottom padding. For example, a 400 px
		// splash plus 40 px of padding gives a 440 px header.
		int headerHeight = ImageUtils.getMaxSplashHeight(this);
		headerHeight += getResources().getDimensionPixelSize(R.dimen.user_viewer_list_header_bottom_padding);
		headerContent.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight));
		splashView = (PersonalSplashView) headerView.findViewById(R.id.user_viewer_header_personal_splash);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ImageUtils.getMaxSplashHeight(this));
		splashView.setLayoutParams(params);
		feedsList = (FeedsListView) findViewById(R.id.user_viewer_feeds_layout_list);
		// The header is added before any adapter is set and is not selectable, so taps on it
		// produce no item click.
		feedsList.addHeaderView(headerView, null, false);
		titleText = (TextView) findViewById(R.id.user_viewer_title);
		loadingLayout = findViewById(R.id.user_viewer_feeds_layout_loading_layout);
		loadingLayout.setVisibility(View.GONE);
		networkErrorLayout = findViewById(R.id.user_viewer_feeds_layout_network_err_hint);
		networkErrorLayout.setVisibility(View.GONE);
		refreshButton = networkErrorLayout.findViewById(R.id.network_error_hint_refresh);
		// The request editor is inflated on its own and added over the content. It stays GONE
		// until toggleRequestEditor(true) makes it visible.
		requestEditorLayout = getLayoutInflater().inflate(R.layout.friendship_request_editor_layout, null);
		addContentView(requestEditorLayout, MATCH_PARENT_PARAMS);
		requestEditorLayout.setVisibility(View.GONE);
		requestEditText = (EditText) findViewById(R.id.friendship_request_editor_content);
		wordsRestText = (TextView) findViewById(R.id.friendship_request_editor_words_rest);
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		// build right desktop.
		rightFriendsList = (SuspendFrameListView) rightLayout.findViewById(R.id.right_friends_list);
		View rightHeaderView = getLayoutInflater().inflate(R.layout.user_right_friends_list_header, null);
		// A non-selectable header for the right list whose text later shows the friends or
		// common-friends title.
		rightFriendsList.addHeaderView(rightHeaderView, null, false);
		rightHeaderText = (TextView) rightHeaderView.findViewById(R.id.right_user_viewer_friends_header_text);
		friendsBtn = findViewById(R.id.user_viewer_friends_btn);
		shareUserBtn = findViewById(R.id.user_viewer_share_user_btn);
		guestBtn = findViewById(R.id.user_viewer_guest_btn);
		// For this fixed id the right panel cannot be slid open, the friends, share and guest
		// buttons are hidden and the title uses a different label; every other id gets the normal
		// panel and buttons.
		if (userId.equals("20110813")) {
			slipLayout.setSlipMode("none");
			friendsBtn.setVisibility(View.GONE);
			shareUserBtn.setVisibility(View.GONE);
			guestBtn.setVisibility(View.GONE);
			titleText.setText(R.string.imagetalk_customer_service_activity_label);
		} else {
			slipLayout.setSlipMode("left");
			friendsBtn.setVisibility(View.VISIBLE);
			shareUserBtn.setVisibility(View.VISIBLE);
			guestBtn.setVisibility(View.VISIBLE);
			titleText.setText(R.string.user_viewer_activity_label);
		}

		// Keeps the counter in step with the 60-character limit that onClick enforces. For
		// example, 65 characters show -5 in the error colour, and 60 characters show 0 in the
		// normal colour.
		requestEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(final CharSequence s, final int start,
					final int before, final int count) {
				final Resources res = getResources();				
				final int messageLength = s.toString().length();
				final int rest = 60 - messageLength;
				wordsRestText.setText(String.valueOf(rest));
				if (rest < 0) {
					wordsRestText.setTextColor(
							res.getColor(R.color.words_rest_length_err_color));
				} else {
					wordsRestText.setTextColor(
							res.getColor(R.color.words_rest_length_color));
				}
			}

			@Override
			public void beforeTextChanged(final CharSequence s, final int start,
					final int count, final int after) { /* do nothing */ }

			@Override
			public void afterTextChanged(final Editable s) { /* do nothing */ }
		});
		// Setting empty text fires onTextChanged, so the counter starts at 60 in the normal colour
		// before the user types.
		requestEditText.setText("");
		// Retries the whole first load. loadFeeds ignores the call while a LoadFeedsTask has
		// loadingFeeds set.
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				ToastUtils
						.showShort(
								UserViewerActivity.this,
								getString(R.string.trying_to_refresh));
				loadFeeds(userId);
			}
		});
		rightFriendsList.setOnItemClickListener(this);
		// Pull-to-refresh reloads the right list according to relationship: 0 or 1 fetches common
		// friends, and 2 fetches the first 30 followed profiles. A null profile or any other value
		// starts no task.
		rightFriendsList.setOnRefreshListener(new UpdateLoadListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				if (userProfile != null) {
					switch (userProfile.relationship) {
					case 0:
					case 1: {
						// At this point userId still means the field, the viewed user; the local
						// declared just below shadows it for the rest of this block.
						if (TextUtils.isEmpty(userId) || rightFriendsAdapter == null) {
                            rightFriendsList.onRefreshComplete();
							return;
						}
						// Here the path starts with the signed-in user's id, and the viewed user's
						// id goes in the ids parameter, giving <own id>/common_friends?ids=<viewed
						// id>.
						final String userId = UserPrefs.getUserId(UserViewerActivity.this);
						String url = new UrlBuilder().appendPath(userId)
								.appendPath("common_friends")
								.appendParam("ids", UserViewerActivity.this.userId).toString();
						CommonFriendsTask task = new CommonFriendsTask(
								rightFriendsAdapter, url);
						task.execute();
						break;
					}
					case 2:
						if (TextUtils.isEmpty(UserViewerActivity.this.userId)
								|| rightFriendsAdapter == null) {
                            rightFriendsList.onRefreshComplete();
							return;
						}

						// Gives <viewed id>/following/profiles?start=0&count=30, the same path
						// ShowRightListRunnable uses as its page base.
						String url = new UrlBuilder()
								.appendPath(UserViewerActivity.this.userId)
								.appendPath("following")
								.appendPath("profiles")
								.appendParam("start", "0")
								.appendParam("count",
										String.valueOf(30))
								.toString();
						FollowingProfilesTask ft = new FollowingProfilesTask(
								rightFriendsAdapter, url);
						ft.execute();
						break;
					default:
						break;
					}
				}
			}
		});

        // The first load starts only after every view and listener it may touch has been set up.
        loadFeeds(userId);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Image loading is started here and stopped in onPause, so pictures are fetched only while
		// the screen is in front.
		imageLoader.start();
		imageCache.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		imageLoader.stop();
		imageCache.stop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * On click.
	 *
	 * @param v the v
	 */
	public void onClick(final View v) {
		// Dispatches clicks by view id for header buttons, the request editor's send button and
		// the avatar and name views of leave-message items.
		switch (v.getId()) {
		case R.id.friendship_request_editor_send:
			// The text is trimmed, then newlines are removed, then the length is checked against
			// the same 60 that the counter uses. For example, "  hi\nthere  " becomes "hithere",
			// which is 7 characters.
			final String requestMessage = ImageUtils.removeNewlines(requestEditText.getText().toString().trim());
			if (requestMessage.length() > 60) {
			    requestEditText.setError(getString(R.string.friendship_request_message_length_err_hint));
				ToastUtils.showShort(this, getString(R.string.friendship_request_message_length_err_hint));
				return;
			}
			// The editor slides out before the request goes out; toggleRequestEditor does nothing
			// if an animation is still running.
			toggleRequestEditor(false);
			FriendRequestTask task = new FriendRequestTask(this, new UserBrief(userProfile.id, userProfile.name),
					requestMessage);
			// The listener stores whatever result the task reports. The header is redrawn and a
			// success toast shown only when that result is 1.
			task.setListener(new FriendRequestTask.ResultListener() {
				@Override
				public void onResult(int result) {
					userProfile.relationship = result;
					if (userProfile.relationship == 1) {
						updateFriendshipView(userProfile.relationship);
						ToastUtils.showShort(UserViewerActivity.this,
								getString(R.string.friendship_request_message_send_succeed));
					}
				}
			});
			// The request runs on a new thread, and relationship is set to 1 straight away so the
			// header shows the pending state without waiting; the listener may later overwrite it.
			new Thread(task).start();
			// the request is pending until the server answers
			userProfile.relationship = 1;
			updateFriendshipView(userProfile.relationship);
			break;
		case R.id.user_viewer_friends_btn:
			// The friends button slides the content over to reveal the right-hand list.
			slipLayout.scrollLeft();
			break;
		case R.id.user_viewer_avatar:
			Intent intent = new Intent(this, UserViewerProfileActivity.class);
			intent.putExtra("user_id", userId);
			// The loaded profile is attached only when it exists; the user id extra is passed
			// either way.
			if (userProfile != null) {
				intent.putExtra("user_profile", userProfile);
			}
			startActivity(intent);
			break;
		case R.id.user_viewer_message_btn:
			if (userProfile == null) {
				break;
			}
			UserBrief user = new UserBrief(userProfile.id, userProfile.name);
			// Reuses a thread from the cached conversations when one links both users. When none
			// is found, the thread id extra is left out.
			String threadId = findThreadId(user);
			Intent intentMessage = new Intent(this, MessageThreadActivity.class);
			intentMessage.putExtra("post_to", user);
			if (!TextUtils.isEmpty(threadId)) {
				intentMessage.putExtra("message_thread_id", threadId);
			}
			startActivity(intentMessage);
			break;
		case R.id.user_viewer_album_btn:
			if (userProfile == null) {
				break;
			}
			Intent intentAlbum = new Intent(this, UserAlbumsActivity.class);
			intentAlbum.putExtra("user_info", new UserBrief(userProfile.id, userProfile.name));
			startActivity(intentAlbum);
			break;
		case R.id.user_viewer_share_user_btn:
			if (userProfile == null) {
				break;
			}
			UserBrief receiver = new UserBrief(userProfile.id, userProfile.name);
			// Sharing is skipped when the profile carries an empty id.
			if (TextUtils.isEmpty(receiver.id)) {
				break;
			}
			Intent intentShare = new Intent(UserViewerActivity.this, ShareActivity.class);
			intentShare.putExtra("user_info", receiver);
			intentShare.putExtra("share_target", ShareActivity.ShareTarget.Message.name());
			startActivity(intentShare);
			break;
		case R.id.user_viewer_guest_btn:
			Intent intentGuest = new Intent(UserViewerActivity.this, UserViewerVisitorActivity.class);
			intentGuest.putExtra("user_id", userId);
			if (userProfile != null && !TextUtils.isEmpty(userProfile.name)) {
				intentGuest.putExtra("user_name", userProfile.name);
			}
			startActivity(intentGuest);
			break;
		case R.id.user_viewer_addfriend_btn:
			if (userProfile == null) {
				break;
			}
			// Relationship 0 opens the request editor and 2 asks to confirm unfriending through
			// dialog 1000; a pending request (1) does nothing.
			switch (userProfile.relationship) {
			case 0:
				toggleRequestEditor(true);
				break;
			case 2:
				showDialog(1000);
				break;
			default:
				break;
			}
			break;
		case R.id.user_viewer_leave_message_list_item_avatar:
			// Leave-message item views carry the sender's UserBrief as their tag; views without a
			// tag are ignored.
			UserBrief commentSender = (UserBrief) v.getTag();
			if (commentSender != null) {
				ActivityLauncher.openUserProfile(this, commentSender);
			}
			break;
		case R.id.user_viewer_leave_message_list_item_name:
			UserBrief replySender = (UserBrief) v.getTag();
			if (replySender != null) {
				ActivityLauncher.openUserProfile(this, replySender);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Update friendship view.
	 *
	 * @param relationship the relationship: 0 none, 1 request pending, 2 friends
	 */
	private void updateFriendshipView(final int relationship) {
		// Looks the header controls up on each call, then sets them for relationship 0 (none), 1
		// (pending) or 2 (friends).
		View friendshipStatusRegion = headerView
				.findViewById(R.id.user_viewer_unfriend_content);
		ImageView addFriendBtn = (ImageView) headerView
				.findViewById(R.id.user_viewer_addfriend_btn);
		ImageView messageBtn = (ImageView) headerView
				.findViewById(R.id.user_viewer_message_btn);
		ImageView albumBtn = (ImageView) headerView
				.findViewById(R.id.user_viewer_album_btn);
		View shareBtn = headerView.findViewById(R.id.user_viewer_share_user_btn);
		TextView friendshipStatus = (TextView) headerView
				.findViewById(R.id.user_viewer_friendship_status);

		// On the signed-in user's own profile, message and album buttons are hidden, and the code
		// falls through to hide the friendship status region.
		if (userId.equals(UserPrefs.getUserId(this))) {
			messageBtn.setVisibility(View.GONE);
			albumBtn.setVisibility(View.GONE);
		} else {
			switch (relationship) {
			case 0:
				messageBtn.setVisibility(View.GONE);
				friendshipStatusRegion.setVisibility(View.VISIBLE);
				addFriendBtn.setVisibility(View.VISIBLE);
				addFriendBtn.setClickable(true);
				friendshipStatus.setText(R.string.add_friend_hint);
				shareBtn.setVisibility(View.GONE);
				// Cases 0 and 1 return early, leaving the status region visible with the add hint
				// or the pending hint.
				return;
			case 1:
				messageBtn.setVisibility(View.GONE);
				friendshipStatusRegion.setVisibility(View.VISIBLE);
				addFriendBtn.setVisibility(View.GONE);
				addFriendBtn.setClickable(false);
				shareBtn.setVisibility(View.GONE);
				friendshipStatus.setText(R.string.pending_friend_hint);
				return;
			case 2: {
				// Reads userProfile.name, so this case needs a loaded profile. With relationship 2
				// the message button shows, share shows unless the id is the fixed one, and the
				// status region is hidden below.
				rightHeaderText.setText(
						String.format(getResources().getString(
								R.string.user_viewer_user_friends), userProfile.name));
				messageBtn.setVisibility(View.VISIBLE);
				if (!"20110813".equals(userId)) {
					shareBtn.setVisibility(View.VISIBLE);
				} else {
					shareBtn.setVisibility(View.GONE);
				}
				break;
			}
			default:
				// Any other relationship value returns without changing any view.
				return;
			}
		}
		friendshipStatusRegion.setVisibility(View.GONE);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {
			// Confirmation dialog for breaking a friendship, shown from the add-friend button when
			// relationship is 2.
			case 1000:
				final android.content.DialogInterface.OnClickListener doListener =
	        			new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// FollowUserTask is built without a message, so it sends a DELETE.
								// Relationship is set to 0 at once, and the task posts the
								// server's value, or 0, when it finishes.
								FollowUserTask task = new FollowUserTask(userProfile,
										messageHandler);
								new Thread(task).start();
								userProfile.relationship = 0;
								updateFriendshipView(userProfile.relationship);
							}
	        	};
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.break_friendship_title)
					.setMessage(R.string.break_friendship_msg)
					.setPositiveButton(R.string.ok, doListener)
					.setNegativeButton(R.string.cancel, null).create();
	        	break;
			default:
				break;
		}
		return dialog;
	}

	/**
	 * Load relations.
	 */
	private void loadRelations() {
		// The cache is keyed by the signed-in user; with no signed-in id, relations stays null.
		String userId = UserPrefs.getUserId(this);
		if (TextUtils.isEmpty(userId)) {
			return;
		}
		// relations stays null when nothing is cached, which findThreadId handles. Entries that
		// fail to parse are skipped.
		JSONObject json = FileCache.getMessages(userId);
		if (json != null) {
			relations = new ArrayList<Conversation>();
			final JSONArray items = json.optJSONArray("data");
			if (items != null) {
				for (int i = 0; i < items.length(); i++) {
					Conversation msg =
							Conversation.fromJson(items.optJSONObject(i));
					if (msg != null) {
						relations.add(msg);
					}
				}
			}
		}
	}

	/**
	 * Find thread id.
	 *
	 * @param user the user
	 * @return the string
	 */
	private String findThreadId(final UserBrief user) {
		// Returns the first cached conversation that has the signed-in user on one side and the
		// given user on either side. For example, sender A (self) with receiver B matches when B
		// is the given user.
		String currentUserId = UserPrefs.getUserId(this);
		if (relations != null) {
			for (int i = 0; i < relations.size(); i++) {
				Conversation thread = relations.get(i);
				String sender = thread.sender.id;
				String reciever = thread.receiver.id;
				if (!currentUserId.equals(sender) && !currentUserId.equals(reciever)) {
					continue;
				}
				if (!user.id.equals(sender) && !user.id.equals(reciever)) {
					continue;
				}
				return thread.id;
			}
		}
		return null;
	}

	private void toggleRequestEditor(boolean show) {
		// Calls made during a running slide are dropped, so the editor's visibility and the
		// animation cannot get out of step.
		if (animating) {
			return;
		}
	    if (show) {
	    	// The layout must be visible before the slide-in starts for it to be drawn; the
	    	// keyboard is raised only when the animation ends.
	    	requestEditorLayout.setVisibility(View.VISIBLE);
	    	requestEditorLayout.startAnimation(slideInAnim);
	    } else {
			InputMethodManager imm = (InputMethodManager) getSystemService(
					INPUT_METHOD_SERVICE);
			// The keyboard is hidden before the slide-out; the layout becomes GONE only in
			// onAnimationEnd.
			imm.hideSoftInputFromWindow(contentLayout.getWindowToken(), 0);
	        requestEditorLayout.startAnimation(slideOutAnim);
	    }
   }

	@Override
	public void onAnimationEnd(Animation anim) {
		animating = false;
		if (anim == slideInAnim) {
			final EditText editor = requestEditText;
			final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Forces the soft keyboard up and focuses the editor once it has fully slid in.
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
			editor.requestFocus();
		} else if (anim == slideOutAnim) {
			requestEditorLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onAnimationRepeat(Animation arg0) {
		// Do nothing.
	}

	@Override
	public void onAnimationStart(Animation arg0) {
		animating = true;
	}


	@Override
	public void onBackPressed() {
		// Back first closes the request editor. Otherwise, while slipLayout reports isLeft, it
		// calls scrollLeft; only when neither holds does the activity handle back normally.
		if (requestEditorLayout.getVisibility() == View.VISIBLE) {
			toggleRequestEditor(false);
		} else if (slipLayout.isLeft()) {
			slipLayout.scrollLeft();
		} else {
			super.onBackPressed();
		}
	}
	
	private void loadFeeds(String userId) {
        // Skipped while a LoadFeedsTask has loadingFeeds set; each load runs on its own plain
        // thread.
        if (!loadingFeeds) {
	        LoadFeedsTask loader = new LoadFeedsTask(userId);
	        new Thread(loader).start();
        }
	}

	/**
	 * Loads the profile of the given user; a missing user closes the activity.
	 *
	 * @param id the user id
	 */
	private void loadUserProfile(String id) {
		try {
			// Runs on LoadFeedsTask's thread. The profile URL is just the user id as a path.
			String url = new UrlBuilder().appendPath(id).toString();
			JSONObject json = NetUtils.getJson(this, url, ImageUtils.getOauthToken(this));
			if (json != null) {
				// A "not_found" error posts UserNotFoundRunnable and leaves userProfile null.
				// Other responses are handed to UserProfile2.fromJson.
				String errorType = json.optString("error");
				if (!TextUtils.isEmpty(errorType) && errorType.equals("not_found")
						&& messageHandler != null) {
					messageHandler.post(new UserNotFoundRunnable());
					return;
				}
				userProfile = UserProfile2.fromJson(json);
			}
			// Once a profile exists, the right-hand list is built on the UI thread.
			if (userProfile != null && messageHandler != null) {
				messageHandler.post(new ShowRightListRunnable());
			}
		} catch (NetUtils.NetworkException e) {
			// Do nothing.
		}
	}
	
	/**
	 * Paging adapter for the right-hand list whose behaviour follows userProfile.relationship at
	 * the time each method is called.
	 */
	final class RightFriendsAdapter extends PagedAdapter<Identifiable> {
		public RightFriendsAdapter(Context context, ArrayAdapter<Identifiable> adapter,
				PageRequest pageRequest, PagingInfo pagingInfo) {
			super(context, adapter, pageRequest, pagingInfo);
		}

		@Override
		protected final void loadPage(final String url) {
			// Only the followed-profiles list (relationship 2) loads further pages; the
			// common-friends list is loaded in one refresh.
			if (userProfile.relationship == 2) {
				FriendsPageTask pageTask = new FriendsPageTask(rightFriendsAdapter, url);
				pageTask.execute();
			}
		}
		
		@Override
		protected final View createEndView(final ViewGroup parent) {
			// The common-friends end view shows the count as it stands when it is created, which
			// may still be 0. CommonFriendsTask.replaceResults rewrites it once the count arrives.
			if (userProfile.relationship == 2) {
				endView = getLayoutInflater().inflate(
						R.layout.right_friends_list_end_indicator, null);
			} else {
				endView = getLayoutInflater().
						inflate(R.layout.right_common_friends_list_end_indicator, null);
				commonFriendsText = (TextView) endView.findViewById(
						R.id.right_common_friends_list_end_indicator_text);
				commonFriendsText.setText(String.format(getResources().getString(
						R.string.user_viewer_user_common_friends_footer),
						userProfile.name, String.valueOf(commonFriendsCount)));
			}
			return endView;
		}

		@Override
		protected final View createFooterView(final ViewGroup parent) {
			// The footer is inflated once and reused, and its clicks go to this adapter.
			if (footerView == null) {
				footerView = getLayoutInflater().inflate(R.layout.right_friends_list_endless_footer, null);				
				footerView.setOnClickListener(this);
			}
			return footerView;
		}

		@Override
		protected final void showLoading(final View footer) {
			// Shows the loading text and progress bar; a null footer, or a footer without the text
			// view, is left alone.
			if (footer == null) {
				return;
			}
			TextView loadingTextView =
					(TextView) footer.findViewById(R.id.right_friends_list_endless_footer_loading_text);
			if (loadingTextView != null) {
				loadingTextView.setText(appContext().getString(R.string.loading));
				ProgressBar pb = (ProgressBar)
						footer.findViewById(R.id.right_friends_list_endless_footer_progress_bar);
				if (pb != null) {
					pb.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	/**
	 * Refresh task that replaces the right-hand list with common friends and updates the
	 * common-friend count shown in the header and footer.
	 */
	final class CommonFriendsTask extends FeedRefreshTask {

		/**
		 * Instantiates a new friends refresh task.
		 *
		 * @param adapter the adapter
		 * @param url the url
		 */
		public CommonFriendsTask(PagedAdapter<Identifiable> adapter, String url) {
			super(adapter, url);
		}

		@Override
		protected final Object doInBackground(final Object... params) {
			return fetchResult();
		}

		private PageResult fetchResult() {
			try {
				String oauthToken = UserPrefs.getOauthToken(UserViewerActivity.this);
				final JSONObject response = NetUtils.getJson(UserViewerActivity.this, query, oauthToken);
				// Any "error" key in the response makes the result null, as does a null response.
				if (response == null || response.has("error")) {
					return null;
				}

				// Each data item carries a count and a friend array. Friends from all items are
				// joined, but the count is overwritten per item, so the last item wins; for
				// example, counts 3 then 5 leave 5.
				final JSONArray data = response.optJSONArray("data");
				if (data != null) {
					ArrayList<Identifiable> feeds = new ArrayList<Identifiable>();
					for (int i = 0; i < data.length(); i++) {
						JSONObject item = data.optJSONObject(i);
						if (item != null) {
							commonFriendsCount = item.optInt("common_friends_count");
							JSONArray commonFriends = item.optJSONArray("common_friends");
							if (commonFriends != null) {
								for (int j = 0; j < commonFriends.length(); j++) {
									Friend friend = Friend.fromJson(commonFriends.optJSONObject(j));
									if (friend != null) {
										feeds.add(friend);
									}
								}
							}
						}
					}
					// The paging info is null, so the adapter gets no next page for this list.
					return new PageResult(feeds, null);
				}
		    } catch (NetUtils.NetworkException e) {
		    	if (messageHandler != null) {
		    		// A network failure triggers the toast through message 0 and returns null.
		    		messageHandler.sendEmptyMessage(0);
		    	}
		    }

	    	return null;
		}
		
		@Override
		protected final void replaceResults(final PageResult pageResult) {
			super.replaceResults(pageResult);
			// Stops the pull-to-refresh indicator, then rewrites the header and, if it exists yet,
			// the footer with the new count.
			rightFriendsList.onRefreshComplete();
			rightHeaderText.setText(String.format(getResources().getString(
					R.string.user_viewer_user_common_friends), String.valueOf(commonFriendsCount)));
			if (commonFriendsText != null) {
				commonFriendsText.setText(String.format(getResources().getString(
						R.string.user_viewer_user_common_friends_footer),
						userProfile.name, String.valueOf(commonFriendsCount)));
			}
		}
	}
	
	/**
	 * Refresh task for the first page of profiles the viewed user follows, used when relationship
	 * is 2.
	 */
	final class FollowingProfilesTask extends FeedRefreshTask {

		/**
		 * Instantiates a new friends refresh task.
		 *
		 * @param adapter the adapter
		 * @param url the url
		 */
		public FollowingProfilesTask(PagedAdapter<Identifiable> adapter, String url) {
			super(adapter, url);
		}

		@Override
		protected final Object doInBackground(final Object... params) {
			return fetchResult();
		}

		private PageResult fetchResult() {
			final UserViewerActivity context = UserViewerActivity.this;
			ArrayList<Identifiable> feeds = new ArrayList<Identifiable>();
			try {				
				String oauthToken = ImageUtils.getOauthToken(context);
				final JSONObject response = NetUtils.getJson(context, query, oauthToken);
				// A null response returns null before anything is cached.
				if (response == null) {
					return null;
				}
				// The raw response is cached under the viewed user's id. ShowRightListRunnable
				// reads this cache to fill the list before its next refresh.
				FileCache.setFriends(UserViewerActivity.this.userId, response);
				PagingInfo pagingInfo = PagingInfo.fromJson(response
						.optJSONObject("paging"));

				// The response's count is stored in the same commonFriendsCount field that the
				// common-friends path uses.
				commonFriendsCount = response.optInt("count");

				final JSONArray data = response.optJSONArray("data");
				if (data != null) {
					for (int i = 0; i < data.length(); i++) {
						Friend friend = Friend.fromJson(data.optJSONObject(i));
						if (friend != null) {
							feeds.add(friend);
						}
					}
				}
				return new PageResult(feeds, pagingInfo);
		    } catch (NetUtils.NetworkException e) {
		    	if (messageHandler != null) {
		    		messageHandler.sendEmptyMessage(0);
		    	}
		    }

	    	return null;
		}

		@Override
		protected final void replaceResults(final PageResult pageResult) {
			super.replaceResults(pageResult);
			// Besides the base replacement, the pull-to-refresh indicator is stopped.
			rightFriendsList.onRefreshComplete();
		}
	}
	
	/**
	 * Appends the next page of followed profiles. RightFriendsAdapter.loadPage starts it only when
	 * relationship is 2.
	 */
	private final class FriendsPageTask extends FeedAppendTask {
		public FriendsPageTask(PagedAdapter<Identifiable> adapter, String url) {
			super(adapter, url);
		}

		@Override
		protected final Object doInBackground(Object... params) {
			return fetchFriendsPage();
		}

		private PageResult fetchFriendsPage() {
			ArrayList<Identifiable> feeds = new ArrayList<Identifiable>();
			try {
				String oauthToken = ImageUtils.getOauthToken(UserViewerActivity.this);
				final JSONObject json = NetUtils.getJson(UserViewerActivity.this, query, oauthToken);
				// A null response returns null without the toast; only a thrown network error
				// sends message 0.
				if (json != null) {
					PagingInfo pagingInfo = PagingInfo
							.fromJson(json.optJSONObject("paging"));
					final JSONArray data = json.optJSONArray("data");
					if (data != null) {
						for (int i = 0; i < data.length(); i++) {
							Friend friend = Friend.fromJson(data.optJSONObject(i));
							if (friend != null) {
								feeds.add(friend);
							}
						}
					}
					return new PageResult(feeds, pagingInfo);
				}
		    } catch (NetUtils.NetworkException e) {
		    	if (messageHandler != null) {
		    		messageHandler.sendEmptyMessage(0);
		    	}
		    }
	    	return null;
		}
	}
	
	/**
	 * The Class FeedsPageTask.
	 */
	private final class FeedsPageTask extends FeedAppendTask {

		/**
		 * Instantiates a new feeds page task.
		 *
		 * @param adapter the adapter
		 * @param url the url
		 */
		public FeedsPageTask(PagedAdapter<Identifiable> adapter, String url) {
			// Appends the next page of the viewed user's feed; the paged feed adapter built in
			// ShowFeedsRunnable starts it.
			super(adapter, url);
		}

		@Override
		protected final Object doInBackground(final Object... params) {
			return fetchFeedsPage();
		}

		/**
		 * Fetch feeds page.
		 *
		 * @return the page result
		 */
		private PageResult fetchFeedsPage() {
			ArrayList<Identifiable> feeds = new ArrayList<Identifiable>();			
			final UserViewerActivity context = UserViewerActivity.this;
			try {				
				String oauthToken = ImageUtils.getOauthToken(context);
				// Feed pages use the small-photo variant of the JSON request, the same one
				// LoadFeedsTask uses for the first page.
				final JSONObject json = NetUtils.getJsonSmallPhoto(context, query, oauthToken);
				if (json != null) {
					PagingInfo pagingInfo = PagingInfo
							.fromJson(json.optJSONObject("paging"));
					final JSONArray data = json.optJSONArray("data");
					if (data != null && data.length() > 0) {
						final int len = data.length();
						for (int i = 0; i < len; i++) {
							final Timeline timeline =
									FeedParser.parseItem(data.optJSONObject(i));
							// Items FeedParser cannot parse are skipped, so a page can hold fewer
							// entries than the server sent.
							if (timeline != null) {
								feeds.add(timeline);
							}
						}
					}
					return new PageResult(feeds, pagingInfo);
				}
				// Unlike FriendsPageTask, a null response here also shows the network error toast.
				if (messageHandler != null) {
		    		messageHandler.sendEmptyMessage(0);
		    	}
		    } catch (final NetUtils.NetworkException e) {
		    	if (messageHandler != null) {
		    		messageHandler.sendEmptyMessage(0);
		    	}
		    }

	    	return null;
		}
	}

	/**
	 * The Class LoadFeedsTask.
	 */
	private final class LoadFeedsTask implements Runnable {

	    /** The user id. */
    	private String userId;

	    /**
    	 * Instantiates a new load feeds task.
    	 *
    	 * @param userId the user id
    	 */
    	public LoadFeedsTask(String userId) {
	    	this.userId = userId;
	    }

    	@Override
    	public final void run() {
	    	final ArrayList<Identifiable> feeds = new ArrayList<Identifiable>();
	    	final UserViewerActivity context = UserViewerActivity.this;
	    	try {
	    		// Set here and cleared in finally, so loadFeeds ignores refresh taps while this
	    		// run is active.
	    		loadingFeeds = true;
	    		if (messageHandler != null) {
	    			messageHandler.post(new ShowLoadingRunnable());
	    		}
	    		// The profile is fetched only once; later retries from the refresh button reuse it
	    		// and fetch only the feed.
	    		if (userProfile == null) {
	    			loadUserProfile(UserViewerActivity.this.userId);
	    		}
        		// A missing profile shows the error view. This includes the not-found case, after
        		// UserNotFoundRunnable has been queued.
        		if (userProfile == null) {
        			if (messageHandler != null) {
        				messageHandler.post(new ShowNetworkErrorRunnable());
        			}
        			return;
        		}
	    		String oauthToken = ImageUtils.getOauthToken(context);
	    		// Gives <userId>/own_feeds?start=0&count=20, using the id handed to this task.
	    		String url = new UrlBuilder().appendPath(userId).appendPath("own_feeds")
	    				.appendParam("start", "0")
	    				.appendParam("count", String.valueOf(20))
	    				.toString();
	    		final JSONObject json =
	    				NetUtils.getJsonSmallPhoto(context, url, oauthToken);
	    		if (json == null) {
	    			if (messageHandler != null) {
	    				messageHandler.post(new ShowNetworkErrorRunnable());
	    			}
	    			return;
	    		}
	    		// With data present, items are parsed and shown. The same path, without
	    		// parameters, is passed on as the PageRequest together with the response's paging
	    		// info.
	    		if (json.has("data")) {
		    		PagingInfo pagingInfo = PagingInfo
		    				.fromJson(json.optJSONObject("paging"));
	    			final JSONArray data = json.optJSONArray("data");
		    		if (data != null && data.length() > 0) {
		    			final int len = data.length();
		    			for (int i = 0; i < len; i++) {
		    				final Timeline timeline = FeedParser.parseItem(data.optJSONObject(i));
		    				if (timeline != null) {
		    					feeds.add(timeline);
		    				}
		    			}
	    			}
			    	if (messageHandler != null) {
			    		ArrayList<String> base = new ArrayList<String>();
			    		base.add(userId);
			    		base.add("own_feeds");
			    		PageRequest feedsPage = new PageRequest(base, null);
			    		messageHandler.post(new ShowFeedsRunnable(feeds, feedsPage, pagingInfo));
			    	}
	    		} else {
		    		// Without data, a "friends" feed privacy for a non-friend shows the privacy
		    		// hint. Otherwise nothing but HideLoadingRunnable follows, so the list stays
		    		// hidden as ShowLoadingRunnable left it.
		    		if (json.has("feed_privacy")) {
		    			String privacy = json.optString("feed_privacy");
		    			if ("friends".equals(privacy)
		    					&& userProfile.relationship != 2) {
		    				if (messageHandler != null) {
		    					messageHandler.post(new ShowPrivacyHintRunnable());
		    				}
		    			}
		    		}
	    		}
	    	} catch (final NetUtils.NetworkException e) {
	    		// The network error view replaces loading. The finally block clears loadingFeeds
	    		// again and posts HideLoadingRunnable either way.
	    		loadingFeeds = false;
	    		if (messageHandler != null) {
	    			messageHandler.post(new ShowNetworkErrorRunnable());
	    		}
	    	} catch (Exception e) {
	    		// Any other failure is only printed; finally still hides the loading view.
	    		e.printStackTrace();
	    	} finally {
	    		loadingFeeds = false;
	    		if (messageHandler != null) {
	    			messageHandler.post(new HideLoadingRunnable());
	    		}
	    	}
	    }
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (parent == rightFriendsList) {
			// Positions count the header row. With one header, tapping position 3 gives item 2,
			// and a header tap gives -1, which is ignored.
			int adjPosition = position - rightFriendsList.getHeaderViewsCount();
			if (adjPosition < 0 || adjPosition >= rightFriendsList.getCount()) {
				return;
			}
			Object item = rightFriendsAdapter.getItem(adjPosition);
			// Only Friend items open a profile; other rows, such as end or footer views, do
			// nothing.
			if (item != null && item instanceof Friend) {
				ActivityLauncher.openUserProfile(this, (Friend) item);
			}
		}
	}

	private final class HideLoadingRunnable implements Runnable {

		@Override
		public final void run() {
			// Hides only the loading view; which of the list or error view shows is set by the
			// other Runnables.
			loadingLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the first feed page on the UI thread and fills the header from the loaded profile.
	 */
	private final class ShowFeedsRunnable implements Runnable {

		/** The feeds. */
		private ArrayList<Identifiable> feeds;
		
		/** The feeds page. */
		private PageRequest feedsPage;

		/** The paging. */
		private PagingInfo paging;

		/**
		 * Instantiates a new show feeds runnable.
		 *
		 * @param feeds the feeds
		 * @param feedsPage the feeds page
		 * @param paging the paging
		 */
		public ShowFeedsRunnable(ArrayList<Identifiable> feeds, PageRequest feedsPage, PagingInfo paging) {
			this.feeds = feeds;
			this.feedsPage = feedsPage;
			this.paging = paging;
		}

		@Override
		public final void run() {
			// Clears any error view left from an earlier failed attempt.
			networkErrorLayout.setVisibility(View.GONE);
			final UserViewerActivity context = UserViewerActivity.this;
			// For a non-friend viewing a profile with "friends" privacy, an empty privacy adapter
			// is shown instead of the feed. Only the list header remains, and the header fields
			// are not filled on this path.
			if (userProfile != null && userProfile.relationship != 2 &&
					"friends".equals(userProfile.profilePrivacy)) {
				String[] hints = {};
				PrivacyHintAdapter adapter = new PrivacyHintAdapter(context, hints);
				feedsList.setAdapter(adapter);
				feedsList.setVisibility(View.VISIBLE);
			} else if (feeds != null) {
				FeedAdapter adapter = new FeedAdapter(context, feeds,
						context, imageLoader, imageCache);
				// Next pages are loaded by FeedsPageTask. loadPage reads the feedsAdapter field,
				// which points to this adapter once the assignment completes.
				feedsAdapter = new PagedAdapter<Identifiable>(context,
						adapter, feedsPage, paging) {
					@Override
					protected final void loadPage(final String url) {
						FeedsPageTask pageTask = new FeedsPageTask(feedsAdapter, url);
						pageTask.execute();
					}
				};
				feedsList.setAdapter(feedsAdapter);
				feedsList.setVisibility(View.VISIBLE);
				
				if (userProfile != null) {
					final UserProfile2 user = userProfile;
					String userName = user.name;
					TextView nameText = (TextView) headerView.findViewById(
							R.id.user_viewer_user_name);
					CircleAvatarView avatar =
							(CircleAvatarView) headerView.findViewById(R.id.user_viewer_avatar);
					if (!TextUtils.isEmpty(userName)) {
						nameText.setText(userName);
						titleText.setText(userName);
					}
					// The avatar is set from a UserBrief built from the profile's id and name.
					avatar.setPicItem(imageCache, imageLoader,
							new UserBrief(user.id, user.name));

					// set friendship view
					int friendshipStatus = user.relationship;
					updateFriendshipView(friendshipStatus);
					
					// With a splash value, the splash view gets the id and splash; with only an
					// id, it gets a NameEntry whose splash is null; with an empty id it is left
					// unchanged.
					if (!TextUtils.isEmpty(user.splash) && !TextUtils.isEmpty(user.id)) {
						splashView.setPicItem(imageCache, imageLoader,
								new NameEntry(user.id, user.splash, null));
					} else if (!TextUtils.isEmpty(user.id)) {
						splashView.setPicItem(imageCache, imageLoader,
								new NameEntry(user.id, null, null));
					}
				}
			}
		}
	}
	
	/**
	 * Builds the right-hand list once the profile has loaded; the source depends on relationship.
	 */
	private final class ShowRightListRunnable implements Runnable {

		@Override
		public final void run() {
			switch (userProfile.relationship) {
			case 0:
			case 1:
				UserViewerActivity context = UserViewerActivity.this;
				String currentUserId = UserPrefs.getUserId(context);
				if (TextUtils.isEmpty(currentUserId)) {
					return;
				}
				// Non-friends get common friends: an empty list with actions and last-activity
				// time hidden, paged from <own id>/common_friends with ids set to the viewed user
				// and no paging info.
				FriendsListAdapter adapter = new FriendsListAdapter(context,
						new ArrayList<Identifiable>(), context.imageCache, context.imageLoader);
				adapter.hideActions();
				adapter.hideLastActivityTime();
				ArrayList<String> base = new ArrayList<String>();
				base.add(currentUserId);
				base.add("common_friends");
				ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("ids", context.userId));
				PageRequest commonFriendsPage = new PageRequest(base, params);
				rightFriendsAdapter = new RightFriendsAdapter(
						context, adapter, commonFriendsPage, null);
				rightFriendsList.setAdapter(rightFriendsAdapter);
				// performRefresh runs the refresh listener from onCreate, which starts
				// CommonFriendsTask for this case.
				rightFriendsList.performRefresh();
				break;
			case 2:
				context = UserViewerActivity.this;
				if (TextUtils.isEmpty(context.userId)) {
					return;
				}
				JSONObject json;
				ArrayList<Identifiable> feeds = new ArrayList<Identifiable>();
				PageRequest feedsPage = null;
				PagingInfo paging = null;
				// Friends are first shown from the cache that FollowingProfilesTask writes, so a
				// previous result appears at once before the refresh replaces it.
				json = FileCache.getFriends(context.userId);
				if (json != null) {
					json.optInt("count");
					paging = PagingInfo.fromJson(json.optJSONObject("paging"));
					JSONArray jsonItems = json.optJSONArray("data");
					if (jsonItems != null) {
						int len = jsonItems.length();
						for (int i = 0; i < len; i++) {
							Friend msg = Friend.fromJson(jsonItems.optJSONObject(i));
							if (msg != null) {
								feeds.add(msg);
							}
						}
					}
				}
				adapter = new FriendsListAdapter(context, feeds,
						context.imageCache, context.imageLoader);
				adapter.hideActions();
				base = new ArrayList<String>();
				base.add(context.userId);
				base.add("following");
				base.add("profiles");
				// The page base <viewed id>/following/profiles matches the URL the refresh
				// listener builds.
				feedsPage = new PageRequest(base, null);
				rightFriendsAdapter = new RightFriendsAdapter(
						context, adapter, feedsPage, paging);
				rightFriendsList.setAdapter(rightFriendsAdapter);
				
				// Refreshing here starts FollowingProfilesTask, which replaces the cached rows
				// with the server's first page.
				rightFriendsList.performRefresh();
				break;
			default:
				break;
			}
		}
	}

	private final class ShowNetworkErrorRunnable implements Runnable {

		@Override
		public final void run() {
			// The loading, error and feed views are switched so that only the error view is
			// visible.
			loadingLayout.setVisibility(View.GONE);
			networkErrorLayout.setVisibility(View.VISIBLE);
			feedsList.setVisibility(View.GONE);
		}
	}
	
	private final class ShowLoadingRunnable implements Runnable {

		@Override
		public final void run() {
			// Hides both the error view and the list while a load runs.
			loadingLayout.setVisibility(View.VISIBLE);
			networkErrorLayout.setVisibility(View.GONE);
			feedsList.setVisibility(View.GONE);
		}
	}

	private final class UserNotFoundRunnable implements Runnable {

		@Override
		public final void run() {
			// A missing user ends the screen after a toast.
			ToastUtils.showShort(UserViewerActivity.this,
					getResources().getString(R.string.user_not_found));
			finish();
		}
	}

	/**
	 * Shows an empty privacy adapter in place of the feed and, unlike the privacy path in
	 * ShowFeedsRunnable, also fills the header.
	 */
	private final class ShowPrivacyHintRunnable implements Runnable {

		@Override
		public final void run() {
			networkErrorLayout.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.GONE);
			String[] hints = {};
			PrivacyHintAdapter adapter = new PrivacyHintAdapter(
					UserViewerActivity.this, hints);
			feedsList.setAdapter(adapter);
			feedsList.setVisibility(View.VISIBLE);

			if (userProfile != null) {
				final UserProfile2 user = userProfile;
				String userName = user.name;
				TextView nameText = (TextView) headerView.findViewById(
						R.id.user_viewer_user_name);
				CircleAvatarView avatar =
						(CircleAvatarView) headerView.findViewById(R.id.user_viewer_avatar);
				if (!TextUtils.isEmpty(userName)) {
					nameText.setText(userName);
					titleText.setText(userName);
				}
				avatar.setPicItem(imageCache, imageLoader,
						new UserBrief(user.id, user.name));

				// set friendship view
				int friendshipStatus = user.relationship;
				updateFriendshipView(friendshipStatus);

				if (!TextUtils.isEmpty(user.splash) && !TextUtils.isEmpty(user.id)) {
					splashView.setPicItem(imageCache, imageLoader,
							new NameEntry(user.id, user.splash, null));
				} else if (!TextUtils.isEmpty(user.id)) {
					splashView.setPicItem(imageCache, imageLoader,
							new NameEntry(user.id, null, null));
				}
			}
		}

	}

	/**
	 * List adapter for privacy hints whose rows cannot be clicked; it inflates its own row layout,
	 * so the resource id 0 given to the superclass is never used for rows.
	 */
	private final class PrivacyHintAdapter extends ArrayAdapter<String> {

		public PrivacyHintAdapter(Context context, String[] hints) {
			super(context, 0, hints);
		}

		@Override
		public final boolean isEnabled(final int position) {
			// Every row reports itself disabled, so taps on hint rows do nothing.
			return false;
		}

		@Override
		public final View getView(final int position, View convertView, final ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = getLayoutInflater().inflate(R.layout.privacy_hint_item, null);
			}
			String hint = getItem(position);
			// An empty hint leaves the row's text as inflated or recycled.
			if (!TextUtils.isEmpty(hint)) {
				TextView view = (TextView) v.findViewById(R.id.privacy_hint_item_text);
				view.setText(hint);
			}
			return v;
		}
	}

	/**
	 * Carries a relationship value from a background thread so updateFriendshipView runs on the UI
	 * thread.
	 */
	private final class UpdateFriendshipRunnable implements Runnable {
		
		private int relationship;

		public UpdateFriendshipRunnable(int relationship) {
			this.relationship = relationship;
		}

		@Override
		public final void run() {
			updateFriendshipView(relationship);
		}
	}

	/**
	 * Follows or unfollows the viewed user on a background thread, then writes the resulting
	 * relationship to the profile and posts a header update.
	 */
	private final class FollowUserTask implements Runnable {

		/** Relationship used when the response carries none. */
		private int relationship;

		/** The user profile. */
		private UserProfile2 profile;

		/** The handler. */
		private Handler handler;

		/**
		 * Set to false by the constructor, so with that constructor run sends the DELETE request
		 * and message stays null.
		 */
		private boolean withMessage;

		private String message;

		/**
		 * Instantiates a new follow user task.
		 *
		 * @param profile the profile
		 * @param handler the handler
		 */
		public FollowUserTask(final UserProfile2 profile,
				final Handler handler) {
			this.profile = profile;
			this.handler = handler;
			this.withMessage = false;
			this.message = null;
		}

		@Override
		public final void run() {
			// Starts from the relationship field, which is 0 unless set, and is replaced only by a
			// "relationship" value in the response.
			int relation = relationship;
			try {
				final String userId = UserPrefs.getUserId(UserViewerActivity.this);
				JSONObject response;
				// With a message, it POSTs to <own id>/following with target_id and an optional
				// message; otherwise it sends DELETE to <own id>/following/<target id>.
				if (withMessage) {
					String url = new UrlBuilder().appendPath(userId).appendPath(
							"following").toString();
					ArrayList<BasicNameValuePair> params =
							new ArrayList<BasicNameValuePair>();
					params.add(new BasicNameValuePair("target_id", profile.id));
					if (!TextUtils.isEmpty(message)) {
						params.add(new BasicNameValuePair("message", message));
					}
					response = NetUtils.postJson(UserViewerActivity.this, url,
							ImageUtils.getOauthToken(UserViewerActivity.this), params);
				} else {
					String url = new UrlBuilder().appendPath(userId).appendPath(
							"following").appendPath(profile.id).toString();
					response = NetUtils.deleteJson(UserViewerActivity.this, url,
							ImageUtils.getOauthToken(UserViewerActivity.this));
				}
				if (response != null && response.has("relationship")) {
					relation = response.optInt("relationship");
				}
			} catch (final NetUtils.NetworkException e) {
				// A network failure shows the toast through message 0. The finally block still
				// runs, so the relationship falls back to the starting value, for example 0 after
				// a failed unfriend.
				if (handler != null) {
					handler.sendEmptyMessage(0);
				}
				e.printStackTrace();
			} finally {
				if (handler != null) {
					// Written from this background thread; the header update is posted to the UI
					// thread, and both are skipped when no handler was given.
					profile.relationship = relation;
					handler.post(new UpdateFriendshipRunnable(relation));
				}
			}
		}
	}
}
