/*
 * Shows one check-in with its author, text, place, distance, weather, mentions and a threaded
 * comment list, and lets the user comment, reply, delete or report it. onCreate builds a first
 * Post4 from the intent's Timeline, draws it with showCheckin, then calls loadCheckin to fetch the
 * post and its comments on a worker thread. The worker hands results back as Runnables posted to
 * the shared handler, and these call showCheckin again on the UI thread. Posting a comment also
 * runs on a worker: message 1000 inserts a local copy keyed by a client UUID, then 2000 swaps in
 * the server id, or 7000 and 0 report failure. The comment editor is a second content view that
 * slides over the main view, and toggleCommentPanel and the animation callbacks leave only one of
 * the two visible once each slide ends.
 */
package com.dordador.imagetalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dordador.imagetalk.model.Comment2;
import com.dordador.imagetalk.model.CommentThread;
import com.dordador.imagetalk.model.LocationPost;
import com.dordador.imagetalk.model.PlaceRef;
import com.dordador.imagetalk.model.Post4;
import com.dordador.imagetalk.model.Timeline;
import com.dordador.imagetalk.model.UserBrief;
import com.dordador.imagetalk.model.VideoEntry;
import com.dordador.imagetalk.view.AvatarView;
import com.dordador.imagetalk.view.TypedLinkSpan;
import com.dordador.util.ActivityLauncher;
import com.dordador.util.DistanceFormatter;
import com.dordador.util.EmojiSpanner;
import com.dordador.util.ImageLoader;
import com.dordador.util.ImageUtils;
import com.dordador.util.NetUtils;
import com.dordador.util.PicLoader;
import com.dordador.util.SpanLinker;
import com.dordador.util.ToastUtils;
import com.dordador.util.UrlBuilder;
import com.dordador.util.UserPrefs;
import com.dordador.widget.LinkMovementHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listens to its own two slide animations, so onAnimationStart and onAnimationEnd drive the swap
 * between the main view and the comment panel.
 */
public class CheckinViewerActivity extends NetworkBaseActivity implements Animation.AnimationListener {
    
    /**
     * Both -1 values are MATCH_PARENT, so each view added with these params fills the screen; the
     * main view and the comment panel share this one instance.
     */
    private static final FrameLayout.LayoutParams MATCH_PARENT_PARAMS = new FrameLayout.LayoutParams(-1, -1);

    /**
     * Passed with imageCache to AvatarView.setPicItem; both loaders are started in onStart and
     * stopped in onStop.
     */
    private PicLoader imageLoader;
    
    private ImageLoader imageCache;
    
    private Animation hideAnimation;
    
    private Animation showAnimation;

    /**
     * True from onAnimationStart until onAnimationEnd; while set, toggleCommentPanel does nothing,
     * so a second tap during a slide is dropped instead of restarting the animation.
     */
    private boolean animating;
    
    /**
     * 如果是回复评论，则以第一条为准
     */
    Comment2 replyTo;
    
    /**
     * Set on the UI thread and cleared in the posting thread's finally block, hence volatile;
     * while true, a new tap on done starts no second request.
     */
    volatile Boolean submitting = false;
    
    private View mainView;
    private View commentsView;
    private EditText commentInput;
    /**
     * Shows 140 minus the current input length and is updated by the TextWatcher set up in
     * onCreate.
     */
    TextView wordsCountText;
    
    private TextView firstReplyToText;
    private TextView replyToText;
    private TextView commentTitle;

    private ListView listView;
    private AvatarView avatar;
    private TextView authorNameText;
    private TextView contentText;
    
    private View emptyHint;
    private View deletedHint;
    private View loadingLayout;
    
    private TextView createdAtText;
    private TextView placeText;
    private TextView placeDetailsText;
    private TextView weatherText;
    private TextView mentionsText;
    
    private CommentAdapter commentAdapter;
    
    /**
     * Set and cleared by LoadCheckinRunnable on its worker thread; loadCheckin and the refresh
     * button skip their work while it is true.
     */
    private boolean loadingCheckin = false;
    
    /**
     * Taken from the post passed in the intent, or from the "checkin_id" extra when that post is
     * missing or has no id; when both are empty no load runs.
     */
    private String checkinId;
    
    /**
     * Replaced by showCheckin whenever a non-null post arrives; message 1000 appends optimistic
     * comments to its comment list.
     */
    private Post4 checkin;
    
    /**
     * Keyed by the client UUID each posted comment gets, so message 2000 can find that same object
     * and give it the server id.
     */
    private HashMap<String, Comment2> commentsById = new HashMap<String, Comment2>();
    
