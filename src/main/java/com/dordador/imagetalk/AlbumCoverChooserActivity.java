/*
 * Lets the user pick one photo of an album, received as the "album_info" extra, to become that
 * album's cover. onCreate starts a worker thread that fetches the first page of photos, wraps each
 * in a CoverItem (marking the one matching the current cover as selected) and posts Runnables to
 * the main-thread handler to toggle the loading and error views and install a PhotoGridAdapter.
 * Later pages are fetched when the endless adapter calls onLoadMore, starting from nextStart as
 * saved from the previous response. Tapping a cell keeps at most one loaded item selected, and the
 * OK click runs SetCoverTask, whose handler messages show progress and, on success, return the
 * updated album as the activity result.
 */
package com.dordador.imagetalk;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordador.util.ImageLoader;
import com.dordador.util.ImageUtils;
import com.dordador.util.FileCache;
import com.dordador.util.NetUtils;
import com.dordador.util.PicLoader;
import com.dordador.util.ToastUtils;
import com.dordador.util.UrlBuilder;
import com.dordador.util.UserPrefs;
import com.dordador.imagetalk.model.Album;
import com.dordador.imagetalk.model.Identifiable;
import com.dordador.imagetalk.model.Photo3;
import com.dordador.imagetalk.view.EndlessAdapter;
import com.dordador.imagetalk.view.PhotoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * photosById, selectedItem, nextStart and loadingFirstPage are written from worker threads and
 * read on the main thread, while every view change is posted to the main thread through handler.
 */
