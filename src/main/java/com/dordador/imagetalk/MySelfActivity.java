/*
 * Shows the signed-in user's profile header over a paged list of the user's own feeds. It reuses
 * the user_viewer layout with the friendship and sharing controls hidden. onResume paints the
 * header from the cached profile. LoadFeedsTask runs on a plain thread: it fetches the profile
 * (rewriting that cache) and the first feeds page, then posts back to build a PagedAdapter whose
 * loadPage runs FeedsPageTask for later pages. messageHandler carries every UI update from the
 * worker, and loadingFeeds guards against overlapping loads. A network failure shows a toast and
 * the error layout, whose refresh button calls loadFeeds again.
 */
package com.dordador.imagetalk;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordador.imagetalk.model.FeedParser;
import com.dordador.imagetalk.model.Identifiable;
import com.dordador.imagetalk.model.NameEntry;
import com.dordador.imagetalk.model.Timeline;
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
import com.dordador.widget.FeedsListView;
import com.dordador.widget.HorizontalSlipLayout;
import com.dordador.widget.PagedAdapter;
import com.dordador.widget.PagedAdapter.PageRequest;
import com.dordador.widget.PagedAdapter.PageResult;
import com.dordador.widget.PagedAdapter.PagingInfo;
import com.dordador.widget.PersonalSplashView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The signed-in user's own profile, laid out as UserViewerActivity shows another user: cover,
 * avatar and name over the user's own feeds, without the friendship parts. The avatar opens
 * UserProfileSettingActivity and the visitors button the visitors list.
 */
public class MySelfActivity extends NetworkBaseActivity implements View.OnClickListener {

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

	/** The title text. */
	private TextView titleText;

	/** The signed-in user's profile. */
	UserProfile2 userProfile;

	/** The splash view. */
	private PersonalSplashView splashView;

	/** The image cache. */
	private PicLoader imageCache;

	/** The image loader. */
	private ImageLoader imageLoader;

	/**
	 * Read once in onCreate; an empty id means loadFeeds never starts a request.
	 */
	String userId;

