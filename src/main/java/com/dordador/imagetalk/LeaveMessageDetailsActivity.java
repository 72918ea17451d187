/*
 * Shows one guestbook message with its replies, and lets the user reply to it or delete it.
 * onCreate reads the message from the intent, builds the views and starts LoadRepliesTask on a
 * worker thread. That task fetches the replies and posts runnables to the main-thread handler,
 * which switch between the loading, error and content views and draw the list through
 * RenderRepliesTask. A new reply is added to the shared replies list and shown at once, then
 * SendReplyTask posts it and reports back with handler codes. Back and the delete dialog return
 * the message, with its updated reply count, as the activity result.
 */
package com.dordador.imagetalk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordador.imagetalk.model.Message2;
import com.dordador.imagetalk.model.UserBrief;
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

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listens to its own two slide animations so it can keep the animating flag and finish showing or
 * hiding the comment panel when a slide ends.
 */
public class LeaveMessageDetailsActivity extends NetworkBaseActivity implements AnimationListener {
    /**
     * Used for the comment panel overlay, so the panel covers the whole content area.
     */
    private static final FrameLayout.LayoutParams fullScreenParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
    /**
     * Used for each reply row: full width, and as tall as its text.
     */
    private static final LinearLayout.LayoutParams matchWidthParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    /**
     * The message on screen. The loader and a successful send both change its replyCount, so the
     * caller gets the new count in the result intent.
     */
    Message2 leaveMessage;
    private boolean editMode = false;
    /**
     * True from the start of a slide until its end. setCommentPanelShown ignores calls while it is
     * set, so a second tap during a slide is dropped.
     */
    private boolean animating;
    /**
     * Set while LoadRepliesTask runs, so loadReplies does not start a second fetch, for example
     * after repeated refresh taps.
     */
    private boolean loadingReplies = false;
    /**
     * The loader thread replaces this with a fresh list on each load, and the send path appends to
     * it on the main thread. It is null until the first load starts.
     */
    private ArrayList<Message2> replies;

    private Animation slideOutAnim;
    private Animation slideInAnim;

    /**
     * This and picLoader are passed to AvatarView for the sender's picture. They run only between
     * onStart and onStop.
     */
    private PicLoader picDownloader;
    private ImageLoader picLoader;

    private View loadingLayout;
    private View networkErrorLayout;
    private View contentLayout;

    private AvatarView avatarView;
    private TextView nameText;
    private TextView contentText;
    private TextView timeText;
    private View replyButton;
    private View deleteButton;

    private LinearLayout replyContainer;
    private TextView editButton;

    private View rootView;
    private View commentLayout;
    private EditText commentEdit;
    TextView wordsRestText;
    private TextView doneButton;

