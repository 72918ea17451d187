/*
 * Shows the places a user follows and opens a place's photos on tap. onCreate reads the user from
 * the intent, and loadPlaces starts LoadPlacesRunnable on a new thread, which requests the first
 * page of 50 places and posts the result through handler. ShowPlacesRunnable then wraps a
 * PlaceAdapter in a PagedAdapter whose loadPage starts a PlacesPageTask for each further page URL.
 * The shared loading flag blocks a manual refresh while the first page loads, and the title
 * carries the total count once known.
 */
package com.dordador.imagetalk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dordador.imagetalk.model.Identifiable;
import com.dordador.imagetalk.model.Place2;
import com.dordador.imagetalk.model.UserBrief;
import com.dordador.util.ActivityLauncher;
import com.dordador.util.ImageUtils;
import com.dordador.util.NetUtils;
import com.dordador.util.ToastUtils;
import com.dordador.util.UrlBuilder;
import com.dordador.widget.PagedAdapter;
import com.dordador.widget.PagedAdapter.PageRequest;
import com.dordador.widget.PagedAdapter.PageResult;
import com.dordador.widget.PagedAdapter.PagingInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class UserFollowingPlaceActivity extends NetworkBaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private UserBrief userInfo;
	/**
	 * Set by the first-page worker and cleared in its finally block; only the refresh button reads
	 * it, so pages loaded through PagedAdapter do not touch it.
	 */
	private boolean loading = false;
	private ListView listView;
	private TextView titleView;
	private View emptyView;
	private View loadingView;
	private View networkErrorView;
	/**
	 * A new instance is built each time the first page is shown, so a refresh replaces any pages
	 * appended before.
	 */
	private PagedAdapter<Identifiable> pagedAdapter;
	/**
	 * Runs on the thread that created the activity; what 0 is sent by PlacesPageTask when a
	 * further page fails.
	 */
	private Handler handler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				ToastUtils.showShort(UserFollowingPlaceActivity.this,
						getString(R.string.network_connection_occured_error));
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		userInfo = intent.getParcelableExtra("view_user");
		setContentView(R.layout.user_following_place);
		listView = (ListView) findViewById(R.id.user_following_place_list);
		titleView = (TextView) findViewById(R.id.user_following_place);
		emptyView = findViewById(R.id.user_following_place_list_empty_hint);
		emptyView.setVisibility(View.GONE);
		loadingView = findViewById(R.id.user_following_place_loading_layout);
		loadingView.setVisibility(View.GONE);
		networkErrorView = findViewById(R.id.user_following_place_network_err_hint);
		networkErrorView.setVisibility(View.GONE);
		listView.setOnItemClickListener(this);
		loadPlaces();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sets the title without the count, so after a resume the count added by
		// ShowPlacesRunnable is dropped until the next first-page load.
		if (userInfo != null) {
			titleView.setText(String.format(getString(R.string.user_following_format),
					userInfo.name));
		}
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.network_error_hint_refresh:
			// loadPlaces itself does nothing when no user was passed.
			if (!loading) {
				ToastUtils
						.showShort(this, getString(R.string.trying_to_refresh));
				networkErrorView.setVisibility(View.GONE);
				loadPlaces();
			}
			break;
		default:
			break;
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (parent == listView) {
			// The lists built in this class hold only PlaceItem objects, which the cast relies on.
			PlaceItem item = (PlaceItem) pagedAdapter.getItem(position);
			if (item != null) {
				ActivityLauncher.openPlacePhotos(this, item.place.id);
			}
		}
	}

	private final class ShowLoadingRunnable implements Runnable {

		@Override
		public final void run() {
			loadingView.setVisibility(View.VISIBLE);
			// List, empty hint and error hint are all hidden so only the loading view shows during
			// the first load.
			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
			networkErrorView.setVisibility(View.GONE);
		}
	}

	private final class HideLoadingRunnable implements Runnable {
		@Override
		public final void run() {
			loadingView.setVisibility(View.GONE);
		}
	}

	private final class ShowErrorRunnable implements Runnable {

		@Override
		public final void run() {
			// The loading view is not touched here; the worker's finally block posts
			// HideLoadingRunnable right after.
			networkErrorView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
		}
	}

	private final class ShowPlacesRunnable implements Runnable {
		private ArrayList<Identifiable> places;
		private PageRequest request;
		private PagingInfo paging;
		private int totalCount;

		public ShowPlacesRunnable(ArrayList<Identifiable> places,
				int totalCount, PageRequest request, PagingInfo paging) {
			this.places = places;
			this.totalCount = totalCount;
			this.request = request;
			this.paging = paging;
		}

		@Override
		public final void run() {
			// For example, a count of 12 appends "(12)" to the formatted title; a missing or zero
			// count leaves it off.
			if (totalCount > 0) {
				titleView.setText(String.format(getString(R.string.user_following_format),
						userInfo.name) + "(" + totalCount + ")");
			} else {
				titleView.setText(String.format(getString(R.string.user_following_format),
						userInfo.name));
			}
			if (places != null) {
				PlaceAdapter adapter = new PlaceAdapter(
						UserFollowingPlaceActivity.this, places);
				// request and paging come from the first response; each later page the adapter
				// asks for arrives as a URL and is fetched by a new PlacesPageTask bound to this
				// adapter.
				pagedAdapter = new PagedAdapter<Identifiable>(
						UserFollowingPlaceActivity.this, adapter, request,
						paging) {
					@Override
					protected final void loadPage(String url) {
						new PlacesPageTask(pagedAdapter, url).execute();
					}
				};
				listView.setAdapter(pagedAdapter);
				// An empty first page shows the empty hint instead of the list.
				if (places.size() > 0) {
					listView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				} else {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
			} else {
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
			}
		}
	}

	private final class LoadPlacesRunnable implements Runnable {

		@Override
		public final void run() {
			ArrayList<Identifiable> places = new ArrayList<Identifiable>();
			PagingInfo paging = null;
			try {
				loading = true;
				// The same page size goes into the URL and is repeated in the PageRequest built
				// below.
				int pageSize = 50;
				int totalCount = 0;
				if (handler != null) {
					handler.post(new ShowLoadingRunnable());
				}
				final Context context = UserFollowingPlaceActivity.this;
				String token = ImageUtils.getOauthToken(context);
				UrlBuilder builder = new UrlBuilder();
				String url = builder.appendPath(userInfo.id).appendPath("following")
						.appendPath("places").addParam("start", String.valueOf(0))
						.addParam("count", String.valueOf(pageSize)).toString();
				JSONObject resultObject = NetUtils.getJson(context, url, token);
				// A null response leaves places empty, paging null and totalCount 0, so
				// ShowPlacesRunnable shows the empty hint.
				if (resultObject != null) {
					totalCount = resultObject.optInt("count");
					JSONObject pagingObject = resultObject.optJSONObject("paging");
					paging = PagingInfo.fromJson(pagingObject);
					JSONArray arr = resultObject.optJSONArray("data");
					if (arr != null) {
						int size = arr.length();
						for (int index = 0; index < size; index++) {
							Place2 place = Place2.fromJson(arr
									.optJSONObject(index));
							if (place != null) {
								places.add(new PlaceItem(place, false));
							}
						}
					}
				}
				if (handler != null) {
					// Mirrors the path segments and query parameters of the URL above, start 0 and
					// count 50, for the PagedAdapter.
					ArrayList<String> paths = new ArrayList<String>();
					paths.add(userInfo.id);
					paths.add("following");
					paths.add("places");
					ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
					params.add(new BasicNameValuePair("start", String.valueOf(0)));
					params.add(new BasicNameValuePair("count", String.valueOf(pageSize)));
					PageRequest request = new PageRequest(paths, params);
					handler.post(new ShowPlacesRunnable(places, totalCount,
							request, paging));
				}
			} catch (NetUtils.NetworkException e) {
				// The first page shows only the error view; the what 0 toast is sent only for
				// later pages.
				if (handler != null) {
					handler.post(new ShowErrorRunnable());
				}
			} finally {
				// Runs on success and on failure, so the loading view is hidden after either
				// ShowPlacesRunnable or ShowErrorRunnable.
				loading = false;
				if (handler != null) {
					handler.post(new HideLoadingRunnable());
				}
			}
		}
	}

	private void loadPlaces() {
		if (userInfo != null) {
			new Thread(new LoadPlacesRunnable()).start();
		}
	}

	private final class PlaceItem extends Identifiable {
		public Place2 place;
		/**
		 * False for items from the first page, true for items from later pages.
		 */
		public boolean appended;

		public PlaceItem(Place2 place, boolean appended) {
			this.place = place;
			this.appended = appended;
		}

		@Override
		public final String getDisplayId() {
			// Falls back to an empty string when place is null.
			return (place != null) ? place.id : "";
		}
	}

	private final class PlaceAdapter extends ArrayAdapter<Identifiable> {
		public PlaceAdapter(Context context, List<Identifiable> objects) {
			super(context, 0, objects);
		}

		@Override
		public final View getView(int position, View convertView,
				ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = getLayoutInflater().inflate(
						R.layout.user_following_place_list_item, null);
			}
			PlaceItem item = (PlaceItem) getItem(position);
			TextView nameView = (TextView) view
					.findViewById(R.id.user_following_place_list_item_name);
			nameView.setText(item.place.name);
			TextView addrView = (TextView) view
					.findViewById(R.id.user_following_place_list_item_address);
			if (TextUtils.isEmpty(item.place.address)) {
				// INVISIBLE rather than GONE keeps the address line's space in the row.
				addrView.setVisibility(View.INVISIBLE);
			} else {
				addrView.setText(item.place.address);
				addrView.setVisibility(View.VISIBLE);
			}
			return view;
		}

	}

	private final class PlacesPageTask extends FeedAppendTask {
		public PlacesPageTask(PagedAdapter<Identifiable> owner, String url) {
			super(owner, url);
		}

		@Override
		protected final Object doInBackground(Object... params) {
			return loadPage();
		}

		/**
		 * Fetches query, inherited from FeedAppendTask, and returns the parsed places with their
		 * paging info; a null response or a network error returns null, the error after a toast.
		 */
		private PageResult loadPage() {
			ArrayList<Identifiable> places = new ArrayList<Identifiable>();
			try {
				final Context context = UserFollowingPlaceActivity.this;
				String token = ImageUtils.getOauthToken(context);
				JSONObject pagingObject = NetUtils.getJson(context, query,
						token);
				if (pagingObject != null) {
					PagingInfo paging = PagingInfo.fromJson(pagingObject
							.optJSONObject("paging"));
					JSONArray placeArray = pagingObject.optJSONArray("data");
					if (placeArray != null) {
						int length = placeArray.length();
						for (int index = 0; index < length; index++) {
							Place2 place = Place2.fromJson(placeArray
									.optJSONObject(index));
							if (place != null) {
								places.add(new PlaceItem(place, true));
							}
						}
					}
					return new PageResult(places, paging);
				}
			} catch (NetUtils.NetworkException e) {
				if (handler != null) {
					handler.sendEmptyMessage(0);
				}
			}
			return null;
		}
	}
}