	/** The message handler: 0 shows the network-error toast. */
	private Handler messageHandler = new Handler() {
		@Override
		public final void handleMessage(final Message msg) {
			// Runs on the main thread, because the handler was built there; any code other than 0
			// is ignored.
			switch (msg.what) {
				case 0:
					ToastUtils.showShort(MySelfActivity.this,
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
		imageLoader = new ImageLoader();
		imageCache = new PicLoader(this);
		userId = UserPrefs.getUserId(this);
		setContentView(R.layout.user_viewer);
		// No friends pane here: Main shows the user's own friends.
		HorizontalSlipLayout slipLayout = (HorizontalSlipLayout) findViewById(R.id.user_viewer_content_container);
		slipLayout.setSlipMode("none");
		// The title bar's friends and share buttons are hidden, which leaves only the visitors
		// button active.
		findViewById(R.id.user_viewer_friends_btn).setVisibility(View.GONE);
		findViewById(R.id.user_viewer_share_user_btn).setVisibility(View.GONE);
		findViewById(R.id.user_viewer_guest_btn).setOnClickListener(this);
		headerView = getLayoutInflater().inflate(R.layout.user_viewer_header, null);
		View headerContent = headerView.findViewById(R.id.user_viewer_header_content_conainer);
		// The header is as tall as the largest splash plus the list's bottom padding: a 480-pixel
		// splash with 24 pixels of padding gives 504.
		int headerHeight = ImageUtils.getMaxSplashHeight(this);
		headerHeight += getResources().getDimensionPixelSize(R.dimen.user_viewer_list_header_bottom_padding);
		headerContent.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight));
		splashView = (PersonalSplashView) headerView.findViewById(R.id.user_viewer_header_personal_splash);
		// The splash itself keeps only the splash height, which leaves the padding below it inside
		// the header.
		splashView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ImageUtils.getMaxSplashHeight(this)));
		// The friendship controls have no meaning on one's own profile.
		headerView.findViewById(R.id.user_viewer_addfriend_btn).setVisibility(View.GONE);
		headerView.findViewById(R.id.user_viewer_message_btn).setVisibility(View.GONE);
		headerView.findViewById(R.id.user_viewer_album_btn).setVisibility(View.GONE);
		headerView.findViewById(R.id.user_viewer_share_user_btn).setVisibility(View.GONE);
		headerView.findViewById(R.id.user_viewer_unfriend_content).setVisibility(View.GONE);
		headerView.findViewById(R.id.user_viewer_avatar).setOnClickListener(this);
		feedsList = (FeedsListView) findViewById(R.id.user_viewer_feeds_layout_list);
		// Passing false marks the header as not selectable, so tapping it does not count as a row
		// click.
		feedsList.addHeaderView(headerView, null, false);
		titleText = (TextView) findViewById(R.id.user_viewer_title);
		titleText.setText(UserPrefs.getUserName(this));
		loadingLayout = findViewById(R.id.user_viewer_feeds_layout_loading_layout);
		// Both overlays start hidden; LoadFeedsTask shows the spinner once it runs.
		loadingLayout.setVisibility(View.GONE);
		networkErrorLayout = findViewById(R.id.user_viewer_feeds_layout_network_err_hint);
		networkErrorLayout.setVisibility(View.GONE);
		networkErrorLayout.findViewById(R.id.network_error_hint_refresh).setOnClickListener(this);
		// Only the network load starts here. The header is first painted from the cache in
		// onResume, which runs after onCreate.
		loadFeeds();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both loaders run only while the screen is in the foreground and are stopped again in
		// onPause.
		imageLoader.start();
		imageCache.start();
		// Shows the cached profile, which UserProfileSettingActivity rewrites after an edit.
		showProfile(UserProfile2.fromJson(FileCache.getUserCache(userId)));
	}

	@Override
	protected void onPause() {
		super.onPause();
		imageLoader.stop();
		imageCache.stop();
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.user_viewer_avatar:
			startActivity(new Intent(this, UserProfileSettingActivity.class));
			break;
		case R.id.user_viewer_guest_btn:
			Intent intentGuest = new Intent(this, UserViewerVisitorActivity.class);
			intentGuest.putExtra("user_id", userId);
			intentGuest.putExtra("user_name", UserPrefs.getUserName(this));
			startActivity(intentGuest);
			break;
		case R.id.network_error_hint_refresh:
			// A toast confirms the retry; LoadFeedsTask hides the error layout once it starts.
			ToastUtils.showShort(this, getString(R.string.trying_to_refresh));
			loadFeeds();
			break;
		default:
			break;
		}
	}

	private void loadFeeds() {
		// No load starts while one is flagged as running or when there is no user id.
		if (!loadingFeeds && !TextUtils.isEmpty(userId)) {
			new Thread(new LoadFeedsTask()).start();
		}
	}

	private void showProfile(final UserProfile2 user) {
		// A missing or unparsable profile leaves the header as it is.
		if (user == null) {
			return;
		}
		TextView nameText = (TextView) headerView.findViewById(R.id.user_viewer_user_name);
		CircleAvatarView avatar = (CircleAvatarView) headerView.findViewById(R.id.user_viewer_avatar);
		// An empty name keeps the earlier title, which onCreate set from UserPrefs.
		if (!TextUtils.isEmpty(user.name)) {
			nameText.setText(user.name);
			titleText.setText(user.name);
		}
		avatar.setPicItem(imageCache, imageLoader, new UserBrief(user.id, user.name));
		// With a splash name the cover shows that image. Without one, the cover still gets an
		// entry keyed by the user id. With no id, the cover is left untouched.
		if (!TextUtils.isEmpty(user.splash) && !TextUtils.isEmpty(user.id)) {
			splashView.setPicItem(imageCache, imageLoader, new NameEntry(user.id, user.splash, null));
		} else if (!TextUtils.isEmpty(user.id)) {
			splashView.setPicItem(imageCache, imageLoader, new NameEntry(user.id, null, null));
		}
	}

	/**
	 * Loads the next page of the user's own feeds.
	 */
	private final class FeedsPageTask extends FeedAppendTask {

		public FeedsPageTask(PagedAdapter<Identifiable> adapter, String query) {
			super(adapter, query);
		}

		@Override
		protected final Object doInBackground(final Object... params) {
			try {
				String oauthToken = ImageUtils.getOauthToken(MySelfActivity.this);
				final JSONObject json = NetUtils.getJsonSmallPhoto(MySelfActivity.this, query, oauthToken);
				// Any reply, even an empty page, returns its rows together with the paging read
				// from the same response.
				if (json != null) {
					return new PageResult(parseFeeds(json), PagingInfo.fromJson(json.optJSONObject("paging")));
				}
			} catch (final NetUtils.NetworkException e) {
				// Reported below like an empty response.
			}
			// Reached on a null reply or on a network failure: the toast is queued and null is
			// returned.
			messageHandler.sendEmptyMessage(0);
			return null;
		}
	}

	/**
	 * Collects the items of the data array that FeedParser accepts. A missing array gives an empty
	 * list, never null.
	 */
	private static ArrayList<Identifiable> parseFeeds(final JSONObject json) {
		ArrayList<Identifiable> feeds = new ArrayList<Identifiable>();
		final JSONArray data = json.optJSONArray("data");
		if (data != null) {
			for (int i = 0; i < data.length(); i++) {
				final Timeline timeline = FeedParser.parseItem(data.optJSONObject(i));
				if (timeline != null) {
					feeds.add(timeline);
				}
			}
		}
		return feeds;
	}

	/**
	 * GET {me} for the header (also kept as the cached profile that Main reads), then the first
	 * page of GET {me}/own_feeds.
	 */
	private final class LoadFeedsTask implements Runnable {

		@Override
		public final void run() {
			final MySelfActivity context = MySelfActivity.this;
			try {
				// Set on the worker thread and cleared in finally, whatever path the load takes.
				loadingFeeds = true;
				messageHandler.post(new Runnable() {
					public void run() {
						loadingLayout.setVisibility(View.VISIBLE);
						networkErrorLayout.setVisibility(View.GONE);
					}
				});
				String oauthToken = ImageUtils.getOauthToken(context);
				// The profile request goes first; a network failure here skips the feeds as well
				// and goes straight to the error path.
				JSONObject profile = NetUtils.getJson(context, new UrlBuilder().appendPath(userId).toString(), oauthToken);
				UserProfile2 loaded = UserProfile2.fromJson(profile);
				// Only a parsable profile replaces userProfile and the cache. A bad reply keeps
				// the earlier profile, which may still be null.
				if (loaded != null) {
					userProfile = loaded;
					FileCache.setUserCache(userId, profile);
				}
				// First page only (start 0, count 20); later pages come through the PagedAdapter
				// built below.
				String url = new UrlBuilder().appendPath(userId).appendPath("own_feeds")
						.appendParam("start", "0")
						.appendParam("count", String.valueOf(20))
						.toString();
				final JSONObject json = NetUtils.getJsonSmallPhoto(context, url, oauthToken);
				// A null reply returns early; the finally block still hides the spinner.
				if (json == null) {
					messageHandler.post(new ShowNetworkErrorRunnable());
					return;
				}
				final ArrayList<Identifiable> feeds = parseFeeds(json);
				final PagingInfo pagingInfo = PagingInfo.fromJson(json.optJSONObject("paging"));
				messageHandler.post(new Runnable() {
					public void run() {
						// Runs on the main thread after both the profile and the feeds arrived;
						// showProfile ignores a null userProfile.
						showProfile(userProfile);
						ArrayList<String> base = new ArrayList<String>();
						base.add(userId);
						base.add("own_feeds");
						// A new FeedAdapter and PagedAdapter are built on every successful load,
						// which replaces the previous pair and the pages it held.
						FeedAdapter adapter = new FeedAdapter(context, feeds, context, imageLoader, imageCache);
						feedsAdapter = new PagedAdapter<Identifiable>(context, adapter,
								new PageRequest(base, null), pagingInfo) {
							@Override
							protected final void loadPage(final String query) {
								// PagedAdapter asks for each further page with a ready query, and
								// FeedsPageTask appends that page into feedsAdapter.
								new FeedsPageTask(feedsAdapter, query).execute();
							}
						};
						feedsList.setAdapter(feedsAdapter);
						feedsList.setVisibility(View.VISIBLE);
					}
				});
			} catch (final NetUtils.NetworkException e) {
				messageHandler.post(new ShowNetworkErrorRunnable());
			} finally {
				// Cleared before the spinner-hiding runnable is queued, so a refresh tap after a
				// failure can start a new load.
				loadingFeeds = false;
				messageHandler.post(new Runnable() {
					public void run() {
						loadingLayout.setVisibility(View.GONE);
					}
				});
			}
		}
	}

	private final class ShowNetworkErrorRunnable implements Runnable {

		@Override
		public final void run() {
			// Runs on the main thread: it queues the network-error toast and shows the layout with
			// the refresh button.
			messageHandler.sendEmptyMessage(0);
			networkErrorLayout.setVisibility(View.VISIBLE);
		}
	}
}
