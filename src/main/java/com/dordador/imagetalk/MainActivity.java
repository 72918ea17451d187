/*
 * Runs the home screen: a sliding layout with a navigation menu, a feed list in the middle and a
 * friends panel. Cached feeds, friends and profile are shown at once from FileCache, and
 * AsyncTasks and worker threads then refresh them from the server. Those threads reach the UI only
 * through the shared handler, which maps numeric message codes to dialogs, toasts, popup and
 * download-notification updates. Unread counts and refresh flags live in the default
 * SharedPreferences: they are read by refreshIndicators whenever one of the broadcasts registered
 * between onResume and onPause arrives, and many are wiped in onDestroy. Location comes from
 * platform providers through PendingIntent broadcasts and falls back to a cell-id lookup when no
 * fix has arrived. onDestroy stops the background services, alarms and location registrations that
 * onCreate and onResume set up.
 */
package com.dordador.imagetalk;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.dordador.imagetalk.model.Comment;
import com.dordador.imagetalk.model.FeedParser;
import com.dordador.imagetalk.model.Friend;
import com.dordador.imagetalk.model.Identifiable;
import com.dordador.imagetalk.model.Location2;
import com.dordador.imagetalk.model.LocationWeather;
import com.dordador.imagetalk.model.NameEntry;
import com.dordador.imagetalk.model.PhotoPostItem;
import com.dordador.imagetalk.model.SocialActor;
import com.dordador.imagetalk.model.Timeline;
import com.dordador.imagetalk.model.UserBrief;
import com.dordador.imagetalk.model.UserDetail;
import com.dordador.imagetalk.model.UserProfile2;
import com.dordador.imagetalk.providers.ImageTalkContract;
import com.dordador.imagetalk.view.PopupFriendsNotificationView;
import com.dordador.sns.connection.SnsAccount;
import com.dordador.speexwrapper.RecordPlayer;
import com.dordador.util.ActivityLauncher;
import com.dordador.util.AppConfig;
import com.dordador.util.CellIdLocator;
import com.dordador.util.DownloadManager;
import com.dordador.util.FileCache;
import com.dordador.util.FileLogger;
import com.dordador.util.ImageLoader;
import com.dordador.util.ImageUtils;
import com.dordador.util.NetUtils;
import com.dordador.util.NetUtils.NetworkException;
import com.dordador.util.PhotoUploadManager;
import com.dordador.util.PicLoader;
import com.dordador.util.PinyinUtils;
import com.dordador.util.PinyinUtils.PinyinEntry;
import com.dordador.util.ToastUtils;
import com.dordador.util.UpdateInfo;
import com.dordador.util.UrlBuilder;
import com.dordador.util.UserPrefs;
import com.dordador.widget.HomeUpdateableListView;
import com.dordador.widget.HorizontalSlipLayout;
import com.dordador.widget.ComposerMenuView;
import com.dordador.widget.PagedAdapter;
import com.dordador.widget.PagedAdapter.PageRequest;
import com.dordador.widget.PagedAdapter.PageResult;
import com.dordador.widget.PagedAdapter.PagingInfo;
import com.dordador.widget.SuspendFrameListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends NetworkBaseActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener {

    public static boolean flag = false;

    /**
     * Badge views in the navigation menu; refreshIndicators sets their text and visibility from
     * the unread counts kept in preferences.
     */
    private TextView unreadMessageText;
    private TextView unreadNotificationText;
    private View newMenuIndicator;
    private View feedsNewIndicator;

    /**
     * Sliding container for the menu, feeds and friends panels; onBackPressed, onClick and
     * onResume query and move it through isLeft, isRight, scrollLeft, scrollRight and middleSate.
     */
    HorizontalSlipLayout slipLayout;
    HomeUpdateableListView feedsList;
    private ImageView feedsImage;

    /**
     * Friends list with a floating "edit" frame; its header view is added in onCreate, so adapter
     * positions are offset by getHeaderViewsCount in onItemClick.
     */
    SuspendFrameListView friendsList;
    TextView friendsCountText;
    TextView friendsEditText;

    /**
     * Floating menu for photo, status and check-in; while it is open, back presses close it first
     * and the feed popup view is shown.
     */
    ComposerMenuView composerMenu;

    /**
     * Starts from the cached profile JSON; loadUserProfile replaces it from the network on a
     * background thread and refreshPersonalSplash re-reads the cache. It stays null whenever
     * UserProfile2.fromJson returns null, and updateHeaderAvatar and loadFeeds check for that.
     */
    UserProfile2 userProfile;

    /**
     * Last known fix. While it is non-null, requestOneShotLocation and requestCellIdLocation
     * return at once; it is written by the location broadcasts and by the cell-id thread, and
     * cleared in onDestroy.
     */
    Location currentLocation;
    LocationManager locationManager;
    private Criteria locationCriteria;

    /**
     * Double-back-to-exit flag: the first back press at the base state sets it and shows a toast,
     * the second finishes, and any touch in dispatchTouchEvent clears it again.
     */
    private boolean backPressedOnce = false;

    /**
     * Update state shared by showUpdateDialog, startDownload, the notification helpers and
     * installDownloadedApk; showUpdateDialog sets updateInfo and downloadPath before a download
     * can be started.
     */
    UpdateInfo updateInfo = null;
    DownloadManager downloadManager = null;
    String downloadPath = null;
    Notification downloadNotification = null;
    NotificationManager notificationManager = null;

    /**
     * True only between onResume and onPause; it gates the update dialog and the one-shot location
     * request that locationListener makes when a provider is enabled.
     */
    boolean isActive = false;
    /**
     * One spinner dialog reused by both the splash upload (messages 10 to 30) and the splash reset
     * (messages 40 to 60).
     */
    private ProgressDialog progressDialog;

    /**
     * Checked by loadFriendshipRequests to skip a new load; the loader thread sets it and clears
     * it in its finally block.
     */
    private boolean isLoadingRequests = false;
    private boolean requestsLoaded = false;
    /**
     * Ids seen during the current friendship-request load; a put that returns non-null marks a
     * duplicate, which is then skipped.
     */
    private HashMap<String, Identifiable> requestMap = new HashMap<String, Identifiable>();
    /**
     * Queue behind the pull-down popup: showFriendsPopup shows entry 0 and the popup button
     * handlers remove the entry they acted on.
     */
    ArrayList<Identifiable> pendingRequests = new ArrayList<Identifiable>();

    /**
     * Request codes for onActivityResult; SELECT_SPLASH_PICTURE leads to the crop screen under
     * OPEN_CROP_SPLASH, and TAKE_PICTURE comes from the composer's camera item.
     */
    static final int SELECT_SPLASH_PICTURE = 2000;
    static final int OPEN_CROP_SPLASH = 3000;
    static public final int TAKE_PICTURE = 2012411;
    /**
     * Checked first in the TAKE_PICTURE result; when it is null or has no file path, the result
     * data URI and then the newest media-store image are tried.
     */
    Uri photoUri;
    /**
     * Path of the latest cropped splash; onActivityResult uploads it only when it differs from
     * uploadedSplashPath, so a file is not sent twice after a successful upload.
     */
    private String cropImagePath = null;

    /**
     * Set while UploadSplashRunnable or ResetSplashRunnable is running; onActivityResult and
     * resetSplash check them so they don't start a second worker.
     */
    private boolean isUploadingSplash = false;
    boolean isResettingSplash = false;
    private String uploadedSplashPath = null;

    /**
     * Default preferences and one long-lived editor, shared by the UI code and several worker
     * threads; every write through the editor is followed by commit.
     */
    protected SharedPreferences prefs;
    protected SharedPreferences.Editor prefsEditor;

    /**
     * Avatar and picture loaders are started in onStart and stopped in onStop, and they are handed
     * to every adapter and header that loads images.
     */
    PicLoader avatarLoader;
    ImageLoader imageLoader;
    /**
     * Both are built in loadFeeds and loadFriends; until then they are null, which
     * toggleFriendsEditMode, resetFriendsEditMode and hasNewFeeds allow for.
     */
    PagedAdapter<Identifiable> feedsAdapter;
    PagedAdapter<Identifiable> friendsAdapter;

    /**
     * Broadcast PendingIntents handed to LocationManager, so fixes for these requests arrive as
     * broadcasts with the two actions and never reach locationListener. The different actions keep
     * the two distinct although both use request code 0.
     */
    private PendingIntent oneShotLocationIntent = null;
    private PendingIntent backgroundLocationIntent = null;

    /**
     * Reads the cached profile, wires every view and listener, and, only when checkLoginState
     * passes, loads cached feeds and then starts the background refreshes, services and the
     * request load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The stored code defaults to 0, so a fresh install also counts as a version change.
        int oldVersionCode = PreferenceManager.getDefaultSharedPreferences(this).getInt("current_version_code", 0);
        int currentVersionCode = ImageUtils.getVersionCode(this);

        // Runs once per installed version: it stores whether camera apps exist, records the
        // current version code so the block is skipped on the next launch, and then resets
        // CameraAppManager to its default choice.
        if (currentVersionCode != oldVersionCode) {
            boolean hasSystemCameraApps = new CameraAppManager(this).hasCameraApps();

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putBoolean("system_camera_able", hasSystemCameraApps);
            editor.commit();

            SharedPreferences.Editor editor2 = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor2.putInt("current_version_code", currentVersionCode);
            editor2.commit();

            CameraAppManager manager = new CameraAppManager(this);
            manager.hasCameraApps();
            manager.resetToDefault();
        }

        // 获取用户个人资料
        String userId = UserPrefs.getUserId(this);
        // The cached profile lets the header show a splash and avatar before loadUserProfile
        // finishes on its background thread.
        JSONObject json = FileCache.getUserCache(userId);
        userProfile = UserProfile2.fromJson(json);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();

        imageLoader = new ImageLoader();
        avatarLoader = new PicLoader(this);

        // The criteria are only used by getBestProvider in requestOneShotLocation; fine accuracy
        // at medium power picks the provider that gets the listener registration.
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        locationCriteria = new Criteria();
        locationCriteria.setAccuracy(Criteria.ACCURACY_FINE);
        locationCriteria.setPowerRequirement(Criteria.POWER_MEDIUM);

        // FLAG_UPDATE_CURRENT reuses one PendingIntent per action, so removeUpdates with these
        // same objects in handlePlaceUpdated and onDestroy matches the registrations.
        Intent intent1 = new Intent("com.dordador.imagetalk.RequestLocationUpdateOneshot");
        oneShotLocationIntent = PendingIntent.getBroadcast(this, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent intent2 = new Intent("com.dordador.imagetalk.RequestLocationUpdateBackground");
        backgroundLocationIntent = PendingIntent.getBroadcast(this, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT);

        // The download listener is attached further down; notificationManager is used by the
        // download notification helpers.
        downloadManager = new DownloadManager(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The layout has to be inflated here, before any of the findViewById calls below.
        setContentView(R.layout.main);

        unreadMessageText = (TextView) findViewById(R.id.left_navigation_message_unread_indicator_text);
        unreadNotificationText = (TextView) findViewById(R.id.left_navigation_notification_unread_indicator_text);
        newMenuIndicator = findViewById(R.id.main_left_navigation_menu_new_indicator);
        feedsNewIndicator = findViewById(R.id.left_navigation_feeds_new_indicator_img);

        slipLayout = (HorizontalSlipLayout) findViewById(R.id.main_content_container);

        feedsImage = (ImageView) findViewById(R.id.left_navigation_feeds_img);
        feedsImage.setImageResource(R.drawable.btn_feeds_selected_drawable);

        feedsList = (HomeUpdateableListView) findViewById(R.id.main_feeds_list);

        friendsList = (SuspendFrameListView) findViewById(R.id.right_friends_list);
        // addHeaderView runs before loadFriends calls setAdapter, the order ListView needs on
        // older platform versions; passing false keeps the header from being selectable.
        friendsList.ShowSuspendFrame();
        View header = getLayoutInflater().inflate(R.layout.right_friends_list_header, null);

        friendsList.addHeaderView(header, null, false);
        friendsCountText = (TextView) findViewById(R.id.right_layout_friends_count_text);
        friendsEditText = (TextView) findViewById(R.id.right_layout_friends_edit_text);

        composerMenu = (ComposerMenuView) findViewById(R.id.main_composer_menu);

        TextView titleMe = (TextView) findViewById(R.id.left_navigation_title_text);
        // The name comes from preferences, so the title shows even when no profile is cached.
        titleMe.setText(UserPrefs.getUserName(this));

        // One dialog built up front; the handler sets its title and message for each splash
        // operation before showing it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // Entered on the first launch, or later while install_loged_succeed is still unset;
        // first_run is then set to false.
        if (prefs.getBoolean("first_run", true)
                || !prefs.getBoolean("install_loged_succeed", false)) {

            Thread sendThread = new Thread(new Runnable() {

                @Override
                public void run() {
                }
            });
            sendThread.start();

            prefsEditor.putBoolean("first_run", false);
            prefsEditor.commit();
        }

        // The callbacks run on the download thread, so they only post codes 5000, 6000 and 8000 to
        // the handler, and the notification and install work then runs on the main thread.
        downloadManager.setDownloadListener(new DownloadManager.DownloadListener() {

            @Override
            public void onDownloadProgress(int percent) {
                Handler handler = MainActivity.this.handler;

                if (handler != null) {
                    Message message = handler.obtainMessage(5000, percent, 0);
                    handler.sendMessage(message);
                }
            }

            @Override
            public void onDownloadSucceeded() {
                Handler handler = MainActivity.this.handler;

                if (handler != null) {
                        handler.sendEmptyMessage(6000);
                }
            }

            @Override
            public void onDownloadFailed() {
                Handler handler = MainActivity.this.handler;

                if (handler != null) {
                        handler.sendEmptyMessage(8000);
                }
            }

        });

        // Item clicks go to onItemClick, and the floating frame's button toggles edit mode through
        // toggleFriendsEditMode.
        friendsList.setOnItemClickListener(this);
        friendsList.setBtnOnClickListenner(new SuspendFrameListView.OnBtnClickListener() {

            @Override
            public void onClick() {
                toggleFriendsEditMode();
            }
        });

        // Pulling the feed list down fetches "{userId}/feeds"; FeedsRefreshTask checks hasNewFeeds
        // first and skips the download when nothing newer is reported.
        feedsList.setOnRefreshListener(new HomeUpdateableListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                String userId = UserPrefs.getUserId(MainActivity.this);
                String url = new UrlBuilder().path(userId).path("feeds").toString();
                FeedsRefreshTask refreshTask = new FeedsRefreshTask(
                        feedsAdapter, url);
                refreshTask.execute();
            }
        });

        // Pulling the friends list down fetches "{userId}/following/profiles", which also rewrites
        // the friends and pinyin caches.
        friendsList.setOnRefreshListener(new SuspendFrameListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                String userId = UserPrefs.getUserId(MainActivity.this);
                String url = new UrlBuilder().path(userId).path("following")
                        .path("profiles").toString();
                FriendsRefreshTask refreshTask = new FriendsRefreshTask(
                        friendsAdapter, url);
                refreshTask.execute();
            }
        });

        // Each time the layout settles in LEFT, the friends-panel request badge is rebuilt from
        // friendship_request_count. Values of 0 or less hide it, 1 to 98 show the number, and 99
        // or more show the max label; for example 5 shows "5" and 120 shows the max label.
        slipLayout.setOnSatedListener(new HorizontalSlipLayout.SlipStateListener() {
            @Override
            public void onSlipStateChanged(HorizontalSlipLayout.SlipStateListener.SlipState state) {
                if (state == HorizontalSlipLayout.SlipStateListener.SlipState.LEFT) {
                    TextView unreadCount = (TextView) findViewById(R.id.right_layout_friend_request_unread_count_text);
                    int requestCount = prefs.getInt("friendship_request_count", 0);

                    if (requestCount <= 0) {
                        unreadCount.setVisibility(View.GONE);
                    } else if (requestCount < 99) {
                        unreadCount.setVisibility(View.VISIBLE);
                        unreadCount.setText(String.valueOf(requestCount));
                    } else {
                        unreadCount.setVisibility(View.VISIBLE);
                        unreadCount.setText(R.string.max_indicator_label);
                    }
                }
            }
        });

        // Handled items close the composer and scroll the feed to the top; an unknown id returns
        // false before that step and leaves the composer as it is.
        composerMenu.setOnMenuItemClickListener(new ComposerMenuView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(View v) {
                switch (v.getId()) {
                    case R.id.main_composer_menu_btn_take_photo:
                        // The camera result returns as TAKE_PICTURE and is handled in
                        // onActivityResult, which falls back through several sources to find the
                        // image.
                        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PICTURE);
                        break;
                    case R.id.main_composer_menu_btn_post_status:
                        openPostStatus();
                        break;
                    case R.id.main_composer_menu_btn_check_in:
                        openCheckIn();
                        break;
                    default:
                        return false;
                }

                scrollToTopAndCloseComposer();
                return true;
            }
        });

        // Keeps the feed list's popup view in step with the composer: shown when it opens, closed
        // when it closes.
        composerMenu.setOnComposerCloseListener(new ComposerMenuView.OnComposerCloseListener() {
            @Override
            public void onComposerClose() {
                if (feedsList != null) {
                    feedsList.closePopupView();
                }
            }
        });

        composerMenu.setOnComposerOpenListener(new ComposerMenuView.OnComposerOpenListener() {
            @Override
            public void onComposerOpen() {
                if (feedsList != null) {
                    feedsList.startPopupView();
                }
            }
        });

        // The floating edit frame is hidden when unfreezing starts and reattached to
        // friendsEditText when it ends.
        slipLayout.setOnUnfreezingListener(new HorizontalSlipLayout.UnfreezeListener() {

            @Override
            public void onUnfreezeStart() {
                friendsList.UnShowSuspendFrame();
            }

            @Override
            public void onUnfreeze() {
                friendsList.setSuspendFrame(friendsEditText);
            }
        });

        // The feed list's own indicator is turned off; the listener below mirrors its show and
        // hide events onto the menu's feed indicator instead.
        feedsList.isSelfIndicatorShow(false);

        feedsList.setOnIndicatorShowChangedListemmer(new HomeUpdateableListView.OnIndicatorShowChangedListener() {
            @Override
            public void onShow() {
                    feedsNewIndicator.setVisibility(View.VISIBLE);
            }

            @Override
            public void onHide() {
                    feedsNewIndicator.setVisibility(View.INVISIBLE);
            }
        });

        // The header avatar closes an open composer first so it is not left open behind the
        // profile screen.
        feedsList.setHeaderCircleAvatarOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (composerMenu.hasComposerOpend()) {
                    composerMenu.closeComposer();
                }
                startActivity(new Intent(MainActivity.this, MySelfActivity.class));
            }
        });

        feedsList.setHeaderPersonalSplashOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSplashChooser();
            }
        });

        // Popup buttons act on the entry being shown: the left button ignores or rejects, the
        // right one accepts, and each closes the popup and drops the entry from pendingRequests.
        // The popup type tells whether the entry is a SocialActor or a Comment, so each cast
        // matches what showFriendsPopup passed in.
        feedsList.friendsNotificationView.setBtnClickListenner(new PopupFriendsNotificationView.OnClickListenner() {
            @Override
            public void LeftBtnOnClickListen(Object ent) {
                switch (feedsList.friendsNotificationView.getCurrentType()) {
                    case CONTACTS:
                    case TENCENT_WEIBO:
                    case SINA_WEIBO: {
                        SocialActor actor = (SocialActor) ent;
                        ignoreJoinedFriend(new UserBrief(actor.id, actor.name));
                        break;
                    }
                    case FRIEND_REQUEST: {
                        Comment comment = (Comment) ent;
                        rejectFriendRequest(new UserBrief(comment.id, comment.name));
                        break;
                    }
                }

                // The next queued entry is only shown when showFriendsPopup runs again after a new
                // message 9000.
                MainActivity.this.feedsList.closePopupView();
                pendingRequests.remove(ent);
            }

            @Override
            public void RightBtnOnClickListen(Object ent) {
                switch (feedsList.friendsNotificationView.getCurrentType()) {
                    case CONTACTS:
                    case TENCENT_WEIBO:
                    case SINA_WEIBO: {
                        SocialActor sa = (SocialActor) ent;
                        acceptFriendRequest(new UserBrief(sa.id, sa.name));
                        break;
                    }
                    case FRIEND_REQUEST: {
                        Comment comment = (Comment) ent;
                        //接受好友关系
                        acceptFriendRequest(new UserBrief(comment.id, comment.name));
                        break;
                    }
                }

                MainActivity.this.feedsList.closePopupView();
                pendingRequests.remove(ent);
            }

            // The left content area opens the friend lists for the two social-network popup types;
            // other types do nothing and the popup stays open.
            @Override
            public void LeftCtnOnClickListen(Object ent) {
                switch (feedsList.friendsNotificationView.getCurrentType()) {
                    case TENCENT_WEIBO:
                        openQQWeiboFriends();
                        break;
                    case SINA_WEIBO:
                        openSinaWeiboFriends();
                        break;
                    default:
                        break;
                }
            }

            // Dismissing a FRIEND_REQUEST popup also cancels notification id 1; no server call is
            // made and the stored request count is left as it is.
            @Override
            public void RightCtnOnClickListen(Object ent) {
                if (feedsList.friendsNotificationView.getCurrentType() == PopupFriendsNotificationView.PopupType.FRIEND_REQUEST) {
                    cancelFriendRequestNotification();
                }

                MainActivity.this.feedsList.closePopupView();
                pendingRequests.remove(ent);
            }
        });


        // When checkLoginState fails it has already finished the activity, so nothing below runs.
        // Otherwise feeds load from cache on the main thread, profile and update checks run off
        // it, and loadFriends runs in onPostExecute back on the main thread.
        if (checkLoginState()) {
            loadFeeds();

            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... arg0) {
                    loadUserProfile();
                    checkAppUpdate();
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    loadFriends();
                }

            }.execute(new Void[0]);

            // Services and the friendship-request load start one second later through the handler,
            // after the first layout and the cached loads.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startBackgroundServices();
                    loadFriendshipRequests();
                }
            }, 1000L);
        }
    }

    /**
     * Re-entry through a new intent checks the login again, scrolls the feed to the top and
     * refreshes it only while refresh_feeds_flag is set.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        checkLoginState();

        feedsList.setSelectionFromTop(0, 0);

        if (prefs.getBoolean("refresh_feeds_flag", false)) {
            feedsList.performRefresh();
        }
    }

    /**
     * Paired with onStop: the loaders only run while the activity is visible.
     */
    @Override
    protected void onStart() {
        super.onStart();

        imageLoader.start();
        avatarLoader.start();
    }

    /**
     * Collapses a right-open layout, consumes the one-shot request-refresh flag, registers the two
     * receivers, requests location and redraws the badges, place, splash and avatar from current
     * state.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (slipLayout.isRight()) {
            slipLayout.middleSate();
        }

        // The flag is read and then removed at once, so each time it is set causes exactly one
        // reload here.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean refreshing = prefs.getBoolean("refresh_friendship_request_flag", false);

        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("refresh_friendship_request_flag");
        editor.commit();

        if (refreshing) {
            loadFriendshipRequests();
        }

        // These actions cover location, place, check-all, unread-count and auth events;
        // networkReceiver sends each to a handler method.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dordador.imagetalk.LocationChanged");
        intentFilter.addAction("com.dordador.imagetalk.PlaceUpdated");
        intentFilter.addAction("com.dordador.imagetalk.CheckAllSucceed");
        intentFilter.addAction("com.dordador.imagetalk.UnreadNotificationCountChanged");
        intentFilter.addAction("com.dordador.imagetalk.UnreadMessageCountChanged");
        intentFilter.addAction("com.dordador.imagetalk.FriendshipRequestCountChanged");
        intentFilter.addAction("com.dordador.imagetalk.UnauthorizeError");
        intentFilter.addAction("com.dordador.imagetalk.NewFriendshipRequest");
        // Registered here and unregistered in onPause; the two calls must stay paired, because
        // unregisterReceiver throws for a receiver that is not registered.
        registerReceiver(networkReceiver, intentFilter);

        IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction("com.dordador.imagetalk.ActiveLocationUpdateProviderDisabled");
        registerReceiver(providerReceiver, intentFilter2);

        // Runs on every resume, so provider changes made in system settings take effect when the
        // user returns.
        requestLocationUpdates();

        // isActive is set before the refresh calls so that callbacks arriving during them see the
        // screen as active.
        isActive = true;
        refreshPersonalSplash();
        refreshIndicators();
        refreshCurrentPlace();
        updateHeaderAvatar();
    }

    /**
     * Falls back to the id and name in preferences when no profile could be parsed, so the header
     * always gets a UserBrief.
     */
    private void updateHeaderAvatar() {
        if (userProfile != null) {
            feedsList.setHeaderUserAvatar(avatarLoader, imageLoader, new UserBrief(userProfile.id, userProfile.name));
        } else {
            feedsList.setHeaderUserAvatar(avatarLoader, imageLoader, new UserBrief(UserPrefs.getUserId(this), UserPrefs.getUserName(this)));
        }
    }

    /**
     * Undoes onResume's registrations, so broadcasts sent while paused are not seen and badges are
     * redrawn on the next resume.
     */
    @Override
    protected void onPause() {
        unregisterReceiver(networkReceiver);
        unregisterReceiver(providerReceiver);

        isActive = false;

        super.onPause();
    }

    /**
     * Stops the loaders that onStart started.
     */
    @Override
    protected void onStop() {
        avatarLoader.stop();
        imageLoader.stop();

        super.onStop();
    }

    /**
     * Tears down the session: services, alarms, location registrations, notifications, session
     * preference keys, the upload queue state, map manager, shared request list and audio players.
     */
    @Override
    protected void onDestroy() {
        ImageLoader.clearCache();

        // Paired with startBackgroundServices, which sets app_active to true.
        prefsEditor.putBoolean("app_active", false);
        prefsEditor.commit();

        // The PendingIntent is built with the same action and request code 0 that
        // startBackgroundServices uses, so cancel matches the CheckAll alarm before the service is
        // stopped.
        Intent contactsUpIntent1 = new Intent("com.dordador.imagetalk.CheckAll");
        PendingIntent sender1 = PendingIntent.getService(this, 0, contactsUpIntent1, 0);
        AlarmManager am1 = (AlarmManager) getSystemService(ALARM_SERVICE);
        am1.cancel(sender1);
        stopService(new Intent("com.dordador.imagetalk.CheckAll"));

        // Session counters and timestamps are removed so the next launch starts from missing keys,
        // which refreshIndicators reads as 0.
        prefsEditor.remove("latest_friendship_request_update_time");
        prefsEditor.remove("latest_message_update_time");
        prefsEditor.remove("latest_notification_update_time");
        prefsEditor.remove("unread_message_count");
        prefsEditor.remove("unread_notificaiton_count");
        prefsEditor.remove("friendship_request_count");
        prefsEditor.remove("unread_sys_notification_count");
        prefsEditor
                .remove("latest_sys_notification_update_time");
        prefsEditor.remove("refresh_feeds_flag");
        prefsEditor.commit();

        stopService(new Intent("com.dordador.imagetalk.PostPhotoQueueManageService"));
        stopService(new Intent("com.dordador.imagetalk.PostPhotoService"));

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(4);

        String userId = UserPrefs.getUserId(this);

        // The user id is concatenated into the selection string, so this runs only when an id is
        // present.
        if (!TextUtils.isEmpty(userId)) {
            // Rows with post_status 4 are deleted for this user; cleanPostingDrafts then relabels
            // the posting rows whose uploader has gone.
            String where = "user_id = " + userId + " AND post_status = 4";
            getContentResolver().delete(ImageTalkContract.PhotoPostQueue.CONTENT_URI, where, null);
            // 上传任务已不存在的草稿重新标记状态
            cleanPostingDrafts(userId);

            // clearUploads comes after cleanPostingDrafts, because that method uses
            // PhotoUploadManager.findUploader to decide which rows still have a live upload.
            PhotoUploadManager.clearUploads();
        }

        stopService(new Intent("com.dordador.imagetalk.PostAudioQueueManageService"));
        stopService(new Intent("com.dordador.imagetalk.PostAudioService"));

        // Cancels the cell-id location alarm and service with the same action and request code as
        // restartCellIdLocation.
        Intent activeUpIntent = new Intent("com.dordador.imagetalk.RequestLocationWithCellId");
        PendingIntent sender = PendingIntent.getService(this, 0, activeUpIntent, 0);
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.cancel(sender);
        stopService(new Intent("com.dordador.imagetalk.RequestLocationWithCellId"));

        // Removes all three location registrations: the two broadcast PendingIntents and the
        // best-provider listener.
        if (this.locationManager != null) {
            this.locationManager.removeUpdates(oneShotLocationIntent);
            this.locationManager.removeUpdates(backgroundLocationIntent);
            this.locationManager.removeUpdates(locationListener);
        }
        currentLocation = null;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
            }

        });
        thread.start();

        currentLocation = null;

        prefsEditor.remove("address");
        prefsEditor.commit();

        UserPrefs.clearSavedLocation(MainActivity.this);

        // The application-wide map manager is destroyed and set to null, so the next user of it
        // has to create it again.
        ImageTalkApplication application = (ImageTalkApplication) getApplication();
        if (application.mapManager != null) {
            application.mapManager.destroy();
            application.mapManager = null;
        }

        ImageTalkApplication.requests.clear();

        RecordPlayer.releaseAll();

        super.onDestroy();
    }

    /**
     * Back closes the composer first, then a side panel; only at the base state does the two-press
     * exit apply.
     */
    @Override
    public void onBackPressed() {
        if (composerMenu.hasComposerOpend()) {
            composerMenu.closeComposer();
            return;
        }

        if (slipLayout.isLeft()) {
            slipLayout.scrollLeft();
            return;
        }

        if (slipLayout.isRight()) {
            slipLayout.scrollRight();
            return;
        }

        // A touch between the two presses clears backPressedOnce in dispatchTouchEvent, so the
        // exit needs two back presses in a row.
        if (backPressedOnce) {
            super.onBackPressed();
        } else {
            backPressedOnce = true;
            ToastUtils.showLong(this, getString(R.string.exit_alert));
        }
    }

    /**
     * Dispatches menu and panel clicks by view id; menu items that open another screen slide the
     * layout back after a short delay.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.main_left_navigation_menu:
                slipLayout.scrollRight();
                break;
            case R.id.main_right_friendship:
                slipLayout.scrollLeft();
                break;
            case R.id.left_navigation_feeds_item:
                slipLayout.scrollRight();

                // When the feeds item is chosen while new feeds are flagged, the list jumps to the
                // top and refreshes.
                if (prefs.getBoolean("refresh_feeds_flag", false)) {

                    feedsList.setSelectionFromTop(0, 0);
                    feedsList.performRefresh();
                }
                break;
            case R.id.left_navigation_hello_imagetalk_world_item:
                Intent helloIntent = new Intent(this, HelloImageTalkWorldActivity.class);
                startActivity(helloIntent);
                // The slide runs 300 ms later, after the new activity has started, through
                // scrollRightDelayed.
                scrollRightDelayed();
                break;
            case R.id.left_navigation_myself_item:
                Intent myselfIntent = new Intent(this, MySelfActivity.class);
                startActivity(myselfIntent);
                scrollRightDelayed();

                break;
            case R.id.left_navigation_album_item:
                Intent albumIntent = new Intent(this, MyAlbumsActivity.class);
                startActivity(albumIntent);
                scrollRightDelayed();
                break;
            case R.id.left_navigation_place_item:
                Intent placeIntent = new Intent(this, PlaceActivity.class);
                startActivity(placeIntent);
                scrollRightDelayed();

                break;
            case R.id.left_navigation_message_item:
                Intent messageIntent = new Intent(this, MessagesActivity.class);
                startActivity(messageIntent);
                scrollRightDelayed();
                break;
            case R.id.left_navigation_notification_item:
                Intent notificationIntent = new Intent(this, NotificationActivity.class);
                startActivity(notificationIntent);
                scrollRightDelayed();
                break;
            case R.id.left_navigation_setting_item:
                Intent settingIntent = new Intent(this, SettingActivity.class);
                startActivity(settingIntent);
                scrollRightDelayed();
                break;
            case R.id.right_friends_list_header_add_friends:
                Intent findFriendsIntent = new Intent(this, FindFriendsActivity.class);
                startActivity(findFriendsIntent);
                break;

            // Same toggle as toggleFriendsEditMode, but it relabels friendsEditText instead of the
            // floating frame's button; it only acts once loadFriends has installed a
            // FriendsListAdapter.
            case R.id.right_layout_friends_edit_text:
                ArrayAdapter<Identifiable> adapter = friendsAdapter != null ? friendsAdapter.getSource() : null;

                if (adapter != null && adapter instanceof FriendsListAdapter) {
                    FriendsListAdapter faBaseAdapter = (FriendsListAdapter) adapter;

                    faBaseAdapter.setEditMode(!faBaseAdapter.getEditMode());
                    friendsAdapter.notifyDataSetChanged();

                    if (faBaseAdapter.getEditMode()) {
                        friendsEditText.setText(R.string.done);
                    } else {
                        friendsEditText.setText(R.string.edit);
                    }
                }

                break;
        }
    }

    /**
     * Flips edit mode on the wrapped FriendsListAdapter, notifies the paged adapter so rows
     * redraw, and sets the floating frame's button to done or edit.
     */
    private void toggleFriendsEditMode() {
        ArrayAdapter<Identifiable> adapter = friendsAdapter != null ? friendsAdapter.getSource() : null;

        if (adapter != null
                && adapter instanceof FriendsListAdapter) {
            FriendsListAdapter faBaseAdapter = (FriendsListAdapter) adapter;

            faBaseAdapter.setEditMode(!faBaseAdapter.getEditMode());
            friendsAdapter.notifyDataSetChanged();

            if (faBaseAdapter.getEditMode()) {
                friendsList.setBtnText(getResources().getString(R.string.done));
            } else {
                friendsList.setBtnText(getResources().getString(R.string.edit));
            }
        }
    }

    /**
     * Posted through the handler so the slide happens 300 ms later on the main thread.
     */
    private void scrollRightDelayed() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                slipLayout.scrollRight();
            }
        }, 300);
    }

    private void openPostStatus() {
        startActivity(new Intent(this, PostStatusActivity.class));
    }

    /**
     * The extras open the place chooser for a check-in from the home screen, not for a photo post.
     */
    private void openCheckIn() {
        Intent intent = new Intent(this, PlaceChooserActivity.class);
        intent.putExtra("from_main", true);
        intent.putExtra("for_checkin", true);
        intent.putExtra("post_photo", false);
        intent.putExtra("no_choose_place_hint", true);
        startActivity(intent);
    }

    /**
     * Called after a composer action so the user sees the top of the feed when they come back.
     */
    private void scrollToTopAndCloseComposer() {
        feedsList.setSelectionFromTop(0, 0);
        composerMenu.closeComposer();
    }

    /**
     * Forces edit mode off after a friends refresh; it then reads getEditMode back so both labels
     * match what the adapter reports.
     */
    private void resetFriendsEditMode() {
        if (friendsAdapter != null) {
            ArrayAdapter<Identifiable> adapter = friendsAdapter.getSource();

            if (adapter != null
                    && adapter instanceof FriendsListAdapter) {

                FriendsListAdapter faBaseAdapter = (FriendsListAdapter) adapter;
                faBaseAdapter.setEditMode(false);
                friendsAdapter.notifyDataSetChanged();

                if (faBaseAdapter.getEditMode()) {
                    friendsEditText.setText(R.string.done);
                    friendsList.setBtnText(getResources().getString(R.string.done));
                } else {
                    friendsEditText.setText(R.string.edit);
                    friendsList.setBtnText(getResources().getString(R.string.edit));
                }
            }
        }
    }

    /**
     * The address comes from preferences saved with the location, so the header shows the last
     * resolved place.
     */
    private void refreshCurrentPlace() {
        String address = UserPrefs.getAddress(this);
        if (feedsList != null) {
            feedsList.setCurrentPlace(address);
        }
    }

    /**
     * Rebuilds every badge from preferences. The notification badge sums unread notifications,
     * system notifications and friendship requests, for example 3 + 1 + 2 = 6. It uses the same
     * rule as the friends badge: 0 or less is hidden, below 99 shows the number, and 99 or more
     * shows the max label. The menu dot shows if any count is positive or new feeds are flagged.
     */
    final void refreshIndicators() {
        int unreadMessageCount = prefs.getInt("unread_message_count", 0);
        if (unreadMessageCount <= 0) {
            unreadMessageText.setVisibility(View.INVISIBLE);
        } else if (unreadMessageCount < 99) {
            unreadMessageText.setVisibility(View.VISIBLE);
            unreadMessageText.setText(String.valueOf(unreadMessageCount));
        } else {
            unreadMessageText.setVisibility(View.VISIBLE);
            unreadMessageText.setText(R.string.max_indicator_label);
        }

        int unreadNotificationCount = prefs.getInt(
                "unread_notificaiton_count", 0)
                + prefs.getInt("unread_sys_notification_count", 0);
        int requestCount = prefs.getInt("friendship_request_count", 0);

        unreadNotificationCount += requestCount;
        boolean hasNewFeeds = prefs.getBoolean("refresh_feeds_flag",
                false);

        if (hasNewFeeds) {
            feedsNewIndicator.setVisibility(View.VISIBLE);
        } else {
            feedsNewIndicator.setVisibility(View.INVISIBLE);
        }

        if (unreadNotificationCount <= 0) {
            unreadNotificationText.setVisibility(View.INVISIBLE);
        } else if (unreadNotificationCount < 99) {
            unreadNotificationText.setVisibility(View.VISIBLE);
            unreadNotificationText.setText(String
                    .valueOf(unreadNotificationCount));
        } else {
            unreadNotificationText.setVisibility(View.VISIBLE);
            unreadNotificationText.setText(R.string.max_indicator_label);
        }

        // requestCount is already part of unreadNotificationCount, so a positive request count
        // also makes the notification badge show.
        if (unreadMessageCount > 0 || unreadNotificationCount > 0
                || requestCount > 0 || hasNewFeeds) {
            newMenuIndicator.setVisibility(View.VISIBLE);
        } else {
            newMenuIndicator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Stops any running CheckAll alarm and service first so there is one fresh instance. It then
     * marks the app active and starts the three services only when the user id, the token and
     * activation are all present.
     */
    private void startBackgroundServices() {
        Intent checkAllIntent = new Intent("com.dordador.imagetalk.CheckAll");
        PendingIntent sender = PendingIntent.getService(this, 0, checkAllIntent, 0);
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.cancel(sender);
        stopService(new Intent("com.dordador.imagetalk.CheckAll"));

        prefsEditor.putBoolean("app_active", true);
        prefsEditor.commit();

        String userId = UserPrefs.getUserId(this);
        String oauthToken = ImageUtils.getOauthToken(this);

        // If any of the three checks fails, app_active is still true but no service is started.
        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(oauthToken) && UserPrefs.isAppActivated(this)) {
            startService(new Intent("com.dordador.imagetalk.CheckAll"));
            startService(new Intent("com.dordador.imagetalk.PostPhotoQueueManageService"));
            startService(new Intent("com.dordador.imagetalk.PostAudioQueueManageService"));
        }
    }

    /**
     * Rows for this user still at post_status 1 are read into memory and the cursor is closed.
     * Each row whose md5 has no live uploader is then set to status 2, so a draft with no running
     * upload does not keep its posting status.
     */
    private void cleanPostingDrafts(String userId) {
        ArrayList<PhotoPostItem> items = new ArrayList<PhotoPostItem>();
        ContentValues values = new ContentValues();
        values.put("post_status", Integer.valueOf(2));
        String where = "user_id = " + userId + " AND post_status = 1";

        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(ImageTalkContract.PhotoPostQueue.CONTENT_URI, null, where, null, null);
            while (cursor.moveToNext()) {
                items.add(ImageUtils.readPhotoRecord(cursor));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // The updates go by md5 after the cursor is closed, so no cursor is held open while
        // writing.
        if (items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                PhotoPostItem item = items.get(i);
                if (item != null && PhotoUploadManager.findUploader(item) == null) {
                    ImageTalkContract.PhotoPostQueue.updateByMd5(getContentResolver(), item.md5, values);
                }
            }
        }
    }

    /**
     * Stops and cancels the cell-id service and its alarm before starting it again, so only one
     * instance runs.
     */
    final void restartCellIdLocation() {
        this.stopService(new Intent("com.dordador.imagetalk.RequestLocationWithCellId"));

        Intent contactsUpIntent = new Intent("com.dordador.imagetalk.RequestLocationWithCellId");
        PendingIntent sender = PendingIntent.getService(this, 0, contactsUpIntent, 0);
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.cancel(sender);

        this.startService(new Intent("com.dordador.imagetalk.RequestLocationWithCellId"));
    }

    /**
     * The header counts as position 0, so the adapter index is position minus getHeaderViewsCount;
     * only Friend items open a profile.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == friendsList) {
            int index = position - friendsList.getHeaderViewsCount();
            if (index >= 0 && index < friendsList.getCount()) {
                Object item = friendsAdapter.getItem(index);
                if (item != null && item instanceof Friend) {
                    ActivityLauncher.openUserProfile(this, (Friend) item);
                }
            }
        }
    }

    /**
     * Registered only while resumed. Place and location actions update currentLocation and the
     * header place, count actions redraw badges, an auth error sends the user back to login, and a
     * new friendship request reloads the requests.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent arg1) {
            String action = arg1.getAction();

            // PlaceUpdated also stops the one-shot provider updates in handlePlaceUpdated;
            // LocationChanged only stores the fix.
            if ("com.dordador.imagetalk.PlaceUpdated".equals(action)) {
                FileLogger.writeLog("Receive Broadcast: " + action + " in MainActivity");

                Location location = (Location) arg1.getParcelableExtra("extrac_key_location");
                handlePlaceUpdated(location);
            } else if ("com.dordador.imagetalk.LocationChanged".equals(action)) {
                FileLogger.writeLog("Receive Broadcast: " + action + " in MainActivity");

                Location location = (Location) arg1.getParcelableExtra("extrac_key_location");
                handleLocationChanged(location);
            } else if ("com.dordador.imagetalk.CheckAllSucceed".equals(action)
                    || "com.dordador.imagetalk.UnreadMessageCountChanged".equals(action)
                    || "com.dordador.imagetalk.UnreadNotificationCountChanged"
                    .equals(action)
                    || "com.dordador.imagetalk.FriendshipRequestCountChanged"
                    .equals(action)) {
                refreshIndicators();
            } else if ("com.dordador.imagetalk.UnauthorizeError".equals(action)) {
                handleUnauthorized();
            } else if ("com.dordador.imagetalk.NewFriendshipRequest".equals(action)) {
                loadFriendshipRequests();
            }
        }

    };

    /**
     * Registered in requestOneShotLocation only for a best provider that is disabled; its one
     * active callback is onProviderEnabled, which asks for a one-shot fix when that provider is
     * turned on while the screen is active.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
            // 请求一次位置更新
            if (isActive) {
                requestOneShotLocation();
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Reacts to a disabled provider by running requestLocationUpdates again, which picks another
     * provider or falls back to cell id. A missing extra counts as disabled.
     */
    private BroadcastReceiver providerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent arg1) {
            // The extra defaults to false, so a broadcast without it also triggers the re-request.
            boolean providerEnabled = arg1.getBooleanExtra("providerEnabled", false);

            if (!providerEnabled) {
                requestLocationUpdates();
            }
        }

    };

    /**
     * Any touch resets the double-back exit, so a back press after interacting needs to be
     * repeated.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        backPressedOnce = false;
        return super.dispatchTouchEvent(ev);
    }

    /**
     * With location enabled it asks for a one-shot fix, registers background updates, and
     * schedules a cell-id fallback if no fix exists one second later. With location disabled it
     * offers the settings screen, asks for a cell-id fix and restarts the cell-id service.
     */
    private void requestLocationUpdates() {
        FileLogger.writeLog("RequestLocationUpdates");

        // 注册定位器
        if (ImageUtils.isLocationEnabled(this)) {
            FileLogger.writeLog("Location Provider is availiable");

            // 自动地请求一次位置更新
            requestOneShotLocation();

            FileLogger.writeLog("Request Location Update Background in MainActivity");

            // The network provider is preferred over GPS; if neither is enabled provider stays
            // null and no background registration is made.
            String provider = null;
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                provider = LocationManager.NETWORK_PROVIDER;
            } else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                provider = LocationManager.GPS_PROVIDER;
            }

            if (!TextUtils.isEmpty(provider)) {
                locationManager.removeUpdates(backgroundLocationIntent);
                // Background fixes arrive at most every 180000 ms (3 minutes) with no minimum
                // distance. The earlier removeUpdates drops any previous registration for this
                // PendingIntent.
                locationManager.requestLocationUpdates(provider, 180000L, 0, backgroundLocationIntent);
            }

            // The one-second wait runs on its own thread so the main thread is not blocked;
            // requestCellIdLocation also returns early if a fix has arrived in the meantime.
            if (currentLocation == null) {
                if (locationManager != null) {

                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                sleep(1000);
                            } catch (InterruptedException e) {
                            }

                            // 一秒后仍未定位时改用基站定位
                            if (currentLocation == null) {
                                requestCellIdLocation();
                            }
                        }

                    }.start();
                }
            }
        } else {
            // Location services are off, so the only source used is the cell-id locator.
            FileLogger.writeLog("Location Provider is not availiable");

            // 通知用户GPS不可用
            if (currentLocation == null) {
                // The try keeps a failure while building or showing the dialog from stopping the
                // cell-id fallback below.
                try {
                    if (!ImageUtils.isLocationEnabled(this)) {
                        AlertDialog dialog = new AlertDialog.Builder(this)
                                .setTitle(R.string.location_alert)
                                .setMessage(R.string.location_unavailiable)
                                .setCancelable(true)
                                .setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // FLAG_ACTIVITY_NEW_TASK opens the system location
                                        // settings as a separate task.
                                        Intent settings = new Intent(
                                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(settings);
                                    }

                                }).setNegativeButton(R.string.cancel, null)
                                .create();

                        dialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // requestCellIdLocation does a one-time lookup now, and restartCellIdLocation restarts
            // the service that runs the cell-id requests.
            requestCellIdLocation();
            restartCellIdLocation();
        }
    }

    /**
     * Skips work when a fix exists; otherwise CellIdLocator.locate runs on a new thread, and a
     * result is saved to preferences and passed on for a one-shot place update.
     */
    final void requestCellIdLocation() {
        if (currentLocation != null) {
            FileLogger.writeLog("Current Location is not null, Just return in MainActivity");

            return;
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                FileLogger.writeLog("Request Location Update With Cell ID in MainActivity");

                if (currentLocation == null) {
                    // The null check inside the thread skips the lookup when a provider fix
                    // arrived after the thread was started.
                    currentLocation = CellIdLocator.locate(MainActivity.this);

                    if (currentLocation != null) {
                        UserPrefs.saveLocation(MainActivity.this, currentLocation);
                        ActivityLauncher.startOneShotLocationUpdate(MainActivity.this, currentLocation);
                    }
                }
            }

        });
        thread.start();
    }

    /**
     * Registers for continuous fixes (min time 0, min distance 0) on the preferred provider until
     * handlePlaceUpdated removes the PendingIntent. It also tries the criteria's best provider
     * through locationListener.
     */
    private void requestOneShotLocation() {
        if (currentLocation != null) {
            FileLogger.writeLog("Current Location is not null, Just return in MainActivity");

            return;
        }

        FileLogger.writeLog("Request Location Update OneShot in MainActivity");

        String provider = null;
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
        } else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.GPS_PROVIDER;
        }

        if (!TextUtils.isEmpty(provider)) {
            locationManager.requestLocationUpdates(provider, 0, 0, oneShotLocationIntent);
        }

        // getBestProvider with enabledOnly false may return a disabled provider. The listener is
        // added only when that provider differs from the one chosen above and is disabled, so
        // onProviderEnabled can react when the user turns it on. For example, with network on and
        // GPS best but off, fixes come from network and the listener waits on GPS.
        String bestProvider = locationManager.getBestProvider(locationCriteria, false);
        // 尝试使用最佳供应商测试一次
        if (!TextUtils.isEmpty(bestProvider) && !bestProvider.equals(provider)
                && !locationManager.isProviderEnabled(bestProvider)) {
            locationManager.requestLocationUpdates(bestProvider, 0, 0, locationListener, getMainLooper());
        }
    }

    /**
     * Returns true only when a user id, an OAuth token and activation are all present. Otherwise
     * it finishes this activity and opens either the splash screen with relogin set or the profile
     * setup screen.
     */
    private boolean checkLoginState() {
        String userId = UserPrefs.getUserId(this);
        String oauthToken = UserPrefs.getOauthToken(this);

        // CLEAR_TOP with relogin makes the splash screen start a fresh login.
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(oauthToken)) {
            finish();

            Intent intent = new Intent(this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("relogin", true);
            startActivity(intent);

            return false;
        } else {
            // 检测当前帐号是否已激活(Activated)
            if (UserPrefs.isAppActivated(this)) {
                return true;
            } else {
                finish();
                ActivityLauncher.openProfileInit(this, (SnsAccount) null);
                return false;
            }
        }
    }

    /**
     * Called for the UnauthorizeError broadcast: finishes, shows a toast and returns to the splash
     * screen in relogin mode. SINGLE_TOP reuses an existing splash instance instead of making a
     * new one.
     */
    private void handleUnauthorized() {
        finish();

        ToastUtils.showShort(this, getString(R.string.oauth_token_invalid));

        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("relogin", true);
        startActivity(intent);
    }

    /**
     * Runs on the AsyncTask thread started in onCreate and blocks on the network. An update is
     * offered only when the status is not "up-to-dated", the parsed versionCode is higher than the
     * installed one and the screen is active; the dialog is shown through handler code 4000.
     */
    private void checkAppUpdate() {
        try {
            int versionCode = ImageUtils.getVersionCode(this);
            String url = new UrlBuilder().path("app_update").param("platform", "android")
                    .param("app_name", "com.dordador.imagetalk")
                    .param("version_code", String.valueOf(versionCode)).toString();
            JSONObject json = NetUtils.getJson(this, url, null);

            // A null response or the "up-to-dated" status ends the check without an update.
            if (json != null && !"up-to-dated".equals(json.optString("status"))) {
                UpdateInfo info = UpdateInfo.parse(json);

                if (info != null && info.versionCode > versionCode && isActive) {
                    Message message = Message.obtain(handler, 4000);
                    message.obj = info;
                    handler.sendMessage(message);
                }
            }
        } catch (NetworkException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the main thread for code 4000. It fills a layout with the version tip, change log
     * and package size. An optional update gets download and cancel buttons. A mandatory one gets
     * only a download button and finishes the activity when the dialog is cancelled.
     */
    private void showUpdateDialog(Message msg) {
        Context context = MainActivity.this;

        try {
            updateInfo = (UpdateInfo) msg.obj;

            if (updateInfo != null && isActive) {
                // The APK goes to the temp directory as displayName plus versionName, for example
                // "App" and "1.2" give "<tmp>/App1.2.apk"; installDownloadedApk reads the same
                // path.
                downloadPath = AppConfig.tmpDirectory + "/"
                        + updateInfo.displayName
                        + updateInfo.versionName + ".apk";

                View layout = getLayoutInflater().inflate(R.layout.app_update_log_layout, null);

                TextView tipText = (TextView) layout.findViewById(R.id.app_update_log_text);
                ListView changeLog = (ListView) layout.findViewById(R.id.app_update_log_list);
                TextView failedHint = (TextView) layout.findViewById(R.id.app_update_failed_hint);

                String tip = getString(R.string.checked_new_version_to_download,
                        updateInfo.displayName + updateInfo.versionName);
                tipText.setText(tip);

                changeLog.setAdapter(new UpdateLogAdapter(context,
                        updateInfo.changeLogs));

                failedHint.setText(getString(R.string.update_app_failed_hint,
                        ImageUtils.formatMegabytes(updateInfo.packageSize)));

                AlertDialog dialog = null;

                // Both branches call startDownload and createDownloadNotification in the same
                // order.
                if (!updateInfo.mandatoryUpdate) {
                    dialog = new AlertDialog.Builder(context)
                            .setTitle(R.string.auto_update)
                            .setView(layout)
                            .setPositiveButton(R.string.download_latest_version, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    startDownload();
                                    createDownloadNotification();
                                }

                            })
                            .setNegativeButton(R.string.cancel_download_latest_version, null)
                            .create();

                    dialog.setCancelable(true);
                } else {

                    dialog = new AlertDialog.Builder(context)
                            .setTitle(R.string.auto_update)
                            .setView(layout)
                            .setNeutralButton(R.string.download_latest_version, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    startDownload();
                                    createDownloadNotification();
                                }

                            }).create();

                    dialog.setCancelable(true);
                    // Cancelling a mandatory update dialog, for example with back, closes the
                    // app's home screen.
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    });
                }

                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The download blocks, so it runs on its own thread; progress and the final result come back
     * through the listener set in onCreate.
     */
    private void startDownload() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                downloadManager.download(updateInfo.downloadUrl, downloadPath, null);
            }
        }).start();
    }

    /**
     * Builds notification id 3 with a custom progress layout. updateDownloadProgress and
     * showDownloadFailed re-post the same object under that id. Tapping it sends the
     * DownloadNewVersion broadcast.
     */
    private void createDownloadNotification() {
        String appName = updateInfo.displayName + updateInfo.versionName;

        downloadNotification = new Notification(R.drawable.icon_download, appName, System.currentTimeMillis());
        // FLAG_AUTO_CANCEL removes the notification when the user taps it.
        downloadNotification.flags |= Notification.FLAG_AUTO_CANCEL;
        downloadNotification.contentView = new RemoteViews(getPackageName(), R.layout.app_download_progress_layout);
        downloadNotification.contentView.setTextViewText(R.id.app_download_progress_titile, appName);

        PendingIntent contentIntent = PendingIntent.getBroadcast(this, 0,
                new Intent("com.dordador.imagetalk.DownloadNewVersion"), 0);
        downloadNotification.contentIntent = contentIntent;

        notificationManager.notify(3, downloadNotification);
    }

    /**
     * Handler code 5000 passes the percent in arg1; the bar runs to a maximum of 100 and the label
     * reads, for example, "42%".
     */
    private void updateDownloadProgress(int percent) {
        try {
            if (downloadNotification != null
                    && notificationManager != null) {

                downloadNotification.contentView.setProgressBar(
                        R.id.app_download_progress, 100, percent,
                        false);
                downloadNotification.contentView
                        .setTextViewText(
                                R.id.app_download_progress_text, percent
                                        + "%");
                notificationManager.notify(3, downloadNotification);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Installs only when the file's md5 is non-empty and equals updateInfo.md5; otherwise it shows
     * a download-error toast. The APK is opened by file URI with the package-archive MIME type.
     */
    private void installDownloadedApk() {
        String md5 = ImageUtils.getFileMd5(new File(downloadPath));

        if (!TextUtils.isEmpty(md5)
                && md5.equals(updateInfo.md5)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(
                    Uri.parse("file://" + downloadPath),
                    "application/vnd.android.package-archive");
            startActivity(intent);
        } else {
            ToastUtils.showShort(MainActivity.this, getString(R.string.download_err));
        }
    }

    /**
     * Handler code 8000: resets the bar to 0 and shows the failure text on the notification built
     * by createDownloadNotification.
     */
    private void showDownloadFailed() {
        downloadNotification.contentView.setProgressBar(
                R.id.app_download_progress, 100, 0, false);
        downloadNotification.contentView.setTextViewText(
                R.id.app_download_progress_text,
                getString(R.string.download_failed));
        notificationManager.notify(3, downloadNotification);
    }

    /**
     * A resolved place ends the one-shot provider updates. A null location keeps the previous fix,
     * but the place text is still refreshed.
     */
    private void handlePlaceUpdated(Location location) {
        if (location != null) {
            currentLocation = location;
        }

        refreshCurrentPlace();

        if (locationManager != null) {
            locationManager.removeUpdates(oneShotLocationIntent);
        }
    }

    /**
     * Unlike handlePlaceUpdated, the one-shot registration stays active here.
     */
    private void handleLocationChanged(Location location) {
        if (location != null) {
            currentLocation = location;
        }

        refreshCurrentPlace();
    }

    /**
     * Runs on a background thread and only when logged in and activated. It reloads the profile
     * and account status, refreshes the cache and the splash header through the handler, and
     * writes the account flags to preferences in one commit. A network error leaves preferences
     * untouched.
     */
    private void loadUserProfile() {
        String userId = UserPrefs.getUserId(this);
        String oauthToken = UserPrefs.getOauthToken(this);

        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(oauthToken) && UserPrefs.isAppActivated(this)) {
            try {
                JSONObject profile = NetUtils.getJson(this, new UrlBuilder().path(userId).toString(), oauthToken);
                if (profile != null) {
                    userProfile = UserProfile2.fromJson(profile);
                    if (userProfile != null) {
                        // The splash update is posted because this runs off the main thread and
                        // the header view must be changed on the main thread.
                        handler.post(new PersonalSplashRunnable(userProfile));
                        FileCache.setUserCache(userId, profile);
                        ImageUtils.saveUserProfile(this, profile);
                    }
                }

                // The account status request runs even when the profile request returned null.
                JSONObject status = NetUtils.getJson(this, new UrlBuilder().path(userId).path("account_status").toString(), oauthToken);
                if (status != null) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                    // activated comes from email_verified; the mobile and third-party keys below
                    // are put or removed to match the response, so stale bindings are cleared.
                    editor.putBoolean("activated", status.optBoolean("email_verified"));

                    // A missing mobile_bound object removes the mobile keys and posts the
                    // contact-sync prompt, which itself checks whether to show.
                    JSONObject mobileBound = status.optJSONObject("mobile_bound");
                    if (mobileBound != null) {
                        String mobile = mobileBound.optString("mobile");
                        boolean bound = mobileBound.optBoolean("status");
                        if (bound) {
                            editor.putString("mobile", mobile);
                        }
                        editor.putBoolean("mobile_bind_state", bound);
                    } else {
                        editor.remove("mobile");
                        editor.remove("mobile_bind_state");
                        if (handler != null) {
                            handler.post(new ContactSyncPromptRunnable());
                        }
                    }

                    editor.putBoolean("email_set_by_user", status.optBoolean("email_set_by_user", false));

                    // A missing provider entry removes that provider's stored id and name; a
                    // missing thirdparty_bound object removes both providers.
                    JSONObject thirdpartyBound = status.optJSONObject("thirdparty_bound");
                    if (thirdpartyBound != null) {
                        JSONObject sina = thirdpartyBound.optJSONObject("sina");
                        if (sina != null) {
                            editor.putString("bind_sina_user_id", sina.optString("thirdparty_uid"));
                            editor.putString("bind_sina_user_name", sina.optString("thirdparty_name"));
                        } else {
                            editor.remove("bind_sina_user_id");
                            editor.remove("bind_sina_user_name");
                        }

                        JSONObject tencent = thirdpartyBound.optJSONObject("tencent");
                        if (tencent != null) {
                            editor.putString("bind_qq_user_id", tencent.optString("thirdparty_uid"));
                            editor.putString("bind_qq_user_name", tencent.optString("thirdparty_name"));
                        } else {
                            editor.remove("bind_qq_user_id");
                            editor.remove("bind_qq_user_name");
                        }
                    } else {
                        editor.remove("bind_sina_user_id");
                        editor.remove("bind_sina_user_name");
                        editor.remove("bind_qq_user_id");
                        editor.remove("bind_qq_user_name");
                    }

                    editor.commit();
                }
            } catch (NetworkException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the feed adapter from cached JSON so old items show at once, then performRefresh
     * fetches from the server. Load-more pages use the cached paging info.
     */
    private void loadFeeds() {
        String userId = UserPrefs.getUserId(this);
        if (TextUtils.isEmpty(userId)) {
            return;
        }

        String userName = UserPrefs.getUserName(this);

        ArrayList<Identifiable> feeds = new ArrayList<Identifiable>();

        PagingInfo pagingInfo = null;
        // Only items that parse are kept; the timestamp of item 0 is saved only when item 0 itself
        // parses, and this also clears refresh_feeds_flag.
        JSONObject jsonObject = FileCache.getFeeds(userId);
        if (jsonObject != null) {
            JSONObject paging = jsonObject.optJSONObject("paging");
            pagingInfo = PagingInfo.fromJson(paging);

            JSONArray jsonArray = jsonObject.optJSONArray("data");
            if (jsonArray != null && jsonArray.length() > 0) {
                int len = jsonArray.length();

                for (int i = 0; i < len; i++) {
                    Timeline timeline = FeedParser.parseItem(jsonArray.optJSONObject(i));

                    if (timeline != null) {
                        feeds.add(timeline);

                        // 保存更新feeds的时间
                        if (i == 0) {
                            saveFeedsUpdateTime(timeline.timestamp);
                        }
                    }
                }
            }
        }

        ArrayList<String> request = new ArrayList<String>();
        request.add(userId);
        request.add("feeds");

        // The path parts "{userId}/feeds" become the base request that PagedAdapter pages through.
        PageRequest pageRequest = new PageRequest(request, null);

        FeedAdapter baseAdapter = new FeedAdapter(this, feeds, this, imageLoader, avatarLoader);
        // loadPage runs FeedsLoadMoreTask against the feedsAdapter field, which is this same
        // adapter once the assignment completes.
        feedsAdapter = new PagedAdapter<Identifiable>(this, baseAdapter, pageRequest, pagingInfo) {
            @Override
            protected void loadPage(String url) {
                new FeedsLoadMoreTask(feedsAdapter, url).execute();
            }
        };

        feedsList.setAdapter(feedsAdapter);
        feedsList.setHeaderUserAvatar(avatarLoader, imageLoader, new UserBrief(userId, userName));
        feedsList.performRefresh();

        // With a splash URL the header shows it; with only an id it gets an entry with no splash.
        if (userProfile != null) {

            if (!TextUtils.isEmpty(userProfile.id)
                    && !TextUtils.isEmpty(userProfile.splash)) {
                feedsList.setHeaderPersonalSplash(avatarLoader, imageLoader, new NameEntry(userProfile.id, userProfile.splash, null));
            } else if (!TextUtils.isEmpty(userProfile.id)) {
                feedsList.setHeaderPersonalSplash(avatarLoader, imageLoader, new NameEntry(userProfile.id, null, null));
            }
        }
    }

    /**
     * Storing a new top timestamp also clears refresh_feeds_flag, which hides the new-feeds
     * indicator on the next refreshIndicators.
     */
    private void saveFeedsUpdateTime(long timestamp) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("latest_feeds_update_time", timestamp);
        editor.putBoolean("refresh_feeds_flag", false);
        editor.commit();
    }

    /**
     * Runs on the refresh task's thread and may block on the network. It returns true when the
     * list has no Timeline at position 0 or the top post is a location or weather item. Otherwise
     * it asks the server for feeds_last_modified and compares it with the top item's timestamp. A
     * network error returns false and a null response falls through to true.
     */
    public boolean hasNewFeeds() {

        if (feedsAdapter != null && feedsAdapter.getItem(0) != null
                && feedsAdapter.getItem(0) instanceof Timeline) {
            Timeline timeline = (Timeline) feedsAdapter.getItem(0);

            if (timeline != null && timeline.post != null
                    && (timeline.post instanceof Location2
                    || timeline.post instanceof LocationWeather)) {
                return true;
            }

            try {
                String oauthToken = ImageUtils.getOauthToken(this);
                String url = new UrlBuilder().path("me").path("notification")
                        .path("stats").toString();
                JSONObject json = NetUtils.getJson(this, url, oauthToken);

                if (json != null) {
                    // For example, a top timestamp of 1000 and a server value of 1200 return true;
                    // a server value of 1000 returns false.
                    long lastModified = Long.valueOf(json.optLong("feeds_last_modified"));

                    return lastModified > timeline.timestamp;
                }
            } catch (NetworkException e) {

                e.printStackTrace();

                return false;
            }
        }

        return true;
    }

    /**
     * Builds the friends adapter from the cached list and count, then performRefresh fetches the
     * server copy. A missing cache gives an empty list and a count of 0.
     */
    private void loadFriends() {
        String userId = UserPrefs.getUserId(this);
        if (TextUtils.isEmpty(userId)) {
            return;
        }

        JSONObject jsonObject = FileCache.getFriends(userId);
        ArrayList<Identifiable> friends = new ArrayList<Identifiable>();
        PagingInfo pagingInfo = null;
        int count = 0;

        if (jsonObject != null) {
            count = jsonObject.optInt("count");
            pagingInfo = PagingInfo.fromJson(jsonObject.optJSONObject("paging"));

            JSONArray jsonArray = jsonObject.optJSONArray("data");
            if (jsonArray != null) {
                int len = jsonArray.length();
                for (int i = 0; i < len; i++) {
                    Friend friend = Friend.fromJson(jsonArray.optJSONObject(i));
                    if (friend != null) {
                        friends.add(friend);
                    }
                }
            }
        }

        ArrayList<String> request = new ArrayList<String>();
        request.add(userId);
        request.add("following");
        request.add("profiles");

        PageRequest pageRequest = new PageRequest(request, null);

        FriendsListAdapter baseAdapter = new FriendsListAdapter(this, friends, avatarLoader, imageLoader);
        // FriendsPagedAdapter loads more pages and supplies the panel's own footer and end views.
        friendsAdapter = new FriendsPagedAdapter(this, baseAdapter, pageRequest, pagingInfo);

        friendsList.setAdapter(friendsAdapter);
        friendsList.performRefresh();

        // The count goes both to the header text and to the floating frame's left text.
        friendsCountText.setText(getString(R.string.friends_count_template, Integer.valueOf(count)));
        friendsList.setLeftText(getString(R.string.friends_count_template, Integer.valueOf(count)));
    }

    /**
     * Pinyin generation and saving run on a separate thread so the refresh task is not held up.
     */
    private void saveContactsPinyin(String userId, JSONObject object) {
        new Thread(new SaveContactsRunnable(userId, object)).start();
    }

    /**
     * Returns while a load is running; otherwise the request lists are loaded on a new thread,
     * which sets and clears isLoadingRequests itself.
     */
    private void loadFriendshipRequests() {
        if (isLoadingRequests) {
            return;
        }

        String userId = UserPrefs.getUserId(this);

        Thread thread = new Thread(new FriendshipRequestLoader(userId));
        thread.start();
    }

    /**
     * Lowers the stored request count by one and removes the key once it reaches 0 or below, for
     * example 3 becomes 2 and 1 removes the key. The server call then runs on its own thread.
     */
    private void rejectFriendRequest(UserBrief user) {
        int requestCount = prefs.getInt("friendship_request_count", 0) - 1;
        if (requestCount > 0) {
            prefsEditor.putInt("friendship_request_count", requestCount);
        } else {
            prefsEditor.remove("friendship_request_count");
        }
        prefsEditor.commit();

        new Thread(new RejectFriendRequestRunnable(user)).start();
    }

    /**
     * Same count update as rejectFriendRequest, plus cancelling notification id 1 once no requests
     * remain.
     */
    private void acceptFriendRequest(UserBrief user) {
        int requestCount = prefs.getInt("friendship_request_count", 0) - 1;
        if (requestCount > 0) {
            prefsEditor.putInt("friendship_request_count", requestCount);
        } else {
            prefsEditor.remove("friendship_request_count");
        }
        prefsEditor.commit();

        if (requestCount <= 0) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(1);
        }

        new Thread(new AcceptFriendshipRunnable(user)).start();
    }

    /**
     * Shows pendingRequests entry 0 in the feed popup with a type chosen from its class and, for
     * SocialActor, from its type string. An empty queue closes the popup.
     */
    private void showFriendsPopup() {
        if (pendingRequests != null && pendingRequests.size() > 0) {
            Identifiable identifiable = pendingRequests.get(0);
            if (identifiable instanceof SocialActor) {
                SocialActor socialActor = (SocialActor) identifiable;
                // The three type strings map to CONTACTS and the two social-network popup types;
                // any other type string sets no content but still starts the popup.
                if ("mobile_contact".equals(socialActor.type)) {
                    feedsList.friendsNotificationView.setPopupFriendsInfos(avatarLoader, imageLoader, socialActor,
                            PopupFriendsNotificationView.PopupType.CONTACTS);
                } else if ("tencent".equals(socialActor.type)) {
                    feedsList.friendsNotificationView.setPopupFriendsInfos(avatarLoader, imageLoader, socialActor,
                            PopupFriendsNotificationView.PopupType.TENCENT_WEIBO);
                } else if ("sina".equals(socialActor.type)) {
                    feedsList.friendsNotificationView.setPopupFriendsInfos(avatarLoader, imageLoader, socialActor,
                            PopupFriendsNotificationView.PopupType.SINA_WEIBO);
                }
            } else if (identifiable instanceof Comment) {
                Comment comment = (Comment) identifiable;
                feedsList.friendsNotificationView.setPopupFriendsInfos(avatarLoader, imageLoader, comment,
                        PopupFriendsNotificationView.PopupType.FRIEND_REQUEST);
            }

            feedsList.startPopupView();
        } else {
            feedsList.closePopupView();
        }
    }

    private void openQQWeiboFriends() {
        startActivity(new Intent(this, QQWeiboFriendsActivity.class));
    }

    private void openSinaWeiboFriends() {
        startActivity(new Intent(this, SinaWeiboFriendsActivity.class));
    }

    /**
     * Joined-friend suggestions are ignored on the server through IgnoreFriendRequestRunnable,
     * after the same decrement of friendship_request_count; a null user does nothing.
     */
    private void ignoreJoinedFriend(UserBrief user) {
        if (user != null) {
            int requestCount = prefs.getInt("friendship_request_count", 0) - 1;
            if (requestCount > 0) {
                prefsEditor.putInt("friendship_request_count", requestCount);
            } else {
                prefsEditor.remove("friendship_request_count");
            }
            prefsEditor.commit();

            new Thread(new IgnoreFriendRequestRunnable(user.id)).start();
        }
    }

    /**
     * Id 1 is the same notification that acceptFriendRequest cancels when no requests remain.
     */
    private void cancelFriendRequestNotification() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(1);
    }

    /**
     * Only passes the change to the superclass.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Paged adapter for the friends panel: each inflated view is cached in endView and footerView,
     * so it is built once and reused on later calls.
     */
    private final class FriendsPagedAdapter extends PagedAdapter<Identifiable> {

        public FriendsPagedAdapter(Context context,
                                   ArrayAdapter<Identifiable> adapter, PageRequest request,
                                   PagingInfo currentPaging) {
            super(context, adapter, request, currentPaging);
        }

        /**
         * Uses the friendsAdapter field, which loadFriends has set to this instance before any
         * page can be requested.
         */
        @Override
        protected void loadPage(String url) {
            new FriendsLoadMoreTask(friendsAdapter, url).execute();
        }

        @Override
        protected View createEndView(ViewGroup parent) {
            if (endView == null) {
                endView = getLayoutInflater().inflate(R.layout.right_friends_list_end_indicator, null);
            }

            return endView;
        }

        @Override
        protected View createFooterView(ViewGroup parent) {
            if (footerView == null) {
                footerView = getLayoutInflater().inflate(R.layout.right_friends_list_endless_footer, null);
            }

            return footerView;
        }

        /**
         * Sets the loading text and shows the progress bar only when the footer has the expected
         * text view.
         */
        @Override
        protected void showLoading(View v) {
            if (v != null) {
                TextView textView = (TextView) v.findViewById(R.id.right_friends_list_endless_footer_loading_text);
                if (textView != null) {
                    textView.setText(appContext().getString(R.string.loading));
                    ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.right_friends_list_endless_footer_progress_bar);
                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Pull-to-refresh task for the feed list: it downloads only when the base class's query is
     * non-empty and hasNewFeeds reports newer data, and then updates the list, badges, avatar and
     * splash.
     */
    final class FeedsRefreshTask extends FeedRefreshTask {

        public FeedsRefreshTask(PagedAdapter<Identifiable> adapter, String url) {
            super(adapter, url);
        }

        @Override
        protected PageResult doInBackground(Object... params) {
            return fetchFeeds();
        }

        /**
         * Runs on the task's background thread. A successful response is written to the feed cache
         * before parsing and gives a PageResult with its paging. An empty query or no new feeds
         * returns null, and a null response or network error also posts code 0 for a toast.
         */
        private PageResult fetchFeeds() {
            PageResult pageResult = null;

            Context c = MainActivity.this;
            String userId = UserPrefs.getUserId(c);

            if (!TextUtils.isEmpty(query) && hasNewFeeds()) {
                ArrayList<Identifiable> feeds = new ArrayList<Identifiable>();
                try {
                    String oauthToken = ImageUtils.getOauthToken(c);
                    JSONObject jsonObject = NetUtils.getJsonSmallPhoto(c, query, oauthToken);

                    if (jsonObject != null) {
                        // 缓存请求回来的json数据
                        FileCache.setFeeds(userId, jsonObject);
                        // Items that fail to parse are skipped; the timestamp of item 0 is saved
                        // only when that item parses.
                        JSONArray jsonArray = jsonObject.optJSONArray("data");

                        if (jsonArray != null && jsonArray.length() > 0) {
                            int len = jsonArray.length();

                            for (int i = 0; i < len; i++) {
                                Timeline timeline = FeedParser.parseItem(jsonArray.optJSONObject(i));

                                if (timeline != null) {
                                    feeds.add(timeline);

                                    // 保存更新feeds的时间
                                    if (i == 0) {
                                        saveFeedsUpdateTime(timeline.timestamp);
                                    }
                                }
                            }
                        }

                        JSONObject paging = jsonObject.optJSONObject("paging");
                        PagingInfo pagingInfo = PagingInfo.fromJson(paging);

                        pageResult = new PageResult(feeds, pagingInfo);

                    } else {
                        if (handler != null) {
                            handler.sendEmptyMessage(0);
                        }
                    }
                } catch (NetworkException e) {
                    if (handler != null) {
                        handler.sendEmptyMessage(0);
                    }
                }
            }

            return pageResult;
        }

        /**
         * After the adapter takes the new page, the pull indicator is closed and the header state
         * is redrawn from the updated cache and preferences.
         */
        @Override
        protected void replaceResults(PageResult results) {
            super.replaceResults(results);

            feedsList.onRefreshComplete();
            refreshIndicators();
            updateHeaderAvatar();
            refreshPersonalSplash();
        }

    }

    /**
     * Pull-to-refresh task for the friends panel; totalCount is written on the background thread
     * and read later in a Runnable posted to the main thread.
     */
    final class FriendsRefreshTask extends FeedRefreshTask {

        private int totalCount;

        public FriendsRefreshTask(PagedAdapter<Identifiable> adapter, String url) {
            super(adapter, url);
        }

        @Override
        protected PageResult doInBackground(Object... params) {
            return fetchFriends();
        }

        /**
         * Returns a PageResult only when the response has a data array; that path also caches the
         * response and starts pinyin generation. A null response, a missing array or a network
         * error posts code 0 and returns null.
         */
        private PageResult fetchFriends() {
            try {
                Context context = MainActivity.this;
                ArrayList<Identifiable> feeds = new ArrayList<Identifiable>();

                String userId = UserPrefs.getUserId(context);
                String oauthToken = ImageUtils.getOauthToken(context);
                JSONObject jsonObject = NetUtils.getJson(context, query, oauthToken);

                if (jsonObject != null) {

                    JSONObject paging = jsonObject.optJSONObject("paging");
                    PagingInfo pagingInfo = PagingInfo.fromJson(paging);
                    // The server's total count is stored even if the data array turns out to be
                    // missing.
                    totalCount = jsonObject.optInt("count");

                    JSONArray jsonArray = jsonObject.optJSONArray("data");

                    if (jsonArray != null) {
                        // 缓存请求回来的json数据
                        FileCache.setFriends(userId, jsonObject);

                        // 为好友生成拼音并缓存
                        saveContactsPinyin(userId, jsonObject);

                        // Entries that Friend.fromJson rejects are skipped, so the page can hold
                        // fewer items than the array.
                        int len = jsonArray.length();

                        for (int i = 0; i < len; i++) {
                            JSONObject json = jsonArray.optJSONObject(i);
                            Friend friend = Friend.fromJson(json);

                            if (friend != null) {
                                feeds.add(friend);
                            }
                        }

                        return new PageResult(feeds, pagingInfo);
                    } else {
                        if (handler != null) {
                            handler.sendEmptyMessage(0);
                        }

                        return null;
                    }
                } else {
                    if (handler != null) {
                        handler.sendEmptyMessage(0);
                    }

                    return null;
                }
            } catch (NetworkException e) {
                if (handler != null) {
                    handler.sendEmptyMessage(0);
                }

                return null;
            }
        }

        /**
         * The count labels and edit-mode reset are posted to the handler so they run after the
         * adapter update on the main thread.
         */
        @Override
        protected void replaceResults(PageResult results) {
            super.replaceResults(results);

            if (friendsList != null) {
                friendsList.onRefreshComplete();
            }

            if (handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        friendsCountText.setText(getString(R.string.friends_count_template, Integer.valueOf(totalCount)));
                        friendsList.setLeftText(getString(R.string.friends_count_template, Integer.valueOf(totalCount)));
                        resetFriendsEditMode();
                    }
                });

            }
        }
    }

    /**
     * Load-more task for the feed list: same parsing as FeedsRefreshTask but without hasNewFeeds,
     * the cache write or the timestamp update, and the parsed page is appended.
     */
    private final class FeedsLoadMoreTask extends FeedAppendTask {

        public FeedsLoadMoreTask(PagedAdapter<Identifiable> adapter, String url) {
            super(adapter, url);
        }

        @Override
        protected PageResult doInBackground(Object... params) {
            return fetchMore();
        }

        private PageResult fetchMore() {
            PageResult pageResult = null;
            ArrayList<Identifiable> feeds = null;
            JSONObject jsonObject = null;
            JSONArray jsonArray = null;
            PagingInfo paging = null;

            Context c = MainActivity.this;

            // An empty query returns null without any network call or toast.
            if (!TextUtils.isEmpty(query)) {
                feeds = new ArrayList<Identifiable>();
                try {
                    String oauthToken = ImageUtils.getOauthToken(c);
                    jsonObject = NetUtils.getJsonSmallPhoto(c, query, oauthToken);

                    if (jsonObject != null) {
                        jsonArray = jsonObject.optJSONArray("data");

                        if (jsonArray != null && jsonArray.length() > 0) {
                            int len = jsonArray.length();

                            for (int i = 0; i < len; i++) {
                                Timeline timeline = FeedParser.parseItem(jsonArray.optJSONObject(i));

                                if (timeline != null) {
                                    feeds.add(timeline);
                                }
                            }
                        }

                        JSONObject paging_json = jsonObject.optJSONObject("paging");
                        paging = PagingInfo.fromJson(paging_json);

                        pageResult = new PageResult(feeds, paging);
                    } else {
                        if (handler != null) {
                            handler.sendEmptyMessage(0);
                        }
                    }
                } catch (NetworkException e) {
                    if (handler != null) {
                        handler.sendEmptyMessage(0);
                    }
                }
            }

            return pageResult;
        }
    }

    /**
     * Load-more task for the friends panel: parses one page of friends without touching the
     * caches; a null response or network error posts code 0 and returns null.
     */
    private final class FriendsLoadMoreTask extends FeedAppendTask {

        public FriendsLoadMoreTask(PagedAdapter<Identifiable> adapter,
                                   String url) {
            super(adapter, url);
        }

        @Override
        protected PageResult doInBackground(Object... params) {
            return fetchMore();
        }

        private PageResult fetchMore() {
            ArrayList<Identifiable> feeds = new ArrayList<Identifiable>();
            JSONObject jsonObject = null;
            PagingInfo paging = null;

            try {
                String oauthToken = ImageUtils.getOauthToken(MainActivity.this);
                jsonObject = NetUtils.getJson(MainActivity.this, query, oauthToken);
                if (jsonObject != null) {
                    JSONObject paging_json = jsonObject.optJSONObject("paging");
                    paging = PagingInfo.fromJson(paging_json);

                    JSONArray jsonArray = jsonObject.optJSONArray("data");
                    if (jsonArray != null) {
                        int len = jsonArray.length();
                        for (int i = 0; i < len; i++) {
                            JSONObject json = jsonArray.optJSONObject(i);
                            Friend friend = Friend.fromJson(json);
                            if (friend != null) {
                                feeds.add(friend);
                            }
                        }
                    }

                    // A response without a data array still returns a page, empty but with its
                    // paging.
                    return new PageResult(feeds, paging);
                } else {
                    if (handler != null) {
                        handler.sendEmptyMessage(0);
                    }

                    return null;
                }
            } catch (NetworkException e) {
                if (handler != null) {
                    handler.sendEmptyMessage(0);
                }

                return null;
            }
        }
    }

    /**
     * Only RESULT_OK results are handled. Request codes 1000 and OPEN_CROP_SPLASH show the cropped
     * splash and only differ in the upload mode, SELECT_SPLASH_PICTURE opens the crop screen, and
     * TAKE_PICTURE finds the photo and sends it on to cropping for a post. Afterwards a new
     * cropImagePath is uploaded on a worker thread.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String imagePath = null;
        // Passed as withDefaults to UploadSplashRunnable: true only for request code 1000, which
        // picks postPicture instead of postPictureNoDefaults.
        boolean deafultSplash;

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // The local file is shown in the header before the upload; a decode error or
                // OutOfMemoryError shows a format toast and stops the image loader.
                case 1000: {
                    String splashPath = data.getStringExtra("crop_img_file");

                    if (!TextUtils.isEmpty(splashPath)) {
                        try {
                            cropImagePath = splashPath;

                            setPersonalSplashFromFile(cropImagePath);
                        } catch (java.lang.Exception e) {
                            e.printStackTrace();
                            ToastUtils.showShort(this, getString(R.string.picture_format_error));
                            imageLoader.stop();
                        } catch (OutOfMemoryError error) {
                            ToastUtils.showShort(this, getString(R.string.picture_format_error));
                            imageLoader.stop();
                        }
                    } else {
                        ToastUtils.showShort(this, getString(R.string.picture_format_error));
                    }
                    deafultSplash = true;
                    break;
                }
                // The picked image is not used directly; it comes back cropped under
                // OPEN_CROP_SPLASH.
                case SELECT_SPLASH_PICTURE:
                    Uri uri = data.getData();

                    Intent intent = new Intent(this, CropImageActivity.class);
                    intent.setData(uri);
                    startActivityForResult(intent, OPEN_CROP_SPLASH);
                    deafultSplash = false;
                    break;
                case OPEN_CROP_SPLASH: {
                    String splashPath = data.getStringExtra("crop_img_file");

                    if (!TextUtils.isEmpty(splashPath)) {
                        try {
                            cropImagePath = splashPath;

                            setPersonalSplashFromFile(cropImagePath);
                        } catch (java.lang.Exception e) {
                            e.printStackTrace();
                            ToastUtils.showShort(this, getString(R.string.picture_format_error));
                            imageLoader.stop();
                        } catch (OutOfMemoryError error) {
                            ToastUtils.showShort(this, getString(R.string.picture_format_error));
                            imageLoader.stop();
                        }
                    } else {
                        ToastUtils.showShort(this, getString(R.string.picture_format_error));
                    }
                    deafultSplash = false;
                    break;
                }
                // Tries three sources in order: the photoUri row with a non-empty file path, the
                // result intent's data URI, and the newest external image ordered by _id
                // descending.
                case TAKE_PICTURE:
                    Uri outputUri = null;
                    if (photoUri != null) {
                        Cursor cursor = MediaStore.Images.Media.query(
                                getContentResolver(), photoUri, null);
                        try {
                            if (ImageUtils.hasFirstRow(cursor)) {
                                String imgPath = cursor.getString(cursor
                                        .getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
                                if (!TextUtils.isEmpty(imgPath)) {
                                    outputUri = photoUri;
                                }
                            }
                        } finally {
                            if (cursor != null && !cursor.isClosed()) {
                                cursor.close();
                            }
                        }
                    }

                    // data may be null here, so the call is wrapped and a failure just leaves
                    // outputUri null.
                    if (null == outputUri) {
                        try {
                            outputUri = data.getData();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // 取不到图片时使用媒体库中最新的一张图片
                    if (null == outputUri) {
                        String[] projection = new String[]{
                                MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA};
                        // Column 1 of the projection is DATA, the file path used to build a file
                        // URI.
                        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                projection, null, null, "_id desc");
                        String imgPath = null;

                        if (cursor != null) {
                            try {
                                if (cursor.moveToNext()) {
                                    imgPath = cursor.getString(1);
                                }
                            } finally {
                                if (!cursor.isClosed()) {
                                    cursor.close();
                                }
                            }
                        }

                        if (!TextUtils.isEmpty(imgPath)) {
                            outputUri = Uri.parse("file://" + imgPath);
                        }
                    }

                    // The crop screen is started without a result code, since it handles the post
                    // flow itself; if no image is found a toast shows and the camera choice is
                    // reset to the default.
                    if (outputUri != null) {
                        Intent intentPicture = new Intent(this, CropImageActivity.class);
                        intentPicture.putExtra("crop_for_post_photo", true);
                        intentPicture.putExtra("camera_crop", true);
                        intentPicture.setData(outputUri);
                        startActivity(intentPicture);
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.get_pic_failed), Toast.LENGTH_SHORT).show();
                        new CameraAppManager(this).resetToDefault();
                    }
                    deafultSplash = false;
                    break;
                default:
                    deafultSplash = false;
                    break;
            }

            // cropImagePath stays set from earlier results, so this check runs after every
            // RESULT_OK; equality with uploadedSplashPath prevents uploading the same file again.
            if (!TextUtils.isEmpty(cropImagePath)
                    && !cropImagePath.equals(uploadedSplashPath)) {
                imagePath = cropImagePath;

                if (!isUploadingSplash) {
                    Thread thread = new Thread(
                            new UploadSplashRunnable(imagePath,
                                    deafultSplash));
                    thread.start();
                }
            }
        }
    }

    /**
     * Item 0 opens the image picker, and any other item resets the splash to the default on the
     * server.
     */
    private void showSplashChooser() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.set_personal_splash)
                .setItems(R.array.choose_personal_splash_type_array, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            Intent intent = new Intent(Intent.ACTION_PICK);
                            intent.setType("image/*");
                            startActivityForResult(intent, SELECT_SPLASH_PICTURE);
                        } else {
                            resetSplash();
                        }
                    }
                })
                .create().show();
    }

    /**
     * The third NameEntry argument is a local file path, which lets the header show the crop
     * before the upload finishes.
     */
    private void setPersonalSplashFromFile(String cropImagePath) {
        String userId = UserPrefs.getUserId(this);
        if (!TextUtils.isEmpty(userId)) {
            feedsList.setHeaderPersonalSplash(avatarLoader, imageLoader, new NameEntry(userId, null, cropImagePath));
        }
    }

    /**
     * Re-reads the profile from the file cache on each call, so changes written by the upload or
     * reset threads show up. With a splash URL it shows that; with only an id it shows the entry
     * without one.
     */
    private void refreshPersonalSplash() {
        String userId = UserPrefs.getUserId(this);
        JSONObject json = FileCache.getUserCache(userId);
        userProfile = UserProfile2.fromJson(json);

        if (userProfile == null || feedsList == null) {
            return;
        }

        if (!TextUtils.isEmpty(userProfile.id)
                && !TextUtils.isEmpty(userProfile.splash)) {
            feedsList.setHeaderPersonalSplash(avatarLoader, imageLoader, new NameEntry(userProfile.id, userProfile.splash, null));
        } else if (!TextUtils.isEmpty(userProfile.id)) {
            feedsList.setHeaderPersonalSplash(avatarLoader, imageLoader, new NameEntry(userProfile.id, null, null));
        }
    }

    /**
     * isResettingSplash is set inside the worker, so this check only stops a new reset while one
     * is already running.
     */
    private void resetSplash() {
        if (!isResettingSplash) {
            new Thread(new ResetSplashRunnable()).start();
        }
    }

    /**
     * Handler code 50 calls this after a successful server reset: the splash key is removed from
     * the cached profile and the header is redrawn; with no cached profile nothing changes.
     */
    private void removeCachedSplash() {
        // 删除缓存中个人资料的封面路径
        String userId = UserPrefs.getUserId(this);
        JSONObject jsonObject = FileCache.getUserCache(userId);
        if (jsonObject != null) {
            jsonObject.remove("splash");
            FileCache.setUserCache(userId, jsonObject);

            refreshPersonalSplash();
        }
    }

    /**
     * Change-log list adapter. Resource id 0 is passed because getView inflates its own row layout
     * and recycles convertView.
     */
    private final class UpdateLogAdapter extends ArrayAdapter<String> {

        public UpdateLogAdapter(Context context, String[] objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.app_update_log_list_item, null);
            }

            TextView textView = (TextView) convertView.findViewById(R.id.app_update_log_list_item_text);
            textView.setText(getItem(position));
            return convertView;
        }

    }

    /**
     * Created on the main thread with the activity, so handleMessage runs there; worker threads
     * and the download listener post to it. Codes: 10, 20 and 30 cover the splash upload; 40, 50
     * and 60 the reset; 4000, 5000, 6000 and 8000 the update flow; 0 a network error toast; 10000
     * the friend limit; 9000 the request popup.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Message 4000 carries the UpdateInfo in obj, set by checkAppUpdate.
                case 4000:
                    // 检测到新版本
                    showUpdateDialog(msg);
                    break;

                // Message 5000 carries the percent in arg1 from the download listener.
                case 5000:
                    updateDownloadProgress(msg.arg1);
                    break;

                case 8000:
                    showDownloadFailed();
                    break;

                case 6000:
                    installDownloadedApk();
                    break;

                // 40 is sent by ResetSplashRunnable before its network call and opens the shared
                // progress dialog.
                case 40: {
                    progressDialog.setTitle(R.string.reset_default_splash);
                    progressDialog.setMessage(getString(R.string.reseting_default_splash));
                    progressDialog.show();
                }
                break;

                // 50 follows a "removed" status from the server; the cache is cleared before the
                // success toast so the header already shows the default.
                case 50: {
                    progressDialog.dismiss();
                    removeCachedSplash();
                    ToastUtils.showShort(MainActivity.this, getString(R.string.reset_default_splash_succeed));
                }
                break;

                case 60: {
                    progressDialog.dismiss();
                    ToastUtils.showShort(MainActivity.this, getString(R.string.reset_default_splash_failed));
                }
                break;

                // 10 is sent by UploadSplashRunnable before the upload starts.
                case 10: {
                    progressDialog.setTitle(R.string.upload_personal_cover);
                    progressDialog.setMessage(getString(R.string.uploading_personal_cover));
                    progressDialog.show();
                }
                break;

                // 20 follows a successful upload that has already written the new splash URL into
                // the cached profile, which refreshPersonalSplash reads.
                case 20: {
                    refreshPersonalSplash();
                    progressDialog.dismiss();
                    ToastUtils.showShort(MainActivity.this, getString(R.string.upload_personal_cover_succeed));
                }
                break;

                case 30: {
                    progressDialog.dismiss();
                    ToastUtils.showShort(MainActivity.this, getString(R.string.upload_personal_cover_failed));
                }
                break;

                // 0 is the shared network-error code sent by the fetch tasks and the runnables.
                case 0: {
                    ToastUtils.showShort(MainActivity.this, getString(R.string.network_connection_occured_error));
                }
                break;
                case 10000: {
                    ToastUtils.showShort(MainActivity.this, getString(R.string.friends_count_reached_max_limit));
                }
                break;
                // 9000 is sent by FriendshipRequestLoader after it rebuilds pendingRequests.
                case 9000:
                    //显示下拉的好友通知
                    showFriendsPopup();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Posts the user id as "ids" to me/joined_friends/ignored; a network error is only logged, and
     * the count was already lowered by ignoreJoinedFriend.
     */
    private final class IgnoreFriendRequestRunnable implements Runnable {

        private String userId;

        public IgnoreFriendRequestRunnable(String userId) {
            this.userId = userId;
        }

        @Override
        public void run() {
            try {
                Context context = MainActivity.this;
                String oauthToken = UserPrefs.getOauthToken(context);
                String url = new UrlBuilder().path("me").path("joined_friends")
                        .path("ignored").toString();

                ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                params.add(new BasicNameValuePair("ids", userId));

                NetUtils.postJson(context, url, oauthToken, params);

            } catch (NetworkException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Posts requester_id to "{userId}/accept_request". A null result returns without feedback, and
     * a network error posts code 0.
     */
    private final class AcceptFriendshipRunnable implements Runnable {

        private UserBrief user;

        public AcceptFriendshipRunnable(UserBrief user) {
            this.user = user;
        }

        @Override
        public void run() {
            try {
                Context context = MainActivity.this;
                String userId = UserPrefs.getUserId(context);
                String url = new UrlBuilder().path(userId).path("accept_request")
                        .toString();

                ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                params.add(new BasicNameValuePair("requester_id", user.id));

                String oauthToken = ImageUtils.getOauthToken(context);
                JSONObject result = NetUtils.postJson(context, url, oauthToken, params);

                if (result == null) {
                    return;
                }

                // A response without "status" whose error is friend_count_reached_max posts code
                // 10000, which shows the friend-limit toast.
                if (!result.has("status")
                        && "friend_count_reached_max".equals(result.optString("error"))) {
                    handler.sendEmptyMessage(10000);
                }
            } catch (NetworkException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Sends a DELETE to "{currentUserId}/ignore_request/{id}". The blacklist post runs only when
     * addToBlacklist is true, and this constructor sets it to false.
     */
    private final class RejectFriendRequestRunnable implements Runnable {

        private UserBrief user;
        private boolean addToBlacklist;

        public RejectFriendRequestRunnable(UserBrief user) {
            this.user = user;
            this.addToBlacklist = false;
        }

        @Override
        public void run() {
            try {
                Context context = MainActivity.this;
                String currentUserId = UserPrefs.getUserId(context);
                String url = new UrlBuilder().path(currentUserId)
                        .path("ignore_request").path(user.id).toString();

                String oauthToken = ImageUtils.getOauthToken(context);
                NetUtils.deleteJson(context, url, oauthToken);

                if (addToBlacklist) {
                    String blacklistUrl = new UrlBuilder().path(currentUserId)
                            .path("request_blacklist").toString();
                    ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                    params.add(new BasicNameValuePair("ids", user.id));
                    NetUtils.postJson(context, blacklistUrl, oauthToken, params);
                }
            } catch (NetworkException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(0);
            }
        }

    }

    /**
     * Rebuilds the popup queue and the stored request count from two sources: pending friend
     * requests and the first 50 joined friends, plus later joined-friend pages counted through
     * countNextPages. Any id is queued once, with requests taking precedence. It ends by posting
     * 9000 to show the popup.
     */
    private final class FriendshipRequestLoader implements Runnable {

        private String userId;

        public FriendshipRequestLoader(String userId) {
            this.userId = userId;
        }

        @Override
        public void run() {
            // Cleared before every load so ids from a previous run do not suppress entries in this
            // one.
            requestMap.clear();

            Context context = MainActivity.this;
            int requestCount = 0;
            ArrayList<Comment> comments = new ArrayList<Comment>();
            ArrayList<SocialActor> actors = new ArrayList<SocialActor>();
            PagingInfo paging = null;

            try {
                // Set here on the worker thread and cleared in finally, so an exception still
                // allows the next load.
                isLoadingRequests = true;

                String oauthToken = ImageUtils.getOauthToken(context);
                String commentUrl = new UrlBuilder().path(userId).path("requests").toString();
                JSONObject json = NetUtils.getJson(context, commentUrl, oauthToken);
                if (json != null) {
                    // requestCount sums the server "count" fields, not the number of entries
                    // queued after de-duplication.
                    requestCount += json.optInt("count");

                    JSONArray comment_json_array = json.optJSONArray("data");
                    ArrayList<Comment> newComments = new ArrayList<Comment>();

                    if (comment_json_array != null && comment_json_array.length() > 0) {
                        for (int i = 0; i < comment_json_array.length(); i++) {
                            Comment comment = Comment.fromJson5(comment_json_array
                                    .optJSONObject(i));
                            // Requests are processed first, so an id that is also a joined friend
                            // stays a Comment and the SocialActor copy is dropped.
                            if (comment != null && requestMap.put(comment.id, comment) == null) {
                                newComments.add(comment);
                            }
                        }

                        // Only the newly seen comments are sorted with Comment.newestFirst; they
                        // go into the queue ahead of every joined-friend actor.
                        Collections.sort(newComments, Comment.newestFirst);
                        comments.addAll(newComments);
                    }
                }

                JSONObject unionUrl = NetUtils.getJson(context, new UrlBuilder()
                        .path("me").path("joined_friends").param("start", "0")
                        .param("count", String.valueOf(50)).toString(),
                        oauthToken);

                ArrayList<SocialActor> tempActors = new ArrayList<SocialActor>();

                if (unionUrl != null) {
                    paging = PagingInfo.fromJson(unionUrl.optJSONObject("paging"));
                    requestCount += unionUrl.optInt("count");

                    JSONArray jsonArray = unionUrl.optJSONArray("data");
                    if (jsonArray != null) {
                        String[] uids = new String[jsonArray.length()];
                        for (int i = 0; i < jsonArray.length(); i++) {
                            SocialActor actor = SocialActor.fromJson9(jsonArray.optJSONObject(i));
                            if (actor != null && requestMap.put(actor.id, actor) == null) {
                                tempActors.add(actor);
                                uids[i] = actor.id;
                            }
                        }

                        actors.addAll(tempActors);
                    }
                }


                // 用新的请求替换之前的请求列表
                pendingRequests.clear();
                // The queue is replaced rather than appended to, so entries handled in the popup
                // do not come back unless the server lists them again.
                pendingRequests.addAll(comments);
                pendingRequests.addAll(actors);

                PagingInfo finalPaging = paging;

                // For example, a request count of 2, a first-page joined count of 3 and a
                // next-page count of 1 give a stored count of 6.
                if (finalPaging != null && finalPaging.hasNext()) {
                    requestCount = requestCount + countNextPages(context, oauthToken, finalPaging);
                }

                // 保存需要显示的请求数
                prefsEditor.putInt("friendship_request_count", requestCount);
                prefsEditor.commit();

                requestsLoaded = true;

                // The popup is shown through the handler because this runs off the main thread.
                handler.sendEmptyMessage(9000);
            } catch (NetworkException e) {
                isLoadingRequests = false;

                if (handler != null) {
                    handler.sendEmptyMessage(0);
                }
            } finally {
                isLoadingRequests = false;
            }
        }

        /**
         * Recursive walk of the remaining joined-friend pages, following each page's next paging;
         * it adds the new actors to pendingRequests and returns the summed counts. A network error
         * at any depth posts code 0 and makes that level return 0, dropping the count already
         * added for that page.
         */
        private int countNextPages(Context context, String oauthToken,
                                   PagingInfo pagingInfo) {
            String nextUrl = new UrlBuilder().path("me")
                    .path("joined_friends").param("start", pagingInfo.next.startText())
                    .param("count", pagingInfo.next.countText())
                    .toString();

            int totalCount = 0;

            try {
                JSONObject result = NetUtils.getJson(context, nextUrl, oauthToken);

                PagingInfo nextPagingInfo = null;
                if (result != null) {
                    nextPagingInfo = PagingInfo.fromJson(result.optJSONObject("paging"));
                    totalCount += result.optInt("count");
                    JSONArray jsonArray = result.optJSONArray("data");

                    if (jsonArray != null) {
                        String uids[] = new String[jsonArray.length()];
                        ArrayList<SocialActor> actors = new ArrayList<SocialActor>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            SocialActor actor = SocialActor.fromJson9(jsonArray.optJSONObject(i));
                            if (actor != null && requestMap.put(actor.id, actor) == null) {
                                actors.add(actor);
                                uids[i] = actor.id;
                            }
                        }

                        // Later pages are appended after the first page's entries, so popup order
                        // follows page order.
                        pendingRequests.addAll(actors);

                    }
                }

                if (nextPagingInfo != null && nextPagingInfo.hasNext()) {
                    totalCount += countNextPages(context, oauthToken,
                            nextPagingInfo);
                }

            } catch (NetworkException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(0);
                totalCount = 0;
            }

            return totalCount;
        }

    }

    /**
     * Posted to the handler by loadUserProfile so the freshly loaded splash is applied on the main
     * thread; a profile without an id changes nothing.
     */
    private final class PersonalSplashRunnable implements Runnable {

        private UserProfile2 profile;

        public PersonalSplashRunnable(UserProfile2 profile) {
            this.profile = profile;
        }

        @Override
        public void run() {
            if (feedsList != null && profile != null) {
                if (!TextUtils.isEmpty(profile.id)
                        && !TextUtils.isEmpty(profile.splash)) {
                    feedsList.setHeaderPersonalSplash(avatarLoader, imageLoader, new NameEntry(profile.id, profile.splash, null));
                } else if (!TextUtils.isEmpty(profile.id)) {
                    feedsList.setHeaderPersonalSplash(avatarLoader, imageLoader, new NameEntry(profile.id, null, null));
                }
            }
        }
    }

    /**
     * Uploads the cropped splash to me/splash on a worker thread. A "picture" URL in the response
     * marks success; the URL's md5 is then mapped to the local file, the URL is written into the
     * cached profile and code 20 is posted. A response without it posts 30, and a network error
     * posts 0.
     */
    private final class UploadSplashRunnable implements Runnable {

        private String filePath;
        private boolean withDefaults;

        public UploadSplashRunnable(String filePath, boolean withDefaults) {
            this.filePath = filePath;
            this.withDefaults = withDefaults;
        }

        @Override
        public void run() {
            Context context = MainActivity.this;

            if (!TextUtils.isEmpty(filePath)) {
                try {
                    handler.sendEmptyMessage(10);

                    isUploadingSplash = true;

                    String oauthToken = ImageUtils.getOauthToken(context);

                    File file = new File(filePath);
                    // 上传封面图片

                    String url = new UrlBuilder().path("me").path("splash")
                            .toString();

                    JSONObject result = null;

                    // withDefaults is true only for crop results under request code 1000; it picks
                    // postPicture over postPictureNoDefaults.
                    if (withDefaults) {
                        result = NetUtils.postPicture(context, url, oauthToken, file, null);
                    } else {
                        result = NetUtils.postPictureNoDefaults(context, url, oauthToken, file, null);
                    }

                    if (result != null && result.has("picture")) {
                        String fullUrl = result.optString("picture");
                        // Recording the path stops onActivityResult from uploading the same file
                        // again.
                        uploadedSplashPath = filePath;

                        if (!TextUtils.isEmpty(filePath)) {
                            // The cache record pairs the md5 of the returned URL with the local
                            // file path, so that URL has a matching local copy.
                            String md5 = ImageUtils.md5(fullUrl);
                            ImageUtils.insertPicCacheRecord(context, md5, fullUrl, filePath);
                        }

                        try {
                            String userId = UserPrefs.getUserId(context);
                            JSONObject cache = FileCache.getUserCache(userId);
                            // Without a cached profile the new URL is not stored, and the header
                            // falls back to what refreshPersonalSplash finds.
                            if (cache != null) {
                                cache.put("splash", fullUrl);
                                FileCache.setUserCache(userId, cache);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        handler.sendEmptyMessage(20);
                    } else {
                        handler.sendEmptyMessage(30);
                    }

                } catch (NetworkException e) {
                    handler.sendEmptyMessage(0);
                } finally {
                    // Cleared in finally so a failed upload does not block the next one.
                    isUploadingSplash = false;
                }
            }
        }

    }

    /**
     * Sends a DELETE to me/splash; a "removed" status posts 50, which clears the cached splash.
     * Any other result posts 60, and a network error posts 0.
     */
    private final class ResetSplashRunnable implements Runnable {

        @Override
        public void run() {
            try {
                isResettingSplash = true;

                handler.sendEmptyMessage(40);

                Context context = MainActivity.this;
                String oauthToken = UserPrefs.getOauthToken(context);
                String url = new UrlBuilder().path("me").path("splash")
                        .toString();

                JSONObject result = NetUtils.deleteJson(context, url, oauthToken);

                if (result != null && "removed".equals(result.optString("status"))) {
                    handler.sendEmptyMessage(50);
                } else {
                    handler.sendEmptyMessage(60);
                }

            } catch (NetworkException e) {
                handler.sendEmptyMessage(0);
                e.printStackTrace();
            } finally {
                isResettingSplash = false;
            }
        }

    }

    /**
     * Posted by loadUserProfile when the account has no mobile binding. It shows the contacts
     * prompt at most once, since need_prompt_sync_contact is set false after showing, and never
     * when a mobile is already bound.
     */
    private final class ContactSyncPromptRunnable implements Runnable {
        @Override
        public void run() {

            try {

                boolean showPrompt = prefs.getBoolean("need_prompt_sync_contact",
                        true);
                boolean syncContacts = UserPrefs.hasBoundMobile(MainActivity.this);

                if (showPrompt && !syncContacts) {

                    AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                            .setTitle(R.string.prompt)
                            .setMessage(R.string.find_friends_from_contacts_prompt)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    ActivityLauncher.openContacts(MainActivity.this);
                                }

                            })
                            .setNegativeButton(R.string.cancel, null)
                            .create();

                    dialog.show();

                    prefsEditor.putBoolean("need_prompt_sync_contact", false);
                    prefsEditor.commit();
                }

            } catch (java.lang.Exception e) {
                // The catch keeps a failure in building or showing the dialog, for example over a
                // finishing activity, from crashing the app.
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs off the main thread for the friends JSON from FriendsRefreshTask. Each parsed friend
     * gets its pinyin from the stored name map, or has it computed; the list is saved for contacts
     * and the result is cached as the pinyin friends list.
     */
    private final class SaveContactsRunnable implements Runnable {

        private String userId;
        private JSONObject object;

        public SaveContactsRunnable(String userId, JSONObject object) {
            this.userId = userId;
            this.object = object;
        }

        @Override
        public void run() {
            if (object != null) {
                HashMap<String, UserDetail> numberToUserDetailMap = new HashMap<String, UserDetail>();
                // Names found in the stored map with a non-empty pinyin reuse it; others are
                // converted with PinyinUtils.toPinyin.
                HashMap<String, PinyinEntry> pinyinMap = PinyinUtils.loadPinyinMap(MainActivity.this);
                ArrayList<Identifiable> friends = new ArrayList<Identifiable>();

                friends.clear();

                JSONArray json_array = object.optJSONArray("data");
                if (json_array != null) {
                    for (int i = 0, len = json_array.length(); i < len; i++) {
                        JSONObject json_object = json_array.optJSONObject(i);
                        UserDetail user = UserDetail.fromJson4(json_object);

                        if (user != null) {
                            PinyinEntry pinyinEntry = pinyinMap.get(user.name);

                            if (pinyinEntry == null
                                    || TextUtils.isEmpty(pinyinEntry.pinyin)) {
                                user.pinyin = PinyinUtils.toPinyin(user.name);
                            } else {
                                user.pinyin = pinyinEntry.pinyin;
                            }

                            friends.add(user);
                        }
                    }

                    PinyinUtils.savePinyinForContacts(friends, MainActivity.this);

                    JSONArray jsonArray = new JSONArray();
                    for (int j = 0; j < friends.size(); j++) {
                        JSONObject json = ((UserDetail) friends.get(j)).toJson();
                        jsonArray.put(json);
                    }

                    try {
                        // put replaces "data" on the same JSONObject that fetchFriends passed to
                        // FileCache.setFriends before starting this thread; fetchFriends keeps its
                        // own reference to the original array. A JSONException leaves the pinyin
                        // cache as it was.
                        object.put("data", jsonArray);
                        FileCache.setPinyinFriends(userId, object);
                    } catch (JSONException e) {

                    }
                }
            }
        }
    }
}