    /**
     * Built on the UI thread as a field of the activity, so handleMessage and every Runnable the
     * workers post here run on the UI thread and may touch views.
     */
    Handler handler = new Handler() {

        @Override
        public final void handleMessage(Message msg) {
            
            final Context context = CheckinViewerActivity.this;
            
            // Codes: 0 is a network failure, 7000 a comment the server did not accept, 1000 a new
            // comment to show at once, and 2000 the server's id for a shown comment.
            switch (msg.what) {
                case 0:
                    ToastUtils.showShort(context, 
                            getString(R.string.network_connection_occured_error));
                    break;
                case 7000:
                    ToastUtils.showShort(context, getString(R.string.comment_post_failed));
                    break;
                
                case 1000:
                    Comment2 comment = (Comment2) msg.obj;
                    // The key is the local UUID, not a server id, which is what case 2000 looks it
                    // up by.
                    commentsById.put(comment.id, comment);
                    
                    // The comment list can be null, for example when the intent's Timeline carried
                    // no comments; the new comment is then only held by the adapter.
                    if (checkin.comments != null) {
                        checkin.comments.add(comment);
                    }
                    
                    // 作为第一条评论
                    if (TextUtils.isEmpty(comment.replyTo)) {
                        // A top-level comment becomes a new thread of its own at position 0, the
                        // first row under the header.
                        commentAdapter.insert(new CommentThread(comment), 0);
                    } 
                    // 作为回复
                    else {
                        if (commentAdapter != null) {
                            // Linear scan for the thread whose first comment has the id the reply
                            // points to; replyTo is always taken from a thread's first comment, so
                            // only roots are compared. With no match the reply is not shown in the
                            // list.
                            int count = commentAdapter.getCount();
                            for (int i = 0; i < count; i ++) {
                                CommentThread item = commentAdapter.getItem(i);
                                if (item != null && item.first.id.equals(comment.replyTo)) {
                                    item.addComment(comment);
                                    item.sortComments();
                                    break;
                                }
                            }
                        }
                    }
                    
                    commentAdapter.notifyDataSetChanged();
                    // Skips past the header rows, so the list shows the first comment row, where a
                    // new top-level comment was inserted.
                    listView.setSelectionFromTop(listView.getHeaderViewsCount(), 0);
                    
                    // Cleared once the comment is shown, before the server answers, so the text
                    // stays cleared whatever case 7000 or 0 later reports.
                    commentInput.setText("");
                    break;
                    
                case 2000:
                    
                    CommentResult result = (CommentResult) msg.obj;
                    
                    Comment2 toUpdate = commentsById.get(result.localId);
                    
                    if (toUpdate != null) {
                        // Updating the shared object in place means a later reply to this comment
                        // sends the server id as reply_to, not the UUID.
                        toUpdate.id = result.serverId;
                    }
                    
                    ToastUtils.showLong(context, 
                            getString(R.string.comment_post_succeed));
                    break;
                
                default:
                    break;
            }
        }
        
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Only LocationPost and VideoEntry posts are turned into a Post4; any other type, or no
        // "feed_info" extra, leaves post null.
        Timeline timeline = getIntent().getParcelableExtra("feed_info");
        Post4 post = null;
        if (timeline != null && timeline.post != null) {
            if (timeline.post instanceof LocationPost) {
                LocationPost lp = (LocationPost) timeline.post;
                post = new Post4();
                // A LocationPost stores the check-in id in its name field and the text in
                // description; they are copied into the matching Post4 fields.
                post.id = lp.name;
                post.content = lp.description;
                post.place = lp.place;
                post.createdAt = lp.createdAt;
                
                if (timeline.comments != null) {
                    post.comments = timeline.comments.comments;
                }
                
                post.author = timeline.author;
                post.latitude = lp.latitude;
                post.longitude = lp.longitude;
                
                post.location = lp.location;
                post.weather = lp.weather;
                post.mentions = lp.mentions;
            } else if (timeline.post instanceof VideoEntry) {
                VideoEntry ve = (VideoEntry) timeline.post;
                // The VideoEntry's own Post4 is used directly and gets the Timeline's comments
                // assigned onto it.
                post = ve.meta;
                if (timeline.comments != null) {
                    post.comments = timeline.comments.comments;
                }
            }
        }
        
        this.checkin = post;
        
        if (checkin != null) {
            checkinId = checkin.id;
        }
        
        // Falls back to the plain id extra when there was no usable post, so the activity can open
        // from just an id and rely on loadCheckin.
        if (TextUtils.isEmpty(checkinId)) {
            checkinId = getIntent().getStringExtra("checkin_id");
        }
        
        imageLoader = new PicLoader(this);
        
        imageCache = new ImageLoader();
        
        hideAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_down_out);
        showAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up_in);
        // Both animations report to this activity, and onAnimationEnd tells them apart by
        // identity.
        hideAnimation.setAnimationListener(this);
        showAnimation.setAnimationListener(this);

        mainView = getLayoutInflater().inflate(R.layout.checkin_viewer, null);

        // The main view and the comment panel are stacked as two full-screen content views; the
        // panel is added second, so it lies on top when visible.
        addContentView(mainView, MATCH_PARENT_PARAMS);

        commentsView = getLayoutInflater().inflate(
                R.layout.photo_details_viewer_comments_layout, null);

        addContentView(commentsView, MATCH_PARENT_PARAMS);

        // The panel starts hidden and only appears through toggleCommentPanel.
        commentsView.setVisibility(View.GONE);
        
        commentInput = (EditText) findViewById(
                R.id.photo_details_viewer_comments_content);
        
        wordsCountText = (TextView) findViewById(
                R.id.photo_details_viewer_comments_content_words_count);
        
        listView = (ListView) findViewById(R.id.checkin_viewer_list);
        
        View headerView = getLayoutInflater().inflate(R.layout.checkin_viewer_header, null);
        // Added as a non-selectable header, so the list's positions start after it, which is why
        // case 1000 offsets by getHeaderViewsCount.
        listView.addHeaderView(headerView, null, false);

        avatar = (AvatarView) findViewById(R.id.checkin_viewer_header_avatar);
        authorNameText = (TextView) findViewById(R.id.checkin_viewer_header_author_name);
        contentText = (TextView) findViewById(R.id.checkin_viewer_header_content);
        
        emptyHint = findViewById(R.id.checkin_viewer_list_empty_hint);
        deletedHint = findViewById(R.id.checkin_viewer_deleted_hint);
        
        loadingLayout = findViewById(R.id.checkin_viewer_loading_layout);
        // Hidden until a foreground load posts ShowLoadingRunnable.
        loadingLayout.setVisibility(View.GONE);
        
        firstReplyToText = (TextView) findViewById(
                R.id.photo_details_viewer_comments_first_reply_to_text);
        
        replyToText = (TextView) findViewById(
                R.id.photo_details_viewer_comments_reply_to_text);
        
        commentTitle = (TextView) findViewById(
                R.id.photo_details_viewer_comment_title);
        
        
        createdAtText = (TextView) findViewById(R.id.checkin_viewer_header_status_created_at);
        placeText = (TextView) findViewById(R.id.checkin_viewer_header_place_text);
        placeDetailsText = (TextView) findViewById(R.id.checkin_viewer_header_place_details_text);
        mentionsText = (TextView) findViewById(R.id.checkin_viewer_header_mentions_text);
        weatherText = (TextView) findViewById(R.id.checkin_viewer_header_location_weather_text);
        
        commentInput.addTextChangedListener(new TextWatcher() {

            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {
                // Counts raw characters left out of 140; for example 150 typed characters show -10
                // in the error color. The done button checks the trimmed text with newlines
                // removed, so the two counts can differ.
                int words = 140 - s.toString().length();
                
                wordsCountText.setText(String.valueOf(words));
                
                if (words < 0) {
                    wordsCountText.setTextColor(getResources().getColor(R.color.words_rest_length_err_color));
                } else {
                    wordsCountText.setTextColor(getResources().getColor(R.color.words_rest_length_color));
                }
            }
            
            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
            }
            
            @Override
            public final void afterTextChanged(Editable s) {
            }
        });

        // Setting empty text fires onTextChanged, so the counter shows 140 before the user types.
        commentInput.setText("");
        
        // With no post from the intent, showCheckin(null) shows the empty hint until the load
        // returns.
        showCheckin(checkin);
        
        // When a post is already on screen the reload runs in the background without the loading
        // overlay; otherwise the overlay is shown.
        loadCheckin(checkin != null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        imageLoader.start();
        
        imageCache.start();
    }

    @Override
    protected void onStop() {
        imageLoader.stop();
        imageCache.stop();
        super.onStop();
    }
    
    /**
     * Dispatches taps by view id; the reply, place and avatar cases read what showCheckin or the
     * adapter stored in the view's tag.
     */
    public void onClick(View v) {
        
        final Activity context = this;
        
        switch (v.getId()) {
        case R.id.checkin_viewer_header_comments:
            // A null target clears any reply target, so the panel opens for a top-level comment.
            setReplyTarget(null);
            break;
        case R.id.checkin_viewer_header_more:
            // Dialog 101 is built by onCreateDialog on its first showDialog call.
            showDialog(101);
            break;
        case R.id.photo_details_comment_item_reply:
            // The reply button's tag holds the CommentThread it belongs to.
            setReplyTarget((CommentThread) v.getTag());
            break;
        case R.id.photo_details_viewer_comments_done:
            
            // 1. check comment input
            String content = ImageUtils.removeNewlines(commentInput.getText().toString().trim());
            
            if (TextUtils.isEmpty(content)) {
                commentInput.setError(getString(R.string.comments_cannot_be_empty));
                ToastUtils.showShort(context, getString(R.string.comments_cannot_be_empty));
                return;
            }
            
            // The same 140-character limit the counter uses, applied here to the cleaned text.
            if (content.length() > 140) {
                commentInput.setError(getString(R.string.comments_words_too_long));
                ToastUtils.showShort(context, getString(R.string.comments_words_too_long));
                return;
            }
            
            // 2. dismiss input
            final Post4 post = checkin;
            // With no post loaded, the tap does nothing and the panel stays open.
            if (post != null) {
                if (!TextUtils.isEmpty(content)) {
                    toggleCommentPanel(false);

                    // 3. post comment to server
                    if (!submitting) {
                        submitting = true;
                        final String contentToSubmit = content;
                        // The request runs off the UI thread; every view change goes back through
                        // the handler messages.
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                // Posts to checkins/{post id}/comments.
                                String uri = new UrlBuilder()
                                    .path("checkins")
                                    .path(post.id)
                                    .path("comments")
                                    .toString();
                                
                                ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                                
                                // The last saved location is sent as long and lat only when one
                                // exists.
                                final Location savedLocation = UserPrefs.getSavedLocation(CheckinViewerActivity.this);

                                if (savedLocation != null) {
                                    params.add(new BasicNameValuePair("long", 
                                            Double.toString(savedLocation.getLongitude())));
                                    params.add(new BasicNameValuePair("lat", 
                                            Double.toString(savedLocation.getLatitude())));
                                }
                                
                                // replyTo is read when the thread runs, so it holds the target set
                                // by the most recent setReplyTarget call.
                                if (replyTo != null) {
                                    params.add(new BasicNameValuePair("reply_to", replyTo.id));
                                }
                                
                                params.add(new BasicNameValuePair("content", contentToSubmit));
                                
                                // This UUID is the comment's id until the server answers, and
                                // CommentResult uses it to find the comment again.
                                String commentToSubmitId = ImageUtils.newUuid();
                                
                                String currentUser = UserPrefs.getUserId(CheckinViewerActivity.this);
                                String name = UserPrefs.getUserName(CheckinViewerActivity.this);
                                String replyToId = replyTo == null ? null : replyTo.id;
                                
                                // 时间戳取当前时间五分钟之后
                                long updated = (System.currentTimeMillis() + DateUtils.MINUTE_IN_MILLIS * 5L) / 1000L;
                                Comment2 comment = new Comment2(commentToSubmitId, currentUser, name, contentToSubmit, replyToId, updated, 0);
                                // Sent before the request, so the comment appears at once whether
                                // or not the post later succeeds.
                                Message uiMsg = Message.obtain(handler, 1000);
                                uiMsg.obj = comment;
                                handler.sendMessage(uiMsg);
                                
                                try {
                                    JSONObject resp = NetUtils.postJson(CheckinViewerActivity.this, 
                                            uri, 
                                            ImageUtils.getOauthToken(CheckinViewerActivity.this), 
                                            params);
                                    
                                    // Success only when the response carries an "id"; any other
                                    // reply, including null, is reported as message 7000.
                                    if (resp != null && resp.has("id")) {
                                        String commentId = resp.optString("id");
                                        CommentResult result = new CommentResult(commentToSubmitId, commentId);
                                        uiMsg = Message.obtain(handler, 2000);
                                        uiMsg.obj = result;
                                        handler.sendMessage(uiMsg);
                                    } else {
                                        handler.sendEmptyMessage(7000);
                                    }
                                    
                                } catch (NetUtils.NetworkException e) {
                                    // Network failures show the generic connection error through
                                    // message 0.
                                    handler.sendEmptyMessage(0);
                                } finally {
                                    // Cleared in finally so every outcome, success or failure,
                                    // allows the next post.
                                    submitting = false;
                                }
                                
                            }
                        }).start();;
                    }
                    
                } else {
                    toggleCommentPanel(false);
                }
            }
            
            break;
        case R.id.checkin_viewer_list_empty_hint_refresh:
            // Ignored while a load is running; the refresh is a foreground load, so the loading
            // overlay appears.
            if (!loadingCheckin) {
                ToastUtils.showShort(context, getString(R.string.trying_to_refresh));
                emptyHint.setVisibility(View.GONE);
                loadCheckin(false);
            }
            break;
            
        case R.id.checkin_viewer_header_place_text:
            // showCheckin stores the post's PlaceRef in this tag; a missing tag or empty place id
            // opens nothing.
            PlaceRef pr = (PlaceRef) v.getTag();
            
            if (pr != null && !TextUtils.isEmpty(pr.id)) {
                ActivityLauncher.openPlacePhotos(context, pr.id);
            }
            break;
            
        case R.id.checkin_viewer_header_avatar:
            // showCheckin stores the author's UserBrief in this tag.
            UserBrief ub = (UserBrief) v.getTag();
            if (ub != null) {
                ActivityLauncher.openUserProfile(context, ub);
            }
            
            break;
        default:
            break;
        }
        
    }
    
    /**
     * A null target prepares a top-level comment; otherwise replies go to the thread's first
     * comment. The preview shows that first comment, then a "... ..." line when the thread counts
     * more than one comment, then the last comment, each as name, colon and text. Every call ends
     * by opening the panel.
     */
    private void setReplyTarget(CommentThread replyTarget) {
        if (replyTarget != null) {
            StringBuffer replyToContent = new StringBuffer();
            
            replyTo = replyTarget.first;
            
            String firstStr = ImageUtils.removeNewlines(replyTo.authorName 
                    + " " + getString(R.string.colon) + " " + replyTo.content);
            // Trimmed after newlines are removed so the preview stays on one tidy line.
            firstStr = firstStr.trim();
            firstReplyToText.setText(firstStr);
            firstReplyToText.setVisibility(View.VISIBLE);
            
            if (replyTarget.getCount() > 1) {
                replyToContent.append("... ...");
                replyToContent.append("\n");
            }
    
            Comment2 last = replyTarget.getLastComment();
            
            if (last != null) {
                replyToContent.append(
                        ImageUtils.removeNewlines(last.authorName 
                                + " " + getString(R.string.colon) + " " + last.content).trim());
                
                replyToText.setText(replyToContent.toString());
                replyToText.setVisibility(View.VISIBLE);
            } else {
                // Without a last comment, only the first comment's preview line remains visible.
                replyToText.setVisibility(View.GONE);
            }
        } else {
            replyTo = null;
            firstReplyToText.setVisibility(View.GONE);
            replyToText.setVisibility(View.GONE);
        }
        
        toggleCommentPanel(true);
    }
    
    /**
     * background=true means the worker skips the loading overlay; a load already running or an
     * empty id makes this a no-op.
     */
    private void loadCheckin(boolean background) {
        if (!loadingCheckin && !TextUtils.isEmpty(checkinId)) {
            new Thread(new LoadCheckinRunnable(checkinId, background)).start();
        }
    }
    
    /**
     * Clears animating first so the panel can be toggled again right after either slide.
     */
    public void onAnimationEnd(Animation animation) {

        animating = false;

        if (animation == showAnimation) {
            // Once the panel has slid in, the main view under it is hidden, the keyboard is forced
            // open and the input takes focus.
            mainView.setVisibility(View.GONE);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
            commentInput.requestFocus();
        } else if (animation == hideAnimation) {
            // Once the panel has slid out, it is hidden so the main view is the only one shown.
            commentsView.setVisibility(View.GONE);
        }

    }

    public void onAnimationRepeat(Animation animation) {

    }

    public void onAnimationStart(Animation animation) {
        animating = true;
    }

    /**
     * Does nothing while a slide is running. Showing makes the panel visible before animating so
     * the slide-in can be seen, and sets the title from replyTo; hiding closes the keyboard and
     * restores the main view under the panel before it slides out.
     */
    private void toggleCommentPanel(boolean show) {

        if (!animating) {
            if (show) {
                commentsView.setVisibility(View.VISIBLE);
                commentInput.setFocusable(true);
                
                commentsView.startAnimation(showAnimation);
                
                if (replyTo != null) {
                    commentTitle.setText(R.string.comment_reply);
                } else {
                    commentTitle.setText(R.string.new_comment);
                }
            } else {
                final InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
                mainView.setVisibility(View.VISIBLE);
                
                commentsView.startAnimation(hideAnimation);
            }
        }

    }
    
    @Override
    public void onBackPressed() {
        // Back first closes an open comment panel and only leaves the activity when the panel is
        // not visible.
        if (commentsView.getVisibility() == View.VISIBLE) {
            toggleCommentPanel(false);
        } else {
            super.onBackPressed(); 
        }
    }
    
    /**
     * A non-null post replaces checkin and redraws the header and rebuilds the comment list from
     * the post's comment list. A null post clears the loading and deleted hints and keeps what is
     * shown, and shows the empty hint only when nothing was ever loaded.
     */
    private void showCheckin(Post4 post) {
        
        loadingLayout.setVisibility(View.GONE);
        deletedHint.setVisibility(View.GONE);
        
        if (post != null) {
            checkin = post;
            
            avatar.setPicItem(imageLoader, imageCache, checkin.author);
            
            avatar.setTag(checkin.author);
            
            if (TextUtils.isEmpty(checkin.content)) {
                contentText.setVisibility(View.GONE);
            } else {
                contentText.setVisibility(View.VISIBLE);
                // The SPANNABLE buffer type makes getText return a Spannable, which the emoji and
                // link passes then mark up in place.
                contentText.setText(checkin.content, TextView.BufferType.SPANNABLE);
                Spannable content = (Spannable) contentText.getText();
                EmojiSpanner.applyEmojiSpans(content, this);
                SpanLinker.applyLinks(content, this);
                contentText.setMovementMethod(LinkMovementHelper.getInstance());
            }
            
            if (post.author != null) {
                authorNameText.setText(post.author.name);
            }
            
            if (post.place != null) {
                
                placeText.setTag(post.place);
                
                String label = getString(R.string.checkin_at_place_template,
                        post.place.name);
                placeText.setText(label, TextView.BufferType.SPANNABLE);
                
                // Only the place name inside the template text is colored; lastIndexOf picks its
                // last occurrence, so a name that also appears earlier in the template still gets
                // the span at its own position.
                int start = label.lastIndexOf(post.place.name);
                int end = start + post.place.name.length();
                ((Spannable) placeText.getText()).setSpan(
                        new ForegroundColorSpan(getResources().getColor(R.color.link_blue)), 
                        start, 
                        end, 
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                
                placeText.setVisibility(View.VISIBLE);
                
                // A missing address becomes an empty string so the concatenation below never adds
                // "null".
                final String street = TextUtils.isEmpty(post.place.address) 
                ? "" 
                        : post.place.address;
                        final Location curLocation = UserPrefs.getSavedLocation(this);
                        final double latitude = post.latitude;
                        final double longitude = post.longitude;
                
                        String address;
                        
                        // Distance is shown only with a saved location and finite, nonzero
                        // coordinates; a latitude or longitude of exactly 0 is taken as no
                        // position, and then only the street is shown.
                        if (curLocation == null || latitude == 0 || longitude == 0 || Double.isNaN(latitude)  ||  Double.isInfinite(latitude) ||
                            Double.isInfinite(longitude) ||Double.isNaN(longitude) ) 
                        {
                            address = street;
                        } else {
                            Location loc = new Location("constructed_location_provider");
                            loc.setLatitude(latitude);
                            loc.setLongitude(longitude);
                            // Location.distanceTo returns meters as a float; the cast drops the
                            // fraction before formatting.
                            int distance = (int) (loc.distanceTo(curLocation));
                            String distanceText = getString(R.string.checkin_viewer_distance_template, 
                                    DistanceFormatter.formatDistance(this, distance));
                            // The distance goes on its own line below the street, or stands alone
                            // when there is no street.
                            address = street + (TextUtils.isEmpty(street) ? distanceText : ("\n" + distanceText));
                        }
                        
                        if (!TextUtils.isEmpty(address)) {
                            placeDetailsText.setText(address);
                            placeDetailsText.setVisibility(View.VISIBLE);
                        } else {
                            placeDetailsText.setVisibility(View.GONE);
                        }
                
            } else {
                placeText.setVisibility(View.GONE);
            }
            
            // The flat comment list is grouped into the CommentThread items the adapter holds;
            // case 1000 then edits this adapter directly.
            commentAdapter = new CommentAdapter(this, ImageUtils.buildFriendTree(post.comments));
            listView.setAdapter(commentAdapter);
            listView.setVisibility(View.VISIBLE);
            
            emptyHint.setVisibility(View.GONE);
            deletedHint.setVisibility(View.GONE);
            
            // createdAt is in seconds, as the weather call below multiplies it by 1000 to get
            // milliseconds.
            String createdAt = ImageUtils.formatRelativeTime(
                    this,
                    post.createdAt, 
                    System.currentTimeMillis());

            
            createdAtText.setText(createdAt);
            
            // Weather needs both weather and location data; otherwise the line is cleared, so a
            // redraw never keeps an older post's weather.
            if (post.location != null && post.weather != null) {
                String weatherDesc = ImageUtils.buildWeatherDescription(this, post.createdAt * 1000L, post.weather, post.location);
                if (!TextUtils.isEmpty(weatherDesc)) {
                    weatherText.setText(weatherDesc);
                } else {
                    weatherText.setText("");
                }
            } else {
                weatherText.setText("");
            }
            
            
            ArrayList<UserBrief> users = post.mentions;
            // Builds prefix, names, suffix; each non-null user's name gets a user link span, and
            // the separator goes after every entry but the last index.
            if (users != null && users.size() > 0) {
                int count = users.size();
                SpannableStringBuilder builder = new SpannableStringBuilder();
                builder.append(getString(R.string.checkin_viewer_mentions_prefix));
                for (int i = 0; i < count; i++) {
                    UserBrief u = users.get(i);
                    if (u != null) {
                        int start = builder.length();
                        builder.append(u.name);
                        int end = builder.length();
                        builder.setSpan(new TypedLinkSpan(u.id, TypedLinkSpan.LinkType.User, this), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        if (i != (count - 1)) {
                            builder.append(getString(R.string.feed_collection_sperate));
                        }
                    }
                }
                builder.append(getString(R.string.checkin_viewer_mentions_suffix));
                mentionsText.setText(builder, TextView.BufferType.SPANNABLE);
                // LinkMovementMethod makes the user spans react to taps.
                mentionsText.setMovementMethod(LinkMovementMethod.getInstance());
                mentionsText.setVisibility(View.VISIBLE);
            } else {
                mentionsText.setVisibility(View.GONE);
            }
        } else if (checkin == null) {
            emptyHint.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            deletedHint.setVisibility(View.GONE);
        }
        
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        
        switch (id) {
        case 101:
            final String userId = UserPrefs.getUserId(this);
            dialog = new AlertDialog.Builder(this).setTitle(
                    R.string.more).setItems(
                            new String[] { 
                                    (userId.equals(checkin.author.id))
                                            ? getString(R.string.checkin_viewer_delete_checkin_title)
                                            : getString(R.string.checkin_viewer_report_checkin)}, 
                            new DialogInterface.OnClickListener() {
                                
                                public final void onClick(DialogInterface dialog, int which) {
                                    // The single menu item has index 0; the author check is
                                    // repeated here to choose between the delete confirmation and
                                    // the report screen.
                                    if (which == 0) {
                                        if (userId.equals(checkin.author.id)) {
                                            showDialog(102);
                                        } else {
                                            ActivityLauncher.openReportAbuse(CheckinViewerActivity.this, checkin.id);
                                        }
                                    }
                                }
                                
                            }).create();
            break;
        case 102:
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.checkin_viewer_delete_checkin_title)
                    .setMessage(R.string.checkin_viewer_delete_checkin_hint)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            Post4 photo = checkin;
                            if (photo != null) {
                                // The delete runs in the background and the activity closes at
                                // once; its result only appears later as a toast.
                                new DeleteCheckinTask().execute(new String[] { photo.id });
                                finish();
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, null).create();
            
            break;
        default:
            break;
        }
        
        return dialog;
    }
    
    /**
     * Raw AsyncTask: input, progress and result types are all Object, so both ends cast.
     */
    private final class DeleteCheckinTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object... params) {
            // execute received a String[] as its varargs array, so this cast of params succeeds.
            return deleteCheckin((String[]) params);
        }
        
        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from deleteCheckin; null or false show the failure toast.
            Boolean success = (Boolean) result;
            
            super.onPostExecute(result);
            
            final Context context = CheckinViewerActivity.this;
            
            if (success != null && success) {
                ToastUtils.showShortResource(context, R.string.checkin_viewer_delete_checkin_succeed);
            } else {
                ToastUtils.showShortResource(context, R.string.checkin_viewer_delete_checkin_failed);
            }
        }
        
        /**
         * Returns false for no id or a network error; true only when the response has a "status"
         * field.
         */
        private Boolean deleteCheckin(String... params) {
            if (params.length <= 0) {
                return false;
            }
            
            String id = params[0];
            
            try {
            
                // The DELETE URL is built from the id alone as its path.
                String url = new UrlBuilder().path(id).toString();
                
                Context ctx = CheckinViewerActivity.this;
                JSONObject result = NetUtils.deleteJson(ctx, url, UserPrefs.getOauthToken(ctx));
                
                if (result != null && result.has("status")) {
                    return true;
                }
                
            } catch (NetUtils.NetworkException e) {
                e.printStackTrace();
            }
            
            return false;
        }
        
    }

    /**
     * Loads the post, then its comments in a second request, and posts the outcome to the handler
     * as a UI Runnable; finally always clears loadingCheckin and hides the overlay.
     */
    private final class LoadCheckinRunnable implements Runnable {

        private String checkinId;
        /**
         * True when a post is already shown, so no loading overlay is posted.
         */
        private boolean refreshOnly;

        public LoadCheckinRunnable(String id, boolean background) {
            this.checkinId = id;
            this.refreshOnly = background;
        }
        
        public final void run() {
            try {
                String uri = new UrlBuilder()
                    .path("checkins")
                    .path(checkinId)
                    .toString();
                Context ctx = CheckinViewerActivity.this;
                // Set on this worker thread once run starts.
                loadingCheckin = true;
                
                if (handler != null && !refreshOnly) {
                    handler.post(new ShowLoadingRunnable());
                }
                
                JSONObject result = NetUtils.getJson(ctx, uri, ImageUtils.getOauthToken(ctx));
                
                // A null response posts ShowCheckinRunnable(null), which keeps the current post or
                // shows the empty hint.
                if (result == null) {
                    handler.post(new ShowCheckinRunnable(null));
                } else {
                    
                    // A "not_found" error shows the deleted hint; the return still runs the
                    // finally block.
                    if (result.has("error") && "not_found".equals(result.optString("error"))) {
                        handler.post(new ShowDeletedRunnable());
                        return;
                    }
                    
                    // A response with neither "id" nor "not_found" only hides the overlay and
                    // changes nothing else.
                    if (result.has("id")) {
                        final Post4 p = Post4.fromJson(result);
                        
                        String str = new UrlBuilder().path(checkinId)
                            .path("comments")
                            .toString();
                        
                        CheckinViewerActivity ctx2 = CheckinViewerActivity.this;
                        
                        JSONObject commentsResult = NetUtils.getJson(
                                ctx2,
                                str,
                                ImageUtils.getOauthToken(ctx2));
                        
                        ArrayList<Comment2> comments = new ArrayList<Comment2>();
                        
                        // When the comments request yields null, p keeps the comments and count
                        // Post4.fromJson gave it.
                        if (commentsResult != null) {
                            // The post's comment count comes from the "count" field, not from the
                            // array's length; entries that fail to parse are skipped.
                            int count = commentsResult.optInt("count");
                            if (p != null) {
                                p.commentCount = count; 
                                JSONArray array = commentsResult.optJSONArray("data");
                                if (array != null && array.length() > 0) {
                                    int len = array.length();
                                    for (int i = 0; i < len; ++i) {
                                        Comment2 c = Comment2.fromJson(
                                                array.optJSONObject(i));
                                        if (c != null) {
                                            comments.add(c);
                                        }
                                    }
                                }
                                p.comments = comments;
                            }
                            
                        }
                        
                        // If Post4.fromJson returned null, this redraw behaves like a null
                        // response.
                        handler.post(new ShowCheckinRunnable(p));
                    }
                }
            } catch (NetUtils.NetworkException e) {
                // Reports the network error, then ShowEmptyRunnable shows the empty hint only if
                // nothing was drawn yet.
                loadingCheckin = false;
                handler.sendEmptyMessage(0);
                
                handler.post(new ShowEmptyRunnable());
            } finally {
                // Runs after every path, including the early return for a deleted check-in.
                loadingCheckin = false;
                if (handler != null) {
                    handler.post(new HideLoadingRunnable());
                }
            }
        }
    }
    
    /**
     * Shows the overlay and hides both hints for a foreground load.
     */
    private final class ShowLoadingRunnable implements Runnable {
        public final void run() {
            loadingLayout.setVisibility(View.VISIBLE);
            emptyHint.setVisibility(View.GONE);
            deletedHint.setVisibility(View.GONE);
        }
    }
    
    private final class HideLoadingRunnable implements Runnable {
        public final void run() {
            loadingLayout.setVisibility(View.GONE);
        }
    }
    
    /**
     * Carries a post, or null, from the worker thread into showCheckin on the UI thread.
     */
    private final class ShowCheckinRunnable implements Runnable {

        private Post4 checkin;

        public ShowCheckinRunnable(
                Post4 checkin) {
            this.checkin = checkin;
        }

        public final void run() {
            showCheckin(checkin);
        }
    }
    
    private final class ShowEmptyRunnable implements Runnable {
        public final void run() {
            // No adapter means showCheckin never drew a post, so the empty hint replaces the list;
            // when a post is already shown it stays.
            if (commentAdapter == null) {
                emptyHint.setVisibility(View.VISIBLE);
                deletedHint.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Hides the list and other hints so only the deleted hint remains.
     */
    private final class ShowDeletedRunnable implements Runnable {
        public final void run() {
            emptyHint.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
            deletedHint.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Links the UUID the client gave a comment while it was pending to the id the server returned.
     */
    private final class CommentResult  {
        /**
         * The UUID from ImageUtils.newUuid that keys commentsById.
         */
        public String localId;
        /**
         * The "id" from the server's response to the post.
         */
        public String serverId;
        public CommentResult(String localId, String serverId) {
            this.localId = localId;
            this.serverId = serverId;
        }
    
    }
}