public class AlbumCoverChooserActivity extends NetworkBaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Page size sent as the "count" parameter for both the first page and each later page.
     */
    private static final int GET_PHOTOS_LIMIT = 20;

    /**
     * Message codes handled by handler; MSG_LOAD_FAILED is sent only by LoadMorePhotosTask, the
     * other three only by SetCoverTask.
     */
    private static final int MSG_LOAD_FAILED = 0;
    private static final int MSG_SET_COVER_START = 1;
    private static final int MSG_SET_COVER_SUCCEED = 2;
    private static final int MSG_SET_COVER_FAILED = 3;

    private GridView photoGrid;
    private PhotoGridAdapter adapter;
    private PicLoader picLoader;
    private ImageLoader picCache;

    /**
     * Keyed by photo id across all pages; a non-null return from put means the id was already
     * seen, so the item is not appended again. For example, if page two repeats id "p7", the map
     * then holds the new item but the adapter keeps only the page-one item.
     */
    private HashMap<String, CoverItem> photosById = new HashMap<String, CoverItem>();
    /**
     * True while LoadFirstPageTask runs; onCreate checks it before starting another first-page
     * load.
     */
    private boolean loadingFirstPage = false;
    /**
     * Offset for the next page, taken from paging.next.start of the latest response and reset to 0
     * when the first page is loaded.
     */
    private int nextStart;

    private View loadingView;
    private View networkErrorView;
    private TextView okButton;
    private ProgressDialog progressDialog;

    /**
     * The one item currently chosen, or null; preset to the first loaded item that matches
     * coverId.
     */
    private CoverItem selectedItem = null;
    private Album album;
    private int totalCount;
    /**
     * Compared against both a photo's id and its images.normal.id, because the album's cover id
     * may name either one.
     */
    private String coverId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no album extra, coverId stays null and no item is preselected.
        album = getIntent().getParcelableExtra("album_info");
        if (album != null) {
            coverId = album.coverPhotoId;
        }
        picLoader = new PicLoader(this);
        picCache = new ImageLoader();
        this.setContentView(R.layout.album_cover_chooser);

        photoGrid = (GridView) findViewById(R.id.album_cover_chooser_grid);
        loadingView = findViewById(R.id.album_cover_chooser_loading_layout);
        // Both views stay hidden until the first-page task posts ShowLoadingRunnable or
        // ShowNetworkErrorRunnable.
        loadingView.setVisibility(View.GONE);
        networkErrorView = findViewById(R.id.album_cover_chooser_network_err_hint);
        networkErrorView.setVisibility(View.GONE);
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        okButton = (TextView)findViewById(R.id.album_cover_chooser_ok);
        photoGrid.setOnItemClickListener(this);
        if (!loadingFirstPage) {
            String userId = UserPrefs.getUserId(this);
            // Without a stored user id no request is made and the grid stays empty.
            if (!TextUtils.isEmpty(userId)) {
                new Thread(new LoadFirstPageTask(userId, album)).start();
            }
        }
    }

    /**
     * Fetches offset 0 of the album's photos on a worker thread and hands the resulting items, the
     * more-pages flag and the total count to ShowFirstPageRunnable.
     */
    private final class LoadFirstPageTask implements Runnable {
        private String userId;
        private Album album;

        public LoadFirstPageTask(String userId, Album album) {
            this.userId = userId;
            this.album = album;
        }

        @Override
        public final void run() {
            // Reset before the request so this load starts from offset 0 and duplicate detection
            // starts from an empty map.
            nextStart = 0;
            photosById.clear();
            boolean hasMore = false;
            ArrayList<CoverItem> rtn = new ArrayList<CoverItem>();
            try {
                loadingFirstPage = true;
                if (handler != null) {
                    handler.post(new ShowLoadingRunnable());
                }
                String oathToken = ImageUtils.getOauthToken(AlbumCoverChooserActivity.this);
                // Path segments are user id, "albums", album id and "photos", with start=0 and
                // count=20 as query values.
                String listPhotos = new UrlBuilder().append(userId).append("albums")
                .append(album.id).append("photos").append("start", "0")
                .append("count", String.valueOf(GET_PHOTOS_LIMIT)).toString();
                JSONObject toSetPicUrl = NetUtils.getJson(AlbumCoverChooserActivity.this,
                        listPhotos, oathToken);
                // A null response leaves rtn empty and hasMore false, so an empty grid is still
                // installed below.
                if (toSetPicUrl != null) {
                	FileCache.setPhoto(userId, toSetPicUrl);//加入缓存
                    JSONArray data = toSetPicUrl.optJSONArray("data");
                    boolean hasPaging = toSetPicUrl.has("paging");
                    // optInt yields 0 when the response has no "count".
                    totalCount = toSetPicUrl.optInt("count");
                    if (data != null) {
                        int length = data.length();
                        for (int i = 0; i < length; i++) {
                            Photo3 currentPhoto = Photo3.fromJson(data.optJSONObject(i));
                            if (currentPhoto != null) {
                                CoverItem currentItem = null;
                                // Example: with coverId "n42", a photo whose id is "p9" but whose
                                // images.normal.id is "n42" is still marked selected.
                                if (!TextUtils.isEmpty(coverId)) {
                                    if (coverId.equals(currentPhoto.id)
                                            || (currentPhoto.images != null && currentPhoto.images.normal != null
                                            && coverId.equals(currentPhoto.images.normal.id))
                                            ) {
                                        currentItem = new CoverItem(currentPhoto, true);
                                        // Only the first matching item becomes selectedItem; a
                                        // later match is drawn checked but is not the chosen one.
                                        if (selectedItem == null) {
                                            selectedItem = currentItem;
                                        }
                                    } else {
                                        currentItem = new CoverItem(currentPhoto, false);
                                    }
                                } else {
                                    currentItem = new CoverItem(currentPhoto, false);
                                }
                                if (photosById.put(currentPhoto.id, currentItem) == null) {
                                    rtn.add(currentItem);
                                }
                            }
                        }
                    }
                    // More pages exist only when paging.next is an object; its missing "start"
                    // would read as 0.
                    if (hasPaging) {
                        JSONObject paging = toSetPicUrl.optJSONObject("paging");
                        if (paging != null) {
                            JSONObject next = paging.optJSONObject("next");
                            if (next != null) {
                                hasMore = true;
                                nextStart = next.optInt("start");
                            }
                        }
                    }
                }
                // Posted only on the normal path; a NetworkException skips it and shows the error
                // view instead.
                handler.post(new ShowFirstPageRunnable(rtn, hasMore, totalCount));
            } catch (NetUtils.NetworkException e) {
                if (handler != null) {
                    handler.post(new ShowNetworkErrorRunnable());
                }
            } finally {
                // Runs after both success and failure, so the loading view is always hidden and a
                // later first-page load is not blocked.
                loadingFirstPage = false;
                if (handler != null) {
                    handler.post(new HideLoadingRunnable());
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The picture loaders run only while the activity is visible and are stopped again in
        // onStop.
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
     * Handles the OK view: nothing chosen shows a toast, choosing the current cover just closes,
     * anything else starts SetCoverTask.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.album_cover_chooser_ok:
                if (selectedItem == null) {
                    ToastUtils.showShort(this, getString(R.string.please_chooser_a_photo_to_set_cover));
                    break;
                }
                // Closing here sets no result, so the caller receives Android's default
                // RESULT_CANCELED.
                if (selectedItem.photo.id.equals(coverId)) {
                    finish();
                    break;
                }
                // Covers the case where the album stores the normal-size image id rather than the
                // photo id as its cover.
                if (selectedItem.photo.images != null
                        && selectedItem.photo.images.normal != null
                        && selectedItem.photo.images.normal.id.equals(coverId)) {
                    finish();
                    break;
                }

                Photo3 photo = selectedItem.photo;
                Album album = this.album;
                if (photo != null && album != null) {
                    new Thread(new SetCoverTask(photo, album)).start();
                }
                break;

        }
    }

    /**
     * Sends the chosen photo id to the album's "cover" endpoint with a PUT and, on an "updated"
     * status, copies that photo's picture data into the activity's album before signalling
     * success.
     */
    private final class SetCoverTask implements Runnable {
        private Photo3 photo;
        private Album album;

        public SetCoverTask(Photo3 photo, Album album) {
            this.photo = photo;
            this.album = album;
        }

        @Override
        public final void run() {
            try {
                String userId = UserPrefs.getUserId(AlbumCoverChooserActivity.this);
                String oauthToken = UserPrefs.getOauthToken(AlbumCoverChooserActivity.this);
                // Returns without any message, so no progress dialog appears and the screen stays
                // as it was.
                if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(oauthToken)) {
                    return;
                }
                if (photo == null || album == null) {
                    return;
                }
                // Sent before the request so the progress dialog is showing while the PUT is in
                // flight.
                handler.sendEmptyMessage(MSG_SET_COVER_START);
                String url = new UrlBuilder().append(userId).append("albums").append(album.id)
                        .append("cover").toString();
                ArrayList<BasicNameValuePair> body = new ArrayList<BasicNameValuePair>();
                body.add(new BasicNameValuePair("photo_id", photo.id));
                JSONObject resp = NetUtils.putJson(AlbumCoverChooserActivity.this, url, oauthToken, body);
                if (resp != null) {
                    String status = resp.optString("status");
                    // Any other status, a null response or a NetworkException all lead to
                    // MSG_SET_COVER_FAILED.
                    if ("updated".equals(status)) {
                        // Prefers the normal-size image, matching how coverId is compared when
                        // items are built, so reopening the chooser preselects this photo.
                        if (photo.images != null && photo.images.normal != null) {
                            AlbumCoverChooserActivity.this.album.coverPhotoId =
                                photo.images.normal.id;
                            AlbumCoverChooserActivity.this.album.picture =
                                photo.images.normal.picture;
                            AlbumCoverChooserActivity.this.album.setFullPath(photo.images.normal.fullpath);
                        } else {
                            AlbumCoverChooserActivity.this.album.picture = photo.getPicture();
                            AlbumCoverChooserActivity.this.album.setFullPath(photo.getFullPath());
                            AlbumCoverChooserActivity.this.album.coverPhotoId = photo.id;
                        }
                        // Sent only after the album fields are updated, because the success case
                        // returns that album object to the caller.
                        handler.sendEmptyMessage(MSG_SET_COVER_SUCCEED);
                    } else {
                        handler.sendEmptyMessage(MSG_SET_COVER_FAILED);
                    }
                } else {
                    handler.sendEmptyMessage(MSG_SET_COVER_FAILED);
                }
            } catch (NetUtils.NetworkException e) {
                handler.sendEmptyMessage(MSG_SET_COVER_FAILED);
            }
        }
    }

    /**
     * Toggles the tapped item; selecting one clears every other loaded item with a different photo
     * id, and deselecting leaves nothing chosen.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == photoGrid) {
            CoverItem cItem = adapter.getItemAt(position);
            if (cItem != null && cItem.photo != null) {
                if (adapter == null) {
                    return;
                }
                // Example: tapping the checked item sets it false and selectedItem null; tapping
                // an unchecked one sets it true and unchecks the rest.
                cItem.selected = !cItem.selected;
                if (!cItem.selected) {
                    selectedItem = null;
                } else {
                    selectedItem = cItem;
                    // Walks every adapter position, so items loaded from later pages are cleared
                    // as well.
                    for (int i = 0; i < adapter.getCount(); i++) {
                        CoverItem item = adapter.getItemAt(i);
                        if (item != null) {
                            if (!item.photo.id.equals(selectedItem.photo.id)) {
                                item.selected = false;
                            }
                        }
                    }
                }
                // Redraws the grid so each cell's checked icon follows the new flags.
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Built when the activity is constructed on the main thread, so the no-argument Handler binds
     * to the main Looper and all messages and posted Runnables run there.
     */
    private Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            final AlbumCoverChooserActivity activity = AlbumCoverChooserActivity.this;
            switch (msg.what) {
                case MSG_LOAD_FAILED:
                    ToastUtils.showShort(AlbumCoverChooserActivity.this,
                            AlbumCoverChooserActivity.this.getString(R.string.network_connection_occured_error));
                    break;
                case MSG_SET_COVER_START:
                    // The title and message are set on each start, since the same dialog object is
                    // reused for every attempt.
                    progressDialog.setTitle(R.string.my_album_viewer_set_album_cover);
                    progressDialog.setMessage(AlbumCoverChooserActivity.this.getString(R.string.my_album_viewer_setting_album_cover));
                    progressDialog.show();
                    break;
                // Dismisses the dialog, returns the updated album under "album_info" with
                // RESULT_OK and closes the screen.
                case MSG_SET_COVER_SUCCEED:
                    progressDialog.setMessage(getString(R.string.my_album_viewer_set_album_cover_succeed));
                    progressDialog.dismiss();
                    ToastUtils.showShort(activity, getString(R.string.my_album_viewer_set_album_cover_succeed));

                    Intent intent = new Intent();
                    intent.putExtra("album_info", activity.album);

                    activity.setResult(RESULT_OK, intent);
                    activity.finish();
                    break;
                // The screen stays open after a failure, so the user can press OK again to retry.
                case MSG_SET_COVER_FAILED:
                    progressDialog.setMessage(getString(R.string.my_album_viewer_set_album_cover_failed));
                    progressDialog.dismiss();
                    ToastUtils.showShort(activity, getString(R.string.my_album_viewer_set_album_cover_failed));
                    break;
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Posted when the first-page load begins; also hides any earlier network error.
     */
    private final class ShowLoadingRunnable implements Runnable {
        @Override
        public final void run() {
            loadingView.setVisibility(View.VISIBLE);
            networkErrorView.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the grid as well; ShowFirstPageRunnable makes it visible again.
     */
    private final class ShowNetworkErrorRunnable implements Runnable {
        @Override
        public final void run() {
            loadingView.setVisibility(View.GONE);
            networkErrorView.setVisibility(View.VISIBLE);
            photoGrid.setVisibility(View.GONE);
        }
    }

    /**
     * Posted from the first-page task's finally block, after either the page or the error view is
     * posted.
     */
    private final class HideLoadingRunnable implements Runnable {
        @Override
        public final void run() {
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the grid's adapter with a new one holding only the first page's items; the total is
     * held here but not read.
     */
    private final class ShowFirstPageRunnable implements Runnable {
        private ArrayList<CoverItem> items;
        private boolean hasMore;
        private int total;

        public ShowFirstPageRunnable(ArrayList<CoverItem> items, boolean hasMore, int total) {
            this.items = items;
            this.hasMore = hasMore;
            this.total = total;
        }

        @Override
        public final void run() {
            networkErrorView.setVisibility(View.GONE);
            photoGrid.setVisibility(View.VISIBLE);
            if (items != null) {
                adapter = new PhotoGridAdapter(AlbumCoverChooserActivity.this, items);
                // The new adapter starts without a pending row, and its more flag decides whether
                // it will ask for further pages.
                adapter.removePendingView();
                adapter.setHasMoreItems(hasMore);
                photoGrid.setAdapter(adapter);
            }
        }
    }

    /**
     * Adds a later page's items to the current adapter on the main thread; does nothing if no
     * adapter has been installed yet.
     */
    private final class AppendItemsRunnable implements Runnable {
        private ArrayList<CoverItem> items;
        private boolean hasMore;

        public AppendItemsRunnable(ArrayList<CoverItem> items, boolean hasMore) {
            this.items = items;
            this.hasMore = hasMore;
        }

        @Override
        public final void run() {
            if (adapter != null && items != null) {
                for (int i = 0; i < items.size(); i++) {
                    adapter.addItem(items.get(i));
                }
                // The more flag is set before the pending row is removed so the redraw reflects
                // whether another page may be requested.
                adapter.setHasMoreItems(hasMore);
                adapter.removePendingView();
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Fetches one later page on a worker thread; its own handler field is the one passed in, which
     * onLoadMore sets to the activity's handler.
     */
    private final class LoadMorePhotosTask implements Runnable {
        private String requestUrl;
        private Handler handler;
        private String baseUrl;
        private Album album;

        public LoadMorePhotosTask(String baseUrl, int nextStart, Handler handler, Album album) {
            this.baseUrl = baseUrl;
            this.album = album;
            // The URL is fixed at construction, so it uses the nextStart value current when
            // onLoadMore ran.
            this.requestUrl = new UrlBuilder().append(baseUrl).append("albums").append(album.id)
                    .append("photos").append("start", String.valueOf(nextStart))
                    .append("count", String.valueOf(GET_PHOTOS_LIMIT)).toString();
            this.handler = handler;
        }

        @Override
        public final void run() {
            // stays false on unexpected errors; a network failure keeps paging enabled
            boolean hasMore = false;
            ArrayList<CoverItem> items = new ArrayList<CoverItem>();
            try{
                String oauthToken = ImageUtils.getOauthToken(AlbumCoverChooserActivity.this);
                final JSONObject resp = NetUtils.getJson(AlbumCoverChooserActivity.this,
                        requestUrl, oauthToken);

                // A null response adds nothing and, with hasMore still false, ends paging.
                if (resp != null) {
                    boolean hasPaging = resp.has("paging");
                    JSONArray data = resp.optJSONArray("data");
                    if (data != null) {
                        int count = data.length();
                        for (int i = 0; i < count; i++) {
                            Photo3 photo = Photo3.fromJson(data.optJSONObject(i));
                            if (photo != null) {
                                CoverItem item = null;
                                if (!TextUtils.isEmpty(coverId)) {
                                    if (coverId.equals(photo.id)
                                            || (photo.images != null && photo.images.normal != null
                                            && coverId.equals(photo.images.normal.id))
                                            ) {
                                        item = new CoverItem(photo, true);
                                        if (selectedItem == null) {
                                            selectedItem = item;
                                        }
                                    } else {
                                        item = new CoverItem(photo, false);
                                    }
                                } else {
                                    item = new CoverItem(photo, false);
                                }
                                if (photosById.put(photo.id, item) == null) {
                                    items.add(item);
                                }
                            }
                        }
                    }
                    // More pages are allowed only when this response carries paging.next;
                    // nextStart then moves to its "start".
                    hasMore = false;
                    if (hasPaging) {
                        JSONObject paging = resp.optJSONObject("paging");
                        if (paging != null) {
                            JSONObject next = paging.optJSONObject("next");
                            if (next != null) {
                                hasMore = true;
                                nextStart = next.optInt("start");
                            }
                        }
                    }
                }
            } catch (NetUtils.NetworkException e) {
                // Shows the connection-error toast; paging stays enabled so the adapter can ask
                // again.
                if (handler != null) {
                    handler.sendEmptyMessage(MSG_LOAD_FAILED);
                }
                hasMore = true;
            } finally {
                // Always posts the append, even with no items, so the adapter's pending row is
                // removed after every attempt.
                if (handler != null) {
                    handler.post(new AppendItemsRunnable(items, hasMore));
                }
            }
        }
    }

    /**
     * Pairs a photo with its checked state; the flag is changed in place by the first-page task,
     * the later-page task and onItemClick.
     */
    private final class CoverItem extends Identifiable {
        public Photo3 photo;
        public boolean selected;

        public CoverItem(Photo3 photo, boolean selected) {
            this.photo = photo;
            this.selected = selected;
        }

        @Override
        public final String getDisplayId() {
            // An item without a photo reports an empty display id.
            return photo != null ? photo.id : "";
        }
    }

    /**
     * Grid adapter that draws each photo with its checked icon and asks for the next page through
     * onLoadMore.
     */
    private final class PhotoGridAdapter extends EndlessAdapter<CoverItem> {

        public PhotoGridAdapter(Context context, List<CoverItem> items) {
            super(context, items);
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            // When the base class supplies a view for this position, it is returned unchanged and
            // no photo binding happens.
            View v = super.getView(position, convertView, parent);
            if (v != null) {
                convertView = v;
            } else {
                if (convertView == null) {
                    // A recycled cell is reused; a new one is inflated only when none is given.
                    convertView = AlbumCoverChooserActivity.this.getLayoutInflater().inflate(
                            R.layout.album_cover_chooser_grid_item, null);
                }
                CoverItem cItem = getItemAt(position);
                if (cItem != null && cItem.photo != null) {
                    PhotoView pv = (PhotoView) convertView.findViewById
                            (R.id.album_cover_chooser_grid_item_photo);
                    if (cItem != null && cItem.photo != null) {
                        // Draws the normal-size image when present, otherwise the photo itself,
                        // the same preference used when choosing the cover data.
                        if (cItem.photo.images != null && cItem.photo.images.normal != null) {
                            pv.setPicItem(picLoader, picCache, cItem.photo.images.normal);
                        } else {
                            pv.setPicItem(picLoader, picCache, cItem.photo);
                        }
                    }
                    ImageView checkedIcon = (ImageView) convertView.findViewById
                            (R.id.album_cover_chooser_grid_item_checked);
                    // The icon is set in both branches so a recycled cell never keeps the previous
                    // item's state.
                    if (cItem.selected) {
                        checkedIcon.setImageResource(R.drawable.icon_checked);
                    } else {
                        checkedIcon.setImageResource(R.drawable.icon_unchecked);
                    }
                }
            }
            return convertView;
        }

        /**
         * Starts a worker thread for the page at the current nextStart, using the stored user id
         * as the first path segment.
         */
        @Override
        protected final void onLoadMore() {
            String userId = UserPrefs.getUserId(getContext());
            new Thread(new LoadMorePhotosTask(userId, nextStart, handler,
                    AlbumCoverChooserActivity.this.album)).start();
        }
    }
}
