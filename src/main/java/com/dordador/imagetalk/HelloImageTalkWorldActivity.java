/*
 * Shows a pull-to-refresh grid of the latest photos inside a sliding layout with a left navigation
 * menu. On create it fills the grid from the cached latest-photos JSON, then asks the grid to
 * refresh. The refresh runs LatestPhotosTask, which fetches the list in the background, writes the
 * raw response back to the cache and replaces the adapter contents. Tapping a photo hands the
 * whole list to a pager screen, and the list and position it returns replace the grid contents.
 * onResume builds the unread badges and the menu's new indicator from preference counters. A help
 * overlay is shown once and remembered with a preference flag.
 */
package com.dordador.imagetalk;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordador.imagetalk.model.Photo2;
import com.dordador.imagetalk.model.Photo3;
import com.dordador.imagetalk.view.PhotoView;
import com.dordador.util.ActivityLauncher;
import com.dordador.util.FileCache;
import com.dordador.util.ImageUtils;
import com.dordador.util.NetUtils;
import com.dordador.util.UrlBuilder;
import com.dordador.util.UserPrefs;
import com.dordador.widget.HorizontalSlipLayout;
import com.dordador.widget.PullToRefreshBase;
import com.dordador.widget.PullToRefreshGridView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HelloImageTalkWorldActivity extends NetworkBaseActivity {

	/**
	 * Shared by the help overlay so it covers the whole window.
	 */
	private static final FrameLayout.LayoutParams matchParentParams = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

	private HorizontalSlipLayout slipLayout;

	private PullToRefreshGridView photoGrid;

	private TextView messageUnreadText;
	private TextView notificationUnreadText;

	/**
	 * Created by setPhotos; the refresh task refills this instance in place when it exists.
	 */
	private PhotoGridAdapter adapter;

	private View menuNewIndicator;
	private View feedsNewIndicator;
	private ImageView helloWorldImage;
	/**
	 * Help overlay drawn over the content; hidden by a tap, by back, or by setPhotos when the help
	 * has been seen before.
	 */
	View helpView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before setPhotos runs below, because that method reads and writes the help
		// flag.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		preferencesEditor = preferences.edit();

		setContentView(R.layout.hello_imagetalk_world);

		slipLayout = (HorizontalSlipLayout) findViewById(R.id.hello_imagetalk_world_content_container);
		messageUnreadText = (TextView) findViewById(R.id.left_navigation_message_unread_indicator_text);
		notificationUnreadText = (TextView) findViewById(R.id.left_navigation_notification_unread_indicator_text);

		menuNewIndicator = findViewById(R.id.hello_imagetalk_world_content_left_navigation_menu_new_indicator);
		feedsNewIndicator = findViewById(R.id.left_navigation_feeds_new_indicator_img);
		helloWorldImage = (ImageView) findViewById(R.id.left_navigation_hello_imagetalk_world_img);
		helloWorldImage.setImageResource(R.drawable.btn_hello_imagetalk_world_selected_drawable);

		TextView userNameText = (TextView) findViewById(R.id.left_navigation_title_text);
		userNameText.setText(UserPrefs.getUserName(this));

		photoGrid = (PullToRefreshGridView) findViewById(R.id.hello_imagetalk_world_grid);

		// Added hidden here; setPhotos decides whether it appears.
		helpView = getLayoutInflater().inflate(R.layout.hello_imagetalk_world_help, null);
		addContentView(helpView, matchParentParams);
		helpView.setVisibility(View.GONE);

		photoGrid.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// A fresh task for each pull, since an AsyncTask can be executed only once.
				final LatestPhotosTask task = new LatestPhotosTask();
				task.execute();
			}
		});

		final GridView grid = (GridView) photoGrid.getAdapterView();
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long arg3) {
				final PhotoGridAdapter adapter = (PhotoGridAdapter) parent
						.getAdapter();
				if (adapter != null) { 
					final Intent intent = new Intent(HelloImageTalkWorldActivity.this,
							HelloImageTalkWorldPageViewerActivity.class);

					// The whole grid list is converted to Photo2 and sent with the tapped index,
					// so the pager can move through every loaded photo.
					final ArrayList<Photo2> photos = new ArrayList<Photo2>();
					for (int i = 0; i < adapter.getCount(); i++) {
						final Photo3 photo = adapter.getItem(i);
						if (photo != null) {
							photos.add(ImageUtils.toPostItem(photo));
						}
					}

					intent.putExtra("photo_details_infos", photos);
					intent.putExtra("view_photo_position", index);

					// Request code 1000 is matched in onActivityResult.
					startActivityForResult(intent, 1000);
				}
			}
		});

		helpView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				helpView.setVisibility(View.GONE);
			}
		});

		// 先加载本地缓存，再从服务器刷新
		final JSONObject localLatestPhotos = FileCache.getLatestPhotos();
		// The cached object is parsed with the same "data" array handling the refresh task uses,
		// and entries for which Photo3.fromJson returns null are dropped; a missing or empty cache
		// still installs an adapter, holding an empty list.
		final ArrayList<Photo3> photos = new ArrayList<Photo3>();
		if (localLatestPhotos != null) {
			final JSONArray ja = localLatestPhotos.optJSONArray("data");
			if (ja != null && ja.length() > 0) {
				final int size = ja.length();
				for (int i = 0; i < size; i++) {
					final Photo3 photo = Photo3.fromJson(ja
							.optJSONObject(i));
					if (photo != null) {
						photos.add(photo);
					}
				}
			}
		}
		setPhotos(photos);

		// Cached photos are on screen before the server fetch starts.
		photoGrid.performRefresh();
	}

	protected void onResume() {
		super.onResume();

		// Badge rule: zero or less is hidden, 1 to 98 shows the number, and 99 or more shows the
		// max label; for example, 120 shows the label.
		final int unreadMessageCount = preferences.getInt("unread_message_count", 0);
		if (unreadMessageCount <= 0) {
			messageUnreadText.setVisibility(View.INVISIBLE);
		} else if (unreadMessageCount < 99) {
			messageUnreadText.setVisibility(View.VISIBLE);
			messageUnreadText.setText(String.valueOf(unreadMessageCount));
		} else {
			messageUnreadText.setVisibility(View.VISIBLE);
			messageUnreadText.setText(R.string.max_indicator_label);
		} 

		final int a = preferences.getInt("unread_notificaiton_count", 0); //未读提醒数量
		final int b = preferences.getInt("unread_sys_notification_count", 0); // 未读系统提醒数量
		final int c = preferences.getInt("friendship_request_count", 0); // 未读好友请求数量

		// The notification badge sums three counters; for example, 3 notifications, 0 system
		// notices and 2 friend requests show 5, under the same 99 cap as messages.
		final int unreadNotificationCount = a + b  + c;
		if (unreadNotificationCount <= 0) {
			notificationUnreadText.setVisibility(View.INVISIBLE);
		} else if (unreadNotificationCount < 99) {
			notificationUnreadText.setVisibility(View.VISIBLE);
			notificationUnreadText.setText(String.valueOf(unreadNotificationCount));
		} else {
			notificationUnreadText.setVisibility(View.VISIBLE);
			notificationUnreadText.setText(R.string.max_indicator_label);
		}

		boolean hasRefreshFeeds = preferences.getBoolean("refresh_feeds_flag", false);
		if (hasRefreshFeeds) {
			feedsNewIndicator.setVisibility(View.VISIBLE);
		} else {
			feedsNewIndicator.setVisibility(View.INVISIBLE);
		}

		// The menu indicator appears if any badge has a count or the feeds-refresh flag is set.
		if (unreadMessageCount <= 0 && unreadNotificationCount <= 0 && c <= 0 && !hasRefreshFeeds) {
			menuNewIndicator.setVisibility(View.INVISIBLE);
		} else {
			menuNewIndicator.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Replaces the grid contents with the list the pager returns, so changes made there show
		// here; the position defaults to 0.
		if (requestCode == 1000) {
			int lastSelectedPosition = data.getIntExtra("view_photo_position", 0);

			final ArrayList<Photo2> photos = data.getParcelableArrayListExtra("photo_details_infos");
			if (photos != null) {
				final GridView grid = (GridView) photoGrid.getAdapterView();				
				
				final PhotoGridAdapter adapter = (PhotoGridAdapter) grid.getAdapter();
				if (adapter != null) {
					adapter.clear();
					
					final int size = photos.size();
					for (int i = 0; i < size; i++) {
						final Photo3 photo = ImageUtils.toPostBean(photos.get(i));
						if (photo != null) {
							adapter.add(photo);
						}
					}
					adapter.notifyDataSetChanged();
				}
			}
			
			// The grid scrolls to the returned position even when no list came back.
			GridView grid = (GridView) photoGrid.getAdapterView();
			grid.setSelection(lastSelectedPosition);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_navigation_feeds_item:
			ActivityLauncher.openMainScreen(this);
			break;
		// Both this screen's own navigation item and the menu button below call scrollRight.
		case R.id.left_navigation_hello_imagetalk_world_item:
			slipLayout.scrollRight();
			break;
		case R.id.left_navigation_myself_item:
			ActivityLauncher.openMySelf(this);
			break;
		case R.id.left_navigation_album_item:
			ActivityLauncher.openMyAlbums(this);
			break;
		case R.id.left_navigation_place_item:
			ActivityLauncher.openPlaces(this);
			break;
		case R.id.left_navigation_message_item:
			ActivityLauncher.openMessages(this);
			break;
		case R.id.left_navigation_notification_item:
			ActivityLauncher.openNotifications(this);
			break;
		case R.id.left_navigation_setting_item:
			ActivityLauncher.openSettings(this);
			break;
		case R.id.hello_imagetalk_world_content_left_navigation_menu:
			slipLayout.scrollRight();
			break;
		case R.id.hello_imagetalk_world_content_help:
			if (helpView.getVisibility() != View.VISIBLE) {
				helpView.setVisibility(View.VISIBLE);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Installs a new adapter each call; the first call ever shows the help overlay and commits the
	 * seen flag at once, so later calls keep it hidden.
	 */
	private void setPhotos(ArrayList<Photo3> photos) {
		adapter = new PhotoGridAdapter(this, photos);
		GridView grid = (GridView) photoGrid.getAdapterView();
		grid.setAdapter(adapter);

		if (preferences.getBoolean("has_view_hello_imagetalk_world_help", false)) {
			helpView.setVisibility(View.GONE);
		} else {
			helpView.setVisibility(View.VISIBLE);
			preferencesEditor.putBoolean("has_view_hello_imagetalk_world_help", true);
			preferencesEditor.commit();
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes the help overlay, then adjusts the slip layout, and leaves the screen
		// only when isRight holds.
		if (helpView.getVisibility() == View.VISIBLE) {
			helpView.setVisibility(View.GONE);
		} else if (slipLayout.isLeft()) {
			slipLayout.scrollLeft();
		} else if (!slipLayout.isRight()) {
			slipLayout.scrollRight();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Passes 0 as the layout resource because getView inflates its own item layout and never uses
	 * the default view.
	 */
	final class PhotoGridAdapter extends ArrayAdapter<Photo3> {

		public PhotoGridAdapter(Context context, List<Photo3> photos) {
			super(context, 0, photos);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.latest_photos_grid_item, null);
			}

			final Photo3 photo = getItem(position);
			final PhotoView photoView = (PhotoView) convertView.findViewById(R.id.latest_photos_grid_item_photo);
			// A photo without an images object is drawn from the photo itself; otherwise the small
			// image is preferred, with normal as the fallback.
			if (photo.images == null) {
				photoView.setPicItem(picLoader, imageLoader, photo);
			} else {
				if (photo.images.small != null) {
					photoView.setPicItem(picLoader, imageLoader, photo.images.small);
				} else {
					photoView.setPicItem(picLoader, imageLoader, photo.images.normal);
				}
			}

			return convertView;
		}

	}

	final class LatestPhotosTask extends AsyncTask<Object, Object, Object> {

		/**
		 * Runs on the background thread; returns null on an exception, a null response, or a
		 * missing or empty "data" array. Each non-null response is cached before parsing, even
		 * when it yields no photos.
		 */
		protected ArrayList<Photo3> loadLatestPhotos() {
			JSONObject resultJson = null;

			try {
				final String token = UserPrefs.getOauthToken(HelloImageTalkWorldActivity.this);
				
				final String url = new UrlBuilder().addSegment("photos").addSegment("latest").toString();
				// The pixel width of a middle-sized photo is sent with the request.
				final int width = getResources().getDimensionPixelSize(R.dimen.middle_photo_content_width);

				resultJson = NetUtils.getJsonWithPhotoSize(HelloImageTalkWorldActivity.this, url, token, width);
				if (resultJson != null) {
					FileCache.setLatestPhotos(resultJson);

					final JSONArray ja = resultJson.optJSONArray("data");
					if (ja != null && ja.length() > 0) {
						final ArrayList<Photo3> photos = new ArrayList<Photo3>();
						final int size = ja.length();
						for (int i = 0; i < size; i++) {
							final Photo3 photo = Photo3.fromJson(ja.optJSONObject(i));
							if (photo != null) {
								photos.add(photo);
							}
						}
						return photos;
					}
				}
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (NetUtils.NetworkException e) {
				e.printStackTrace();
			}

			return null;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Object result) {
			// A null result leaves the current grid untouched, and onRefreshComplete runs either
			// way so the pull indicator ends.
			final ArrayList<Photo3> photos = (ArrayList<Photo3>) result;
			super.onPostExecute(photos);

			if (photos != null) {
				if (adapter != null) {
					adapter.clear();
					for (int i = 0, size = photos.size(); i < size; i++) {
						adapter.add(photos.get(i));
					}
					adapter.notifyDataSetChanged();
				} else {
					setPhotos(photos);
				}
			}

			photoGrid.onRefreshComplete();
		}

			@Override
			protected Object doInBackground(Object... arg0) {
				return loadLatestPhotos();
			}

	}

}
