/*
 * Shows the photos of one album in a grid, fetching them page by page from the server. A tapped
 * photo either opens its details or, when the activity was started with the take_avatar extra, can
 * be set as the user's splash picture. Network calls run on plain threads: LoadFirstPageRunnable
 * and LoadMoreRunnable fetch 20 photos per request and post runnables to handler, which switch
 * between the loading, error and content views or append to the grid's adapter. Paging state lives
 * in nextStart, totalCount and loadedPhotos; each fetch updates it and the next page request reads
 * it. The splash upload reports progress and outcome through message codes that handler turns into
 * a progress dialog, toasts and, on success, a RESULT_OK result and finishing the activity.
 */
package com.dordador.imagetalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.dordador.util.UserPrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserAlbumViewerActivity extends NetworkBaseActivity implements AdapterView.OnItemClickListener {
	private Album albumInfo;
	private GridView albumGrid;
	
	private View loadingView;
	private View networkErrorView;
	private View contentView;
	
	private TextView titleView;
	
	private AlbumGridAdapter adapter;
	
	/**
	 * Offset sent as start for the next page, taken from paging.next.start of the last response;
	 * for example, 20 after a first page of 20.
	 */
	private int nextStart;
	/**
	 * Album size from the response's count field, shown in the title only when above zero.
	 */
	private int totalCount;
	
	private PicLoader picLoader;
	private ImageLoader picCache;
	
	/**
	 * Set on the UI thread before the upload thread starts and cleared in that thread's finally
	 * block; volatile so the UI thread sees the cleared value.
	 */
	private volatile boolean splashUploading = false;
	/**
	 * Photos keyed by id across every page loaded since the last first-page load, used to drop a
	 * photo that reappears on a later page.
	 */
	private HashMap<String, AlbumPhotoItem> loadedPhotos = new HashMap<String, AlbumPhotoItem>();
	private ProgressDialog progressDialog;
	/**
	 * True while the first page is being fetched, so loadAlbum and the refresh button do not start
	 * a second fetch.
	 */
	private boolean loading = false;
	/**
	 * When true, tapping a photo offers to make it the splash picture instead of opening its
	 * details.
	 */
	private boolean takeAvatar = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		albumInfo = getIntent().getParcelableExtra("album_info");
		takeAvatar = getIntent().getExtras().getBoolean("take_avatar");
		picLoader = new PicLoader(this);
		picCache = new ImageLoader();
		
		setContentView(R.layout.user_album_viewer);
		
		albumGrid = (GridView)findViewById(R.id.user_album_viewer_grid);
		
		contentView = findViewById(R.id.user_album_viewer_content);
		
		loadingView = findViewById(R.id.user_album_viewer_loading_layout);
		// Both hint views start hidden; the runnables below toggle them as a load progresses.
		loadingView.setVisibility(View.GONE);
		
		networkErrorView = findViewById(R.id.user_album_viewer_network_err_hint);
		networkErrorView.setVisibility(View.GONE);
		
		titleView = (TextView)findViewById(R.id.user_album_viewer_title);
		// albumInfo may be null at this point, so the generic label is used as a fallback.
		if(albumInfo != null && !TextUtils.isEmpty(albumInfo.name)) {
			titleView.setText(albumInfo.name);
		} else {
			titleView.setText(R.string.user_album_viewer_activity_label);
		}
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgress(0);
		albumGrid.setOnItemClickListener(this);
		loadAlbum();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Both loaders run only while the activity is visible and are stopped again in onStop.
		picLoader.start();
		picCache.start();
	}

	@Override
	protected void onStop() {
		picLoader.stop();
		picCache.stop();
		super.onStop();
	}

	/**
	 * Handles the refresh view inside the network error hint and ignores it while a first-page
	 * fetch is running.
	 */
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.network_error_hint_refresh:
			if(!loading) {
				ToastUtils.showShort(this, getString(R.string.trying_to_refresh));
				
				networkErrorView.setVisibility(View.GONE);
				
				loadAlbum();
			}
			break;
		}
	}

	/**
	 * Starts a first-page fetch on a new thread unless one is already running. It needs albumInfo
	 * to have an owner with a non-empty id and does nothing otherwise.
	 */
	private void loadAlbum() {
		if(loading) {
			return;
		}
		if(albumInfo.owner == null) {
			return;
		} else {
			String host = albumInfo.owner.id;
			if(!TextUtils.isEmpty(host)) {
				new Thread(new LoadFirstPageRunnable(host, albumInfo)).start();
			}
		}
	}
	
	/**
	 * Replaces both the loading view and the content with the network error hint.
	 */
	private final class ShowErrorRunnable implements Runnable {
		public void run() {
			loadingView.setVisibility(View.GONE);
			
			networkErrorView.setVisibility(View.VISIBLE);
			
			contentView.setVisibility(View.GONE);
		}
	}
	
	private final class ShowLoadingRunnable implements Runnable {
		public void run() {
			loadingView.setVisibility(View.VISIBLE);
			
			networkErrorView.setVisibility(View.GONE);
		}
	}
	
	private final class HideLoadingRunnable implements Runnable {
		public void run() {
			loadingView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Builds a fresh adapter for the first page, replacing any earlier one, so a refresh drops the
	 * items shown before. For an album named Trip with count 35, the title becomes Trip(35); with
	 * count 0 it stays Trip.
	 */
	private final class ShowResultRunnable implements Runnable {
		private ArrayList<AlbumPhotoItem> items;
		private boolean hasMore;
		private int totalCount;
		
		public ShowResultRunnable(ArrayList<AlbumPhotoItem> items, boolean hasMore, int totalCount) {
			this.items = items;
			this.hasMore = hasMore;
			this.totalCount = totalCount;
		}
		
		public void run() {
			networkErrorView.setVisibility(View.GONE);
			contentView.setVisibility(View.VISIBLE);
			
			if(items != null) {
				adapter = new AlbumGridAdapter(UserAlbumViewerActivity.this, items);
				adapter.removePendingView();
				adapter.setHasMoreItems(hasMore);
				albumGrid.setAdapter(adapter);
			}
			
			if(albumInfo != null && !TextUtils.isEmpty(albumInfo.name)) {
				if(totalCount > 0) {
					titleView.setText(albumInfo.name + "(" + totalCount + ")");
				} else {
					titleView.setText(albumInfo.name);
				}
			} else {
				titleView.setText(R.string.user_album_viewer_activity_label);
			}
		}
	}
	
	/**
	 * Appends a later page to the existing adapter and does nothing if no first page has been
	 * shown yet. The list is refreshed even when items is empty.
	 */
	private final class AddItemsRunnable implements Runnable {
		private ArrayList<AlbumPhotoItem> items;
		private boolean hasMore;
		
		public AddItemsRunnable(ArrayList<AlbumPhotoItem> items, boolean hasMore) {
			this.items = items;
			this.hasMore = hasMore;
		}
		
		public void run() {
			if(adapter != null && items != null) {
				for(int i=0; i<items.size(); ++i) {
					adapter.addItem(items.get(i));
				}
				
				adapter.setHasMoreItems(hasMore);
				adapter.removePendingView();
				
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Fetches the first 20 photos after resetting nextStart and the seen-id map, so a refresh
	 * starts from scratch.
	 */
	private final class LoadFirstPageRunnable implements Runnable {
		private String host;
		private Album albumInfo;
		
		public LoadFirstPageRunnable(String host, Album aInfo) {
			this.host = host;
			this.albumInfo = aInfo;
		}

		public void run() {
			nextStart = 0;
			loadedPhotos.clear();
			
			ArrayList<AlbumPhotoItem> items = new ArrayList<AlbumPhotoItem>();
			boolean hasMore = true;
			
			try {
				// Set on the worker thread once it is running; loadAlbum checks the same flag
				// before starting a thread.
				loading = true;
				if(handler != null) {
					handler.post(new ShowLoadingRunnable());
				}
				
				String oauthToken = ImageUtils.getOauthToken(UserAlbumViewerActivity.this);
				
				String url = new UrlBuilder()
						.appendPath(host)
						.appendPath("albums")
						.appendPath(albumInfo.id)
						.appendPath("photos")
						.appendParam("start", String.valueOf(0))
						.appendParam("count", String.valueOf(20))
						.toString();
				
				// Requests photos sized for the middle photo content width. If the result is null,
				// items stays empty, hasMore stays true, and an empty grid is still shown.
				JSONObject jsonObject = NetUtils.getJsonWithPhotoSize(UserAlbumViewerActivity.this, url, oauthToken, getResources().getDimensionPixelSize(R.dimen.middle_photo_content_width));
				
				if(jsonObject != null) {
					JSONArray jsonArray = jsonObject.optJSONArray("data");
					
					boolean hasNext = jsonObject.has("paging");
					
					// A missing count gives 0, which leaves the title without a number.
					totalCount = jsonObject.optInt("count");
					
					if(jsonArray != null) {
						int length = jsonArray.length();
						
						for(int i=0; i<length; ++i) {
							Photo3 photo = Photo3.fromJson(jsonArray.optJSONObject(i));
							if(photo != null) {
								AlbumPhotoItem item = new AlbumPhotoItem(photo);
								// only photos not seen before are added
								if(loadedPhotos.put(photo.id, item) == null) {
									items.add(item);
								}
							}
						}
					}
					
					// more pages exist only when paging.next is present
					if(hasNext) {
						JSONObject paging = jsonObject.optJSONObject("paging");
						if(paging != null) {
							JSONObject next = paging.optJSONObject("next");
							if(next != null) {
								nextStart = next.optInt("start");
							} else {
								hasMore = false;
							}
						} else {
							hasMore = false;
						}
					} else {
						hasMore = false;
					}
				}
				
				// Skipped when the request throws, so the error view posted by the catch stays in
				// place of the grid.
				handler.post(new ShowResultRunnable(items, hasMore, totalCount));
			} catch(NetUtils.NetworkException e) {
				loading = false;
				if(handler != null) {
					handler.post(new ShowErrorRunnable());
				}
			} finally {
				// The finally block runs on success and on failure, so loading is cleared and the
				// loading view is hidden in both cases.
				loading = false;
				if(handler != null) {
					handler.post(new HideLoadingRunnable());
				}
			}
		}
	}
	
	/**
	 * Fetches one later page. The offset is fixed into requestUrl when the runnable is built, so
	 * the request uses nextStart as it was when the load was triggered.
	 */
	private final class LoadMoreRunnable implements Runnable {
		private String host;
		private Album albumInfo;
		private String requestUrl;
		
		/**
		 * Shadows the activity's handler; onLoadMore passes that same handler in.
		 */
		private Handler handler;
		
		public LoadMoreRunnable(String host, int start, Handler handler, Album albumInfo) {
			this.host = host;
			this.albumInfo = albumInfo;
			requestUrl = new UrlBuilder()
					.appendPath(host)
					.appendPath("albums")
					.appendPath(albumInfo.id)
					.appendPath("photos")
					.appendParam("start", String.valueOf(start))
					.appendParam("count", String.valueOf(20))
					.toString();
			this.handler = handler;
		}

		public void run() {
			ArrayList<AlbumPhotoItem> items = new ArrayList<AlbumPhotoItem>();
			boolean hasMore = true;
			
			try {
				String oauthToken = ImageUtils.getOauthToken(UserAlbumViewerActivity.this);
				
				JSONObject jsonObject = NetUtils.getJsonWithPhotoSize(UserAlbumViewerActivity.this, requestUrl, oauthToken, getResources().getDimensionPixelSize(R.dimen.middle_photo_content_width));
				
				if(jsonObject != null) {
					boolean hasNext = jsonObject.has("paging");
					
					JSONArray jsonArray = jsonObject.optJSONArray("data");
					
					if(jsonArray != null) {
						int length = jsonArray.length();
						
						for(int i=0; i<length; ++i) {
							Photo3 photo = Photo3.fromJson(jsonArray.optJSONObject(i));
							if(photo != null) {
								AlbumPhotoItem item = new AlbumPhotoItem(photo);
								// Shares the seen-id map with the first page, so a photo repeated
								// on a later page is not added twice.
								if(loadedPhotos.put(photo.id, item) == null) {
									items.add(item);
								}
							}
						}
					}
					
					if(hasNext) {
						JSONObject paging = jsonObject.optJSONObject("paging");
						if(paging != null) {
							JSONObject next = paging.optJSONObject("next");
							if(next != null) {
								// Written on this worker thread and read by onLoadMore on the UI
								// thread when the next page is requested.
								nextStart = next.optInt("start");
							} else {
								hasMore = false;
							}
						} else {
							hasMore = false;
						}
					} else {
						hasMore = false;
					}
				}
			} catch(NetUtils.NetworkException e) {
				if(handler != null) {
					// Only shows the network toast; the finally block still posts
					// AddItemsRunnable.
					handler.sendEmptyMessage(HANDLE_NETWORK_EXCEPTION);
				}
			} finally {
				if(handler != null) {
					// Posted after a network error as well. In that case items is empty and
					// hasMore is still true, so the adapter is still told that more items exist.
					handler.post(new AddItemsRunnable(items, hasMore));
				}
			}
		}
	}
	
	/**
	 * Grid adapter built on EndlessAdapter. It renders photo cells itself and starts a background
	 * page fetch when the base class asks for more.
	 */
	private final class AlbumGridAdapter extends EndlessAdapter<AlbumPhotoItem> {

		public AlbumGridAdapter(Context context, List<AlbumPhotoItem> items) {
			super(context, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A non-null view from the base class is returned untouched. Only when it returns null
			// is a photo cell built, or convertView reused.
			View view = super.getView(position, convertView, parent);
			
			if(view != null) {
				return view;
			}
			
			if(convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.user_album_viewer_grid_item, null);
			}
			
			final AlbumPhotoItem item = getItemAt(position);
			if(item != null && item.photo != null) {
				PhotoView photoView = (PhotoView)convertView.findViewById(R.id.user_album_viewer_grid_item_photo);
				
				if(item != null && item.photo != null) {
					// Prefers the small rendition and falls back to the whole photo when images or
					// images.small is missing.
					if(item.photo.images != null && item.photo.images.small != null){
						photoView.setPicItem(picLoader, picCache, item.photo.images.small);
					} else {
						photoView.setPicItem(picLoader, picCache, item.photo);
					}
				}
			}
			
			return convertView;
		}

		@Override
		protected View createPendingView(ViewGroup parent) {
			// The pending cell gets the adapter itself as its click listener.
			View view = getLayoutInflater().inflate(R.layout.user_album_viewer_endless_grid_pending_item, null);
			
			view.setOnClickListener(this);
			
			return view;
		}

		@Override
		protected void onLoadMore() {
			// Takes nextStart at the moment more items are requested. The result comes back
			// through the activity's handler as an AddItemsRunnable.
			new Thread(new LoadMoreRunnable(albumInfo.owner.id, nextStart, handler, albumInfo)).start();
		}
	}

	/**
	 * Grid item wrapping one photo; its display id is the photo's id, or an empty string when
	 * photo is null.
	 */
	private final class AlbumPhotoItem extends Identifiable {
		public Photo3 photo;
		public boolean selected;
		
		public AlbumPhotoItem(Photo3 photo) {
			this.photo = photo;
			this.selected = false;
		}

		@Override
		public String getDisplayId() {
			return photo != null ? photo.id : "";
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only clicks on the album grid are handled, and only for items that carry a photo.
		if(parent == albumGrid) {
			final AlbumPhotoItem item = adapter.getItemAt(position);
			if(item != null && item.photo != null) {
				// In avatar mode, a confirmation dialog comes first; cancelling it does nothing.
				if(takeAvatar){
					new AlertDialog.Builder(UserAlbumViewerActivity.this)
					.setTitle(R.string.set_personal_splash)
					.setMessage(R.string.set_personal_splash_massage)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// This guards against starting a second upload while one is running.
							// The flag is set here, before the thread starts.
							if(!splashUploading) {
								splashUploading = true;
								new Thread(new SetSplashRunnable(item)).start();
							}
							
						}
					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create().show();
				}else
					ActivityLauncher.openPhotoDetailsById(this, item.photo.id);
			}
		}
	}

	/**
	 * Sends the chosen photo's id to the me/splash endpoint. A response with a picture field
	 * counts as success; any other response, including null, reports failure.
	 */
	private final class SetSplashRunnable implements Runnable {
		private AlbumPhotoItem photo;

		public SetSplashRunnable(AlbumPhotoItem photo) {
			this.photo = photo;
		}

		@Override
		public void run() {
			Context context = UserAlbumViewerActivity.this;
			if(photo != null) {
				try {
					// Shows the progress dialog on the UI thread before the request is made.
					handler.sendEmptyMessage(HANDLE_UPLOADING_SPLASH);
					
					String oauthToken = ImageUtils.getOauthToken(context);
					
					String requestUrl = new UrlBuilder()
					.appendPath("me")
					.appendPath("splash")
					.toString();
					
					List<BasicNameValuePair> postParameters = new ArrayList<BasicNameValuePair>();
					postParameters.add(new BasicNameValuePair("photo_id", photo.photo.id));
					
					JSONObject jsonObject = NetUtils.postJson(context, requestUrl, oauthToken, postParameters);
					
					if(jsonObject != null && jsonObject.has("picture")) {
						String splash = jsonObject.optString("picture");
						try {
							String userId = UserPrefs.getUserId(context);
							// The cached user JSON is updated with the new picture under splash
							// only if a cache already exists for this user. A JSONException here
							// is printed, and success is still reported.
							JSONObject userCache = FileCache.getUserCache(userId);
							if(userCache != null) {
								userCache.put("splash", splash);
								
								FileCache.setUserCache(userId, userCache);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						handler.sendEmptyMessage(HANDLE_UPLOADING_SPLASH_SUCCEED);
					} else {
						handler.sendEmptyMessage(HANDLE_UPLOADING_SPLASH_FAILED);
					}
				} catch(NetUtils.NetworkException e) {
					handler.sendEmptyMessage(HANDLE_NETWORK_EXCEPTION);
				} finally {
					// Cleared on success, on failure and after a network error, so another upload
					// can be started.
					splashUploading = false;
				}
			}
		}
		
	}
	/**
	 * Message codes understood by handler; each value maps to one case in handleMessage.
	 */
	protected static final int HANDLE_NETWORK_EXCEPTION = 0;
	protected static final int HANDLE_UPLOADING_SPLASH = 10;
	protected static final int HANDLE_UPLOADING_SPLASH_SUCCEED = 40;
	protected static final int HANDLE_UPLOADING_SPLASH_FAILED = 30;
	
	/**
	 * Created while the activity is being constructed, so it is bound to the creating thread's
	 * looper. The background runnables route every UI change through it.
	 */
	private Handler handler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			
			Context context = UserAlbumViewerActivity.this;
			switch(msg.what) {
			// Network errors from both paging and the splash upload end up here. Both show a toast
			// and dismiss the progress dialog.
			case HANDLE_NETWORK_EXCEPTION:
				ToastUtils.showShort(UserAlbumViewerActivity.this, getString(R.string.network_connection_occured_error));
				progressDialog.dismiss();
				break;
			case HANDLE_UPLOADING_SPLASH:
				progressDialog.setTitle(R.string.upload_personal_cover);
				progressDialog.setMessage(getString(R.string.uploading_personal_cover));
				progressDialog.show();
		    	break;
			case HANDLE_UPLOADING_SPLASH_FAILED:
				progressDialog.dismiss();
				ToastUtils.showShort(context, getString(R.string.upload_personal_cover_failed));
		    	break;
			case HANDLE_UPLOADING_SPLASH_SUCCEED:
				progressDialog.dismiss();
				ToastUtils.showShort(context, getString(R.string.upload_personal_cover_succeed));
				// Tells the launching activity that the splash changed, then closes.
				setResult(Activity.RESULT_OK);
				finish();
		    	break;
			}
			
		}
	};
}
