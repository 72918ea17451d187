/*
 * Lets the user pick one album from their album list, either to hand it back to the calling
 * activity or to move a set of photos into it, and lets them create a new album from the same
 * screen. On start the list is filled from the file cache if there is one, and a background thread
 * then refreshes it from the network. The background tasks that load, move and create albums never
 * touch views. They report back only through the handler, by posting runnables or sending message
 * codes, so view changes run on the thread that owns the handler. The selection is a single
 * checked AlbumItem held in selectedItem, and toggleSelection keeps it exclusive across the
 * adapter's items.
 */
package com.dordador.imagetalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dordador.imagetalk.model.Album;
import com.dordador.imagetalk.model.AlbumDetail;
import com.dordador.util.FileCache;
import com.dordador.util.ImageUtils;
import com.dordador.util.NetUtils;
import com.dordador.util.ToastUtils;
import com.dordador.util.UrlBuilder;
import com.dordador.util.UserPrefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class AlbumChooserActivity extends NetworkBaseActivity implements
		AdapterView.OnItemClickListener {
	
    /**
     * The comparator holds no state, so this one static instance serves both the cache path and
     * the network path.
     */
    private static final AlbumComparator albumComparator = new AlbumComparator();

    /** The album list UI */
    private ListView listView;
    
    /** The "create new album" item view of the list */
    private View createAlbumItemView;
    
    /**
     * Replaced by a new adapter each time a list is shown, first from cache and then from the
     * network. It stays null until the first list is built, which is why toggleSelection and
     * handler case 200 check it.
     */
    private AlbumListAdapter albumAdapter;
    
    /** The loading layout */
    private View loadingLayout;
    
    /** Network error hint layout */
    private View networkErrorHintView;
	
    /** Whether the application is loading data */
	private boolean loading = false;
	
	/** The selected AlbumItem */
	private AlbumItem selectedItem = null;

	/** Whether moving photos to another album */
	private boolean movingPhotos = false;
	
	/** The moved photos' ids */
	private String[] photoIds = null;
	
	/** The album that the photos to be moved belong to */
	private Album albumInfo = null;
	
	/** The pre-selected album */
	private Album preSelectedAlbum = null;
	
	/** Dialog shown when doing some operations */
	private ProgressDialog progressDialog;
	
    /** Whether creating new album */
    private boolean creatingAlbum = false;
    
    /** The privacy of the album to be created in Create New Album Dialog */
    private String privacy = "public";
    
    /** The privacy options */
    private ArrayAdapter<CharSequence> privacyAdapter = null;
    
	/**
	 * Reads the intent extras first, then builds the views and shows whatever the cache holds
	 * before the network refresh starts.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Get extras passed in by the intent
		movingPhotos = getIntent().getBooleanExtra("move_photos", false);
		// photoIds and albumInfo are only used when move_photos is true. getParcelableExtra
		// returns null when an extra is absent.
		photoIds = getIntent().getStringArrayExtra("photo_ids");
		albumInfo = getIntent().getParcelableExtra("album_info");
		preSelectedAlbum = getIntent().getParcelableExtra("pre_selected_album");
		
        // Privacy options
        String[] privacyOptions = {
                getString(R.string.privacy_public), 
                getString(R.string.privacy_friends)
        };
        privacyAdapter = new ArrayAdapter<CharSequence>(this,
                android.R.layout.simple_spinner_item, privacyOptions);
        privacyAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		setContentView(R.layout.album_chooser);

        // Create new album item view
        createAlbumItemView = getLayoutInflater().inflate(R.layout.album_chooser_list_create_new_album_item, null);

		// Album list UI
		listView = (ListView)findViewById(R.id.album_chooser_list);
        // The footer is added before any adapter is set, because older platform versions require
        // addFooterView to come before setAdapter.
        listView.addFooterView(createAlbumItemView);
		
		// Loading layout
		loadingLayout = findViewById(R.id.album_chooser_loading_layout);
		// The loading and error views start hidden. Only the posted runnables change their
		// visibility after this point.
		loadingLayout.setVisibility(View.GONE);
		
		// Network error hint view
		networkErrorHintView = findViewById(R.id.album_chooser_network_err_hint);
		networkErrorHintView.setVisibility(View.GONE);
		
		// Create a progress dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // Listeners
		listView.setOnItemClickListener(this);
		
		// When the cache produced a list, the refresh runs with hasCache true, so no loading
		// layout or error hint covers the cached list. Without a cache, both the loading layout
		// and the error hint can appear.
		if (loadCachedAlbums()) {
		    loadAlbums(true);
		} else {
		    loadAlbums(false);
		}
	}

    /**
     * Handles clicks by view id for the OK button, the create button in the footer and the refresh
     * button in the error hint.
     */
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.album_chooser_ok:
            // In move mode, OK starts a MovePhotosTask, and the activity finishes only when
            // handler code 2 reports success. Otherwise the chosen album goes back under
            // "album_info" with RESULT_OK.
            if (movingPhotos) {
                if (selectedItem == null) {
                    ToastUtils.showShort(this, getString(R.string.please_choose_album));
                } else {
                    // If the selected item has no album, OK does nothing and shows no toast.
                    if (selectedItem.album != null) {
                        new Thread(new MovePhotosTask(photoIds, albumInfo, selectedItem.album))
                                .start();
                    }
                }

            } else {
                if (selectedItem == null) {
                    ToastUtils.showShort(this, getString(R.string.please_choose_album));
                    return;
                }

                if (selectedItem.album != null) {
                    Intent intent = new Intent();
                    intent.putExtra("album_info", selectedItem.album);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
            break;
            
        case R.id.create_new_album_create:
            showCreateAlbumDialog();
            break;
        // The loading check keeps a second refresh from starting. Passing false lets the loading
        // layout and the error hint show again if this attempt also fails.
        case R.id.network_error_hint_refresh:
            if (!loading) {
                ToastUtils.showShort(this, getString(R.string.trying_to_refresh));
                networkErrorHintView.setVisibility(View.GONE);
                loadAlbums(false);
            }
            break;
        }
	}

    /**
     * Builds the list from the cached JSON for the current user id. It returns true whenever the
     * cache holds a "data" array, even an empty one. For example, a cache of {"data":[]} shows an
     * empty list and returns true, so the network refresh then runs quietly.
     */
    private boolean loadCachedAlbums() {
        JSONObject data = FileCache.getAlbums(UserPrefs.getUserId(this));
        if (data != null && data.has("data")) {
            JSONArray albumArray = data.optJSONArray("data");
            if (albumArray != null) {
                ArrayList<AlbumItem> allAlbums = new ArrayList<AlbumItem>();

                for (int i = 0; i < albumArray.length(); i++) {
                    JSONObject jsonObject = albumArray.optJSONObject(i);
                    Album album = Album.fromJson(jsonObject);

                    // Avatars are not included in the album list
                    if (album != null && !"avatar".equals(album.type)) {
                        allAlbums.add(new AlbumItem(album, false));
                    }
                }

                // Sort the albums
                Collections.sort(allAlbums, albumComparator);

                // The adapter must be assigned before toggleSelection is called below, because
                // toggleSelection returns early while albumAdapter is null.
                albumAdapter = new AlbumListAdapter(this, allAlbums);

                // First, locate the pre-selected album
                int selectedIndex = 0; // default
                // A pre-selected album is matched by id, and an empty id never matches. Without
                // one, the first album of type "default" is chosen. Items are fresh and unchecked
                // here, so toggleSelection checks the match and makes it selectedItem.
                if (preSelectedAlbum != null) {
                    for (int i = 0; i < albumAdapter.getCount(); i++) {
                        AlbumItem item = albumAdapter.getItem(i);
                        if (item != null && !TextUtils.isEmpty(preSelectedAlbum.id)
                                && preSelectedAlbum.id.equals(item.album.id)) {
                            toggleSelection(item);
                            selectedIndex = i;
                            break;
                        }
                    }

                } else {
                    // Locate the default album
                    for (int i = 0; i < albumAdapter.getCount(); i++) {
                        AlbumItem item = albumAdapter.getItem(i);
                        if (item != null && item.album != null) {
                            if ("default".equals(item.album.type)) {
                                toggleSelection(item);
                                selectedIndex = i;
                                break;
                            }
                        }
                    }
                }

                listView.setAdapter(albumAdapter);
                // Puts the checked row at the top of the visible list.
                listView.setSelectionFromTop(selectedIndex, 0);
                return true;
            }
        }

        return false;
    }

    /**
     * Skips the call while a load is in progress. The flag itself is set inside the task's thread.
     */
    private void loadAlbums(boolean hasCache) {
        // Load the albums
        if (!loading) {
            new Thread(new LoadAlbumsTask(hasCache)).start();
        }
    }

	/**
	 * The footer is recognised by identity and handled first, so getItem never receives the
	 * footer's position. Positions equal adapter indices only because the list has no header
	 * views.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (parent == listView) {
            if (view == createAlbumItemView) {
                showCreateAlbumDialog();
            } else {
                AlbumItem albumItem = albumAdapter.getItem(position);
                if (albumItem != null) {
                    toggleSelection(albumItem);
                }
            }
		}
	}
	
	/**
	 * Flips one item's checked flag. If the item becomes checked, it becomes selectedItem and
	 * every other item with a different album id is unchecked; if it becomes unchecked, the
	 * selection is cleared. Example: A is checked and B is tapped, so B becomes checked and
	 * selected and A is unchecked. Tapping B again leaves nothing checked and selectedItem null.
	 */
	private void toggleSelection(AlbumItem albumItem) {
		if (albumItem == null || albumAdapter == null) {
			return;
		}
		
		albumItem.checked = !albumItem.checked;
		if (albumItem.checked) {
			// Current selected album item
			selectedItem = albumItem;
			// Make sure there's only one checked album
			for (int i = 0; i < albumAdapter.getCount(); i++) {
				AlbumItem temp = albumAdapter.getItem(i);
				// Items are compared by album id, not by object identity, so every item needs an
				// album with a non-null id.
				if (temp != null && !albumItem.album.id.equals(temp.album.id)) {
					temp.checked = false;
				}
			}
		} else {
			selectedItem = null;
		}
		
		// Redraws the rows so the check icons follow the new flags.
		albumAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Back first clears the current selection and only leaves the screen when nothing is selected.
	 * So with an album checked, the first press unchecks it and the second press finishes.
	 */
	@Override
	public void onBackPressed() {
		if (selectedItem != null) {
			toggleSelection(selectedItem);
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Runs on a background thread. It posts the photo ids, the source album id and the destination
	 * album id to the user's photos/move endpoint.
	 */
	private class MovePhotosTask implements Runnable {
		/** The moved photos' ids */
		private String[] photoIds;
		/** The album that the photos to be moved belong to */
		private Album fromAlbum;
		/** The destination album */
		private Album toAlbum;
		
		public MovePhotosTask(String[] photoIds, Album fromAlbum, Album toAlbum) {
			this.photoIds = photoIds;
			this.fromAlbum = fromAlbum;
			this.toAlbum = toAlbum;
		}
		
		public void run() {
			Context context = AlbumChooserActivity.this;
			String userId = UserPrefs.getUserId(context);
			String oauthToken = UserPrefs.getOauthToken(context);
			
			// With missing credentials or arguments it returns before sending any message, so no
			// progress dialog appears and nothing is reported.
			if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(oauthToken) || photoIds == null || fromAlbum == null || toAlbum == null) {
				return;
			}
			
			try {

                // Code 1 opens the progress dialog before the network call starts.
                handler.sendEmptyMessage(1);

				String urlString = new UrlBuilder()
					.addSegment(userId)
					.addSegment("photos")
					.addSegment("move")
					.toString();
        		
        		// Join the photo ids with commas
        		StringBuffer photoIdsBuffer = new StringBuffer();
        		// Joins the ids with commas, with no trailing comma. For example, ["a","b","c"]
        		// gives "a,b,c", one id gives just that id, and an empty array gives "".
        		for (int i = 0; i < photoIds.length; i++) {
					photoIdsBuffer.append(photoIds[i]);
					if (i != photoIds.length - 1) { // Not the last
						photoIdsBuffer.append(",");
					}
				}
						
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("photo_ids", photoIdsBuffer.toString()));
				params.add(new BasicNameValuePair("from_album", fromAlbum.id));
				params.add(new BasicNameValuePair("to_album", toAlbum.id));
				JSONObject result = NetUtils.postJson(context, urlString, oauthToken, params);
				
                // Success means a non-null response with no "error" key. Any other response, or a
                // NetworkException, falls through to code 3.
                if (result != null && !result.has("error")) { // Success
                    handler.sendEmptyMessage(2);
                    return;
                }
			} catch (NetUtils.NetworkException e) {
			}
			
			handler.sendEmptyMessage(3);
		}
	}
	
	/**
	 * Downloads the user's albums on a background thread. hasCache decides whether the loading
	 * layout and the error hint are shown.
	 */
	private class LoadAlbumsTask implements Runnable {
        private boolean hasCache;

        public LoadAlbumsTask(boolean hasCache) {
            this.hasCache = hasCache;
        }

        @Override
        public void run() {
            ArrayList<AlbumItem> allAlbums = new ArrayList<AlbumItem>();

            Context context = AlbumChooserActivity.this;
            String userId = UserPrefs.getUserId(context);
            String oauthToken = UserPrefs.getOauthToken(context);

            if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(oauthToken)) {
                // Returns before loading is set, so missing credentials produce no feedback on
                // screen.
                return;
            }

            String urlString = new UrlBuilder().addSegment(userId).addSegment("albums").toString();

            try {
                // From here on, the finally block always clears the flag and hides the loading
                // layout, whichever way the method exits.
                loading = true;

                // Show a loading indicator to indicate the refreshing progress
                if (!hasCache) {
                    handler.post(new ShowLoadingRunnable());
                }

                // Download albums
                JSONObject jsonObject = NetUtils.getJson(context, urlString, oauthToken);
                // The response needs a "data" key. It is written to the cache before parsing, so
                // the next launch starts from this response.
                if (jsonObject != null && jsonObject.has("data")) {

                    // Save data to cache
                    FileCache.setAlbums(userId, jsonObject);

                    JSONArray albumArray = jsonObject.optJSONArray("data");
                    if (albumArray != null) {
                        for (int i = 0; i < albumArray.length(); i++) {
                            JSONObject json = albumArray.optJSONObject(i);
                            Album album = Album.fromJson(json);

                            // Avatars are not included in the album list
                            if (album != null && !"avatar".equals(album.type)) {
                                allAlbums.add(new AlbumItem(album, false));
                            }
                        }
                    }

                    // Sort the albums
                    Collections.sort(allAlbums, albumComparator);

                    // Show albums to UI
                    handler.post(new ShowAlbumsRunnable(allAlbums));

                } else {
                    // With a cache, a bad response is silent and the cached list stays on screen.
                    if (!hasCache) {
                        handler.post(new ShowNetworkErrorRunnable());
                    }
                }
            } catch (NetUtils.NetworkException e) {
                // The code 0 toast is sent on a NetworkException whether or not a cache exists.
                handler.sendEmptyMessage(0);
                if (!hasCache) {
                    handler.post(new ShowNetworkErrorRunnable());
                }
            } finally {
                loading = false;
                handler.post(new HideLoadingRunnable());
            }
        }
	}
	
    /**
     * Creates an album on the server on a background thread and sends the result to the handler.
     */
    private class CreateAlbumTask implements Runnable {

        private String albumName;

        private String albumDescription;

        private String albumPrivacy;

        public CreateAlbumTask(String name, String privacy) {
            albumName = name;
            // The description is always null here, so the "description" parameter is never sent.
            albumDescription = null;
            albumPrivacy = privacy;
        }

        @Override
        public void run() {
            Context context = AlbumChooserActivity.this;
            String userId = UserPrefs.getUserId(context);
            String oauthToken = UserPrefs.getOauthToken(context);

            if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(oauthToken)) {
                return;
            }

            String urlString = new UrlBuilder().addSegment(userId).addSegment("albums").toString();

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("name", albumName));

            if (!TextUtils.isEmpty(albumDescription)) {
                params.add(new BasicNameValuePair("description", albumDescription));
            }

            // An empty or null privacy falls back to "public".
            if (TextUtils.isEmpty(albumPrivacy)) {
                albumPrivacy = "public";
            }
            params.add(new BasicNameValuePair("privacy", albumPrivacy));

            try {
                // This flag stops the dialog from starting a second create while one is running.
                // The finally block clears it on every exit.
                creatingAlbum = true;

                // Code 100 opens the progress dialog while the request runs.
                handler.sendEmptyMessage(100);

                // Add the new album
                JSONObject jsonObject = NetUtils.postJson(context, urlString, oauthToken, params);

                // The response data is the newly added album info
                if (jsonObject != null && jsonObject.has("id")) {

                    // Send new album info to UI
                    AlbumDetail newAlbum = new AlbumDetail(jsonObject.optString("id"), albumName,
                            albumDescription, "public");
                    // Message.obtain takes a pooled message that already targets this handler.
                    Message message = Message.obtain(handler);
                    message.obj = newAlbum;
                    message.what = 200;
                    handler.sendMessage(message);

                } else {
                    handler.sendEmptyMessage(300);
                }
            } catch (NetUtils.NetworkException e) {
                creatingAlbum = false;
                handler.sendEmptyMessage(300);
            } finally {
                creatingAlbum = false;
            }
        }
    }
	
	/**
	 * Posted to the handler so the views change on the handler's thread. It also hides any earlier
	 * error hint.
	 */
	private class ShowLoadingRunnable implements Runnable {
		public void run() {
			loadingLayout.setVisibility(View.VISIBLE);
			// Hide network error hint view
			networkErrorHintView.setVisibility(View.GONE);
		}
	}
	
	private class HideLoadingRunnable implements Runnable {
		public void run() {
			loadingLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Also hides the list. ShowAlbumsRunnable makes the list visible again after a later
	 * successful load.
	 */
	private class ShowNetworkErrorRunnable implements Runnable {
		public void run() {
			loadingLayout.setVisibility(View.GONE);
			// Show network error hint view
			networkErrorHintView.setVisibility(View.VISIBLE);
			// Hide list view
			listView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Replaces the adapter with the freshly downloaded items and restores the check mark. It
	 * matches, in order, the current selection's album id, then the pre-selected album's id, then
	 * the first album of type "default". The new items are new, unchecked objects, so
	 * toggleSelection checks the match and points selectedItem at the new item.
	 */
	private class ShowAlbumsRunnable implements Runnable {
		private ArrayList<AlbumItem> albums;
		
		public ShowAlbumsRunnable(ArrayList<AlbumItem> albums) {
			this.albums = albums;
		}
		
		public void run() {
			// Hide network error hint view
			networkErrorHintView.setVisibility(View.GONE);
			// Show list view
			listView.setVisibility(View.VISIBLE);

            if (albums != null) {
                // The adapter is assigned before any toggleSelection call, because that method
                // unchecks the other items through albumAdapter.
                albumAdapter = new AlbumListAdapter(AlbumChooserActivity.this, albums);

                // First, locate the possible checked album
                int checkedIndex = 0;
                if (selectedItem != null && selectedItem.album != null) {
                    for (int i = 0; i < albumAdapter.getCount(); i++) {
                        AlbumItem item = albumAdapter.getItem(i);
                        if (item != null
                                && !TextUtils.isEmpty(selectedItem.album.id)
                                && selectedItem.album.id.equals(item.album.id)) {
                            toggleSelection(item);
                            checkedIndex = i;
                            break;
                        }
                    }

                } else if (preSelectedAlbum != null) {
                    for (int i = 0; i < albumAdapter.getCount(); i++) {
                        AlbumItem item = albumAdapter.getItem(i);
                        if (item != null
                                && !TextUtils.isEmpty(preSelectedAlbum.id)
                                && preSelectedAlbum.id.equals(item.album.id)) {
                            toggleSelection(item);
                            checkedIndex = i;
                            break;
                        }
                    }

                } else {
                    // Locate the default album
                    for (int i = 0; i < albumAdapter.getCount(); i++) {
                        AlbumItem item = albumAdapter.getItem(i);
                        if (item != null && item.album != null) {
                            if ("default".equals(item.album.type)) {
                                toggleSelection(item);
                                checkedIndex = i;
                                break;
                            }
                        }
                    }
                }

                listView.setAdapter(albumAdapter);
                listView.setSelectionFromTop(checkedIndex, 0);
            }
		}
	}
	
	/**
	 * Created as a field while the activity is constructed, so it is bound to that thread's
	 * looper. Code 0 is the network toast, codes 1 to 3 belong to moving photos, and codes 100,
	 * 200 and 300 belong to creating an album.
	 */
	private final Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			Context context = AlbumChooserActivity.this;
			
			switch (msg.what) {

			case 0:
                ToastUtils.showShort(AlbumChooserActivity.this, getString(R.string.network_connection_occured_error));
				break;
				
			case 1:
                progressDialog.setTitle(R.string.move_photos_dialog_title);
                progressDialog.setMessage(getString(R.string.moving_photos));
                progressDialog.show();
				break;
				
			case 2:
				// Show "move photos succeed" toast
                progressDialog.setMessage(getString(R.string.move_photos_succeed));
                progressDialog.dismiss();
                ToastUtils.showShort(context,
                        getString(R.string.move_photos_succeed));
				// Send the moved photos ids back to the calling activity
				Intent intent = new Intent();
				// Returns the ids of the moved photos, the same array the move task was given.
				intent.putExtra("photo_ids", photoIds);
				setResult(RESULT_OK, intent);
				finish();
				break;
				
			case 3:
                progressDialog.setMessage(getString(R.string.move_photos_failed));
                progressDialog.dismiss();
				ToastUtils.showShort(context, getString(R.string.move_photos_failed));
				break;
				
            // Creating a new album
            case 100:
                progressDialog.setTitle(R.string.create_new_album_dialog_title);
                progressDialog.setMessage(getString(R.string.creating_new_album));
                progressDialog.show();
                break;

            // Create new album succeeded
            case 200:
                progressDialog
                        .setMessage(getString(R.string.create_new_album_succeed));
                progressDialog.dismiss();

                // Turns the server reply into an Album, unchecks every current item, then appends
                // the new item already checked and makes it the selection. It goes at the end of
                // the list, and the list is not sorted again until the next load.
                AlbumDetail newAlbum = (AlbumDetail) msg.obj;
                if (newAlbum != null) {
                    Album album = ImageUtils.toAlbum(context, newAlbum);
                    if (album != null && albumAdapter != null) {

                        // Clear possible previous checked item
                        for (int i = 0; i < albumAdapter.getCount(); i++) {
                            AlbumItem item = albumAdapter.getItem(i);
                            if (item != null) {
                                item.checked = false;
                            }
                        }

                        // Set the checked item to the newly created album item
                        selectedItem = new AlbumItem(album, true);
                        albumAdapter.add(selectedItem);
                        albumAdapter.notifyDataSetChanged();
                    }
                }

                break;
                
            // Create new album failed
            case 300:
                progressDialog
                        .setMessage(getString(R.string.create_new_album_failed));
                progressDialog.dismiss();
                break;
			}
		}
	};
	
	/**
	 * Passes resource 0 because getView inflates its own row layout. Rows are recycled through
	 * convertView, so the name, the count and both states of the check icon are set on every call.
	 */
	private final class AlbumListAdapter extends ArrayAdapter<AlbumItem> {
		
		public AlbumListAdapter(Context context, List<AlbumItem> albums) {
			super(context, 0, albums);
		}
		
		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.album_chooser_list_item, null);
			}
			
			AlbumItem albumItem = getItem(position);
			if (albumItem == null || albumItem.album == null) {
				return convertView;
			}
			
			// Album name
			TextView albumName = (TextView)convertView.findViewById(R.id.album_chooser_list_item_name);
			albumName.setText(albumItem.album.name);
			// Album photo count
			TextView albumPhotoCount = (TextView)convertView.findViewById(R.id.album_chooser_list_item_photo_count);
			// String.valueOf makes the count display as text; an int passed to setText would be
			// read as a string resource id.
			albumPhotoCount.setText(String.valueOf(albumItem.album.photoCount));
			// Album checked indicator
			ImageView checkImageView = (ImageView)convertView.findViewById(R.id.album_chooser_list_item_checked);
			if (albumItem.checked) {
				checkImageView.setImageResource(R.drawable.icon_checked);
			} else {
				checkImageView.setImageResource(R.drawable.icon_unchecked);
			}
			
			return convertView;
		}
	}
	
	/**
	 * Pairs an album with its checked flag. The flag lives here rather than in the row view, so it
	 * survives row recycling.
	 */
	private final class AlbumItem {
		public Album album;
		public boolean checked;
		
		public AlbumItem(Album album, boolean checked) {
            this.album = album;
            this.checked = checked;
		}
	}
	
	/**
	 * Albums of the same type sort by createdAt, oldest first. Otherwise the order is default,
	 * then avatar, then generic, and any other pair of types compares as 0. Example: a default
	 * album created at 5 and a generic one created at 1 give -1, so the default album comes first
	 * even though it is newer. Both album and type must be non-null.
	 */
	public static final class AlbumComparator implements Comparator {
        public final int compare(Object object1, Object object2) {
            AlbumItem albumItem1 = (AlbumItem) object1;
            AlbumItem albumItem2 = (AlbumItem) object2;

            if (albumItem1.album.type.equals(albumItem2.album.type)) {
                if (albumItem1.album.createdAt < albumItem2.album.createdAt) {
                    return -1;
                } else if (albumItem1.album.createdAt > albumItem2.album.createdAt) {
                    return 1;
                } else {
                    return 0;
                }

            // Order by type: default, avatar, generic
            } else if ("default".equals(albumItem1.album.type) && ("generic".equals(albumItem2.album.type) || "avatar".equals(albumItem2.album.type)) ||
                       "avatar".equals(albumItem1.album.type) && "generic".equals(albumItem2.album.type)) {
                return -1;

            } else if ("avatar".equals(albumItem1.album.type) && "default".equals(albumItem2.album.type) ||
                       "generic".equals(albumItem1.album.type) && ("avatar".equals(albumItem2.album.type) || "default".equals(albumItem2.album.type))) {
                return 1;

            } else {
                return 0;
            }
        }
    }

    /**
     * Inflates a new dialog view on each call, with the friends radio button checked by default.
     */
    private void showCreateAlbumDialog() {
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.album_create_dialog, null);
        final EditText albumName = (EditText) dialogView
                .findViewById(R.id.create_new_album_name);

        String title;

        final RadioGroup radioGroup = (RadioGroup) dialogView
                .findViewById(R.id.create_new_album_radiogroup);

        final RadioButton radioButton1 = (RadioButton) dialogView
                .findViewById(R.id.create_new_album_radiobutton_friends);
        radioGroup.check(radioButton1.getId());

        albumName.setText(null);

        if (TextUtils.isEmpty(null)) {

            // Set dialog title
            title = getResources().getString(R.string.create_new_album_activity_label);

            // Dialog for creating new album has privacy settings
            radioGroup.setVisibility(View.VISIBLE);
        } else {
            title = getResources().getString(R.string.rename_album_dialog_title);

            // Dialog for renaming an album has no privacy settings
            radioGroup.setVisibility(View.GONE);
        }
        new AlertDialog.Builder(AlbumChooserActivity.this).setView(dialogView).setTitle(title)
                .setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(dialogView.getWindowToken(), 0);

                                // The privacy choice is read only when OK is pressed. The friends
                                // button gives "friends", anything else gives "public", and the
                                // result is stored in the privacy field before the task starts.
                                if (TextUtils.isEmpty(null)) {
                                    if (radioGroup.getCheckedRadioButtonId() == radioButton1.getId()) {
                                        privacy = "friends";
                                    } else {
                                        privacy = "public";
                                    }
                                }

                                // The name is trimmed and newlines are removed. Its display length
                                // from ImageUtils.getDisplayLength must be between 1 and 20;
                                // otherwise a toast and a field error are shown and no task
                                // starts.
                                String name = ImageUtils.removeNewlines(albumName.getText().toString().trim());
                                if (ImageUtils.getDisplayLength(name) > 20
                                        || ImageUtils.getDisplayLength(name) <= 0) {

                                    ToastUtils.showShort(AlbumChooserActivity.this, getString(R.string.album_name_length_error_hint));
                                    albumName.setError(getString(R.string.album_name_length_error_hint));
                                    return;
                                } else {

                                    // A create that is still running blocks a new one.
                                    if (!creatingAlbum) {
                                        // Create the album in the background
                                        new Thread(new CreateAlbumTask(name, privacy)).start();
                                    }
                                }
                            }
                        }).show();

        // Forces the soft keyboard open and focuses the name field. The OK handler hides the
        // keyboard again.
        final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
        albumName.requestFocus();
    }
}
