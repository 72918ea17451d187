/*
 * Shows one album's photos in a grid that grows one page at a time. onCreate first shows any JSON
 * page kept in FileCache, then starts InitialLoadTask on a new thread. That task fetches the first
 * page of 20, writes it back to the cache and posts ShowGridTask to the UI handler. When the grid
 * reaches its end, GridAdapter.onLoadMore starts FetchPhotosTask at nextStart, and its results
 * return through AppendItemsTask. Worker threads and the UI thread share loadedPhotos, nextStart,
 * totalCount and loading, and the worker threads reach the views only by posting to handler.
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.TextView;

import com.dordador.imagetalk.model.Album;
import com.dordador.imagetalk.model.Identifiable;
import com.dordador.imagetalk.model.Photo3;
import com.dordador.imagetalk.view.EndlessAdapter;
import com.dordador.imagetalk.view.PhotoView;
import com.dordador.util.ActivityLauncher;
import com.dordador.util.FileCache;
import com.dordador.util.ImageLoader;
import com.dordador.util.ImageUtils;
import com.dordador.util.NetUtils;
import com.dordador.util.PicLoader;
import com.dordador.util.ToastUtils;
import com.dordador.util.UrlBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyAvatarAlbumViewerActivity extends NetworkBaseActivity implements OnItemClickListener {
	private GridView grid;
	
	private View contentView;
	private View loadingView;
	private View networkErrorView;
	private TextView titleView;
	
	private Album album;
	private boolean loading = false;
	private PicLoader imageLoader;
	private ImageLoader imageCache;
	
	private GridAdapter adapter; 
	/**
	 * Maps photo id to item for every photo accepted since the last initial load. A put that
	 * returns null marks a new id, so only the first sighting of a photo reaches the adapter.
	 * Worker tasks lock on this map while they fill it.
	 */
	private HashMap<String, PhotoItem> loadedPhotos = new HashMap<String, PhotoItem>();
	/**
	 * Offset of the next page, taken from paging.next.start of the latest response. It keeps its
	 * old value when a response has no next page.
	 */
	private int nextStart;
	/**
	 * Album size from the response's count field; ShowGridTask adds it to the title only when it
	 * is above zero.
	 */
	private int totalCount;
	
	/**
	 * Runs on the thread that created the activity. FetchPhotosTask sends message 0 when a page
	 * request fails, and this shows a short network error toast.
	 */
	private Handler handler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			switch(msg.what)
			{
			case 0:
				ToastUtils.showShort(MyAvatarAlbumViewerActivity.this, MyAvatarAlbumViewerActivity.this.getString(R.string.network_connection_occured_error));
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		// May be null; later code checks album and its fields before using them.
		album = (Album) intent.getParcelableExtra("album_info");
		
		imageLoader = new PicLoader(this);
		imageCache = new ImageLoader();
		
		setContentView(R.layout.my_avatar_album_viewer);
		grid = (GridView) findViewById(R.id.my_avatar_album_viewer_grid);
		contentView = findViewById(R.id.my_avatar_album_viewer_content);
		loadingView = this.findViewById(R.id.my_avatar_album_viewer_loading_layout);
		// The loading and error views start hidden; only the posted tasks below reveal them.
		loadingView.setVisibility(View.GONE);
		networkErrorView = findViewById(R.id.my_avatar_album_viewer_network_err_hint);
		networkErrorView.setVisibility(View.GONE);
		titleView = (TextView) findViewById(R.id.my_avatar_album_viewer_title);
		if ((album != null) && !TextUtils.isEmpty(album.name)) {
			titleView.setText(album.name);
		} else {
			titleView.setText(R.string.my_avatar_album_viewer_activity_label);
		}
		
		grid.setOnItemClickListener(this);
			
		// Only an album with an id can be looked up in the cache; otherwise loadPhotos is still
		// called and decides from the owner.
		if ((album != null) && !TextUtils.isEmpty(album.id)) { 
			nextStart = 0;
			loadedPhotos.clear();
			
			// Has the same JSON shape as a network page: a data array, a count and an optional
			// paging.next.start.
			JSONObject photoList = FileCache.getAlbumPhotos(album.id);
			ArrayList<PhotoItem> newPhotos = new ArrayList<PhotoItem>();
			
			if (photoList != null) {
				boolean hasMore = false;
				JSONArray data = photoList.optJSONArray("data");
				boolean hasPaging = photoList.has("paging");
				
				totalCount = photoList.optInt("count");
				
				
				if (data != null) {
					int len = data.length();
					for (int i=0; i<len; i++) {
						JSONObject dataItemObj = data.optJSONObject(i);
						Photo3 photo = Photo3.fromJson(dataItemObj);
						
						if (photo != null) {
							PhotoItem pi = new PhotoItem(photo);
							// A duplicate id replaces the map entry but is not added to the list a
							// second time.
							if (loadedPhotos.put(photo.id, pi) == null) {
								newPhotos.add(pi);
							}
						}
					}
				}
				
				if (hasPaging) {
					JSONObject paging = photoList.optJSONObject("paging");
					if (paging != null) {
						JSONObject next = paging.optJSONObject("next");
						if (next != null) {
							hasMore = true;
							// For example, paging {"next":{"start":20}} sets nextStart to 20 for
							// the first onLoadMore.
							nextStart = next.optInt("start");
						}
					}
				}
				
				// Queued on the UI thread, so the cached page appears while the network refresh is
				// still running.
				handler.post(new ShowGridTask(newPhotos, hasMore, totalCount));
				// cached photos are shown; refresh without the loading indicator
				this.loadPhotos(true);
			} else {
				// With nothing cached, the load shows the loading view and, on failure, the error
				// view.
				this.loadPhotos(false);
			}
		} else {
			this.loadPhotos(false);
		}
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		imageLoader.start();
		imageCache.start();
	}
	
	@Override
	protected void onStop() {
		imageLoader.stop();
		imageCache.stop();
		
		super.onStop();
	}
	
	/**
	 * Refresh button of the error hint. It is ignored while a load runs, so this button starts at
	 * most one load at a time.
	 */
	public void onClick(View view) {
		switch (view.getId()) 
		{
		case R.id.network_error_hint_refresh:
			if (!loading) {
				ToastUtils.showShort(this, getString(R.string.trying_to_refresh));
				networkErrorView.setVisibility(View.GONE);
				this.loadPhotos(false);
			}
			break;
		}
	}
	
	private void loadPhotos(boolean fromCache) {
		// The loading flag prevents a second initial load while one is running. Loading needs the
		// owner's url as the base of the request. Without an album or its owner nothing is loaded.
		if (!loading && (album != null) && (album.owner != null)) {
			// The owner id becomes the first part of the request URL built in InitialLoadTask.
			String oauth = album.owner.id;
			if (!TextUtils.isEmpty(oauth)) {
				new Thread(new InitialLoadTask(oauth, album, fromCache)).start();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parentView, View view, int position, long id) {
		if (parentView == grid) {
			// Rows with no item or no photo do nothing when tapped.
			PhotoItem pi = adapter.getItemAt(position);
			if ((pi != null) && (pi.photo != null)) {
				ActivityLauncher.openPhotoDetailsById(MyAvatarAlbumViewerActivity.this, pi.photo.id);
			}
		}
	}

	/**
	 * Swaps the grid for the error hint; it is posted only when a load without cached content
	 * fails.
	 */
	private final class ShowNetworkErrorTask implements Runnable {
		public final void run() {
			loadingView.setVisibility(View.GONE);
			networkErrorView.setVisibility(View.VISIBLE);
			contentView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Leaves contentView as it is and only brings up the spinner.
	 */
	private final class ShowLoadingTask implements Runnable {
		public final void run() {
			loadingView.setVisibility(View.VISIBLE);
			networkErrorView.setVisibility(View.GONE);
		}
	}
	
	private final class HideLoadingTask implements Runnable {
		public final void run() {
			loadingView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Fetches one later page from a given offset and hands its new items to AppendItemsTask on the
	 * UI handler.
	 */
	private final class FetchPhotosTask implements Runnable {
		private String url;
		private String requestUrl;
		private Album album;
		private Handler handler;
		
		public FetchPhotosTask(String requestUrl, int start, Handler handler, Album album) {
			this.url = requestUrl;
			this.album = album;
			
			UrlBuilder builder = new UrlBuilder();
			// Adds the path parts albums, the album id and photos, then the start offset and a
			// page size of 20.
			builder.append(requestUrl)
				.append("albums")
				.append(album.id)
				.append("photos")
				.append("start", String.valueOf(start))
				.append("count", String.valueOf(20));
			this.requestUrl = builder.toString();
			this.handler = handler;
		}
		
		public final void run() {
			boolean hasMore = false;
			
			ArrayList<PhotoItem> newPhotos = new ArrayList<PhotoItem>();
			try {
				String oauth = ImageUtils.getOauthToken(MyAvatarAlbumViewerActivity.this);
				
				JSONObject photoList = NetUtils.getJson(MyAvatarAlbumViewerActivity.this, requestUrl, oauth);
				
				if (photoList != null) {
					// Locking here keeps parsing and the nextStart update from mixing with
					// InitialLoadTask clearing the map and resetting nextStart.
					synchronized (loadedPhotos) {
					boolean hasPaging = photoList.has("paging");
					
					JSONArray data = photoList.optJSONArray("data");
					if (data != null) {
						int len = data.length();
						for (int i=0; i<len; i++) {
							JSONObject dataItemObj = data.optJSONObject(i);
							Photo3 photo = Photo3.fromJson(dataItemObj);
							if (photo != null) {
								PhotoItem pi = new PhotoItem(photo);
								if (loadedPhotos.put(photo.id, pi) == null) {
									newPhotos.add(pi);
								}
							}
						}
					}
					
					if (hasPaging) {
						JSONObject paging = photoList.optJSONObject("paging");
						if (paging != null) {
							JSONObject next = paging.optJSONObject("next");
							if (next != null) {
								hasMore = true;
								nextStart = next.optInt("start");
							}
						}
					}
					}
				}
			} catch (NetUtils.NetworkException e) {
				if (handler != null) {
					handler.sendEmptyMessage(0);
				}
				// keep the pending item so loading can be retried
				hasMore = true;
			} finally {
				// Posted on every path, so the adapter's pending row is always settled. After a
				// null response the list is empty and hasMore stays false.
				if (handler != null) {
					handler.post(new AppendItemsTask(newPhotos, hasMore));
				}
			}
		}
	}
	
	/**
	 * Puts a first page on screen and sets the title, adding the album size when known.
	 */
	private final class ShowGridTask implements Runnable {
		private ArrayList<PhotoItem> items;
		private boolean hasMore;
		private int total;
		
		public ShowGridTask(ArrayList<PhotoItem> items, boolean hasMore, int total) {
			this.items = items;
			this.hasMore = hasMore;
			this.total = total;
		}
		
		public final void run() {
			networkErrorView.setVisibility(View.GONE);
			contentView.setVisibility(View.VISIBLE);
			
			if (items != null) {
				// A fresh adapter drops whatever the grid held, so the network page replaces the
				// cached page instead of being added to it.
				adapter = new GridAdapter(MyAvatarAlbumViewerActivity.this, items);
				adapter.removePendingView();
				adapter.setHasMoreItems(hasMore);
				
				grid.setAdapter(adapter);
			}
			
			if ((album != null) && !TextUtils.isEmpty(album.name)) {
				if (total > 0) {
					// For example, name "Trip" with total 42 gives "Trip(42)".
					titleView.setText(new StringBuilder(album.name).append("(").append(total).append(")").toString());
				} else {
					titleView.setText(album.name);
				}
			} else {
				titleView.setText(R.string.my_avatar_album_viewer_activity_label);
			}
		}
	}
	
	/**
	 * Loads the first page from offset 0, caches it and shows it, replacing earlier content.
	 */
	private final class InitialLoadTask implements Runnable {
		private String url;
		private boolean refresh;
		private Album album;
		
		public InitialLoadTask(String requestUrl, Album album, boolean fromCache) {
			this.url = requestUrl;
			this.album = album;
			// True means cached photos are already on screen, so no loading view is shown and a
			// failure shows no error view.
			this.refresh = fromCache;
		}
		
		public final void run() {
			boolean hasMore = false;
			// Resets paging and the id map so the fresh first page rebuilds them from scratch.
			synchronized (loadedPhotos) {
				nextStart = 0;
				loadedPhotos.clear();
			}
			
			ArrayList<PhotoItem> newPhotos = new ArrayList<PhotoItem>();
			
			try {
				// Set on the worker thread; onClick and loadPhotos read it before starting another
				// load.
				loading = true;
				if (handler != null) {
					if (!refresh) {
						handler.post(new ShowLoadingTask());
					}
				}

				String oauth = ImageUtils.getOauthToken(MyAvatarAlbumViewerActivity.this);
				
				UrlBuilder builder = new UrlBuilder();
				builder.append(url)
					.append("albums")
					.append(album.id)
					.append("photos")
					.append("start", "0")
					.append("count", String.valueOf(20));
				String requestUrl = builder.toString();

				JSONObject photoList = NetUtils.getJson(MyAvatarAlbumViewerActivity.this, requestUrl, oauth);

				if (photoList != null) {
					// Saved before parsing so the next opening of this album can show this page at
					// once.
					FileCache.setAlbumPhotos(album.id, photoList);
					synchronized (loadedPhotos) {
					JSONArray data = photoList.optJSONArray("data");
					boolean hasPaging = photoList.has("paging");
					
					totalCount = photoList.optInt("count");
					
					if (data != null) {
						int len = data.length();
						for (int i = 0; i < len; i++) {
							JSONObject dataItemObj = data.optJSONObject(i);
							Photo3 photo = Photo3.fromJson(dataItemObj);
							if (photo != null) {
								PhotoItem pi = new PhotoItem(photo);
								if (loadedPhotos.put(photo.id, pi) == null) {
									newPhotos.add(pi);
								}
							}
						}
					}
					
					if (hasPaging) {
						JSONObject paging = photoList.optJSONObject("paging");
						if (paging != null) {
							JSONObject next = paging.optJSONObject("next");
							if (next != null) {
								hasMore = true;
								nextStart = next.optInt("start");
							}
						}
					}
					}
				}
				
				// Also reached after a null response, which shows an empty grid with no more
				// pages.
				handler.post(new ShowGridTask(newPhotos, hasMore, totalCount));
			} catch (NetUtils.NetworkException e) {
				// Without cached photos on screen, hiding the content and showing the error view
				// lets the refresh button call loadPhotos again.
				loading = false;
				if ((handler != null) && !refresh) {
					handler.post(new ShowNetworkErrorTask());
				}
			} finally {
				// Runs on every path, so the flag is cleared and the spinner hidden even after a
				// failure.
				loading = false;
				if (handler != null) {
					handler.post(new HideLoadingTask());
				}
			}
		}
	}
	
	private final class AppendItemsTask implements Runnable {
		private ArrayList<PhotoItem> items;
		private boolean append;
		
		public AppendItemsTask(ArrayList<PhotoItem> items, boolean hasMore) {
			this.items = items;
			this.append = hasMore;
		}
		
		public final void run() {
			// With no adapter no grid was ever shown, so the page is dropped.
			if ((adapter == null) || (items == null)) {
				return;
			}
			
			for (int i=0; i<items.size(); i++) {
				adapter.addItem(items.get(i));
			}
			
			// The more-pages flag is set before the pending row is removed, and
			// notifyDataSetChanged then redraws the grid with the new cells.
			adapter.setHasMoreItems(append);
			adapter.removePendingView();
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Endless grid adapter: its pending row triggers onLoadMore, and photo cells get their image
	 * from the shared loaders.
	 */
	private final class GridAdapter extends EndlessAdapter<PhotoItem> {

		public GridAdapter(Context ctx, List<PhotoItem> items) {
			super(ctx, items);
		}
	
		@Override
		protected View createPendingView(ViewGroup parent) {
			View view = getLayoutInflater().inflate(R.layout.user_album_viewer_endless_grid_pending_item, null);
			// Clicks on the pending row go to the adapter's own click handling.
			view.setOnClickListener(this);
			return view;
		}

		@Override
		protected final void onLoadMore() {
			// Reads nextStart at the moment of the call, so the page starts where the last
			// response pointed.
			new Thread(new FetchPhotosTask(album.owner.id, nextStart, handler, album)).start();
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			// The base class returns a view for its pending row; null means a normal photo cell is
			// built here instead.
			View view = super.getView(position, convertView, parent);
			
			if (view == null) {
				if (convertView == null) {
					// A recycled cell is reused as it is; only a missing one is inflated.
					convertView = getLayoutInflater().inflate(R.layout.my_avatar_album_viewer_grid_item, null);
				}
				
				PhotoItem pi = getItemAt(position);
				if ((pi != null) && (pi.photo != null)) {
					PhotoView photoView = (PhotoView) convertView.findViewById(R.id.my_avatar_album_viewer_grid_item_photo);
					if ((pi != null) && (pi.photo != null)) {

						// Uses the small image when there is one; otherwise the whole photo is
						// passed to the view.
						if ((pi.photo.images != null) && (pi.photo.images.small != null)) {
							photoView.setPicItem(imageLoader, imageCache, pi.photo.images.small);
						} else {
							photoView.setPicItem(imageLoader, imageCache, pi.photo);
						}
					}
				}
				
			} else {
				convertView = view;
			}
			
			return convertView;
		}
	}
	
	/**
	 * Grid item wrapping one photo; its display id is the photo's id, and checked starts false.
	 */
	private final class PhotoItem extends Identifiable {
		public boolean checked;
		public Photo3 photo;
		
		public PhotoItem(Photo3 photo) {
			this.photo = photo;
			this.checked = false;
		}

		@Override
		public final String getDisplayId() {
			return (photo != null) ? photo.id : "";
		}
	}
}
