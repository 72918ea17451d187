/*
 * Shows three tabbed lists: user notifications, system notifications, and friendship requests
 * mixed with friend recommendations. Each list is filled by a background Runnable or task that
 * fetches JSON, parses it into model objects and posts a Runnable to the UI-thread handler, which
 * then builds a fresh PagedAdapter. Unread counters live in default SharedPreferences; mark-read,
 * accept and ignore actions adjust the stored counter, redraw the badges and send the matching
 * request on a new thread. The notification and system lists first try a file cache and then
 * refresh over the network. A broadcast receiver, registered in onStart and removed in onStop,
 * triggers list refreshes and badge redraws.
 */
package com.dordador.imagetalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordador.imagetalk.model.Comment;
import com.dordador.imagetalk.model.GuestbookEntry;
import com.dordador.imagetalk.model.Identifiable;
import com.dordador.imagetalk.model.Item;
import com.dordador.imagetalk.model.Message2;
import com.dordador.imagetalk.model.Notification2;
import com.dordador.imagetalk.model.Notification3;
import com.dordador.imagetalk.model.SocialActor;
import com.dordador.imagetalk.model.UserBrief;
import com.dordador.imagetalk.view.AvatarView;
import com.dordador.imagetalk.view.TypedLinkSpan;
import com.dordador.imagetalk.view.TypedLinkSpan.LinkType;
import com.dordador.imagetalk.view.UpdateLoadListView;
import com.dordador.util.ActivityLauncher;
import com.dordador.util.AppConfig;
import com.dordador.util.EmojiSpanner;
import com.dordador.util.FileCache;
import com.dordador.util.ImageLoader;
import com.dordador.util.ImageUtils;
import com.dordador.util.NetUtils;
import com.dordador.util.NetUtils.NetworkException;
import com.dordador.util.PicLoader;
import com.dordador.util.SpanLinker;
import com.dordador.util.ToastUtils;
import com.dordador.util.UrlBuilder;
import com.dordador.util.UserPrefs;
import com.dordador.widget.HorizontalSlipLayout;
import com.dordador.widget.PagedAdapter;
import com.dordador.widget.PagedAdapter.PageResult;
import com.dordador.widget.PagedAdapter.PagingInfo;
import com.dordador.widget.PagedAdapter.PageRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the click listener for tab headers, left menu rows and per-row buttons, dispatched
 * by view id in onClick. It is also the item-click listener for all three lists, dispatched in
 * onItemClick by which list fired.
 */
