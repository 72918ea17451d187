/*
 * Runs a four-tab place browser: nearby photo groups found from the device location, hot places
 * read from a bundled asset, the user's followed places, and a search by place name, plus a
 * slide-out navigation menu with unread counters. Network loads run on plain threads or on
 * FeedRefreshTask and FeedAppendTask subclasses. They never touch views directly but post small
 * Runnables or message codes to the main-thread handler, which swaps adapters and toggles the
 * loading, error and empty panels. When no location is saved, it asks for location updates through
 * a broadcast PendingIntent, a listener and a cell-id fallback, and the fixes come back as
 * broadcasts that unreadReceiver forwards to the handler. The flags neighborhoodLoading,
 * followingLoading and searching are shared between worker threads and the UI, and keep a second
 * load from starting while one is running.
 */
package com.dordador.imagetalk;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.baidu.mapapi.MapActivity;
import com.dordador.imagetalk.model.ItemGroup;
import com.dordador.imagetalk.model.Identifiable;
import com.dordador.imagetalk.model.Impression;
import com.dordador.imagetalk.model.PhotoGroup;
import com.dordador.imagetalk.model.Place2;
import com.dordador.imagetalk.model.Session;
import com.dordador.imagetalk.model.Timestamped;
import com.dordador.imagetalk.view.PhotoView;
import com.dordador.imagetalk.view.TypedLinkSpan;
import com.dordador.imagetalk.view.TypedLinkSpan.LinkType;
import com.dordador.imagetalk.view.UpdateLoadListView;
import com.dordador.util.ActivityLauncher;
import com.dordador.util.CellIdLocator;
import com.dordador.util.DistanceFormatter;
import com.dordador.util.FileCache;
import com.dordador.util.FileLogger;
import com.dordador.util.ImageLoader;
import com.dordador.util.ImageUtils;
import com.dordador.util.NetUtils;
import com.dordador.util.NetUtils.NetworkException;
import com.dordador.util.PicLoader;
import com.dordador.util.ToastUtils;
import com.dordador.util.UrlBuilder;
import com.dordador.util.UserPrefs;
import com.dordador.widget.HorizontalSlipLayout;
import com.dordador.widget.PagedAdapter;
import com.dordador.widget.PagedAdapter.PageRequest;
import com.dordador.widget.PagedAdapter.PageResult;
import com.dordador.widget.PagedAdapter.PagingInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the map library's MapActivity and acts as the click and item-click listener for many of
 * its views. onClick dispatches on the clicked view's id, and onItemClick tells the
 * followed-places list from the search list by comparing the parent.
 */
