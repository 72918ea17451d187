/*
 * Shows one wake-up or sleep event with its threaded comments, and lets the user post a top-level
 * comment or a reply. The event arrives through intent extras in one of two ways. A Timeline is
 * bound at once and then refreshed quietly. A user plus an event ID is fetched by LoadRunnable on
 * a worker thread. Worker threads reach the views only by posting Runnables or numbered messages
 * to handler. A posted comment appears at once under a local UUID (1000), then takes the server id
 * (2000) or gives way to a failure toast (3000 or 0). The comment editor is a second full-screen
 * view laid over the main one and toggled with slide animations.
 */
package com.dordador.imagetalk;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dordador.imagetalk.model.Comment2;
import com.dordador.imagetalk.model.CommentThread;
import com.dordador.imagetalk.model.Item2;
import com.dordador.imagetalk.model.Location2;
import com.dordador.imagetalk.model.LocationWeather;
import com.dordador.imagetalk.model.Region;
import com.dordador.imagetalk.model.Timeline;
import com.dordador.imagetalk.model.UserBrief;
import com.dordador.imagetalk.model.UserItemPair;
import com.dordador.imagetalk.model.Weather;
import com.dordador.imagetalk.view.AvatarView;
import com.dordador.util.ActivityLauncher;
import com.dordador.util.ImageLoader;
import com.dordador.util.ImageUtils;
import com.dordador.util.NetUtils;
import com.dordador.util.PicLoader;
import com.dordador.util.ToastUtils;
import com.dordador.util.UrlBuilder;
import com.dordador.util.UserPrefs;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity listens to both hideAnim and showAnim, and onAnimationEnd tells them apart by
 * identity.
 */
