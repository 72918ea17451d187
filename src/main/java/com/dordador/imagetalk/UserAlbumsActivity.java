/*
 * Shows the albums of the user passed in the launching intent and opens a chosen album in
 * UserAlbumViewerActivity. onCreate reads the user and the take_avatar flag, then loadAlbums runs
 * LoadAlbumsTask on a new thread, which fetches the album list and then the signed-in user's
 * relationship to that user. The worker posts small Runnables through handler so that view changes
 * run on the thread that created the handler, while the shared loading flag keeps a second load
 * from starting. onItemClick uses relationship and takeAvatar to decide whether a tap opens the
 * album, shows a privacy toast, or starts the viewer for a result.
 */
package com.dordador.imagetalk;

import android.app.Activity;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dordador.imagetalk.model.Album;
import com.dordador.imagetalk.model.UserBrief;
import com.dordador.imagetalk.view.AlbumView;
import com.dordador.util.ImageLoader;
import com.dordador.util.NetUtils;
import com.dordador.util.PicLoader;
import com.dordador.util.ToastUtils;
import com.dordador.util.UrlBuilder;
import com.dordador.util.UserPrefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserAlbumsActivity extends NetworkBaseActivity implements
		AdapterView.OnItemClickListener {
	/**
	 * Set by the worker while it runs and cleared in its finally block; loadAlbums and the refresh
	 * button skip starting a new load while it is true.
	 */
	private boolean loading = false;
	private ListView albumList;
	private TextView titleView;
	private View loadingView;
	private View networkErrorView;
	private AlbumAdapter adapter;
	private PicLoader imageLoader;
	private ImageLoader imageCache;
	private UserBrief userInfo = null;
	/**
	 * Relationship code from the server for the viewed user; it stays 0 until a response whose id
	 * matches that user is read.
	 */
	private int relationship = 0;
	/**
	 * When true, every album opens in the viewer for a result, whatever its privacy.
	 */
	private boolean takeAvatar = false;
	/**
	 * Created with the activity, so its messages and posted Runnables run on that thread; what 0
	 * shows the network error toast sent by the worker.
	 */
	private Handler handler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				ToastUtils.showShort(UserAlbumsActivity.this,
						getString(R.string.network_connection_occured_error));
				break;

			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		userInfo = intent.getParcelableExtra("user_info");
		takeAvatar = intent.getExtras().getBoolean("take_avatar");
		imageLoader = new PicLoader(this);
		imageCache = new ImageLoader();
		setContentView(R.layout.user_albums);
		titleView = (TextView) findViewById(R.id.user_albums_title);
		titleView.setText(getString(R.string.user_albums_title_templace,
				userInfo.name));
		albumList = (ListView) findViewById(R.id.user_albums_list);
		albumList.setVisibility(View.VISIBLE);
		loadingView = findViewById(R.id.user_albums_loading_layout);
		loadingView.setVisibility(View.GONE);
		networkErrorView = findViewById(R.id.user_albums_network_err_hint);
		networkErrorView.setVisibility(View.GONE);
		albumList.setOnItemClickListener(this);
		if (userInfo != null) {
			loadAlbums(userInfo.id);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Both image loaders run only while the activity is started; onStop halts them again
		// before calling through to the superclass.
		imageLoader.start();
		imageCache.start();
	}

	@Override
	protected void onStop() {
		imageLoader.stop();
		imageCache.stop();
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 4000 is the avatar-picking viewer started from onItemClick; when it returns
		// RESULT_OK this screen closes too, and other results are ignored.
		if (Activity.RESULT_OK == resultCode) {
			switch (requestCode) {
			case 4000:
				finish();
				break;
			}
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.network_error_hint_refresh:
			// A refresh is ignored while a load is marked in progress or when no user was passed
			// in.
			if (!loading && userInfo != null) {
				ToastUtils
						.showShort(this, getString(R.string.trying_to_refresh));
				networkErrorView.setVisibility(View.GONE);
				loadAlbums(userInfo.id);
			}
			break;
		default:
			break;
		}
	}

	private final class ShowLoadingRunnable implements Runnable {
		@Override
		public final void run() {
			loadingView.setVisibility(View.VISIBLE);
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
			loadingView.setVisibility(View.GONE);
			networkErrorView.setVisibility(View.VISIBLE);
			// The list is hidden as well; ShowAlbumsRunnable makes it visible again.
			albumList.setVisibility(View.GONE);
		}
	}

	private final class ShowAlbumsRunnable implements Runnable {
		private ArrayList<Album> albums;

		public ShowAlbumsRunnable(ArrayList<Album> a) {
			albums = a;
		}

		@Override
		public final void run() {
			networkErrorView.setVisibility(View.GONE);
			albumList.setVisibility(View.VISIBLE);
			// A null list keeps the current adapter, while an empty list replaces it with an empty
			// one.
			if (albums != null) {
				adapter = new AlbumAdapter(UserAlbumsActivity.this, albums);
				albumList.setAdapter(adapter);
			}
		}
	}

	private final class LoadAlbumsTask implements Runnable {
		private String userId;
		/**
		 * Only ever false in this class, so the loading and error views are always posted.
		 */
		private boolean silent = false;

		public LoadAlbumsTask(String userId) {
			this.userId = userId;
			silent = false;
		}

		public final void run() {
			ArrayList<Album> albumList = new ArrayList<Album>();
			boolean fetched = false;
			final Context context = UserAlbumsActivity.this;
			String token = UserPrefs.getOauthToken(context);
			// This return comes before the try, so loading is never set and no view changes are
			// posted at all.
			if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(token)) {
				return;
			}
			try {
				loading = true;
				String url = new UrlBuilder().appendPath(userId).appendPath("albums").toString();
				if (!silent) {
					handler.post(new ShowLoadingRunnable());
				}
				JSONObject response = NetUtils.getJson(context, url, token);
				// From here on the finally block shows whatever albums were parsed, even if a
				// later step fails or returns early.
				fetched = true;
				if (response != null && response.has("data")) {
					JSONArray arr = response.optJSONArray("data");
					if (arr != null) {
						for (int index = 0; index < arr.length(); index++) {
							Album album = Album.fromJson(arr
									.optJSONObject(index));
							if (album != null) {
								albumList.add(album);
							}
						}
					}
				}
				// Sorting happens before any return in the try, so any list shown is in
				// Album.ORDER.
				Collections.sort(albumList, Album.ORDER);
				String selfUserId = UserPrefs.getUserId(context);
				// Returning here still runs finally: with albums fetched but no stored user id,
				// the loading view is hidden, the sorted albums are shown and relationship keeps
				// its previous value.
				if (TextUtils.isEmpty(selfUserId)) {
					return;
				}
				String relationshipUrl = new UrlBuilder().appendPath(selfUserId)
						.appendPath("relationship").addParam("ids", String.valueOf(userId))
						.toString();
				JSONObject relationOb = NetUtils.getJson(context,
						relationshipUrl, token);
				if (relationOb != null) {
					JSONArray relationItems = relationOb.optJSONArray("data");
					if (relationItems != null && relationItems.length() > 0) {
						JSONObject relationItem = relationItems
								.optJSONObject(0);
						if (relationItem != null) {
							String tmpTargetId = relationItem.optString("id");
							int tmpRelation = relationItem
									.optInt("relationship");
							// Only the first entry is read, and it counts only if its id is the
							// viewed user's, so a reply about another user leaves relationship
							// unchanged.
							if (userId.equals(tmpTargetId)) {
								relationship = tmpRelation;
							}
						}
					}
				}
			} catch (NetUtils.NetworkException e) {
				// If the relationship request fails after the albums arrived, fetched is true, so
				// the error view is posted first and then ShowAlbumsRunnable, which hides it and
				// shows the list again.
				loading = false;
				handler.sendEmptyMessage(0);
				if (!silent) {
					handler.post(new ShowErrorRunnable());
				}
			} finally {
				loading = false;
				handler.post(new HideLoadingRunnable());
				if (fetched) {
					handler.post(new ShowAlbumsRunnable(albumList));
				}
			}
		}
	}

	/**
	 * Each call starts a fresh thread unless loading is already set.
	 */
	private void loadAlbums(String userId) {
		if (!loading) {
			new Thread(new LoadAlbumsTask(userId)).start();
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		final Context context = UserAlbumsActivity.this;
		if (parent == albumList) {
			// adapter is assigned when albums are shown; before that the list has no items to tap.
			Album album = adapter.getItem(position);
			if (album != null) {
				if (!takeAvatar) {
					// friends-only albums open only when the relationship value is 2
					if ("public".equals(album.privacy)
							|| ("friends".equals(album.privacy) && relationship == 2)) {
						if (album != null) {
							Intent intent = new Intent(context,
									UserAlbumViewerActivity.class);
							intent.putExtra("album_info", album);
							startActivity(intent);
						}
					} else {
						ToastUtils.showShort(context,
								getString(R.string.privacy_hint));
					}
				} else {
					// In avatar mode privacy is not checked, and request code 4000 lets
					// onActivityResult close this screen once the viewer returns RESULT_OK.
					if (album != null) {
						Intent intent = new Intent(context,
								UserAlbumViewerActivity.class);
						intent.putExtra("album_info", album);
						intent.putExtra("take_avatar", true);
						startActivityForResult(intent, 4000);
					}
				}
			}
		}
	}
	
	private final class AlbumAdapter extends ArrayAdapter<Album> {
		public AlbumAdapter(Context context, List<Album> objects) {
			// The resource id 0 is never used for inflation, because getView inflates its own row
			// layout.
			super(context, 0, objects);
		}

		@Override
		public final View getView(int position, View convertView,
				ViewGroup parent) {
			View view = convertView;
			// Recycled rows are reused; only a missing convertView is inflated.
			if (view == null) {
				view = getLayoutInflater().inflate(
						R.layout.my_albums_viewer_list_item, null);
			}
			Album item = getItem(position);
			AlbumView coverView = (AlbumView) view
					.findViewById(R.id.my_albums_viewer_list_item_cover);
			coverView.setPicItem(imageLoader, imageCache, item);
			TextView nameView = (TextView) view
					.findViewById(R.id.my_albums_viewer_list_item_name);
			// Avatar and default albums show fixed localized names; only generic albums show their
			// own name.
			if ("avatar".equals(item.type)) {
				nameView.setText(R.string.avatar_album);
			} else if ("default".equals(item.type)) {
				nameView.setText(R.string.default_album);
			} else if ("generic".equals(item.type)) {
				nameView.setText(item.name);
			}
			TextView countView = (TextView) view
					.findViewById(R.id.my_albums_viewer_list_item_photo_count);
			countView.setText(String.valueOf(item.photoCount));
			ImageView privateView = (ImageView) view
					.findViewById(R.id.my_albums_viewer_list_item_privacy);
			// Only friends albums get the lock icon, and the icon is hidden otherwise so a
			// recycled row does not keep it.
			if ("friends".equals(item.privacy)) {
				privateView.setImageResource(R.drawable.icon_locked);
				privateView.setVisibility(View.VISIBLE);
			} else {
				privateView.setVisibility(View.GONE);
			}
			return view;
		}
	}
}