public class PlaceActivity extends MapActivity implements OnClickListener,
		OnItemClickListener {

	/**
	 * Loads the first page of nearby photo groups for one location on a worker thread. Its own
	 * handler field shadows the activity's handler. queryNeighborhood passes the activity handler
	 * in, so both names reach the same main-thread queue.
	 */
	private final class NeighborhoodLoadRunnable implements Runnable {
		private Handler handler;
		private Location location;

		public NeighborhoodLoadRunnable(Handler handler, Location location) {
			this.handler = handler;
			this.location = location;
		}

		@Override
		public void run() {
			// With a null location the runnable does nothing at all, so it neither shows nor hides
			// any panel.
			if (location != null) {
				ArrayList<Identifiable> items = new ArrayList<Identifiable>();
				PagingInfo paging = null;
				try {
					// The full-screen loading panel appears only on the very first load, while no
					// adapter exists yet. Later reloads keep the current list on screen.
					if (PlaceActivity.this.handler != null
							&& neighborhoodAdapter == null) {
						PlaceActivity.this.handler
								.post(new ShowNeighborhoodLoadingRunnable());
					}
					// Set on the worker thread and cleared in finally. queryNeighborhood and
					// retryNeighborhood read it to skip starting a second load while this one is
					// still running.
					neighborhoodLoading = true;
					UrlBuilder urlBuilder = new UrlBuilder();
					// Builds the URL with path segments search and around, the current longitude
					// and latitude, start 0 and count pageSize (5). It fetches the first page
					// only.
					String requestUrl = urlBuilder.path("search")
							.path("around")
							.param("long",
									String.valueOf(location.getLongitude()))
							.param("lat",
									String.valueOf(location.getLatitude()))
							.param("start", "0")
							.param("count", String.valueOf(pageSize))
							.toString();
					String oauthToken = ImageUtils
							.getOauthToken(PlaceActivity.this);
					// Sends the pixel width of the middle photo dimension along with the request.
					// The refresh task uses plain getJson without it.
					JSONObject json = NetUtils.getJsonWithPhotoSize(
							PlaceActivity.this, requestUrl, oauthToken,
							getResources()
									.getDimensionPixelSize(
											R.dimen.middle_photo_content_width));
					// A response counts as usable only when it has a data key. A null response, or
					// one without data, goes through the same error branches as a failed request.
					if (json != null && json.has("data")) {
						paging = PagingInfo.fromJson(json
								.optJSONObject("paging"));
						JSONArray photoGroupsJson = json.optJSONArray("data");
						if (photoGroupsJson != null
								&& photoGroupsJson.length() > 0) {
							int photoGroupsCount = photoGroupsJson.length();
							for (int j = 0; j < photoGroupsCount; j++) {
								JSONObject photoGroupJson = photoGroupsJson
										.optJSONObject(j);
								PhotoGroup photoGroup = PhotoGroup
										.fromJson(photoGroupJson);
								// Array entries that PhotoGroup.fromJson cannot turn into a group
								// are dropped, so the list can be shorter than the JSON array.
								if (photoGroup == null) {
									continue;
								}
								items.add(photoGroup);
							}
						}
						// The PageRequest keeps only the path and the coordinates, without start
						// or count. It is handed to PagedAdapter together with the response's
						// paging info for its later page loads.
						if (handler != null) {
							ArrayList<String> path = new ArrayList<String>();
							path.add("search");
							path.add("around");
							ArrayList<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
							parameters.add(new BasicNameValuePair("long",
									String.valueOf(location.getLongitude())));
							parameters.add(new BasicNameValuePair("lat", String
									.valueOf(location.getLatitude())));
							PageRequest request = new PageRequest(path,
									parameters);
							this.handler.post(new NeighborhoodResultsRunnable(
									items, request, paging));
						}
					} else if (neighborhoodAdapter != null) {
						handler.sendEmptyMessage(0);
					} else {
						this.handler.post(new ShowNeighborhoodErrorRunnable());
					}
				} catch (NetworkException e) {
					neighborhoodLoading = false;
					if (this.handler != null) {
						if (neighborhoodAdapter != null) {
							handler.sendEmptyMessage(0);
						} else {
							this.handler
									.post(new ShowNeighborhoodErrorRunnable());
						}
					}
				} finally {
					// Runs after both success and failure. Because the hide-loading runnable is
					// posted after the results or error runnable, the main thread applies the
					// result first and removes the spinner second.
					neighborhoodLoading = false;
					PlaceActivity.this.handler
							.post(new HideNeighborhoodLoadingRunnable());
				}
			}
		}
	}

	/**
	 * Runs on the main thread with one page of results. It replaces neighborhoodAdapter with a
	 * fresh PagedAdapter each time, so any pages appended earlier are discarded.
	 */
	private final class NeighborhoodResultsRunnable implements Runnable {
		private ArrayList<Identifiable> items;
		private PageRequest request;
		private PagingInfo paging;

		public NeighborhoodResultsRunnable(ArrayList<Identifiable> items,
				PageRequest request, PagingInfo paging) {
			this.items = items;
			this.request = request;
			this.paging = paging;
		}

		@Override
		public void run() {
			neighborhoodErrorLayout.setVisibility(View.GONE);
			if (items != null) {
				neighborhoodList.setVisibility(View.VISIBLE);
				NeighborhoodAdapter adapter = new NeighborhoodAdapter(
						PlaceActivity.this, items);
				// loadPage reads the neighborhoodAdapter field when it runs, so further pages are
				// appended to whichever adapter is current at that moment.
				neighborhoodAdapter = new PagedAdapter<Identifiable>(
						PlaceActivity.this, adapter, request, paging) {
					@Override
					protected void loadPage(String requestUrl) {
						new NeighborhoodMoreTask(neighborhoodAdapter,
								requestUrl).execute();
					}
				};
				neighborhoodList.setAdapter(neighborhoodAdapter);
				// Also ends a pull-to-refresh gesture that may be showing, because a retry or a
				// location change can reach this path while the list header is spinning.
				neighborhoodList.onRefreshComplete();
			}
		}
	}

	/**
	 * Fetches a further page of nearby groups when the paged adapter asks for one. The URL comes
	 * from the inherited query field, set through the constructor.
	 */
	private final class NeighborhoodMoreTask extends FeedAppendTask {
		public NeighborhoodMoreTask(PagedAdapter<Identifiable> adapter,
				String requestUrl) {
			super(adapter, requestUrl);
		}

		@Override
		protected Object doInBackground(Object... params) {
			return loadMoreNeighborhood();
		}

		/**
		 * Returns null after a failure and raises the toast through code 0. An empty data array
		 * still yields a PageResult, with no items but with paging info.
		 */
		private PageResult loadMoreNeighborhood() {
			ArrayList<Identifiable> items = new ArrayList<Identifiable>();
			try {
				String oauthToken = ImageUtils
						.getOauthToken(PlaceActivity.this);
				JSONObject json = NetUtils.getJsonWithPhotoSize(
						PlaceActivity.this, query, oauthToken, getResources()
								.getDimensionPixelSize(
										R.dimen.middle_photo_content_width));
				if (json == null || !json.has("data")) {
					if (handler != null) {
						PlaceActivity.this.handler
								.sendEmptyMessage(0);
					}
					return null;
				}
				PagingInfo paging = PagingInfo.fromJson(json
						.optJSONObject("paging"));
				JSONArray photoGroupsJson = json.optJSONArray("data");
				if (photoGroupsJson != null && photoGroupsJson.length() > 0) {
					int photoGroupsCount = photoGroupsJson.length();
					for (int j = 0; j < photoGroupsCount; j++) {
						JSONObject photoGroupJson = photoGroupsJson
								.optJSONObject(j);
						PhotoGroup photoGroup = PhotoGroup
								.fromJson(photoGroupJson);
						if (photoGroup == null) {
							continue;
						}
						items.add(photoGroup);
					}
				}
				return new PagedAdapter.PageResult(items, paging);
			} catch (NetworkException e) {
				if (handler != null) {
					PlaceActivity.this.handler
							.sendEmptyMessage(0);
				}
			}
			return null;
		}
	}

	/**
	 * Reloads page one of the nearby list on pull-to-refresh, using the adapter and URL that the
	 * refresh listener in onCreate supplies.
	 */
	final class NeighborhoodRefreshTask extends FeedRefreshTask {
		public NeighborhoodRefreshTask(PagedAdapter<Identifiable> adapter,
				String requestUrl) {
			super(adapter, requestUrl);
		}

		@Override
		protected Object doInBackground(Object... params) {
			return loadNeighborhood();
		}

		@Override
		protected void replaceResults(PageResult result) {
			// The base class applies the new page first. Only then is the refresh header closed,
			// so the list does not bounce back before its rows change.
			super.replaceResults(result);
			neighborhoodList.onRefreshComplete();
		}

		/**
		 * Unlike the first-load and next-page loaders, it calls NetUtils.getJson without the photo
		 * width. It parses the groups before the paging info, which gives the same result because
		 * both are read from the same object.
		 */
		private PageResult loadNeighborhood() {
			ArrayList<Identifiable> items = new ArrayList<Identifiable>();
			try {
				String oauthToken = ImageUtils
						.getOauthToken(PlaceActivity.this);
				JSONObject json = NetUtils.getJson(PlaceActivity.this, query,
						oauthToken);
				if (json == null || !json.has("data")) {
					if (handler != null) {
						PlaceActivity.this.handler
								.sendEmptyMessage(0);
					}
					return null;
				}
				JSONArray photoGroupsJson = json.optJSONArray("data");
				if (photoGroupsJson != null && photoGroupsJson.length() > 0) {
					int photoGroupsCount = photoGroupsJson.length();
					for (int j = 0; j < photoGroupsCount; j++) {
						JSONObject photoGroupJson = photoGroupsJson
								.optJSONObject(j);
						PhotoGroup photoGroup = PhotoGroup
								.fromJson(photoGroupJson);
						if (photoGroup == null) {
							continue;
						}
						items.add(photoGroup);
					}
				}
				PagingInfo paging = PagingInfo.fromJson(json
						.optJSONObject("paging"));
				return new PagedAdapter.PageResult(items, paging);
			} catch (NetworkException e) {
				if (handler != null) {
					PlaceActivity.this.handler
							.sendEmptyMessage(0);
				}
			}
			return null;
		}
	}

	/**
	 * Binds one nearby place per row: name, optional address, distance, photo count and a grid of
	 * its photos.
	 */
	private final class NeighborhoodAdapter extends ArrayAdapter<Identifiable> {
		public NeighborhoodAdapter(Context context, List<Identifiable> objects) {
			super(context, 0, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled. A recycled row keeps its previous name text whenever the new
			// group has an empty name.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.neighborhood_photos_list_item, null);
			}
			PhotoGroup photoGroup = (PhotoGroup) getItem(position);
			View topBar = convertView
					.findViewById(R.id.neighborhood_photos_list_item_place_layout);
			// The place group is stored on the top bar. onClick's case for this id reads it back
			// to open the place.
			topBar.setTag(photoGroup);

			TextView placeText = (TextView) convertView
					.findViewById(R.id.neighborhood_photos_list_item_place);
			if (!TextUtils.isEmpty(photoGroup.name)) {
				placeText.setText(photoGroup.name);
			}

			TextView addressText = (TextView) convertView
					.findViewById(R.id.neighborhood_photos_list_item_address);
			if (!TextUtils.isEmpty(photoGroup.address)) {
				addressText.setText(photoGroup.address);
				addressText.setVisibility(View.VISIBLE);
			} else {
				addressText.setVisibility(View.GONE);
			}
			TextView distanceText = (TextView) convertView
					.findViewById(R.id.neighborhood_photos_list_item_distance);
			// A distance of 0 means unknown. It is computed from the current location and stored
			// on the group, so later binds reuse it. With no location it stays 0 and is tried
			// again on the next bind. For example, a group about 1.2 km away gets 1200 and keeps
			// it.
			if (photoGroup.distance == 0) {
				photoGroup.distance = getDistanceFromCurrent(
						photoGroup.longitude, photoGroup.latitude);
			}
			distanceText.setText(DistanceFormatter.formatDistance(
					PlaceActivity.this, photoGroup.distance));

			TextView photoCountText = (TextView) convertView
					.findViewById(R.id.neighborhood_photos_list_item_photo_count);
			// A count of zero or less hides the badge instead of showing 0.
			if (photoGroup.photoCount > 0) {
				photoCountText.setText(String.valueOf(photoGroup.photoCount));
				photoCountText.setVisibility(View.VISIBLE);
			} else {
				photoCountText.setVisibility(View.GONE);
			}
			GridView gallery = (GridView) convertView
					.findViewById(R.id.neighborhood_photos_list_item_gallery);
			// A new photo adapter is built on every bind and doubles as the grid's click listener,
			// so taps act on the photos of this row's group.
			NeighborhoodPhotoAdapter galleryAdapter = new NeighborhoodPhotoAdapter(
					PlaceActivity.this, photoGroup.photos, photoGroup,
					imageLoader, picCache);
			gallery.setAdapter(galleryAdapter);
			gallery.setOnItemClickListener(galleryAdapter);
			return convertView;
		}
	}

	/**
	 * Full-size layout params for the root view that onCreate adds to the window.
	 */
	private static final FrameLayout.LayoutParams FULL_PARAMS = new FrameLayout.LayoutParams(
			LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

	public static boolean sCreated = false;
	// Place Operate Tab Start
	private View rootView = null;

	/**
	 * The four tab arrays are indexed by the CHANNEL_* constants, which run from 0 to 3.
	 */
	private View[] tabContents = new View[4];
	private TextView[] tabTexts = new TextView[4];
	private int[] tabIconsNormal = new int[4];
	private int[] tabIconsChecked = new int[4];
	private View tabIndicatorLayout;
	/**
	 * -1 means not yet measured. onCreate declares a local variable with the same name, so this
	 * field is first set in selectTab as the display width divided by the number of tabs.
	 */
	private int tabWidth = -1;
	/**
	 * onCreate overrides this value from the "main_content_index" intent extra.
	 */
	private int currentTab = CHANNEL_NEIGHBORHOOD;
	/**
	 * Field initializers run before onCreate, so this is always CHANNEL_NEIGHBORHOOD (2) at first,
	 * whatever tab the intent asks for. The first selectTab therefore animates the indicator from
	 * the third slot.
	 */
	private int lastTab = currentTab;

	// Neighborhood Tab
	private View currentLocationLayout;
	private TextView currentLocationText;

	/**
	 * Package-private so the inner tasks and runnables can reach the list and its adapter. The
	 * adapter stays null until the first neighborhood result arrives.
	 */
	UpdateLoadListView neighborhoodList;
	PagedAdapter<Identifiable> neighborhoodAdapter;
	private View locationLoadingHint;
	private TextView locationLoadingText;
	private View locationFailedHint;

	private View neighborhoodLoadingLayout;
	View neighborhoodErrorLayout;
	private View errorRefreshButton;
	/**
	 * Page size for every neighborhood request, including the refresh from onCreate's listener.
	 */
	int pageSize = 5;

	// HotPlace Tab
	private ListView hotPlaceList;
	/**
	 * Shared layout params for each place-name row in a hot-place group. setMargins takes pixels,
	 * so each row gets 5 px above and below.
	 */
	private static final LinearLayout.LayoutParams ITEM_PARAMS = new LinearLayout.LayoutParams(
			LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	static {
		ITEM_PARAMS.setMargins(0, 5, 0, 5);
	}

	// Follow Place Tab
	UpdateLoadListView followingList;
	PagedAdapter<Identifiable> followingAdapter;
	private View followingEmptyHint;
	private View followingLoadingLayout;
	View followingErrorLayout;
	private TextView followingRetryText;

	private TextView followingEditButton;
	/**
	 * Reloads page one of the followed places on pull-to-refresh, using the URL built in
	 * onCreate's refresh listener.
	 */
	final class FollowingRefreshTask extends FeedRefreshTask {
		public FollowingRefreshTask(PagedAdapter<Identifiable> adapter,
				String requestUrl) {
			super(adapter, requestUrl);
		}

		@Override
		protected void replaceResults(PageResult result) {
			super.replaceResults(result);
			followingList.onRefreshComplete();
		}

		@Override
		protected Object doInBackground(Object... params) {
			return loadFollowing();
		}

		/**
		 * Returns null when the request fails, the response is null, or data is missing. A
		 * non-null response whose data is missing gives no toast.
		 */
		private PageResult loadFollowing() {
			ArrayList<Identifiable> items = new ArrayList<Identifiable>();
			try {
				String userId = UserPrefs.getUserId(PlaceActivity.this);
				String oauthToken = ImageUtils
						.getOauthToken(PlaceActivity.this);
				JSONObject followingsInfo = NetUtils.getJson(
						PlaceActivity.this, query, oauthToken);
				if (followingsInfo != null) {
					// Any non-null response is written to the file cache under the user id, even
					// one without a data array. The followed-places tab reads this cache the next
					// time it opens with no adapter.
					FileCache.setFollowingPlace(userId, followingsInfo);
					PagingInfo paging = PagingInfo
							.fromJson(followingsInfo.optJSONObject("paging"));
					JSONArray followingsJson = followingsInfo
							.optJSONArray("data");
					if (followingsJson != null) {
						int count = followingsJson.length();
						for (int i = 0; i < count; i++) {
							Place2 item = Place2.fromJson(followingsJson
									.optJSONObject(i));
							if (item != null) {
								// Each parsed place is wrapped in a PlaceListItem, which starts
								// out marked as followed.
								items.add(new PlaceListItem(item));
							}
						}
						return new PagedAdapter.PageResult(items, paging);
					}
				} else if (handler != null) {
					handler.sendEmptyMessage(0);
				}
			} catch (NetworkException e) {
				if (handler != null) {
					handler.sendEmptyMessage(0);
				}
			}
			return null;
		}
	}

	/**
	 * Appends the next page of followed places. Unlike the refresh task, it does not update the
	 * file cache.
	 */
	final class FollowingMoreTask extends FeedAppendTask {
		public FollowingMoreTask(PagedAdapter<Identifiable> adapter,
				String requestUrl) {
			super(adapter, requestUrl);
		}

		@Override
		protected Object doInBackground(Object... params) {
			return loadMoreFollowing();
		}

		private PageResult loadMoreFollowing() {
			ArrayList<Identifiable> items = new ArrayList<Identifiable>();
			try {
				followingLoading = true;
				String oauthToken = ImageUtils
						.getOauthToken(PlaceActivity.this);
				JSONObject followingsInfo = NetUtils.getJson(
						PlaceActivity.this, query, oauthToken);
				if (followingsInfo != null) {
					PagingInfo paging = PagingInfo
							.fromJson(followingsInfo.optJSONObject("paging"));
					JSONArray followingsJson = followingsInfo
							.optJSONArray("data");
					if (followingsJson != null) {
						int count = followingsJson.length();
						for (int i = 0; i < count; i++) {
							Place2 item = Place2.fromJson(followingsJson
									.optJSONObject(i));
							if (item != null) {
								items.add(new PlaceListItem(item));
							}
						}
						return new PagedAdapter.PageResult(items, paging);
					} else if (handler != null) {
						handler.sendEmptyMessage(0);
					}
				} else if (handler != null) {
					handler.sendEmptyMessage(0);
				}
			} catch (NetworkException e) {
				if (handler != null) {
					handler.sendEmptyMessage(0);
				}
			}
			return null;
		}
	}

	/**
	 * First network load of the followed-places tab, run on a plain thread started by
	 * loadFollowingPlaces. It requests start 0 and count 20 under the user-id path and posts the
	 * result to the main thread.
	 */
	private final class FollowingRefreshRunnable implements Runnable {
		@Override
		public void run() {
			ArrayList<Identifiable> items = new ArrayList<Identifiable>();
			PagingInfo paging = null;
			try {
				followingLoading = true;
				// The loading panel hides the list, the empty hint and the error panel until
				// HideFollowingLoadingRunnable runs in finally.
				if (handler != null) {
					handler.post(new ShowFollowingLoadingRunnable());
				}
				String userId = UserPrefs.getUserId(PlaceActivity.this);
				String oauthToken = ImageUtils
						.getOauthToken(PlaceActivity.this);
				UrlBuilder builder = new UrlBuilder();
				String requestUrl = builder.path(userId).path("following")
						.path("places").param("start", "0")
						.param("count", String.valueOf(20)).toString();
				JSONObject json = NetUtils.getJson(PlaceActivity.this,
						requestUrl, oauthToken);
				// A null response is not an error here. The items stay empty and paging stays
				// null, so the results runnable still runs and shows the empty hint.
				if (json != null) {
					FileCache.setFollowingPlace(userId, json);

					paging = PagingInfo.fromJson(json.optJSONObject("paging"));
					JSONArray placesJson = json.optJSONArray("data");
					if (placesJson != null) {
						int count = placesJson.length();
						for (int i = 0; i < count; i++) {
							Place2 item = Place2.fromJson(placesJson
									.optJSONObject(i));
							if (item != null) {
								items.add(new PlaceListItem(item));
							}
						}
					}
				}
				// Posted only when no exception was thrown. The PageRequest repeats the URL's path
				// and parameters so the paged adapter can request the following pages.
				if (handler != null) {
					ArrayList<String> path = new ArrayList<String>();
					path.add(userId);
					path.add("following");
					path.add("places");
					ArrayList<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
					parameters.add(new BasicNameValuePair("start", "0"));
					parameters.add(new BasicNameValuePair("count", String
							.valueOf(20)));
					PageRequest request = new PageRequest(path, parameters);
					handler.post(new FollowingResultsRunnable(items, request,
							paging));
				}
			} catch (NetworkException e) {
				followingLoading = false;
				if (handler != null) {
					handler.post(new ShowFollowingErrorRunnable());
				}
			} finally {
				followingLoading = false;
				if (handler != null) {
					handler.post(new HideFollowingLoadingRunnable());
				}
			}
		}
	}

	/**
	 * Runs on the main thread, installs a new paged adapter and picks between the list and the
	 * empty hint. The edit button appears only when at least one place was loaded.
	 */
	private final class FollowingResultsRunnable implements Runnable {
		private ArrayList<Identifiable> items;
		private PageRequest request;
		private PagingInfo paging;

		public FollowingResultsRunnable(ArrayList<Identifiable> items,
				PageRequest request, PagingInfo paging) {
			this.items = items;
			this.request = request;
			this.paging = paging;
		}

		@Override
		public void run() {
			followingErrorLayout.setVisibility(View.GONE);
			followingLoadingLayout.setVisibility(View.GONE);
			if (items != null) {
				FollowingAdapter adapter = new FollowingAdapter(
						PlaceActivity.this, items);
				followingAdapter = new PagedAdapter<Identifiable>(
						PlaceActivity.this, adapter, request, paging) {
					@Override
					protected void loadPage(String requestUrl) {
						new FollowingMoreTask(followingAdapter, requestUrl)
								.execute();
					}
				};
				followingList.setAdapter(followingAdapter);
				if (followingAdapter.getCount() > 0) {
					followingEditButton.setVisibility(View.VISIBLE);
					followingList.setVisibility(View.VISIBLE);
					followingEmptyHint.setVisibility(View.GONE);
					return;
				}
				followingList.setVisibility(View.GONE);
				followingEmptyHint.setVisibility(View.VISIBLE);
				return;
			}
			followingList.setVisibility(View.GONE);
			followingEmptyHint.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Binds a followed place: name, address and a follow or unfollow label whose color depends on
	 * the item's followed flag.
	 */
	private final class FollowingAdapter extends ArrayAdapter<Identifiable> {
		public FollowingAdapter(Context context, List<Identifiable> objects) {
			super(context, 0, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.my_following_place_list_item, null);
			}
			PlaceListItem item = (PlaceListItem) getItem(position);
			TextView nameText = (TextView) convertView
					.findViewById(R.id.my_following_place_list_item_name);
			nameText.setText(item.place.name);
			TextView addressText = (TextView) convertView
					.findViewById(R.id.my_following_place_list_item_address);
			if (TextUtils.isEmpty(item.place.address)) {
				// INVISIBLE rather than GONE, so a row without an address keeps the same height as
				// the others.
				addressText.setVisibility(View.INVISIBLE);
			} else {
				addressText.setText(item.place.address);
				addressText.setVisibility(View.VISIBLE);
			}
			TextView operateText = (TextView) convertView
					.findViewById(R.id.my_following_place_list_item_operate);
			if (item.followed) {
				operateText
						.setText(R.string.my_following_place_list_item_unfollow);
				operateText.setTextColor(getResources().getColor(
						R.color.clickable_text_color_grey));
			} else {
				operateText
						.setText(R.string.my_following_place_list_item_follow);
				operateText.setTextColor(getResources().getColor(
						R.color.clickable_text_color_white));
			}
			// The item is attached to the label so a click handler can tell which place was
			// tapped. The label is shown only while followingEditable is true, and that field
			// starts false.
			operateText.setTag(item);
			operateText.setOnClickListener(PlaceActivity.this);
			if (followingEditable) {
				operateText.setVisibility(View.VISIBLE);
			} else {
				operateText.setVisibility(View.GONE);
			}
			return convertView;
		}
	}

	/**
	 * Shows only the loading panel of the followed-places tab.
	 */
	private final class ShowFollowingLoadingRunnable implements Runnable {
		@Override
		public void run() {
			followingLoadingLayout.setVisibility(View.VISIBLE);
			followingEmptyHint.setVisibility(View.GONE);
			followingErrorLayout.setVisibility(View.GONE);
			followingList.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the error panel with its retry text. The loading panel is hidden separately by
	 * HideFollowingLoadingRunnable.
	 */
	private final class ShowFollowingErrorRunnable implements Runnable {
		@Override
		public void run() {
			followingErrorLayout.setVisibility(View.VISIBLE);
			followingList.setVisibility(View.GONE);
			followingEmptyHint.setVisibility(View.GONE);
		}
	}

	private final class HideFollowingLoadingRunnable implements Runnable {
		@Override
		public void run() {
			followingLoadingLayout.setVisibility(View.GONE);
		}
	}

	// Find Place Tab
	boolean neighborhoodLoading = false;
	/**
	 * A single Location object that getDistanceFromCurrent overwrites on every call. It is used
	 * from getView, on the main thread.
	 */
	private Location constructedLocation = new Location(
			"constructed_location_provider");
	/**
	 * The current fix, or null while unknown. It is written on the main thread by handler codes 5
	 * and 5000 and read by worker threads. onResume starts locating whenever it is null.
	 */
	Location location;

	/**
	 * True between onResume and onPause. locationListener uses it to ask for updates again only
	 * while the activity is in the foreground.
	 */
	private boolean resumed = false;

	boolean followingLoading = false;
	private boolean followingEditable = false;

	private EditText searchInput;
	private View searchLoadingLayout;
	private ListView searchList;
	private TextView searchEmptyHint;

	/**
	 * Set while a search or a search page load runs. onClick ignores the search button while it is
	 * true.
	 */
	private Boolean searching = false;
	private PagedAdapter<Identifiable> searchAdapter;
	/**
	 * The keyword of the latest search started from onClick, used to fill in the not-found
	 * message.
	 */
	private String searchKeyword;
	private Thread searchThread;
	// Place Operate Tab End

	// Main Navigate Left Menu Start
	private TextView messageUnreadText;
	private TextView notificationUnreadText;

	private View leftMenuNewIndicator;
	private View feedsNewIndicator;
	private ImageView placeImage;

	// Main Navigate Left Menu End
	private HorizontalSlipLayout contentContainer;

	// ListeningOperate Start
	LocationManager locationManager;
	private Criteria criteria;
	/**
	 * Broadcast intent that receives location updates. It is created in onCreate only when no
	 * saved location exists, and stays null otherwise.
	 */
	private PendingIntent locationPendingIntent = null;
	// ListeningOperate End

	protected SharedPreferences prefs;
	protected Editor prefsEditor;

	/**
	 * Both loaders are started in onStart and stopped in onStop, in reverse order.
	 */
	private PicLoader imageLoader;
	private ImageLoader picCache;

	/**
	 * Reads the saved location first, because that decides whether the location services and the
	 * broadcast intent are prepared at all. Then it inflates the layout, looks up every view, sets
	 * listeners, starts a nearby query when a location is known, fills the hot-place list and
	 * finally shows the requested tab.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		location = UserPrefs.getSavedLocation(this);
		prefs = PreferenceManager.getDefaultSharedPreferences(PlaceActivity.this);
		prefsEditor = prefs.edit();
		picCache = new ImageLoader();
		imageLoader = new PicLoader(PlaceActivity.this);
		// A missing or unknown extra falls back to the neighborhood tab. Values outside 0 to 3 are
		// later turned into the hot-places tab by selectTab.
		currentTab = getIntent().getIntExtra("main_content_index", CHANNEL_NEIGHBORHOOD);
		if (location == null) {
			locationManager = (LocationManager) PlaceActivity.this
					.getSystemService(Context.LOCATION_SERVICE);
			criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
			// FLAG_UPDATE_CURRENT reuses any existing PendingIntent with the same action and
			// request code 0, replacing its extras instead of creating a second one.
			locationPendingIntent = PendingIntent
					.getBroadcast(
							PlaceActivity.this,
							0,
							new Intent(
									"com.dordador.imagetalk.RequestLocationUpdateOneshot"),
							PendingIntent.FLAG_UPDATE_CURRENT);
		}
		rootView = getLayoutInflater().inflate(R.layout.place, null);
		// Adds the inflated root view with full-size params on top of the content that MapActivity
		// already provides.
		addContentView(rootView, FULL_PARAMS);

		// View Content Start
		// Neighborhood Tab
		tabContents[CHANNEL_NEIGHBORHOOD] = this
				.findViewById(R.id.main_neighborhood_content);
		// HotPlace Tab
		tabContents[CHANNEL_HOT_PLACES] = this
				.findViewById(R.id.main_hot_place_content);
		// FollowPlace Tab
		tabContents[CHANNEL_MY_FOLLOWING_PLACES] = this
				.findViewById(R.id.main_follow_place_content);
		// Search Tab
		tabContents[CHANNEL_FIND_PLACES] = this
				.findViewById(R.id.main_find_place_content);
		// View Content End

		// Indicator Start
		tabTexts[CHANNEL_NEIGHBORHOOD] = (TextView) this
				.findViewById(R.id.place_operatepage_tab_neighborhood_indicator_text);
		tabTexts[CHANNEL_HOT_PLACES] = (TextView) this
				.findViewById(R.id.place_operatepage_tab_hotplace_indicator_text);
		tabTexts[CHANNEL_MY_FOLLOWING_PLACES] = (TextView) this
				.findViewById(R.id.place_operatepage_tab_followplace_indicator_text);
		tabTexts[CHANNEL_FIND_PLACES] = (TextView) this
				.findViewById(R.id.place_operatepage_tab_findplaces_indicator_text);

		tabIconsNormal[CHANNEL_NEIGHBORHOOD] = R.drawable.icon_nearby;
		tabIconsChecked[CHANNEL_NEIGHBORHOOD] = R.drawable.icon_nearby_check;
		tabIconsNormal[CHANNEL_HOT_PLACES] = R.drawable.icon_hot_place;
		tabIconsChecked[CHANNEL_HOT_PLACES] = R.drawable.icon_hot_place_check;
		tabIconsNormal[CHANNEL_MY_FOLLOWING_PLACES] = R.drawable.icon_followed;
		tabIconsChecked[CHANNEL_MY_FOLLOWING_PLACES] = R.drawable.icon_followed_check;
		tabIconsNormal[CHANNEL_FIND_PLACES] = R.drawable.icon_search;
		tabIconsChecked[CHANNEL_FIND_PLACES] = R.drawable.icon_search_check;

		tabIndicatorLayout = this
				.findViewById(R.id.place_operatepage_tab_indicator_animation_layout);
		// Positions the sliding tab indicator. Example: a 480 px wide display with 4 tabs gives a
		// tab width of 120. With a 60 px indicator, the left margin is (120 - 60) / 2 = 30, which
		// centers it under the first tab. Its top margin equals the indicator height.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				getResources().getDimensionPixelSize(
						R.dimen.indicator_animation_width),
				getResources().getDimensionPixelSize(
						R.dimen.indicator_animation_height),
				Gravity.LEFT | Gravity.TOP);
		int indicatorWidth = getResources().getDimensionPixelSize(
				R.dimen.indicator_animation_width);
		int tabWidth = getWindow().getWindowManager().getDefaultDisplay()
				.getWidth()
				/ tabTexts.length;
		int startMargin = (tabWidth - indicatorWidth) / 2;
		// When the indicator is as wide as a tab or wider, the margin is 0 or less and the
		// layout's own params are kept.
		if (startMargin > 0) {
			params.setMargins(
					startMargin,
					getResources().getDimensionPixelSize(
							R.dimen.indicator_animation_height), 0, 0);
			tabIndicatorLayout.setLayoutParams(params);
		}
		// Indicator End

		// Neighborhood Tab Start
		currentLocationLayout = this
				.findViewById(R.id.place_current_location_layout);
		currentLocationText = (TextView) this
				.findViewById(R.id.place_current_location_text);
		// Hidden at first. selectTab shows the location bar only while the neighborhood tab is
		// active.
		currentLocationLayout.setVisibility(View.GONE);
		View neighborhoodPlaceHolderView = getLayoutInflater().inflate(
				R.layout.neighborhood_list_place_holder_view, null);
		neighborhoodList = (UpdateLoadListView) this
				.findViewById(R.id.neighborhood_content_list);
		// A placeholder footer is added to the nearby list before any adapter is set.
		neighborhoodList.addFooterView(neighborhoodPlaceHolderView);

		neighborhoodLoadingLayout = this
				.findViewById(R.id.neighborhood_content_loading_layout);
		neighborhoodLoadingLayout.setVisibility(View.GONE);
		neighborhoodErrorLayout = this
				.findViewById(R.id.neighborhood_content_network_error_hint_layout);
		neighborhoodErrorLayout.setVisibility(View.GONE);
		errorRefreshButton = neighborhoodErrorLayout
				.findViewById(R.id.network_error_hint_refresh);
		locationLoadingHint = this
				.findViewById(R.id.neighborhood_content_location_loading_hint);
		locationLoadingText = (TextView) this
				.findViewById(R.id.neighborhood_content_location_loading_hint_text);
		locationFailedHint = this
				.findViewById(R.id.neighborhood_content_location_load_failed_hint);
		// Neighborhood Tab End

		// Hot Place Tab Start
		hotPlaceList = (ListView) this.findViewById(R.id.hot_place_list);

		// Hot Place Tab End

		// Following Place Tab Start
		followingList = (UpdateLoadListView) this
				.findViewById(R.id.my_following_place_list);
		followingEmptyHint = tabContents[CHANNEL_MY_FOLLOWING_PLACES]
				.findViewById(R.id.my_following_place_list_empty_hint);
		followingEmptyHint.setVisibility(View.GONE);
		followingLoadingLayout = tabContents[CHANNEL_MY_FOLLOWING_PLACES]
				.findViewById(R.id.my_following_place_loading_layout);
		followingLoadingLayout.setVisibility(View.GONE);
		followingErrorLayout = tabContents[CHANNEL_MY_FOLLOWING_PLACES]
				.findViewById(R.id.my_following_place_network_err_hint);
		followingErrorLayout.setVisibility(View.GONE);
		followingRetryText = (TextView) followingErrorLayout
				.findViewById(R.id.network_error_hint_refresh);
		followingEditButton = (TextView) this
				.findViewById(R.id.my_following_place_edit);
		followingEditButton.setVisibility(View.GONE);
		// Following Place Tab End

		// Search Place Tab Start
		searchInput = (EditText) tabContents[CHANNEL_FIND_PLACES]
				.findViewById(R.id.find_places_search_input);
		searchList = (ListView) tabContents[CHANNEL_FIND_PLACES]
				.findViewById(R.id.find_places_list);
		searchList.setVisibility(View.VISIBLE);
		searchLoadingLayout = tabContents[CHANNEL_FIND_PLACES]
				.findViewById(R.id.find_places_finding_layout);
		searchLoadingLayout.setVisibility(View.GONE);
		searchEmptyHint = (TextView) tabContents[CHANNEL_FIND_PLACES]
				.findViewById(R.id.find_places_list_empty_hint);
		searchEmptyHint.setVisibility(View.GONE);
		// Search Place Tab End

		// Navigate bar Start
		contentContainer = (HorizontalSlipLayout) this
				.findViewById(R.id.place_content_container);
		messageUnreadText = (TextView) this
				.findViewById(R.id.left_navigation_message_unread_indicator_text);
		notificationUnreadText = (TextView) this
				.findViewById(R.id.left_navigation_notification_unread_indicator_text);
		leftMenuNewIndicator = this
				.findViewById(R.id.place_content_left_navigation_menu_new_indicator);
		feedsNewIndicator = this
				.findViewById(R.id.left_navigation_feeds_new_indicator_img);
		placeImage = (ImageView) this
				.findViewById(R.id.left_navigation_place_img);
		placeImage.setImageResource(R.drawable.btn_place_selected_drawable);

		TextView title = (TextView) this
				.findViewById(R.id.left_navigation_title_text);
		title.setText(UserPrefs.getUserName(PlaceActivity.this));
		// Navigate bar End
		// set listener
		neighborhoodList
				.setOnRefreshListener(new UpdateLoadListView.OnRefreshListener() {
					// Pull-to-refresh rebuilds the same first-page URL from the current location.
					// Without a location there is nothing to query, so the header is closed at
					// once.
					public void onRefresh() {
						if (location != null) {
							String requestUrl = new UrlBuilder()
									.path("search")
									.path("around")
									.param("long",
											String.valueOf(location
													.getLongitude()))
									.param("lat",
											String.valueOf(location
													.getLatitude()))
									.param("start", "0")
									.param("count", String.valueOf(pageSize))
									.toString();
							new NeighborhoodRefreshTask(neighborhoodAdapter,
									requestUrl).execute();
						} else {
							neighborhoodList.onRefreshComplete();
						}
					}
				});

		errorRefreshButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				retryNeighborhood();
			}
		});

		followingList.setOnItemClickListener(PlaceActivity.this);
		// Refreshing followed places uses the same user-id path, start 0 and count 20 as the first
		// load.
		followingList
				.setOnRefreshListener(new UpdateLoadListView.OnRefreshListener() {
					public void onRefresh() {
						String requestUrl = new UrlBuilder()
								.path(UserPrefs.getUserId(PlaceActivity.this))
								.path("following").path("places")
								.param("start", "0")
								.param("count", String.valueOf(20)).toString();
						new FollowingRefreshTask(followingAdapter, requestUrl)
								.execute();
					}
				});
		followingRetryText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				retryFollowingPlaces();
			}
		});

		searchList.setOnItemClickListener(PlaceActivity.this);
		// With no saved location, nothing is queried here. onResume calls startLocating instead,
		// and the query starts once a fix arrives through handler code 5.
		if (location != null) {
			queryNeighborhood(location);
		}
		loadHotPlaces();
		selectTab(currentTab);
	}

	/**
	 * Code 4 is queued, not handled at once, so the location hint appears only after checkLocation
	 * and the address-text update have run.
	 */
	private void startLocating() {
		handler.sendEmptyMessage(4);
		checkLocation();
		currentLocationText
				.setText(R.string.current_location_loading_address_hint);
	}

	@Override
	protected void onStart() {
		super.onStart();
		picCache.start();
		imageLoader.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both receivers are registered in onResume and unregistered in onPause. Broadcasts,
		// location fixes included, are therefore acted on only while the activity is in the
		// foreground. The calls must stay paired, because unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.dordador.imagetalk.LocationChanged");
		filter.addAction("com.dordador.imagetalk.PlaceUpdated");
		filter.addAction("com.dordador.imagetalk.CheckAllSucceed");
		filter.addAction("com.dordador.imagetalk.UnreadNotificationCountChanged");
		filter.addAction("com.dordador.imagetalk.UnreadMessageCountChanged");
		filter.addAction("com.dordador.imagetalk.FriendshipRequestCountChanged");
		registerReceiver(unreadReceiver, filter);

		IntentFilter activeUpdateLocationFilter = new IntentFilter();
		activeUpdateLocationFilter
				.addAction("com.dordador.imagetalk.ActiveLocationUpdateProviderDisabled");
		registerReceiver(providerReceiver, activeUpdateLocationFilter);

		// The counters are read again on resume, because changes broadcast while paused were
		// missed.
		updateUnreadIndicators();
		resumed = true;
		updateCurrentLocationText();
		// Locating is retried on every resume until a fix has been stored in location.
		if (location == null) {
			startLocating();
		}
	}

	@Override
	protected void onPause() {
		unregisterReceiver(unreadReceiver);
		unregisterReceiver(providerReceiver);
		resumed = false;
		super.onPause();
	}

	@Override
	protected void onStop() {
		imageLoader.stop();
		picCache.stop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The force-refresh preference key is removed when the activity is destroyed.
		prefsEditor.remove("force_refresh_neighborhood_page");
		prefsEditor.commit();
		location = null;

		// Stops both update routes, the broadcast intent and the listener. Handler code 5 does the
		// same on the first fix and nulls locationManager, so this block then has nothing left to
		// do.
		if (locationManager != null && locationPendingIntent != null) {
			locationManager.removeUpdates(locationPendingIntent);
			locationManager.removeUpdates(locationListener);
			locationManager = null;
		}

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// HorizontalSlipLayout has three states. When isLeft, Back scrolls left. When isRight,
		// Back leaves the activity. In any other state, Back scrolls right.
		if (contentContainer.isLeft()) {
			contentContainer.scrollLeft();
			return;
		} else if (contentContainer.isRight()) {
			super.onBackPressed();
			return;
		} else {
			contentContainer.scrollRight();
			return;
		}
	}

	@Override
	public void onClick(View v) {
		final int viewId = v.getId();
		switch (viewId) {
		case R.id.left_navigation_place_item:
			contentContainer.scrollRight();
			break;
		case R.id.left_navigation_setting_item:
			ActivityLauncher.openSettings(PlaceActivity.this);
			break;
		case R.id.left_navigation_myself_item:
			ActivityLauncher.openMySelf(PlaceActivity.this);
			break;
		case R.id.left_navigation_album_item:
			ActivityLauncher.openMyAlbums(PlaceActivity.this);
			break;
		case R.id.left_navigation_hello_imagetalk_world_item:
			ActivityLauncher.openHelloWorld(PlaceActivity.this);
			break;
		case R.id.left_navigation_message_item:
			ActivityLauncher.openMessages(PlaceActivity.this);
			break;
		case R.id.left_navigation_notification_item:
			ActivityLauncher.openNotifications(PlaceActivity.this);
			break;
		case R.id.left_navigation_feeds_item:
			ActivityLauncher.openMainScreen(PlaceActivity.this);
			break;
		case R.id.place_content_left_navigation_menu:
			contentContainer.scrollRight();
			break;
		case R.id.place_operatepage_tab_neighborhood_indicator:
			// Tapping the tab that is already active scrolls to the top and refreshes. The
			// hot-places tab only scrolls, because its data comes from a bundled asset.
			if (currentTab == CHANNEL_NEIGHBORHOOD) {
				neighborhoodList.setSelectionFromTop(0, 0);
				neighborhoodList.performRefresh();
			} else {
				selectTab(CHANNEL_NEIGHBORHOOD);
			}
			break;
		case R.id.place_operatepage_tab_hotplace_indicator:
			if (currentTab == CHANNEL_HOT_PLACES) {
				hotPlaceList.setSelectionFromTop(0, 0);
			} else {
				selectTab(CHANNEL_HOT_PLACES);
			}
			break;
		case R.id.place_operatepage_tab_followplace_indicator:
			if (currentTab == CHANNEL_MY_FOLLOWING_PLACES) {
				followingList.setSelectionFromTop(0, 0);
				followingList.performRefresh();
			} else {
				// The first time the followed-places tab opens without an adapter, it tries the
				// file cache written by the followed-places loaders.
				if (followingAdapter == null) {
					/* 读取本地缓存 */
					boolean followingLoaded = false;
					String userId = UserPrefs.getUserId(PlaceActivity.this);
					if (!TextUtils.isEmpty(userId)) {
						JSONObject followingsInfo = FileCache
								.getFollowingPlace(userId);
						if (followingsInfo != null) {
							PagingInfo paging = PagingInfo
									.fromJson(followingsInfo
											.optJSONObject("paging"));
							JSONArray followingsJson = followingsInfo
									.optJSONArray("data");
							if (followingsJson != null) {
								ArrayList<Identifiable> items = new ArrayList<Identifiable>();
								int count = followingsJson.length();
								for (int i = 0; i < count; i++) {
									Place2 item = Place2
											.fromJson(followingsJson
													.optJSONObject(i));
									if (item != null) {
										items.add(new PlaceListItem(item));
									}
								}
								// A cache holding no valid places counts as not loaded, so the
								// network load below runs with its loading panel.
								if (items.size() > 0) {
									FollowingAdapter adapter = new FollowingAdapter(
											PlaceActivity.this, items);
									ArrayList<String> path = new ArrayList<String>();
									path.add(userId);
									path.add("following");
									path.add("places");
									ArrayList<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
									parameters.add(new BasicNameValuePair(
											"start", "0"));
									parameters
											.add(new BasicNameValuePair(
													"count",
													String.valueOf(20)));
									PageRequest request = new PageRequest(path,
											parameters);
									followingAdapter = new PagedAdapter<Identifiable>(
											PlaceActivity.this, adapter,
											request, paging) {
										@Override
										protected void loadPage(
												String requestUrl) {
											new FollowingMoreTask(
													followingAdapter,
													requestUrl).execute();
										}
									};
									followingList.setAdapter(followingAdapter);
									followingList.setVisibility(View.VISIBLE);
									followingEmptyHint
											.setVisibility(View.GONE);
									followingLoaded = true;
									// Cached rows are shown at once, and then performRefresh is
									// called, the same call used when the active tab's indicator
									// is tapped again.
									followingList.performRefresh();
								}
							}
						}
					}
					if (!followingLoaded) {
						loadFollowingPlaces();
					}
				}
				selectTab(CHANNEL_MY_FOLLOWING_PLACES);
			}
			break;
		case R.id.place_operatepage_tab_findplaces_indicator:
			selectTab(CHANNEL_FIND_PLACES);
			break;
		case R.id.find_places_search:
			// The keyword is trimmed. Blank input, or a search already running, ignores the tap.
			String keyword = searchInput.getText().toString().trim();
			synchronized (searching) {
				if (searching || TextUtils.isEmpty(keyword)) {
					break;
				}
				ImageUtils.hideKeyboard(PlaceActivity.this, searchInput);
				// Stored before the thread starts, so SearchResultsRunnable can put it into the
				// not-found text.
				searchKeyword = keyword;
				searchThread = new Thread(new SearchRunnable(keyword));
				searchThread.start();
			}
			break;
		case R.id.hot_place_list_item_cover_layout:
			// The Session was stored on the cover layout by HotPlaceAdapter. Its id opens that
			// place.
			Session item = (Session) v.getTag();
			if (item != null) {
				ActivityLauncher.openPlacePhotos(PlaceActivity.this, item.id);
			}
			break;
		case R.id.neighborhood_photos_list_item_place_layout:
			ActivityLauncher.openPlacePhoto(PlaceActivity.this,
					(PhotoGroup) v.getTag());
			break;
		case R.id.neighborhood_content_location_load_failed_hint_refresh:
			// Passing false switches from the failure hint back to the location-loading hint
			// before locating restarts.
			showLocationFailed(false);
			startLocating();
			break;
		}
	}

	/**
	 * Does nothing while a nearby load is running. With no location it still shows the toast and
	 * hides the error panel, but queries nothing.
	 */
	private void retryNeighborhood() {
		if (!neighborhoodLoading) {
			ToastUtils.showShort(PlaceActivity.this,
					getString(R.string.trying_to_refresh));
			neighborhoodErrorLayout.setVisibility(View.GONE);
			if (location != null) {
				queryNeighborhood(location);
			}
		}
	}

	/**
	 * The text comes from the address saved in UserPrefs, not from the location object. An empty
	 * address leaves whatever text is already shown.
	 */
	private void updateCurrentLocationText() {
		if (location != null) {
			final String address = UserPrefs.getAddress(PlaceActivity.this);
			if (!TextUtils.isEmpty(address)) {
				currentLocationText.setText(address);
			}
		}
	}

	/**
	 * Reads all counters from the default SharedPreferences. A count below 99 is shown as a
	 * number, and 99 or more shows the max label. For example, 5 shows 5 and 120 shows the label.
	 */
	private void updateUnreadIndicators() {
		int unreadMessageCount = prefs.getInt("unread_message_count", 0);
		if (unreadMessageCount <= 0) {
			messageUnreadText.setVisibility(View.INVISIBLE);
		} else {
			if (unreadMessageCount < 99) {
				messageUnreadText.setVisibility(View.VISIBLE);
				messageUnreadText.setText(String.valueOf(unreadMessageCount));
			} else {
				messageUnreadText.setVisibility(View.VISIBLE);
				messageUnreadText
						.setText(R.string.max_indicator_label);
			}
		}

		// The notification badge adds two notification counters to the friend-request count. For
		// example, 3 + 1 + 2 shows 6.
		int unreadNotificationCount = (prefs.getInt(
				"unread_notificaiton_count", 0) + prefs
				.getInt("unread_sys_notification_count", 0));

		int unreadFriendRequestCount = prefs.getInt(
				"friendship_request_count", 0);
		int unreadCount = unreadNotificationCount + unreadFriendRequestCount;
		if (unreadCount <= 0) {
			notificationUnreadText.setVisibility(View.INVISIBLE);
		} else {
			if (unreadCount < 99) {
				notificationUnreadText.setVisibility(View.VISIBLE);
				notificationUnreadText.setText(String.valueOf(unreadCount));
			} else {
				notificationUnreadText.setVisibility(View.VISIBLE);
				notificationUnreadText
						.setText(R.string.max_indicator_label);
			}
		}

		boolean isFeedsNew = prefs.getBoolean("refresh_feeds_flag", false);
		if (isFeedsNew) {
			feedsNewIndicator.setVisibility(View.VISIBLE);
		} else {
			feedsNewIndicator.setVisibility(View.INVISIBLE);
		}

		// The left-menu indicator shows when any counter is positive or when the feeds flag is
		// set.
		if (unreadMessageCount <= 0 && unreadCount <= 0
				&& unreadFriendRequestCount <= 0 && !isFeedsNew) {
			leftMenuNewIndicator.setVisibility(View.INVISIBLE);
		} else {
			leftMenuNewIndicator.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * An index outside the tab arrays falls back to the hot-places tab (0). The indicator slides
	 * from lastTab * tabWidth to index * tabWidth. For example, with a tab width of 120, moving
	 * from tab 2 to tab 0 animates from x = 240 to x = 0.
	 */
	private void selectTab(int index) {

		if (index < 0 || index >= tabContents.length) {
			index = CHANNEL_HOT_PLACES;
		}
		currentTab = index;

		int directionIndex = 0;
		// After the clamp above, the index is always inside tabTexts, since both arrays have four
		// entries. directionIndex therefore always equals index.
		if ((index >= 0) && (index < tabTexts.length)) {
			directionIndex = index;
		}
		if ((tabWidth <= 0) && (tabTexts != null)) {
			tabWidth = getWindow().getWindowManager().getDefaultDisplay()
					.getWidth()
					/ tabTexts.length;
		}

		TranslateAnimation anim = new TranslateAnimation(lastTab * tabWidth,
				directionIndex * tabWidth, 0, 0);
		// The short duration applies only when the same tab is selected again. Any move to another
		// tab uses the long one, whatever the distance.
		if (Math.abs(directionIndex - lastTab) <= 0) {
			anim.setDuration(PlaceAnimConstants.SHORT_DURATION);
		} else {
			anim.setDuration(PlaceAnimConstants.LONG_DURATION);
		}
		
		anim.setInterpolator(new OvershootInterpolator());
		tabIndicatorLayout.startAnimation(anim);
		anim.setFillAfter(true);
		lastTab = directionIndex;

		for (int i = 0; i < tabTexts.length; i++) {
			if (i == directionIndex) {
				tabTexts[i].setCompoundDrawablesWithIntrinsicBounds(
						tabIconsChecked[i], 0, 0, 0);
				tabTexts[i].setTextColor(this.getResources().getColor(
						R.color.text_color_black));
			} else {
				tabTexts[i].setCompoundDrawablesWithIntrinsicBounds(
						tabIconsNormal[i], 0, 0, 0);
				tabTexts[i].setTextColor(this.getResources().getColor(
						R.color.text_color_grey));
			}
		}

		// Exactly one content view stays visible, and the other three are GONE.
		for (int i = 0; i < tabContents.length; i++) {
			if (i == index) {
				tabContents[i].setVisibility(View.VISIBLE);
			} else {
				tabContents[i].setVisibility(View.GONE);
			}
		}

		// Neighborhood Tab
		if (currentTab == CHANNEL_NEIGHBORHOOD) {
			currentLocationLayout.setVisibility(View.VISIBLE);
		} else {
			currentLocationLayout.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The list's header views count as positions, so their count is subtracted before indexing
		// the adapter. A tap on a header gives a negative position and is ignored.
		if (parent == followingList) {
			position -= followingList.getHeaderViewsCount();
			if (position >= 0) {
				PlaceListItem item = (PlaceListItem) followingAdapter
						.getItem(position);
				if (item != null) {
					ActivityLauncher.openPlacePhotos(PlaceActivity.this,
							item.place.id);
				}
			}
		} else if (parent == searchList) {
			// Search rows carry their PlaceListItem as a tag, set by SearchResultAdapter, so the
			// item is read from the view rather than the adapter.
			PlaceListItem item = (PlaceListItem) view.getTag();
			if (item != null) {
				ActivityLauncher.openPlacePhotos(PlaceActivity.this,
						item.place.id);
			}
		}

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * MapActivity requires this method. This screen shows no route.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Parses the bundled hot-place asset on the calling thread: a JSON array of groups, each with
	 * an impression key and a data array of places. The adapter is always installed, and a read or
	 * parse error leaves it empty.
	 */
	private void loadHotPlaces() {
		List<ItemGroup> itemGroups = new ArrayList<ItemGroup>();
		try {
			StringBuffer temp = new StringBuffer();
			InputStream in = getAssets().open("hot_place.txt");
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String line = null;
			while ((line = reader.readLine()) != null) {
				// Lines are trimmed and joined without separators before parsing, so the asset's
				// whole content becomes one JSON string.
				temp.append(line.trim());
			}
			String source = temp.toString();
			JSONArray impressionsJson = new JSONArray(source);
			for (int i = 0; i < impressionsJson.length(); i++) {
				JSONObject impressionJson = impressionsJson.optJSONObject(i);
				if (impressionJson != null) {
					String impression = impressionJson.optString("impression");
					ArrayList<Session> places = new ArrayList<Session>();
					JSONArray placesJson = impressionJson.optJSONArray("data");
					if (placesJson != null) {
						for (int j = 0; j < placesJson.length(); j++) {
							JSONObject placeJson = placesJson.optJSONObject(j);
							Session place = null;
							// A missing place object is skipped. Every other entry becomes a
							// Session, with empty strings for absent fields.
							if (placeJson != null) {
								place = new Session(
										placeJson.optString("place_id"),
										placeJson.optString("name"),
										placeJson.optString("cover"),
										placeJson.optString("small_id"),
										placeJson.optString("small"),
										placeJson.optBoolean("is_new", false));
							}
							if (place != null) {
								places.add(place);
							}
						}
					}
					ItemGroup impressionGroup = new ItemGroup(impression,
							places);
					itemGroups.add(impressionGroup);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HotPlaceAdapter adapter = new HotPlaceAdapter(PlaceActivity.this,
				itemGroups);
		hotPlaceList.setAdapter(adapter);

	}

	/**
	 * Each row shows one impression group: its tag text, a cover image and name taken from the
	 * group's first place, and a vertical list of every place name as a link.
	 */
	private final class HotPlaceAdapter extends ArrayAdapter<ItemGroup> {
		public HotPlaceAdapter(Context context, List<ItemGroup> objects) {
			super(context, 0, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.hot_place_list_item, null);
			}
			ItemGroup itemGroup = getItem(position);
			// A group with no places returns the row without binding anything.
			if (itemGroup == null || itemGroup.items == null
					|| itemGroup.items.size() == 0) {
				return convertView;
			}
			TextView impressionText = (TextView) convertView
					.findViewById(R.id.hot_place_list_item_impression_text);
			impressionText.setText(Impression.getTagText(
					getContext(), itemGroup.title));
			PhotoView coverImage = (PhotoView) convertView
					.findViewById(R.id.hot_place_list_item_cover);
			View coverImageLayout = convertView
					.findViewById(R.id.hot_place_list_item_cover_layout);
			Session firstPlace = itemGroup.items.get(0);
			if (firstPlace != null) {
				coverImage.setPicItem(imageLoader, picCache, firstPlace);
				TextView firstPlaceText = (TextView) convertView
						.findViewById(R.id.hot_place_list_item_name);
				firstPlaceText.setText(firstPlace.name);
				coverImageLayout.setTag(firstPlace);
			}

			LinearLayout flowTextLayout = (LinearLayout) convertView
					.findViewById(R.id.hot_place_list_item_flow_text_layout);
			// Recycled rows still hold the name views of their previous group, so they are cleared
			// before the current names are added.
			flowTextLayout.removeAllViews();
			for (int i = 0; i < itemGroup.items.size(); i++) {
				Session place = itemGroup.items.get(i);
				TextView placeText = (TextView) getLayoutInflater().inflate(
						R.layout.hot_place_flow_text_item, null);
				SpannableStringBuilder sb = new SpannableStringBuilder();
				int start = sb.length();
				sb.append(place.name);
				int end = sb.length();
				// The link span covers exactly the place name, from start to end, and carries the
				// place id with the Place link type.
				sb.setSpan(new TypedLinkSpan(place.id, LinkType.Place,
						PlaceActivity.this), start, end,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				// For enabled places, the new-flag text is appended after the name in the time
				// text color. It lies outside the link span.
				if (place.enabled) {
					start = sb.length();
					sb.append(getString(R.string.new_flag));
					end = sb.length();
					sb.setSpan(
							new ForegroundColorSpan(getResources().getColor(
									R.color.time_text_color)), start, end,
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				placeText.setText(sb, BufferType.SPANNABLE);
				// LinkMovementMethod lets clickable spans in the text receive taps.
				placeText.setMovementMethod(LinkMovementMethod.getInstance());
				flowTextLayout.addView(placeText, PlaceActivity.ITEM_PARAMS);
			}
			return convertView;
		}
	}

	/**
	 * Skipped while a nearby load is running. Otherwise each call starts a new thread that posts
	 * its results to the activity handler.
	 */
	private void queryNeighborhood(final Location location) {
		if (!neighborhoodLoading) {
			FileLogger.writeLog("QueryNeighborhoodPhotos");
			Thread getPlaceThread = new Thread(new NeighborhoodLoadRunnable(
					handler, location));
			getPlaceThread.start();
			return;
		}
	}

	private final class ShowNeighborhoodLoadingRunnable implements Runnable {
		@Override
		public void run() {
			neighborhoodLoadingLayout.setVisibility(View.VISIBLE);
			neighborhoodErrorLayout.setVisibility(View.GONE);
			locationLoadingHint.setVisibility(View.GONE);
		}
	}

	private final class ShowNeighborhoodErrorRunnable implements Runnable {
		@Override
		public void run() {
			neighborhoodErrorLayout.setVisibility(View.VISIBLE);
			neighborhoodLoadingLayout.setVisibility(View.GONE);
		}
	}

	private final class HideNeighborhoodLoadingRunnable implements Runnable {
		@Override
		public void run() {
			neighborhoodLoadingLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * With location enabled, it asks for updates and also starts a thread that tries a one-time
	 * lookup. With location disabled, it offers a dialog that opens the system location settings
	 * and still tries the one-time lookup.
	 */
	private void checkLocation() {
		if (ImageUtils.isLocationEnabled(PlaceActivity.this)) {
			requestLocationUpdates();
			if (locationManager != null) {
				if (location == null) {
					Thread getLatLongThread = new Thread() {
						public void run() {
							if (location == null) {
								requestLocationOnce();
							}
						}
					};
					getLatLongThread.start();
				}
			}
		} else {
			if (location == null) {
				try {
					if (!ImageUtils.isLocationEnabled(PlaceActivity.this)) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								PlaceActivity.this)
								.setTitle(R.string.location_alert)
								.setMessage(R.string.location_unavailiable)
								.setCancelable(true)
								.setPositiveButton(
										R.string.setting,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												Intent intent = new Intent(
														Settings.ACTION_LOCATION_SOURCE_SETTINGS);
												startActivity(intent);
											}
										}).setNegativeButton(R.string.cancel,
										null);
						builder.create().show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			requestLocationOnce();
		}
	}

	/**
	 * Looks up a location from the cell id on a new thread. On success it saves the location and
	 * starts the one-shot update, whose broadcasts later reach the handler. On failure it sends
	 * code 6, which shows the failure hint.
	 */
	final void requestLocationOnce() {
		if (location == null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (location == null) {
						Location cellLocation = CellIdLocator
								.locate(PlaceActivity.this);
						if (cellLocation != null) {
							UserPrefs.saveLocation(PlaceActivity.this,
									cellLocation);
							ActivityLauncher.startOneShotLocationUpdate(
									PlaceActivity.this, cellLocation);
						} else {
							handler.sendEmptyMessage(6);
						}
					}
				}
			}).start();
		}
	}

	/**
	 * Registers the broadcast intent with the network provider if it is enabled, otherwise with
	 * GPS. A minimum time and distance of 0 deliver every update. It then looks up the best
	 * provider for the fine-accuracy, medium-power criteria and handles it only when it differs
	 * from the provider already used.
	 */
	private void requestLocationUpdates() {
		if ((locationManager != null) && (location == null)) {
			String firstProvider = null;
			if (locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				firstProvider = LocationManager.NETWORK_PROVIDER;
			} else if (locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				firstProvider = LocationManager.GPS_PROVIDER;
			}
			if (!TextUtils.isEmpty(firstProvider)) {
				locationManager.requestLocationUpdates(firstProvider, 0, 0,
						locationPendingIntent);
			}

			String bestProvider = locationManager.getBestProvider(criteria,
					false);
			if (!TextUtils.isEmpty(bestProvider)
					&& !bestProvider.equals(firstProvider)) {
				if (!locationManager.isProviderEnabled(bestProvider)) {
					locationManager.requestLocationUpdates(bestProvider, 0, 0,
							locationListener, getMainLooper());
				}
			}
		}
	}

	/**
	 * Location fixes arrive through the broadcast intent, not through this listener. Only
	 * onProviderEnabled acts, asking for updates again while the activity is resumed.
	 */
	private LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(final Location l) {
		}

		public void onProviderDisabled(final String provider) {
		}

		public void onProviderEnabled(final String provider) {
			if (resumed) {
				requestLocationUpdates();
			}
		}

		public void onStatusChanged(final String provider, final int status,
				final Bundle extras) {
		}
	};

	/**
	 * A broadcast whose providerEnabled extra is false or missing runs checkLocation again. That
	 * may show the settings dialog and start the cell-id lookup.
	 */
	private BroadcastReceiver providerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean isProviderDisabled = !intent.getBooleanExtra(
					"providerEnabled", false);
			if (isProviderDisabled) {
				PlaceActivity.this.checkLocation();
			}
		}

	};

	/**
	 * Besides counter changes, this receiver also gets both location broadcasts. It forwards the
	 * Location in their extras to the handler as code 5000 or 5, and all four counter actions map
	 * to code 11000.
	 */
	private BroadcastReceiver unreadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dordador.imagetalk.LocationChanged".equals(action)) {
				FileLogger.writeLog("Receive Broadcast: " + action
						+ " in PlaceActivity");
				Bundle bunudle = intent.getExtras();
				Location location = (Location) bunudle
						.get("extrac_key_location");
				Message message = Message.obtain(handler, 5000, location);
				handler.sendMessage(message);
			} else if ("com.dordador.imagetalk.PlaceUpdated".equals(action)) {
				FileLogger.writeLog("Receive Broadcast: " + action
						+ " in PlaceActivity");
				Bundle bunudle = intent.getExtras();
				Location location = (Location) bunudle
						.get("extrac_key_location");
				Message message = Message.obtain(handler, 5, location);
				handler.sendMessage(message);
			} else if ("com.dordador.imagetalk.CheckAllSucceed".equals(action)
					|| "com.dordador.imagetalk.UnreadMessageCountChanged"
							.equals(action)
					|| "com.dordador.imagetalk.UnreadNotificationCountChanged"
							.equals(action)
					|| "com.dordador.imagetalk.FriendshipRequestCountChanged"
							.equals(action)) {
				handler.sendEmptyMessage(11000);
			}
		}
	};

	/**
	 * Created as a field while the activity is constructed on the main thread, so the Handler
	 * binds to the main looper. Everything it handles may touch views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			PlaceActivity activity = PlaceActivity.this;
			switch (msg.what) {
			case 4: // locating started
				showNeighborhoodState(true);
				locationLoadingText.setText(R.string.finding_location);
				break;
			case 6: // location query failed
				activity.showLocationFailed(true);
				activity.currentLocationText
						.setText(R.string.current_location_loading_address_error_hint);
				break;
			// Only this path saves the location, shows the address that the one-shot address update
			// (already run when PlaceUpdated arrives) stored, and then stops the pending-intent and
			// listener updates. Later fixes arrive through 5000, which only requeries.
			case 5: // location query succeeded
				FileLogger
						.writeLog("Handle Location Query Succeed in PlaceActivity");
				activity.location = (Location) msg.obj;
				locationLoadingText.setText(R.string.searching_nearst_place);
				UserPrefs.saveLocation(activity, activity.location);
				updateCurrentLocationText();
				showNeighborhoodState(false);
				FileLogger
						.writeLog("Update neighborhood photos in PlaceActivity");
				queryNeighborhood(activity.location);
				if (activity.locationManager != null) {
					activity.locationManager
							.removeUpdates(locationPendingIntent);
					activity.locationManager
							.removeUpdates(locationListener);
					activity.locationManager = null;
				}
				break;
			// Unlike code 5, a changed location is not saved to preferences and updates are not
			// removed. The new fix only replaces location and requeries nearby places.
			case 5000: // location changed
				FileLogger.writeLog("Handle Loction Changed in PlaceActivity");
				showNeighborhoodState(false);
				activity.location = (Location) msg.obj;
				activity.queryNeighborhood(activity.location);
				updateCurrentLocationText();
				break;
			case 0: // network error
				ToastUtils.showShort(activity, PlaceActivity.this
						.getString(R.string.network_connection_occured_error));
				break;
			case 11000: // unread counts changed
				updateUnreadIndicators();
				break;
			case 6000: // current place updated
				updateCurrentLocationText();
				break;
			}
		}
	};

	/**
	 * Passing true shows only the location hint. Passing false hides every hint and panel and
	 * shows the list.
	 */
	private void showNeighborhoodState(boolean starting) {
		if (starting) {
			locationLoadingHint.setVisibility(View.VISIBLE);
			neighborhoodErrorLayout.setVisibility(View.GONE);
			neighborhoodLoadingLayout.setVisibility(View.GONE);
			locationFailedHint.setVisibility(View.GONE);
		} else {
			locationLoadingHint.setVisibility(View.GONE);
			neighborhoodErrorLayout.setVisibility(View.GONE);
			neighborhoodList.setVisibility(View.VISIBLE);
			neighborhoodLoadingLayout.setVisibility(View.GONE);
			locationFailedHint.setVisibility(View.GONE);
		}
	}

	/**
	 * Passing true shows the failure hint with its retry button. Passing false returns to the
	 * location-loading hint, ready for another attempt.
	 */
	private void showLocationFailed(boolean shouldSwiftVisiable) {
		if (shouldSwiftVisiable) {
			locationFailedHint.setVisibility(View.VISIBLE);
			locationLoadingHint.setVisibility(View.GONE);
			neighborhoodErrorLayout.setVisibility(View.GONE);
			neighborhoodLoadingLayout.setVisibility(View.GONE);
		} else {
			locationLoadingHint.setVisibility(View.VISIBLE);
			neighborhoodErrorLayout.setVisibility(View.GONE);
			neighborhoodLoadingLayout.setVisibility(View.GONE);
			locationFailedHint.setVisibility(View.GONE);
		}
	}

	// Distance in meters from the current location, 0 when it is unknown
	private int getDistanceFromCurrent(double longitude, double latitude) {
		if (location == null) {
			return 0;
		}
		constructedLocation.setLongitude(longitude);
		constructedLocation.setLatitude(latitude);
		// distanceTo returns meters as a float, and the cast truncates it. For example, 1234.9 m
		// becomes 1234.
		return (int) location.distanceTo(constructedLocation);
	}

	/**
	 * These values index the tab arrays and also set the indicator's slot on screen, since
	 * selectTab moves it to index * tabWidth. Hot places is the first slot and search the last.
	 */
	private static final int CHANNEL_NEIGHBORHOOD = 2;
	private static final int CHANNEL_HOT_PLACES = 0;
	private static final int CHANNEL_MY_FOLLOWING_PLACES = 1;
	private static final int CHANNEL_FIND_PLACES = 3;

	/**
	 * Indicator animation lengths in milliseconds.
	 */
	final static class PlaceAnimConstants {
		final static long SHORT_DURATION = 200L;
		final static long LONG_DURATION = 600L;
	}

	/**
	 * Fetches page one of a name search on a worker thread, with start 0 and count 20. The finally
	 * block resets searching and always posts the hide-loading and results runnables, even after a
	 * network error. A failed search therefore ends in the not-found text as well as the toast.
	 */
	private final class SearchRunnable implements Runnable {
		private String keyword;

		public SearchRunnable(String keyword) {
			this.keyword = keyword;
		}

		@Override
		public void run() {
			ArrayList<Identifiable> items = new ArrayList<Identifiable>();
			PagingInfo paging = null;
			try {
				handler.post(new ShowSearchLoadingRunnable());
				searching = true;
				String oauthToken = ImageUtils
						.getOauthToken(PlaceActivity.this);
				UrlBuilder urlBuilder = new UrlBuilder();
				String requestUrl = urlBuilder.path("search")
						.path("place_name").param("name", keyword)
						.param("start", "0")
						.param("count", String.valueOf(20)).toString();
				JSONObject json = NetUtils.getJson(PlaceActivity.this,
						requestUrl, oauthToken);
				if (json != null) {
					paging = PagingInfo.fromJson(json.optJSONObject("paging"));
					JSONArray placesJson = json.optJSONArray("data");
					if (placesJson != null) {
						int count = placesJson.length();
						for (int i = 0; i < count; i++) {
							Place2 item = Place2.fromJson(placesJson.optJSONObject(i));
							if (item != null) {
								items.add(new PlaceListItem(item));
							}
						}
					}
				}
			} catch (NetworkException e) {
				e.printStackTrace();
				if (handler != null) {
					handler.sendEmptyMessage(0);
				}
			} finally {
				searching = false;
				if (handler != null) {
					handler.post(new HideSearchLoadingRunnable());
					ArrayList<String> path = new ArrayList<String>();
					path.add("search");
					path.add("place_name");
					ArrayList<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
					parameters
							.add(new BasicNameValuePair("name", keyword));
					parameters.add(new BasicNameValuePair("start", "0"));
					parameters.add(new BasicNameValuePair("count", String
							.valueOf(20)));
					PageRequest request = new PageRequest(path, parameters);
					handler.post(new SearchResultsRunnable(items, request,
							paging));
				}
			}
		}
	}

	/**
	 * Loads later pages of search results. It sets searching while it runs, which also blocks a
	 * new search from the button.
	 */
	private final class SearchTask extends FeedAppendTask {
		public SearchTask(PagedAdapter<Identifiable> adapter, String requestUrl) {
			super(adapter, requestUrl);
		}

		@Override
		protected Object doInBackground(Object... params) {
			return searchPlaces();
		}

		private PageResult searchPlaces() {
			ArrayList<Identifiable> items = new ArrayList<Identifiable>();
			try {
				searching = true;
				String oauthToken = ImageUtils
						.getOauthToken(PlaceActivity.this);
				JSONObject json = NetUtils.getJson(PlaceActivity.this, query,
						oauthToken);
				if (json != null) {
					PagingInfo paging = PagingInfo.fromJson(json
							.optJSONObject("paging"));
					JSONArray placesJson = json.optJSONArray("data");
					if (placesJson != null) {
						int count = placesJson.length();
						for (int i = 0; i < count; i++) {
							Place2 item = Place2.fromJson(placesJson.optJSONObject(i));
							if (item != null) {
								items.add(new PlaceListItem(item));
							}
						}
						// A response without a data array returns null without a toast.
						return new PagedAdapter.PageResult(items, paging);
					}
				} else if (handler != null) {
					handler.sendEmptyMessage(0);
				}
			} catch (NetworkException e) {
				if (handler != null) {
					handler.sendEmptyMessage(0);
				}
			} finally {
				searching = false;
			}
			return null;
		}
	}

	/**
	 * Installs a new paged search adapter on the main thread. An empty result hides the list and
	 * fills the not-found text with searchKeyword. For example, the keyword cafe produces the
	 * place_not_found string formatted with cafe.
	 */
	private final class SearchResultsRunnable implements Runnable {
		private ArrayList<Identifiable> items;
		private PageRequest request;
		private PagingInfo paging;

		public SearchResultsRunnable(ArrayList<Identifiable> items,
				PageRequest request, PagingInfo paging) {
			this.items = items;
			this.request = request;
			this.paging = paging;
		}

		@Override
		public void run() {
			searchList.setVisibility(View.VISIBLE);
			searchEmptyHint.setVisibility(View.GONE);

			if (items != null) {
				SearchResultAdapter adapter = new SearchResultAdapter(
						PlaceActivity.this, items);
				searchAdapter = new PagedAdapter<Identifiable>(
						PlaceActivity.this, adapter, request, paging) {
					@Override
					protected void loadPage(String requestUrl) {
						new SearchTask(searchAdapter, requestUrl).execute();
					}
				};
				searchList.setAdapter(searchAdapter);
				if (items.size() > 0) {
					searchList.setVisibility(View.VISIBLE);
					searchLoadingLayout.setVisibility(View.GONE);
					searchEmptyHint.setVisibility(View.GONE);
				} else {
					searchList.setVisibility(View.GONE);
					searchLoadingLayout.setVisibility(View.GONE);
					searchEmptyHint.setVisibility(View.VISIBLE);
					if (searchKeyword != null) {
						searchEmptyHint.setText(String.format(getResources().getString(R.string.place_not_found), searchKeyword));
					}
				}
			} else {
				searchList.setVisibility(View.GONE);
				searchLoadingLayout.setVisibility(View.GONE);
				searchEmptyHint.setVisibility(View.VISIBLE);
				if (searchKeyword != null) {
					searchEmptyHint.setText(String.format(getResources().getString(R.string.place_not_found), searchKeyword));
				}
			}

		}
	}

	/**
	 * Reuses the followed-place row layout but binds only the name and address. The row's tag
	 * holds the item, which onItemClick reads back.
	 */
	private final class SearchResultAdapter extends ArrayAdapter<Identifiable> {
		public SearchResultAdapter(Context context, List<Identifiable> objects) {
			super(context, 0, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.my_following_place_list_item, null);
			}
			PlaceListItem item = (PlaceListItem) getItem(position);
			TextView nameText = (TextView) convertView
					.findViewById(R.id.my_following_place_list_item_name);
			nameText.setText(item.place.name);
			TextView addressText = (TextView) convertView
					.findViewById(R.id.my_following_place_list_item_address);
			if (TextUtils.isEmpty(item.place.address)) {
				addressText.setVisibility(View.INVISIBLE);
			} else {
				addressText.setText(item.place.address);
				addressText.setVisibility(View.VISIBLE);
			}

			convertView.setTag(item);
			return convertView;
		}
	}

	private final class ShowSearchLoadingRunnable implements Runnable {
		@Override
		public void run() {
			searchLoadingLayout.setVisibility(View.VISIBLE);
			searchList.setVisibility(View.GONE);
			searchEmptyHint.setVisibility(View.GONE);
		}
	}

	private final class HideSearchLoadingRunnable implements Runnable {
		@Override
		public void run() {
			searchLoadingLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Wraps a Place2 so it can sit in the paged lists. The id and timestamp come from the place,
	 * with null and 0 as fallbacks when no place is set.
	 */
	private final class PlaceListItem extends Timestamped {
		public Place2 place;
		public boolean followed;

		public PlaceListItem(Place2 place) {
			this.place = place;
			// Every item starts as followed, including search results. FollowingAdapter picks its
			// unfollow label from this flag.
			this.followed = true;
		}

		@Override
		public String getDisplayId() {
			return this.place != null ? this.place.id : null;
		}

		@Override
		public long getTimestamp() {
			return this.place != null ? this.place.updatedAt : 0;
		}
	}

	/**
	 * Starts a new thread for every call. Only retryFollowingPlaces checks followingLoading first.
	 */
	final void loadFollowingPlaces() {
		new Thread(new FollowingRefreshRunnable()).start();
	}

	private void retryFollowingPlaces() {
		// Ignored while a followed-places load is running. Otherwise it shows a toast, hides the
		// error panel and reloads.
		if (!followingLoading) {
			ToastUtils.showShort(PlaceActivity.this,
					getString(R.string.trying_to_refresh));
			followingErrorLayout.setVisibility(View.GONE);
			loadFollowingPlaces();
		}
	}
}