public class WakeupSleepViewerActivity extends NetworkBaseActivity implements Animation.AnimationListener {
    /**
     * One shared params object makes both views added with addContentView fill the whole window.
     */
    private static final FrameLayout.LayoutParams fullScreenParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    private Timeline feed;
    private ListView listView;
    private CommentAdapter adapter;
    private PicLoader picLoader;
    private ImageLoader imageLoader;
    private View mainView;
    private View commentsView;
    private EditText commentEdit;
    TextView wordsCountText;
    private TextView firstReplyToText;
    private TextView replyToText;
    private TextView commentTitle;
    /**
     * Author and event pair that the page shows. It stays null until it comes from the Timeline
     * extra or from LoadRunnable. bindData treats null as a read error, and postComment does
     * nothing without it.
     */
    private UserItemPair feedItem;
    /**
     * Event id used to build the comment-list URL. It comes from the intent, or falls back to the
     * item's name when a feed was passed.
     */
    private String wakeupId;
    private UserBrief user;
    private AvatarView avatarView;
    private TextView contentText;
    private TextView timeText;
    private View loadingLayout;
    View networkErrLayout;
    private View refreshButton;
    private TextView weatherText;
    /**
     * First comment of the thread being answered, or null for a top-level comment. The posting
     * worker reads it when it builds the request.
     */
    Comment2 replyTo;
    /**
     * Guards against a second post while one is in flight. postComment sets it, and the worker's
     * finally block clears it whatever the outcome.
     */
    volatile Boolean sending = false;
    /**
     * Maps the local UUID of each comment posted in this screen to its object, so message 2000 can
     * swap in the server id.
     */
    private HashMap<String, Comment2> commentMap = new HashMap<String, Comment2>();
    private Animation hideAnim;
    private Animation showAnim;
    /**
     * True between onAnimationStart and onAnimationEnd. While it is true, setCommentPanelVisible
     * ignores requests so the two slides never overlap.
     */
    private boolean animating = false;
    private boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A Timeline extra means the event and its embedded comments are already known.
        feed = getIntent().getParcelableExtra("feed_info");
        if (feed != null) {
            feedItem = new UserItemPair(feed.author, feed.post);
        }
        wakeupId = getIntent().getStringExtra("wakeup_sleep_info_ID");
        user = getIntent().getParcelableExtra("user_info");
        // When no explicit ID was passed, the post's name serves as the event id for the comment
        // URL.
        if (feedItem != null && TextUtils.isEmpty(wakeupId)) {
            wakeupId = feedItem.item.name;
        }
        picLoader = new PicLoader(this);
        imageLoader = new ImageLoader();
        hideAnim = AnimationUtils.loadAnimation(this, R.anim.slide_down_out);
        showAnim = AnimationUtils.loadAnimation(this, R.anim.slide_up_in);
        hideAnim.setAnimationListener(this);
        showAnim.setAnimationListener(this);
        // Both layouts are added to the window, and commentsView is added second so it sits on
        // top. It starts out GONE.
        mainView = getLayoutInflater().inflate(R.layout.wakeup_sleep_viewer, null);
        addContentView(mainView, fullScreenParams);
        commentsView = getLayoutInflater().inflate(R.layout.photo_details_viewer_comments_layout, null);
        addContentView(commentsView, fullScreenParams);
        commentsView.setVisibility(View.GONE);
        commentEdit = (EditText) findViewById(R.id.photo_details_viewer_comments_content);
        wordsCountText = (TextView) findViewById(R.id.photo_details_viewer_comments_content_words_count);
        listView = (ListView) findViewById(R.id.wakeup_sleep_viewer_list);
        View headerView = getLayoutInflater().inflate(R.layout.wakeup_sleep_viewer_header, null);
        listView.addHeaderView(headerView, null, false);
        avatarView = (AvatarView) findViewById(R.id.wakeup_sleep_viewer_header_avatar);
        contentText = (TextView) findViewById(R.id.wakeup_sleep_viewer_header_content);
        timeText = (TextView) findViewById(R.id.wakeup_sleep_viewer_header_time);
        loadingLayout = findViewById(R.id.wakeup_sleep_viewer_loading_layout);
        loadingLayout.setVisibility(View.GONE);
        firstReplyToText = (TextView) findViewById(R.id.photo_details_viewer_comments_first_reply_to_text);
        replyToText = (TextView) findViewById(R.id.photo_details_viewer_comments_reply_to_text);
        commentTitle = (TextView) findViewById(R.id.photo_details_viewer_comment_title);
        weatherText = (TextView) findViewById(R.id.wakeup_sleep_viewer_header_weather);
        networkErrLayout = findViewById(R.id.wakeup_sleep_viewer_network_err_hint);
        networkErrLayout.setVisibility(View.GONE);
        refreshButton = networkErrLayout.findViewById(R.id.network_error_hint_refresh);
        // Shows how many of the 140 allowed characters remain. For example, 150 typed characters
        // show -10 in the error color. It counts the raw text, before the trimming done on submit.
        commentEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int rest = 140 - s.toString().length();
                wordsCountText.setText(String.valueOf(rest));
                if (rest < 0) {
                    wordsCountText.setTextColor(getResources().getColor(R.color.words_rest_length_err_color));
                } else {
                    wordsCountText.setTextColor(getResources().getColor(R.color.words_rest_length_color));
                }
            }

        });
        // setText fires onTextChanged, so the counter starts at 140 before the user types.
        commentEdit.setText("");
        // Retry after a failed load. hasData is false, so the loading overlay is shown again.
        refreshButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                networkErrLayout.setVisibility(View.GONE);
                loadData(false);
            }
        });
        // With a Timeline the page binds its embedded comments right away. It then reloads with
        // hasData true, so no loading overlay appears and a failed refresh keeps the current
        // content.
        if (feed != null) {
            ArrayList<CommentThread> comments = null;
            if (feed.comments != null) {
                comments = ImageUtils.buildFriendTree(feed.comments.comments);
            } else {
                comments = new ArrayList<CommentThread>();
            }
            bindData(feedItem, comments);
            loadData(true);
        } else {
            loadData(false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The avatar loaders run only while the activity is started and are stopped in onStop.
        picLoader.start();
        imageLoader.start();
    }

    @Override
    protected void onStop() {
        picLoader.stop();
        imageLoader.stop();
        super.onStop();
    }

    /**
     * Runs on the thread that builds the activity and turns worker results into UI changes, keyed
     * by msg.what.
     */
    final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Network failure, sent both by the posting worker and by LoadRunnable.
            case 0:
                ToastUtils.showShort(WakeupSleepViewerActivity.this,
                        getString(R.string.network_connection_occured_error));
                break;
            case 3000:
                ToastUtils.showShort(WakeupSleepViewerActivity.this, getString(R.string.comment_post_failed));
                break;

            // The optimistic comment is posted before the network call. A top-level comment
            // becomes a new thread at position 0. A reply is added to the thread whose first
            // comment id equals replyTo, and then that thread is re-sorted. If no thread matches,
            // the reply is not shown, though it stays in commentMap.
            case 1000: {
                Comment2 comment = (Comment2) msg.obj;
                commentMap.put(comment.id, comment);
                if (TextUtils.isEmpty(comment.replyTo)) {
                    adapter.insert(new CommentThread(comment), 0);
                } else {
                    if (adapter != null) {
                        for (int i = 0; i < adapter.getCount(); i++) {
                            CommentThread thread = adapter.getItem(i);
                            if (thread != null && thread.first.id.equals(comment.replyTo)) {
                                thread.addComment(comment);
                                thread.sortComments();
                                break;
                            }
                        }
                    }
                }
                adapter.notifyDataSetChanged();
                // Scrolls to the first row after the header, where new top-level threads land.
                // Clearing the editor also resets the counter to 140.
                listView.setSelectionFromTop(listView.getHeaderViewsCount(), 0);
                commentEdit.setText("");
                break;
            }
            case 2000: {
                PendingComment ret = (PendingComment) msg.obj;
                // The map holds the same object that was inserted into the adapter, so changing
                // its id updates the list entry. Later replies to it then send the server id.
                Comment2 c = commentMap.get(ret.localId);
                if (c != null) {
                    c.id = ret.serverId;
                }
                ToastUtils.showLong(WakeupSleepViewerActivity.this, getString(R.string.comment_post_succeed));
                break;
            }
            // Sent by bindData when no event could be built. The screen cannot show anything, so
            // it closes.
            case 4000:
                ToastUtils.showShort(WakeupSleepViewerActivity.this, getString(R.string.read_data_error));
                finish();
                break;
            }
        }

    };

    /**
     * Dispatches clicks by view id. Views carry their payload in their tag.
     */
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.photo_details_comment_item_reply:
            // The reply button's tag is the CommentThread of its row.
            setReplyTarget((CommentThread) view.getTag());
            break;
        case R.id.photo_details_viewer_comments_done: {
            // Validation runs on the trimmed text with newlines removed. A draft the counter shows
            // as over the limit because of spaces or newlines can therefore still pass the 140
            // check.
            String words = commentEdit.getText().toString().trim();
            words = ImageUtils.removeNewlines(words);
            boolean success = true;
            if (TextUtils.isEmpty(words)) {
                commentEdit.setError(getString(R.string.comments_cannot_be_empty));
                ToastUtils.showShort(this, getString(R.string.comments_cannot_be_empty));
                success = false;
            } else if (words.length() > 140) {
                commentEdit.setError(getString(R.string.comments_words_too_long));
                ToastUtils.showShort(this, getString(R.string.comments_words_too_long));
                success = false;
            }
            // Without a bound event there is nothing to comment on, so a valid draft is simply
            // kept.
            if (success && feedItem != null) {
                postComment(feedItem, words);
            }
        }

            break;
        case R.id.wakeup_sleep_viewer_header_comments:
            // The header's comments button starts a top-level comment by clearing the reply
            // target.
            setReplyTarget(null);
            break;
        case R.id.wakeup_sleep_viewer_header_avatar:
            // bindData tags the avatar with the author, so an untagged avatar does nothing.
            UserBrief avatarUser = (UserBrief) view.getTag();
            if (avatarUser != null) {
                ActivityLauncher.openUserProfile(this, avatarUser);
            }
            return;
        }
    }

    private final void postComment(final UserItemPair wakeupItem, final String words) {
        if (wakeupItem == null) {
            return;
        }
        // The panel is hidden before the sending check, so a tap during an active send still
        // closes the editor, but the text is not posted.
        setCommentPanelVisible(false);
        synchronized (sending) {
            if (sending) {
                return;
            }
            // Set on the UI thread before the worker starts, so a second tap is dropped.
            sending = true;
        }
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Comments are posted to a path made of the item's name followed by comments.
                String postCommentUrl = new UrlBuilder().append(wakeupItem.item.name).append("comments")
                        .toString();
                ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                // Coordinates are sent only when a location has been saved.
                Location location = UserPrefs.getSavedLocation(WakeupSleepViewerActivity.this);
                if (location != null) {
                    params.add(new BasicNameValuePair("long", Double.toString(location
                            .getLongitude())));
                    params.add(new BasicNameValuePair("lat", Double.toString(location
                            .getLatitude())));
                }
                if (replyTo != null) {
                    params.add(new BasicNameValuePair("reply_to", replyTo.id));
                }
                params.add(new BasicNameValuePair("content", words));
                // The local UUID identifies the optimistic copy until the server answers.
                final String localId = ImageUtils.newUuid();
                final String userId = UserPrefs.getUserId(WakeupSleepViewerActivity.this);
                final String userName = UserPrefs.getUserName(WakeupSleepViewerActivity.this);
                final String replyToId = replyTo == null ? null : replyTo.id;
                // show the comment locally under a temporary id until the server returns the real one
                final Comment2 c = new Comment2(localId, userId, userName, words, replyToId, System.currentTimeMillis()
                        / 1000, 0);
                Message m = Message.obtain(handler, 1000);
                m.obj = c;
                handler.sendMessage(m);
                try {
                    // A response with an id leads to message 2000. Any other response, including
                    // null, leads to 3000, and a NetworkException leads to 0. The optimistic
                    // comment stays in the list in every case.
                    JSONObject json = NetUtils.postJson(WakeupSleepViewerActivity.this, postCommentUrl, ImageUtils
                            .getOauthToken(WakeupSleepViewerActivity.this), params);
                    if (json != null && json.has("id")) {
                        String id = json.optString("id");
                        m = Message.obtain(handler, 2000);
                        m.obj = new PendingComment(localId, id);
                        handler.sendMessage(m);
                    } else {
                        handler.sendEmptyMessage(3000);
                    }
                } catch (NetUtils.NetworkException e) {
                    handler.sendEmptyMessage(0);
                } finally {
                    sending = false;
                }
            }
        }).start();

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // On showAnim end the main view is hidden under the editor, the soft keyboard is forced
        // open and the editor takes focus. On hideAnim end the editor is removed from layout.
        animating = false;
        if (animation == showAnim) {
            mainView.setVisibility(View.GONE);
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
            commentEdit.requestFocus();
        } else if (animation == hideAnim) {
            commentsView.setVisibility(View.GONE);
        }

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {
        animating = true;
    }

    /**
     * Opening makes the editor visible before its slide-in and titles it by whether replyTo is
     * set. Closing hides the keyboard and makes mainView visible first, so it is already there
     * when the editor slides away.
     */
    private void setCommentPanelVisible(boolean visible) {
        if (animating) {
            return;
        }
        if (visible) {
            commentsView.setVisibility(View.VISIBLE);
            commentEdit.setFocusable(true);
            commentsView.startAnimation(showAnim);
            if (replyTo != null) {
                commentTitle.setText(R.string.comment_reply);
            } else {
                commentTitle.setText(R.string.new_comment);
            }
        } else {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(commentEdit.getWindowToken(), 0);
            mainView.setVisibility(View.VISIBLE);
            commentsView.startAnimation(hideAnim);

        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the open comment editor instead of leaving the screen.
        if (commentsView.getVisibility() == View.VISIBLE) {
            setCommentPanelVisible(false);
            return;
        }
        super.onBackPressed();
    }

    /**
     * Null clears the reply preview. Otherwise the panel shows the thread's first comment, then
     * the last comment below it. For a thread of three comments the second line reads "... ..."
     * followed by the last comment. The editor then opens in either case.
     */
    private void setReplyTarget(CommentThread t) {
        if (t == null) {
            replyTo = null;
            firstReplyToText.setVisibility(View.GONE);
            replyToText.setVisibility(View.GONE);
        } else {
            StringBuffer sb = new StringBuffer();
            replyTo = t.first;
            String text = replyTo.authorName + " " + getString(R.string.colon) + " "
                    + replyTo.content;
            text = ImageUtils.removeNewlines(text);
            text = text.trim();
            firstReplyToText.setText(text);
            firstReplyToText.setVisibility(View.VISIBLE);
            if (t.getCount() > 1) {
                sb.append("... ...");
                sb.append("\n");
            }
            Comment2 c = t.getLastComment();
            if (c != null) {
                sb.append(ImageUtils.removeNewlines(c.authorName + " " + getString(R.string.colon)
                        + " " + c.content).trim());
                replyToText.setText(sb.toString());
                replyToText.setVisibility(View.VISIBLE);
            } else {
                replyToText.setVisibility(View.GONE);
            }
        }
        setCommentPanelVisible(true);
    }

    /**
     * Each call starts a new worker thread. hasData tells it whether content is already on screen.
     */
    private void loadData(boolean hasData) {
        new Thread(new LoadRunnable(hasData)).start();
    }

    /**
     * Loads the event if needed and then its comments off the main thread, and hands the result to
     * bindData through handler.
     */
    private final class LoadRunnable implements Runnable {
        private boolean hasData = false;

        public LoadRunnable(boolean hasData) {
            this.hasData = hasData;
        }

        public void run() {
            try {
                ArrayList<Comment2> comments = new ArrayList<Comment2>();
                loading = true;
                WakeupSleepViewerActivity context = WakeupSleepViewerActivity.this;
                String oauthToken = ImageUtils.getOauthToken(context);
                // The loading overlay replaces the list only when nothing has been shown yet.
                if (handler != null && !hasData) {
                    handler.post(new ShowLoadingRunnable());
                }
                // Only the user-plus-ID entry path needs the event itself. When a Timeline was
                // passed, feedItem is already set and only the comments are fetched.
                if (feedItem == null && user != null && !TextUtils.isEmpty(wakeupId)) {
                    String url = new UrlBuilder().append("users").append(user.id).append("events")
                            .append(wakeupId).toString();
                    JSONObject object = NetUtils.getJson(context, url, oauthToken);
                    // The event could not be read, so the error view replaces the list. The
                    // finally block still posts HideLoadingRunnable.
                    if (object == null) {
                        loading = false;
                        handler.post(new ShowErrorRunnable());
                        return;
                    } else {
                        String type = object.optString("type");
                        UserBrief feedUser = UserBrief.fromJson(object.optJSONObject("author"));
                        String itemId = object.optString("id");
                        JSONObject extra = object.optJSONObject("extra");
                        long createdAt = object.optLong("created_at");
                        Region location = null;
                        Weather weather = null;
                        Item2 item = null;
                        // Location and weather are optional and come from the extra object.
                        if (extra != null) {
                            location = Region.fromJson(extra.optJSONObject("location"));
                            weather = Weather.fromJson(extra.optJSONObject("weather"));
                        }
                        // Any type other than "sleep" or "wake" leaves item null. feedItem then
                        // stays null, so bindData reports the read error.
                        if ("sleep".equals(type)) {
                            item = new Location2(itemId, null, createdAt, location);
                        } else if ("wake".equals(type)) {
                            item = new LocationWeather(itemId, null, createdAt, weather, location);
                        }
                        if (item != null) {
                            feedItem = new UserItemPair(feedUser, item);
                        }
                    }
                }
                // A null response or a missing data array gives an empty list. The event is still
                // bound with no comments.
                String commentListUrl = new UrlBuilder().append(wakeupId).append("comments").toString();
                JSONObject json = NetUtils.getJson(context, commentListUrl, oauthToken);
                if (json != null) {
                    JSONArray commentArray = json.optJSONArray("data");
                    if (commentArray != null && commentArray.length() > 0) {
                        for (int i = 0; i < commentArray.length(); i++) {
                            Comment2 c = Comment2.fromJson(commentArray.optJSONObject(i));
                            if (c != null) {
                                comments.add(c);
                            }
                        }
                    }
                }
                loading = false;
                // The thread tree is built here on the worker, and only the binding runs on the
                // main thread.
                handler.post(new BindRunnable(feedItem, ImageUtils.buildFriendTree(comments)));
            } catch (NetUtils.NetworkException e) {
                loading = false;
                if (handler != null) {
                    // A network failure shows a toast. Without bound data the error view is shown
                    // too. The finally block then hides the loading overlay and leaves whatever
                    // list was bound before.
                    handler.sendEmptyMessage(0);
                    if (!hasData) {
                        handler.post(new ShowErrorRunnable());
                    }
                }
            } finally {
                // Runs on every path, success or failure, so the loading overlay never stays up
                // after a load ends.
                loading = false;
                if (handler != null) {
                    handler.post(new HideLoadingRunnable());
                }
            }

        }
    }

    /**
     * Pairs the local UUID with the server id for message 2000.
     */
    private final class PendingComment {
        public String localId;
        public String serverId;

        public PendingComment(String localId, String serverId) {
            super();
            this.localId = localId;
            this.serverId = serverId;
        }

    }

    /**
     * Carries the load result to the main thread. It holds its own feedItem, captured when it was
     * created.
     */
    private final class BindRunnable implements Runnable {
        private UserItemPair feedItem;
        private ArrayList<CommentThread> comments;

        public BindRunnable(UserItemPair feedItem, ArrayList<CommentThread> comments) {
            this.feedItem = feedItem;
            this.comments = comments;

        }

        @Override
        public void run() {
            bindData(feedItem, comments);
        }
    }

    /**
     * Fills the header and comment list. A null pair triggers message 4000 and closes the screen.
     * A null comment list keeps the current adapter.
     */
    private void bindData(UserItemPair feedItem, ArrayList<CommentThread> comments) {
        if (feedItem == null) {
            handler.sendEmptyMessage(4000);
            return;
        }
        loadingLayout.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        if (comments != null) {
            adapter = new CommentAdapter(this, comments);
            listView.setAdapter(adapter);
        }
        Item2 item = feedItem.item;
        // createdAt is in seconds, while the date formatter takes milliseconds.
        timeText.setText(ImageUtils.formatFullDate(this, item.createdAt * 1000L));
        SpannableStringBuilder sb = new SpannableStringBuilder();
        // The avatar is set and tagged, and the name put first, only when the author has a name.
        if (feedItem.user != null && !TextUtils.isEmpty(feedItem.user.name)) {
            avatarView.setPicItem(picLoader, imageLoader, feedItem.user);
            avatarView.setTag(feedItem.user);
            sb.append(feedItem.user.name);
        }
        // For sleep, startIndex is taken after the "asleep" text, so only the space and suffix are
        // greyed.
        if (item instanceof Location2) {
            sb.append(getString(R.string.someone_has_asleep));
            int startIndex = sb.length();
            sb.append(" ").append(getString(R.string.sleep_words_suffix));
            int endIndex = sb.length();
            sb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_color_grey)), startIndex, endIndex,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (item instanceof LocationWeather) {
            // For wake, the weather line appears only when both weather and location are present.
            LocationWeather wakeItem = (LocationWeather) item;
            sb.append(getString(R.string.someone_has_wakeup));
            Weather w = wakeItem.weather;
            Region l = wakeItem.location;
            if (w != null && l != null) {
                weatherText.setText(ImageUtils.buildWeatherDescription(this, item.createdAt * 1000L, w, l));
                weatherText.setVisibility(View.VISIBLE);
            } else {
                weatherText.setVisibility(View.GONE);
            }
        }
        // SPANNABLE keeps the grey span, and LinkMovementMethod makes any clickable spans in the
        // text respond to taps.
        contentText.setText(sb, TextView.BufferType.SPANNABLE);
        contentText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Used only for a first load, so the overlay takes the list's place.
     */
    private final class ShowLoadingRunnable implements Runnable {
        @Override
        public void run() {
            loadingLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }

    }

    private final class HideLoadingRunnable implements Runnable {
        @Override
        public void run() {
            loadingLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Shows the retry layout in place of both the list and the loading overlay.
     */
    private final class ShowErrorRunnable implements Runnable {
        @Override
        public void run() {
            listView.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
            networkErrLayout.setVisibility(View.VISIBLE);
        }

    }
}
