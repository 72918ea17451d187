/*
 * Lists the current user's queued photo uploads and mirrors their state while they upload. onStart
 * registers this activity's handler with PhotoUploadManager, loads the user's rows from the
 * PhotoPostQueue provider, sorts them by creation order and binds them to PhotoQueueAdapter.
 * onStop unregisters the handler and stops both image loaders. The handler receives progress,
 * success and failure messages keyed by md5, updates the matching in-memory item's status and
 * redraws the list. A context menu removes items through a delete service, retry starts a post
 * service, and tapping a posted item opens its photo details. Status values: 1 uploading, 2
 * waiting, 3 failed, 4 posted.
 */
package com.dordador.imagetalk;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dordador.imagetalk.model.Photo2;
import com.dordador.imagetalk.model.PhotoPostItem;
import com.dordador.imagetalk.model.UserBrief;
import com.dordador.imagetalk.providers.ImageTalkContract.PhotoPostQueue;
import com.dordador.imagetalk.view.PhotoView;
import com.dordador.imagetalk.view.XProgressBar;
import com.dordador.util.ActivityLauncher;
import com.dordador.util.ImageLoader;
import com.dordador.util.ImageUtils;
import com.dordador.util.Logger;
import com.dordador.util.PhotoUploadManager;
import com.dordador.util.PicLoader;
import com.dordador.util.UserPrefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PostPhotoQueueAcitvity extends NetworkBaseActivity implements
        AdapterView.OnItemClickListener {
    private ListView listView;
    /**
     * Both loaders are handed to each PhotoView in getView and are started in onStart and stopped
     * in onStop.
     */
    private PicLoader imageCache;
    private ImageLoader picLoader;
    private ContentResolver contentResolver;
    /**
     * Null until onStart finds a user id; the handler and RefreshAdapterTask check for that.
     */
    private PhotoQueueAdapter queueAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The soft keyboard stays hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        imageCache = new PicLoader(this);
        picLoader = new ImageLoader();
        contentResolver = getContentResolver();
        setContentView(R.layout.post_photo_queue);
        listView = (ListView) findViewById(R.id.post_photo_queue_list);
        // A long press on a row opens the menu built in onCreateContextMenu.
        this.registerForContextMenu(listView);

        listView.setOnItemClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The handler is registered before the rows load. A message that arrives while
        // queueAdapter is still null is dropped by the handler's null check.
        PhotoUploadManager.setHandler(handler);
        imageCache.start();
        picLoader.start();

        // With no stored user id nothing is queried, and any adapter from an earlier start is
        // kept.
        String userId = UserPrefs.getUserId(this);
        if (!TextUtils.isEmpty(userId)) {
            ArrayList<PhotoPostItem> queue = new ArrayList<PhotoPostItem>();
            Cursor cursor = null;
            try {
                // Only rows whose user_id equals the stored id are read.
                String selection = "user_id = " + userId;
                cursor = contentResolver.query(PhotoPostQueue.CONTENT_URI, null,
                        selection, null, null);
                while (cursor.moveToNext()) {
                    PhotoPostItem item = ImageUtils.readPhotoRecord(cursor);
                    queue.add(item);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // Rows are sorted with the CREATED_ORDER comparator before display.
            Collections.sort(queue, PhotoPostItem.CREATED_ORDER);

            // A fresh adapter is built on every start, so the list reflects the provider's rows
            // after returning to this screen.
            queueAdapter = new PhotoQueueAdapter(this, queue);
            listView.setAdapter(queueAdapter);
        }
    }

    @Override
    protected void onStop() {
        // Unregistered while stopped, so the manager no longer delivers updates to this activity.
        PhotoUploadManager.setHandler((Handler) null);
        imageCache.stop();
        picLoader.stop();
        super.onStop();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info;
        try {
            // If the menu info is not an adapter info, no menu entries are added.
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (Exception e) {
            return;
        }

        // Ignore header views
        int position = info.position - listView.getHeaderViewsCount();
        PhotoPostItem item = queueAdapter.getItem(position);
        // Delete is offered for every status except 1, so an item still uploading cannot be
        // removed here.
        if (item.status != 1) {
            menu.add(0, 0, 0, getString(R.string.delete));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (Exception e) {
            return false;
        }

        // Ignore header view
        int position = info.position - listView.getHeaderViewsCount();
        PhotoPostItem photoItem = queueAdapter.getItem(position);
        switch (item.getItemId()) {
        // Id 0 is the only entry added, the delete item.
        case 0: {
            // The row leaves the list at once; the delete service is then given the item to remove
            // the queued post.
            queueAdapter.remove(photoItem);
            queueAdapter.notifyDataSetChanged();

            // Let the service delete the queued post
            Intent intent = new Intent("com.dordador.imagetalk.DeletePostPhotoService");
            intent.putExtra("photo_post_request", photoItem);
            startService(intent);
        }
            return true;
        }
        return false;
    }

    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.post_photo_queue_list_item_retry:
            // The tag is the item bound to this row in getView.
            PhotoPostItem item = (PhotoPostItem) view.getTag();
            retryPost(item);
            return;
        }
    }

    private void retryPost(final PhotoPostItem item) {
        if (item != null) {
            // The post service is started, then the item is marked waiting (2) both in memory and
            // in the provider row matched by md5. The redraw is posted to the handler rather than
            // done inline.
            Intent intent = new Intent("com.dordador.imagetalk.PostPhotoService");
            intent.putExtra("photo_post_request", item);
            startService(intent);
            // Mark as waiting
            item.status = 2;
            ContentValues values = new ContentValues();
            values.put("post_status", 2);
            PhotoPostQueue.updateByMd5(contentResolver, item.md5, values);
            handler.post(new RefreshAdapterTask());
        }
    }

    private final class RefreshAdapterTask implements Runnable {
        @Override
        public final void run() {
            if (queueAdapter != null) {
                queueAdapter.notifyDataSetChanged();
            }
        }
    }

    private final class PhotoQueueAdapter extends ArrayAdapter<PhotoPostItem> {

        public PhotoQueueAdapter(final Context context,
                final List<PhotoPostItem> items) {
            // Resource id 0 is never used for inflation, because getView inflates its own row
            // layout.
            super(context, 0, items);
        }

        @Override
        public final View getView(final int position, final View convertView,
                final ViewGroup parent) {
            View view = convertView;
            // Recycled rows are reused. Every text field is rewritten on each bind, with empty
            // strings when missing, so old values do not carry over.
            if (view == null) {
                view = getLayoutInflater().inflate(
                        R.layout.post_photo_queue_list_item, null);
            }

            // Photo
            PhotoPostItem data = this.getItem(position);
            PhotoView photoView = (PhotoView) view
                    .findViewById(R.id.post_photo_queue_list_item_photo);
            photoView.setPicItem(imageCache, picLoader, data);

            // Photo Name
            TextView name = (TextView) view
                    .findViewById(R.id.post_photo_queue_list_item_name);
            if (!TextUtils.isEmpty(data.name)) {
                name.setText(data.name);
            } else {
                name.setText("");
            }

            // Location name
            TextView placeName = (TextView) view
                    .findViewById(R.id.post_photo_queue_list_item_poi);
            if (!TextUtils.isEmpty(data.placeName)) {
                placeName.setText(data.placeName);
            } else {
                placeName.setText("");
            }

            // Album name
            TextView albumName = (TextView) view
                    .findViewById(R.id.post_photo_queue_list_item_album);
            if (!TextUtils.isEmpty(data.album)) {
                albumName.setText(data.album);
            } else {
                albumName.setText(R.string.default_album);
            }

            // The retry button carries the item so onClick can find it.
            view.findViewById(R.id.post_photo_queue_list_item_retry).setTag(
                    data);

            View progressLayout = view
                    .findViewById(R.id.post_photo_queue_list_item_progress_layout);
            View retryLayout = view
                    .findViewById(R.id.post_photo_queue_list_item_retry_layout);
            View post_succeed = view
                    .findViewById(R.id.post_photo_queue_list_item_post_succeed);
            View waiting = view
                    .findViewById(R.id.post_photo_queue_list_item_post_waiting);
            // Each known status shows exactly one of the four indicators. Any other status leaves
            // the visibility as it was in the recycled view.
            switch (data.status) {
            case 1: // Uploading
                int progress;
                waiting.setVisibility(View.GONE);
                progressLayout.setVisibility(View.VISIBLE);
                post_succeed.setVisibility(View.GONE);
                retryLayout.setVisibility(View.GONE);
                XProgressBar progressBar = (XProgressBar) progressLayout
                        .findViewById(R.id.post_photo_queue_list_item_progress);
                TextView progressText = (TextView) progressLayout
                        .findViewById(R.id.post_photo_queue_list_item_progress_text);
                progress = data.progress;
                // Negative progress is clamped, so -1 shows as 0% with an empty bar.
                if (progress < 0) {
                    progress = 0;
                }
                progressBar.setProgress(progress);
                progressText.setText(progress + "%");
                break;
            case 2: // Waiting
                waiting.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);
                post_succeed.setVisibility(View.GONE);
                retryLayout.setVisibility(View.GONE);
                break;
            case 3: // Failed
                waiting.setVisibility(View.GONE);
                progressLayout.setVisibility(View.GONE);
                post_succeed.setVisibility(View.GONE);
                retryLayout.setVisibility(View.VISIBLE);
                break;
            case 4: // Posted
                waiting.setVisibility(View.GONE);
                progressLayout.setVisibility(View.GONE);
                post_succeed.setVisibility(View.VISIBLE);
                retryLayout.setVisibility(View.GONE);
                break;
            default:
                break;
            }

            return view;
        }
    }

    /**
     * Runs on the main thread. msg.obj is the item's md5 and arg1 is a progress percentage. Each
     * case updates the first item whose md5 matches, then redraws the list even when nothing
     * matched.
     */
    private Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {

            switch (msg.what) {
            case 462438255: { // Upload progress
                if (queueAdapter != null) {
                    int progress = msg.arg1;
                    String md5 = (String) msg.obj;
                    for (int i = 0; i < queueAdapter.getCount(); i++) {
                        PhotoPostItem item = queueAdapter.getItem(i);
                        if (item != null && !TextUtils.isEmpty(item.md5)
                                && item.md5.equals(md5)) {
                            // A progress message also sets status 1, so a waiting item switches to
                            // the progress bar.
                            item.status = 1;
                            item.progress = progress;
                            Logger.logVerbose("ID: " + item.md5 + ", Progress: "
                                    + progress);
                            break;
                        }
                    }
                    queueAdapter.notifyDataSetChanged();
                }
                break;
            }
            case 552834264: { // Upload succeeded
                if (queueAdapter != null) {
                    String md5 = (String) msg.obj;
                    for (int i = 0; i < queueAdapter.getCount(); i++) {
                        PhotoPostItem item = queueAdapter.getItem(i);
                        if (item != null && !TextUtils.isEmpty(item.md5)
                                && item.md5.equals(md5)) {
                            item.status = 4;
                            Logger.logVerbose("ID: " + item.md5 + ", Succeed!");
                            break;
                        }
                    }
                    queueAdapter.notifyDataSetChanged();
                }
                break;
            }
            case 90396009: { // Upload failed
                if (queueAdapter != null) {
                    String md5 = (String) msg.obj;

                    for (int i = 0; i < queueAdapter.getCount(); i++) {
                        PhotoPostItem item = queueAdapter.getItem(i);
                        if (item != null && !TextUtils.isEmpty(item.md5)
                                && item.md5.equals(md5)) {
                            item.status = 3;
                            Logger.logVerbose("ID: " + item.md5 + ", Failed!");
                            break;
                        }
                    }

                    queueAdapter.notifyDataSetChanged();
                }
                break;
            }
            default:
                break;
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        if (parent == this.listView) {
            PhotoPostItem item = this.queueAdapter.getItem(position);
            if (item != null) {
                // For a posted item, photo_id and picture are read from the provider row with the
                // same md5. Details open only when those two values and the stored user id and
                // name are all non-empty.
                if (4 == item.status) {
                    Cursor cursor = null;
                    String photo_id = null;
                    String picture = null;
                    try {
                        cursor = PhotoPostQueue.queryByMd5(contentResolver,
                                item.md5);
                        if (ImageUtils.hasFirstRow(cursor)) {
                            photo_id = cursor.getString(cursor
                                    .getColumnIndexOrThrow("photo_id"));
                            picture = cursor.getString(cursor
                                    .getColumnIndexOrThrow("picture"));
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }

                    String userId = UserPrefs.getUserId(this);
                    String userName = UserPrefs.getUserName(this);
                    if (!TextUtils.isEmpty(userName)
                            && !TextUtils.isEmpty(userId)
                            && !TextUtils.isEmpty(photo_id)
                            && !TextUtils.isEmpty(picture)) {
                        Photo2 photo = new Photo2();
                        photo.id = photo_id;
                        photo.picture = picture;
                        photo.name = item.name;
                        // Both timestamps are the queue item's createdAt divided by 1000.
                        photo.createdAt = item.createdAt / 1000;
                        photo.updatedAt = item.createdAt / 1000;
                        photo.fullpath = item.fullPath;
                        photo.author = new UserBrief(userId, userName);

                        ActivityLauncher.openPhotoDetails(this, photo);
                    }
                } else if (3 == item.status) {
                    // Tapping a failed item retries it, just as the retry button does.
                    this.retryPost(item);
                }
            }
        }
    }
}