public class NotificationActivity
extends NetworkBaseActivity
implements View.OnClickListener, AdapterView.OnItemClickListener
{
    /**
     * Avatar loader that RequestsAdapter hands to AvatarView.setPicItem together with imageCache;
     * both are started in onStart and stopped in onStop.
     */
    private PicLoader imageLoader;
    private ImageLoader imageCache;
    /**
     * Duration of the tab underline slide when moving to a neighbouring tab, or when re-selecting
     * the current one.
     */
    private final long shortAnimationDuration = 200L;
    /**
     * Duration used when the underline jumps across two tabs, that is from tab 0 to tab 2 or back.
     */
    private final long longAnimationDuration = 600L;
    
    /**
     * Default SharedPreferences, which hold the counters read by the badges:
     * unread_notificaiton_count, unread_sys_notification_count, friendship_request_count and
     * unread_message_count, plus refresh_feeds_flag.
     */
    protected SharedPreferences preferences;
    /**
     * A single editor created in onCreate and reused for every write here. Each block of changes
     * ends with commit(), so the following getInt calls and badge redraws already see the new
     * values.
     */
    protected SharedPreferences.Editor preferencesEditor;
    
    /**
     * Indexed by tab: 0 notifications, 1 system notifications, 2 friendship requests. slideToTab
     * uses the checked icon for the selected tab and the plain icon for the others.
     */
    private Integer[] tabIcons = new Integer[3];
    private Integer[] tabCheckedIcons = new Integer[3];
    /**
     * Tab labels and their content panels, in the same 0..2 order as the icon arrays. slideToTab
     * makes one panel VISIBLE and sets the other two to GONE.
     */
    private TextView[] tabIndicators = new TextView[3];
    private View[] tabPanels = new View[3];
    
    /**
     * Replaced as a whole by ShowNotificationsRunnable or loadCachedNotifications, and null until
     * one of them has run, which is why callers check it for null first.
     */
    PagedAdapter<Identifiable> notificationAdapter;
    /**
     * Read from the query_unread_notification extra. The notification and system-notification
     * requests send it as unread=1 or unread=0, and when it is true the fetched result sets are
     * not written to the file cache.
     */
    boolean unreadOnly = false;
    /**
     * Size of the first notification page: the stored unread count, but never less than 30, so a
     * larger unread backlog can fit in one page.
     */
    int notificationPageSize;
    
    /**
     * System notification list and its adapter; the adapter stays null until a cached or network
     * load builds it.
     */
    UpdateLoadListView sysNotificationList;
    PagedAdapter<Identifiable> sysNotificationAdapter;
    /**
     * First-page size for the system list, derived in the same way as notificationPageSize.
     */
    int sysNotificationPageSize;
    
    /**
     * Checked by refreshNotifications, refreshSysNotifications and the retry methods before
     * starting another load. The refresh threads set these flags when they start and clear them in
     * their finally blocks.
     */
    boolean loadingNotifications = false;
    boolean loadingSysNotifications = false;
    /**
     * Chooses the longer text form in bindCommentPhoto, bindCommentReplyPhoto, bindCommentStatus
     * and bindCommentReplyStatus. That form also names the target's author as a user link followed
     * by a possessive string.
     */
    private boolean compactText = false;
    
    /**
     * Tab kind requested by the latest intent. onNewIntent switches on it to choose which tab to
     * show and which list to reload.
     */
    private NotificationViewType currentViewType = NotificationViewType.ViewNotification;
    
    /**
     * Empty, loading and error views of the system tab. The Show* and Hide* runnables toggle them
     * so that the list and the three hints do not fight over the panel.
     */
    private View sysNotificationEmptyHint;
    private View sysNotificationLoadingLayout;
    View sysNotificationErrorHint;
    
    /**
     * currentTab and previousTab let slideToTab tell a tap on the tab that is already selected
     * (scroll to top and refresh) from a switch to a different tab.
     */
    private int currentTab;
    private int previousTab;
    /**
     * Tab index set by setTabFromIntent and applied by the slideToTab call at the end of onCreate.
     */
    private int initialTab = 0;
    /**
     * Width of one tab in pixels: screen width / 3, computed on the first slideToTab call. The
     * value -1 means it has not been computed yet.
     */
    private int tabWidth = -1;
    
    /**
     * Notification list with its hint views. The error hint contains the refresh button bound in
     * onCreate.
     */
    UpdateLoadListView notificationList;
    private View notificationEmptyHint;
    private View notificationLoadingLayout;
    View notificationErrorHint;
    private View notificationRefreshButton;
    private View sysNotificationRefreshButton;
    
    /**
     * Underline that sits under the tab labels. onCreate gives it a left margin, and slideToTab
     * moves it with a TranslateAnimation.
     */
    private View tabIndicatorAnimationLayout;
    /**
     * Numeric badges on the three tab labels, filled by updateTabBadges from the stored counters.
     */
    private TextView notificationNewIndicator;
    private TextView sysNotificationNewIndicator;
    private TextView friendshipNewIndicator;
    
    /* ********************************
     *      left navigation menu      *
     * ********************************/
    
    private HorizontalSlipLayout contentSlideLayout;
    /**
     * Left menu badges, redrawn by updateHeaderBadges from the stored counters and
     * refresh_feeds_flag.
     */
    private View leftNavMenuNewIndicator;
    private TextView leftNavMessageUnreadText;
    private TextView leftNavNotificationUnreadText;
    private View leftNavFeedsNewIndicator;
    private ImageView leftNavNotificationImg;
    
    /* ********************************
     *        Friendship Request      *
     * ********************************/
    
    UpdateLoadListView friendshipList;
    /**
     * Holds both Comment friendship requests and SocialActor recommendations; RequestsAdapter
     * draws each kind with its own layout.
     */
    PagedAdapter<Identifiable> friendshipAdapter;
    /**
     * Set to true by FriendshipRefreshTask while it runs, and checked by loadFriendshipRequests
     * and retryFriendshipRequests.
     */
    boolean loadingFriendships = false;
    /**
     * Set after a FriendshipRefreshTask in which both requests succeeded. Until then, selecting
     * tab 2 runs a full load instead of a pull refresh.
     */
    private boolean friendshipsLoaded = false;
    
    /**
     * Empty, loading and error views of the friendship tab, toggled by the friendship Show* and
     * Hide* runnables.
     */
    private View friendshipEmptyHint;
    private View friendshipLoadingLayout;
    private View friendshipRefreshButton;
    View friendshipErrorHint;
    
    /**
     * Set by the network loaders once a result set arrives. A list built from cache alone leaves
     * them false until its own refresh succeeds.
     */
    private boolean notificationsLoaded = false;
    private boolean sysNotificationsLoaded = false;
    
    /**
     * Row whose ignore dialog is open. It is set in onClick and read back when the dialog's OK
     * button is pressed, after onClick has already returned.
     */
    Comment pendingItem = null;
    
    /**
     * Maps a user id to its list item across the requests and joined-friends responses. When put()
     * returns a previous value the entry is a duplicate and is skipped, so the first occurrence
     * wins; requests are parsed first, so a user in both responses stays a request row.
     */
    private HashMap<String, Comment> friendsById = new HashMap<String, Comment>();
    
    /**
     * Created while the activity is constructed, so handleMessage and the Runnables posted from
     * loader threads run on the UI thread. Message 0 shows the network error toast, 1 shows the
     * friend-limit toast, and 1000 redraws both badge sets.
     */
    private Handler handler = new Handler()
    {
        @Override
        public final void handleMessage(Message msg)
        {
            final NotificationActivity context = NotificationActivity.this;
            
            // Any other message code is ignored.
            switch (msg.what) {
                
                case 0:
                {
                    ToastUtils.showShort(context, getString(R.string.network_connection_occured_error));
                }
                break;
                
                case 1:
                {
                    ToastUtils.showShort(context, getString(R.string.friends_count_reached_max_limit));
                }
                break;
                
                // Sent by actionReceiver for the four count-change broadcasts. It re-reads every
                // counter from preferences and redraws both the tab and the left menu badges.
                case 1000:
                {
                    updateTabBadges();
                    updateHeaderBadges();
                }
                break;
                
                default:
                break;
            }
        }
    };
    
    /**
     * Registered in onStart and unregistered in onStop, so broadcasts only act while the activity
     * is started.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver()
    {
        @Override
        public final void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            // A new notification reloads each list that already has an adapter. The count-change
            // actions only redraw badges, through handler message 1000.
            if (action.equals("com.dordador.imagetalk.NewNotification")) {
                
                // A list with no adapter yet is skipped; slideToTab gives it a first load when its
                // tab is shown.
                if (notificationList != null && notificationAdapter != null) {
                    notificationList.performRefresh();
                }
                
                if (sysNotificationList != null && sysNotificationAdapter != null) {
                    sysNotificationList.performRefresh();
                }
                
            } else if ("com.dordador.imagetalk.CheckAllSucceed".equals(action)
                    || "com.dordador.imagetalk.UnreadMessageCountChanged".equals(action)
                    || "com.dordador.imagetalk.UnreadNotificationCountChanged".equals(action)
                    || "com.dordador.imagetalk.FriendshipRequestCountChanged".equals(action)) {
                
                // Badge redraws go through the handler message so that this path and the one in
                // handleMessage share one code path.
                handler.sendEmptyMessage(1000);
            }
        }
    };
    
    /* ********************************
     *              Common            *
     * ********************************/
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The base NetworkBaseActivity set-up runs before any view or preference work here.
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        
        // Both loaders are created before the views are bound; they are started in onStart, and
        // RequestsAdapter passes them to every avatar view.
        imageLoader = new PicLoader(this);
        imageCache = new ImageLoader();
        
        // query unread notification only?
        
        unreadOnly = getIntent().getBooleanExtra("query_unread_notification", false);
        
        // initialize SharedPreferences
        
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Editor shared by all counter updates in this activity; see preferencesEditor.
        preferencesEditor = preferences.edit();
        
        // initialize notification page sizes
        
        notificationPageSize = Math.max(preferences.getInt("unread_notificaiton_count", 0), 30);
        // The same rule applies to both lists. Example: 45 unread system notifications give a
        // first page of 45, while 10 unread give the minimum of 30.
        sysNotificationPageSize = Math.max(preferences.getInt("unread_sys_notification_count", 0), 30);
        
        // check intent to set initial tab
        
        setTabFromIntent(getIntent());
        
        // Resource ids of the plain and checked tab icons, in tab order; slideToTab applies one of
        // the two to each label.
        tabIcons[0] = R.drawable.icon_notification;
        tabIcons[1] = R.drawable.icon_system_notification;
        tabIcons[2] = R.drawable.icon_friendship;
        tabCheckedIcons[0] = R.drawable.icon_notification_checked;
        tabCheckedIcons[1] = R.drawable.icon_system_notification_checked;
        tabCheckedIcons[2] = R.drawable.icon_friendship_checked;
        
        // cancel system notifications
        
        cancelSystemNotifications();
        
        // set content layout and bind views
        
        setContentView(R.layout.notification);
        // Labels and panels go into the arrays in tab order 0..2. slideToTab and the underline
        // margin rely on this order and on there being three entries.
        tabIndicators[0] = ((TextView) findViewById(R.id.notification_tab_notification_indicator));
        tabIndicators[1] = ((TextView) findViewById(R.id.notification_tab_sys_notification_indicator));
        tabIndicators[2] = ((TextView) findViewById(R.id.notification_tab_friendship_request_indicator));
        tabPanels[0] = findViewById(R.id.notification_tab_notificaiton_layout);
        tabPanels[1] = findViewById(R.id.notification_tab_sys_notification_layout);
        tabPanels[2] = findViewById(R.id.notification_tab_friendship_request_layout);
        
        // Each tab panel holds a list, a loading layout, an empty hint and an error hint. The
        // loader Runnables show one of them and hide the others.
        notificationList = (UpdateLoadListView) findViewById(R.id.notification_list);
        notificationEmptyHint = findViewById(R.id.notification_list_empty_hint);
        notificationLoadingLayout = findViewById(R.id.notification_loading_layout);
        // Starts hidden; ShowNotificationLoadingRunnable reveals it only during a full network
        // load.
        notificationLoadingLayout.setVisibility(View.GONE);
        notificationErrorHint = findViewById(R.id.notification_network_err_hint);
        notificationErrorHint.setVisibility(View.GONE);
        notificationNewIndicator = (TextView) findViewById(R.id.notification_tab_notification_new_indicator);
        notificationNewIndicator.setVisibility(View.GONE);
        // The refresh button lives inside the error hint, so it is looked up under
        // notificationErrorHint. Each tab's error hint reuses the same child id.
        notificationRefreshButton = notificationErrorHint.findViewById(R.id.network_error_hint_refresh);
        
        sysNotificationList = (UpdateLoadListView) findViewById(R.id.sys_notification_list);
        // The system list and all of its hints start hidden; slideToTab and the system loader
        // Runnables reveal the right one.
        sysNotificationList.setVisibility(View.GONE);
        sysNotificationEmptyHint = findViewById(R.id.sys_notification_list_empty_hint);
        sysNotificationEmptyHint.setVisibility(View.GONE);
        sysNotificationLoadingLayout = findViewById(R.id.sys_notification_loading_layout);
        sysNotificationLoadingLayout.setVisibility(View.GONE);
        sysNotificationErrorHint = findViewById(R.id.sys_notification_network_err_hint);
        sysNotificationErrorHint.setVisibility(View.GONE);
        sysNotificationNewIndicator = (TextView) findViewById(R.id.notification_tab_sys_notification_new_indicator);
        sysNotificationNewIndicator.setVisibility(View.GONE);
        // Same lookup as the notification tab: the refresh button is found inside this tab's own
        // error hint.
        sysNotificationRefreshButton = sysNotificationErrorHint.findViewById(R.id.network_error_hint_refresh);
        
        /* ********************************
         *      left navigation menu      *
         * ********************************/
        
        contentSlideLayout = (HorizontalSlipLayout) findViewById(R.id.notification_content_container);
        // Left menu views: unread text for messages and notifications, a dot on the menu button,
        // and a dot on the feeds entry.
        leftNavMessageUnreadText = (TextView) findViewById(R.id.left_navigation_message_unread_indicator_text);
        leftNavNotificationUnreadText = (TextView) findViewById(R.id.left_navigation_notification_unread_indicator_text);
        leftNavMenuNewIndicator = findViewById(R.id.notification_content_left_navigation_menu_new_indicator);
        leftNavFeedsNewIndicator = findViewById(R.id.left_navigation_feeds_new_indicator_img);
        leftNavNotificationImg = (ImageView)findViewById(R.id.left_navigation_notification_img);
        // Shows the selected drawable on the left menu's notification entry.
        leftNavNotificationImg.setImageResource(R.drawable.btn_notification_selected_drawable);
        
        TextView userNameText = (TextView)findViewById(R.id.left_navigation_title_text);
        // The left menu title shows the user name stored by UserPrefs.
        userNameText.setText(UserPrefs.getUserName(this));
        
        /* ********************************
         *        Friendship Request      *
         * ********************************/
        
        friendshipList = (UpdateLoadListView) findViewById(R.id.friendship_request_request_list);
        // The friendship hints start hidden; FriendshipRefreshTask's Runnables reveal the right
        // one.
        friendshipEmptyHint = findViewById(R.id.friendship_request_list_empty_hint);
        friendshipEmptyHint.setVisibility(View.GONE);
        friendshipLoadingLayout = findViewById(R.id.friendship_request_loading_layout);
        friendshipLoadingLayout.setVisibility(View.GONE);
        friendshipErrorHint = findViewById(R.id.friendship_request_network_err_hint);
        friendshipErrorHint.setVisibility(View.GONE);
        // The friendship refresh button is found inside its own error hint, like those of the
        // other tabs.
        friendshipRefreshButton = friendshipErrorHint.findViewById(R.id.network_error_hint_refresh);
        friendshipNewIndicator = (TextView) findViewById(R.id.notification_tab_friendship_request_new_indicator);
        
        /* ********************************
         *               common           *
         * ********************************/
        
        tabIndicatorAnimationLayout = findViewById(R.id.notification_tab_indicator_animation_layout);
        // Sizes the underline from dimension resources and anchors it top-left, so the translation
        // in slideToTab is measured from the left edge of the first tab.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.indicator_animation_width_for_notification),
                getResources().getDimensionPixelSize(R.dimen.indicator_animation_height), Gravity.LEFT | Gravity.TOP);
        // Centres the underline inside the first tab: (screen width / tab count − underline width)
        // / 2. Example: a 720 px screen and a 120 px underline give (240 − 120) / 2 = 60 px.
        int marginLeft = (getWindow().getWindowManager().getDefaultDisplay().getWidth() / tabIndicators.length - getResources()
                .getDimensionPixelSize(R.dimen.indicator_animation_width_for_notification)) / 2;
        
        // When the underline is as wide as a tab or wider, the margin would be zero or negative,
        // so the layout params from XML are kept unchanged.
        if (marginLeft > 0) {
            
            // The top margin equals the underline height, taken from the same dimension resource.
            params.setMargins(marginLeft, getResources().getDimensionPixelSize(R.dimen.indicator_animation_height), 0, 0);
            tabIndicatorAnimationLayout.setLayoutParams(params);
        }
        
        // setup event handlers
        
        notificationList.setOnItemClickListener(this);
        // Pull-to-refresh on each list has its own listener, which starts
        // NotificationListRefreshTask, SysNotificationListRefreshTask or
        // FriendshipListRefreshTask.
        notificationList.setOnRefreshListener(new LoaderListViewListener());
        
        sysNotificationList.setOnItemClickListener(this);
        sysNotificationList.setOnRefreshListener(new SysNotificationListRefreshListener());
        // The error-hint refresh buttons route to the retry methods, which do nothing while that
        // list's load flag is set.
        notificationRefreshButton.setOnClickListener(new OnNotificationRefreshListener());
        sysNotificationRefreshButton.setOnClickListener(new OnSysNotificationRefreshListener());
        friendshipRefreshButton.setOnClickListener(new OnFriendshipRefreshListener());
        friendshipList.setOnItemClickListener(this);
        friendshipList.setOnRefreshListener(new FriendshipRequestListViewListener());
        
        // Selecting the initial tab also starts that tab's first load, so this call must come
        // after every view, array and listener above is bound.
        slideToTab(initialTab);
    }
    
    /**
     * Removes status-bar notifications with ids 1 and 2. Elsewhere in this activity, id 1 is
     * cancelled when the friendship count reaches zero, and id 2 when the notification and system
     * counts together reach zero.
     */
    private void cancelSystemNotifications()
    {
        // NotificationManager obtained from the system service each time it is needed; nothing is
        // cached.
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(1);
        notificationManager.cancel(2);
    }
    
    /**
     * Handles only RESULT_OK results with request code 374364. Rows of the returned user_id get
     * relationship 1, which RequestsAdapter draws with the waiting_makesure label and a disabled
     * add button.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cancelled or failed results leave the list unchanged.
        if (resultCode == RESULT_OK) {
            
            switch (requestCode) {
                
                case 374364:
                {
                    // An empty or missing user_id, or a friendship tab that never loaded, skips
                    // the update.
                    String userId = data.getStringExtra("user_id");
                    
                    if (!TextUtils.isEmpty(userId) && friendshipAdapter != null) {
                        
                        // Scans every row, because the id is compared against SocialActor rows;
                        // Comment request rows that are not SocialActor are skipped by the
                        // instanceof test.
                        for (int i = 0; i < friendshipAdapter.getCount(); i++) {
                            
                            Object item = friendshipAdapter.getItem(i);
                            
                            // Only recommendation rows carry a relationship field to update.
                            if (item != null && item instanceof SocialActor) {
                                
                                SocialActor friendshipRequest = (SocialActor) item;
                                
                                if (userId.equals(friendshipRequest.id)) {
                                    friendshipRequest.relationship = 1;
                                }
                            }
                        }
                        
                        // A single redraw after the loop covers every changed row.
                        friendshipAdapter.notifyDataSetChanged();
                    }
                }
                break;
                
                default:
                break;
            }
        }
    }
    
    /**
     * Writes the list cache on a new thread, so finishing the activity does not wait for JSON
     * serialisation and file I/O.
     */
    @Override
    protected void onDestroy()
    {
        new Thread(new Runnable() {
            
            @Override
            public final void run()
            {
                saveNotificationCache();
            }
            
        }).start();
        
        // super.onDestroy runs right after the thread starts, without waiting for the cache write.
        super.onDestroy();
    }
    
    // caches up to 100 items of each notification list
    private void saveNotificationCache()
    {
        // Only the data array of a result set that is already cached gets replaced, so its paging
        // and other fields from the last network response are kept. When nothing is cached for the
        // user, nothing is written.
        try {
            String userId = UserPrefs.getUserId(this);
            
            // caching notification data
            
            if (notificationAdapter != null) {
                
                // Example: 250 loaded rows are trimmed to the first 100; 40 rows are all kept.
                int count = Math.min(notificationAdapter.getCount(), 100);
                JSONArray notifications = new JSONArray();
                
                for (int i = 0; i < count; i++) {
                    
                    Notification2 notification = (Notification2) notificationAdapter.getItem(i);
                    
                    // Rows that are null or serialise to null are skipped, so the stored array can
                    // be shorter than count.
                    if (notification != null) {
                        
                        JSONObject notificationInfo = notification.toJson();
                        
                        if (notificationInfo != null) {
                            notifications.put(notificationInfo);
                        }
                    }
                }
                
                // FileCache.getNotification returns the stored result set for this user id, or
                // null.
                JSONObject notificationResultSet = FileCache.getNotification(userId);
                
                if (notificationResultSet != null) {
                    
                    // put replaces the existing data array, while the cached paging stays as it
                    // was.
                    notificationResultSet.put("data", notifications);
                    FileCache.setNotification(userId, notificationResultSet);
                }
            }
            
            // caching sys notification data
            
            if (sysNotificationAdapter != null) {
                
                // The system list gets the same 100-row limit as the notification list.
                int count = Math.min(sysNotificationAdapter.getCount(), 100);
                JSONArray notifications = new JSONArray();
                
                for (int i = 0; i < count; i++) {
                    
                    // System rows are Notification3 and are serialised with their own toJson.
                    Notification3 notification = (Notification3) sysNotificationAdapter.getItem(i);
                    
                    if (notification != null) {
                        
                        JSONObject notificationInfo = notification.toJson();
                        
                        if (notificationInfo != null) {
                            notifications.put(notificationInfo);
                        }
                    }
                }
                
                // The system cache entry is separate from the notification cache, so each list can
                // be rewritten on its own.
                JSONObject notificationResultSet = FileCache.getSysNotification(userId);
                
                if (notificationResultSet != null) {
                    
                    notificationResultSet.put("data", notifications);
                    FileCache.setSysNotification(userId, notificationResultSet);
                }
            }
            
        } catch (JSONException e) {
            // A JSONException ends the whole method, so a failure in the notification block also
            // skips the system cache.
            e.printStackTrace();
        }
    }
    
    /**
     * Runs when the activity receives a new intent while it still exists. It clears the status-bar
     * entries again, re-reads the page sizes from the current counters, and shows and reloads the
     * requested tab.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        cancelSystemNotifications();
        // Page sizes are re-derived because new unread items may have arrived since onCreate.
        // Example: 60 stored unread gives a page of 60.
        notificationPageSize = Math.max(preferences.getInt("unread_notificaiton_count", 0), 30);
        sysNotificationPageSize = Math.max(preferences.getInt("unread_sys_notification_count", 0), 30);
        // Updates currentViewType and initialTab; the switch below reads currentViewType.
        setTabFromIntent(intent);
        
        // Each case slides to the requested tab and reloads its content.
        switch (currentViewType) {
            
            case ViewNotification:
            {
                slideToTab(0);
                
                // Only a list that already has an adapter is refreshed here; a tab that has never
                // loaded gets its first load from slideToTab.
                if (notificationList != null && notificationAdapter != null) {
                    notificationList.performRefresh();
                }
            }
            break;
            
            case ViewSysNotification:
            {
                slideToTab(1);
                
                if (sysNotificationList != null && sysNotificationAdapter != null) {
                    sysNotificationList.performRefresh();
                }
            }
            break;
            
            case ViewFriendshipRequest:
            {
                slideToTab(2);
                // The friendship tab is always reloaded in full, which also recounts
                // friendship_request_count; loadFriendshipRequests skips this while a load is
                // running.
                loadFriendshipRequests();
            }
            break;
            
            default:
            break;
        }
    }
    
    /**
     * Maps the notification_view_tab extra to a view type and a tab index: sys_notification → 1,
     * friendship_request → 2, and notification, null or any other value → 0.
     */
    private void setTabFromIntent(Intent intent)
    {
        // A missing extra yields null, which reaches the default at the bottom.
        String notificationViewTab = intent.getStringExtra("notification_view_tab");
        
        // An explicit "notification" skips both checks and falls through to tab 0.
        if (!"notification".equals(notificationViewTab)) {
            
            if ("sys_notification".equals(notificationViewTab)) {
                
                currentViewType = NotificationViewType.ViewSysNotification;
                initialTab = 1;
                return;
            }
            
            if ("friendship_request".equals(notificationViewTab)) {
                
                currentViewType = NotificationViewType.ViewFriendshipRequest;
                initialTab = 2;
                return;
            }
        }
        
        // Default for "notification", null and unknown values.
        currentViewType = NotificationViewType.ViewNotification;
        initialTab = 0;
    }
    
    /**
     * Moves the underline, restyles the labels, shows one panel, then either loads the selected
     * list or refreshes it.
     */
    private void slideToTab(int index)
    {
        // The screen width is read only on the first call; later calls reuse the stored tab width.
        if (tabWidth == -1) {
            
            tabWidth = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getWidth() / 3;
        }
        
        int width = tabWidth;
        
        // Animates from the current tab's x offset to the target tab's. Example with 240 px tabs:
        // from tab 0 to tab 2 the move runs from 0 to 480 px; from tab 1 to tab 2 it runs from 240
        // to 480 px.
        Animation translateAnimation = new TranslateAnimation(currentTab * width, width * index, 0.0F, 0.0F);
        
        // A jump of two tabs uses the 600 ms duration; a neighbouring tab, or the same tab, uses
        // 200 ms.
        if (Math.abs(index - currentTab) > 1) {
            translateAnimation.setDuration(longAnimationDuration);
        } else {
            translateAnimation.setDuration(shortAnimationDuration);
        }
        
        // The overshoot interpolator makes the underline pass its target slightly and settle back.
        translateAnimation.setInterpolator(new OvershootInterpolator());
        translateAnimation.setFillAfter(true);
        translateAnimation.setFillEnabled(true);
        // fillAfter keeps the underline at its end offset after the animation, because a view
        // animation does not move the view's layout; the next animation starts from currentTab *
        // width.
        tabIndicatorAnimationLayout.startAnimation(translateAnimation);
        
        // Both are recorded before the load switch below, which compares them to spot a repeated
        // tap on the same tab.
        previousTab = currentTab;
        currentTab = index;
        Resources resources = getResources();
        
        // Restyles all three labels and panels: black text, checked icon and a visible panel for
        // the selected tab; grey text, plain icon and GONE for the others.
        for (int tabIndex = 0; tabIndex < 3; tabIndex++) {
            
            // setCompoundDrawablesWithIntrinsicBounds puts the icon to the left of the label text.
            if (tabIndex == index) {
                
                tabIndicators[tabIndex].setTextColor(resources.getColor(R.color.text_color_black));
                tabIndicators[tabIndex].setCompoundDrawablesWithIntrinsicBounds(tabCheckedIcons[tabIndex], 0, 0, 0);
                tabPanels[tabIndex].setVisibility(View.VISIBLE);
                
            } else {
                
                tabIndicators[tabIndex].setTextColor(resources.getColor(R.color.text_color_grey));
                tabIndicators[tabIndex].setCompoundDrawablesWithIntrinsicBounds(tabIcons[tabIndex], 0, 0, 0);
                tabPanels[tabIndex].setVisibility(View.GONE);
            }
        }
        
        // refresh content
        
        switch (index) {
            
            case 0:
            {
                // On the first visit, the cached list is shown if there is one (it then refreshes
                // itself); otherwise a full network load runs. On later visits only a repeated tap
                // refreshes, after scrolling to the top.
                if (!notificationsLoaded) {
                    
                    // loadCachedNotifications returns false when there is no user id, no cache, or
                    // no parsable cached item.
                    if (!loadCachedNotifications()) {
                        refreshNotifications();
                    }
                    
                } else if (notificationList != null && currentTab == previousTab) {
                    
                    // Scrolls to the top first, so the pull-to-refresh header is where the refresh
                    // shows.
                    notificationList.setSelectionFromTop(0, 0);
                    notificationList.performRefresh();
                }
            }
            break;
            
            case 1:
            {
                // Same first-visit and repeat-tap policy for the system tab, using its own cache.
                if (!sysNotificationsLoaded) {
                    
                    if (!tryLoadCachedSysNotifications()) {
                        refreshSysNotifications();
                    }
                    
                } else if (sysNotificationList != null && currentTab == previousTab) {
                    
                    sysNotificationList.setSelectionFromTop(0, 0);
                    sysNotificationList.performRefresh();
                }
            }
            break;
            
            case 2:
            {
                // The friendship tab has no cache; on the first visit it always loads from the
                // network.
                if (!friendshipsLoaded) {
                    
                    loadFriendshipRequests();
                    
                } else if (friendshipList != null && currentTab == previousTab) {
                    
                    friendshipList.setSelectionFromTop(0, 0);
                    friendshipList.performRefresh();
                }
            }
            break;
            
            default:
            break;
        }
    }
    
    /**
     * Retry from the error hint: ignored while a load runs; otherwise shows a toast, hides the
     * hint and reloads. The loading layout takes the hint's place once the thread posts it.
     */
    private void retryFriendshipRequests()
    {
        // Keeps repeated taps from starting several load threads while loadingFriendships is
        // already set.
        if (!loadingFriendships) {
            ToastUtils.showShort(this, getString(R.string.trying_to_refresh));
            friendshipErrorHint.setVisibility(View.GONE);
            loadFriendshipRequests();
        }
    }
    
    /**
     * One handler for many views, dispatched by id. Row buttons find their row object in the view
     * tag that RequestsAdapter set.
     */
    @Override
    public void onClick(View v)
    {
        // The left menu ids come first, then the top bar, the row buttons and the tab headers.
        switch (v.getId()) {
            
            //      ****************************************
            //        events for header and left navigation menu 
            //      ****************************************
            case R.id.left_navigation_message_item:
				// Left menu entries other than notifications open other screens through
				// ActivityLauncher.
				ActivityLauncher.openMessages(this);
				break;
			case R.id.left_navigation_notification_item:
                // Picking this screen's own menu entry slides the content back. It refreshes the
                // visible tab only when that tab's stored counter is positive; the other tabs are
                // left alone.
                contentSlideLayout.scrollRight();

                // Example: with 4 stored unread notifications and tab 0 selected, the list scrolls
                // to the top and refreshes; with tab 1 selected, the system counter decides
                // instead.
                if (preferences.getInt("unread_notificaiton_count", 0) > 0 && currentTab == 0) {
                    notificationList.setSelectionFromTop(0, 0);
                    notificationList.performRefresh();
                } else if (preferences.getInt("unread_sys_notification_count", 0) > 0 && currentTab == 1) {
                    sysNotificationList.setSelectionFromTop(0, 0);
                    sysNotificationList.performRefresh();
                } else if (preferences.getInt("friendship_request_count", 0) > 0 && currentTab == 2) {
                    friendshipList.setSelectionFromTop(0, 0);
                    friendshipList.performRefresh();
                }
			    break;
            case R.id.left_navigation_album_item:
                ActivityLauncher.openMyAlbums(this);
                break;
			case R.id.left_navigation_setting_item:
				ActivityLauncher.openSettings(this);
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
			case R.id.left_navigation_myself_item:
				ActivityLauncher.openMySelf(this);
				break;
			// Menu button: the same scrollRight call the notification entry uses.
			case R.id.notification_content_left_navigation_menu:
                contentSlideLayout.scrollRight();
                break;
        //    ****************************************
        //              notification top bar
        //    ****************************************
            case R.id.notification_read_all:
                
                // Read-all acts only on the selected tab, and each case returns instead of
                // breaking.
                switch (currentTab) {
                    
                    case 0:
                    {
                        // Marks the loaded rows read locally. The request below carries no ids,
                        // unlike MarkNotificationsReadTask.
                        if (notificationAdapter != null) {
                            
                            for (int i = 0; i < notificationAdapter.getCount(); ++i) {
                                
                                Notification2 notification = (Notification2) notificationAdapter.getItem(i);
                                
                                // Only unread rows are changed; read rows are skipped.
                                if (notification != null && !notification.read) {
                                    notification.read = true;
                                }
                            }

                            // Redraws so the unread dots disappear.
                            notificationAdapter.notifyDataSetChanged();
                        }
                        
                        // Removing the keys makes later getInt calls return the default 0, which
                        // hides the tab badge and gives the check below zero for this counter.
                        preferencesEditor.remove("unread_notificaiton_count");
                        preferencesEditor.remove("latest_notification_update_time");
                        preferencesEditor.commit();
                        
                        // Re-read after the commit, so the removal just made is visible here.
                        int unreadNotificationCount = preferences.getInt("unread_notificaiton_count", 0);
                        int unreadSysNotificationCount = preferences.getInt("unread_sys_notification_count", 0);
                        
                        // Status-bar entry 2 is cancelled only when the system counter is also
                        // zero. Example: 0 notifications + 3 system notifications keep it.
                        if ((unreadNotificationCount + unreadSysNotificationCount) <= 0) {
                            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(2);
                        }
                        
                        updateHeaderBadges();
                        updateTabBadges();
                        
                        // Read on the UI thread and captured as finals for the background
                        // Runnable.
                        final String userId = UserPrefs.getUserId(this);
                        final String oauthToken = ImageUtils.getOauthToken(this);
                        
                        // Without a user id or token the markread POST is skipped; the local
                        // changes above stay in place either way.
                        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(oauthToken)) {
                            
                            // The network call runs on its own thread; a NetworkException is only
                            // printed.
                            new Thread(new Runnable() {
                                
                                @Override
                                public final void run()
                                {
                                    try {
                                        
                                        // Builds the path {userId}/notifications/markread with no
                                        // ids parameter.
                                        String uri = new UrlBuilder().append(userId).append("notifications").append("markread").toString();
                                        NetUtils.postJsonBody(NotificationActivity.this, uri, oauthToken, null, true);
                                    } catch (NetworkException e) {
                                        e.printStackTrace();
                                    }
                                }
                                
                            }).start();
                        }
                    }
                    return;
                    
                    case 1:
                    {
                        // Read-all on the system tab is delegated to markSysNotificationsRead,
                        // which follows the same steps with the system counter.
                        markSysNotificationsRead();
                    }
                    return;
                    
                    case 2:
                    {
                        // Nothing happens when the friendship tab never loaded, because there is
                        // no adapter yet.
                        if (friendshipAdapter != null) {
                            
                            // Empties every row, both requests and recommendations, before the
                            // server calls are made.
                            friendshipAdapter.clearItems();
                            friendshipAdapter.notifyDataSetChanged();
                            // Clears the stored count and its timestamp, so both badge sets hide
                            // the friendship part.
                            preferencesEditor.remove("friendship_request_count");
                            preferencesEditor.remove("latest_friendship_request_update_time");
                            preferencesEditor.commit();
                            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(1);
                            updateTabBadges();
                            updateHeaderBadges();
                            // IgnoreRequestsTask sends the ignore-all calls for requests and
                            // joined-friend recommendations; UserPrefs is then asked for a
                            // friendship refresh.
                            new Thread(new IgnoreRequestsTask()).start();
                            UserPrefs.requestFriendshipRefresh(this);
                        }
                    }
                    return;
                    
                    default:
                    return;
                }
        
            // Accept: the tagged request is flagged, which makes RequestsAdapter hide its accept
            // and ignore buttons; the counter drops by one and AcceptFriendshipRequestTask sends
            // the request.
            case R.id.requests_item_agree:
            {
                // RequestsAdapter stores the row's Comment as the button's tag on every bind.
                Comment rqstFriend = ((Comment) v.getTag());
                // The row stays in the list; only its buttons hide.
                rqstFriend.flagged = true;
                
                if (friendshipAdapter != null) {
                    friendshipAdapter.notifyDataSetChanged();
                }
                
                // Example: a stored count of 1 becomes 0, so the key is removed and status-bar
                // entry 1 is cancelled; a count of 4 becomes 3 and is written back.
                int friendshipRequestCount = preferences.getInt("friendship_request_count", 0) - 1;
                
                // A counter that would become zero or negative is removed rather than stored, so
                // getInt falls back to 0.
                if (friendshipRequestCount > 0) {
                    preferencesEditor.putInt("friendship_request_count", friendshipRequestCount);
                } else {
                    preferencesEditor.remove("friendship_request_count");
                }
                
                preferencesEditor.commit();
                
                // Same zero test as above, made after the commit.
                if (friendshipRequestCount <= 0) {
                    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(1);
                }
                
                // Badges are redrawn from the committed counter.
                updateTabBadges();
                updateHeaderBadges();
                // Sent after the local update, so the row changes at once; a friend-limit response
                // arrives later as handler message 1.
                new Thread(new AcceptFriendshipRequestTask(rqstFriend)).start();
                UserPrefs.requestFriendshipRefresh(this);
            }
            break;
            
            case R.id.requests_item_ignore:
            {
                // Kept in pendingItem because the dialog's OK listener runs after this method has
                // returned.
                pendingItem = (Comment) v.getTag();
                
                // The dialog body is a custom layout holding the message text and the
                // always-ignore checkbox.
                View dialogContentView = getLayoutInflater().inflate(R.layout.ignore_friendship_request_dialog_layout, null);
                TextView dialogMessage = (TextView) dialogContentView.findViewById(R.id.ignore_friendship_request_dialog_layout_message);
                // The requester's name is formatted into the message through a string template.
                dialogMessage.setText(getString(R.string.ignore_friend_request_message_template, pendingItem.name));
                
                // Passed to the OK listener, which reads its checked state when OK is pressed.
                CheckBox dialogCheckBox = (CheckBox) dialogContentView.findViewById(R.id.ignore_friendship_request_dialog_always_ignore);
                
                // Cancel has no listener, so pendingItem keeps its value until the next ignore tap
                // replaces it.
                final AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.ignore_friend_request_dialog_title)
                        .setView(dialogContentView)
                        .setPositiveButton(R.string.ok, new IgnoreFriendshipDialogOkClickListener(dialogCheckBox))
                        .setNegativeButton(R.string.cancel, null)
                        .create();
                        
                alertDialog.show();
            }
            break;
                
            // Add friend on a recommendation row: acts only when no relationship is known yet or
            // when it is 0.
            case R.id.external_friend_join_notification_list_item_add_friend:
            {
                // RequestsAdapter sets the SocialActor as the tag of the add button.
                SocialActor recommendation = (SocialActor) v.getTag();
                
                if (recommendation != null) {
                    
                    // skip if a friend request was already sent
                    
                    if (recommendation == null || (recommendation.relationship != null && recommendation.relationship.intValue() != 0)) {
                        break;
                    }
                    
                    // Setting 1 locally makes the row redraw with the waiting_makesure label and a
                    // disabled button, before any server reply.
                    recommendation.relationship = 1;
                    // friendshipAdapter must exist here, since the tapped row came from it.
                    friendshipAdapter.notifyDataSetChanged();
                    // Passes the recommendation to ImageUtils.saveUserProfileLocation.
                    ImageUtils.saveUserProfileLocation(this, recommendation);
                    // Also decrements friendship_request_count and sends the id to
                    // me/joined_friends/ignored.
                    dismissFriendRecommendation(recommendation);
                    UserPrefs.requestFriendshipRefresh(this);
                }
            }
            break;
            
            case R.id.external_friend_join_notification_list_item_ignore:
            {
                // Ignoring a recommendation asks for confirmation first; the dialog's OK button
                // calls dismissFriendRecommendation with pendingItem.
                SocialActor recommendation = (SocialActor) v.getTag();
                
                if (recommendation != null) {
                    
                    // Stored as pendingItem, which is typed Comment;
                    // IgnoreFriendRecommendationDialogOkClickListener casts it back to
                    // SocialActor.
                    pendingItem = recommendation;
                    
                    // The message names the recommended user through a string template.
                    final AlertDialog alertDialog = new AlertDialog.Builder(this)
                            .setTitle(R.string.ignore_recommendation_friend_dialog_title)
                            .setMessage(getString(R.string.ignore_recommendation_friend_message_template, pendingItem.name))
                            .setPositiveButton(R.string.ok, new IgnoreFriendRecommendationDialogOkClickListener())
                            .setNegativeButton(R.string.cancel, null)
                            .create();
                            
                    alertDialog.show();
                }
            }
            break;
            
            // Tab header taps; tapping the current tab makes slideToTab scroll to the top and
            // refresh it.
            case R.id.notification_tab_notification_indicator_layout:
                slideToTab(0);
                break;
                
            case R.id.notification_tab_sys_notification_indicator_layout:
                slideToTab(1);
                break;
                
            case R.id.notification_tab_friendship_request_indicator_layout:
                slideToTab(2);
                break;
                
            default:
                break;
        }
    }
    
    /**
     * Removes the request row at once, decrements friendship_request_count (removing the key at
     * zero), redraws the badges, and sends the ignore on a new thread, with a blacklist call when
     * alwaysIgnore is set.
     */
    void ignoreFriendshipRequest(Comment request, boolean alwaysIgnore)
    {
        // Removal is skipped when the tab has no adapter; the counter is still decremented.
        if (friendshipAdapter != null) {
            friendshipAdapter.removeItem(request);
            friendshipAdapter.notifyDataSetChanged();
        }
        
        // Example: 1 stored request gives 0, so the key is removed and the tab badge hides.
        int friendshipRequestCount = preferences.getInt("friendship_request_count", 0) - 1;
        
        if (friendshipRequestCount > 0) {
            preferencesEditor.putInt("friendship_request_count", friendshipRequestCount);
        } else {
            preferencesEditor.remove("friendship_request_count");
        }
        
        preferencesEditor.commit();
        updateTabBadges();
        updateHeaderBadges();
        // The network work runs after every local update, so the UI never waits for it.
        new Thread(new IgnoreFriendshipRequestTask(request, alwaysIgnore)).start();
    }
    
    /**
     * Draws each tab badge from its stored counter: 0 or a missing key hides it, 1..99 shows the
     * number, and anything above 99 shows the max_indicator_label string.
     */
    final void updateTabBadges()
    {
        int unreadSysNotificationCount = preferences.getInt("unread_sys_notification_count", 0);
        
        // Example: 150 shows the label, 42 shows "42", 0 hides the badge.
        if (unreadSysNotificationCount > 0) {
            
            sysNotificationNewIndicator.setVisibility(View.VISIBLE);
            
            // Caps the badge text so large counts fit the badge.
            if (unreadSysNotificationCount > 99) {
                sysNotificationNewIndicator.setText(R.string.max_indicator_label);
            } else {
                sysNotificationNewIndicator.setText(String.valueOf(unreadSysNotificationCount));
            }
            
        } else {
            sysNotificationNewIndicator.setVisibility(View.GONE);
        }
        
        int unreadNotificationCount = preferences.getInt("unread_notificaiton_count", 0);
        
        if (unreadNotificationCount > 0) {
            
            notificationNewIndicator.setVisibility(View.VISIBLE);
            
            if (unreadNotificationCount > 99) {
                notificationNewIndicator.setText(R.string.max_indicator_label);
            } else {
                notificationNewIndicator.setText(String.valueOf(unreadNotificationCount));
            }
            
        } else {
            notificationNewIndicator.setVisibility(View.GONE);
        }
        
        // The friendship counter includes both pending requests and joined-friend recommendations,
        // as stored by the friendship loaders.
        int friendshipRequestCount = preferences.getInt("friendship_request_count", 0);
        
        if (friendshipRequestCount > 0) {
            
            friendshipNewIndicator.setVisibility(View.VISIBLE);
            
            if (friendshipRequestCount > 99) {
                friendshipNewIndicator.setText(R.string.max_indicator_label);
            } else {
                friendshipNewIndicator.setText(String.valueOf(friendshipRequestCount));
            }
            
        } else {
            friendshipNewIndicator.setVisibility(View.GONE);
        }
    }
    
    /**
     * Left menu badges. Messages use unread_message_count; the notification badge sums both
     * notification counters and friendship_request_count. A count below 99 shows as a number, 99
     * or more as the label.
     */
    final void updateHeaderBadges()
    {
        // Example: 98 shows "98" and 99 shows max_indicator_label.
        int totalUnreadMessageCount = preferences.getInt("unread_message_count", 0);
        
        // INVISIBLE keeps the badge's space, so the menu row layout does not shift.
        if (totalUnreadMessageCount <= 0) {
            leftNavMessageUnreadText.setVisibility(View.INVISIBLE);
        } else if (totalUnreadMessageCount < 99) {
            leftNavMessageUnreadText.setVisibility(View.VISIBLE);
            leftNavMessageUnreadText.setText(String.valueOf(totalUnreadMessageCount));
        } else {

            leftNavMessageUnreadText.setVisibility(View.VISIBLE);
            leftNavMessageUnreadText.setText(R.string.max_indicator_label);
        }

        //total notification unread count
        int totalUnreadNotificationCount = preferences.getInt("unread_notificaiton_count", 0) + preferences.getInt("unread_sys_notification_count", 0);
        //add friendship request unread count
        int friendshipRequestCount = preferences.getInt("friendship_request_count", 0);
        // Example: 3 notifications + 2 system notifications + 1 friendship request give 6.
        totalUnreadNotificationCount += friendshipRequestCount;
        
        // Same thresholds as the message badge.
        if (totalUnreadNotificationCount <= 0) {
            leftNavNotificationUnreadText.setVisibility(View.INVISIBLE);
        } else if (totalUnreadNotificationCount < 99) {
            leftNavNotificationUnreadText.setVisibility(View.VISIBLE);
            leftNavNotificationUnreadText.setText(String.valueOf(totalUnreadNotificationCount));
        } else {
            leftNavNotificationUnreadText.setVisibility(View.VISIBLE);
            leftNavNotificationUnreadText.setText(R.string.max_indicator_label);
        }

        //feeds unread flag
        boolean refreshFeedsFlag = preferences.getBoolean("refresh_feeds_flag", false);
        
        // refresh_feeds_flag only toggles a dot on the feeds entry; there is no count for feeds.
        if(refreshFeedsFlag) {
        	leftNavFeedsNewIndicator.setVisibility(View.VISIBLE);
        } else {
        	leftNavFeedsNewIndicator.setVisibility(View.INVISIBLE);
        }
        // show left navigation menu indicator
        //if any count > 0 , show indicator
        if(totalUnreadMessageCount > 0 || totalUnreadNotificationCount > 0 || friendshipRequestCount > 0 || refreshFeedsFlag) {
        	// The dot on the menu button summarises all of the above, so the user sees there is
        	// news while the menu is closed.
        	leftNavMenuNewIndicator.setVisibility(View.VISIBLE);
        } else {
        	leftNavMenuNewIndicator.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Retry for the notification list: ignored while loadingNotifications is set; otherwise shows
     * a toast, hides the error hint and runs a full load.
     */
    private void retryNotifications()
    {
        if (!loadingNotifications) {
            ToastUtils.showShort(this, getString(R.string.trying_to_refresh));
            notificationErrorHint.setVisibility(View.GONE);
            refreshNotifications();
        }
    }
    
    /**
     * Retry for the system list, with the same steps as retryNotifications.
     */
    private void retrySysNotifications()
    {
        if (!loadingSysNotifications) {
            ToastUtils.showShort(this, getString(R.string.trying_to_refresh));
            sysNotificationErrorHint.setVisibility(View.GONE);
            refreshSysNotifications();
        }
    }
    
    /**
     * Registers the receiver and starts both image loaders; onStop undoes each, so the two methods
     * must stay paired.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        
        // Collects the actions that actionReceiver handles.
        IntentFilter actionFilter = new IntentFilter();
        
        // The filter must list every action actionReceiver tests for; an action missing here is
        // never delivered to it.
        actionFilter.addAction("com.dordador.imagetalk.NewNotification");
        actionFilter.addAction("com.dordador.imagetalk.CheckAllSucceed");
        actionFilter.addAction("com.dordador.imagetalk.UnreadNotificationCountChanged");
        actionFilter.addAction("com.dordador.imagetalk.UnreadMessageCountChanged");
        actionFilter.addAction("com.dordador.imagetalk.FriendshipRequestCountChanged");
        // Registered on each start, matched by the unregister in onStop.
        registerReceiver(actionReceiver, actionFilter);
        
        // Started here so the avatar loaders only run while the activity is started.
        imageLoader.start();
        imageCache.start();
    }
    
    /**
     * Redraws the badges on each resume, since the counters may have changed while another screen
     * was in front.
     */
    @Override
    protected void onResume()
    {
        // Runs on every resume, including the first one after onCreate.
        super.onResume();
        updateTabBadges();
        updateHeaderBadges();
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
    }
    
    @Override
    protected void onStop()
    {
        // Undoes onStart: the receiver is removed and both loaders stop before super.onStop.
        unregisterReceiver(actionReceiver);
        imageLoader.stop();
        imageCache.stop();
        
        super.onStop();
    }
    
    /**
     * Back first moves the sliding content: scrollLeft when it is left, scrollRight when it is at
     * neither end, and only when it is right does the activity handle back normally.
     */
    @Override
    public void onBackPressed()
    {
        // HorizontalSlipLayout reports its position through isLeft and isRight.
        if (contentSlideLayout.isLeft()) {
            contentSlideLayout.scrollLeft();
        } else if (!contentSlideLayout.isRight()) {
            contentSlideLayout.scrollRight();
        } else {
            super.onBackPressed();
        }
    }
    
    /* ********************************
     *          Notification          *
     * ********************************/
    
    final void refreshNotifications()
    {
        // Starts a NotificationRefreshTask thread unless loadingNotifications is already set; the
        // task sets the flag itself once it runs.
        if (!loadingNotifications) {
            new Thread(new NotificationRefreshTask()).start();
        }
    }
    
    final void refreshSysNotifications()
    {
        // Starts a SysNotificationRefreshTask thread unless loadingSysNotifications is already
        // set.
        if (!loadingSysNotifications) {
            new Thread(new SysNotificationRefreshTask()).start();
        }
    }
    
    /* ********************************
     *        notification texts      *
     * ********************************/
    
    private void bindMentionPhoto(TextView view, Notification2 notification, Activity context)
    {
        // Mention in a photo: formats a string template, then finds the actor name and the photo
        // title inside the result with indexOf to place the link spans, because the template
        // decides where they appear.
        if (notification != null && notification.actor != null) {
            
            // Used only for the template choice and the link range; an empty title uses the
            // template without it.
            String photoTitle = notification.target.name;
            String actorName = notification.actor.name;
            String text;
            Spannable spannable;
            
            // Without a title only the actor gets a link.
            if (TextUtils.isEmpty(photoTitle)) {
                
                text = getString(R.string.someone_has_mentioned_you_in_photo_template, actorName);
                // BufferType.SPANNABLE makes getText return a Spannable on which spans can be set
                // directly.
                view.setText(text, TextView.BufferType.SPANNABLE);
                spannable = (Spannable) view.getText();
                
            } else {
                
                text = getString(R.string.someone_has_mentioned_you_in_photo_with_name_template, actorName, photoTitle);
                view.setText(text, TextView.BufferType.SPANNABLE);
                spannable = (Spannable) view.getText();
                // Uses the first occurrence. Example: if the text were "Ann mentioned you in
                // Sunset", indexOf("Sunset") gives 21 and the link covers 21–27.
                int start = text.indexOf(photoTitle);
                int end = start + photoTitle.length();
                // The photo link is a NotificationLinkSpan, so a tap also marks this
                // notification's group read.
                spannable.setSpan(new NotificationLinkSpan(notification.target.id, LinkType.Photo, context, notification), start, end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            
            // Actor link at the first occurrence of the name; for example "Ann" at index 0 gives
            // the span 0–3.
            int start = text.indexOf(actorName);
            int end = actorName.length() + start;
            spannable.setSpan(new TypedLinkSpan(notification.actor.id, LinkType.User, context), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Emoji and URL spans are applied after the custom spans, on the same Spannable.
            EmojiSpanner.applyEmojiSpans(spannable, context);
            SpanLinker.applyLinks(spannable, context);
            // LinkMovementMethod lets ClickableSpans inside a TextView receive taps.
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
    
    private void bindMentionStatus(TextView view, Notification2 notification, Activity context)
    {
        // Status mention: both the actor name and the status text are formatted into the template
        // and then located with indexOf, giving a user link and a status link.
        if (notification != null && notification.actor != null) {
            
            String actorName = notification.actor.name;
            String statusText = notification.target.content;
            // Uses a single template, which always includes the status text.
            String text = getString(R.string.someone_has_mentioned_you_in_status_template, actorName, statusText);
            view.setText(text, TextView.BufferType.SPANNABLE);
            Spannable spannable = (Spannable) view.getText();
            int start = text.indexOf(actorName);
            int end = actorName.length() + start;
            spannable.setSpan(new TypedLinkSpan(notification.actor.id, LinkType.User, context), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The status link covers the first occurrence of the status text in the formatted
            // string.
            int statusStart = text.indexOf(statusText);
            int statusEnd = statusStart + statusText.length();
            // The status link marks the group read on a tap, then hands over to
            // TypedLinkSpan.onClick with LinkType.Status.
            spannable.setSpan(new NotificationLinkSpan(notification.target.id, LinkType.Status, context, notification), statusStart,
                    statusEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            EmojiSpanner.applyEmojiSpans(spannable, context);
            SpanLinker.applyLinks(spannable, context);
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
    
    private void bindMentionCheckin(TextView view, Notification2 notification, Activity context)
    {
        // Check-in mention: empty check-in text switches to a template without content, and only
        // the actor link is set then.
        if (notification != null && notification.actor != null) {
            
            String checkinText = notification.target.content;
            String actorName = notification.actor.name;
            String text;
            Spannable spannable;
            
            // TextUtils.isEmpty treats null and "" alike, so either one selects the short
            // template.
            if (TextUtils.isEmpty(checkinText)) {
                
                text = getString(R.string.someone_has_mentioned_you_in_checkin_template, actorName);
                view.setText(text, TextView.BufferType.SPANNABLE);
                spannable = (Spannable) view.getText();
                
            } else {
                
                text = getString(R.string.someone_has_mentioned_you_in_checkin_with_content_template, actorName, checkinText);
                view.setText(text, TextView.BufferType.SPANNABLE);
                spannable = (Spannable) view.getText();
                // The check-in link covers the content's first occurrence in the formatted text.
                int start = text.indexOf(checkinText);
                int end = start + checkinText.length();
                spannable.setSpan(new NotificationLinkSpan(notification.target.id, LinkType.Checkin, context, notification), start, end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            
            int start = text.indexOf(actorName);
            int end = actorName.length() + start;
            spannable.setSpan(new TypedLinkSpan(notification.actor.id, LinkType.User, context), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            EmojiSpanner.applyEmojiSpans(spannable, context);
            SpanLinker.applyLinks(spannable, context);
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
    
    private void bindGuestbookReply(TextView view, Notification2 notification, Activity context)
    {
        // Guestbook reply: built by appending to a SpannableStringBuilder, so the actor span is
        // simply the builder length before and after the name. Example: empty builder and name
        // "Ann" give the span 0–3, followed by the unlinked suffix.
        if (notification != null && notification.actor != null) {
            
            // Only the actor name is linked; the whole row opens the guestbook entry through
            // onItemClick.
            SpannableStringBuilder builder = new SpannableStringBuilder();
            UserBrief actor = notification.actor;
            
            if (actor != null) {
                // Recording the length before and after append gives exact bounds without
                // searching the text.
                int start = builder.length();
                builder.append(actor.name);
                int end = builder.length();
                builder.setSpan(new TypedLinkSpan(actor.id, LinkType.User, context), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            
            // The suffix follows the name with no span.
            builder.append(getString(R.string.someone_has_reply_your_leave_message_suffix));
            view.setText(builder, TextView.BufferType.SPANNABLE);
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
    
    private void bindGuestbookMessage(TextView view, Notification2 notification, Activity context)
    {
        // Same construction as bindGuestbookReply, with the leave-message suffix.
        if (notification != null && notification.actor != null) {
            
            SpannableStringBuilder builder = new SpannableStringBuilder();
            UserBrief actor = notification.actor;
            
            if (actor != null) {
                int start = builder.length();
                builder.append(actor.name);
                int end = builder.length();
                builder.setSpan(new TypedLinkSpan(actor.id, LinkType.User, context), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            
            // The suffix is appended after the span is set, and SPAN_EXCLUSIVE_EXCLUSIVE keeps it
            // from growing over the appended text.
            builder.append(getString(R.string.someone_has_leave_message_to_you_suffix));
            view.setText(builder, TextView.BufferType.SPANNABLE);
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
    
    /**
     * Comment on an avatar: lists the actors, then uses the "your avatar" wording when the target
     * author id equals the signed-in user id and the "also commented" wording otherwise.
     */
    private void bindCommentAvatar(TextView view, Notification2 notification, Activity context)
    {
        // Compared with equals against the target author's id below, so a null user id would fail
        // there.
        String userId = UserPrefs.getUserId(this);
        UserBrief actor = notification.actor;
        ArrayList<UserBrief> actors = notification.actors;
        Item target = notification.target;
        
        // No text is set without a view or a target.
        if (view != null && target != null) {
            
            SpannableStringBuilder builder = new SpannableStringBuilder();
            
            // A non-empty actors list takes precedence over the single actor, so grouped
            // notifications show up to six names (see appendActors).
            if (actors != null && actors.size() > 0) {
                appendActors(context, actors, builder);
            } else if (actor != null) {
                int start = builder.length();
                builder.append(actor.name);
                int end = builder.length();
                builder.setSpan(new TypedLinkSpan(actor.id, LinkType.User, context), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            
            // Own avatar: only the suffix after the prefix is linked, so the link text comes from
            // a resource string, not from a title.
            if (notification.target.author != null && userId.equals(notification.target.author.id)) {
                
                // The prefix stays unlinked and the suffix link starts right after it.
                builder.append(getString(R.string.someone_has_commented_your_avatar_prefix));
                int start = builder.length();
                builder.append(getString(R.string.someone_has_commented_your_avatar_suffix));
                int end = builder.length();
                builder.setSpan(new NotificationLinkSpan(target.id, LinkType.Photo, context, notification), start, end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                
            } else {
                
                // Another user's avatar: the "also commented" prefix is always added.
                builder.append(getString(R.string.someone_has_also_commented_avatar_prefix));
                
                // The link is added only when the author has both a name and an id; otherwise the
                // text ends after the prefix with no target link.
                if (notification.target.author != null && !TextUtils.isEmpty(notification.target.author.name)
                        && !TextUtils.isEmpty(notification.target.author.id)) {
                    int start = builder.length();
                    builder.append(getString(R.string.someone_s_avatar_template, notification.target.author.name));
                    int end = builder.length();
                    builder.setSpan(new NotificationLinkSpan(target.id, LinkType.Photo, context, notification), start, end,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            
            view.setText(builder, TextView.BufferType.SPANNABLE);
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
    
    /**
     * Reply to the user's comment on an avatar: actors, the reply prefix, an optional linked
     * "someone's avatar" phrase when the author has an id and a name, then the reply suffix.
     */
    private void bindCommentReplyAvatar(TextView view, Notification2 notification, Activity context)
    {
        UserBrief actor = notification.actor;
        ArrayList<UserBrief> actors = notification.actors;
        Item target = notification.target;
        
        if (view != null && target != null) {
            
            SpannableStringBuilder builder = new SpannableStringBuilder();
            
            if (actors != null && actors.size() > 0) {
                appendActors(context, actors, builder);
            } else if (actor != null) {
                int start = builder.length();
                builder.append(actor.name);
                int end = builder.length();
                builder.setSpan(new TypedLinkSpan(actor.id, LinkType.User, context), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            
            // Always appended, whether or not an author phrase follows.
            builder.append(getString(R.string.someone_has_reply_your_comment_prefix));
            
            // Without both author fields the prefix runs straight into the suffix, with no target
            // link.
            if (target.author != null && !TextUtils.isEmpty(target.author.id) && !TextUtils.isEmpty(target.author.name)) {
                int start = builder.length();
                builder.append(getString(R.string.someone_s_avatar_template, target.author.name));
                int end = builder.length();
                builder.setSpan(new NotificationLinkSpan(target.id, LinkType.Photo, context, notification), start, end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            
            // The suffix is appended after the span, outside its range.
            builder.append(getString(R.string.someone_has_reply_your_comment_suffix));
            view.setText(builder, TextView.BufferType.SPANNABLE);
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
    
    /**
     * Like on the user's avatar: always the "your avatar" form, with no ownership test.
     */
    private void bindLikeAvatar(TextView view, Notification2 notification, Activity context)
    {
        UserBrief actor = notification.actor;
        ArrayList<UserBrief> actors = notification.actors;
        Item target = notification.target;
        
        if (view != null && target != null) {
            
            SpannableStringBuilder builder = new SpannableStringBuilder();
            
            if (actors != null && actors.size() > 0) {
                appendActors(context, actors, builder);
            } else if (actor != null) {
                int start = builder.length();
                builder.append(actor.name);
                int end = builder.length();
                builder.setSpan(new TypedLinkSpan(actor.id, LinkType.User, context), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            
            // The linked text that follows is the someone_has_commented_your_avatar_suffix string.
            builder.append(getString(R.string.someone_has_liked_your_avatar_prefix));
            int start = builder.length();
            // The link covers exactly the suffix string: its start is the builder length before
            // the append, its end the length after.
            builder.append(getString(R.string.someone_has_commented_your_avatar_suffix));
            int end = builder.length();
            builder.setSpan(new NotificationLinkSpan(target.id, LinkType.Photo, context, notification), start, end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            view.setText(builder, TextView.BufferType.SPANNABLE);
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
    
    /**
     * Same structure as bindCommentAvatar for splash targets, with LinkType.Splash spans and
     * splash strings.
     */
    private void bindCommentSplash(TextView view, Notification2 notification, Activity context)
    {
        String userId = UserPrefs.getUserId(this);
        UserBrief actor = notification.actor;
        ArrayList<UserBrief> actors = notification.actors;
        Item target = notification.target;
        
        if (view != null && target != null) {
            
            SpannableStringBuilder builder = new SpannableStringBuilder();
            
            if (actors != null && actors.size() > 0) {
                appendActors(context, actors, builder);
            } else if (actor != null) {
                int start = builder.length();
                builder.append(actor.name);
                int end = builder.length();
                builder.setSpan(new TypedLinkSpan(actor.id, LinkType.User, context), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            
            // Ownership test: the author's id must equal the signed-in user id.
            if (notification.target.author != null && userId.equals(notification.target.author.id)) {
                
                builder.append(getString(R.string.someone_has_commented_your_splash_prefix));
                int start = builder.length();
                builder.append(getString(R.string.someone_has_commented_your_splash_suffix));
                int end = builder.length();
                builder.setSpan(new NotificationLinkSpan(target.id, LinkType.Splash, context, notification), start, end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                
            } else {
                
                builder.append(getString(R.string.someone_has_also_commented_splash_prefix));
                
                // Another user's splash is linked only when that author has both a name and an id.
                if (notification.target.author != null && !TextUtils.isEmpty(notification.target.author.name)
                        && !TextUtils.isEmpty(notification.target.author.id)) {
                    int start = builder.length();
                    builder.append(getString(R.string.someone_s_splash_template, notification.target.author.name));
                    int end = builder.length();
                    builder.setSpan(new NotificationLinkSpan(target.id, LinkType.Splash, context, notification), start, end,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            
            view.setText(builder, TextView.BufferType.SPANNABLE);
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
    
    /**
     * Reply on a splash: same structure as bindCommentReplyAvatar, with splash strings and
     * LinkType.Splash.
     */
    private void bindCommentReplySplash(TextView view, Notification2 notification, Activity context)
    {
        UserBrief actor = notification.actor;
        ArrayList<UserBrief> actors = notification.actors;
        Item target = notification.target;
        
        if (view != null && target != null) {
            
            SpannableStringBuilder builder = new SpannableStringBuilder();
            
            if (actors != null && actors.size() > 0) {
                appendActors(context, actors, builder);
            } else if (actor != null) {
                int start = builder.length();
                builder.append(actor.name);
                int end = builder.length();
                builder.setSpan(new TypedLinkSpan(actor.id, LinkType.User, context), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            
            // The reply prefix and suffix strings are shared with the other reply variants.
            builder.append(getString(R.string.someone_has_reply_your_comment_prefix));
            
            // The author phrase, and with it the only target link, requires both an id and a name.
            if (target.author != null && !TextUtils.isEmpty(target.author.id) && !TextUtils.isEmpty(target.author.name)) {
                int start = builder.length();
                builder.append(getString(R.string.someone_s_splash_template, target.author.name));
                int end = builder.length();
                builder.setSpan(new NotificationLinkSpan(target.id, LinkType.Splash, context, notification), start, end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            
            builder.append(getString(R.string.someone_has_reply_your_comment_suffix));
            view.setText(builder, TextView.BufferType.SPANNABLE);
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
    
    /**
     * Like on the user's splash: actors, then the like prefix, then the linked splash suffix.
     */
    private void bindLikeSplash(TextView view, Notification2 notification, Activity context)
    {
        UserBrief actor = notification.actor;
        ArrayList<UserBrief> actors = notification.actors;
        Item target = notification.target;
        
        if (view != null && target != null) {
            
            SpannableStringBuilder builder = new SpannableStringBuilder();
            
            if (actors != null && actors.size() > 0) {
                appendActors(context, actors, builder);
            } else if (actor != null) {
                int start = builder.length();
                builder.append(actor.name);
                int end = builder.length();
                builder.setSpan(new TypedLinkSpan(actor.id, LinkType.User, context), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            
            // Splash likes have their own prefix and suffix strings, unlike the avatar like.
            builder.append(getString(R.string.someone_has_liked_your_splash_prefix));
            int start = builder.length();
            builder.append(getString(R.string.someone_has_liked_your_splash_suffix));
            int end = builder.length();
            builder.setSpan(new NotificationLinkSpan(target.id, LinkType.Splash, context, notification), start, end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            view.setText(builder, TextView.BufferType.SPANNABLE);
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
    
    /**
     * Comment on a photo. Both branches add the actors and choose "your photo" or "also commented"
     * by comparing the target's author id with the signed-in user; only the compact branch also
     * names another author as a user link followed by the possessive string.
     */
    private void bindCommentPhoto(TextView view, Notification2 notification, Activity context)
    {
        String userId = UserPrefs.getUserId(this);
        UserBrief actor = notification.actor;
        ArrayList<UserBrief> actors = notification.actors;
        Item target = notification.target;
        
        if (view != null && target != null) {
            
            // compactText selects the form that names the photo's author.
            if (compactText) {
                
                SpannableStringBuilder builder = new SpannableStringBuilder();
                
                if (actors != null && actors.size() > 0) {
                    appendActors(context, actors, builder);
                } else if (actor != null) {
                    int start = builder.length();
                    builder.append(actor.name);
                    int end = builder.length();
                    builder.setSpan(new TypedLinkSpan(actor.id, LinkType.User, context), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                
                // Own photo: only the prefix, with no author name.
                if (notification.target.author != null && userId.equals(notification.target.author.id)) {
                    builder.append(getString(R.string.someone_has_commented_your_photo_prefix));
                } else {
                    
                    builder.append(getString(R.string.someone_has_also_comment_photo_prefix));
                    
                    // The author name is linked to the author's profile, not to the photo.
                    if (notification.target.author != null && !TextUtils.isEmpty(notification.target.author.name)
                            && !TextUtils.isEmpty(notification.target.author.id)) {
                        int start = builder.length();
                        builder.append(notification.target.author.name);
                        int end = builder.length();
                        builder.setSpan(new TypedLinkSpan(notification.target.author.id, LinkType.User, context), start, end,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        builder.append(getString(R.string.someone_s));
                    }
                }
                
                // With no photo title the suffix string itself becomes the link; with a title the
                // suffix stays plain and only the title is linked. Example: builder length 20, a
                // 6-character suffix and title "Sunset" give the link 26–32.
                if (TextUtils.isEmpty(target.name)) {
                    int start = builder.length();
                    builder.append(getString(R.string.someone_has_commented_your_photo_suffix));
                    int end = builder.length();
                    builder.setSpan(new NotificationLinkSpan(target.id, LinkType.Photo, context, notification), start, end,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    // The title branch appends the same suffix string, unlinked, before the title.
                    builder.append(getString(R.string.someone_has_commented_your_photo_suffix));
                    int start = builder.length();
                    builder.append(target.name);
                    int end = builder.length();
                    builder.setSpan(new NotificationLinkSpan(target.id, LinkType.Photo, context, notification), start, end,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                
                view.setText(builder, TextView.BufferType.SPANNABLE);
                view.setMovementMethod(LinkMovementMethod.getInstance());
                
            } else {
                
                // Non-compact form: the same actors, wording choice and title rule, without the
                // author's name.
                SpannableStringBuilder builder = new SpannableStringBuilder();
                
                if (actors != null && actors.size() > 0) {
                    appendActors(context, actors, builder);
                } else if (actor != null) {
                    int start = builder.length();
                    builder.append(actor.name);
                    int end = builder.length();
                    builder.setSpan(new TypedLinkSpan(actor.id, LinkType.User, context), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                
                if (notification.target.author != null && userId.equals(notification.target.author.id)) {
                    builder.append(getString(R.string.someone_has_commented_your_photo_prefix));
                } else {
                    builder.append(getString(R.string.someone_has_also_comment_photo_prefix));
                }
                
                if (TextUtils.isEmpty(target.name)) {
                    int start = builder.length();
                    builder.append(getString(R.string.someone_has_commented_your_photo_suffix));
                    int end = builder.length();
                    builder.setSpan(new NotificationLinkSpan(target.id, LinkType.Photo, context, notification), start, end,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    builder.append(getString(R.string.someone_has_commented_your_photo_suffix));
                    int start = builder.length();
                    builder.append(target.name);
                    int end = builder.length();
                    builder.setSpan(new NotificationLinkSpan(target.id, LinkType.Photo, context, notification), start, end,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                
                view.setText(builder, TextView.BufferType.SPANNABLE);
                view.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }
    
    /**
     * Photo like: the same title rule as bindCommentPhoto; the linked or leading text is the
     * someone_has_commented_your_photo_suffix string.
     */
    private void bindLikePhoto(TextView view, Notification2 notification, Activity context)
    {
        UserBrief actor = notification.actor;
        ArrayList<UserBrief> actors = notification.actors;
        Item target = notification.target;
        
        if (view != null && target != null) {
            
            SpannableStringBuilder builder = new SpannableStringBuilder();
            
            if (actors != null && actors.size() > 0) {
                appendActors(context, actors, builder);
            } else if (actor != null) {
                int start = builder.length();
                builder.append(actor.name);
                int end = builder.length();
                builder.setSpan(new TypedLinkSpan(actor.id, LinkType.User, context), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            
            // Like prefix, followed by either the linked suffix or the plain suffix plus a linked
            // title.
            builder.append(getString(R.string.someone_has_liked_your_photo_prefix));
            
            // An empty or null title links the suffix string instead.
            if (TextUtils.isEmpty(target.name)) {
                int start = builder.length();
                builder.append(getString(R.string.someone_has_commented_your_photo_suffix));
                int end = builder.length();
                builder.setSpan(new NotificationLinkSpan(target.id, LinkType.Photo, context, notification), start, end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                builder.append(getString(R.string.someone_has_commented_your_photo_suffix));
                int start = builder.length();
                builder.append(target.name);
                int end = builder.length();
                builder.setSpan(new NotificationLinkSpan(target.id, LinkType.Photo, context, notification), start, end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            
            view.setText(builder, TextView.BufferType.SPANNABLE);
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
    
    /**
     * Reply on a photo: the linked part is the photo string when the title is empty, or the title
     * following an unlinked photo string; the reply suffix comes after the link.
     */
    private void bindCommentReplyPhoto(TextView view, Notification2 notification, Activity context)
    {
        UserBrief actor = notification.actor;
        ArrayList<UserBrief> actors = notification.actors;
        Item target = notification.target;
        
        if (view != null && target != null) {
            
            // The compact form also names the photo's author as a user link.
            if (compactText) {
                
                SpannableStringBuilder builder = new SpannableStringBuilder();
                
                if (actors != null && actors.size() > 0) {
                    appendActors(context, actors, builder);
                } else if (actor != null) {
                    int start = builder.length();
                    builder.append(actor.name);
                    int end = builder.length();
                    builder.setSpan(new TypedLinkSpan(actor.id, LinkType.User, context), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                
                builder.append(getString(R.string.someone_has_reply_your_comment_prefix));
                
                // The author name is added only when both its id and its name are present.
                if (notification.target.author != null && !TextUtils.isEmpty(notification.target.author.id)
                        && !TextUtils.isEmpty(notification.target.author.name)) {
                    int start = builder.length();
                    builder.append(notification.target.author.name);
                    int end = builder.length();
                    builder.setSpan(new TypedLinkSpan(notification.target.author.id, LinkType.User, context), start, end,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    builder.append(getString(R.string.someone_s));
                }
                
                // spanStart and spanEnd are set in both branches, so a single setSpan call covers
                // either case.
                int spanEnd;
                int spanStart;
                
                // Example: builder length 30 and a photo string of 5 characters: with no title the
                // link is 30–35; with title "Sunset" the link is 35–41.
                if (TextUtils.isEmpty(target.name)) {
                    spanStart = builder.length();
                    builder.append(getString(R.string.photo));
                    spanEnd = builder.length();
                } else {
                    builder.append(getString(R.string.photo));
                    spanStart = builder.length();
                    builder.append(target.name);
                    spanEnd = builder.length();
                }
                
                builder.setSpan(new NotificationLinkSpan(target.id, LinkType.Photo, context, notification), spanStart, spanEnd,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The suffix comes after the span, so it stays unlinked.
                builder.append(getString(R.string.someone_has_reply_your_comment_suffix));
                view.setText(builder, TextView.BufferType.SPANNABLE);
                view.setMovementMethod(LinkMovementMethod.getInstance());
                
            } else {
                
                // Non-compact form: the same link placement, without the author name.
                SpannableStringBuilder builder = new SpannableStringBuilder();
                
                if (actors != null && actors.size() > 0) {
                    appendActors(context, actors, builder);
                } else if (actor != null) {
                    int start = builder.length();
                    builder.append(actor.name);
                    int end = builder.length();
                    builder.setSpan(new TypedLinkSpan(actor.id, LinkType.User, context), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                
                builder.append(getString(R.string.someone_has_reply_your_comment_prefix));
                
                int spanEnd;
                int spanStart;
                
                if (TextUtils.isEmpty(target.name)) {
                    spanStart = builder.length();
                    builder.append(getString(R.string.photo));
                    spanEnd = builder.length();
                } else {
                    builder.append(getString(R.string.photo));
                    spanStart = builder.length();
                    builder.append(target.name);
                    spanEnd = builder.length();
                }
                
                builder.setSpan(new NotificationLinkSpan(target.id, LinkType.Photo, context, notification), spanStart, spanEnd,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.append(getString(R.string.someone_has_reply_your_comment_suffix));
                view.setText(builder, TextView.BufferType.SPANNABLE);
                view.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }
    
    /**
     * User-event targets are linked through UserEventSpan rather than TypedLinkSpan, because its
     * click opens WakeupSleepViewerActivity with the author and event id.
     */
    private void bindCommentUserEvent(TextView view, Notification2 notification, Activity context)
    {
        String userId = UserPrefs.getUserId(this);
        UserBrief actor = notification.actor;
        ArrayList<UserBrief> actors = notification.actors;
        Item target = notification.target;
        
        if (view != null && target != null) {
            
            SpannableStringBuilder builder = new SpannableStringBuilder();
            
            if (actors != null && actors.size() > 0) {
                appendActors(context, actors, builder);
            } else if (actor != null) {
                int start = builder.length();
                builder.append(actor.name);
                int end = builder.length();
                builder.setSpan(new TypedLinkSpan(actor.id, LinkType.User, context), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            
            // Own event: the suffix string after the prefix is the link.
            if (notification.target.author != null && userId.equals(notification.target.author.id)) {
                
                builder.append(getString(R.string.someone_has_commented_your_user_event_prefix));
                int start = builder.length();
                builder.append(getString(R.string.someone_has_commented_your_user_event_suffix));
                int end = builder.length();
                // UserEventSpan needs the whole notification, for marking it read and for reading
                // the target's author and id.
                builder.setSpan(new UserEventSpan(notification), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                
            } else {
                
                builder.append(getString(R.string.someone_has_also_commented_user_event_prefix));
                
                // Another user's event is linked only when the author has both an id and a name.
                if (notification.target.author != null && !TextUtils.isEmpty(notification.target.author.id)
                        && !TextUtils.isEmpty(notification.target.author.name)) {
                    int start = builder.length();
                    builder.append(getString(R.string.someone_s_userevent_template, notification.target.author.name));
                    int end = builder.length();
                    builder.setSpan(new UserEventSpan(notification), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            
            view.setText(builder, TextView.BufferType.SPANNABLE);
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
    
    /**
     * Reply on a user event: actors, the reply prefix, an optional linked event phrase, then the
     * reply suffix.
     */
    private void bindCommentReplyUserEvent(TextView view, Notification2 notification, Activity context)
    {
        UserBrief actor = notification.actor;
        ArrayList<UserBrief> actors = notification.actors;
        Item target = notification.target;
        
        if (view != null && target != null) {
            
            SpannableStringBuilder builder = new SpannableStringBuilder();
            
            if (actors != null && actors.size() > 0) {
                appendActors(context, actors, builder);
            } else if (actor != null) {
                int start = builder.length();
                builder.append(actor.name);
                int end = builder.length();
                builder.setSpan(new TypedLinkSpan(actor.id, LinkType.User, context), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            
            builder.append(getString(R.string.someone_has_reply_your_comment_prefix));
            
            // Requires a non-empty author name before adding the linked "someone's event" phrase.
            if (notification.target != null && notification.target.author != null && !TextUtils.isEmpty(notification.target.author.name)) {
                int start = builder.length();
                builder.append(getString(R.string.someone_s_userevent_template, notification.target.author.name));
                int end = builder.length();
                builder.setSpan(new UserEventSpan(notification), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            
            builder.append(getString(R.string.someone_has_reply_your_comment_suffix));
            view.setText(builder, TextView.BufferType.SPANNABLE);
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
    
    /**
     * Check-in comments link the check-in content when present, after an unlinked suffix or
     * template; without content the suffix or template itself is the link. Emoji and URL spans are
     * then applied over the whole text.
     */
    private void bindCommentCheckin(TextView view, Notification2 notification, Activity context)
    {
        String userId = UserPrefs.getUserId(this);
        UserBrief actor = notification.actor;
        ArrayList<UserBrief> actors = notification.actors;
        Item target = notification.target;
        
        if (view != null && target != null) {
            
            SpannableStringBuilder builder = new SpannableStringBuilder();
            
            if (actors != null && actors.size() > 0) {
                appendActors(context, actors, builder);
            } else if (actor != null) {
                int start = builder.length();
                builder.append(actor.name);
                int end = builder.length();
                builder.setSpan(new TypedLinkSpan(actor.id, LinkType.User, context), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            
            // Own check-in: the wording comes from the "your check-in" strings.
            if (notification.target.author != null && userId.equals(notification.target.author.id)) {
                
                builder.append(getString(R.string.someone_has_commented_your_checkin_prefix));
                
                int spanEnd;
                int spanStart;
                
                // Empty content makes the suffix the link; otherwise only the content after it is
                // linked.
                if (TextUtils.isEmpty(notification.target.content)) {
                    spanStart = builder.length();
                    builder.append(getString(R.string.someone_has_commented_your_checkin_suffix));
                    spanEnd = builder.length();
                } else {
                    builder.append(getString(R.string.someone_has_commented_your_checkin_suffix));
                    spanStart = builder.length();
                    builder.append(notification.target.content);
                    spanEnd = builder.length();
                }
                
                builder.setSpan(new NotificationLinkSpan(target.id, LinkType.Checkin, context, notification), spanStart, spanEnd,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                
            } else {
                
                builder.append(getString(R.string.someone_has_also_commented_checkin_prefix));
                
                // Another user's check-in gets a link only when the author has both an id and a
                // name.
                if (notification.target.author != null && !TextUtils.isEmpty(notification.target.author.id)
                        && !TextUtils.isEmpty(notification.target.author.name)) {
                    
                    int spanEnd;
                    int spanStart;
                    
                    if (TextUtils.isEmpty(notification.target.content)) {
                        spanStart = builder.length();
                        builder.append(getString(R.string.someone_s_checkin_template, notification.target.author.name));
                        spanEnd = builder.length();
                    } else {
                        builder.append(getString(R.string.someone_s_checkin_template, notification.target.author.name));
                        spanStart = builder.length();
                        builder.append(notification.target.content);
                        spanEnd = builder.length();
                    }
                    
                    builder.setSpan(new NotificationLinkSpan(target.id, LinkType.Checkin, context, notification), spanStart, spanEnd,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            
            // Applied to the builder before setText, so the emoji and URL spans are part of the
            // text the view receives.
            EmojiSpanner.applyEmojiSpans(builder, context);
            SpanLinker.applyLinks(builder, context);
            view.setText(builder, TextView.BufferType.SPANNABLE);
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
    
    /**
     * Reply on a check-in: actors, the reply prefix, an optional linked author phrase or content,
     * the reply suffix, then emoji and URL spans.
     */
    private void bindCommentReplyCheckin(TextView view, Notification2 notification, Activity context)
    {
        UserBrief actor = notification.actor;
        ArrayList<UserBrief> actors = notification.actors;
        Item target = notification.target;
        
        if (view != null && target != null) {
            
            SpannableStringBuilder builder = new SpannableStringBuilder();
            
            if (actors != null && actors.size() > 0) {
                appendActors(context, actors, builder);
            } else if (actor != null) {
                int start = builder.length();
                builder.append(actor.name);
                int end = builder.length();
                builder.setSpan(new TypedLinkSpan(actor.id, LinkType.User, context), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            
            builder.append(getString(R.string.someone_has_reply_your_comment_prefix));
            
            // Only a non-empty author name is required for the link part.
            if (notification.target != null && notification.target.author != null && !TextUtils.isEmpty(notification.target.author.name)) {
                
                int spanEnd;
                int spanStart;
                
                if (TextUtils.isEmpty(notification.target.content)) {
                    spanStart = builder.length();
                    builder.append(getString(R.string.someone_s_checkin_template, notification.target.author.name));
                    spanEnd = builder.length();
                } else {
                    builder.append(getString(R.string.someone_s_checkin_template, notification.target.author.name));
                    spanStart = builder.length();
                    builder.append(notification.target.content);
                    spanEnd = builder.length();
                }
                
                builder.setSpan(new NotificationLinkSpan(target.id, LinkType.Checkin, context, notification), spanStart, spanEnd,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            
            // The suffix is appended before the emoji pass, so it is scanned too.
            builder.append(getString(R.string.someone_has_reply_your_comment_suffix));
            EmojiSpanner.applyEmojiSpans(builder, context);
            SpanLinker.applyLinks(builder, context);
            view.setText(builder, TextView.BufferType.SPANNABLE);
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
    
    /**
     * Status comments follow the photo pattern, with target.content in place of the title and
     * LinkType.Status links, plus emoji and URL spans.
     */
    private void bindCommentStatus(TextView view, Notification2 notification, Activity context)
    {
        String userId = UserPrefs.getUserId(this);
        UserBrief actor = notification.actor;
        ArrayList<UserBrief> actors = notification.actors;
        Item target = notification.target;
        
        if (view != null && target != null) {
            
            // The compact form adds the status author's name as a user link.
            if (compactText) {
                
                SpannableStringBuilder builder = new SpannableStringBuilder();
                
                if (actors != null && actors.size() > 0) {
                    appendActors(context, actors, builder);
                } else if (actor != null) {
                    int start = builder.length();
                    builder.append(actor.name);
                    int end = builder.length();
                    builder.setSpan(new TypedLinkSpan(actor.id, LinkType.User, context), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                
                // Own status: only the prefix; otherwise the "also commented" prefix and, in the
                // compact form, the author's name.
                if (notification.target.author != null && userId.equals(notification.target.author.id)) {
                    builder.append(getString(R.string.someone_has_commented_your_status_prefix));
                } else {
                    
                    builder.append(getString(R.string.someone_has_also_comment_status_prefix));
                    
                    if (notification.target.author != null && !TextUtils.isEmpty(notification.target.author.id)
                            && !TextUtils.isEmpty(notification.target.author.name)) {
                        int start = builder.length();
                        builder.append(notification.target.author.name);
                        int end = builder.length();
                        builder.setSpan(new TypedLinkSpan(notification.target.author.id, LinkType.User, context), start, end,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        builder.append(getString(R.string.someone_s));
                    }
                }
                
                // Empty content links the suffix string; otherwise the suffix stays plain and the
                // content is linked.
                if (TextUtils.isEmpty(target.content)) {
                    int start = builder.length();
                    builder.append(getString(R.string.someone_has_commented_your_status_suffix));
                    int end = builder.length();
                    builder.setSpan(new NotificationLinkSpan(target.id, LinkType.Status, context, notification), start, end,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    builder.append(getString(R.string.someone_has_commented_your_status_suffix));
                    int start = builder.length();
                    builder.append(target.content);
                    int end = builder.length();
                    builder.setSpan(new NotificationLinkSpan(target.id, LinkType.Status, context, notification), start, end,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                
                // Emoji and URL spans are applied over the whole text, including the status
                // content.
                EmojiSpanner.applyEmojiSpans(builder, context);
                SpanLinker.applyLinks(builder, context);
                view.setText(builder, TextView.BufferType.SPANNABLE);
                view.setMovementMethod(LinkMovementMethod.getInstance());
                
            } else {
                
                // Non-compact form: the same steps without the author name.
                SpannableStringBuilder builder = new SpannableStringBuilder();
                
                if (actors != null && actors.size() > 0) {
                    appendActors(context, actors, builder);
                } else if (actor != null) {
                    int start = builder.length();
                    builder.append(actor.name);
                    int end = builder.length();
                    builder.setSpan(new TypedLinkSpan(actor.id, LinkType.User, context), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                
                if (notification.target.author != null && userId.equals(notification.target.author.id)) {
                    builder.append(getString(R.string.someone_has_commented_your_status_prefix));
                } else {
                    builder.append(getString(R.string.someone_has_also_comment_status_prefix));
                }
                
                if (TextUtils.isEmpty(target.content)) {
                    int start = builder.length();
                    builder.append(getString(R.string.someone_has_commented_your_status_suffix));
                    int end = builder.length();
                    builder.setSpan(new NotificationLinkSpan(target.id, LinkType.Status, context, notification), start, end,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    builder.append(getString(R.string.someone_has_commented_your_status_suffix));
                    int start = builder.length();
                    builder.append(target.content);
                    int end = builder.length();
                    builder.setSpan(new NotificationLinkSpan(target.id, LinkType.Status, context, notification), start, end,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                
                EmojiSpanner.applyEmojiSpans(builder, context);
                SpanLinker.applyLinks(builder, context);
                view.setText(builder, TextView.BufferType.SPANNABLE);
                view.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }
    
    // appends up to six actor names as links, plus a "more" suffix when there are more
    private static void appendActors(Activity context, ArrayList<UserBrief> actors, SpannableStringBuilder builder)
    {
        // Example: 8 actors give names 0..5 with the separator string between them (five
        // separators), followed by the more-than template formatted with 8; 3 actors give three
        // names, two separators and no suffix.
        int displayCount = Math.min(actors.size(), 6);
        
        for (int i = 0; i < displayCount; i++) {
            
            UserBrief actor = actors.get(i);
            
            // A null entry adds neither a name nor a separator.
            if (actor != null) {
                
                int start = builder.length();
                builder.append(actor.name);
                int end = builder.length();
                builder.setSpan(new TypedLinkSpan(actor.id, LinkType.User, context), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                
                // No separator after the last displayed name.
                if (i != displayCount - 1) {
                    builder.append(context.getString(R.string.feed_collection_sperate));
                }
            }
        }
        
        // The template receives the full actor count, not the number of hidden actors.
        if (actors.size() > displayCount) {
            builder.append(context.getString(R.string.notification_multi_acotors_more_than_max_display_count_template,
                    Integer.valueOf(actors.size())));
        }
    }
    
    /**
     * Reply on a status: actors, the reply prefix, then a linked status string or status content,
     * then the reply suffix, followed by emoji and URL spans.
     */
    private void bindCommentReplyStatus(TextView view, Notification2 notification, Activity context)
    {
        UserBrief actor = notification.actor;
        ArrayList<UserBrief> actors = notification.actors;
        Item target = notification.target;
        
        if (view != null && target != null) {
            
            // The compact form adds the status author's name as a user link before the status
            // part.
            if (compactText) {
                
                SpannableStringBuilder builder = new SpannableStringBuilder();
                
                if (actors != null && actors.size() > 0) {
                    appendActors(context, actors, builder);
                } else if (actor != null) {
                    int start = builder.length();
                    builder.append(actor.name);
                    int end = builder.length();
                    builder.setSpan(new TypedLinkSpan(actor.id, LinkType.User, context), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                
                builder.append(getString(R.string.someone_has_reply_your_comment_prefix));
                
                // Only a non-empty author name is checked before the author's link is added.
                if (notification.target != null && notification.target.author != null && !TextUtils.isEmpty(notification.target.author.name)) {
                    int start = builder.length();
                    builder.append(notification.target.author.name);
                    int end = builder.length();
                    builder.setSpan(new TypedLinkSpan(notification.target.author.id, LinkType.User, context), start, end,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    builder.append(getString(R.string.someone_s));
                }
                
                // Example: builder length 25 and a status string of 6 characters: empty content
                // gives the link 25–31; content "hello" gives the link 31–36.
                int spanEnd;
                int spanStart;
                
                if (TextUtils.isEmpty(target.content)) {
                    spanStart = builder.length();
                    builder.append(getString(R.string.status));
                    spanEnd = builder.length();
                } else {
                    builder.append(getString(R.string.status));
                    spanStart = builder.length();
                    builder.append(target.content);
                    spanEnd = builder.length();
                }
                
                builder.setSpan(new NotificationLinkSpan(target.id, LinkType.Status, context, notification), spanStart, spanEnd,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.append(getString(R.string.someone_has_reply_your_comment_suffix));
                EmojiSpanner.applyEmojiSpans(builder, context);
                SpanLinker.applyLinks(builder, context);
                view.setText(builder, TextView.BufferType.SPANNABLE);
                view.setMovementMethod(LinkMovementMethod.getInstance());
                
            } else {
                
                SpannableStringBuilder builder = new SpannableStringBuilder();
                
                if (actors != null && actors.size() > 0) {
                    appendActors(context, actors, builder);
                } else if (actor != null) {
                    int start = builder.length();
                    builder.append(actor.name);
                    int end = builder.length();
                    builder.setSpan(new TypedLinkSpan(actor.id, LinkType.User, context), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                
                // Non-compact form: the same link placement, without the author's name.
                builder.append(getString(R.string.someone_has_reply_your_comment_prefix));
                
                if (TextUtils.isEmpty(target.content)) {
                    int start = builder.length();
                    builder.append(getString(R.string.status));
                    int end = builder.length();
                    builder.setSpan(new NotificationLinkSpan(target.id, LinkType.Status, context, notification), start, end,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    builder.append(getString(R.string.status));
                    int start = builder.length();
                    builder.append(target.content);
                    int end = builder.length();
                    builder.setSpan(new NotificationLinkSpan(target.id, LinkType.Status, context, notification), start, end,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                
                builder.append(getString(R.string.someone_has_reply_your_comment_suffix));
                EmojiSpanner.applyEmojiSpans(builder, context);
                SpanLinker.applyLinks(builder, context);
                view.setText(builder, TextView.BufferType.SPANNABLE);
                view.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }
    
    /**
     * Accepted request: the actor name sits at the start of the text, so its span runs from 0 to
     * the name length. Example: "Ann" gives the span 0–3.
     */
    private void bindAcceptRequest(TextView view, Notification2 notification, Activity context)
    {
        UserBrief actor = notification.actor;
        
        if (actor != null && view != null) {
            
            // A StringBuffer is enough here because the span is set afterwards on the view's own
            // Spannable.
            StringBuffer buffer = new StringBuffer();
            int start = buffer.length();
            buffer.append(actor.name);
            int end = buffer.length();
            // Set as SPANNABLE so that getText can be cast to Spannable for the following setSpan.
            view.setText(buffer.append(getString(R.string.someone_has_accept_your_request_suffix)).toString(),
                    TextView.BufferType.SPANNABLE);
            ((Spannable) view.getText()).setSpan(new AcceptRequestSpan(actor.id, LinkType.User, context, notification), start, end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Needed for AcceptRequestSpan to receive taps.
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
    
    /**
     * Routes a row tap by which list fired it.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Compared by identity, since all three lists share this listener.
        if (parent == notificationList) {
            
            // Positions include the list's header views, so the header count is subtracted, and an
            // index outside the adapter range is ignored.
            int itemIndex = position - notificationList.getHeaderViewsCount();
            
            // Taps on headers or footers, which give an out-of-range index, do nothing.
            if (itemIndex < 0 || itemIndex >= notificationAdapter.getCount()) {
                return;
            }
            
            Notification2 notification = (Notification2) notificationAdapter.getItem(itemIndex);
            
            if (notification != null) {
                
                // comment, like, comment_reply and mention open the target by its type; avatar and
                // photo targets both open photo details.
                if ("comment".equals(notification.type) || "like".equals(notification.type)
                        || "comment_reply".equals(notification.type) || "mention".equals(notification.type)) {
                    
                    // A target type not listed opens nothing, but the group is still marked read
                    // below.
                    if ("avatar".equals(notification.target.type)) {
                        ActivityLauncher.openPhotoDetailsById(this, notification.target.id);
                    } else if ("photo".equals(notification.target.type)) {
                        ActivityLauncher.openPhotoDetailsById(this, notification.target.id);
                    } else if ("status".equals(notification.target.type)) {
                        ActivityLauncher.openStatus(this, notification.target.id);
                    } else if ("user_event".equals(notification.target.type)) {
                        // User events open through the same helper that UserEventSpan uses.
                        openWakeupSleepViewer(notification.target.author, notification.target.id);
                    } else if ("splash".equals(notification.target.type)) {
                        ActivityLauncher.openSplash(this, notification.target.id);
                    } else if ("check_in".equals(notification.target.type)) {
                        ActivityLauncher.openCheckin(this, notification.target.id);
                    }
                    
                    // mark notifications for target item as read
                    
                    if (!notification.read) {
                        // Marks every unread loaded notification with the same target read, not
                        // only this row.
                        markNotificationGroupRead(notification);
                    }
                    
                } else if ("accept_request".equals(notification.type)) {
                    
                    // An accepted request opens the actor's profile.
                    ActivityLauncher.openUserProfileById(this, notification.actor.id);
                    
                    if (!notification.read) {
                        // Marks only this row read, since accepted requests are not grouped by
                        // target.
                        markNotificationRead(notification);
                    }
                    
                } else if ("gb_message".equals(notification.type)) {
                    
                    // A guestbook message is opened only when the target really is a
                    // GuestbookEntry.
                    Item target = notification.target;
                    
                    // Targets that are not a GuestbookEntry open nothing and stay unread.
                    if (target != null && target instanceof GuestbookEntry) {
                        
                        GuestbookEntry gbMessage = (GuestbookEntry) target;
                        // Builds a Message2 from the entry's id, content, author, recipient and
                        // creation time for the details screen; the other arguments are null,
                        // false and 0.
                        ActivityLauncher.openLeaveMessageDetails(this, new Message2(gbMessage.id, null, false, gbMessage.content, gbMessage.author, gbMessage.recipient, null, gbMessage.createdAt, 0));
                        
                        // mark notifications for target item as read
                        
                        if (!notification.read) {
                            // Marking read happens inside the instanceof branch, after the screen
                            // is opened.
                            markNotificationGroupRead(notification);
                        }
                    }
                    
                } else if ("gb_reply".equals(notification.type)) {
                    
                    Item target = notification.target;
                    
                    if (target != null && target instanceof GuestbookEntry) {
                        
                        GuestbookEntry gbReply = (GuestbookEntry) target;
                        
                        // A reply opens the message it answers; when replyTo is null nothing
                        // opens, but the group is still marked read.
                        if (gbReply.replyTo != null) {
                            ActivityLauncher.openLeaveMessageDetails(this, gbReply.replyTo);
                        }
                        
                        // mark notifications for target item as read
                        
                        if (!notification.read) {
                            markNotificationGroupRead(notification);
                        }
                    }
                }
                
                // Redraw so that the unread dots reflect the marking.
                notificationAdapter.notifyDataSetChanged();
            }
            
        } else if (parent == sysNotificationList) {
            
            // Same header offset and bounds check for the system list.
            int itemIndex = position - sysNotificationList.getHeaderViewsCount();
            
            if (itemIndex < 0 || itemIndex >= sysNotificationAdapter.getCount()) {
                return;
            }
            
            Notification3 notification = (Notification3) sysNotificationAdapter.getItem(itemIndex);
            
            if (notification != null) {
                
                // Any tap on a system row marks it read.
                if (!notification.read) {
                    markSysNotificationRead(notification);
                }
                
                sysNotificationAdapter.notifyDataSetChanged();
                
                // Only photo rows with a photo target and a non-empty id open a screen.
                if ("photo".equals(notification.type) && notification.target != null
                        && !TextUtils.isEmpty(notification.target.id) && "photo".equals(notification.target.type)) {
                    
                    ActivityLauncher.openPhotoDetailsById(this, notification.target.id);
                }
            }
            
        } else if (parent == friendshipList) {
            
            // Same header offset and bounds check for the friendship list.
            int itemIndex = position - friendshipList.getHeaderViewsCount();
            
            if (itemIndex < 0 || itemIndex >= friendshipAdapter.getCount()) {
                return;
            }
            
            // Both request and recommendation rows fit this cast, since SocialActor values are
            // assigned to the Comment field pendingItem elsewhere; either kind opens the user's
            // profile.
            Comment friendshipRequest = (Comment) friendshipAdapter.getItem(itemIndex);
            
            if (friendshipRequest != null) {
                ActivityLauncher.openUserProfileById(this, friendshipRequest.id);
            }
        }
    }
    
    /**
     * Starts WakeupSleepViewerActivity with the author under user_info and the event id under
     * wakeup_sleep_info_ID.
     */
    private void openWakeupSleepViewer(UserBrief userInfo, String wakeupsleepInfoID)
    {
        Intent intent = new Intent(this, WakeupSleepViewerActivity.class);
        // UserBrief is put as an extra, so it must be a type that putExtra accepts.
        intent.putExtra("user_info", userInfo);
        intent.putExtra("wakeup_sleep_info_ID", wakeupsleepInfoID);
        startActivity(intent);
    }
    
    /**
     * Shared tail of the per-row mark-read paths: sends the ids on a background thread, lowers
     * unread_notificaiton_count by the number marked, broadcasts the change and redraws the tab
     * badges.
     */
    private void postMarkNotificationsRead(String userId, String oauthToken, ArrayList<Notification2> notifications)
    {
        // An empty or null list does nothing, which is why callers may pass a list that collected
        // nothing.
        if (notifications != null && notifications.size() != 0) {
            
            // MarkNotificationsReadTask works on the same list that was marked locally.
            new Thread(new MarkNotificationsReadTask(userId, oauthToken, notifications)).start();
            
            // Example: stored 5 with 2 marked writes 3 and a fresh timestamp; stored 1 with 2
            // marked gives −1, so both keys are removed instead.
            int unreadNotificationsCount = preferences.getInt("unread_notificaiton_count", 0) - notifications.size();
            
            if (unreadNotificationsCount > 0) {
                
                preferencesEditor.putInt("unread_notificaiton_count", unreadNotificationsCount);
                preferencesEditor.putLong("latest_notification_update_time", System.currentTimeMillis());
                
            } else {
                
                preferencesEditor.remove("unread_notificaiton_count");
                preferencesEditor.remove("latest_notification_update_time");
            }
            
            preferencesEditor.commit();
            // This activity's actionReceiver also receives the broadcast and redraws the header
            // badges through message 1000.
            sendBroadcast(new Intent("com.dordador.imagetalk.UnreadNotificationCountChanged"));
            
            int unreadNotificationCount = preferences.getInt("unread_notificaiton_count", 0);
            int unreadSysNotificationCount = preferences.getInt("unread_sys_notification_count", 0);
            
            // Status-bar entry 2 goes away once both notification counters are zero.
            if ((unreadNotificationCount + unreadSysNotificationCount) <= 0) {
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(2);
            }
            
            // Tab badges are redrawn right away; the header follows through the broadcast.
            updateTabBadges();
        }
    }
    
    /**
     * Read-all for the system tab: marks the loaded rows, clears both system keys, cancels
     * status-bar entry 2 if the notification counter is also zero, redraws the badges and sends
     * the system markread call without ids.
     */
    private void markSysNotificationsRead()
    {
        if (sysNotificationAdapter != null) {
            
            for (int i = 0; i < sysNotificationAdapter.getCount(); ++i) {
                
                Notification3 notification = (Notification3) sysNotificationAdapter.getItem(i);
                
                if (notification != null && !notification.read) {
                    notification.read = true;
                }
            }
            
            sysNotificationAdapter.notifyDataSetChanged();
        }
        
        // Removal makes the stored counter read as 0 from now on.
        preferencesEditor.remove("unread_sys_notification_count");
        preferencesEditor.remove("latest_sys_notification_update_time");
        preferencesEditor.commit();
        
        int unreadNotificationCount = preferences.getInt("unread_notificaiton_count", 0);
        int unreadSysNotificationCount = preferences.getInt("unread_sys_notification_count", 0);
        
        // Example: 2 unread notifications left keep entry 2 showing.
        if ((unreadNotificationCount + unreadSysNotificationCount) <= 0) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(2);
        }
        
        updateHeaderBadges();
        updateTabBadges();
        
        final String userId = UserPrefs.getUserId(this);
        final String oauthToken = ImageUtils.getOauthToken(this);
        
        // The POST is skipped when the user id or token is empty.
        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(oauthToken)) {
            
            new Thread(new Runnable() {
                
                @Override
                public final void run()
                {
                    try {
                        
                        // Path {userId}/system_notifications/markread with no ids, unlike
                        // MarkSysNotificationsReadTask.
                        String uri = new UrlBuilder()
                                .append(userId)
                                .append("system_notifications")
                                .append("markread").toString();
                                
                        NetUtils.postJsonBody(NotificationActivity.this, uri, oauthToken, null, true);
                    } catch (NetworkException e) {
                        e.printStackTrace();
                    }
                }
                
            }).start();
        }
    }
    
    /**
     * Collects each unread loaded notification whose group id matches this one's: the target id,
     * or for guestbook entries with a replyTo, the id of the message replied to. Example: two
     * replies to the same message share replyTo.id, so tapping one marks both.
     */
    private void markNotificationGroupRead(Notification2 notification)
    {
        // Stays empty when the adapter is missing or the notification is already read.
        ArrayList<Notification2> readNotifications = new ArrayList<Notification2>();
        
        if (notificationAdapter != null && !notification.read) {
            
            // Starts from the target id and switches to the replied-to id for guestbook replies.
            String targetId = notification.target.id;
            
            // Only guestbook entries are grouped by the message they reply to.
            if (notification.target instanceof GuestbookEntry) {
                
                GuestbookEntry message = (GuestbookEntry) notification.target;
                
                if (message != null && message.replyTo != null) {
                    targetId = message.replyTo.id;
                }
            }
            
            // An empty group id marks nothing.
            if (!TextUtils.isEmpty(targetId)) {
                
                for (int i = 0; i < notificationAdapter.getCount(); ++i) {
                    
                    Notification2 item = (Notification2) notificationAdapter.getItem(i);
                    
                    // Rows without a target cannot be grouped and stay unread.
                    if (item != null && !item.read && item.target != null) {
                        
                        String id = item.target.id;
                        
                        // Each row's group id is derived by the same rule as the tapped
                        // notification's.
                        if (item.target != null && item.target instanceof GuestbookEntry) {
                            
                            GuestbookEntry message = (GuestbookEntry) item.target;
                            
                            if (message != null && message.replyTo != null) {
                                id = message.replyTo.id;
                            }
                        }
                        
                        // The tapped notification matches itself, so it is always included when
                        // its id is non-empty.
                        if (targetId.equals(id)) {
                            
                            item.read = true;
                            readNotifications.add(item);
                        }
                    }
                }
            }
            
            // One redraw after the loop.
            notificationAdapter.notifyDataSetChanged();
        }
        
        // Called even when nothing was collected; postMarkNotificationsRead ignores an empty list.
        postMarkNotificationsRead(UserPrefs.getUserId(this), ImageUtils.getOauthToken(this), readNotifications);
    }
    
    /**
     * Single-row variant: the list holds this notification, or nothing if it was already read.
     */
    private void markNotificationRead(Notification2 notification)
    {
        ArrayList<Notification2> readNotifications = new ArrayList<Notification2>();
        
        // Requires a loaded adapter, like the group variant.
        if (notificationAdapter != null && !notification.read) {
            
            notification.read = true;
            readNotifications.add(notification);
            notificationAdapter.notifyDataSetChanged();
        }
        
        // Sends and counts only this one notification.
        postMarkNotificationsRead(UserPrefs.getUserId(this), ImageUtils.getOauthToken(this), readNotifications);
    }
    
    /* ********************************
     *       System Notification      *
     * ********************************/
    
    private void markSysNotificationRead(Notification3 notification)
    {
        // Same as markNotificationRead plus postMarkNotificationsRead, for the system counter and
        // written inline: at most one row, the count lowered by one, and the key removed at zero.
        ArrayList<Notification3> readNotifications = new ArrayList<Notification3>();
        
        // Already read rows add nothing, so the block below is skipped.
        if (sysNotificationAdapter != null && !notification.read) {
            
            notification.read = true;
            readNotifications.add(notification);
            sysNotificationAdapter.notifyDataSetChanged();
        }
        
        final String userId = UserPrefs.getUserId(this);
        final String oauthToken = ImageUtils.getOauthToken(this);
        
        // Empty when nothing was marked, and then no request, count change or broadcast happens.
        if (readNotifications.size() != 0) {
            
            new Thread(new MarkSysNotificationsReadTask(userId, oauthToken, readNotifications)).start();
            
            // Example: a stored count of 1 gives 0, so both system keys are removed.
            int unreadSysNotificationCount = preferences.getInt("unread_sys_notification_count", 0) - readNotifications.size();
            
            if (unreadSysNotificationCount > 0) {
                
                preferencesEditor.putInt("unread_sys_notification_count", unreadSysNotificationCount);
                preferencesEditor.putLong("latest_sys_notification_update_time", System.currentTimeMillis());
                
            } else {
                
                preferencesEditor.remove("unread_sys_notification_count");
                preferencesEditor.remove("latest_sys_notification_update_time");
            }
            
            preferencesEditor.commit();
            // The same broadcast as for notifications; the receiver redraws the header badges from
            // it.
            sendBroadcast(new Intent("com.dordador.imagetalk.UnreadNotificationCountChanged"));
            
            int unreadNotificationCount = preferences.getInt("unread_notificaiton_count", 0);
            int unreadSysNotificationCount2 = preferences.getInt("unread_sys_notification_count", 0);
            
            if ((unreadNotificationCount + unreadSysNotificationCount2) <= 0) {
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(2);
            }
            
            updateTabBadges();
        }
    }
    
    /**
     * Builds the notification list from the file cache. Returns true only when the cached result
     * set parses to at least one notification; the list is then shown and performRefresh fetches
     * fresh data. False lets slideToTab run a full network load.
     */
    private boolean loadCachedNotifications()
    {
        String userId = UserPrefs.getUserId(this);
        
        // Without a user id there is no cache key, so the method returns false.
        if (!TextUtils.isEmpty(userId)) {
            
            JSONObject resultSet = FileCache.getNotification(userId);
            
            if (resultSet != null) {
                
                // The cached paging is handed to the adapter together with the cached items.
                PagingInfo paging = PagingInfo.fromJson(resultSet.optJSONObject("paging"));
                ArrayList notifications = new ArrayList();
                JSONArray data = resultSet.optJSONArray("data");
                
                if (data != null) {
                    
                    for (int i = 0, count = data.length(); i < count; i++) {
                        
                        // Entries that fail to parse are skipped; if all of them fail the method
                        // returns false.
                        Notification2 notification = Notification2.fromJson(data.optJSONObject(i));
                        
                        if (notification != null) {
                            notifications.add(notification);
                        }
                    }
                }
                
                // The same path segments and unread parameter the network loader uses, so pages
                // requested by this adapter come from the same endpoint.
                ArrayList<String> segments = new ArrayList<String>();
                segments.add(userId);
                segments.add("notifications");
                ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                // The current unreadOnly value is used even though the cache holds only unfiltered
                // results.
                params.add(new BasicNameValuePair("unread", unreadOnly ? "1" : "0"));
                PageRequest requestInfo = new PageRequest(segments, params);
                
                // A cache with no usable items counts as a miss.
                if (notifications.size() > 0) {
                    
                    ArrayList items = new ArrayList();
                    
                    for (int i = 0; i < notifications.size(); i++) {
                        items.add((Identifiable) notifications.get(i));
                    }
                    
                    NotificationAdapter adapter = new NotificationAdapter(this, items);
                    // Replaces any earlier adapter.
                    notificationAdapter = new PagedAdapter<Identifiable>(this, adapter, requestInfo, paging) {
                        
                        @Override
                        protected final void loadPage(String pagedUri)
                        {
                            // Further pages load through NotificationLoadTask with the URI the
                            // adapter supplies; the field read here is whatever adapter is current
                            // when the page loads.
                            new NotificationLoadTask(notificationAdapter, pagedUri).execute(new Void[0]);
                        }
                    };
                    notificationList.setAdapter(notificationAdapter);
                    notificationEmptyHint.setVisibility(View.GONE);
                    notificationList.setVisibility(View.VISIBLE);
                    // The cached rows stay on screen while the pull refresh runs, instead of the
                    // full-screen loading layout used by refreshNotifications.
                    notificationList.performRefresh();
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Cache loader for the system list with the same rules as loadCachedNotifications, written
     * with early returns; entries are parsed with Notification3.fromJson6.
     */
    private boolean tryLoadCachedSysNotifications()
    {
        String userId = UserPrefs.getUserId(this);
        
        // No user id means no cache key, so the result is false.
        if (TextUtils.isEmpty(userId)) {
            return false;
        }
        
        JSONObject resultSet = FileCache.getSysNotification(userId);
        
        if (resultSet == null) {
            return false;
        }
        
        PagingInfo paging = PagingInfo.fromJson(resultSet.optJSONObject("paging"));
        ArrayList notifications = new ArrayList();
        JSONArray data = resultSet.optJSONArray("data");
        
        if (data != null) {
            
            for (int i = 0, count = data.length(); i < count; i++) {
                
                // Unparsable entries are skipped.
                Notification3 notification = Notification3.fromJson6(data.optJSONObject(i));
                
                if (notification != null) {
                    notifications.add(notification);
                }
            }
        }
        
        ArrayList<String> segments = new ArrayList<String>();
        segments.add(userId);
        segments.add("system_notifications");
        ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("unread", unreadOnly ? "1" : "0"));
        PageRequest requestInfo = new PageRequest(segments, params);
        
        // An empty cached list returns false, so slideToTab starts a network load.
        if (notifications.size() > 0) {
            
            SysNotificationAdapter adapter = new SysNotificationAdapter(this, notifications);
            sysNotificationAdapter = new PagedAdapter<Identifiable>(this, adapter, requestInfo, paging) {
                
                @Override
                protected final void loadPage(String pagedUri)
                {
                    // Further system pages load through SysNotificationLoadTask.
                    new SysNotificationLoadTask(sysNotificationAdapter, pagedUri).execute(new Void[0]);
                }
            };
            sysNotificationList.setAdapter(sysNotificationAdapter);
            sysNotificationEmptyHint.setVisibility(View.GONE);
            sysNotificationList.setVisibility(View.VISIBLE);
            sysNotificationList.performRefresh();
            return true;
        }
        
        return false;
    }
    
    /* ********************************
     *          Friend Request        *
     * ********************************/
    
    final void loadFriendshipRequests()
    {
        // Runs a full friendship load on a new thread; skipped while loadingFriendships is set.
        if (!loadingFriendships) {
            new Thread(new FriendshipRefreshTask(UserPrefs.getUserId(this))).start();
        }
    }
    
    /**
     * Looks up relationships for the given ids on a background thread.
     */
    private void startRelationshipQuery(String[] userIds)
    {
        // A null or empty array starts nothing.
        if (userIds != null && userIds.length != 0) {
            new Thread(new RelationshipQueryTask(userIds)).start();
        }
    }
    
    /**
     * Counts a recommendation as handled: decrements friendship_request_count (removing it at
     * zero), redraws the badges and POSTs the id to me/joined_friends/ignored. The row itself
     * stays in the list.
     */
    void dismissFriendRecommendation(SocialActor recommendation)
    {
        if (recommendation != null) {
            
            // Example: a stored 3 becomes 2; a stored 1 becomes 0 and the key is removed.
            int unreadFriendshipRequestCount = preferences.getInt("friendship_request_count", 0) - 1;
            
            if (unreadFriendshipRequestCount > 0) {
                preferencesEditor.putInt("friendship_request_count", unreadFriendshipRequestCount);
            } else {
                preferencesEditor.remove("friendship_request_count");
            }
            
            preferencesEditor.commit();
            updateTabBadges();
            updateHeaderBadges();
            
            // The id is sent on its own thread after the local changes.
            new Thread(new IgnoreFriendRecommendationTask(recommendation.id)).start();
        }
    }
    
    /**
     * Pull-to-refresh for the notification list
     */
    private final class LoaderListViewListener
    implements UpdateLoadListView.OnRefreshListener
    {
        /**
         * Passes a null URI because NotificationListRefreshTask builds its own first-page URI.
         */
        @Override
        public final void onRefresh()
        {
            // The task is given the current adapter, whose rows it replaces with the result.
            new NotificationListRefreshTask(notificationAdapter, null).execute(new Void[0]);
        }
    }
    
    /**
     * Pull-to-refresh for the system notification list
     */
    private final class SysNotificationListRefreshListener
    implements UpdateLoadListView.OnRefreshListener
    {
        /**
         * Unlike the notification listener, this one builds the first-page URI itself: start 0 and
         * count sysNotificationPageSize.
         */
        @Override
        public final void onRefresh()
        {
            // Example: 45 unread stored at onCreate give count=45; fewer give count=30.
            String uri = new UrlBuilder().append(UserPrefs.getUserId(NotificationActivity.this)).append("system_notifications")
                    .appendQueryParameter("unread", unreadOnly ? "1" : "0").appendQueryParameter("start", "0")
                    .appendQueryParameter("count", String.valueOf(sysNotificationPageSize)).toString();
            new SysNotificationListRefreshTask(sysNotificationAdapter, uri).execute(new Void[0]);
        }
    }
    
    /**
     * Pull-to-refresh for the friendship request list
     */
    private final class FriendshipRequestListViewListener
    implements UpdateLoadListView.OnRefreshListener
    {
        /**
         * FriendshipListRefreshTask builds both of its URIs itself, so no URI is passed.
         */
        @Override
        public final void onRefresh()
        {
            // Replaces the rows of the current friendship adapter with the refreshed list.
            new FriendshipListRefreshTask(friendshipAdapter).execute(new Void[0]);
        }
    }
    
    /**
     * Error-hint refresh buttons; each one only calls its retry method.
     */
    private final class OnSysNotificationRefreshListener
    implements View.OnClickListener
    {
        @Override
        public final void onClick(View v)
        {
            retrySysNotifications();
        }
    }
    
    /**
     * Refresh button of the notification error hint.
     */
    private final class OnNotificationRefreshListener
    implements View.OnClickListener
    {
        @Override
        public final void onClick(View v)
        {
            retryNotifications();
        }
    }
    
    /**
     * Refresh button of the friendship error hint.
     */
    private final class OnFriendshipRefreshListener
    implements View.OnClickListener
    {
        @Override
        public final void onClick(View v)
        {
            retryFriendshipRequests();
        }
    }
    
    /**
     * Holds the dialog's checkbox so that its state is read when OK is pressed; the request to
     * ignore comes from pendingItem.
     */
    private class IgnoreFriendshipDialogOkClickListener
    implements DialogInterface.OnClickListener
    {
        /**
         * May be null, which counts as not checked.
         */
        private CheckBox alwaysIgnoringCheckBox;
        
        public IgnoreFriendshipDialogOkClickListener(CheckBox alwaysIgnoringCheckBox)
        {
            this.alwaysIgnoringCheckBox = alwaysIgnoringCheckBox;
        }
        
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // True only for a present, checked box; it decides whether the requester is also
            // blacklisted.
            boolean always = (alwaysIgnoringCheckBox != null && alwaysIgnoringCheckBox.isChecked());
            ignoreFriendshipRequest(pendingItem, always);
            // UserPrefs is asked for a friendship refresh after ignoring, as the accept and
            // read-all paths also do.
            UserPrefs.requestFriendshipRefresh(NotificationActivity.this);
        }
    }
    
    /**
     * OK listener of the recommendation ignore dialog.
     */
    private class IgnoreFriendRecommendationDialogOkClickListener
    implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // pendingItem was set from a SocialActor in onClick, so the cast holds for this
            // dialog.
            dismissFriendRecommendation((SocialActor) pendingItem);
        }
    }
    
    /**
     * POSTs requester_id to {userId}/accept_request. A response with no status and error
     * friend_count_reached_max triggers handler message 1; a NetworkException triggers message 0.
     */
    private final class AcceptFriendshipRequestTask
    implements Runnable
    {
        private Comment pendingRequest;

        public AcceptFriendshipRequestTask(Comment pendingRequest)
        {
            this.pendingRequest = pendingRequest;
        }
        
        @Override
        public final void run()
        {
            try {
                
                NotificationActivity context = NotificationActivity.this;
                String userId = UserPrefs.getUserId(context);
                // Path {userId}/accept_request.
                String uri = new UrlBuilder().append(userId).append("accept_request").toString();
                ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                // The requester is identified by the Comment's id.
                params.add(new BasicNameValuePair("requester_id", pendingRequest.id));
                
                JSONObject responseJson = NetUtils.postJson(context, uri, ImageUtils.getOauthToken(context), params);
                
                // Any other response body is ignored.
                if (responseJson != null && !responseJson.has("status")
                        && "friend_count_reached_max".equals(responseJson.optString("error"))) {
                    handler.sendEmptyMessage(1);
                }
                
            } catch (NetworkException e) {
                e.printStackTrace();
                // Message 0 shows the network error toast on the UI thread.
                handler.sendEmptyMessage(0);
            }
        }
    }
    
    /**
     * Posted from the finally block of FriendshipRefreshTask, so the loading layout hides on both
     * success and failure.
     */
    private final class HideFriendshipLoadingRunnable
    implements Runnable
    {
        @Override
        public final void run()
        {
            friendshipLoadingLayout.setVisibility(View.GONE);
        }
    }
    
    /**
     * Posted from NotificationRefreshTask's finally block.
     */
    private final class HideNotificationLoadingRunnable
    implements Runnable
    {
        @Override
        public final void run()
        {
            notificationLoadingLayout.setVisibility(View.GONE);
        }
    }
    
    /**
     * Posted from SysNotificationRefreshTask's finally block.
     */
    private final class HideSysNotificationLoadingRunnable
    implements Runnable
    {
        @Override
        public final void run()
        {
            sysNotificationLoadingLayout.setVisibility(View.GONE);
        }
    }
    
    /**
     * Two POSTs without body parameters: {userId}/ignore_request and me/joined_friends/ignored.
     * Each has its own try, so a failure of the first still sends the second.
     */
    private final class IgnoreRequestsTask
    implements Runnable
    {
        @Override
        public final void run()
        {
            NotificationActivity context = NotificationActivity.this;
            
            String userId = UserPrefs.getUserId(context);
            String oauthToken = ImageUtils.getOauthToken(context);
            
            // No requester id is appended.
            String uri = new UrlBuilder().append(userId).append("ignore_request").toString();
            
            try {
                NetUtils.postJson((Context) context, uri, oauthToken, (List<BasicNameValuePair>) null);
            } catch (NetworkException e) {
                e.printStackTrace();
            }
            
            // The second POST runs whether or not the first one succeeded.
            try {
                
                NetUtils.postJson((Context) context, new UrlBuilder().append("me")
                        .append("joined_friends").append("ignored").toString(), oauthToken, (List<BasicNameValuePair>) null);
            } catch (NetworkException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * POSTs ids=<recommendation id> to me/joined_friends/ignored; errors are only printed.
     */
    private final class IgnoreFriendRecommendationTask
    implements Runnable
    {
        private String requestId;

        public IgnoreFriendRecommendationTask(String id)
        {
            requestId = id;
        }
        
        @Override
        public final void run()
        {
            try {
                
                NotificationActivity context = NotificationActivity.this;
                String oauthToken = UserPrefs.getOauthToken(context);
                // The same endpoint IgnoreRequestsTask calls without ids.
                String uri = new UrlBuilder().append("me").append("joined_friends").append("ignored").toString();
                ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                params.add(new BasicNameValuePair("ids", requestId));
                NetUtils.postJson(context, uri, oauthToken, params);
                
            } catch (NetworkException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * DELETEs {userId}/ignore_request/{requester id}; when blacklist is set it then POSTs the id
     * to {userId}/request_blacklist. A NetworkException in either call shows the network error
     * toast, and a failed DELETE skips the blacklist call.
     */
    private final class IgnoreFriendshipRequestTask
    implements Runnable
    {
        private Comment pendingRequest;
        private boolean blacklist;
        
        public IgnoreFriendshipRequestTask(Comment pendingRequest, boolean blacklist)
        {
            this.pendingRequest = pendingRequest;
            this.blacklist = blacklist;
        }
        
        @Override
        public final void run()
        {
            try {
                
                NotificationActivity context = NotificationActivity.this;
                String userId = UserPrefs.getUserId(context);
                // The requester id becomes the last path segment.
                String uri = new UrlBuilder().append(userId).append("ignore_request").append(pendingRequest.id).toString();
                String oauthToken = ImageUtils.getOauthToken(context);
                NetUtils.deleteJson(context, uri, oauthToken);
                
                // Only the "always ignore" choice from the dialog reaches this call.
                if (blacklist) {
                    
                    String uri2 = new UrlBuilder().append(userId).append("request_blacklist").toString();
                    ArrayList<BasicNameValuePair> params2 = new ArrayList<BasicNameValuePair>();
                    params2.add(new BasicNameValuePair("ids", pendingRequest.id));
                    NetUtils.postJson(context, uri2, oauthToken, params2);
                }
                
            } catch (NetworkException e) {
                e.printStackTrace();
                // The toast is shown from the UI thread through the handler.
                handler.sendEmptyMessage(0);
            }
        }
    }
    
    /**
     * Loads a further notification page for the PagedAdapter: GETs query, parses and sorts the
     * entries and returns them as a PageResult; null is returned on failure, after the error toast
     * message.
     */
    private final class NotificationLoadTask
    extends FeedAppendTask
    {
        @Override
        protected final Object doInBackground(Object... params)
        {
            return fetchNotificationPage();
        }
        
        public NotificationLoadTask(PagedAdapter<Identifiable> adapter, String pagedUri)
        {
            super(adapter, pagedUri);
        }
        
        /**
         * Runs in doInBackground, off the UI thread.
         */
        private PageResult fetchNotificationPage()
        {
            ArrayList notifications = new ArrayList();
            NotificationActivity context = NotificationActivity.this;
            String oauthToken = ImageUtils.getOauthToken(context);
            
            try {
                
                // query is the page URI this task fetches.
                JSONObject resultSet = NetUtils.getJson(context, query, oauthToken);
                
                if (resultSet != null) {
                    
                    PagingInfo paging = PagingInfo.fromJson(resultSet.optJSONObject("paging"));
                    JSONArray data = resultSet.optJSONArray("data");
                    
                    if (data != null) {
                        
                        for (int i = 0, count = data.length(); i < count; ++i) {
                            
                            Notification2 notification = Notification2.fromJson(data.optJSONObject(i));
                            
                            if (notification != null) {
                                notifications.add(notification);
                            }
                        }
                    }
                    
                    // Each page is sorted on its own with Notification2.comparator before it is
                    // returned.
                    Collections.sort(notifications, Notification2.comparator);
                    
                    ArrayList<Identifiable> identityList = new ArrayList<Identifiable>();
                    
                    for (int i = 0; i < notifications.size(); ++i) {
                        identityList.add((Identifiable) notifications.get(i));
                    }
                    
                    return new PageResult(identityList, paging);
                }
                
                // A null result set shows the network error toast, as an exception does, and
                // returns null.
                if (handler != null) {
                    handler.sendEmptyMessage(0);
                }
                
            } catch (NetworkException e) {
                
                // Clears the shared load flag on a network error.
                loadingNotifications = false;
                
                if (handler != null) {
                    handler.sendEmptyMessage(0);
                }
            }
            
            return null;
        }
    }
    
    /**
     * Loads further joined-friend pages. Entries already in friendsById, from earlier pages or
     * from the requests list, are skipped; new ids are collected for a relationship lookup.
     */
    private final class FriendshipLoadTask
    extends FeedAppendTask
    {
        @Override
        protected final Object doInBackground(Object... params)
        {
            return fetchFriendshipPage();
        }
        
        public FriendshipLoadTask(PagedAdapter<Identifiable> adapter, String pagedUri)
        {
            super(adapter, pagedUri);
        }
        
        /**
         * Returns null after a network error; a null result set also returns null, without a
         * toast.
         */
        private PageResult fetchFriendshipPage()
        {
            try {
                
                NotificationActivity context = NotificationActivity.this;
                ArrayList<Identifiable> requests = new ArrayList<Identifiable>();
                // The token comes from UserPrefs.getOauthToken.
                String oauthToken = UserPrefs.getOauthToken(context);
                JSONObject resultSet = NetUtils.getJson(context, query, oauthToken);
                
                if (resultSet != null) {
                    
                    PagingInfo paging = PagingInfo.fromJson(resultSet.optJSONObject("paging"));
                    JSONArray friendsIn = resultSet.optJSONArray("data");
                    
                    if (friendsIn != null) {
                        
                        // One slot per response entry; a skipped entry leaves its slot null.
                        String[] userIds = new String[friendsIn.length()];
                        
                        for (int i = 0; i < friendsIn.length(); ++i) {
                            
                            SocialActor friendItem = SocialActor.fromJson9(friendsIn.optJSONObject(i));
                            
                            // put also records the new entry, so later pages see it as already
                            // present.
                            if (friendItem != null && friendsById.put(friendItem.id, friendItem) == null) {
                                
                                requests.add(friendItem);
                                userIds[i] = friendItem.id;
                            }
                        }
                        
                        // The relationship lookup runs on its own thread, and its results arrive
                        // later through ApplyRelationshipsRunnable.
                        startRelationshipQuery(userIds);
                    }
                    
                    // Paging comes from this page's response.
                    return new PageResult(requests, paging);
                }
                
            } catch (NetworkException e) {
                
                e.printStackTrace();
                
                if (handler != null) {
                    handler.sendEmptyMessage(0);
                }
            }
            
            return null;
        }
    }
    
    /**
     * System counterpart of NotificationLoadTask: it parses entries with Notification3.fromJson6
     * and sorts them with Notification2.comparator.
     */
    private final class SysNotificationLoadTask
    extends FeedAppendTask
    {
        @Override
        protected final Object doInBackground(Object... params)
        {
            return fetchSysNotificationPage();
        }
        
        public SysNotificationLoadTask(PagedAdapter<Identifiable> adapter, String pagedUri)
        {
            super(adapter, pagedUri);
        }
        
        /**
         * Returns a PageResult on success and null on a missing result set or a network error.
         */
        private PageResult fetchSysNotificationPage()
        {
            ArrayList notifications = new ArrayList();
            
            try {
                // Marks a system load as running.
                loadingSysNotifications = true;
                NotificationActivity context = NotificationActivity.this;
                UserPrefs.getUserId(context);
                String oauthToken = ImageUtils.getOauthToken(context);
                JSONObject resultSet = NetUtils.getJson(context, query, oauthToken);
                
                if (resultSet != null) {
                    
                    PagingInfo paging = PagingInfo.fromJson(resultSet.optJSONObject("paging"));
                    JSONArray data = resultSet.optJSONArray("data");
                    
                    if (data != null) {
                        
                        for (int i = 0, count = data.length(); i < count; i++) {
                            
                            // Unparsable entries are dropped.
                            Notification3 notification = Notification3.fromJson6(data.optJSONObject(i));
                            
                            if (notification != null) {
                                notifications.add(notification);
                            }
                        }
                    }
                    
                    // Sorted with the Notification2 comparator, like the other system loaders.
                    Collections.sort(notifications, Notification2.comparator);
                    ArrayList<Identifiable> identityList = new ArrayList<Identifiable>();
                    
                    for (int i = 0; i < notifications.size(); ++i) {
                        identityList.add((Identifiable) notifications.get(i));
                    }
                    
                    return new PageResult(identityList, paging);
                }
                
                if (handler != null) {
                    handler.sendEmptyMessage(0);
                }
                
            } catch (NetworkException e) {
                
                loadingSysNotifications = false;
                
                if (handler != null) {
                    handler.sendEmptyMessage(0);
                }
            }
            
            return null;
        }
    }
    
    /**
     * Error state: only the error hint, with its refresh button, stays visible.
     */
    private final class ShowFriendshipErrorRunnable
    implements Runnable
    {
        @Override
        public final void run()
        {
            friendshipList.setVisibility(View.GONE);
            friendshipEmptyHint.setVisibility(View.GONE);
            friendshipLoadingLayout.setVisibility(View.GONE);
            friendshipErrorHint.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * User link on an accepted-request notification: it marks only that notification read, then
     * hands over to TypedLinkSpan's click handling.
     */
    private final class AcceptRequestSpan
    extends TypedLinkSpan
    {
        private Notification2 item;

        public AcceptRequestSpan(String id, LinkType type, Activity context, Notification2 item)
        {
            super(id, type, context);
            this.item = item;
        }
        
        @Override
        public final void onClick(View widget)
        {
            // Already read items skip the mark-read path and its request.
            if (!item.read) {
                markNotificationRead(item);
            }
            
            // The link itself is handled by TypedLinkSpan.
            super.onClick(widget);
        }
    }
    
    /**
     * Target link that marks the whole notification group read before TypedLinkSpan handles the
     * click; it keeps the notification for that purpose.
     */
    private final class NotificationLinkSpan
    extends TypedLinkSpan
    {
        private Notification2 item;

        public NotificationLinkSpan(String id, LinkType type, Activity context, Notification2 item)
        {
            super(id, type, context);
            this.item = item;
        }
        
        @Override
        public final void onClick(View widget)
        {
            // Uses the group marking, so related notifications on the same target are cleared too.
            if (!item.read) {
                markNotificationGroupRead(item);
            }
            
            super.onClick(widget);
        }
    }
    
    // represents a notification in the notification list view
    
    private final class NotificationAdapter
    extends ArrayAdapter<Identifiable>
    {
        /**
         * Resource id 0 is passed because getView inflates notification_list_item itself.
         */
        public NotificationAdapter(Context context, List<Identifiable> items)
        {
            super(context, 0, items);
        }
        
        @Override
        public final View getView(int position, View cv, ViewGroup parent)
        {
            // Recycled rows are reused as they are; each matched type overwrites the text below.
            if (cv == null) {
                cv = getLayoutInflater().inflate(R.layout.notification_list_item, null);
            }
            
            Notification2 notification = (Notification2) getItem(position);
            View readIndicator = cv.findViewById(R.id.notification_list_item_read_indicator);
            
            // The dot is VISIBLE for unread rows and INVISIBLE, still taking space, for read ones,
            // so the row layout does not shift.
            if (!notification.read) {
                readIndicator.setVisibility(View.VISIBLE);
            } else {
                readIndicator.setVisibility(View.INVISIBLE);
            }
            
            TextView notificationContent = (TextView) cv.findViewById(R.id.notification_list_item_notification);
            TextView timeCreatedText = (TextView) cv.findViewById(R.id.notification_list_item_time);
            // Relative time against the current clock, redrawn on each bind.
            timeCreatedText.setText(ImageUtils.formatRelativeDateTime(getContext(), notification.createdAt, System.currentTimeMillis()));
            
            // The text is chosen by the notification type first and then by the target type.
            if (notification != null) {
                
                NotificationActivity context = NotificationActivity.this;
                
            	// Pairs of types not listed leave the text view as it was.
            	if ("comment".equals(notification.type)) {
                    if (notification.target != null) {
                        if ("avatar".equals(notification.target.type)) {
                            bindCommentAvatar(notificationContent, notification, context);
                        } else if ("photo".equals(notification.target.type)) {
                            bindCommentPhoto(notificationContent, notification, context);
                        } else if ("status".equals(notification.target.type)) {
                            bindCommentStatus(notificationContent, notification, context);
                        } else if ("user_event".equals(notification.target.type)) {
                            bindCommentUserEvent(notificationContent, notification, context);
                        } else if ("splash".equals(notification.target.type)) {
                            bindCommentSplash(notificationContent, notification, context);
                        } else if ("check_in".equals(notification.target.type)) {
                            bindCommentCheckin(notificationContent, notification, context);
                        }
                    }
                }
            	else if ("like".equals(notification.type)) {
                    // Likes support avatar, photo and splash targets.
                    if ("avatar".equals(notification.target.type)) {
                        bindLikeAvatar(notificationContent, notification, context);
                    } else if ("photo".equals(notification.target.type)) {
                        bindLikePhoto(notificationContent, notification, context);
                    } else if ("splash".equals(notification.target.type)) {
                        bindLikeSplash(notificationContent, notification, context);
                    }
                }
                else if ("accept_request".equals(notification.type)) {
                    bindAcceptRequest(notificationContent, notification, context);
                }
                else if ("comment_reply".equals(notification.type)) {
                    if ("photo".equals(notification.target.type)) {
                        bindCommentReplyPhoto(notificationContent, notification, context);
                    } else if ("avatar".equals(notification.target.type)) {
                        bindCommentReplyAvatar(notificationContent, notification, context);
                    } else if ("status".equals(notification.target.type)) {
                        bindCommentReplyStatus(notificationContent, notification, context);
                    } else if ("user_event".equals(notification.target.type)) {
                        bindCommentReplyUserEvent(notificationContent, notification, context);
                    } else if ("splash".equals(notification.target.type)) {
                        bindCommentReplySplash(notificationContent, notification, context);
                    } else if ("check_in".equals(notification.target.type)) {
                        bindCommentReplyCheckin(notificationContent, notification, context);
                    }
                }
                else if ("gb_message".equals(notification.type)) {
                    bindGuestbookMessage(notificationContent, notification, context);
                }
            	else if ("gb_reply".equals(notification.type)) {
                    bindGuestbookReply(notificationContent, notification, context);
                }
                else if ("mention".equals(notification.type)) {
                    if ("photo".equals(notification.target.type)) {
                        bindMentionPhoto(notificationContent, notification, context);
                    } else if ("status".equals(notification.target.type)) {
                        bindMentionStatus(notificationContent, notification, context);
                    } else if ("check_in".equals(notification.target.type)) {
                        bindMentionCheckin(notificationContent, notification, context);
                    }
                }
            }
            
            // The same view object is returned whether it was reused or inflated.
            return cv;
        }
    }
    
    /**
     * Error state for the notification tab: only the error hint stays visible.
     */
    private final class ShowNotificationErrorRunnable
    implements Runnable
    {
        @Override
        public final void run()
        {
            notificationList.setVisibility(View.GONE);
            notificationEmptyHint.setVisibility(View.GONE);
            notificationLoadingLayout.setVisibility(View.GONE);
            notificationErrorHint.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * ClickableSpan for user-event targets: it marks the group read, then opens the event viewer
     * when the author and id are present.
     */
    private final class UserEventSpan
    extends ClickableSpan
    {
        /**
         * Read once from AppConfig.primaryColor when the span is created.
         */
        private final int linkColor = AppConfig.primaryColor;
        private Notification2 item;
        
        public UserEventSpan(Notification2 item)
        {
            this.item = item;
        }
        
        @Override
        public final void onClick(View widget)
        {
            // Marks the group read before opening, like NotificationLinkSpan.
            if (!item.read) {
                markNotificationGroupRead(item);
            }
            
            // Without an author or an id nothing opens, but the read marking has already happened.
            if (item.target != null && item.target.author != null && !TextUtils.isEmpty(item.target.id)) {
                openWakeupSleepViewer(item.target.author, item.target.id);
            }
        }
        
        /**
         * Draws the link in the primary colour without an underline.
         */
        @Override
        public final void updateDrawState(TextPaint paint)
        {
            // Replaces the default link colour and underline that ClickableSpan would draw.
            paint.setColor(linkColor);
            paint.setUnderlineText(false);
        }
    }
    
    /**
     * GETs {userId}/relationship?ids=<joined ids>, builds a map from id to relationship out of the
     * data array, and posts ApplyRelationshipsRunnable to the UI thread.
     */
    private final class RelationshipQueryTask
    implements Runnable
    {
        private String[] userIds;

        public RelationshipQueryTask(String[] userIds)
        {
            this.userIds = userIds;
        }
        
        @Override
        public final void run()
        {
            try {
                
                NotificationActivity context = NotificationActivity.this;
                String userId = UserPrefs.getUserId(context);
                String oauthToken = UserPrefs.getOauthToken(context);
                
                // Skipped without a user id or token.
                if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(oauthToken)) {
                    
                    // The ids are joined by ImageUtils.joinStrings into the value of the ids
                    // parameter.
                    String ids = ImageUtils.joinStrings(userIds);
                    
                    if (!TextUtils.isEmpty(ids)) {
                        
                        JSONObject response = NetUtils.getJson(context,
                                new UrlBuilder().append(userId).append("relationship").appendQueryParameter("ids", ids).toString(), oauthToken);
                        
                        // A response with an error key is dropped.
                        if (response != null && !response.has("error")) {
                            
                            JSONArray data = response.optJSONArray("data");
                            
                            if (data != null) {
                                
                                HashMap<String, Integer> relationships = new HashMap<String, Integer>();
                                
                                for (int i = 0; i < data.length(); i++) {
                                    
                                    JSONObject relationshipJson = data.optJSONObject(i);
                                    
                                    if (relationshipJson != null) {
                                        // optInt gives 0 when relationship is missing; a duplicate
                                        // id keeps the last value.
                                        relationships.put(relationshipJson.optString("id"), relationshipJson.optInt("relationship"));
                                    }
                                }
                                
                                // Adapter items are changed only on the UI thread, through the
                                // handler.
                                handler.post(new ApplyRelationshipsRunnable(relationships));
                            }
                        }
                    }
                }
                
            } catch (NetworkException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Loads the first page of notifications from the network
     */
    private final class NotificationRefreshTask
    implements Runnable
    {
        /**
         * Full first-page load shown behind the loading layout. The finally block always clears
         * the flag and hides the loading layout, on success and on error.
         */
        @Override
        public final void run()
        {
            ArrayList notifications = new ArrayList();
            
            try {
                // Set inside the thread, after refreshNotifications has already checked it.
                loadingNotifications = true;
                
                if (handler != null) {
                    // The loading layout appears before the request, through the handler.
                    handler.post(new ShowNotificationLoadingRunnable());
                }
                
                NotificationActivity context = NotificationActivity.this;
                String userId = UserPrefs.getUserId(context);
                String oauthToken = ImageUtils.getOauthToken(context);
                // First page: start 0 and count notificationPageSize, for example 45 when 45 are
                // unread.
                JSONObject resultSet = NetUtils.getJson(context, new UrlBuilder().append(userId).append("notifications")
                        .appendQueryParameter("unread", unreadOnly ? "1" : "0").appendQueryParameter("start", "0")
                        .appendQueryParameter("count", String.valueOf(notificationPageSize)).toString(), oauthToken);
                
                PagingInfo paging;
                
                if (resultSet != null) {
                    
                    // Later selections of tab 0 then pull-refresh instead of loading in full.
                    notificationsLoaded = true;
                    
                    // Unread-only results are not cached, so this path writes only unfiltered
                    // result sets to the cache.
                    if (!unreadOnly) {
                        FileCache.setNotification(userId, resultSet);
                    }
                    
                    paging = PagingInfo.fromJson(resultSet.optJSONObject("paging"));
                    JSONArray data = resultSet.optJSONArray("data");
                    int unreadCount = 0;
                    
                    if (data != null) {
                        
                        for (int i = 0, count = data.length(); i < count; ++i) {
                            
                            // Entries that fail to parse are dropped and not counted.
                            Notification2 notification = Notification2.fromJson(data.optJSONObject(i));
                            
                            if (notification != null) {
                                
                                if (!notification.read) {
                                    unreadCount++;
                                }
                                
                                notifications.add(notification);
                            }
                        }
                    }
                    
                    // Sorted with Notification2.comparator before display.
                    Collections.sort(notifications, Notification2.comparator);
                    // The stored count is the number of unread rows on this page and replaces the
                    // old value; for example, 7 unread out of 30 stores 7.
                    preferencesEditor.putInt("unread_notificaiton_count", unreadCount);
                    preferencesEditor.commit();
                    
                } else {
                    // With no result set the items stay empty and paging is null, so
                    // ShowNotificationsRunnable shows the empty hint.
                    paging = null;
                }
                
                ArrayList items = new ArrayList();
                
                for (int i = 0; i < notifications.size(); i++) {
                    items.add((Identifiable) notifications.get(i));
                }
                
                // The same segments and unread parameter as the cache loader, for later pages.
                ArrayList<String> segments = new ArrayList<String>();
                segments.add(userId);
                segments.add("notifications");
                ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                params.add(new BasicNameValuePair("unread", unreadOnly ? "1" : "0"));
                PageRequest requestInfo = new PageRequest(segments, params);
                
                if (handler != null) {
                    // The adapter is built on the UI thread by the posted Runnable, not here.
                    handler.post(new ShowNotificationsRunnable(items, requestInfo, paging));
                }
                
            } catch (NetworkException e) {
                
                // On a network error the error hint replaces the list; the finally block still
                // runs after it.
                loadingNotifications = false;
                
                if (handler != null) {
                    handler.post(new ShowNotificationErrorRunnable());
                }
                
            } finally {
                
                // The flag is always cleared; the Runnable posted after this hides the loading
                // layout.
                loadingNotifications = false;
                
                if (handler != null) {
                    handler.post(new HideNotificationLoadingRunnable());
                }
            }
        }
    }
    
    /**
     * Loads friendship requests and joined friends from the network
     */
    private final class FriendshipRefreshTask
    implements Runnable
    {
        /**
         * The id whose {userId}/requests are fetched, captured when the task is created.
         */
        private String userId;

        public FriendshipRefreshTask(String userId)
        {
            this.userId = userId;
        }
        
        /**
         * Builds one list from two sources: pending requests first, sorted newest first, then
         * joined friends. The stored friendship_request_count is the sum of both counts, for
         * example 2 requests + 5 joined = 7. Paging comes from the joined-friends response, so
         * later pages add only joined friends.
         */
        @Override
        public final void run()
        {
            PagingInfo paging = null;
            // Cleared before parsing, so duplicate detection starts fresh for this load;
            // FriendshipLoadTask later adds to the same map.
            friendsById.clear();
            NotificationActivity context = NotificationActivity.this;
            ArrayList items = new ArrayList();
            
            try {
                
                // Set inside the thread; loadFriendshipRequests checks it before starting another.
                loadingFriendships = true;
                
                if (handler != null) {
                    handler.post(new ShowFriendshipLoadingRunnable());
                }
                
                String oauthToken = ImageUtils.getOauthToken(context);
                // First request: pending friendship requests, not paged.
                JSONObject envelope = NetUtils.getJson(context, new UrlBuilder().append(userId).append("requests").toString(), oauthToken);
                ArrayList requests = new ArrayList();
                int requestCount;
                
                if (envelope != null) {
                    
                    // optInt returns 0 when count is absent.
                    requestCount = envelope.optInt("count");
                    JSONArray dataArray = envelope.optJSONArray("data");
                    
                    if (dataArray != null && dataArray.length() > 0) {
                        
                        for (int i = 0; i < dataArray.length(); i++) {
                            
                            Comment request = Comment.fromJson5(dataArray.optJSONObject(i));
                            
                            // A user already in the map is not added again.
                            if (request != null && friendsById.put(request.id, request) == null) {
                                requests.add(request);
                            }
                        }
                        
                        // Only the requests are sorted; the joined friends keep the server order.
                        Collections.sort(requests, Comment.newestFirst);
                        items.addAll(requests);
                    }
                    
                } else {
                    requestCount = 0;
                }
                
                // Joined friends are fetched 50 at a time, starting at 0.
                JSONObject joinedEnvelope = NetUtils.getJson(context,
                        new UrlBuilder().append("me").append("joined_friends").appendQueryParameter("start", "0")
                        .appendQueryParameter("count", String.valueOf(50)).toString(), oauthToken);
                ArrayList joinedFriends = new ArrayList();
                
                if (joinedEnvelope != null) {
                    
                    paging = PagingInfo.fromJson(joinedEnvelope.optJSONObject("paging"));
                    // The joined count is added to the request count before storing.
                    requestCount += joinedEnvelope.optInt("count");
                    JSONArray dataArray = joinedEnvelope.optJSONArray("data");
                    
                    if (dataArray != null) {
                        
                        String[] userIds = new String[dataArray.length()];
                        
                        for (int i = 0; i < dataArray.length(); i++) {
                            
                            SocialActor friendItem = SocialActor.fromJson9(dataArray.optJSONObject(i));
                            
                            // Duplicates, including users who are also pending requests, are
                            // skipped.
                            if (friendItem != null && friendsById.put(friendItem.id, friendItem) == null) {
                                joinedFriends.add(friendItem);
                                userIds[i] = friendItem.id;
                            }
                        }
                        
                        items.addAll(joinedFriends);
                        // Relationships are fetched only for the joined friends, whose rows show
                        // the add button.
                        startRelationshipQuery(userIds);
                    }
                }
                
                // Written even when both responses are null, which stores 0.
                preferencesEditor.putInt("friendship_request_count", requestCount);
                preferencesEditor.commit();
                
                if (handler != null) {
                    
                    // Later pages use me/joined_friends with no extra parameters.
                    ArrayList<String> segments = new ArrayList<String>();
                    segments.add("me");
                    segments.add("joined_friends");
                    PageRequest requestInfo = new PageRequest(segments, null);
                    handler.post(new ShowFriendshipsRunnable(items, requestInfo, paging));
                }
                
                // Reached only when neither request threw.
                friendshipsLoaded = true;
                
            } catch (NetworkException e) {
                
                loadingFriendships = false;
                
                if (handler != null) {
                    handler.post(new ShowFriendshipErrorRunnable());
                }
                
            } finally {
                
                // Always cleared, and the loading layout is hidden after whichever state was
                // posted.
                loadingFriendships = false;
                
                if (handler != null) {
                    handler.post(new HideFriendshipLoadingRunnable());
                }
            }
        }
    }
    
    /**
     * Loads the first page of system notifications from the network
     */
    private final class SysNotificationRefreshTask
    implements Runnable
    {
        /**
         * System counterpart of NotificationRefreshTask; it passes no paging to
         * ShowSysNotificationsRunnable.
         */
        @Override
        public final void run()
        {
            ArrayList notifications = new ArrayList();
            
            try {
                
                // Set in the thread, as in the notification task.
                loadingSysNotifications = true;
                
                if (handler != null) {
                    handler.post(new ShowSysNotificationLoadingRunnable());
                }
                
                NotificationActivity context = NotificationActivity.this;
                String userId = UserPrefs.getUserId(context);
                String oauthToken = ImageUtils.getOauthToken(context);
                JSONObject resultSet = NetUtils.getJson(context, new UrlBuilder().append(userId).append("system_notifications")
                        .appendQueryParameter("unread", unreadOnly ? "1" : "0").appendQueryParameter("start", "0")
                        .appendQueryParameter("count", String.valueOf(sysNotificationPageSize)).toString(), oauthToken);
                
                if (resultSet != null) {
                    
                    // Later selections of tab 1 then pull-refresh.
                    sysNotificationsLoaded = true;
                    
                    // Unread-only results are kept out of the system cache.
                    if (!unreadOnly) {
                        FileCache.setSysNotification(userId, resultSet);
                    }
                    
                    JSONArray data = resultSet.optJSONArray("data");
                    int unreadCount = 0;
                    
                    if (data != null) {
                        
                        for (int i = 0, count = data.length(); i < count; i++) {
                            
                            Notification3 notification = Notification3.fromJson6(data.optJSONObject(i));
                            
                            if (notification != null) {
                                
                                if (!notification.read) {
                                    unreadCount++;
                                }
                                
                                notifications.add(notification);
                            }
                        }
                    }
                    
                    // Sorted with the Notification2 comparator.
                    Collections.sort(notifications, Notification2.comparator);
                    // The stored system count is the number of unread rows on this page; for
                    // example, 3 unread store 3.
                    preferencesEditor.putInt("unread_sys_notification_count", unreadCount);
                    preferencesEditor.commit();
                }
                
                if (handler != null) {
                    
                    ArrayList items = new ArrayList();
                    
                    for (int i = 0; i < notifications.size(); i++) {
                        items.add((Identifiable) notifications.get(i));
                    }
                    
                    ArrayList<String> segments = new ArrayList<String>();
                    segments.add(userId);
                    segments.add("system_notifications");
                    ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                    params.add(new BasicNameValuePair("unread", unreadOnly ? "1" : "0"));
                    PageRequest requestInfo = new PageRequest(segments, params);
                    // Posted even when the result set was null, in which case the list is empty
                    // and the empty hint shows.
                    handler.post(new ShowSysNotificationsRunnable(items, requestInfo));
                }
                
            } catch (NetworkException e) {
                
                loadingSysNotifications = false;
                
                if (handler != null) {
                    handler.post(new ShowSysNotificationErrorRunnable());
                }
                
            } finally {
                
                // Always cleared in finally, and the loading layout is hidden after it.
                loadingSysNotifications = false;
                
                if (handler != null) {
                    handler.post(new HideSysNotificationLoadingRunnable());
                }
            }
        }
    }
    
    /**
     * Joins the notification ids with commas, for example a, b, c into "a,b,c", and POSTs them as
     * the ids query parameter of {userId}/notifications/markread; errors are only printed.
     */
    private final class MarkNotificationsReadTask
    implements Runnable
    {
        private String userId;
        private String oauthToken;
        private ArrayList<Notification2> notifications;
        
        public MarkNotificationsReadTask(String userId, String oauthToken, ArrayList<Notification2> notifications)
        {
            this.userId = userId;
            this.oauthToken = oauthToken;
            this.notifications = notifications;
        }
        
        @Override
        public final void run()
        {
            if (notifications != null && notifications.size() > 0) {
                
                // A comma goes between ids only, with none after the last.
                StringBuffer buffer = new StringBuffer();
                
                for (int i = 0; i < notifications.size(); i++) {
                    
                    buffer.append(notifications.get(i).id);
                    
                    // Example: with 3 ids, commas follow indices 0 and 1.
                    if (i < notifications.size() - 1) {
                        buffer.append(",");
                    }
                }
                
                String ids = buffer.toString();
                // The ids travel in the query string, not in the body.
                String uri = new UrlBuilder().append(userId).append("notifications").append("markread").appendQueryParameter("ids", ids).toString();
                
                try {
                    NetUtils.postJsonBody(NotificationActivity.this, uri, oauthToken, null, true);
                } catch (NetworkException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Same comma-joined ids POST for {userId}/system_notifications/markread.
     */
    private final class MarkSysNotificationsReadTask
    implements Runnable
    {
        private String userId;
        private String oauthToken;
        private ArrayList<Notification3> notifications;
        
        public MarkSysNotificationsReadTask(String userId, String oauthToken, ArrayList<Notification3> notifications)
        {
            this.userId = userId;
            this.oauthToken = oauthToken;
            this.notifications = notifications;
        }
        
        @Override
        public final void run()
        {
            if (notifications != null && notifications.size() > 0) {
                
                StringBuffer buffer = new StringBuffer();
                
                for (int i = 0; i < notifications.size(); i++) {
                    
                    buffer.append(notifications.get(i).id);
                    
                    if (i < notifications.size() - 1) {
                        buffer.append(",");
                    }
                }
                
                String ids = buffer.toString();
                // The system endpoint takes the same ids format.
                String uri = new UrlBuilder().append(userId).append("system_notifications").append("markread").appendQueryParameter("ids", ids).toString();
                
                try {
                    NetUtils.postJsonBody(NotificationActivity.this, uri, oauthToken, null, true);
                } catch (NetworkException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Runs on the UI thread, so adapter items and the redraw are changed there. Only rows whose
     * relationship is still null get the server value, so a locally set value, such as 1 after
     * tapping add friend, is kept.
     */
    private final class ApplyRelationshipsRunnable
    implements Runnable
    {
        private HashMap<String, Integer> relationships;
        
        public ApplyRelationshipsRunnable(HashMap<String, Integer> relationships)
        {
            this.relationships = relationships;
        }
        
        @Override
        public final void run()
        {
            // Does nothing for an empty map or when the tab has no adapter.
            if (relationships != null && !relationships.isEmpty() && friendshipAdapter != null) {
                
                for (int i = 0; i < friendshipAdapter.getCount(); i++) {
                    
                    Comment item = (Comment) friendshipAdapter.getItem(i);
                    
                    // Comment request rows carry no relationship and are skipped.
                    if (item != null && item instanceof SocialActor) {
                        
                        SocialActor friend = (SocialActor) item;
                        Integer relationship = relationships.get(friend.id);
                        
                        // An existing non-null value is never overwritten.
                        if (relationship != null && friend.relationship == null) {
                            friend.relationship = relationship;
                        }
                    }
                }
                
                // One redraw after all the updates.
                friendshipAdapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Replaces the notification adapter with a new one over the fetched items, then shows the list
     * or the empty hint depending on its count; a null item list also shows the empty hint.
     */
    private final class ShowNotificationsRunnable
    implements Runnable
    {
        private ArrayList<Identifiable> items;
        private PageRequest requestInfo;
        private PagingInfo paging;
        
        public ShowNotificationsRunnable(ArrayList<Identifiable> items, PageRequest requestInfo, PagingInfo paging)
        {
            this.items = items;
            this.requestInfo = requestInfo;
            this.paging = paging;
        }
        
        /**
         * Runs on the UI thread after NotificationRefreshTask posts it.
         */
        @Override
        public final void run()
        {
            notificationLoadingLayout.setVisibility(View.GONE);
            notificationErrorHint.setVisibility(View.GONE);
            
            // The refresh task always passes a list, possibly empty.
            if (items != null) {
                
                NotificationAdapter adapter = new NotificationAdapter(NotificationActivity.this, items);
                // Any previous adapter is dropped together with its rows.
                notificationAdapter = new PagedAdapter<Identifiable>(NotificationActivity.this, adapter, requestInfo, paging) {
                    
                    @Override
                    protected final void loadPage(String pagedUri)
                    {
                        new NotificationLoadTask(notificationAdapter, pagedUri).execute(new Void[0]);
                    }
                };
                notificationList.setAdapter(notificationAdapter);
                
                // Zero rows shows the empty hint in place of the list.
                if (notificationAdapter.getCount() > 0) {
                    notificationEmptyHint.setVisibility(View.GONE);
                    notificationList.setVisibility(View.VISIBLE);
                } else {
                    notificationEmptyHint.setVisibility(View.VISIBLE);
                    notificationList.setVisibility(View.GONE);
                }
                
            } else {
                notificationEmptyHint.setVisibility(View.VISIBLE);
                notificationList.setVisibility(View.GONE);
            }
            
            // Tab badges are redrawn from the count stored just before this was posted.
            updateTabBadges();
        }
    }
    
    /**
     * Pull-to-refresh loader for the notification list. Its fetch mirrors NotificationRefreshTask
     * but returns a PageResult that replaceResults passes on to the FeedRefreshTask base.
     */
    final class NotificationListRefreshTask
    extends FeedRefreshTask
    {
        @Override
        protected final Object doInBackground(Object... params)
        {
            return fetchNotifications();
        }
        
        /**
         * Called with the fetched page.
         */
        @Override
        protected final void replaceResults(PageResult result)
        {
            // After the base has replaced the rows, the pull header is reset and both badge sets
            // are redrawn from the count stored during the fetch.
            super.replaceResults(result);
            // Ends the pull-to-refresh state of the list.
            notificationList.onRefreshComplete();
            updateTabBadges();
            updateHeaderBadges();
        }
        
        public NotificationListRefreshTask(PagedAdapter<Identifiable> adapter, String pagedUri)
        {
            super(adapter, pagedUri);
        }
        
        /**
         * Runs in doInBackground, so the preferences are written off the UI thread.
         */
        private PageResult fetchNotifications()
        {
            ArrayList notifications = new ArrayList();
            
            try {
                
                NotificationActivity context = NotificationActivity.this;
                String userId = UserPrefs.getUserId(context);
                String oauthToken = ImageUtils.getOauthToken(context);
                // Builds its own first-page URI: start 0, count notificationPageSize.
                JSONObject resultSet = NetUtils.getJson(context, new UrlBuilder().append(userId).append("notifications")
                        .appendQueryParameter("unread", unreadOnly ? "1" : "0").appendQueryParameter("start", "0")
                        .appendQueryParameter("count", String.valueOf(notificationPageSize)).toString(), oauthToken);
                
                if (resultSet != null) {
                    
                    // A successful pull refresh also counts as the first load of tab 0.
                    notificationsLoaded = true;
                    
                    if (!unreadOnly) {
                        FileCache.setNotification(userId, resultSet);
                    }
                    
                    PagingInfo paging = PagingInfo.fromJson(resultSet.optJSONObject("paging"));
                    JSONArray data = resultSet.optJSONArray("data");
                    int unreadCount = 0;
                    
                    if (data != null) {
                        
                        for (int i = 0, count = data.length(); i < count; i++) {
                            
                            Notification2 notification = Notification2.fromJson(data.optJSONObject(i));
                            
                            if (notification != null) {
                                
                                if (!notification.read) {
                                    unreadCount++;
                                }
                                
                                notifications.add(notification);
                            }
                        }
                    }
                    
                    Collections.sort(notifications, Notification2.comparator);
                    // Overwrites the stored count with this page's unread number.
                    preferencesEditor.putInt("unread_notificaiton_count", unreadCount);
                    preferencesEditor.commit();
                    ArrayList<Identifiable> identityList = new ArrayList<Identifiable>();
                    
                    for (int i = 0; i < notifications.size(); i++) {
                        identityList.add((Identifiable) notifications.get(i));
                    }
                    
                    return new PageResult(identityList, paging);
                }
                
                // A null result set shows the network error toast and returns null.
                if (handler != null) {
                    handler.sendEmptyMessage(0);
                }
                
            } catch (NetworkException e) {
                
                if (handler != null) {
                    handler.sendEmptyMessage(0);
                }
            }
            
            return null;
        }
    }
    
    /**
     * Replaces the friendship adapter with a RequestsAdapter over the combined items, then shows
     * the list or the empty hint depending on its count.
     */
    private final class ShowFriendshipsRunnable
    implements Runnable
    {
        private ArrayList<Identifiable> items;
        private PageRequest requestInfo;
        private PagingInfo paging;
        
        public ShowFriendshipsRunnable(ArrayList<Identifiable> items, PageRequest requestInfo, PagingInfo paging)
        {
            this.items = items;
            this.requestInfo = requestInfo;
            this.paging = paging;
        }
        
        /**
         * Runs on the UI thread after FriendshipRefreshTask posts it.
         */
        @Override
        public final void run()
        {
            NotificationActivity context = NotificationActivity.this;
            friendshipLoadingLayout.setVisibility(View.GONE);
            friendshipErrorHint.setVisibility(View.GONE);
            
            if (items != null) {
                
                // RequestsAdapter draws request and recommendation rows with different layouts.
                RequestsAdapter adapter = new RequestsAdapter(context, items);
                friendshipAdapter = new PagedAdapter<Identifiable>(context, adapter, requestInfo, paging) {
                    
                    @Override
                    protected final void loadPage(String pagedUri)
                    {
                        new FriendshipLoadTask(friendshipAdapter, pagedUri).execute(new Void[0]);
                    }
                };
                friendshipList.setAdapter(friendshipAdapter);
                
                // Zero rows shows the empty hint.
                if (friendshipAdapter.getCount() > 0) {
                    friendshipList.setVisibility(View.VISIBLE);
                    friendshipEmptyHint.setVisibility(View.GONE);
                } else {
                    friendshipList.setVisibility(View.GONE);
                    friendshipEmptyHint.setVisibility(View.VISIBLE);
                }
                
            } else {
                friendshipList.setVisibility(View.GONE);
                friendshipEmptyHint.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * Pull-to-refresh version of FriendshipRefreshTask: the same two requests, deduplication and
     * count, returned as a PageResult; paging is null when the joined-friends response is null.
     */
    final class FriendshipListRefreshTask
    extends FeedRefreshTask
    {
        @Override
        protected final Object doInBackground(Object... params)
        {
            return fetchFriendships();
        }
        
        /**
         * Its URIs are built in fetchFriendships, so the page URI is null.
         */
        public FriendshipListRefreshTask(PagedAdapter<Identifiable> adapter)
        {
            // A null page URI goes to the FeedRefreshTask base.
            super(adapter, null);
        }
        
        /**
         * Returns null only on a network error, after the error toast message.
         */
        private PageResult fetchFriendships()
        {
            // Clears the dedupe map, as a full refresh does.
            friendsById.clear();
            ArrayList items = new ArrayList();
            NotificationActivity context = NotificationActivity.this;
            String oauthToken = UserPrefs.getOauthToken(context);
            String userId = UserPrefs.getUserId(context);
            String uri = new UrlBuilder().append(userId).append("requests").toString();
            
            try {
                
                JSONObject envelope = NetUtils.getJson(context, uri, oauthToken);
                ArrayList requests = new ArrayList();
                int requestCount;
                
                if (envelope != null) {
                    
                    requestCount = envelope.optInt("count");
                    JSONArray dataArray = envelope.optJSONArray("data");
                    
                    if (dataArray != null && dataArray.length() > 0) {
                        
                        for (int i = 0; i < dataArray.length(); i++) {
                            
                            Comment request = Comment.fromJson5(dataArray.optJSONObject(i));
                            
                            if (request != null && friendsById.put(request.id, request) == null) {
                                requests.add(request);
                            }
                        }
                        
                        Collections.sort(requests, Comment.newestFirst);
                        items.addAll(requests);
                    }
                    
                } else {
                    requestCount = 0;
                }
                
                JSONObject joinedEnvelope = NetUtils.getJson(context,
                        new UrlBuilder().append("me").append("joined_friends").appendQueryParameter("start", "0")
                        .appendQueryParameter("count", String.valueOf(50)).toString(), oauthToken);
                ArrayList joinedFriends = new ArrayList();
                PagingInfo paging;
                
                if (joinedEnvelope != null) {
                    
                    paging = PagingInfo.fromJson(joinedEnvelope.optJSONObject("paging"));
                    // The stored count again sums requests and joined friends.
                    requestCount += joinedEnvelope.optInt("count");
                    JSONArray dataArray = joinedEnvelope.optJSONArray("data");
                    
                    if (dataArray != null) {
                        
                        String[] userIds = new String[dataArray.length()];
                        
                        for (int i = 0; i < dataArray.length(); i++) {
                            
                            SocialActor friendItem = SocialActor.fromJson9(dataArray.optJSONObject(i));
                            
                            if (friendItem != null && friendsById.put(friendItem.id, friendItem) == null) {
                                joinedFriends.add(friendItem);
                                userIds[i] = friendItem.id;
                            }
                        }
                        
                        items.addAll(joinedFriends);
                        startRelationshipQuery(userIds);
                    }
                    
                } else {
                    // Without a joined-friends response there is no paging for further pages.
                    paging = null;
                }
                
                // Stored before returning, so replaceResults redraws the badges with the new
                // count.
                preferencesEditor.putInt("friendship_request_count", requestCount);
                preferencesEditor.commit();
                return new PageResult(items, paging);
                
            } catch (NetworkException e) {
                
                e.printStackTrace();
                
                if (handler != null) {
                    handler.sendEmptyMessage(0);
                }
                
                return null;
            }
        }
        
        /**
         * Resets the pull header and redraws both badge sets after the rows are replaced.
         */
        @Override
        protected final void replaceResults(PageResult result)
        {
            super.replaceResults(result);
            friendshipList.onRefreshComplete();
            updateHeaderBadges();
            updateTabBadges();
        }
    }
    
    /**
     * Builds the system adapter on the UI thread, then shows the list or the empty hint.
     */
    private final class ShowSysNotificationsRunnable
    implements Runnable
    {
        private ArrayList<Identifiable> items;
        private PageRequest requestInfo;
        private PagingInfo paging;
        
        /**
         * Takes no paging argument; the field is set to null.
         */
        public ShowSysNotificationsRunnable(ArrayList items, PageRequest requestInfo)
        {
            this.items = items;
            this.requestInfo = requestInfo;
            // The PagedAdapter below is therefore created with null paging.
            this.paging = null;
        }
        
        @Override
        public final void run()
        {
            sysNotificationLoadingLayout.setVisibility(View.GONE);
            sysNotificationErrorHint.setVisibility(View.GONE);
            
            // The refresh task always passes a list, possibly empty.
            if (items != null) {
                
                SysNotificationAdapter adapter = new SysNotificationAdapter(NotificationActivity.this, items);
                sysNotificationAdapter = new PagedAdapter<Identifiable>(NotificationActivity.this, adapter, requestInfo, paging) {
                    
                    @Override
                    protected final void loadPage(String pagedUri)
                    {
                        new SysNotificationLoadTask(sysNotificationAdapter, pagedUri).execute(new Void[0]);
                    }
                };
                sysNotificationList.setAdapter(sysNotificationAdapter);
                
                if (sysNotificationAdapter.getCount() > 0) {
                    sysNotificationEmptyHint.setVisibility(View.GONE);
                    sysNotificationList.setVisibility(View.VISIBLE);
                } else {
                    sysNotificationEmptyHint.setVisibility(View.VISIBLE);
                    sysNotificationList.setVisibility(View.GONE);
                }
                
            } else {
                sysNotificationEmptyHint.setVisibility(View.VISIBLE);
                sysNotificationList.setVisibility(View.GONE);
            }
            
            updateTabBadges();
        }
    }
    
    /**
     * Pull-to-refresh loader for the system list; it fetches the URI built by
     * SysNotificationListRefreshListener.
     */
    final class SysNotificationListRefreshTask
    extends FeedRefreshTask
    {
        @Override
        protected final Object doInBackground(Object... params)
        {
            return fetchSysNotifications();
        }
        
        @Override
        protected final void replaceResults(PageResult result)
        {
            super.replaceResults(result);
            sysNotificationList.onRefreshComplete();
            updateTabBadges();
            updateHeaderBadges();
        }
        
        /**
         * pagedUri is the first-page URI from the listener.
         */
        public SysNotificationListRefreshTask(PagedAdapter<Identifiable> adapter, String pagedUri)
        {
            super(adapter, pagedUri);
        }
        
        /**
         * Parses, sorts and counts unread entries like SysNotificationRefreshTask, but returns a
         * PageResult.
         */
        private PageResult fetchSysNotifications()
        {
            ArrayList notifications = new ArrayList();
            
            try {
                
                NotificationActivity context = NotificationActivity.this;
                String userId = UserPrefs.getUserId(context);
                String oauthToken = ImageUtils.getOauthToken(context);
                // query is the URI this task fetches.
                JSONObject resultSet = NetUtils.getJson(context, query, oauthToken);
                
                if (resultSet != null) {
                    
                    sysNotificationsLoaded = true;
                    
                    if (!unreadOnly) {
                        FileCache.setSysNotification(userId, resultSet);
                    }
                    
                    PagingInfo paging = PagingInfo.fromJson(resultSet.optJSONObject("paging"));
                    JSONArray data = resultSet.optJSONArray("data");
                    int unreadCount = 0;
                    
                    if (data != null) {
                        
                        for (int i = 0, count = data.length(); i < count; i++) {
                            
                            Notification3 notification = Notification3.fromJson6(data.optJSONObject(i));
                            
                            if (notification != null) {
                                
                                if (!notification.read) {
                                    unreadCount++;
                                }
                                
                                notifications.add(notification);
                            }
                        }
                    }
                    
                    Collections.sort(notifications, Notification2.comparator);
                    preferencesEditor.putInt("unread_sys_notification_count", unreadCount);
                    preferencesEditor.commit();
                    ArrayList<Identifiable> identityList = new ArrayList<Identifiable>();
                    
                    for (int i = 0; i < notifications.size(); i++) {
                        identityList.add((Identifiable) notifications.get(i));
                    }
                    
                    return new PageResult(identityList, paging);
                }
                
                if (handler != null) {
                    handler.sendEmptyMessage(0);
                }
                
            } catch (NetworkException e) {
                
                if (handler != null) {
                    handler.sendEmptyMessage(0);
                }
            }
            
            return null;
        }
    }
    
    // friendship requests and friend recommendations share this list
    
    private final class RequestsAdapter
    extends ArrayAdapter<Identifiable>
    {
        /**
         * null gives −1, a SocialActor gives 1, and any other item (a Comment request) gives 0.
         */
        @Override
        public final int getItemViewType(int position)
        {
            Identifiable item = getItem(position);
            // SocialActor is tested first because recommendation rows are also Comment values.
            return item == null ? -1 : item instanceof SocialActor ? 1 : 0;
        }
        
        /**
         * Reports three view types for the list's view recycling.
         */
        @Override
        public final int getViewTypeCount()
        {
            // The count covers the types 0 and 1 that getItemViewType returns for rows.
            return 3;
        }
        
        /**
         * Resource id 0, since getView inflates one of its two layouts itself.
         */
        public RequestsAdapter(Context context, List<Identifiable> items)
        {
            super(context, 0, items);
        }
        
        /**
         * Draws a recommendation or a request row with its own layout, rebinding every field,
         * since views are recycled.
         */
        @Override
        public final View getView(int position, View cv, ViewGroup parent)
        {
            Identifiable item = getItem(position);
            
            // Checked before the Comment branch because SocialActor rows would also match Comment.
            if (item instanceof SocialActor) {
                
                // Inflates the recommendation layout when there is no view to reuse.
                if (cv == null || getItemViewType(position) != 1) {
                    cv = getLayoutInflater().inflate(R.layout.external_friend_join_notification_list_item, null);
                }
                
                SocialActor recommendation = (SocialActor) item;
                ((AvatarView) cv.findViewById(R.id.external_friend_join_notification_list_item_avatar))
                        .setPicItem(imageLoader, imageCache, recommendation);
                ((TextView) cv.findViewById(R.id.external_friend_join_notification_list_item_name)).setText(recommendation.name);
                ((TextView) cv.findViewById(R.id.external_friend_join_notification_list_item_request_time))
                        .setText(ImageUtils.formatRelativeDateTime(getContext(), recommendation.createdAt, System.currentTimeMillis()));
                
                TextView sourceText = (TextView) cv.findViewById(R.id.external_friend_join_notification_list_item_message);
                
                // The source line depends on the recommendation type: mobile_contact names the
                // contact source, tencent and sina show fixed strings, and any other type hides
                // the line.
                if ("mobile_contact".equals(recommendation.type)) {
                    sourceText.setText(getString(R.string.contact_friend_join_imagetalk_template, recommendation.sourceName));
                    sourceText.setVisibility(View.VISIBLE);
                } else if ("tencent".equals(recommendation.type)) {
                    sourceText.setText(R.string.external_friend_join_qq_weibo_source);
                    sourceText.setVisibility(View.VISIBLE);
                } else if ("sina".equals(recommendation.type)) {
                    sourceText.setText(R.string.external_friend_join_sina_weibo_source);
                    sourceText.setVisibility(View.VISIBLE);
                } else {
                    sourceText.setVisibility(View.GONE);
                }
                
                TextView addFriend = (TextView) cv.findViewById(R.id.external_friend_join_notification_list_item_add_friend);
                // The add and ignore buttons carry the recommendation as their tag; onClick reads
                // it back.
                addFriend.setTag(recommendation);
                cv.findViewById(R.id.external_friend_join_notification_list_item_ignore).setTag(recommendation);
                
                // Relationship 1 shows waiting_makesure and 2 shows friendship_followed, both on
                // the pressed background with clicks disabled; null or 0 shows the active request
                // button.
                if (recommendation.relationship != null && recommendation.relationship.intValue() != 0) {
                    
                    if (recommendation.relationship.intValue() == 1) {
                        addFriend.setText(R.string.waiting_makesure);
                        addFriend.setBackgroundResource(R.drawable.btn_right_pressed);
                        addFriend.setClickable(false);
                    } else if (recommendation.relationship.intValue() == 2) {
                        addFriend.setText(R.string.friendship_followed);
                        addFriend.setBackgroundResource(R.drawable.btn_right_pressed);
                        addFriend.setClickable(false);
                    }
                    
                } else {
                    addFriend.setText(R.string.request_to_be_friends);
                    addFriend.setBackgroundResource(R.drawable.btn_right_drawable);
                    addFriend.setClickable(true);
                }
                
            } else if (item instanceof Comment) {
                
                // Inflates the request layout when there is no view to reuse.
                if (cv == null || getItemViewType(position) != 0) {
                    cv = getLayoutInflater().inflate(R.layout.requests_list_item, null);
                }
                
                // A plain request row, not a recommendation.
                Comment request = (Comment) item;
                
                // user avatar
                
                ((AvatarView) cv.findViewById(R.id.requests_list_item_avatar)).setPicItem(imageLoader, imageCache, request);
                
                // user name
                
                ((TextView) cv.findViewById(R.id.requests_list_item_name)).setText(request.name);
                
                // timestamp
                
                ((TextView) cv.findViewById(R.id.requests_list_item_request_time))
                        .setText(ImageUtils.formatRelativeDateTime(getContext(), request.createdAt, System.currentTimeMillis()));
                
                // Holds the accept and ignore buttons.
                View operateLayout = cv.findViewById(R.id.requests_list_item_operate_layout);
                View agree = cv.findViewById(R.id.requests_item_agree);
                
                // Accepted (flagged) requests hide the accept and ignore buttons.
                if (request.flagged) {
                    operateLayout.setVisibility(View.GONE);
                } else {
                    operateLayout.setVisibility(View.VISIBLE);
                }
                
                // Tags and listeners are set on every bind because recycled views move between
                // rows.
                agree.setTag(request);
                agree.setOnClickListener(NotificationActivity.this);
                View ignore = cv.findViewById(R.id.requests_item_ignore);
                ignore.setTag(request);
                ignore.setOnClickListener(NotificationActivity.this);
                
                // request message
                
                TextView messageText = (TextView) cv.findViewById(R.id.requests_list_item_message);
                
                // An empty or null request message hides the line.
                if (TextUtils.isEmpty(request.message)) {
                    messageText.setVisibility(View.GONE);
                } else {
                    messageText.setText(request.message);
                    messageText.setVisibility(View.VISIBLE);
                }
            }
            
            return cv;
        }
    }
    
    /**
     * Loading state for the friendship tab: only the loading layout stays visible.
     */
    private final class ShowFriendshipLoadingRunnable
    implements Runnable
    {
        @Override
        public final void run()
        {
            friendshipLoadingLayout.setVisibility(View.VISIBLE);
            friendshipErrorHint.setVisibility(View.GONE);
            friendshipEmptyHint.setVisibility(View.GONE);
            friendshipList.setVisibility(View.GONE);
        }
    }
    
    /**
     * Loading state for the notification tab, posted at the start of a full load.
     */
    private final class ShowNotificationLoadingRunnable
    implements Runnable
    {
        @Override
        public final void run()
        {
            notificationLoadingLayout.setVisibility(View.VISIBLE);
            notificationErrorHint.setVisibility(View.GONE);
            notificationList.setVisibility(View.GONE);
            notificationEmptyHint.setVisibility(View.GONE);
        }
    }
    
    /**
     * Loading state for the system tab, posted at the start of a full load.
     */
    private final class ShowSysNotificationLoadingRunnable
    implements Runnable
    {
        @Override
        public final void run()
        {
            sysNotificationLoadingLayout.setVisibility(View.VISIBLE);
            sysNotificationErrorHint.setVisibility(View.GONE);
            sysNotificationList.setVisibility(View.GONE);
            sysNotificationEmptyHint.setVisibility(View.GONE);
        }
    }
    
    /**
     * List adapter for system notifications.
     */
    private final class SysNotificationAdapter
    extends ArrayAdapter<Identifiable>
    {
        /**
         * Resource id 0, since getView inflates sys_notification_list_item itself.
         */
        public SysNotificationAdapter(Context context, List<Identifiable> items)
        {
            super(context, 0, items);
        }
        
        @Override
        public final View getView(int position, View cv, ViewGroup parent)
        {
            // Recycled rows are reused as they are.
            if (cv == null) {
                cv = getLayoutInflater().inflate(R.layout.sys_notification_list_item, null);
            }
            
            Notification3 notification = (Notification3) getItem(position);
            View readIndicator = cv.findViewById(R.id.sys_notification_list_item_read_indicator);
            
            // Unread rows show the dot; read rows hide it but keep its space.
            if (!notification.read) {
                readIndicator.setVisibility(View.VISIBLE);
            } else {
                readIndicator.setVisibility(View.INVISIBLE);
            }
            
            TextView notificationContent = (TextView) cv.findViewById(R.id.sys_notification_list_item_notification);
            TextView timeCreatedText = (TextView) cv.findViewById(R.id.sys_notification_list_item_time);
            timeCreatedText.setText(ImageUtils.formatRelativeDateTime(getContext(), notification.createdAt, System.currentTimeMillis()));
            
            // The system row text is the notification's message.
            if (notification != null) {
                
                // Only the text and photo types set the text; other types keep the recycled row's
                // text.
                if ("text".equals(notification.type)) {
                    notificationContent.setText(notification.message);
                } else if ("photo".equals(notification.type)) {
                    notificationContent.setText(notification.message);
                }
            }
            
            return cv;
        }
    }
    
    /**
     * Error state for the system tab: only the error hint stays visible.
     */
    private final class ShowSysNotificationErrorRunnable
    implements Runnable
    {
        @Override
        public final void run()
        {
            sysNotificationList.setVisibility(View.GONE);
            sysNotificationEmptyHint.setVisibility(View.GONE);
            sysNotificationLoadingLayout.setVisibility(View.GONE);
            sysNotificationErrorHint.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Tab kind requested by the intent; onNewIntent maps the values to tab indices 0, 1 and 2 in
     * declaration order.
     */
    private enum NotificationViewType
    {
        ViewNotification,
        ViewSysNotification,
        ViewFriendshipRequest
    }
}
