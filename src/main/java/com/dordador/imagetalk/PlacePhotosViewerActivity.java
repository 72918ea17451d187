/*
 * Shows one place: a list of its photos under a header that holds the map, address and comments,
 * and a second tab listing photo groups around it. onCreate reads the place from the intent extras
 * through setPlace, builds both lists and triggers a pull refresh. The inner ImageLoader task then
 * fetches the photos together with the place and calls showPlace. Network work runs on plain
 * threads or AsyncTasks, and results reach the views through uiHandler as posted runnables or as
 * numeric codes that UiHandler handles. Comments, likes, deletions and sharing start from the
 * photo rows and from dialogs kept by id.
 */
package com.dordador.imagetalk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordador.imagetalk.model.Comment2;
import com.dordador.imagetalk.model.ForwardInfo;
import com.dordador.imagetalk.model.Identifiable;
import com.dordador.imagetalk.model.Photo2;
import com.dordador.imagetalk.model.PhotoGroup;
import com.dordador.imagetalk.model.Place2;
import com.dordador.imagetalk.view.PhotoView;
import com.dordador.imagetalk.view.UpdateLoadListView;
import com.dordador.util.ActivityLauncher;
import com.dordador.util.DistanceFormatter;
import com.dordador.util.ImageUtils;
import com.dordador.util.NetUtils;
import com.dordador.util.PicLoader;
import com.dordador.util.ToastUtils;
import com.dordador.util.UrlBuilder;
import com.dordador.util.UserPrefs;
import com.dordador.widget.PagedAdapter;
import com.dordador.widget.PagedAdapter.PageRequest;
import com.dordador.widget.PagedAdapter.PageResult;
import com.dordador.widget.PagedAdapter.PagingInfo;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A place page: its photos (six, refreshed by pulling), its map, its comments and the photo
 * groups around it. Opened with "image_event_location_uuid" (+ "place_loction_info" and
 * "show_map") or with "place_photo_info" (+ "image_event_pref_img_uuid").
 */
public class PlacePhotosViewerActivity extends NetworkBaseMapActivity implements View.OnClickListener {

	/**
	 * Dialog ids for showDialog. onCreateDialog builds each dialog once and the activity reuses
	 * it, so its items act on the state current when an item is tapped.
	 */
	private static final int DIALOG_PHOTO_OTHERS = 1000;
	private static final int DIALOG_PHOTO_MINE = 1001;
	private static final int DIALOG_SHARE_PHOTO = 2000;
	private static final int DIALOG_SHARE_PLACE = 2500;
	private static final int DIALOG_DELETE_PHOTO = 3000;

	/**
	 * Built in onCreate on the main thread; worker threads post runnables to it or send the codes
	 * that UiHandler handles.
	 */
	Handler uiHandler;
	Context context;
	ContentResolver contentResolver;
	/**
	 * Fully qualified, because the inner class ImageLoader shadows the util class of that name.
	 */
	com.dordador.util.ImageLoader picCache;
	PicLoader picLoader;

	/**
	 * setPlace writes place and placeLocation together. placeUuid can exist without them when only
	 * the uuid extra was given.
	 */
	Place2 place;
	String placeUuid;
	Location placeLocation;
	/** The count of characters left for a comment (the title bar's counter). */
	TextView placeTitle;
	/**
	 * Set by a row's more button before a photo dialog opens; DeleteListener reads it when the
	 * deletion is confirmed.
	 */
	Photo2 selectedPhoto;
	/** The photo a comment goes to; null sends it to the place. */
	Photo2 commentPhoto;
	/**
	 * The photo the page was opened for; after each load it is moved to the top of the list.
	 */
	String prefPhotoId;
	/**
	 * One-shot: showPlace clears it before starting the map load, so the map is fetched
	 * automatically at most once.
	 */
	boolean showMap;

	volatile boolean commentBusy = false;
	volatile boolean likeBusy = false;
	/**
	 * Shown by UiHandler code 50000; once it is set, showPlace no longer loads the map
	 * automatically.
	 */
	Bitmap mapPhotoBitmap;

	UpdateLoadListView placePhotosList;
	PhotoAdapter photoAdapter;
	UpdateLoadListView neighborhoodList;
	/**
	 * Created once in showPlace when a location is known. It stays null until then, which keeps
	 * the neighborhood tab from refreshing.
	 */
	PagedAdapter<Identifiable> neighborhoodPager;
	int neighborhoodCount = 20;