    // 处理后台线程发来的结果提示
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Result codes: 0 is a network failure while loading, 100 is an accepted reply (clears
            // the box), 200 is a rejected or failed reply, and 300 means the server answered
            // not_found, so the screen closes.
            switch (msg.what) {
                case 0:
                    ToastUtils.showShort(LeaveMessageDetailsActivity.this,
                            getString(R.string.network_connection_occured_error));
                    break;
                case 100:
                    commentEdit.setText("");
                    ToastUtils.showShort(LeaveMessageDetailsActivity.this, getString(R.string.reply_succeed));
                    break;
                case 200:
                    ToastUtils.showShort(LeaveMessageDetailsActivity.this, getString(R.string.reply_failed));
                    break;
                case 300:
                    ToastUtils.showShort(LeaveMessageDetailsActivity.this,
                            getString(R.string.leave_message_has_been_deleted_hint));
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same "leave_message" key carries the message back in the result intents.
        leaveMessage = getIntent().getParcelableExtra("leave_message");
        // finish() does not leave onCreate, so the views are still built and loading still starts.
        // LoadRepliesTask and RenderRepliesTask both check for a null message.
        if (leaveMessage == null) {
            ToastUtils.showShort(this, getString(R.string.leave_message_has_been_deleted_hint));
            finish();
        }

        picDownloader = new PicLoader(this);
        picLoader = new ImageLoader();

        // Both animations report to this activity. onAnimationStart and onAnimationEnd keep the
        // animating flag, and onAnimationEnd completes the show or hide.
        slideOutAnim = AnimationUtils.loadAnimation(this, R.anim.slide_down_out);
        slideInAnim = AnimationUtils.loadAnimation(this, R.anim.slide_up_in);
        slideOutAnim.setAnimationListener(this);
        slideInAnim.setAnimationListener(this);

        rootView = getLayoutInflater().inflate(R.layout.leave_message_details, null);
        setContentView(rootView);
        avatarView = (AvatarView)findViewById(R.id.leave_message_details_avatar);
        nameText = (TextView)findViewById(R.id.leave_message_details_name);
        contentText = (TextView)findViewById(R.id.leave_message_details_leave_message_content);
        timeText = (TextView)findViewById(R.id.leave_message_details_leave_message_time);
        replyButton = findViewById(R.id.leave_message_details_reply);
        deleteButton = findViewById(R.id.leave_message_details_delete);
        replyContainer = (LinearLayout)findViewById(R.id.leave_message_details_reply_container);
        editButton = (TextView)findViewById(R.id.leave_message_details_edit);

        // The comment panel is laid over the main layout and stays hidden until Reply is tapped.
        commentLayout = getLayoutInflater().inflate(R.layout.post_photo_comments, null);
        addContentView(commentLayout, fullScreenParams);
        commentLayout.setVisibility(View.GONE);
        commentEdit = (EditText)findViewById(R.id.post_photo_talk);
        wordsRestText = (TextView)findViewById(R.id.post_photo_talk_rest_words_count);
        doneButton = (TextView)findViewById(R.id.post_photo_comments_done);

        // The loading and error views start hidden. ShowLoadingRunnable shows the loader as soon
        // as a fetch begins.
        loadingLayout = findViewById(R.id.leave_message_details_loading_layout);
        loadingLayout.setVisibility(View.GONE);
        networkErrorLayout = findViewById(R.id.leave_message_details_network_err_hint);
        networkErrorLayout.setVisibility(View.GONE);
        contentLayout = findViewById(R.id.leave_message_details_content);

        commentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows how many of the 140 allowed characters remain. For example, 150 typed
                // characters give -10 and switch to the error colour. The done handler checks the
                // same 140 only after trimming and removing newlines.
                int restWords = 140 - s.toString().length();
                wordsRestText.setText(restWords + "");

                if (restWords < 0) {
                    wordsRestText.setTextColor(getResources().getColor(R.color.words_rest_length_err_color));
                } else {
                    wordsRestText.setTextColor(getResources().getColor(R.color.words_rest_length_color));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Setting the text fires onTextChanged, so the counter starts at 140 with the normal
        // colour.
        commentEdit.setText("");
        // The first render of both the header and the replies comes from this load.
        loadReplies();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Image loading runs only while the activity is visible. Both loaders stop in onStop.
        picDownloader.start();
        picLoader.start();
    }

    @Override
    protected void onStop() {
        super.onStop();

        picDownloader.stop();
        picLoader.stop();
    }

    /**
     * Dispatches by view id. The avatar and the name carry the sender's UserBrief as a tag, set in
     * RenderRepliesTask, so a tap before the first render finds no tag and does nothing.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.leave_message_details_avatar:
            case R.id.leave_message_details_name: {
                UserBrief user = (UserBrief) v.getTag();
                if (user != null) {
                    ActivityLauncher.openUserProfile(this, user);
                }
                break;
            }
            case R.id.network_error_hint_refresh:
                loadReplies();
                break;
            case R.id.leave_message_details_edit: {
                // Each tap flips the mode. Back also leaves edit mode before it leaves the screen.
                editMode = !editMode;
                updateEditMode();
                break;
            }
            case R.id.leave_message_details_reply: {
                setCommentPanelShown(true);
                break;
            }
            case R.id.leave_message_details_delete: {
                // Dialog id 1000 is the delete confirmation built in onCreateDialog.
                showDialog(1000);
                break;
            }
            case R.id.post_photo_comments_done: {
                // Validation runs on the trimmed, newline-free text, and that cleaned text is what
                // gets sent. For example, "  hi\n" is sent as "hi". Empty or over-140 input keeps
                // the panel open with an error.
                String comments = commentEdit.getText().toString().trim();
                comments = ImageUtils.removeNewlines(comments);
                if (TextUtils.isEmpty(comments)) {
                    commentEdit.setError(getString(R.string.comments_cannot_be_empty));
                    ToastUtils.showShort(this, getString(R.string.comments_cannot_be_empty));
                    return;
                } else if (comments.length() > 140) {
                    commentEdit.setError(getString(R.string.comments_words_too_long));
                    ToastUtils.showShort(this, getString(R.string.comments_words_too_long));
                    return;
                }

                Message2 targetLeaveMessage = leaveMessage;

                // The panel starts sliding out before the reply is sent, and it also hides the
                // soft keyboard.
                setCommentPanelShown(false);

                // 自己将回复显示出来
                String id = ImageUtils.newUuid();
                String senderId = UserPrefs.getUserId(this);
                String recipientId = targetLeaveMessage.id;
                // Seconds, not milliseconds.
                long createdAt = System.currentTimeMillis() / 1000;
                String name = UserPrefs.getUserName(this);
                // This copy exists only for display, with a local UUID. The server's copy is
                // created by SendReplyTask, and a reload replaces this one.
                Message2 replyMessage = new Message2(id, null, leaveMessage.isPrivate, comments, new UserBrief(senderId, name),
                        targetLeaveMessage.recipient, recipientId, createdAt, 0);
                // replies is null only when no load has started; otherwise the reply is added to
                // the loaded list.
                if (replies == null) {
                    replies = new ArrayList<Message2>();
                }
                replies.add(replyMessage);
                // Posted to the handler, so the whole list, header included, is redrawn after this
                // click returns.
                handler.post(new RenderRepliesTask(replies));

                // The network call runs off the main thread. Its outcome comes back as handler
                // code 100 or 200.
                SendReplyTask sendReplyTask = new SendReplyTask(targetLeaveMessage, comments);
                new Thread(sendReplyTask).start();
                break;
            }
        }
    }

    /**
     * Shows only the loader. Posted from the loader thread at the start of each fetch.
     */
    private final class ShowLoadingRunnable implements Runnable {
        @Override
        public void run() {
            loadingLayout.setVisibility(View.VISIBLE);
            networkErrorLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows only the error hint, whose refresh button calls loadReplies again.
     */
    private final class ShowNetworkErrorRunnable implements Runnable {
        @Override
        public void run() {
            loadingLayout.setVisibility(View.GONE);
            networkErrorLayout.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the loader and shows the content. It leaves the error hint's visibility unchanged.
     */
    private final class ShowContentRunnable implements Runnable {
        @Override
        public void run() {
            loadingLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * In edit mode the reply button gives way to delete, and the toggle reads Done. Outside it the
     * reverse holds.
     */
    private void updateEditMode() {
        if (editMode) {
            editButton.setText(R.string.done);
            deleteButton.setVisibility(View.VISIBLE);
            replyButton.setVisibility(View.GONE);
        } else {
            editButton.setText(R.string.edit);
            deleteButton.setVisibility(View.GONE);
            replyButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing while a load is already running.
     */
    private void loadReplies() {
        if (!loadingReplies) {
            LoadRepliesTask loadRepliesTask = new LoadRepliesTask(leaveMessage);
            new Thread(loadRepliesTask).start();
        }
    }

    /**
     * Runs on its own thread. Every UI change goes through handler posts and messages.
     */
    private final class LoadRepliesTask implements Runnable {
        private Message2 leaveMessage;

        public LoadRepliesTask(Message2 leaveMessage) {
            this.leaveMessage = leaveMessage;
        }

        @Override
        public void run() {
            // Replaces the shared list at once, so after this load the list holds only the replies
            // from the server.
            replies = new ArrayList<Message2>();

            try {
                loadingReplies = true;

                if (handler != null) {
                    handler.post(new ShowLoadingRunnable());
                }

                // These early returns still run the finally block, which clears the flag and shows
                // the content view.
                if (leaveMessage == null || leaveMessage.recipient == null) {
                    return;
                }

                String oauthToken = UserPrefs.getOauthToken(LeaveMessageDetailsActivity.this);
                String userId = leaveMessage.recipient.id;
                String messageId = leaveMessage.id;

                if (TextUtils.isEmpty(oauthToken) || TextUtils.isEmpty(userId) || TextUtils.isEmpty(messageId)) {
                    return;
                }

                // Path segments: the recipient's id, guestbook, messages, the message id, then
                // replies.
                String url = new UrlBuilder().addSegment(userId).addSegment("guestbook")
                        .addSegment("messages").addSegment(messageId).addSegment("replies").toString();
                JSONObject json = NetUtils.getJson(LeaveMessageDetailsActivity.this, url, oauthToken);
                if (json != null) {
                    // A not_found error means the message no longer exists. Code 300 shows a hint
                    // and closes the screen.
                    if (json.has("error") && "not_found".equals(json.optString("error"))) {
                        handler.sendEmptyMessage(300);
                    } else if (json.has("data")) {
                        JSONArray jsonArray = json.optJSONArray("data");
                        if (jsonArray != null) {
                            int jsonArraySize = jsonArray.length();
                            for (int i = 0; i < jsonArraySize; i++) {
                                JSONObject jsonObject = jsonArray.optJSONObject(i);
                                // This local shadows the task's message field. Entries for which
                                // Message2.fromJson returns null are skipped.
                                Message2 leaveMessage = Message2.fromJson(jsonObject);
                                if (leaveMessage != null) {
                                    replies.add(leaveMessage);
                                }
                            }
                        }

                        // The count is written on the activity's own message so it reaches the
                        // result intent.
                        LeaveMessageDetailsActivity.this.leaveMessage.replyCount = replies.size();

                        if (handler != null) {
                            handler.post(new RenderRepliesTask(replies));
                        }
                    }
                } else {
                    // A null response is treated as a network failure: a toast plus the error
                    // view.
                    if (handler != null) {
                        handler.sendEmptyMessage(0);
                        handler.post(new ShowNetworkErrorRunnable());
                    }
                }
            } catch (NetUtils.NetworkException e) {
                loadingReplies = false;

                if (handler != null) {
                    handler.sendEmptyMessage(0);
                    handler.post(new ShowNetworkErrorRunnable());
                }
            } finally {
                // Runs on every path, so each load ends by clearing the flag and posting
                // ShowContentRunnable.
                loadingReplies = false;

                if (handler != null) {
                    handler.post(new ShowContentRunnable());
                }
            }
        }
    }

    /**
     * Runs on the main thread. It redraws the header from the activity's message and rebuilds the
     * reply rows from the list it was given.
     */
    private final class RenderRepliesTask implements Runnable {
        private ArrayList<Message2> replies;

        public RenderRepliesTask(ArrayList<Message2> replies) {
            this.replies = replies;
        }

        @Override
        public void run() {
            // The header is drawn only when both sender and recipient are known. The tags set here
            // are what onClick reads to open a profile.
            if (leaveMessage != null && leaveMessage.sender != null && leaveMessage.recipient != null) {
                avatarView.setPicItem(picDownloader, picLoader, leaveMessage.sender);
                avatarView.setTag(leaveMessage.sender);
                nameText.setText(leaveMessage.sender.name);
                nameText.setTag(leaveMessage.sender);
                contentText.setText(leaveMessage.content);
                timeText.setText(ImageUtils.formatRelativeTime(LeaveMessageDetailsActivity.this, leaveMessage.createdAt, System.currentTimeMillis()));

                String userId = UserPrefs.getUserId(LeaveMessageDetailsActivity.this);
                // Edit, and so delete, is offered only to the signed-in user who is the message's
                // recipient, that is, the owner of the guestbook.
                if (!TextUtils.isEmpty(leaveMessage.recipient.id) && leaveMessage.recipient.id.equals(userId)) {
                    editButton.setVisibility(View.VISIBLE);
                } else {
                    editButton.setVisibility(View.GONE);
                }
            }

            // Rows are rebuilt from scratch, so repeated renders never duplicate them.
            replyContainer.removeAllViews();
            if (replies != null && replies.size() > 0) {
                replyContainer.setVisibility(View.VISIBLE);

                int size = replies.size();
                for (int i = 0; i < size; i++) {
                    View commentItem = getLayoutInflater().inflate(R.layout.comment_item_text, null);
                    TextView commentText = (TextView)commentItem.findViewById(R.id.comment_item_text);
                    Message2 reply = replies.get(i);
                    // Replies without a sender get no row. Each row is the sender name, the colon
                    // string, then the content, with newlines removed, and the name is made a link
                    // to that user.
                    if (reply.sender != null) {
                        String comment = (reply.sender.name + getString(R.string.colon) + reply.content);
                        comment = ImageUtils.removeNewlines(comment).trim();
                        commentText.setText(comment);
                        ImageUtils.linkUserName(commentText, comment, new UserBrief(reply.sender.id, reply.sender.name),
                                LeaveMessageDetailsActivity.this);
                        replyContainer.addView(commentItem, matchWidthParams);
                    }
                }
            } else {
                replyContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Calls made during a running slide are ignored. Showing makes the panel visible before it
     * slides in, while hiding leaves it visible until the slide-out ends.
     */
    private void setCommentPanelShown(boolean shown) {
        if (!animating) {
            if (shown) {
                commentLayout.setVisibility(View.VISIBLE);
                commentEdit.setFocusable(true);
                commentLayout.startAnimation(slideInAnim);
            } else {
                // The keyboard is closed first, so it does not stay open over the screen once the
                // panel is gone.
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);

                commentLayout.startAnimation(slideOutAnim);
            }
        }
    }

    /**
     * After sliding in, the keyboard is forced open and the editor focused. After sliding out, the
     * panel is hidden, only now, so it stays visible during the animation.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        animating = false;

        if (animation == slideInAnim) {
            EditText editText = commentEdit;
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
            editText.requestFocus();
        } else if (animation == slideOutAnim) {
            commentLayout.setVisibility(View.GONE);
        }

    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // Cleared in onAnimationEnd, so setCommentPanelShown ignores calls for the whole duration
        // of a slide.
        animating = true;
    }

    /**
     * Posts one reply to the server on a worker thread and reports the outcome to the handler.
     */
    private final class SendReplyTask implements Runnable {
        private Message2 leaveMessage;
        private String content;

        public SendReplyTask(Message2 leaveMessage, String content) {
            this.leaveMessage = leaveMessage;
            this.content = content;
        }

        @Override
        public void run() {
            try {
                // These early returns send no handler message, so no toast appears.
                if (leaveMessage == null || leaveMessage.recipient == null
                        || TextUtils.isEmpty(leaveMessage.recipient.id)) {
                    return;
                }

                String oauthToken = ImageUtils.getOauthToken(LeaveMessageDetailsActivity.this);
                if (TextUtils.isEmpty(oauthToken)) {
                    return;
                }

                // Posts content, with reply_to set to the original message's id, to the
                // recipient's guestbook messages path. A response containing an id counts as
                // success.
                String url = new UrlBuilder().addSegment(leaveMessage.recipient.id)
                        .addSegment("guestbook").addSegment("messages").toString();
                ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                params.add(new BasicNameValuePair("content", content));
                params.add(new BasicNameValuePair("reply_to", leaveMessage.id));
                JSONObject jsonObject = NetUtils.postJson(LeaveMessageDetailsActivity.this, url, oauthToken, params);
                if (jsonObject != null && jsonObject.has("id")) {
                    // Increments the count on the activity's message, which is the object this
                    // task was given when the reply came from onClick.
                    LeaveMessageDetailsActivity.this.leaveMessage.replyCount++;
                    handler.sendEmptyMessage(100);
                } else {
                    handler.sendEmptyMessage(200);
                }
            } catch (NetUtils.NetworkException e) {
                handler.sendEmptyMessage(200);
            }
        }
    }

    /**
     * Builds the delete confirmation for id 1000. Any other id yields null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 1000: {
                dialog = new AlertDialog.Builder(LeaveMessageDetailsActivity.this)
                        .setTitle(R.string.delete_leave_message_title)
                        .setMessage(R.string.delete_leave_message_hint)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The delete request runs on its own thread and is not waited for:
                                // the screen returns the message with delete_leave_message set to
                                // true and closes at once. A network failure is only printed.
                                if (leaveMessage != null) {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                String recipientId = leaveMessage.recipient.id;
                                                String oauthToken = UserPrefs.getOauthToken(LeaveMessageDetailsActivity.this);
                                                String url = new UrlBuilder().addSegment(recipientId)
                                                        .addSegment("guestbook")
                                                        .addSegment("messages")
                                                        .addSegment("delete").toString();
                                                ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                                                String messageId = leaveMessage.id;
                                                // "ids" carries just this one message's id.
                                                params.add(new BasicNameValuePair("ids", messageId));
                                                NetUtils.postJson(LeaveMessageDetailsActivity.this, url, oauthToken, params);
                                            } catch (NetUtils.NetworkException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }).start();

                                    Intent data = new Intent();
                                    data.putExtra("leave_message", leaveMessage);
                                    data.putExtra("delete_leave_message", true);
                                    setResult(RESULT_OK, data);
                                    finish();

                                }
                            }
                        }).setNegativeButton(R.string.cancel, null).create();
                break;
            }
        }

        return dialog;
    }

    @Override
    public void onBackPressed() {
        // Back undoes one layer per press, in this order: the comment panel, then edit mode, then
        // the screen itself, returning the message as the result.
        if (commentLayout.getVisibility() == View.VISIBLE) {
            setCommentPanelShown(false);
        } else {
            if (editMode) {
                editMode = false;
                updateEditMode();
            } else {
                Intent data = new Intent();
                data.putExtra("leave_message", leaveMessage);
                setResult(RESULT_OK, data);

                super.onBackPressed();
            }
        }
    }
}
