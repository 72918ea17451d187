/*
 * Shows the signed-in user's albums in two lists and lets the user create, rename, delete,
 * re-cover and change the privacy of albums. The viewer list holds every album plus a create-album
 * footer. The editor list holds every album except default and avatar ones, each row with buttons
 * that carry the row's Album as their tag. Albums come first from FileCache, then from the network
 * on a background thread. Both load results and create or rename progress reach the UI thread
 * through messageHandler, which shares one progressDialog. selectedAlbum carries the album picked
 * by a row button until the dialog it opens is confirmed.
 */
package com.dordador.imagetalk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dordador.imagetalk.model.Album;
import com.dordador.imagetalk.model.AlbumDetail;
import com.dordador.imagetalk.providers.ImageTalkContract;
import com.dordador.imagetalk.view.AlbumView;
import com.dordador.util.ActivityLauncher;
import com.dordador.util.FileCache;
import com.dordador.util.ImageLoader;
import com.dordador.util.ImageUtils;
import com.dordador.util.NetUtils;
import com.dordador.util.PicLoader;
import com.dordador.util.ToastUtils;
import com.dordador.util.UrlBuilder;
import com.dordador.util.UserPrefs;
import com.dordador.widget.HorizontalSlipLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyAlbumsActivity extends NetworkBaseActivity implements
		AdapterView.OnItemClickListener {

	/**
	 * Started in onStart and stopped in onStop together with imageLoader; both are handed to every
	 * AlbumView cover that either adapter binds.
	 */
	private PicLoader picLoader; //图片加载器
	private ImageLoader imageLoader;
	private ContentResolver contentResolver;

	/**
	 * Built either from the file cache in loadAlbumsFromCache or by ShowViewerListTask after a
	 * network load, so it may be replaced while the activity lives; editorAdapter is built only by
	 * the network path.
	 */
	private ViewerAlbumAdapter viewerAdapter;
	private EditorAlbumAdapter editorAdapter;
	private ListView albumViewerList;
	private ListView albumEditorList;
	/**
	 * Added as the viewer list's footer; onItemClick compares the clicked view against it to open
	 * the create dialog instead of an album.
	 */
	private View createAlbumFooter;
	private View editorEmptyHint;
	private TextView editButton;
	private View loadingLayout;
	private View networkErrorHint;
	/**
	 * Shared by the create and rename flows: messageHandler sets its title and message and shows
	 * it on a connecting message, then dismisses it on the success or failure message.
	 */
	private ProgressDialog progressDialog;
	private TextView postQueueText;
	
	private View menuNewIndicator;
	private TextView messageUnreadText;
	private TextView notificationUnreadText;
	private View feedsNewIndicator;
	private ImageView albumImage;

	/**
	 * Set by an editor-row button (or cleared by the create buttons) before a dialog opens, and
	 * read later by that dialog's callbacks; null tells the create dialog's OK handler to create
	 * rather than rename.
	 */
	private Album selectedAlbum = null;
	
	/**
	 * Set and cleared inside LoadAlbumsTask on its worker thread, and read on the UI thread by
	 * loadAlbums and the refresh button to avoid starting a second load.
	 */
	private boolean loading = false;
	private boolean editing = false;
	/**
	 * Written as false by CreateAlbumTask on its worker thread and read on the UI thread, so it is
	 * declared volatile.
	 */
	private volatile boolean creating = false;
	/**
	 * Becomes true on the first loadAlbumsFromCache call even when the cache is empty, so onResume
	 * starts the automatic load only once per activity instance; later loads come from the refresh
	 * button.
	 */
	private boolean loadedFromCache = false;
	
	/**
	 * Filled from the create dialog's radio group just before CreateAlbumTask starts.
	 */
	private String privacy = "public";
	private ArrayAdapter<CharSequence> privacyAdapter = null;
	
	/**
	 * Default shared preferences; onResume reads the unread counts and the feeds flag from it.
	 */
	protected SharedPreferences preferences6;
	protected SharedPreferences.Editor preferencesEditor6;

	/**
	 * Registered in onResume and unregistered in onPause; for any of the four actions it sends
	 * what 1000 to messageHandler, which runs on the UI thread.
	 */
	private BroadcastReceiver imagetalkReceiver = new BroadcastReceiver() {

		@Override
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dordador.imagetalk.CheckAllSucceed".equals(action)
					|| "com.dordador.imagetalk.UnreadMessageCountChanged".equals(action)
					|| "com.dordador.imagetalk.UnreadNotificationCountChanged".equals(action)
					|| "com.dordador.imagetalk.FriendshipRequestCountChanged".equals(action)) {
				messageHandler.sendEmptyMessage(1000);
			}
		}
	};
	
	private HorizontalSlipLayout contentContainer;
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the activity, the main
	 * thread, so handleMessage and every Runnable posted here by worker tasks run on the UI
	 * thread. The what codes of RenameAlbumTask (1–3), CreateAlbumTask (100–300) and the shared
	 * network-error code 0 do not overlap, so they can share this one switch.
	 */
	private Handler messageHandler = new Handler() {

		@Override
		public final void handleMessage(android.os.Message msg) {

			switch (msg.what) {
			// Sent by UpdatePrivacyTask and LoadAlbumsTask when NetUtils throws a
			// NetworkException.
			case 0:
				ToastUtils.showShort(MyAlbumsActivity.this, getString(R.string.network_connection_occured_error));
				break;
			//rename-1 show progress dialog
			case RenameAlbumTask.MSG_CONNECTING_SERVER:
				progressDialog.setTitle(R.string.rename_album);
				progressDialog.setMessage(getString(R.string.renaming_album));
				progressDialog.show();
				break;
			//rename-2 rename succeed
			case RenameAlbumTask.MSG_RENAME_SUCCEED: {
				progressDialog.setMessage(getString(R.string.rename_succeed));
				progressDialog.dismiss();
				AlbumDetail albumDetail = (AlbumDetail) msg.obj;
				if (albumDetail != null) { //rename viewer && editor album name
					if (viewerAdapter != null) {
						Album album;
						for (int index = 0; index < viewerAdapter.getCount(); index++) {
							album = editorAdapter.getItem(index);
							if (album != null && !TextUtils.isEmpty(album.id)) {
								if (albumDetail.id.equals(album.id)) {
									album.name = albumDetail.name;
									if (!TextUtils.isEmpty(albumDetail.description)) {
										album.description = albumDetail.description;
									}
									break;
								}
							}
						}
						viewerAdapter.notifyDataSetChanged();
					}
					if (editorAdapter != null) {
						Album album;
						for (int index = 0; index < editorAdapter.getCount(); index++) {
							album = editorAdapter.getItem(index);
							if (album != null && !TextUtils.isEmpty(album.id)) {
								if (albumDetail.id.equals(album.id)) {
									album.name = albumDetail.name;
									if (!TextUtils.isEmpty(albumDetail.description)) {
										album.description = albumDetail.description;
									}
									break;
								}
							}
						}
						editorAdapter.notifyDataSetChanged();
					}
				}
				break;
			}
			//rename-3 rename failed
			case RenameAlbumTask.MSG_RENAME_ERROR:
				progressDialog.setMessage(getString(R.string.rename_failed));
				progressDialog.dismiss();
				break;
			//create_new_album-1 show progress dialog
			case CreateAlbumTask.MSG_CONNECTING_SERVER:
				progressDialog.setTitle(R.string.create_new_album_dialog_title);
				progressDialog.setMessage(getString(R.string.creating_new_album));
				progressDialog.show();
				break;
			//create_new_album-2 create succeed
			case CreateAlbumTask.MSG_CREATE_SUCCEED: {
				progressDialog.setMessage(getString(R.string.create_new_album_succeed));
				progressDialog.dismiss();
				if (viewerAdapter != null) {
					AlbumDetail albumDetail = (AlbumDetail) msg.obj;
					if (albumDetail != null) {
						Album album = ImageUtils.toAlbum(MyAlbumsActivity.this, albumDetail);
						if (album != null) {
							// Inserts before the last viewer item. Example: with 3 albums, index
							// is 2, so the new album becomes the third row and the old third row
							// moves to fourth. An empty adapter gives -1, which is clamped to 0.
							int index = viewerAdapter.getCount() - 1;
							if (index < 0) {
								index = 0;
							}						
							viewerAdapter.insert(album, index);
							viewerAdapter.notifyDataSetChanged();
							// editorAdapter is null until the network load has built it.
							if (editorAdapter != null) {
								editorAdapter.add(album);
								editorAdapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			}
			//create_new_album-3 create failed
			case CreateAlbumTask.MSG_NETWORK_FAILED:
				progressDialog.setMessage(getString(R.string.create_new_album_failed));
				progressDialog.dismiss();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Finds and hides the loading view, error hint, edit button, editor list and editor empty
	 * hint; the viewer list stays visible but empty until onResume loads albums.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		picLoader = new PicLoader(this);
		imageLoader = new ImageLoader();
		contentResolver = getContentResolver();
		// Labels are in public, friends order, the same order that dialog 3000 maps to indexes 0
		// and 1.
		String[] PRIVACY = new String[] {getString(R.string.privacy_public), getString(R.string.privacy_friends)};
		privacyAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, PRIVACY);
		privacyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		preferences6 = PreferenceManager.getDefaultSharedPreferences(this);
		preferencesEditor6 = preferences6.edit();
		
		setContentView(R.layout.my_albums);

		albumViewerList = (ListView) findViewById(R.id.my_albums_viewer_list);
		albumViewerList.setVisibility(View.VISIBLE);
		
		loadingLayout = findViewById(R.id.my_albums_loading_layout);
		loadingLayout.setVisibility(View.GONE);
		
		networkErrorHint = findViewById(R.id.my_albums_network_err_hint);
		networkErrorHint.setVisibility(View.GONE);

		editButton = (TextView) findViewById(R.id.my_albums_edit);
		editButton.setVisibility(View.GONE);
		
		albumEditorList = (ListView) findViewById(R.id.my_albums_editor_list);
		albumEditorList.setVisibility(View.GONE);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgress(0);
	
		postQueueText = (TextView) findViewById(R.id.my_albums_post_photo_queue_text);
		
		createAlbumFooter = getLayoutInflater().inflate(R.layout.my_albums_viewer_list_create_new_album_item, null);
		// The footer is added before any adapter is set, which older ListView versions require for
		// addFooterView.
		albumViewerList.addFooterView(createAlbumFooter);
		
		editorEmptyHint = findViewById(R.id.my_albums_editor_list_empty_hint);
		editorEmptyHint.setVisibility(View.GONE);
		
		//content container
		contentContainer = (HorizontalSlipLayout) findViewById(R.id.my_albums_content_container);
		
		messageUnreadText = (TextView) findViewById(R.id.left_navigation_message_unread_indicator_text);
		notificationUnreadText = (TextView) findViewById(R.id.left_navigation_notification_unread_indicator_text);
		menuNewIndicator = findViewById(R.id.my_albums_content_left_navigation_menu_new_indicator);
		feedsNewIndicator = findViewById(R.id.left_navigation_feeds_new_indicator_img);
		
		//当前选中的是普通相册
		albumImage = (ImageView) findViewById(R.id.left_navigation_album_img);
		// Marks the album entry as selected in the left navigation, since this screen is that
		// entry.
		albumImage.setImageResource(R.drawable.btn_album_selected_drawable);
		TextView textView = (TextView) findViewById(R.id.left_navigation_title_text);
		textView.setText(UserPrefs.getUserName(this));
		
		// Only the viewer list reacts to item clicks; editor rows are disabled and act through
		// their buttons in onClick.
		albumViewerList.setOnItemClickListener(this);
	}

	@Override
	protected void onStart() {

		super.onStart();
		
		// The loaders run only between onStart and onStop.
		picLoader.start();
		imageLoader.start();
	}

	/**
	 * Both branches assume the adapters exist and data is non-null once resultCode is RESULT_OK.
	 * Request code 2 is the cover chooser started from the set-cover button.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				AlbumDetail item = data.getParcelableExtra("album_item");
				Album album = ImageUtils.toAlbum(MyAlbumsActivity.this,  item);				
				if (null != album) {
					// Same insert position as a successful create: before the last viewer item,
					// and appended at the end of the editor list.
					int index = viewerAdapter.getCount() - 1;
					viewerAdapter.insert(album, index);
					viewerAdapter.notifyDataSetChanged();
					editorAdapter.add(album);
					editorAdapter.notifyDataSetChanged();
				}
				break;
			case 2:
				Album changedAlbum = (Album) data.getParcelableExtra("album_info");
				if (changedAlbum != null) {
					// There is no break, so every album with a matching id gets the new cover
					// path, picture and cover photo id, in both lists.
					for (int index = 0; index < viewerAdapter.getCount(); index++) {
						Album alb = viewerAdapter.getItem(index);
						if (alb != null) {
							if (alb.id.equals(changedAlbum.id)) {
								alb.setFullPath(changedAlbum.getFullPath());
								alb.picture = changedAlbum.picture;
								alb.coverPhotoId = changedAlbum.coverPhotoId;
							}
						}
					}
					for (int index = 0; index < editorAdapter.getCount(); index++) {
						Album alb = editorAdapter.getItem(index);
						if (alb.id.equals(changedAlbum.id)) {
							alb.setFullPath(changedAlbum.getFullPath());
							alb.picture = changedAlbum.picture;
							alb.coverPhotoId = changedAlbum.coverPhotoId;
						}
					}
					viewerAdapter.notifyDataSetChanged();
					editorAdapter.notifyDataSetChanged();
					
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onResume() {

		super.onResume();
		
		IntentFilter intentFilter;
		
		//handle BroadcastReceiver
		intentFilter = new IntentFilter();
		intentFilter.addAction("com.dordador.imagetalk.CheckAllSucceed");
		intentFilter.addAction("com.dordador.imagetalk.UnreadNotificationCountChanged");
		intentFilter.addAction("com.dordador.imagetalk.UnreadMessageCountChanged");
		intentFilter.addAction("com.dordador.imagetalk.FriendshipRequestCountChanged");
		// Registered here and unregistered in onPause, so broadcasts are received only while the
		// screen is in the foreground.
		registerReceiver(imagetalkReceiver, intentFilter);
		
		// Badge rule: zero or below hides the badge but keeps its space (INVISIBLE); 1 to 98 shows
		// the number; 99 and above shows max_indicator_label. Example: 98 shows "98", and 120
		// shows the label.
		int messageUnreadCount = preferences6.getInt("unread_message_count", 0);
		if (messageUnreadCount <= 0) {
			messageUnreadText.setVisibility(View.INVISIBLE);
		} else if (messageUnreadCount < 99) {
			messageUnreadText.setVisibility(View.VISIBLE);
			messageUnreadText.setText(String.valueOf(messageUnreadCount));
		} else {
			messageUnreadText.setVisibility(View.VISIBLE);
			messageUnreadText.setText(R.string.max_indicator_label);
		}
		
		// The notification badge sums three stored counts. Example: 2 notifications, 1 system
		// notification and 3 friendship requests give 6.
		int notificationUnreadCount = preferences6.getInt("unread_notificaiton_count", 0) 
			+ preferences6.getInt("unread_sys_notification_count", 0);
		int friendshipRequestCount = preferences6.getInt("friendship_request_count", 0);
		notificationUnreadCount += friendshipRequestCount;
		if (notificationUnreadCount <= 0) {
			notificationUnreadText.setVisibility(View.INVISIBLE);
		} else if (notificationUnreadCount < 99) {
			notificationUnreadText.setVisibility(View.VISIBLE);
			notificationUnreadText.setText(String.valueOf(notificationUnreadCount));
		} else {
			notificationUnreadText.setVisibility(View.VISIBLE);
			notificationUnreadText.setText(R.string.max_indicator_label);
		}
		
		boolean refreshFeedsFlag = preferences6.getBoolean("refresh_feeds_flag", false);
		if (refreshFeedsFlag) {
			feedsNewIndicator.setVisibility(View.VISIBLE);
		} else {
			feedsNewIndicator.setVisibility(View.INVISIBLE);
		}
		
		// The menu indicator is shown when any badge has a count or the feeds flag is set.
		if (messageUnreadCount > 0 || notificationUnreadCount > 0 || friendshipRequestCount > 0 || refreshFeedsFlag) {
			menuNewIndicator.setVisibility(View.VISIBLE);
		} else {
			menuNewIndicator.setVisibility(View.INVISIBLE);
		}
		
		//handle Queue Tasks
		Cursor cursor = null;
		int count = 0;
		try {
			// Counts queue rows whose post_status is not 4; count stays 0 unless
			// ImageUtils.hasFirstRow accepts the cursor, and the finally block closes the cursor
			// even if the query or the count throws.
			cursor = contentResolver.query(ImageTalkContract.PhotoPostQueue.CONTENT_URI, null, "post_status<>4", null, null);
			if (ImageUtils.hasFirstRow(cursor)) {
				count = cursor.getCount();
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if (count > 0) {
			postQueueText.setText(getString(R.string.post_photo_queue_text_template, count));
		} else {
			postQueueText.setText(R.string.post_photo_queue_has_no_photo);
		}
		
		// load albums	
		if (!loadedFromCache) {
			if(loadAlbumsFromCache()) {
				loadAlbums(true);
			} else {
				loadAlbums(false);
			}
		}
	}
	
	@Override
	protected void onPause() {
		
		// Pairs with registerReceiver in onResume.
		unregisterReceiver(imagetalkReceiver);
		
		super.onPause();
	}

	@Override
	protected void onStop() {

		picLoader.stop();
		imageLoader.stop();
		
		super.onStop();
	}
	
	/**
	 * Dispatches on the clicked view's id. Editor-row buttons find their album through the tag
	 * that EditorAlbumAdapter.getView sets on each bind.
	 */
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.my_albums_content_left_navigation_menu:
			contentContainer.scrollRight();
			break;
		case R.id.left_navigation_myself_item:
			ActivityLauncher.openMySelf(this);
			break;
		case R.id.left_navigation_album_item:
			contentContainer.scrollRight();
			break;
		case R.id.left_navigation_feeds_item:
			ActivityLauncher.openMainScreen(this);
			break;
		case R.id.left_navigation_hello_imagetalk_world_item:
			ActivityLauncher.openHelloWorld(this);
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
		// Ignored while a load is running; otherwise it runs a full load that shows the loading
		// view.
		case R.id.network_error_hint_refresh:
			if (!loading) {
				ToastUtils.showShort(this, getString(R.string.trying_to_refresh));
				networkErrorHint.setVisibility(View.GONE);
				loadAlbums(false);
			}
			break;
		case R.id.my_albums_edit_layout:
			
			// Entering edit mode shows the editor list only when it has rows, and the empty hint
			// otherwise; leaving edit mode always shows the viewer list.
			if (!editing) {
				
				editing = true;
				
				albumViewerList.setVisibility(View.GONE);
				if (editorAdapter != null && editorAdapter.getCount() > 0) {
					albumEditorList.setVisibility(View.VISIBLE);
					editorEmptyHint.setVisibility(View.GONE);
				} else {
					albumEditorList.setVisibility(View.GONE);
					editorEmptyHint.setVisibility(View.VISIBLE);
				}
			} else {
				
				editing = false;
				
				albumViewerList.setVisibility(View.VISIBLE);
				albumEditorList.setVisibility(View.GONE);
				editorEmptyHint.setVisibility(View.GONE);
			}
			
			updateEditButton();
			
			break;
		case R.id.my_albums_editor_list_item_cover:
			Album coverContainerTag = (Album) v.getTag();
			if (coverContainerTag != null) {
				openAlbum(coverContainerTag);
			}
			break;
		case R.id.my_albums_editor_list_item_privacy:
			Album privacyTag = (Album) v.getTag();
			if (privacyTag != null) {
				selectedAlbum = privacyTag;
				// Dialog 3000 is built once by onCreateDialog; its item handler reads
				// selectedAlbum when an item is tapped, so setting the field here is enough.
				showDialog(3000);
			}
			break;
		case R.id.my_albums_editor_list_item_rename:
			// Passing the current name puts showCreateAlbumDialog into rename mode. Its OK handler
			// takes the rename path because selectedAlbum is non-null.
			selectedAlbum = (Album) v.getTag();
			showCreateAlbumDialog(selectedAlbum.name);
			break;
		case R.id.my_albums_editor_list_item_delete:
			selectedAlbum = (Album) v.getTag();
			if (selectedAlbum != null) {
				// Only generic albums reach the confirm dialog; avatar and default albums get a
				// toast, and any other type does nothing.
				if ("avatar".equals(selectedAlbum.type)) {
					ToastUtils.showShort(this, getString(R.string.avatar_album_cannot_be_deleted));
				} else if ("default".equals(selectedAlbum.type)) {
					ToastUtils.showShort(this, getString(R.string.default_album_cannot_be_deleted));
				} else if ("generic".equals(selectedAlbum.type)) {
					showDialog(2000);
				}
			}
			break;
		case R.id.my_albums_editor_list_item_set_cover:
			Album targetAlbum = (Album) v.getTag();
			Intent intent = new Intent(this, AlbumCoverChooserActivity.class);
			intent.putExtra("album_info", targetAlbum);
			// Request code 2 is handled in onActivityResult, which copies the chosen cover into
			// both lists.
			startActivityForResult(intent, 2);
			break;
		case R.id.create_new_album_create: //called the alert for create new album
			// Clearing selectedAlbum makes the dialog's OK handler take the create path.
			selectedAlbum = null;
			showCreateAlbumDialog(null);
			break;
		case R.id.my_albums_post_photo_layout:
			startActivity(new Intent(this, PostPhotoQueueAcitvity.class));
			break;
		default:
			break;
		}
	}
	//createAlbumDialog
	private void showCreateAlbumDialog(String name) {
	
		// An empty or null name means create mode, with a privacy radio group that defaults to
		// friends; a nonempty name means rename mode with the radio group hidden.
		final View dialogView = getLayoutInflater().inflate(R.layout.album_create_dialog, null);
		final EditText nameInput = (EditText) dialogView.findViewById(R.id.create_new_album_name);
		
		final RadioGroup radioGroup = (RadioGroup) dialogView.findViewById(R.id.create_new_album_radiogroup);
		final RadioButton friendsButton = (RadioButton) dialogView.findViewById(R.id.create_new_album_radiobutton_friends);
		radioGroup.check(friendsButton.getId()); //set default privacy is "friends"
		nameInput.setText(name);
		
		String title;
		if (TextUtils.isEmpty(name)) {
			title = getResources().getString(R.string.create_new_album_activity_label);
			radioGroup.setVisibility(View.VISIBLE);
		} else {
			title = getResources().getString(R.string.rename_album_dialog_title);
			radioGroup.setVisibility(View.GONE);
		}
		
		new AlertDialog.Builder(this)
		.setView(dialogView)
		.setTitle(title)
		.setNegativeButton(
			getResources().getString(R.string.ok),
			new DialogInterface.OnClickListener() {

				public final void onClick(DialogInterface dialog, int id) {
					//hide keyboard 隐藏软件盘
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(dialogView.getWindowToken(), 0);
					
					// Privacy is read only in create mode; a rename keeps the album's privacy.
					if (TextUtils.isEmpty(name)) { //get the Radio Button value
						if (radioGroup.getCheckedRadioButtonId() == friendsButton
							.getId()) {
							privacy = "friends";
						} else {
							privacy = "public";
						}
					}
					//remove \n
					String newName = ImageUtils.removeNewlines(nameInput.getText().toString().trim());
					// Names are accepted only when ImageUtils.getDisplayLength gives 1 to 20,
					// after trimming and newline removal. A rejected name starts no task.
					if (ImageUtils.getDisplayLength(newName) > 20
							|| ImageUtils.getDisplayLength(newName) <= 0) {
						ToastUtils.showShort(MyAlbumsActivity.this, getString(R.string.album_name_length_error_hint));
						nameInput.setError(getString(R.string.album_name_length_error_hint));
						return;
					}
					if (selectedAlbum == null) {
						// creating is set until the create task ends, so repeated taps start no
						// second request.
						if (!creating) {
							creating = true;
							new Thread(new CreateAlbumTask(newName, privacy))
									.start();
						}
					} else {
						// An unchanged name sends no request and only clears the selection.
						if (newName.equals(name)) {
							selectedAlbum = null;
						} else {
							// The task captures the album before selectedAlbum is cleared, so
							// clearing it does not affect the rename.
							new Thread(new RenameAlbumTask(newName, selectedAlbum)).start();
							selectedAlbum = null;
						}
					}
				}
			}).show();
		//show keyboard 显示软键盘
		((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
		nameInput.requestFocus();
	}

	/**
	 * In edit mode the button shows the done icon with drawable padding and the OK text; otherwise
	 * it shows plain "edit" text with the text-only padding.
	 */
	private void updateEditButton() {

		if (editing) {
			editButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_done, 0, 0, 0);
			editButton.setPadding(
					getResources().getDimensionPixelSize(R.dimen.clickable_text_padding_drawable_left),
					getResources().getDimensionPixelSize(R.dimen.clickable_text_padding_top),
					getResources().getDimensionPixelSize(R.dimen.clickable_text_padding_drawable_right),
					getResources().getDimensionPixelSize(R.dimen.clickable_text_padding_bottom));
			editButton.setText(R.string.ok);
		} else {
			editButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			editButton.setPadding(
					getResources().getDimensionPixelSize(R.dimen.clickable_text_padding_left),
					getResources().getDimensionPixelSize(R.dimen.clickable_text_padding_top),
					getResources().getDimensionPixelSize(R.dimen.clickable_text_padding_right),
					getResources().getDimensionPixelSize(R.dimen.clickable_text_padding_bottom));
			editButton.setText(R.string.edit);
		}
	}
	
	/**
	 * Skipped while LoadAlbumsTask has the loading flag set; the flag is set inside the worker
	 * thread once it runs.
	 */
	private void loadAlbums(boolean hasCachedAlbums) {
		if (!loading) {
			new Thread(new LoadAlbumsTask(hasCachedAlbums)).start();
		}
		
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// The footer check comes first because the footer's position lies past the adapter's
		// items, so getItem must not be called for it.
		if (parent == albumViewerList) {
			if (view == createAlbumFooter) {
				selectedAlbum = null;
				showCreateAlbumDialog(null);	
			} else {
				openAlbum(viewerAdapter.getItem(position));
			}
		}
	}

	/**
	 * Avatar albums open the avatar viewer and every other type opens the generic album viewer;
	 * both receive the Album under "album_info".
	 */
	private void openAlbum(Album album) {
		if (album != null) {
			Intent intent;
			if ("avatar".equals(album.type)) {
				intent = new Intent(this, MyAvatarAlbumViewerActivity.class);
				intent.putExtra("album_info", album);
				startActivity(intent);
			} else {
				intent = new Intent(this, MyAlbumViewerActivity.class);
				intent.putExtra("album_info", album);
				startActivity(intent);
			} 			
		}
	}

	/**
	 * Passes resource id 0 because getView inflates its own row layout and reuses convertView when
	 * given one. The row shows a fixed label for avatar and default albums, the album's own name
	 * for generic ones, and a lock icon only for friends privacy.
	 */
	private final class ViewerAlbumAdapter extends ArrayAdapter<Album> {

		public ViewerAlbumAdapter(Context context, List<Album> list) {

			super(context, 0, list);
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;
			
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.my_albums_viewer_list_item, null);
			}
			
			Album item = getItem(position);
			AlbumView coverView = (AlbumView) view.findViewById(R.id.my_albums_viewer_list_item_cover);
			coverView.setPicItem(picLoader, imageLoader, item);
						
			TextView name = (TextView) view.findViewById(R.id.my_albums_viewer_list_item_name);
			if ("avatar".equals(item.type)) {
				name.setText(R.string.avatar_album);
			} else if ("default".equals(item.type)) {
				name.setText(R.string.default_album);
			} else if ("generic".equals(item.type)) {
				name.setText(item.name);
			}
			
			TextView photoCount = (TextView) view
					.findViewById(R.id.my_albums_viewer_list_item_photo_count);
			photoCount.setText(String.valueOf(item.photoCount));
			
			ImageView privacy = (ImageView) view.findViewById(R.id.my_albums_viewer_list_item_privacy);
			if ("friends".equals(item.privacy)) {
				privacy.setImageResource(R.drawable.icon_locked);
				privacy.setVisibility(View.VISIBLE);
			} else {
				privacy.setVisibility(View.GONE);
			}
			
			return view;
		}
	}

	/**
	 * isEnabled returns false for every row, so the list fires no item clicks. Each row's cover,
	 * rename, delete, set-cover and privacy views get the row's Album as their tag on every bind,
	 * so a recycled row never points at its previous album. The privacy button shows a locked or
	 * unlocked image for friends or public and is hidden for any other value.
	 */
	private final class EditorAlbumAdapter extends ArrayAdapter<Album> {

		public EditorAlbumAdapter(Context context, List<Album> list) {

			super(context, 0, list);
		}

		@Override
		public final boolean isEnabled(int position) {
			return false;
		}
		
		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			
			View view = convertView;
			
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.my_albums_editor_list_item, null);
			}
			
			Album item = getItem(position);
			AlbumView coverView = (AlbumView) view.findViewById(R.id.my_albums_editor_list_item_cover);
			coverView.setPicItem(picLoader, imageLoader, item);
			coverView.setTag(item);
			
			TextView name = (TextView) view.findViewById(R.id.my_albums_editor_list_item_name);
			if ("avatar".equals(item.type)) {
				name.setText(R.string.avatar_album);
			} else if ("default".equals(item.type)) {
				name.setText(R.string.default_album);
			} else if ("generic".equals(item.type)) {
				name.setText(item.name);
			}

			TextView photoCount = (TextView) view.findViewById(R.id.my_albums_editor_list_item_photo_count);
			photoCount.setText(String.valueOf(item.photoCount));
			
			view.findViewById(R.id.my_albums_editor_list_item_rename).setTag(item);
			
			view.findViewById(R.id.my_albums_editor_list_item_delete).setTag(item);
			
			view.findViewById(R.id.my_albums_editor_list_item_set_cover).setTag(item);
			
			ImageButton privacy = (ImageButton) view.findViewById(R.id.my_albums_editor_list_item_privacy);
			privacy.setTag(item);
			if ("friends".equals(item.privacy)) {
				privacy.setBackgroundResource(R.drawable.btn_locked_drawable);
				privacy.setVisibility(View.VISIBLE);
			} else if ("public".equals(item.privacy)) {
				privacy.setBackgroundResource(R.drawable.btn_unlocked_drawable);
				privacy.setVisibility(View.VISIBLE);
			} else {
				privacy.setVisibility(View.GONE);
			}
			
			return view;
		}
	}
	
	@Override
	public void onBackPressed() {

		// Back first leaves edit mode. Otherwise, if contentContainer.isLeft() it scrolls left; if
		// it is neither left nor right it scrolls right; only when isRight() does back fall
		// through to super.
		if (editing) {
			editing = false;
			albumViewerList.setVisibility(View.VISIBLE);
			albumEditorList.setVisibility(View.GONE);
			editorEmptyHint.setVisibility(View.GONE);
			updateEditButton();
		} else {
			if (contentContainer.isLeft()) {
				contentContainer.scrollLeft();
			} else if (!contentContainer.isRight()) {
				contentContainer.scrollRight();				
			} else {
				super.onBackPressed();
			}
		}
	}

	/**
	 * Managed dialogs: 2000 confirms deletion, 1000 is a rename editor, and 3000 picks privacy.
	 * The activity calls this once per id, and onPrepareDialog refreshes the per-album content on
	 * later shows.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		AlertDialog alertDialog = null;

		switch (id) {
		case 2000:
			alertDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.delete_album_dialog_title)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {

								public final void onClick(
										DialogInterface dialog, int whichButton) {

									// Rows are removed locally before the request runs, and
									// DeleteAlbumTask reports nothing back, so the lists do not
									// wait for the server.
									if (viewerAdapter != null) {
										viewerAdapter.remove(selectedAlbum);
										viewerAdapter.notifyDataSetChanged();
									}
									if (editorAdapter != null) {
										editorAdapter.remove(selectedAlbum);
										editorAdapter.notifyDataSetChanged();
									}
									new Thread(new DeleteAlbumTask(
											selectedAlbum)).start();
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {

								public final void onClick(
										DialogInterface dialog, int whichButton) {
									// ignore event
								}
							}).create();
			int photoCount = 0;
			if (selectedAlbum  != null) {
				photoCount = selectedAlbum.photoCount;
			}
			// Example: an album with 5 photos gets the template message filled with 5; an empty
			// album, or no selection, gets the empty-album hint.
			if (photoCount > 0) {
				alertDialog.setMessage(getString(R.string.delete_album_message_template, photoCount));
			} else {
				alertDialog.setMessage(getString(R.string.delete_empty_album_hint));		
			}
			break;
		case 1000:

			final View dialogView = getLayoutInflater().inflate(
					R.layout.rename_album_editor, null);

			final EditText contentInput = (EditText) dialogView.findViewById(R.id.rename_album_editor_content);

			// Prefills and selects the current name so typing replaces it.
			if (selectedAlbum != null && !TextUtils.isEmpty(selectedAlbum.name)) {
				contentInput.setTextKeepState(selectedAlbum.name);
				contentInput.selectAll();
			}

			alertDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.rename_album_dialog_title)
					.setView(dialogView)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {

								public final void onClick(
										DialogInterface dialog, int whichButton) {

									String name = ImageUtils
											.removeNewlines(contentInput
													.getText().toString()
													.trim());
									// This dialog checks String.length for 1 to 20 characters
									// after trimming, whereas the create dialog checks
									// ImageUtils.getDisplayLength.
									if (name.length() > 20
											|| name.length() <= 0) {
										ToastUtils.showShort(MyAlbumsActivity.this, getString(R.string.album_name_length_error_hint));
										return;
									}
									new Thread(new RenameAlbumTask(name,
											selectedAlbum)).start();
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {

								public final void onClick(
										DialogInterface dialog, int whichButton) {
									// ignore event
								}
							}).create();
			break;
		case 3000:
			//获得权限的string
			String[] privacySet = new String[] {getString(R.string.privacy_public), getString(R.string.privacy_friends)};
			alertDialog = new AlertDialog.Builder(this)
							.setTitle(R.string.my_album_viewer_set_privacy_title)
							.setItems(privacySet, new DialogInterface.OnClickListener() {
								
								public final void onClick(DialogInterface dialog, int which) {
									String text = null;
									// Index 0 maps to public and 1 to friends, matching the order
									// of privacySet; any other index leaves text null and changes
									// nothing.
									switch (which) {
									case 0:
										text = "public";
										break;
									case 1:
										text = "friends";
										break;
									default:
										break;
									}
									if (!TextUtils.isEmpty(text)) {
										if (selectedAlbum != null) {
											Album album = selectedAlbum;
											String userId = album.owner.id;
											String albumId = album.id;
											// The change needs both the owner's id and the album
											// id. The album is updated and both lists refresh
											// before the request runs, so the icon changes right
											// away.
											if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(albumId)) {
												album.privacy = text;
												viewerAdapter.notifyDataSetChanged();
												editorAdapter.notifyDataSetChanged();
												new Thread(new UpdatePrivacyTask(userId, albumId, text)).start();
											}
										}
									}
								}
							}).create();
			break;
		default:
			break;
		}
		return alertDialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		
		// onCreateDialog runs only once per id, so the message and prefilled name are reapplied
		// here for whichever album is selected now.
		switch (id) {
		case 2000:
			int photoCount = 0;
			if (selectedAlbum != null) {
				photoCount = selectedAlbum.photoCount;
			}
			AlertDialog alertDialog = (AlertDialog) dialog;
			if (photoCount > 0) {
				alertDialog.setMessage(getString(R.string.delete_album_message_template, photoCount));
			} else {
				alertDialog.setMessage(getString(R.string.delete_empty_album_hint));		
			}
			break;
		case 1000:
			EditText contentInput = (EditText) dialog.findViewById(R.id.rename_album_editor_content);
			if (selectedAlbum != null && !TextUtils.isEmpty(selectedAlbum.name)) {
				contentInput.setTextKeepState(selectedAlbum.name);
				contentInput.selectAll();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Sends a PUT to the userId/albums/albumId/privacy path with a "privacy" parameter, defaulting
	 * to public when empty. Only a NetworkException reaches the UI, as message 0; no request is
	 * made without an OAuth token.
	 */
	private final class UpdatePrivacyTask implements Runnable {
		
		private String userId;
		private String albumId;
		private String privacy;
		
		public UpdatePrivacyTask(String userId, String albumId, String privacy) {
			this.userId = userId;
			this.albumId = albumId;
			this.privacy = privacy;
		}
		
		public final void run() {
			try {
				String oauthToken = UserPrefs.getOauthToken(MyAlbumsActivity.this);		
				if (!TextUtils.isEmpty(oauthToken)) {
					String url  = new UrlBuilder().append(userId).append("albums").append(albumId).append("privacy").toString();
					String _privacy = privacy;
					if (TextUtils.isEmpty(_privacy)) {
						_privacy = "public";
					}
					List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
					params.add(new BasicNameValuePair("privacy", _privacy));
					JSONObject json = NetUtils.putJson(MyAlbumsActivity.this, url, oauthToken, params);
					if (json != null) {
						if ("updated".equals(json.opt("status"))) {
							//更新成功
						}
					}
				}
			} catch (NetUtils.NetworkException e) {
				if (messageHandler != null) {
					messageHandler.sendEmptyMessage(0);
				}
			}
		}
	}
	
	/**
	 * Sends a DELETE to the userId/albums/albumId path when a token and user id exist; a
	 * NetworkException is only printed, and nothing is sent to the handler.
	 */
	private final class DeleteAlbumTask implements Runnable {

		private Album album;

		public DeleteAlbumTask(Album album) {

			this.album = album;
		}

		public final void run() {

			if (album != null) {
				String oauthToken = UserPrefs.getOauthToken(MyAlbumsActivity.this);
				String userId = UserPrefs.getUserId(MyAlbumsActivity.this);
				String albumId = album.id;
				if (!TextUtils.isEmpty(oauthToken) && !TextUtils.isEmpty(userId)) {
					
					String url = new UrlBuilder().append(userId).append("albums").append(albumId).toString();
					try {
						
						JSONObject json = NetUtils.deleteJson(MyAlbumsActivity.this, url, oauthToken);
						if (json != null) {
							if ("deleted".equals(json.optString("status"))) {
							}
						}
					} catch (NetUtils.NetworkException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * POSTs name, privacy (public when empty) and, when nonempty, description to the userId/albums
	 * path. A response with an "id" counts as success and yields an AlbumDetail with that id; any
	 * other response or a NetworkException sends MSG_NETWORK_FAILED.
	 */
	private final class CreateAlbumTask implements Runnable {

		private static final int MSG_CONNECTING_SERVER = 100;
		private static final int MSG_CREATE_SUCCEED = 200;
		private static final int MSG_NETWORK_FAILED = 300;

		private String name;
		private String description;
		private String privacy;

		public CreateAlbumTask(String name, String privacy) {

			this.name = name;
			this.description = null;
			this.privacy = privacy;
		}

		public final void run() {
			final Context context = MyAlbumsActivity.this;
			final String userId = UserPrefs.getUserId(context);
			final String oauthToken = UserPrefs.getOauthToken(context);
			if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(oauthToken)) {

				final String url = new UrlBuilder().append(userId).append("albums").toString();
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("name", name));
				if (!TextUtils.isEmpty(description)) {

					params.add(new BasicNameValuePair("description", description));
				}
				String _privacy = privacy;
				if (TextUtils.isEmpty(_privacy)) {
					_privacy = "public";
				}
				params.add(new BasicNameValuePair("privacy", _privacy));
				
				try {
					messageHandler.sendEmptyMessage(MSG_CONNECTING_SERVER); // 连接服务器
					JSONObject json = NetUtils.postJson(context, url, oauthToken,params);
					if (json != null && json.has("id")) {
						// 创建成功
						AlbumDetail albumDetail = new AlbumDetail(json.optString("id"), name, description, _privacy);
						Message msg = Message.obtain(messageHandler);
						msg.obj = albumDetail;
						msg.what = MSG_CREATE_SUCCEED;
						messageHandler.sendMessage(msg);
					} else {
						messageHandler.sendEmptyMessage(MSG_NETWORK_FAILED); // 创建失败
					}
					
				} catch (NetUtils.NetworkException e) {
					messageHandler.sendEmptyMessage(MSG_NETWORK_FAILED);					
				}
			}
			// Cleared after every run, even when the user id or token is missing and no request
			// was made, so the create dialog can start a new task later.
			creating = false;
		}
	}

	/**
	 * PUTs the new name to the userId/albums/albumId path. Only a response whose "status" is
	 * "updated" counts as success; the success message carries an AlbumDetail with the album's
	 * current privacy for messageHandler to apply to both lists.
	 */
	private final class RenameAlbumTask implements Runnable {

		private static final int MSG_CONNECTING_SERVER = 1;
		private static final int MSG_RENAME_SUCCEED = 2;
		private static final int MSG_RENAME_ERROR = 3;

		private Album album;

		private String name;
		private String description;

		public RenameAlbumTask(String name, Album album) {

			this.name = name;
			this.description = null;
			this.album = album;
		}

		public final void run() {
			if (album != null) {
				String oauthToken = UserPrefs
						.getOauthToken(MyAlbumsActivity.this);
				String userId = UserPrefs.getUserId(MyAlbumsActivity.this);
				String albumId = album.id;
				if (!TextUtils.isEmpty(oauthToken)
						&& !TextUtils.isEmpty(userId)) {

					String url = new UrlBuilder().append(userId)
							.append("albums").append(albumId).toString();

					List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
					params.add(new BasicNameValuePair("name", name));
					if (!TextUtils.isEmpty(description)) {
						params.add(new BasicNameValuePair("description",
								description));
					}

					try {
						messageHandler.sendEmptyMessage(MSG_CONNECTING_SERVER); // 连接服务器

						JSONObject json = NetUtils.putJson(
								MyAlbumsActivity.this, url, oauthToken, params);
						if (json != null && "updated".equals(json
								.optString("status"))) {
							AlbumDetail albumDetail = new AlbumDetail(albumId, name, description, album.privacy);
							// obtain sets the target handler, what and obj in one call.
							Message msg = Message.obtain(messageHandler, MSG_RENAME_SUCCEED, albumDetail);
							messageHandler.sendMessage(msg);
						} else {
							messageHandler.sendEmptyMessage(MSG_RENAME_ERROR);
						}
					} catch (NetUtils.NetworkException e) {
						messageHandler.sendEmptyMessage(MSG_RENAME_ERROR);
					}
				}
			}
		}
	}
	
	/**
	 * Posted by LoadAlbumsTask only after a network failure with no cached albums shown.
	 */
	private final class ShowNetworkErrorTask implements Runnable {
		@Override
		public final void run() {
			loadingLayout.setVisibility(View.GONE);
			networkErrorHint.setVisibility(View.VISIBLE);
			// The viewer list is hidden here; after a failed load no list task shows it again.
			albumViewerList.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Posted after every load attempt, from LoadAlbumsTask's finally block.
	 */
	private final class HideLoadingTask implements Runnable {
		@Override
		public final void run() {
			loadingLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Posted before the request when no cached albums are shown, and also clears any earlier error
	 * hint.
	 */
	private final class ShowLoadingTask implements Runnable {
		@Override
		public final void run() {
			loadingLayout.setVisibility(View.VISIBLE);
			networkErrorHint.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Each successful load replaces the viewer adapter with a new one. The edit button becomes
	 * visible only after a successful network load, never after a cache load.
	 */
	private final class ShowViewerListTask implements Runnable {
		
		private ArrayList<Album> albums;
		
		public ShowViewerListTask(ArrayList<Album> albums) {
			this.albums =  albums;
		}

		@Override
		public final void run() {
			networkErrorHint.setVisibility(View.GONE);

			if (!editing) {
				albumViewerList.setVisibility(View.VISIBLE);
				albumEditorList.setVisibility(View.GONE);
			} else {
				albumViewerList.setVisibility(View.GONE);
				albumEditorList.setVisibility(View.VISIBLE);
			}
			
			editButton.setVisibility(View.VISIBLE);
			updateEditButton();
			
			if (albums != null) {
				viewerAdapter = new ViewerAlbumAdapter(MyAlbumsActivity.this, albums);
				albumViewerList.setAdapter(viewerAdapter);
				//开始给ListView 加载数据
			}
		}
	}
	
	/**
	 * Builds editorAdapter for the first time after a successful network load; before that, edit
	 * mode shows the empty hint.
	 */
	private final class ShowEditorListTask implements Runnable {
		
		private ArrayList<Album> albums;

		public ShowEditorListTask(ArrayList<Album> albums) {

			this.albums = albums;
		}

		public final void run() {

			networkErrorHint.setVisibility(View.GONE);
			
			if (!editing) {
				albumViewerList.setVisibility(View.VISIBLE);
				albumEditorList.setVisibility(View.GONE);
			} else {
				albumViewerList.setVisibility(View.GONE);
				albumEditorList.setVisibility(View.VISIBLE);
			}
			
			editButton.setVisibility(View.VISIBLE);
			updateEditButton();
			
			if (albums != null) {
				//Adapter
				editorAdapter = new EditorAlbumAdapter(MyAlbumsActivity.this, albums);
				albumEditorList.setAdapter(editorAdapter);
			}
		}
	}
	
	/**
	 * GETs the userId/albums path. The raw JSON is written to FileCache before parsing, so the
	 * next activity instance can show it from cache. albums keeps every parsed album, while list
	 * drops default and avatar ones; both are sorted by Album.ORDER. A response without "data"
	 * throws no exception, so empty lists are posted and both adapters become empty. Nothing runs
	 * when the user id or token is missing.
	 */
	private class LoadAlbumsTask implements Runnable {   //to load albums
		
		// when cached albums are already shown, no loading or error view is shown
		private boolean hasCachedAlbums;
		
		public LoadAlbumsTask(boolean hasCachedAlbums) {
			this.hasCachedAlbums = hasCachedAlbums;
		}

		public final void run() {

			final Context context = MyAlbumsActivity.this;
			final String userId = UserPrefs.getUserId(context);
			final String oauthToken = UserPrefs.getOauthToken(context);
			if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(oauthToken)) {

				final ArrayList<Album> albums = new ArrayList<Album>();
				final ArrayList<Album> list = new ArrayList<Album>();
				boolean failed = false;

				try {

					// Set before the request so that loadAlbums and the refresh button skip a
					// second load meanwhile.
					loading = true;
					String url = new UrlBuilder().append(userId).append("albums").toString();
					if (!hasCachedAlbums) {
						messageHandler.post(new ShowLoadingTask());
					}
					JSONObject json = NetUtils.getJson(context, url, oauthToken);
					if (json != null && json.has("data")) {
						FileCache.setAlbums(userId, json);
						JSONArray jsonArray = json.optJSONArray("data");
						if (jsonArray != null) {
							for (int index = 0; index < jsonArray.length(); index++) {
								Album album = Album.fromJson(jsonArray.optJSONObject(index));
								if (album != null) {
									albums.add(album);
									if (!"default".equals(album.type) && !"avatar".equals(album.type)) {
										list.add(album);
									}
								}
							}
						}
					}
					Collections.sort(list, Album.ORDER);
					Collections.sort(albums, Album.ORDER);
				} catch (NetUtils.NetworkException e) {
					failed = true;
					loading = false;
					messageHandler.sendEmptyMessage(0);
					if (!hasCachedAlbums) {
						messageHandler.post(new ShowNetworkErrorTask());
					}
				} finally {
					// Reached on success and failure alike, so the loading flag is cleared and the
					// loading view hidden in every outcome.
					loading = false;
					messageHandler.post(new HideLoadingTask());
					// Posted only when the load did not fail, so a network failure keeps the
					// current adapters and the error hint.
					if (!failed) {
						messageHandler.post(new ShowViewerListTask(albums));
						messageHandler.post(new ShowEditorListTask(list));
					}
				}
			}
		}
	}
	
	/**
	 * Runs on the UI thread and builds only the viewer adapter; editorAdapter stays as it is until
	 * a network load. Returns true whenever the cache holds a "data" array, even an empty one.
	 * Example: cached data [] gives true and an empty list, and the network load then runs
	 * quietly.
	 */
	private boolean loadAlbumsFromCache() {
		boolean ret = false;
		// Set before the cache read, so a missing cache still stops onResume from repeating the
		// automatic load.
		loadedFromCache = true;
		JSONObject json = FileCache.getAlbums(UserPrefs.getUserId(this));
		if ((json != null) && json.has("data")) {
			JSONArray jsonArray = json.optJSONArray("data");
			if (jsonArray != null) {
				ArrayList<Album> albums = new ArrayList<Album>();
				for (int index = 0; index < jsonArray.length(); index++) {
					Album album = Album.fromJson(jsonArray.optJSONObject(index));
					if (album != null) {
						albums.add(album);
					}
				}
				Collections.sort(albums, Album.ORDER);
				viewerAdapter = new ViewerAlbumAdapter(this, albums);
				albumViewerList.setAdapter(viewerAdapter);
				albumViewerList.setVisibility(View.VISIBLE);
				ret = true;
			}
		}
		return ret;
	}
}
