/*
 * Shows one album's photos in a paged grid and lets the owner select photos to move or delete,
 * post a photo to a place, or set the album cover. On create, cached album JSON is shown first if
 * present. A background RefreshPhotosTask then fetches the first 20 photos, writes them to the
 * cache and posts a ShowPhotosRunnable that installs a new adapter. The adapter's onLoadMore hook
 * starts a FetchPhotosTask, which appends the next page through PhotosUpdateTask. Worker threads
 * post runnables or the message codes 0 to 3 to the shared handler instead of touching views,
 * while nextStart, photosById and selectedItems are shared between those paths and the edit-mode
 * handlers.
 */
package com.dordador.imagetalk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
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
import org.json.JSONObject;

public class MyAlbumViewerActivity extends NetworkBaseActivity implements
		OnItemClickListener {
	/**
	 * Id of the confirm dialog for deleting the selected photos, shared by showDialog,
	 * onCreateDialog and onPrepareDialog.
	 */
	private static final int DELETE_ALBUM_DIALOG_ID = 100;

	private GridView photoGrid;
	private View loadingLayout;
	private View networkErrorView;
	private View contentView;
	private TextView titleView;
	private View editLayout;
	private TextView editText;
	private PicLoader picLoader;
	private ImageLoader picCache;
	/**
	 * Maps a photo id to its grid item so that ids returned by child activities can be turned back
	 * into items; it also drops a photo whose id was already seen while parsing a page.
	 */
	private HashMap<String, PhotoItem> photosById;
	private ProgressDialog progressDialog;
	private Album albumInfo;
	/**
	 * Server offset of the next page to request. It is set from paging.next.start and lowered when
	 * photos leave the grid so later pages are not skipped; for example, with next start 20 and
	 * two photos deleted, the next request starts at 18.
	 */
	private int nextStart;
	/**
	 * Total photo count from the count field of the last parsed response.
	 */
	private int photoCount;

	private AlbumGridAdapter adapter;

	/**
	 * True while a RefreshPhotosTask runs; loadPhotos and the refresh button do not start another
	 * one meanwhile.
	 */
	private boolean refreshing = false;
	/**
	 * In edit mode taps toggle selection instead of opening details, and grid cells show check
	 * marks instead of post buttons.
	 */
	private boolean editMode = false;
	private View operateBar;
	private TextView selectAllText;
	/**
	 * Photos chosen in edit mode, in tap order; each one also has its selected flag set, and the
	 * list and the flags must be changed together.
	 */
	private ArrayList<PhotoItem> selectedItems;

	/**
	 * Runs on the main thread; worker tasks send what codes 0 for a network error toast, 1 to show
	 * the cover progress dialog, 2 when the cover was set and 3 when setting it failed.
	 */
	private Handler handler = new Handler() {
		public final void handleMessage(Message msg) {
			final MyAlbumViewerActivity activity = MyAlbumViewerActivity.this;
			switch (msg.what) {
			case 0:
				ToastUtils
						.showShort(
								MyAlbumViewerActivity.this,
								getString(R.string.network_connection_occured_error));
				break;

			case 1:
				progressDialog
						.setTitle(R.string.my_album_viewer_set_album_cover);
				progressDialog
						.setMessage(getString(R.string.my_album_viewer_setting_album_cover));
				progressDialog.show();
				break;

			case 2:
				progressDialog
						.setMessage(getString(R.string.my_album_viewer_set_album_cover_succeed));
				progressDialog.dismiss();
				ToastUtils
						.showShort(
								activity,
								getString(R.string.my_album_viewer_set_album_cover_succeed));
				break;

			case 3:
				progressDialog
						.setMessage(getString(R.string.my_album_viewer_set_album_cover_failed));
				progressDialog.dismiss();
				ToastUtils
						.showShort(
								activity,
								getString(R.string.my_album_viewer_set_album_cover_failed));
				break;
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		photosById = new HashMap<String, PhotoItem>();
		selectedItems = new ArrayList<PhotoItem>();
		Intent startIntent = getIntent();
		// The album may be missing from the extra, in which case the title falls back to the
		// generic label.
		albumInfo = (Album) startIntent.getParcelableExtra("album_info");

		picLoader = new PicLoader(this);
		picCache = new ImageLoader();
		this.setContentView(R.layout.my_album_viewer);
		this.photoGrid = (GridView) findViewById(R.id.my_album_viewer_grid);
		this.contentView = findViewById(R.id.my_album_viewer_content);
		this.loadingLayout = findViewById(R.id.my_album_viewer_loading_layout);
		this.loadingLayout.setVisibility(View.GONE);
		this.networkErrorView = findViewById(R.id.my_album_viewer_network_err_hint);
		this.networkErrorView.setVisibility(View.GONE);
		titleView = (TextView) findViewById(R.id.my_album_viewer_title);
		editLayout = findViewById(R.id.my_album_viewer_edit_layout);
		editText = (TextView) findViewById(R.id.my_album_viewer_edit);
		operateBar = findViewById(R.id.my_album_viewer_operate_bar);
		if (albumInfo == null || TextUtils.isEmpty(albumInfo.name)) {
			titleView.setText(R.string.my_album_viewer_activity_label);
		} else {
			titleView.setText(albumInfo.name);
		}
		this.selectAllText = (TextView) findViewById(R.id.my_album_viewer_operate_selected_all);
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		photoGrid.setOnItemClickListener(this);
		registerForContextMenu(photoGrid);

		// loadCachedPhotos returns true when cached photos were posted, and that value becomes
		// showLoading, which keeps the loading overlay hidden while the network refresh replaces
		// the cached grid.
		loadPhotos(loadCachedPhotos());
	}

	protected void onStart() {
		super.onStart();
		// Loaders run only between onStart and onStop, so images load only while the activity is
		// visible.
		picLoader.start();
		picCache.start();
	}

	/**
	 * Request 1 returns from the album chooser after photos were moved and request 2 from the
	 * place chooser after a photo was posted; other results are ignored.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				String[] photoIds = data
						.getStringArrayExtra("photo_ids");
				// Moved photos no longer belong to this album, so they leave the grid; a null
				// adapter means no page has been shown yet.
				if (photoIds != null && adapter != null) {
					for (int i = 0; i < photoIds.length; i++) {
						final PhotoItem item = this.photosById.get(photoIds[i]);
						if (item != null) {
							adapter.removeItem(item);
							// The server's later photos move up one place.
							nextStart--;
						}
					}
					// The grid is notified once after all removals, then the selection and operate
					// bar are reset.
					adapter.notifyDataSetChanged();
					selectedItems.clear();
					updateOperateBar();
				}
				break;

			case 2:
				Photo3 photoInfo = (Photo3) data
						.getParcelableExtra("photo_info");
				if (photoInfo != null && adapter != null) {
					// Replaces the stored photo with the returned one so the cell shows the new
					// place name instead of the post button.
					PhotoItem item = photosById.get(photoInfo.id);
					if (item != null) {
						item.photoInfo = photoInfo;
					}
					adapter.notifyDataSetChanged();
				}
				break;

			default:
				break;
			}
		}
	};

	protected void onStop() {
		picLoader.stop();
		picCache.stop();
		super.onStop();
	}

	/**
	 * Handles clicks by view id, including grid cell views whose tag holds their Photo3 as set in
	 * getView.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.my_album_viewer_edit_layout:
			// Leaving edit mode clears every selected flag and the list; entering it starts with
			// an empty selection.
			if (editMode) {
				for (int i = 0; i < selectedItems.size(); i++) {
					final PhotoItem item = selectedItems.get(i);
					if (item != null) {
						item.selected = false;
					}
				}
				selectedItems.clear();
				updateOperateBar();
				editMode = false;
			} else {
				editMode = true;
			}
			updateEditButton();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			break;

		case R.id.my_album_viewer_operate_selected_all:
			if (adapter != null) {
				// If not every item is selected, everything is selected; otherwise everything is
				// cleared. Example: with 3 of 5 selected a click selects all 5, and with 5 of 5 a
				// click clears them.
				if (selectedItems.size() != adapter.getItemCount()) {
					selectedItems.clear();
					if (adapter != null) {
						for (int i = 0; i < adapter.getItemCount(); i++) {
							final PhotoItem item = adapter.getItemAt(i);
							if (item != null) {
								item.selected = true;
								selectedItems.add(item);
							}
						}
					}
				} else {
					selectedItems.clear();
					if (adapter != null) {
						for (int i = 0; i < adapter.getItemCount(); i++) {
							final PhotoItem item = adapter.getItemAt(i);
							if (item != null) {
								item.selected = false;
							}
						}
					}
				}
				// Once all items are selected, the label offers "select none" for the next click.
				if (selectedItems.size() == adapter.getItemCount()) {
					selectAllText
							.setText(R.string.my_album_viewer_select_none);
				} else {
					selectAllText
							.setText(R.string.my_album_viewer_select_all);
				}
				adapter.notifyDataSetChanged();
			}
			break;

		// Sends the selected ids to the album chooser in move mode; the result comes back in
		// onActivityResult with request code 1.
		case R.id.my_album_viewer_operate_move:
			if (selectedItems.size() > 0) {
				final String[] photoIds = new String[selectedItems.size()];
				for (int i = 0; i < selectedItems.size(); i++) {
					photoIds[i] = selectedItems.get(i).photoInfo.id;
				}
				Intent intent = new Intent(this, AlbumChooserActivity.class);
				intent.putExtra("photo_ids", photoIds);
				intent.putExtra("move_photos", true);
				intent.putExtra("album_info",
						this.albumInfo);
				startActivityForResult(intent, 1);
			}
			break;

		case R.id.my_album_viewer_operate_delete:
			if (selectedItems.size() > 0) {
				// The confirm dialog removes the photos only after the user accepts.
				showDialog(DELETE_ALBUM_DIALOG_ID);
			}
			break;

		case R.id.my_album_viewer_grid_item_photo_layout:
			final Photo3 photoInfo = (Photo3) view.getTag();
			if (photoInfo != null) {
				// Opens details by id, taken from the Photo3 tag.
				ActivityLauncher.openPhotoDetailsById(this, photoInfo.id);
			}
			break;

		case R.id.my_album_viewer_grid_item_post:
			final Photo3 photo = (Photo3) view.getTag();
			if (photo != null) {
				// Posting needs a usable location, as judged by hasLocation; otherwise a toast
				// explains why nothing happens.
				if (hasLocation(photo)) {
					final Intent intent = new Intent(this,
							PlaceChooserActivity.class);
					intent.putExtra(
							"post_photo",
							true);
					intent.putExtra("photo_info", photo);
					startActivityForResult(intent, 2);

				} else {
					ToastUtils.showShort(this, getString(R.string.my_album_viewer_photo_has_no_loction));
				}
			}
			break;

		case R.id.network_error_hint_refresh:
			// Retry after a network error; passing false lets the loading overlay show, since no
			// cached grid is on screen.
			if (!refreshing) {
				ToastUtils.showShort(this, getString(R.string.trying_to_refresh));
				networkErrorView.setVisibility(View.GONE);
				loadPhotos(false);
			}
			break;

		}

	}

	/**
	 * The bar is visible only while at least one photo is selected. It calls adapter.getItemCount
	 * whenever the selection is non-empty, which works because selections only come from adapter
	 * items.
	 */
	private void updateOperateBar() {
		if (selectedItems.size() > 0) {
			operateBar.setVisibility(View.VISIBLE);
			if (selectedItems.size() == adapter.getItemCount()) {
				selectAllText.setText(R.string.my_album_viewer_select_none);
			} else {
				selectAllText.setText(R.string.my_album_viewer_select_all);
			}
		} else {
			operateBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Edit mode shows a done icon with "ok", normal mode plain "edit"; the padding switches to the
	 * variant that leaves room for the drawable.
	 */
	private void updateEditButton() {
		if (editMode) {
			editText.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.icon_done, 0, 0, 0);
			editText.setPadding(getResources().getDimensionPixelSize(R.dimen.clickable_text_padding_drawable_left), getResources().getDimensionPixelSize(R.dimen.clickable_text_padding_top),
					getResources().getDimensionPixelSize(R.dimen.clickable_text_padding_drawable_right),
					getResources().getDimensionPixelSize(R.dimen.clickable_text_padding_bottom));
			editText.setText(R.string.ok);
		} else {
			editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			editText.setPadding(getResources().getDimensionPixelSize(R.dimen.clickable_text_padding_left), getResources().getDimensionPixelSize(R.dimen.clickable_text_padding_top),
					getResources().getDimensionPixelSize(R.dimen.clickable_text_padding_right),
					getResources().getDimensionPixelSize(R.dimen.clickable_text_padding_bottom));
			editText.setText(R.string.edit);
		}
	}

	/**
	 * Does nothing while a refresh runs or when no user id is stored; the refresh uses that user
	 * id as the first URL segment.
	 */
	private void loadPhotos(final boolean showLoading) {
		if (!refreshing) {
			final String userId = UserPrefs.getUserId(this);
			if (!TextUtils.isEmpty(userId)) {
				new Thread(new RefreshPhotosTask(userId, albumInfo, showLoading))
						.start();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// In edit mode the tap toggles the item and keeps selectedItems in step with its flag;
		// otherwise it opens the photo's details.
		if (parent == photoGrid) {
			final PhotoItem item = adapter.getItemAt(position);
			if (item != null && item.photoInfo != null) {
				if (editMode) {
					item.selected = !item.selected;
					if (item.selected) {
						selectedItems.add(item);
					} else {
						selectedItems.remove(item);
					}
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					updateOperateBar();
				} else {
					ActivityLauncher.openPhotoDetails(this,
							ImageUtils.toPostItem(item.photoInfo));
				}
			}
		}

	}

	@Override
	public void onBackPressed() {
		// Back first leaves edit mode and clears the selection; only a press outside edit mode
		// closes the activity.
		if (editMode) {
			if (selectedItems != null) {
				for (int i = 0; i < selectedItems.size(); i++) {
					final PhotoItem item = selectedItems.get(i);
					if (item != null) {
						item.selected = false;
					}
				}
			}
			selectedItems.clear();
			updateOperateBar();
			editMode = false;
			updateEditButton();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Built once for the dialog id and then reused, so the photo count in the message is set again
	 * by onPrepareDialog every time the dialog is shown.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DELETE_ALBUM_DIALOG_ID:
			int selectedPhotoCount = 0;
			if (selectedItems != null) {
				selectedPhotoCount = selectedItems.size();
			}
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.my_album_viewer_delete_photos_dialog_title)
					.setMessage(
							getString(R.string.my_album_viewer_delete_photos_template,
									selectedPhotoCount))
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface di,
										int which) {
									// the dialog is reused, so the ids are taken from the current selection
									String[] myPhotoIds = null;
									if (selectedItems != null) {
										// Ids are copied before the list is cleared below, since
										// DeletePhotosTask needs them after the grid is updated.
										myPhotoIds = new String[selectedItems.size()];
										for (int i = 0; i < myPhotoIds.length; i++) {
											myPhotoIds[i] = selectedItems.get(i).photoInfo.id;
										}
									}
									if (selectedItems != null
											&& adapter != null) {
										for (int i = 0; i < selectedItems
												.size(); i++) {
											final PhotoItem item = selectedItems
													.get(i);
											adapter.removeItem(item);
										}
										// The server's later photos move up as many places.
										nextStart -= selectedItems.size();
										selectedItems.clear();
										updateOperateBar();
										adapter.notifyDataSetChanged();
									}

									// The server delete runs after the grid was already updated,
									// and DeletePhotosTask does not put items back if the request
									// fails.
									if (myPhotoIds != null && albumInfo != null) {
										new Thread(new DeletePhotosTask(
												myPhotoIds, albumInfo)).start();
									}
								}
							}).setNegativeButton(R.string.cancel, null)
					.create();
			break;

		default:
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DELETE_ALBUM_DIALOG_ID:
			((AlertDialog) dialog)
					.setMessage(getString(
							R.string.my_album_viewer_delete_photos_template,
							selectedItems != null ? selectedItems.size() : 0));
			break;

		default:
			break;
		}
	}

	/**
	 * Treats a NaN, infinite or zero latitude or longitude as no location. Example: (0, 12.5)
	 * gives false and (48.1, 11.6) gives true.
	 */
	private static boolean hasLocation(final Photo3 photo) {
		return photo != null && !Double.isNaN(photo.latitude)
				&& !Double.isInfinite(photo.latitude)
				&& !Double.isNaN(photo.longitude)
				&& !Double.isInfinite(photo.longitude)
				&& photo.longitude != 0 && photo.latitude != 0;
	}

	/**
	 * Grid adapter over PhotoItem entries; the EndlessAdapter base calls onLoadMore when another
	 * page is wanted.
	 */
	private final class AlbumGridAdapter extends EndlessAdapter<PhotoItem> {

		public AlbumGridAdapter(Context context, List<PhotoItem> items) {
			super(context, items);
		}

		@Override
		public final View getView(int position, View convertView,
				ViewGroup parent) {
			// A non-null view from the base class is returned as is, before any item binding.
			View view = super.getView(position, convertView, parent);

			if (view != null) {
				return view;
			}
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.my_album_viewer_grid_item, null);
			}
			final PhotoItem item = getItemAt(position);

			if (item == null || item.photoInfo == null) {
				return convertView;
			}

			View posterLayout = convertView
					.findViewById(R.id.my_album_viewer_grid_item_photo_layout);
			// The Photo3 tag lets onClick find the photo from the clicked view; the post button
			// gets the same tag below.
			posterLayout.setTag(item.photoInfo);

			PhotoView posterView = (PhotoView) convertView
					.findViewById(R.id.my_album_viewer_grid_item_photo);
			// Uses the small image when the photo has one and otherwise hands the photo itself to
			// the view.
			if (item.photoInfo.images != null
					&& item.photoInfo.images.small != null) {
				posterView.setPicItem(picLoader, picCache,
						item.photoInfo.images.small);
			} else {
				posterView.setPicItem(picLoader, picCache,
						item.photoInfo);
			}
			TextView posterBtn = (TextView) convertView
					.findViewById(R.id.my_album_viewer_grid_item_post);
			posterBtn.setTag(item.photoInfo);
			ImageView checkedView = (ImageView) convertView
					.findViewById(R.id.my_album_viewer_grid_item_checked);
			View noLocationView = convertView
					.findViewById(R.id.my_album_viewer_grid_item_no_location_indicator);
			checkedView.setTag(item);
			// In edit mode only the check mark is shown and the photo layout is not clickable.
			// Outside it there are three cases: with no place but a location the post button is
			// clickable, with no place and no location the no-location indicator shows, and with a
			// place its name shows as a non-clickable label.
			if (editMode) {
				if (item.selected) {
					checkedView.setImageResource(R.drawable.icon_checked);
				} else {
					checkedView.setImageResource(R.drawable.icon_unchecked);
				}
				checkedView.setVisibility(View.VISIBLE);
				posterBtn.setVisibility(View.GONE);
				posterLayout.setClickable(false);
				noLocationView.setVisibility(View.GONE);
			} else {
				posterLayout.setClickable(true);
				if (TextUtils.isEmpty(item.photoInfo.placeId)) {
					if (hasLocation(item.photoInfo)) {
						posterBtn.setText(R.string.post);
						posterBtn
								.setBackgroundResource(R.drawable.btn_grey_alpha_drawable);
						posterBtn.setTextColor(getResources().getColor(
								R.color.clickable_text_color_grey));
						posterBtn.setClickable(true);
						noLocationView.setVisibility(View.GONE);
						posterBtn.setVisibility(View.VISIBLE);
						posterBtn
								.setCompoundDrawablesWithIntrinsicBounds(
										R.drawable.icon_location_for_btn, 0, 0,
										0);
					} else {
						posterBtn.setVisibility(View.GONE);
						posterBtn.setClickable(false);
						noLocationView.setVisibility(View.VISIBLE);
					}
				} else {
					noLocationView.setVisibility(View.GONE);
					posterBtn.setText(item.photoInfo.placeName);
					posterBtn.setPadding(0, getResources().getDimensionPixelSize(R.dimen.clickable_text_padding_top), 0, getResources().getDimensionPixelSize(R.dimen.clickable_text_padding_bottom));

					posterBtn.setBackgroundDrawable(null);
					posterBtn.setTextColor(getResources().getColor(
							R.color.album_grid_item_place_text_color));
					posterBtn.setGravity(Gravity.CENTER_VERTICAL
							| Gravity.LEFT);
					posterBtn
							.setCompoundDrawablesWithIntrinsicBounds(
									R.drawable.icon_location, 0, 0, 0);
					posterBtn.setClickable(false);
					posterBtn.setVisibility(View.VISIBLE);
				}
				checkedView.setVisibility(View.GONE);
			}

			return convertView;
		}

		@Override
		protected final void onLoadMore() {
			// Requests the page starting at nextStart, using the album owner's id as the first URL
			// segment.
			Thread t = new Thread(new FetchPhotosTask(albumInfo.owner.id,
					nextStart, handler, albumInfo));
			t.start();
		}
	}

	/**
	 * This runnable and the others like it are posted to the handler so that visibility changes
	 * happen on the main thread.
	 */
	private final class ShowLoadingRunnable implements Runnable {

		public final void run() {
			loadingLayout.setVisibility(View.VISIBLE);
			networkErrorView.setVisibility(View.GONE);
		}
	}

	private final class HideLoadingRunnable implements Runnable {
		public final void run() {
			loadingLayout.setVisibility(View.GONE);
		}
	}

	private final class ShowNetworkErrorRunnable implements Runnable {
		public final void run() {
			loadingLayout.setVisibility(View.GONE);
			networkErrorView.setVisibility(View.VISIBLE);
			contentView.setVisibility(View.GONE);
		}
	}

	private final class ShowPhotosRunnable implements Runnable {
		private ArrayList<PhotoItem> items;
		private boolean hasMore;
		private int total;

		public ShowPhotosRunnable(ArrayList<PhotoItem> items, boolean hasMore,
				int total) {
			this.items = items;
			this.hasMore = hasMore;
			this.total = total;
		}

		/**
		 * Replaces the adapter rather than adding to it, so a refresh discards the cached grid.
		 * The title becomes, for example, "Trip(42)" when the album has a name and the total is
		 * positive.
		 */
		public final void run() {
			networkErrorView.setVisibility(View.GONE);
			contentView.setVisibility(View.VISIBLE);
			if (items != null) {
				adapter = new AlbumGridAdapter(MyAlbumViewerActivity.this,
						items);
				adapter.removePendingView();
				adapter.setHasMoreItems(hasMore);
				photoGrid.setAdapter(adapter);
			}
			if (albumInfo != null && !TextUtils.isEmpty(albumInfo.name)
					&& total > 0) {
				titleView.setText(new StringBuilder(albumInfo.name).append("(")
						.append(total).append(")").toString());
			} else {
				titleView.setText(R.string.my_album_viewer_activity_label);
			}
		}

	}

	/**
	 * Parses the album's cached JSON, which has the same shape as a server page. hasMore is true
	 * only when paging.next exists, and then nextStart comes from its start. It returns false when
	 * there is no album id or no cache, and nothing is posted then.
	 */
	private boolean loadCachedPhotos() {
		final Album ai = albumInfo;
		if (ai == null || TextUtils.isEmpty(ai.id)) {
			return false;
		}
		boolean hasMore = false;
		nextStart = 0;
		this.photosById.clear();

		JSONObject result = FileCache.getAlbumPhotos(ai.id);

		final ArrayList<PhotoItem> items = new ArrayList<MyAlbumViewerActivity.PhotoItem>();

		if (result != null) {
			final JSONArray data = result.optJSONArray("data");
			final boolean hasPaging = result.has("paging");
			final int photoCount = result.optInt("count");
			this.photoCount = photoCount;
			if (data != null) {
				final int size = data.length();
				Photo3 photo = null;
				for (int i = 0; i < size; i++) {
					photo = Photo3.fromJson(data.optJSONObject(i));
					if (photo == null) {
						continue;
					}
					PhotoItem photoItem = new PhotoItem(photo);
					// put returns the earlier item for a repeated id, so each id is added to the
					// list only once.
					if (photosById.put(photo.id, photoItem) == null) {
						items.add(photoItem);
					}
				}
			}
			if (hasPaging) {
				final JSONObject paging = result.optJSONObject("paging");
				if (paging != null) {
					final JSONObject next = paging.optJSONObject("next");
					if (next != null) {
						final int nextStart = next.optInt("start");
						hasMore = true;
						this.nextStart = nextStart;
					}
				}
			}
			handler.post(new ShowPhotosRunnable(items, hasMore, photoCount));
			return true;
		}
		return false;
	}

	/**
	 * Appends a fetched page on the main thread, records whether more pages remain and clears the
	 * pending state.
	 */
	private final class PhotosUpdateTask implements Runnable {

		private ArrayList<PhotoItem> items;
		private boolean hasMore;

		public PhotosUpdateTask(ArrayList<PhotoItem> items, boolean hasMore) {
			this.items = items;
			this.hasMore = hasMore;
		}

		public final void run() {
			if (adapter != null && items != null) {
				for (int i = 0; i < items.size(); i++) {
					adapter.addItem(items.get(i));
				}
				adapter.setHasMoreItems(hasMore);
				adapter.removePendingView();
				adapter.notifyDataSetChanged();
			}
		}

	}

	/**
	 * Loads the first page (start 0, count 20) in the background, writes it to the file cache and
	 * posts a full replacement of the grid. nextStart and photosById are reset first because the
	 * new adapter starts empty.
	 */
	private final class RefreshPhotosTask implements Runnable {
		private String userToken;
		private Album albumInfo;
		private boolean showLoading;

		public RefreshPhotosTask(String userToken, Album albumInfo,
				boolean showLoading) {
			this.userToken = userToken;
			this.albumInfo = albumInfo;
			this.showLoading = showLoading;

		}

		public final void run() {
			boolean hasMore = true;
			nextStart = 0;
			photosById.clear();
			final ArrayList<PhotoItem> items = new ArrayList<MyAlbumViewerActivity.PhotoItem>();

			try {
				refreshing = true;
				// The loading overlay is shown only when no cached photos are on screen.
				if (handler != null && !showLoading) {
					handler.post(new ShowLoadingRunnable());
				}
				final String token = ImageUtils
						.getOauthToken(MyAlbumViewerActivity.this);
				final String url = new UrlBuilder().append(userToken)
						.append("albums").append(albumInfo.id)
						.append("photos").append("start", "0")
						.append("count", String.valueOf(20))
						.toString();
				JSONObject result = NetUtils.getJsonWithPhotoSize(
						MyAlbumViewerActivity.this, url, token,
						getResources().getDimensionPixelSize(
								R.dimen.middle_photo_content_width));

				// With a null result an empty list is still posted, and hasMore stays true.
				if (result != null) {
					FileCache.setAlbumPhotos(albumInfo.id, result);

					final JSONArray data = result.optJSONArray("data");
					final boolean hasPaging = result.has("paging");
					final int photoCount = result.optInt("count");
					MyAlbumViewerActivity.this.photoCount = photoCount;
					if (data != null) {
						final int size = data.length();
						Photo3 photo = null;
						for (int i = 0; i < size; i++) {
							photo = Photo3.fromJson(data.optJSONObject(i));
							if (photo == null) {
								continue;
							}
							PhotoItem photoItem = new PhotoItem(photo);
							if (photosById.put(photo.id, photoItem) == null) {
								items.add(photoItem);
							}
						}
					}
					// hasMore stays true only when paging.next exists; a missing level at any
					// depth sets it to false.
					if (hasPaging) {
						final JSONObject paging = result.optJSONObject("paging");
						if (paging != null) {
							final JSONObject next = paging.optJSONObject("next");
							if (next != null) {
								final int nextStart = next.optInt("start");
								MyAlbumViewerActivity.this.nextStart = nextStart;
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

				handler.post(new ShowPhotosRunnable(items, hasMore,
						photoCount));

			} catch (NetUtils.NetworkException e) {
				refreshing = false;
				handler.sendEmptyMessage(0);
				// With cached photos on screen (showLoading), they stay and only the toast shows.
				if (handler != null && !showLoading) {
					handler.post(new ShowNetworkErrorRunnable());
				}
			} finally {
				// Runs after success and after errors, so refreshing is always reset and the
				// overlay is hidden.
				refreshing = false;
				if (handler != null) {
					handler.post(new HideLoadingRunnable());
				}
			}
		}
	}

	/**
	 * Posts album_id and the comma-joined photo_ids to the delete endpoint. It returns early when
	 * the token, user id, ids or album is missing.
	 */
	private final class DeletePhotosTask implements Runnable {
		private String[] photoIds;
		private Album albumInfo;

		public DeletePhotosTask(String[] photoIds, Album albumInfo) {
			this.photoIds = photoIds;
			this.albumInfo = albumInfo;
		}

		public final void run() {
			final Context context = MyAlbumViewerActivity.this;
			String oauthToken = ImageUtils.getOauthToken(context);
			final String userToken = UserPrefs.getUserId(context);
			if (TextUtils.isEmpty(oauthToken) || TextUtils.isEmpty(userToken)
					|| photoIds == null || albumInfo == null) {
				return;
			}
			String url = new UrlBuilder().append(userToken).append("photos")
					.append("delete").toString();
			ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
			pairs.add(new BasicNameValuePair("album_id", albumInfo.id));
			StringBuffer photoIds2 = new StringBuffer();
			// Example: ids a, b and c become "a,b,c", with no trailing comma.
			for (int i = 0; i < photoIds.length; i++) {
				photoIds2.append(photoIds[i]);
				if (i != photoIds.length - 1) {
					photoIds2.append(",");
				}
			}
			pairs.add(new BasicNameValuePair("photo_ids", photoIds2.toString()));
			try {
				NetUtils.postJson(context, url, oauthToken, pairs);
			} catch (NetUtils.NetworkException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Fetches one later page. The first constructor argument becomes the first path segment, and
	 * start is fixed into the URL at construction, so a later change to nextStart does not affect
	 * this request.
	 */
	private final class FetchPhotosTask implements Runnable {

		private String baseUrl;
		private String requestUrl;
		private Handler handler;
		private Album albumInfo;

		public FetchPhotosTask(String baseUrl, int start, Handler handler,
				Album albumInfo) {
			this.baseUrl = baseUrl;
			this.albumInfo = albumInfo;
			this.requestUrl = new UrlBuilder()
					.append(baseUrl)
					.append("albums")
					.append(albumInfo.id)
					.append("photos")
					.append("start", String.valueOf(start))
					.append("count",
							String.valueOf(20))
					.toString();
			this.handler = handler;
		}

		public final void run() {
			boolean hasMore = true;
			final ArrayList<PhotoItem> items = new ArrayList<MyAlbumViewerActivity.PhotoItem>();

			try {
				JSONObject result = NetUtils
						.getJsonWithPhotoSize(
								MyAlbumViewerActivity.this,
								requestUrl,
								ImageUtils
										.getOauthToken(MyAlbumViewerActivity.this),
								getResources().getDimensionPixelSize(
										R.dimen.middle_photo_content_width));

				if (result == null) {
					// The finally block still posts PhotosUpdateTask after this return, with no
					// items and hasMore still true.
					return;
				}
				final boolean hasPaging = result.has("paging");
				final JSONArray data = result.optJSONArray("data");
				Photo3 photo = null;

				if (data != null) {
					final int size = data.length();
					for (int i = 0; i < size; i++) {
						photo = Photo3.fromJson(data.optJSONObject(i));
						if (photo == null) {
							continue;
						}
						PhotoItem photoItem = new PhotoItem(photo);
						if (photosById.put(photo.id, photoItem) == null) {
							items.add(photoItem);
						}
					}
				}
				// parsed records whether a paging object was read; without one there are no more
				// pages.
				boolean parsed = false;
				if (hasPaging) {
					final JSONObject paging = result.optJSONObject("paging");
					if (paging != null) {
						final JSONObject next = paging.optJSONObject("next");
						parsed = true;
						if (next != null) {
							final int nextStart = next.optInt("start");
							MyAlbumViewerActivity.this.nextStart = nextStart;
							hasMore = true;
						} else {
							hasMore = false;
						}
					}
				}
				if (!parsed) {
					hasMore = false;
				}
			} catch (NetUtils.NetworkException e1) {
				if (handler != null) {
					handler.sendEmptyMessage(0);
				}
			} finally {
				// Posted after success, a null result or a network error, so the adapter's pending
				// state is cleared in each case.
				if (handler != null) {
					handler.post(new PhotosUpdateTask(items, hasMore));
				}
			}

		}
	}

	/**
	 * Item 0 is the only entry, added in onCreateContextMenu, and it starts SetAlbumCoverTask off
	 * the main thread. If the menu info is not an AdapterContextMenuInfo, the cast fails and the
	 * item is reported as not handled.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info = null;
		try {
			info = (AdapterContextMenuInfo) item.getMenuInfo();
		} catch (Exception e) {
			return false;
		}
		final PhotoItem photoItem = adapter.getItemAt(info.position);
		if (photoItem == null) {
			return false;
		}

		switch (item.getItemId()) {
		case 0:
			final Photo3 photoInfo = photoItem.photoInfo;
			final Album album = albumInfo;
			if (photoInfo != null && album != null) {
				Thread t = new Thread(new SetAlbumCoverTask(photoInfo, album));
				t.start();
			}
			return true;

		default:
			break;
		}

		return false;
	}

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterContextMenuInfo info = null;
		try {
			info = (AdapterContextMenuInfo) menuInfo;
		} catch (Exception e) {
			return;
		}
		final PhotoItem item = adapter.getItemAt(info.position);
		if (item == null) {
			return;
		}
		// The header shows the photo name only when it is non-empty.
		if (item.photoInfo != null && !TextUtils.isEmpty(item.photoInfo.name)) {
			menu.setHeaderTitle(item.photoInfo.name);
		}
		menu.add(0, 0, 0, getString(R.string.my_album_viewer_set_album_cover));
	}

	/**
	 * Sends photo_id with a PUT to the album's cover endpoint, after code 1 opens the progress
	 * dialog. A response with status "updated" sends code 2; any other status, a null result or a
	 * network error sends 3.
	 */
	private final class SetAlbumCoverTask implements Runnable {
		private Photo3 photo;
		private Album albumInfo;

		public SetAlbumCoverTask(Photo3 photo, Album album) {
			this.photo = photo;
			this.albumInfo = album;
		}

		public final void run() {
			try {
				final Context context = MyAlbumViewerActivity.this;
				String userId = UserPrefs.getUserId(context);
				String userToken = UserPrefs.getOauthToken(context);
				if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(userToken)
						|| photo == null || albumInfo == null) {
					return;
				}
				handler.sendEmptyMessage(1);
				UrlBuilder builder = new UrlBuilder();
				String url = builder.append(userId).append("albums")
						.append(albumInfo.id).append("cover").toString();
				ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
				pairs.add(new BasicNameValuePair("photo_id", photo.id));
				JSONObject result = NetUtils.putJson(context, url, userToken,
						pairs);
				if (result != null) {
					final String status = result.optString("status");
					if ("updated".equals(status)) {
						handler.sendEmptyMessage(2);
					} else {
						handler.sendEmptyMessage(3);
					}
				} else {
					handler.sendEmptyMessage(3);
				}
			} catch (NetUtils.NetworkException e) {
				handler.sendEmptyMessage(3);
			}

		}
	}
	
	/**
	 * Grid entry that pairs a photo with its edit-mode selection flag; the same instance sits in
	 * the adapter, in photosById and in selectedItems.
	 */
	private final class PhotoItem extends Identifiable {
		public Photo3 photoInfo;
		public boolean selected;
		
		public PhotoItem(Photo3 photoInfo) {
			this.photoInfo = photoInfo;
			this.selected = false;
		}
		
		@Override
		public String getDisplayId() {
			// Falls back to an empty id when no photo is set.
			return photoInfo != null ? photoInfo.id : "";
		}
	}

}