	private TextView titleText;
	private TextView addressText;
	private TextView mapHint;
	private ImageView mapImage;
	private LinearLayout commentsLayout;
	private EditText commentInput;
	private TextView photosTab;
	private TextView neighborhoodTab;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.place_photos_viewer);
		context = this;
		contentResolver = getContentResolver();
		uiHandler = new UiHandler();
		picCache = new com.dordador.util.ImageLoader();
		picLoader = new PicLoader(this);

		Intent intent = getIntent();
		PhotoGroup group = (PhotoGroup) intent.getParcelableExtra("place_photo_info");
		ForwardInfo info = (ForwardInfo) intent.getParcelableExtra("place_loction_info");
		placeUuid = intent.getStringExtra("image_event_location_uuid");
		prefPhotoId = intent.getStringExtra("image_event_pref_img_uuid");
		showMap = intent.getBooleanExtra("show_map", false);
		// A photo group extra wins over the forwarded place info; either one fills place and
		// placeLocation.
		if (group != null) {
			setPlace(group.id, group.name, group.address, group.longitude, group.latitude);
		} else if (info != null) {
			setPlace(info.id, info.name, info.address, info.longitude, info.latitude);
		}
		if (place != null) {
			// When a place object came in, its id replaces any uuid extra.
			placeUuid = place.id;
		}

		titleText = (TextView) findViewById(R.id.place_photos_viewer_title);
		placeTitle = (TextView) findViewById(R.id.place_photos_viewer_comment_count);
		commentInput = (EditText) findViewById(R.id.place_photos_viewer_comment_input);
		commentInput.addTextChangedListener(new PlacePhotosViewerActivity$14(this));
		findViewById(R.id.place_photos_viewer_back).setOnClickListener(this);
		findViewById(R.id.place_photos_viewer_more).setOnClickListener(this);
		findViewById(R.id.place_photos_viewer_comment_send).setOnClickListener(this);
		photosTab = (TextView) findViewById(R.id.place_photos_viewer_tab_photos);
		neighborhoodTab = (TextView) findViewById(R.id.place_photos_viewer_tab_neighborhood);
		photosTab.setOnClickListener(this);
		neighborhoodTab.setOnClickListener(this);

		placePhotosList = (UpdateLoadListView) findViewById(R.id.place_photos_viewer_photos_list);
		View header = getLayoutInflater().inflate(R.layout.place_photos_viewer_header, null);
		mapImage = (ImageView) header.findViewById(R.id.place_photos_viewer_map);
		mapHint = (TextView) header.findViewById(R.id.place_photos_viewer_map_hint);
		addressText = (TextView) header.findViewById(R.id.place_photos_viewer_address);
		commentsLayout = (LinearLayout) header.findViewById(R.id.place_photos_viewer_comments);
		header.findViewById(R.id.place_photos_viewer_load_comments).setOnClickListener(new PlacePhotosViewerActivity$15(this));
		header.findViewById(R.id.place_photos_viewer_most_liked).setOnClickListener(new PlacePhotosViewerActivity$16(this));
		header.findViewById(R.id.place_photos_viewer_location).setOnClickListener(new PlacePhotosViewerActivity$18(this));
		mapImage.setOnClickListener(this);
		// The header goes in before setAdapter, which older ListView versions require.
		placePhotosList.addHeaderView(header);
		photoAdapter = new PhotoAdapter(this, new ArrayList<Photo2>());
		placePhotosList.setAdapter(photoAdapter);
		placePhotosList.setOnRefreshListener(new PlacePhotosViewerActivity$13(this));

		neighborhoodList = (UpdateLoadListView) findViewById(R.id.place_photos_viewer_neighborhood_list);
		neighborhoodList.setOnRefreshListener(new PlacePhotosViewerActivity$17(this));

		showPlace();
		// With no place id there is nothing to request, so the list stays empty and no refresh is
		// triggered.
		if (!TextUtils.isEmpty(placeUuid)) {
			// Fires the refresh listener set above, which is how the first photo page gets loaded.
			placePhotosList.performRefresh();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The image loaders run only between onStart and onStop.
		picCache.start();
		picLoader.start();
	}

	@Override
	protected void onStop() {
		picCache.stop();
		picLoader.stop();
		super.onStop();
	}

	/**
	 * Rebuilds both the Place2 and the Location from plain values; the Location's provider name is
	 * only a label.
	 */
	private void setPlace(String id, String name, String address, double longitude, double latitude) {
		place = new Place2();
		place.id = id;
		place.name = name;
		place.address = address;
		place.longitude = longitude;
		place.latitude = latitude;
		placeLocation = new Location("place");
		placeLocation.setLongitude(longitude);
		placeLocation.setLatitude(latitude);
	}

	private void showPlace() {
		if (place == null) {
			return;
		}
		titleText.setText(place.name);
		addressText.setText(TextUtils.isEmpty(place.address) ? getString(R.string.place_address_unknown) : place.address);
		// The neighborhood pager is made once, from the location's longitude and latitude as the
		// long and lat parameters of search/around. Later calls keep it and its loaded pages.
		if (neighborhoodPager == null && placeLocation != null) {
			ArrayList<String> path = new ArrayList<String>();
			path.add("search");
			path.add("around");
			ArrayList<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
			parameters.add(new BasicNameValuePair("long", String.valueOf(placeLocation.getLongitude())));
			parameters.add(new BasicNameValuePair("lat", String.valueOf(placeLocation.getLatitude())));
			neighborhoodPager = new PlacePhotosViewerActivity$4(this, this, new GroupAdapter(this), new PageRequest(path, parameters));
			neighborhoodList.setAdapter(neighborhoodPager);
		}
		// A set mapPhotoBitmap means the map is already shown, so the automatic load is skipped.
		if (showMap && mapPhotoBitmap == null) {
			showMap = false;
			loadMap();
		}
	}

	private void loadMap() {
		int width = getResources().getDisplayMetrics().widthPixels;
		// The map image is half as tall as the screen is wide: a screen 1080 pixels wide asks for
		// 1080 by 540.
		int height = width / 2;
		new Thread(new PlacePhotosViewerActivity$11(this, this, width, height)).start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.place_photos_viewer_back:
			finish();
			break;
		case R.id.place_photos_viewer_more:
			if (place != null) {
				showDialog(DIALOG_SHARE_PLACE);
			}
			break;
		case R.id.place_photos_viewer_map:
			if (place != null) {
				loadMap();
			}
			break;
		case R.id.place_photos_viewer_tab_photos:
			placePhotosList.setVisibility(View.VISIBLE);
			neighborhoodList.setVisibility(View.GONE);
			break;
		case R.id.place_photos_viewer_tab_neighborhood:
			placePhotosList.setVisibility(View.GONE);
			neighborhoodList.setVisibility(View.VISIBLE);
			// Switching to this tab refreshes the list only while its source adapter holds no
			// rows, so switching back and forth keeps the groups already loaded.
			if (neighborhoodPager != null && neighborhoodPager.getSource().getCount() == 0) {
				neighborhoodList.performRefresh();
			}
			break;
		case R.id.place_photos_viewer_comment_send:
			sendComment();
			break;
		}
	}

	private void sendComment() {
		// Trimmed first, so the empty and length checks ignore outer spaces: "  hi  " counts as 2
		// characters.
		String content = commentInput.getText().toString().trim();
		// A comment still being posted blocks a new one, and the typed text is kept.
		if (commentBusy) {
			return;
		}
		if (TextUtils.isEmpty(content)) {
			ToastUtils.showShort(this, getString(R.string.comments_cannot_be_empty));
			return;
		}
		// More than 140 characters is refused; exactly 140 passes.
		if (content.length() > 140) {
			ToastUtils.showShort(this, getString(R.string.comments_words_too_long));
			return;
		}
		// A row's comment button sets commentPhoto. Without it the comment goes to the place, and
		// with no place id nothing is sent and the input stays.
		if (commentPhoto != null) {
			new Thread(new PlacePhotosViewerActivity$8(this, commentPhoto, content)).start();
		} else if (!TextUtils.isEmpty(placeUuid)) {
			new Thread(new PlacePhotosViewerActivity$9(this, placeUuid, content)).start();
		} else {
			return;
		}
		// Reached only after a posting thread started: the input is cleared and the next comment
		// goes to the place again.
		commentInput.setText("");
		commentInput.setHint(R.string.say_something);
		commentPhoto = null;
	}

	/** Reads the place's comments into the header. */
	void loadComments() {
		// Without a place id nothing is requested and the comments shown stay as they are.
		if (TextUtils.isEmpty(placeUuid)) {
			return;
		}
		new Thread(new CommentsRunnable(placeUuid)).start();
	}

	/** Puts the loaded photos in order of their likes, most first. */
	void loadMostLikedPhotos() {
		photoAdapter.sort(new Comparator<Photo2>() {
			public int compare(Photo2 a, Photo2 b) {
				// Descending by likes: for (3, 7) this gives 7 - 3 = 4 > 0, so the photo with 7
				// sorts first. Only the loaded rows are reordered; the next refresh replaces them
				// in the order received.
				return b.likeCount - a.likeCount;
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_PHOTO_OTHERS:
			// Other people's photos offer save and report; the variant for the user's own photos
			// adds share and delete.
			return new AlertDialog.Builder(this).setItems(new String[] { getString(R.string.save_to_library), getString(R.string.report_photo) },
					new PlacePhotosViewerActivity$5(this, 2)).create();
		case DIALOG_PHOTO_MINE:
			return new AlertDialog.Builder(this).setItems(new String[] { getString(R.string.save_to_library), getString(R.string.place_photos_viewer_share), getString(R.string.delete_photo) },
					new PlacePhotosViewerActivity$5(this, 3)).create();
		case DIALOG_SHARE_PHOTO:
			// The listener receives the tapped index, so the order of these five labels fixes
			// which target each index means.
			return new AlertDialog.Builder(this).setTitle(R.string.share_photo_to_dialog_title)
					.setItems(new String[] { getString(R.string.share_photo_to_dialog_message), getString(R.string.share_photo_to_dialog_feeds),
							getString(R.string.share_photo_to_dialog_sina_weibo), getString(R.string.share_photo_to_dialog_qq_weibo),
							getString(R.string.share_photo_to_dialog_contact) }, new PlacePhotosViewerActivity$6(this)).create();
		case DIALOG_SHARE_PLACE:
			return new AlertDialog.Builder(this).setTitle(R.string.share_place_title)
					.setItems(new String[] { getString(R.string.share_photo_to_dialog_message), getString(R.string.share_photo_to_dialog_feeds) },
							new PlacePhotosViewerActivity$7(this)).create();
		case DIALOG_DELETE_PHOTO:
			// Only the positive button deletes; cancel just dismisses the dialog.
			return new AlertDialog.Builder(this).setTitle(R.string.delete_my_photo_title).setMessage(R.string.delete_my_photo_msg)
					.setPositiveButton(R.string.ok, new DeleteListener()).setNegativeButton(R.string.cancel, null).create();
		}
		return super.onCreateDialog(id);
	}

	private final class DeleteListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			// Read when OK is tapped, so this is the photo whose more button opened a dialog most
			// recently.
			Photo2 photo = selectedPhoto;
			if (photo != null) {
				// The photo is removed from the list at once, before the server request on the new
				// thread runs.
				photoAdapter.remove(photo);
				new Thread(new PlacePhotosViewerActivity$10(PlacePhotosViewerActivity.this, photo)).start();
			}
		}
	}

	/** Save to library. */
	static void access$6300(PlacePhotosViewerActivity activity, Photo2 photo) {
		// Saving runs on its own thread, off the main thread.
		new Thread(new PlacePhotosViewerActivity$19(activity, photo)).start();
	}

	/** Share: opens the share dialog. */
	static void access$7000(PlacePhotosViewerActivity activity, Photo2 photo) {
		// Opens the share dialog by its id; onCreateDialog builds it on first use and reuses it
		// after that.
		activity.showDialog(DIALOG_SHARE_PHOTO);
	}

	/**
	 * Each share helper hands the photo straight to the matching ActivityLauncher call.
	 */
	static void access$6700(PlacePhotosViewerActivity activity, Photo2 photo) {
		ActivityLauncher.shareToMessage(activity, photo);
	}

	static void access$6800(PlacePhotosViewerActivity activity, Photo2 photo) {
		ActivityLauncher.shareToFeeds(activity, photo);
	}

	static void access$7100(PlacePhotosViewerActivity activity, Photo2 photo) {
		ActivityLauncher.shareToWeibo(activity, photo);
	}

	static void access$7200(PlacePhotosViewerActivity activity, Photo2 photo) {
		ActivityLauncher.shareToQqWeibo(activity, photo);
	}

	static void access$7300(PlacePhotosViewerActivity activity, Photo2 photo) {
		ActivityLauncher.shareBySms(activity, photo);
	}

	/** Share the place to a message. */
	static void access$6500(PlacePhotosViewerActivity activity) {
		activity.sharePlace(ShareActivity.ShareTarget.Message);
	}

	/** Share the place to the feeds. */
	static void access$6600(PlacePhotosViewerActivity activity) {
		activity.sharePlace(ShareActivity.ShareTarget.Feeds);
	}

	/**
	 * Passes ShareActivity the whole Place2 and the target as the string name of its enum
	 * constant.
	 */
	private void sharePlace(ShareActivity.ShareTarget target) {
		Intent intent = new Intent(this, ShareActivity.class);
		intent.putExtra("place_info", place);
		intent.putExtra("share_target", target.name());
		startActivity(intent);
	}

	/** Adds the comment being posted to the photo shown (called off the main thread). */
	static void access$7400(final PlacePhotosViewerActivity activity, final Photo2 photo, final String content, final String uuid) {
		// A local copy of the comment, with the signed-in user as author and the time in whole
		// seconds: 1,700,000,000,999 ms becomes 1,700,000,000.
		final Comment2 comment = new Comment2(uuid, UserPrefs.getUserId(activity), UserPrefs.getUserName(activity), content, null,
				System.currentTimeMillis() / 1000, 0);
		// The list change is posted to the main thread, because the adapter's data must only
		// change there.
		activity.uiHandler.post(new Runnable() {
			public void run() {
				// A photo loaded without comments gets a list on first use. The count rises with
				// it, so the counts line stays in step.
				if (photo.comments == null) {
					photo.comments = new ArrayList<Comment2>();
				}
				photo.comments.add(comment);
				photo.commentCount++;
				activity.photoAdapter.notifyDataSetChanged();
			}
		});
	}

	/** Adds the place comment being posted to the comments shown (called off the main thread). */
	static void access$7500(final PlacePhotosViewerActivity activity, final Comment2 comment) {
		activity.uiHandler.post(new Runnable() {
			public void run() {
				// Index 0 puts the new comment above the loaded ones.
				activity.addCommentView(comment, 0);
			}
		});
	}

	/** Shows the place in a map application. */
	static void access$8300(PlacePhotosViewerActivity activity, Location location) {
		// A geo URI that gives the point both as location and as query: 10.5, 20.25 gives
		// geo:10.5,20.25?q=10.5,20.25.
		Uri uri = Uri.parse("geo:" + location.getLatitude() + "," + location.getLongitude() + "?q=" + location.getLatitude() + ","
				+ location.getLongitude());
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} catch (android.content.ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	void addCommentView(Comment2 comment, int index) {
		// Inflated against commentsLayout to get its layout params, but not attached to it.
		TextView text = (TextView) getLayoutInflater().inflate(R.layout.comment_item_text, commentsLayout, false)
				.findViewById(R.id.comment_item_text);
		((ViewGroup) text.getParent()).removeView(text);
		// Shown as the author name, then the colon string, then the text.
		text.setText(comment.authorName + getString(R.string.colon) + comment.content);
		commentsLayout.addView(text, index);
	}

	private final class UiHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Code 0 covers any network failure, and each pair of codes shares one toast. The
			// codes from 40000 to 60000 drive the map hint and the map image.
			switch (msg.what) {
			case 0:
				ToastUtils.showShort(context, getString(R.string.network_error));
				break;
			case 2000:
			case 20000:
				ToastUtils.showShort(context, getString(R.string.comment_post_succeed));
				break;
			case 3000:
			case 30000:
				ToastUtils.showShort(context, getString(R.string.comment_post_failed));
				break;
			case 4000:
				// The message object is appended to the saved-photo text.
				ToastUtils.showShort(context, getString(R.string.photo_has_been_saved) + msg.obj);
				break;
			case 5000:
				ToastUtils.showShort(context, getString(R.string.save_pic_failed));
				break;
			case 40000:
				mapHint.setVisibility(View.VISIBLE);
				mapHint.setText(R.string.loading_place_static_map);
				break;
			case 50000:
				mapHint.setVisibility(View.GONE);
				// mapPhotoBitmap must be set before this code is sent, since it is read here.
				mapImage.setImageBitmap(mapPhotoBitmap);
				mapImage.setVisibility(View.VISIBLE);
				break;
			case 60000:
				// The hint stays visible with the failure text, and an image shown earlier is
				// kept.
				mapHint.setText(R.string.load_place_static_map_failed);
				break;
			}
		}
	}

	private final class CommentsRunnable implements Runnable {
		private final String placeId;

		CommentsRunnable(String placeId) {
			this.placeId = placeId;
		}

		public void run() {
			try {
				// GET {placeId}/comments, with the id captured when the runnable was built.
				String url = new UrlBuilder().append(placeId).append("comments").toString();
				JSONObject json = NetUtils.getJson(context, url, ImageUtils.getOauthToken(context));
				final ArrayList<Comment2> comments = new ArrayList<Comment2>();
				// A null reply, or one without data, gives an empty list, which then clears the
				// comments shown.
				JSONArray data = json == null ? null : json.optJSONArray("data");
				if (data != null) {
					for (int i = 0; i < data.length(); i++) {
						Comment2 comment = Comment2.fromJson(data.optJSONObject(i));
						if (comment != null) {
							comments.add(comment);
						}
					}
				}
				uiHandler.post(new Runnable() {
					public void run() {
						// Replaces every comment view and appends in the order received, so a
						// reload never duplicates rows.
						commentsLayout.removeAllViews();
						for (Comment2 comment : comments) {
							addCommentView(comment, commentsLayout.getChildCount());
						}
					}
				});
			} catch (NetUtils.NetworkException e) {
				// On failure the existing comments stay, and code 0 raises a toast.
				uiHandler.sendEmptyMessage(0);
			}
		}
	}

	/** Loads the first page of the place's photos (and the place itself). */
	final class ImageLoader extends AsyncTask<String, Void, ArrayList<Photo2>> {
		/**
		 * context and url are fixed at construction; doInBackground ignores its params.
		 */
		private final Context context;
		private final String url;
		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
		 * write visible there.
		 */
		private Place2 loadedPlace;

		ImageLoader(Context context, String url) {
			this.context = context;
			this.url = url;
		}

		@Override
		protected ArrayList<Photo2> doInBackground(String... params) {
			try {
				JSONObject json = NetUtils.getJson(context, url, ImageUtils.getOauthToken(context));
				// A reply without data is reported as a network error.
				if (json == null || !json.has("data")) {
					uiHandler.sendEmptyMessage(0);
					return null;
				}
				loadedPlace = Place2.fromJson(json.optJSONObject("place"));
				ArrayList<Photo2> photos = new ArrayList<Photo2>();
				JSONArray data = json.optJSONArray("data");
				for (int i = 0; data != null && i < data.length(); i++) {
					Photo2 photo = Photo2.fromJson(data.optJSONObject(i));
					if (photo != null) {
						photos.add(photo);
					}
				}
				return photos;
			} catch (NetUtils.NetworkException e) {
				uiHandler.sendEmptyMessage(0);
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<Photo2> photos) {
			// The pull state ends on every outcome, failure included.
			placePhotosList.onRefreshComplete();
			if (loadedPlace != null && !TextUtils.isEmpty(loadedPlace.id)) {
				boolean hadPlace = place != null;
				// setPlace rebuilds placeLocation from the loaded values. place is then swapped
				// for the loaded object itself, so its other fields survive.
				setPlace(loadedPlace.id, loadedPlace.name, loadedPlace.address, loadedPlace.longitude, loadedPlace.latitude);
				place = loadedPlace;
				// showPlace runs in full only when there was no place before or no pager yet;
				// otherwise only the title changes and the neighborhood pager is kept.
				if (!hadPlace || neighborhoodPager == null) {
					showPlace();
				} else {
					titleText.setText(place.name);
				}
			}
			if (photos != null) {
				// The photo the page was opened for goes first.
				for (int i = 0; i < photos.size(); i++) {
					if (photos.get(i).id != null && photos.get(i).id.equals(prefPhotoId)) {
						// Moves it to index 0 and keeps the rest in order: [a, b, c] with c
						// preferred becomes [c, a, b].
						photos.add(0, photos.remove(i));
						break;
					}
				}
				// The rows are replaced only after a successful load; a null result keeps the old
				// rows.
				photoAdapter.clear();
				for (Photo2 photo : photos) {
					photoAdapter.add(photo);
				}
			}
		}
	}

	/**
	 * Shared by the refresh and append tasks. It sends a GET with the middle photo width in
	 * pixels, returns null for a reply without data and skips items that PhotoGroup.fromJson
	 * rejects.
	 */
	private PageResult readGroups(String url) throws NetUtils.NetworkException {
		JSONObject json = NetUtils.getJsonWithPhotoSize(context, url, ImageUtils.getOauthToken(context),
				getResources().getDimensionPixelSize(R.dimen.middle_photo_content_width));
		if (json == null || !json.has("data")) {
			return null;
		}
		ArrayList<Identifiable> items = new ArrayList<Identifiable>();
		JSONArray data = json.optJSONArray("data");
		for (int i = 0; data != null && i < data.length(); i++) {
			PhotoGroup group = PhotoGroup.fromJson(data.optJSONObject(i));
			if (group != null) {
				items.add(group);
			}
		}
		return new PageResult(items, PagingInfo.fromJson(json.optJSONObject("paging")));
	}

	/** Reloads the first page of photo groups around the place. */
	final class NeighborhoodLoader extends FeedRefreshTask {
		NeighborhoodLoader(PagedAdapter<Identifiable> adapter, String url) {
			super(adapter, url);
		}

		@Override
		protected Object doInBackground(Object... params) {
			try {
				// query is the URL prepared by the paging code and held by FeedRefreshTask.
				PageResult result = readGroups(query);
				if (result == null) {
					// A null result also raises the network toast, but it is still returned.
					uiHandler.sendEmptyMessage(0);
				}
				return result;
			} catch (NetUtils.NetworkException e) {
				uiHandler.sendEmptyMessage(0);
			}
			return null;
		}

		@Override
		protected void replaceResults(PageResult result) {
			super.replaceResults(result);
			// Ends the pull state after the base class has swapped the rows.
			neighborhoodList.onRefreshComplete();
		}
	}

	/** Appends the next page of photo groups around the place. */
	final class SearchTask extends FeedAppendTask {
		SearchTask(Context context, String url) {
			// Always appends into neighborhoodPager.
			super(neighborhoodPager, url);
		}

		@Override
		protected Object doInBackground(Object... params) {
			try {
				return readGroups(query);
			} catch (NetUtils.NetworkException e) {
				uiHandler.sendEmptyMessage(0);
			}
			return null;
		}
	}

	/** One row a photo: the picture, its name and counts, a comment and a like button. */
	final class PhotoAdapter extends ArrayAdapter<Photo2> implements View.OnClickListener {
		PhotoAdapter(Context context, ArrayList<Photo2> photos) {
			super(context, 0, photos);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(getContext()).inflate(R.layout.place_photos_viewer_list_item, null);
			}
			Photo2 photo = getItem(position);
			PhotoView photoView = (PhotoView) view.findViewById(R.id.place_photos_viewer_list_item_photo);
			// The normal-size image is used when the photo carries one; otherwise the photo itself
			// is handed to PhotoView.
			if (photo.images != null && photo.images.normal != null) {
				photoView.setPicItem(picLoader, picCache, photo.images.normal);
			} else {
				photoView.setPicItem(picLoader, picCache, photo);
			}
			TextView name = (TextView) view.findViewById(R.id.place_photos_viewer_list_item_name);
			// Falls back to the author's name, then to an empty string.
			name.setText(TextUtils.isEmpty(photo.name) ? (photo.author != null ? photo.author.name : "") : photo.name);
			TextView counts = (TextView) view.findViewById(R.id.place_photos_viewer_list_item_counts);
			counts.setText(getString(R.string.place_photos_viewer_counts_template, photo.likeCount, photo.commentCount));
			View comment = view.findViewById(R.id.place_photos_viewer_list_item_comment);
			View like = view.findViewById(R.id.place_photos_viewer_list_item_like);
			View more = view.findViewById(R.id.place_photos_viewer_list_item_more);
			// Each clickable view carries its photo as a tag, so the one listener below serves
			// every row; a recycled row gets its tags rewritten here.
			comment.setTag(photo);
			like.setTag(photo);
			more.setTag(photo);
			photoView.setTag(photo);
			comment.setOnClickListener(this);
			like.setOnClickListener(this);
			more.setOnClickListener(this);
			photoView.setOnClickListener(this);
			return view;
		}

		public void onClick(View v) {
			final Photo2 photo = (Photo2) v.getTag();
			switch (v.getId()) {
			case R.id.place_photos_viewer_list_item_photo:
				ActivityLauncher.openPhotoDetails(PlacePhotosViewerActivity.this, photo);
				break;
			case R.id.place_photos_viewer_list_item_comment:
				// The next send goes to this photo; sendComment resets it to the place afterwards.
				commentPhoto = photo;
				commentInput.setHint(getString(R.string.place_photos_viewer_comment_photo_hint, TextUtils.isEmpty(photo.name) ? getString(R.string.photo) : photo.name));
				commentInput.requestFocus();
				break;
			case R.id.place_photos_viewer_list_item_like:
				// A tap is ignored while a like is in progress or when the photo is already liked.
				if (likeBusy || photo.liked) {
					return;
				}
				// Grows the button to 1.5 times its size about its centre over 300 ms.
				Animation animation = new ScaleAnimation(1f, 1.5f, 1f, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				animation.setDuration(300);
				animation.setAnimationListener(new PlacePhotosViewerActivity$12(PlacePhotosViewerActivity.this));
				v.startAnimation(animation);
				// The like shows at once: 4 likes become 5 before the request is sent.
				photo.liked = true;
				photo.likeCount++;
				notifyDataSetChanged();
				new Thread(new LikeRunnable(photo.id)).start();
				break;
			case R.id.place_photos_viewer_list_item_more:
				selectedPhoto = photo;
				// When the author matches the signed-in user, the dialog with share and delete
				// opens; for anyone else, the one with save and report.
				if (photo.author != null && TextUtils.equals(photo.author.id, UserPrefs.getUserId(context))) {
					showDialog(DIALOG_PHOTO_MINE);
				} else {
					showDialog(DIALOG_PHOTO_OTHERS);
				}
				break;
			}
		}
	}

	private final class LikeRunnable implements Runnable {
		private final String photoId;

		LikeRunnable(String photoId) {
			this.photoId = photoId;
		}

		public void run() {
			try {
				// POST {photoId}/likes with no parameters; a failure only raises the network
				// toast.
				String url = new UrlBuilder().append(photoId).append("likes").toString();
				NetUtils.postJson(context, url, ImageUtils.getOauthToken(context), new ArrayList<BasicNameValuePair>());
			} catch (NetUtils.NetworkException e) {
				uiHandler.sendEmptyMessage(0);
			}
		}
	}

	/** One row a photo group around the place: its name, distance and photos. */
	private final class GroupAdapter extends ArrayAdapter<Identifiable> implements View.OnClickListener {
		GroupAdapter(Context context) {
			super(context, 0, new ArrayList<Identifiable>());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.neighborhood_photos_list_item, null);
			}
			PhotoGroup group = (PhotoGroup) getItem(position);
			View top = view.findViewById(R.id.neighborhood_photos_list_item_place_layout);
			top.setTag(group);
			top.setOnClickListener(this);
			((TextView) view.findViewById(R.id.neighborhood_photos_list_item_place)).setText(group.name);
			TextView address = (TextView) view.findViewById(R.id.neighborhood_photos_list_item_address);
			address.setText(group.address);
			// An empty address hides its line, so the row shows no blank line.
			address.setVisibility(TextUtils.isEmpty(group.address) ? View.GONE : View.VISIBLE);
			((TextView) view.findViewById(R.id.neighborhood_photos_list_item_distance)).setText(DistanceFormatter.formatDistance(
					PlacePhotosViewerActivity.this, group.distance));
			((TextView) view.findViewById(R.id.neighborhood_photos_list_item_photo_count)).setText(String.valueOf(group.photoCount));
			GridView gallery = (GridView) view.findViewById(R.id.neighborhood_photos_list_item_gallery);
			// A fresh gallery adapter is built on each bind, since a recycled row shows a
			// different group; it also handles taps on the gallery's photos.
			NeighborhoodPhotoAdapter galleryAdapter = new NeighborhoodPhotoAdapter(PlacePhotosViewerActivity.this, group.photos, group,
					picLoader, picCache);
			gallery.setAdapter(galleryAdapter);
			gallery.setOnItemClickListener(galleryAdapter);
			return view;
		}

		public void onClick(View v) {
			// The top part of the row opens the tapped group's own place page.
			ActivityLauncher.openPlacePhoto(PlacePhotosViewerActivity.this, (PhotoGroup) v.getTag());
		}
	}
}
