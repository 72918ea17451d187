/*
 * Shows one status post with its threaded comments and lets the user comment, reply, delete or
 * report it. onCreate builds a Post3 from the intent's Timeline extra when one is present, shows
 * it at once, then calls loadStatus. loadStatus starts a background LoadStatusTask that fetches
 * the status and its comments and posts Runnables to messageHandler, so every view change happens
 * on the main thread. Posting a comment runs on its own thread, which sends code 1000 to insert a
 * local copy immediately, then 2000 with the server id, 7000 when the server rejects it, or 0 on a
 * network failure. The status view and the comment panel are two full-screen layers swapped by
 * slide animations, and isAnimating blocks a second swap while one is running.
 */
package com.dordador.imagetalk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import com.dordador.imagetalk.model.PlaceRef;
import com.dordador.imagetalk.model.PlaceTag;
import com.dordador.imagetalk.model.Post3;
import com.dordador.imagetalk.model.TextEntry;
import com.dordador.imagetalk.model.Timeline;
import com.dordador.imagetalk.model.UserBrief;
import com.dordador.imagetalk.view.AvatarView;
import com.dordador.util.ActivityLauncher;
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
 * The status viewer activity.
 */
public class StatusViewerActivity extends NetworkBaseActivity
        implements Animation.AnimationListener {
    
    /**
     * Shared by both content layers added in onCreate, so the status layer and the comment panel
     * each fill the window and stack on top of each other.
     */
    private static final FrameLayout.LayoutParams FULL_SCREEN_PARAMS =
            new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.FILL_PARENT,
                    FrameLayout.LayoutParams.FILL_PARENT);
    
    // The status ID
    private String statusId;
    
    // The current status item
    private Post3 currentStatus;
    
    /**
     * Passed together with picLoader to AvatarView.setPicItem; both are started in onStart and
     * stopped in onStop, so pictures load only while the activity is visible.
     */
    private ImageLoader picCache;
    private PicLoader picLoader;
    
    // The view handle
    private View statusViewerView;
    /**
     * Comment-entry layer; it is GONE until showCommentPanel(true) runs and is set GONE again in
     * onAnimationEnd once the slide-down finishes.
     */
    private View commentsView;
    private EditText commentEditText;
    /**
     * Shows how many of the 140 allowed characters remain, updated by the TextWatcher registered
     * in onCreate.
     */
    TextView wordsCountText;
    private ListView listView;
    private AvatarView avatarView;
    private TextView createdAtText;
    private TextView placeText;
    private TextView authorNameText;
    private TextView statusText;
    private View emptyHintView;
    private View deletedHintView;
    private View loadingLayout;
    
    private TextView firstReplyToText;
    private TextView replyToText;
    private TextView commentTitle;
    
    /**
     * First comment of the thread being answered, or null for a new top-level comment; the posting
     * thread reads it to fill the "reply_to" parameter and the local copy's replyTo.
     */
    Comment2 replyTarget;

    // Animations
    private Animation slideUpInAnimation;
    private Animation slideDownOutAnimation;
    /**
     * True from onAnimationStart to onAnimationEnd; showCommentPanel drops any request made while
     * it is set.
     */
    private boolean isAnimating;
    
    /**
     * Allows one comment post at a time: the main thread sets it before starting the posting
     * thread, and that thread clears it when it finishes.
     */
    volatile Boolean isPosting = Boolean.valueOf(false);
    
    // Comments
    private CommentAdapter commentAdapter;
    /**
     * Optimistically added comments, keyed by their local UUID so the code 2000 message can find
     * them; entries are neither removed nor rekeyed after the id changes.
     */
    private HashMap<String, Comment2> commentsById = new HashMap<String, Comment2>();
    
    // Loading status flag.
    private boolean isLoadingStatus = false;
    
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        Intent intent = getIntent();
        
        // A Timeline extra can carry the status already. For a PlaceTag, a Post3 is rebuilt field
        // by field with the tag's name as its id; for a TextEntry, its meta Post3 is reused as it
        // is. Any other post type leaves status null.
        Timeline item = intent.getParcelableExtra("feed_info");
        Post3 status = null;
        if (item != null && item.post != null) {
            if (item.post instanceof PlaceTag) {
                PlaceTag p = (PlaceTag)item.post;
                status = new Post3();
                
                status.id = p.name;
                status.content = p.description;
                status.place = p.place;
                status.createdAt = p.createdAt;
                // Comments are attached only when the timeline carries a comment block; otherwise
                // status.comments keeps whatever the Post3 already holds.
                if (item.comments != null) {
                    status.comments = item.comments.comments;
                }
                status.author = item.author;
            } else if (item.post instanceof TextEntry) {
                TextEntry t = (TextEntry)item.post;
                status = t.meta;
                if (item.comments != null) {
                    status.comments = item.comments.comments;
                }
            }
        }
        
        currentStatus = status;
        if (currentStatus != null) {
            statusId = currentStatus.id;
        }
        // Falls back to the "status_id" string extra when the timeline gave no id; if both are
        // missing, loadStatus does nothing and the empty hint stays up.
        if (TextUtils.isEmpty(statusId)) {
            statusId = intent.getStringExtra("status_id");
        }
        
        picLoader = new PicLoader(this);
        picCache = new ImageLoader();
        
        // Loadding animations.
        slideDownOutAnimation = AnimationUtils.loadAnimation(this,
                R.anim.slide_down_out);
        slideUpInAnimation = AnimationUtils.loadAnimation(this,
                R.anim.slide_up_in);
        
        // Both animations report to this activity so onAnimationStart and onAnimationEnd can track
        // isAnimating and finish the layer swap.
        slideDownOutAnimation.setAnimationListener(this);
        slideUpInAnimation.setAnimationListener(this);
        
        statusViewerView = getLayoutInflater().inflate(R.layout.status_viewer,
                null);
        // The status layer is added first and the comments layer second, so the comment panel sits
        // on top; it starts GONE.
        addContentView(statusViewerView, FULL_SCREEN_PARAMS);
        
        commentsView = getLayoutInflater().inflate(
                R.layout.photo_details_viewer_comments_layout, null);
        addContentView(commentsView, FULL_SCREEN_PARAMS);
        commentsView.setVisibility(View.GONE);

        commentEditText = (EditText) findViewById(
                R.id.photo_details_viewer_comments_content);
        wordsCountText = (TextView) findViewById(
                R.id.photo_details_viewer_comments_content_words_count);

        listView = (ListView)findViewById(R.id.status_viewer_list);
        View headerView = getLayoutInflater().inflate(R.layout.status_viewer_header, null);
        // The header is added as non-selectable, and adapter rows come after it, so list positions
        // are offset by getHeaderViewsCount, as the scroll in the code 1000 handler relies on.
        listView.addHeaderView(headerView, null, false);
        avatarView = (AvatarView)findViewById(R.id.status_viewer_header_avatar);
        authorNameText = (TextView)findViewById(R.id.status_viewer_header_author_name);
        statusText = (TextView)findViewById(R.id.status_viewer_header_status);
        emptyHintView = findViewById(R.id.status_viewer_list_empty_hint);
        deletedHintView = findViewById(R.id.status_viewer_deleted_hint);
        loadingLayout = findViewById(R.id.status_viewer_loading_layout);
        loadingLayout.setVisibility(View.GONE);
        firstReplyToText = (TextView) findViewById(R.id.photo_details_viewer_comments_first_reply_to_text);
        replyToText = (TextView) findViewById(R.id.photo_details_viewer_comments_reply_to_text);
        commentTitle = (TextView)findViewById(R.id.photo_details_viewer_comment_title);
        createdAtText = (TextView) findViewById(
                R.id.status_viewer_header_status_created_at);
        placeText = (TextView)findViewById(R.id.status_viewer_header_place_text);
        
        commentEditText.addTextChangedListener(new TextWatcher() {
                    public void onTextChanged(CharSequence s, int start,
                            int before, int count) {
                        // Example: 150 typed characters gives -10, shown in the error color;
                        // exactly 140 gives 0 in the normal color. The count covers the raw text,
                        // while the done button checks the trimmed text with newlines removed.
                        int words_rest_length = 140 - s.toString().length();
                        wordsCountText.setText(String.valueOf(words_rest_length));
                        if (words_rest_length < 0) {
                            wordsCountText
                                    .setTextColor(getResources().getColor(
                                            R.color.words_rest_length_err_color));
                        } else {
                            wordsCountText.setTextColor(getResources().getColor(
                                    R.color.words_rest_length_color));
                        }
                    }

                    public void beforeTextChanged(CharSequence s, int start,
                            int count, int after) {
                    }

                    public void afterTextChanged(Editable s) {
                    }
        });
        
        // Setting empty text fires the watcher, so the counter starts at 140.
        commentEditText.setText("");
        
        // A cached status is shown right away, and a null one shows the empty hint.
        // loadStatus(true) then refreshes without the loading layout, while loadStatus(false) with
        // no cached status shows it.
        showStatus(currentStatus);
        loadStatus(currentStatus != null);
    }

    @Override
    protected void onStart() {
        super.onStart();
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
     * Single click entry point for the header, the comment panel and comment rows, switching on
     * the view id; in several cases the clicked view's tag carries the object that case needs.
     */
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.photo_details_comment_item_reply:
            // The reply button's tag holds the CommentThread it belongs to.
            setReplyTarget((CommentThread)view.getTag());
            break;
        case R.id.photo_details_viewer_comments_done:
            // Text is trimmed and stripped of newlines before validation; for example "  hi\n"
            // becomes "hi". Empty or over-140 text is rejected with an error and a toast, and the
            // panel stays open.
            final String content = ImageUtils.removeNewlines(commentEditText.getText()
                    .toString().trim());
            if (TextUtils.isEmpty(content)) {
                commentEditText.setError(getString(R.string.comments_cannot_be_empty));
                ToastUtils.showShort(this, getString(R.string.comments_cannot_be_empty));
                return;
            } else if (content.length() > 140) {
                commentEditText
                        .setError(getString(R.string.comments_words_too_long));
                ToastUtils.showShort(this, getString(R.string.comments_words_too_long));
                return;
            }
            
            // Without a loaded status, nothing is posted and the panel stays open.
            if (currentStatus != null) {
                final Post3 s = currentStatus;
                
                if (!TextUtils.isEmpty(content)) {
                    if (s != null) {
                        // The panel closes before the network work starts, so the user is back on
                        // the list when the local copy appears.
                        showCommentPanel(false);
                        
                        // If a post is already in flight, this one is dropped; the panel has still
                        // closed and the typed text is kept.
                        if (!isPosting) {
                            isPosting = Boolean.valueOf(true);
                            Thread t = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // The flag is set before this thread starts. The finally
                                    // block clears it whether the post succeeds, is rejected or
                                    // throws.
                                    
                                    String apiUrl = new UrlBuilder().append(s.id).append("comments")
                                            .toString();

                                    ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                                    // The saved location is sent as "long" and "lat" only when one
                                    // exists.
                                    Location location = UserPrefs.getSavedLocation(StatusViewerActivity.this);
                                    if (location != null) {
                                        params.add(new BasicNameValuePair(
                                                "long", Double.toString(location.getLongitude())));
                                        params.add(new BasicNameValuePair(
                                                "lat", Double.toString(location.getLatitude())));
                                    }
                                    if (replyTarget != null) {
                                        params.add(new BasicNameValuePair("reply_to", replyTarget.id));
                                    }
                                    params.add(new BasicNameValuePair("content", content));
                                    
                                    String localCommentId = ImageUtils.newUuid();
                                    // The local copy gets a fresh UUID as its id and a timestamp
                                    // in seconds that is the current time plus 300000 ms, five
                                    // minutes ahead.
                                    Comment2 c = new Comment2(localCommentId,
                                            UserPrefs.getUserId(StatusViewerActivity.this),
                                            UserPrefs.getUserName(StatusViewerActivity.this),
                                            content, replyTarget == null ? null : replyTarget.id,
                                            (System.currentTimeMillis() + 300000L) / 1000L,
                                            0);
                                    
                                    // Code 1000 is sent before the network call so the comment
                                    // shows up immediately; a later code 2000 finds it again by
                                    // the same UUID.
                                    Message msg = Message.obtain(messageHandler, 1000);
                                    msg.obj = c;
                                    messageHandler.sendMessage(msg);
                                    
                                    try {
                                        JSONObject postResult = NetUtils.postJson(
                                                StatusViewerActivity.this, apiUrl,
                                                ImageUtils.getOauthToken(StatusViewerActivity.this), params);
                                        // Only a response containing "id" counts as success. Any
                                        // other response, including null, sends 7000. On either
                                        // failure the local copy stays in the list.
                                        if (postResult != null && postResult.has("id")) {
                                            String commentId = postResult.optString("id");
                                            
                                            msg = Message.obtain(messageHandler, 2000);
                                            msg.obj = new CommentResult(localCommentId, commentId);
                                            messageHandler.sendMessage(msg);
                                        } else {
                                            messageHandler.sendEmptyMessage(7000);
                                        }
                                    } catch (NetUtils.NetworkException e) {
                                        // A network failure ends in the generic connection-error
                                        // toast handled under code 0.
                                        messageHandler.sendEmptyMessage(0);
                                    } finally {
                                        isPosting = Boolean.valueOf(false);
                                    }
                                }
                            });

                            t.start();
                        }
                        
                    }
                } else {
                    showCommentPanel(false);
                }
            }
            
            break;
        case R.id.status_viewer_list_empty_hint_refresh:
            // Ignored while a load is running; loadStatus(false) shows the loading layout during
            // the retry.
            if (!isLoadingStatus) {
                ToastUtils.showShort(this, getString(R.string.trying_to_refresh));
                emptyHintView.setVisibility(View.GONE);
                loadStatus(false);
            }
            break;
        case R.id.status_viewer_header_avatar:
            {
                // showStatus tags the avatar with the status author.
                UserBrief user = (UserBrief)view.getTag();
                if (user != null) {
                    ActivityLauncher.openUserProfile(this, user);
                }
            }
            break;
        case R.id.status_viewer_header_place_text:
            {
                // showStatus tags the place text with the status place; a place without an id
                // opens nothing.
                PlaceRef place = (PlaceRef)view.getTag();
                if (place != null && !TextUtils.isEmpty(place.id)) {
                    ActivityLauncher.openPlacePhotos(this, place.id);
                }
            }            
            break;
        case R.id.status_viewer_header_more:
            // Dialog 101 is built by onCreateDialog.
            showDialog(101);
            break;
        case R.id.status_viewer_header_comments:
            // The header's comments button opens the panel for a new top-level comment, clearing
            // any earlier reply target.
            setReplyTarget(null);
            break;
        }
    }

    /**
     * Records the thread's first comment as the reply target and previews the thread:
     * firstReplyToText shows the first comment as "author : content", and replyToText shows the
     * last comment, preceded by a "... ..." line when the thread holds more than one comment. A
     * null thread clears the target and hides both previews. In both cases the panel opens
     * afterwards, so the title chosen in showCommentPanel matches the target.
     */
    private void setReplyTarget(CommentThread sc) {
        if (sc != null) {
            StringBuffer text = new StringBuffer();
            
            replyTarget = sc.first;
            String replyToCommentContent = ImageUtils.removeNewlines(
                    replyTarget.authorName + " "
                       + getString(R.string.colon) + " "
                       + replyTarget.content).trim();
            firstReplyToText.setText(replyToCommentContent);
            firstReplyToText.setVisibility(View.VISIBLE);
            
            if (sc.getCount() > 1) {
                text.append("... ...");
                text.append("\n");
            }
            
            Comment2 lastComment = sc.getLastComment();
            if (lastComment != null) {
                String reply = ImageUtils.removeNewlines(
                        lastComment.authorName + " "
                           + getString(R.string.colon) + " "
                           + lastComment.content).trim();
                
                text.append(reply);
                replyToText.setText(text.toString());
                replyToText.setVisibility(View.VISIBLE);
            } else {
                replyToText.setVisibility(View.GONE);
            }
        } else {
            replyTarget = null;
            firstReplyToText.setVisibility(View.GONE);
            replyToText.setVisibility(View.GONE);
        }
        showCommentPanel(true);
    }
    
    @Override
    public void onAnimationEnd(Animation animation) {
        // Runs after the slide ends, so both layers are visible while the panel moves. After the
        // slide-up, the status layer is hidden, the soft keyboard is forced open and the editor
        // gets focus. After the slide-down, the comment layer is set GONE.
        isAnimating = false;

        if (animation == slideUpInAnimation) {
            statusViewerView.setVisibility(View.GONE);
            
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                    InputMethodManager.HIDE_NOT_ALWAYS);

            commentEditText.requestFocus();
        } else if (animation == slideDownOutAnimation) {
            commentsView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // Set here and cleared in onAnimationEnd, so showCommentPanel ignores calls for the whole
        // length of a slide.
        isAnimating = true;
    }
    
    /**
     * Opening makes the panel visible before it slides in. Closing hides the keyboard and reveals
     * the status layer first, so that layer is already there beneath the panel as it slides out.
     * Any call made during an animation is dropped; for example, pressing back during the slide-up
     * does nothing.
     */
    private void showCommentPanel(boolean open) {
        if (!isAnimating) {
            if (open) {
                commentsView.setVisibility(View.VISIBLE);
                commentEditText.setFocusable(true);
                commentsView.startAnimation(slideUpInAnimation);
                
                if (replyTarget != null) {
                    // The title depends on replyTarget, so callers must set the target before
                    // opening the panel.
                    commentTitle.setText(R.string.comment_reply);
                } else {
                    commentTitle.setText(R.string.new_comment);
                }
            } else {
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(
                        commentEditText.getWindowToken(), 0);
                statusViewerView.setVisibility(View.VISIBLE);
                
                commentsView.startAnimation(slideDownOutAnimation);
            }
        }
    }
    
    @Override
    public void onBackPressed() {
        // Back closes an open comment panel before it leaves the activity.
        if (commentsView.getVisibility() == View.VISIBLE) {
            showCommentPanel(false);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * A non-null status replaces currentStatus and fills the header, place and time. It also
     * rebuilds the comment adapter from status.comments through buildFriendTree and shows the
     * list. A null status shows the empty hint only when nothing is shown yet; otherwise the
     * current status stays on screen, and only the loading and deleted hints are hidden.
     */
    private void showStatus(Post3 status) {
        loadingLayout.setVisibility(View.GONE);
        deletedHintView.setVisibility(View.GONE);
        if (status != null) {
            currentStatus = status;
            avatarView.setPicItem(picLoader, picCache,
                    currentStatus.author);
            avatarView.setTag(currentStatus.author);
            
            if (TextUtils.isEmpty(currentStatus.content)) {
                statusText.setVisibility(View.GONE);
                statusText.setText("", TextView.BufferType.SPANNABLE);
            } else {
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(currentStatus.content, TextView.BufferType.SPANNABLE);
            }
            
            // The text is always set as SPANNABLE, so this cast holds even for empty content.
            // Emoji spans are applied before links, and the movement method makes the link spans
            // clickable.
            Spannable s = (Spannable) statusText.getText();
            EmojiSpanner.applyEmojiSpans(s, this);
            SpanLinker.applyLinks(s, this);
            statusText.setMovementMethod(LinkMovementHelper.getInstance());
            
            if (status.author != null) {
                authorNameText.setText(status.author.name);
            }
            
            if (status.place != null) {
                placeText.setTag(status.place);
                placeText.setText(status.place.name);
                placeText.setVisibility(View.VISIBLE);
            } else {
                placeText.setVisibility(View.GONE);
            }
            
            // Each call builds a new adapter from the status's own comment list, so the fetched
            // list replaces what was shown before.
            commentAdapter = new CommentAdapter(this,
                    ImageUtils.buildFriendTree(status.comments));
            
            listView.setAdapter(commentAdapter);
            listView.setVisibility(View.VISIBLE);
            emptyHintView.setVisibility(View.GONE);
            deletedHintView.setVisibility(View.GONE);
            
            // Relative time is measured against the current clock at the moment of display.
            createdAtText.setText(ImageUtils.formatRelativeTime(
                    this, status.createdAt, System.currentTimeMillis()));
        } else if (currentStatus == null) {
            emptyHintView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            deletedHintView.setVisibility(View.GONE);
        }
    }

    /**
     * Id 101 builds a one-item menu labelled delete when the current user wrote the status, and
     * report otherwise. Id 102 asks to confirm deletion. Both read currentStatus, so they expect a
     * status whose author is set. Activity caches dialogs made through showDialog, so the label
     * picked when 101 is first created is reused later.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch(id) {
        case 101:
            final String currentUserId = UserPrefs.getUserId(this);
            String deleteOrReport = null;
            if (currentUserId.equals(currentStatus.author.id)) {
                deleteOrReport = getString(
                        R.string.status_viewer_activity_delete_status_title);
            } else {
                deleteOrReport = getString(
                        R.string.status_viewer_report_status);
            }
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.more)
                .setItems(new String[] {
                    deleteOrReport
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case 0:
                                // Ownership is checked again at click time to choose between the
                                // delete confirmation and the report screen.
                                if (currentUserId.equals(
                                        currentStatus.author.id)) {
                                    showDialog(102);
                                } else {
                                    ActivityLauncher
                                        .openReportAbuse(
                                                StatusViewerActivity.this,
                                                currentStatus.id);
                                }
                                break;
                            }
                        }
                })
                .create();
            break;
        case 102:
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.status_viewer_activity_delete_status_title)
                .setMessage(R.string.status_viewer_activity_delete_status_hint)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Post3 s = currentStatus;
                        if (s != null) {
                            // The activity finishes right after the delete starts; the task still
                            // reports its outcome in a toast from onPostExecute.
                            new DeleteStatusTask().execute(s.id);
                            finish();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
            break;
        default:
            dialog = null;
            break;
        }
        return dialog;
    }

    /**
     * Asynchronously delete the status.
     */
    private final class DeleteStatusTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Deletes the status whose id is the first argument. It returns true only when the
         * server's response contains "status"; a null response, a response without that key, a
         * network failure or no argument all give false.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            if (params.length <= 0) {
                return Boolean.valueOf(false);
            }

            Boolean result = Boolean.valueOf(false);
            String statusId = params[0];

            try {
                String apiUrl = new UrlBuilder().append(statusId).toString();
                JSONObject deleteResult = NetUtils.deleteJson(
                        StatusViewerActivity.this, apiUrl,
                        UserPrefs.getOauthToken(StatusViewerActivity.this));
                if (deleteResult != null) {
                    if (deleteResult.has("status")) {
                        result = Boolean.valueOf(true);
                    }
                }
            } catch (NetUtils.NetworkException e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // A null result counts as failure.
            if (result != null && result.booleanValue()) {
                ToastUtils.showShortResource(StatusViewerActivity.this,
                        R.string.status_viewer_delete_status_succeed);
            } else {
                ToastUtils.showShortResource(StatusViewerActivity.this,
                        R.string.status_viewer_delete_status_failed);
            }
        }
    }

    /**
     * Posted when the server answers "not_found": everything except the deleted hint is hidden,
     * including the list.
     */
    private final class ShowDeletedRunnable implements Runnable {
        private ShowDeletedRunnable() {
            super();
        }
        
        @Override
        public void run() {
            emptyHintView.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
            deletedHintView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the empty hint only while no adapter exists yet, so a failed refresh leaves an already
     * shown status in place.
     */
    private final class ShowEmptyRunnable implements Runnable {
        private ShowEmptyRunnable() {
            super();
        }
        
        @Override
        public void run() {
            if (commentAdapter == null) {
                emptyHintView.setVisibility(View.VISIBLE);
                deletedHintView.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the loading layout and hides both hints; HideLoadingRunnable hides the layout again
     * when the load finishes.
     */
    private final class ShowLoadingRunnable implements Runnable {
        private ShowLoadingRunnable() {
            super();
        }
        
        @Override
        public void run() {
            loadingLayout.setVisibility(View.VISIBLE);
            emptyHintView.setVisibility(View.GONE);
            deletedHintView.setVisibility(View.GONE);
        }
    }

    /**
     * Carries a fetched status to the main thread; a null status means the request returned
     * nothing, which showStatus handles as described there.
     */
    private final class ShowStatusRunnable implements Runnable {
        private Post3 status;
        
        public ShowStatusRunnable(Post3 status) {
            super();
            this.status = status;
        }

        @Override
        public void run() {
            showStatus(status);
        }
    }

    /**
     * Posted in LoadStatusTask's finally, so the loading layout is hidden whichever way the load
     * ends.
     */
    private final class HideLoadingRunnable implements Runnable {
        private HideLoadingRunnable() {
            super();
        }
        
        @Override
        public void run() {
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on a background thread started by loadStatus. It fetches the status by id, then its
     * comments, and posts one UI runnable for the outcome; the finally block always clears
     * isLoadingStatus and hides the loading layout.
     */
    private final class LoadStatusTask implements Runnable {
        private boolean refresh;
        private String statusId;
        
        public LoadStatusTask(String statusId, boolean refresh) {
            this.statusId = statusId;
            this.refresh = refresh;
        }
        
        @Override
        public void run() {
            try {
                String apiUrl = new UrlBuilder()
                    .append(statusId)
                    .toString();
                // The flag is set on the background thread once the task begins running, not in
                // loadStatus.
                isLoadingStatus = true;
                // A refresh skips the loading layout so the status already shown stays in view.
                if (messageHandler != null && !refresh) {
                    messageHandler.post(new ShowLoadingRunnable());
                }
                JSONObject result = NetUtils.getJson(StatusViewerActivity.this,
                        apiUrl, ImageUtils.getOauthToken(StatusViewerActivity.this));
                // A null response posts a null status; a response with neither a "not_found" error
                // nor an "id" posts nothing beyond hiding the loading layout.
                if (result == null) {
                    messageHandler.post(new ShowStatusRunnable(null));
                } else if (result.has("error") &&
                        ("not_found").equals(result.optString("error"))) {
                    // Deleted status.
                    messageHandler.post(new ShowDeletedRunnable());
                } else if (result.has("id")) {
                    // Comments are fetched with a second request and attached only when that
                    // response is non-null and the parsed status is non-null; otherwise the status
                    // keeps the comments Post3.fromJson gave it.
                    Post3 status = Post3.fromJson(result);
                    
                    String commentsApiUrl = new UrlBuilder()
                        .append(statusId)
                        .append("comments")
                        .toString();
                    JSONObject json = NetUtils.getJson(StatusViewerActivity.this, commentsApiUrl,
                            ImageUtils.getOauthToken(StatusViewerActivity.this));
                    ArrayList<Comment2> comments = new ArrayList<Comment2>();
                    if (json != null) {
                        // The server's "count" is stored as is; it can differ from the list size
                        // because entries that fail to parse are skipped.
                        int count = json.optInt("count");
                        if (status != null) {
                            status.commentCount = count;
                        
                            JSONArray array = json.optJSONArray("data");
                            if (array != null && array.length() > 0) {
                                for (int i=0; i<array.length(); ++i) {
                                    Comment2 c = Comment2.fromJson(array.optJSONObject(i));
                                    if (c != null) {
                                        comments.add(c);
                                    }
                                }
                            }
                            
                            status.comments = comments;
                        }
                    }
                    
                    messageHandler.post(new ShowStatusRunnable(status));
                }
            } catch (NetUtils.NetworkException e) {
                // A network failure on either request shows the connection toast via code 0 and
                // the empty hint when nothing is shown yet.
                isLoadingStatus = false;
                messageHandler.sendEmptyMessage(0);
                messageHandler.post(new ShowEmptyRunnable());
            } finally {
                isLoadingStatus = false;
                if (messageHandler != null) {
                    messageHandler.post(new HideLoadingRunnable());
                }
            }
        }
    }
    
    /**
     * Starts a load only when none is running and a status id is known; otherwise the call does
     * nothing.
     */
    private void loadStatus(boolean refresh) {
        if (!isLoadingStatus && !TextUtils.isEmpty(statusId)) {
            Thread th = new Thread(new LoadStatusTask(statusId, refresh));
            th.start();
        }
    }
    
    /**
     * Pairs a comment's local UUID with the id the server assigned, for the code 2000 message.
     */
    private final class CommentResult {
        public String localId;
        public String serverId;
        
        public CommentResult(String localId, String serverId) {
            this.localId = localId;
            this.serverId = serverId;
        }
    }
    
    /**
     * Built with the no-argument Handler constructor while the activity is created, so it uses the
     * main thread's looper and every message and posted runnable runs on the UI thread.
     */
    Handler messageHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            Context context = StatusViewerActivity.this;
            switch (msg.what) {
            case 0:
                ToastUtils.showShort(context,
                        getString(R.string.network_connection_occured_error));
                break;
            case 1000:
                {
                    Comment2 newComment = (Comment2)msg.obj;
                    // Stored under its local UUID so code 2000 can assign the server id later.
                    commentsById.put(newComment.id, newComment);
                    
                    // Also added to the status's own comment list when one exists, so a later
                    // showStatus rebuild from that list includes it.
                    if (currentStatus.comments != null) {
                        currentStatus.comments.add(newComment);
                    }
                    
                    // A top-level comment becomes a new thread at the top of the list. A reply is
                    // added to the thread whose first comment id equals replyTo, and that thread
                    // is re-sorted; if no thread matches, the reply is not shown in the list.
                    if (TextUtils.isEmpty(newComment.replyTo)) {
                        CommentThread sc = new CommentThread(newComment);
                        commentAdapter.insert(sc, 0);
                    } else {
                        if (commentAdapter != null) {
                            for (int i=0; i<commentAdapter.getCount(); ++i) {
                                CommentThread sc = commentAdapter.getItem(i);
                                if (sc == null) {
                                    continue;
                                }
                                
                                if (sc.first.id.equals(newComment.replyTo)) {
                                    sc.addComment(newComment);
                                    sc.sortComments();
                                    break;
                                }
                            }
                        }
                    }
                    commentAdapter.notifyDataSetChanged();
                    
                    // Scrolls to the first row after the header, where a new top-level thread was
                    // inserted.
                    listView.setSelectionFromTop(listView.getHeaderViewsCount(), 0);
                    
                    // Clearing the editor also resets the counter to 140 through the watcher.
                    commentEditText.setText("");
                }
                break;
            case 2000:
                CommentResult commentResult = (CommentResult)msg.obj;
                // CommentResult carries the local UUID in localId and the server id in serverId.
                // This lookup finds the optimistic comment by its local UUID and gives it the
                // server id.
                Comment2 newComment = commentsById.get(commentResult.localId);
                if (newComment != null) {
                    // The same Comment2 object is in the adapter, so changing its id here also
                    // changes the comment shown in the list.
                    newComment.id = commentResult.serverId;
                }
                
                ToastUtils.showLong(StatusViewerActivity.this,
                        getString(R.string.comment_post_succeed));
                break;
            case 7000:
                // Reached when the server's answer has no "id"; the local copy added under code
                // 1000 stays in place.
                ToastUtils.showShort(context,
                        getString(R.string.comment_post_failed));
            }
        }
    };
}
