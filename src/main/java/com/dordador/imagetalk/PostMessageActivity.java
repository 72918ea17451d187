/*
 * Composes a private message to one or more chosen users and posts it. onCreate seeds the receiver
 * list from an intent extra, builds the views and hooks emoji rendering into the input. onClick
 * routes taps: it launches the friend chooser with request code 1000, whose result
 * onActivityResult applies, or it posts the message on a worker thread. The worker reports to the
 * main thread through handler codes 0 to 3, which drive the progress dialog and finish the
 * activity with RESULT_OK on success. The posting flag, shared by both threads, blocks a second
 * post while one runs.
 */
package com.dordador.imagetalk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordador.imagetalk.model.AppEntry;
import com.dordador.imagetalk.model.UserBrief;
import com.dordador.util.EmojiSpanner;
import com.dordador.util.ImageUtils;
import com.dordador.util.NetUtils;
import com.dordador.util.ToastUtils;
import com.dordador.util.UrlBuilder;
import com.dordador.widget.EmoScrollLayout;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class PostMessageActivity extends NetworkBaseActivity implements
        EmoScrollLayout.OnEmoItemChooserListener {
    /**
     * The inflated layout is added with these params so it fills its parent.
     */
    private static final FrameLayout.LayoutParams FULL_LAYOUT_PARAMS = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    /**
     * Recipients of the message; only non-null users are added. It is seeded in onCreate, replaced
     * in onActivityResult and read by the worker thread to build the ids parameter.
     */
    ArrayList<UserBrief> receivers = new ArrayList<UserBrief>();

    /**
     * Set on the UI thread before the worker starts, and cleared on the worker thread. It stops a
     * second post while the first one is still running.
     */
    boolean posting = false;
    private ProgressDialog progressDialog;
    EditText messageInput;
    EmoScrollLayout emoLayout;
    ImageView emoButton;
    private TextView recipientView;
    private TextView contentView;
    private String content;
    private View layoutView;

    /**
     * Built on the thread that creates the activity, so handleMessage runs there and can touch the
     * dialog and finish the activity. The worker thread cannot do that itself. Codes: 0 network
     * error, 1 started, 2 succeeded, 3 failed.
     */
    Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
            case 0: { // Network error
                progressDialog.dismiss();
                ToastUtils.showShort(PostMessageActivity.this,
                        getString(R.string.network_connection_occured_error));
            }
                break;
            case 1: { // Posting started
                progressDialog.setTitle(R.string.post_message);
                progressDialog
                        .setMessage(getString(R.string.posting_message));
                progressDialog.show();
            }
                break;
            case 2: { // Succeeded
                progressDialog
                        .setMessage(getString(R.string.post_message_succeed));
                progressDialog.dismiss();
                // The result is set before finish so the caller receives RESULT_OK.
                setResult(RESULT_OK);
                finish();
            }
                break;
            case 3: { // Failed
                progressDialog.dismiss();
                ToastUtils.showShort(
                        PostMessageActivity.this,
                        getString(R.string.post_message_failed));
            }
                break;
            default:
                break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // With no "post_to" extra the list starts empty, and the send button will refuse until
        // friends are chosen.
        UserBrief user = intent.getParcelableExtra("post_to");
        if (user != null) {
            receivers.add(user);
        }
        // addContentView adds this layout on top of any content already set, rather than replacing
        // it as setContentView would.
        layoutView = getLayoutInflater().inflate(R.layout.post_message, null);
        this.addContentView(this.layoutView, FULL_LAYOUT_PARAMS);

        recipientView = (TextView) findViewById(R.id.post_message_to);
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        messageInput = (EditText) findViewById(R.id.post_message_msg);
        emoLayout = (EmoScrollLayout) findViewById(R.id.emo_scroll_layout);
        // The emoji panel starts hidden; the emo button and the input tap toggle it.
        emoLayout.setVisibility(View.GONE);
        emoButton = (ImageView) findViewById(R.id.post_message_emo_imageview);
        emoButton.setImageResource(R.drawable.emo_drawable);
        emoLayout.setOnEmoItemChooserListener(this);
        // On every change the spans are reapplied over the whole text and the cursor is moved past
        // an emoji. A label inserted by onEmoItemSelected is rendered through this path.
        messageInput.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                EmojiSpanner.applyEmojiSpans(messageInput.getText(), PostMessageActivity.this);
                EmojiSpanner.moveCursorPastEmoji(s, messageInput);
            }


            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });
        // Tapping the input closes the emoji panel and resets the icon, so the panel and keyboard
        // are not shown together.
        messageInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emoLayout.setVisibility(View.GONE);
                emoButton.setImageResource(R.drawable.emo_drawable);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The outer switch is on the result code and the inner one on the request code; only
        // request 1000 (the friend chooser) is handled.
        switch (resultCode) {
        case Activity.RESULT_OK:
            switch (requestCode) {
            case 1000: {
                ArrayList<UserBrief> newReceivers = data
                        .getParcelableArrayListExtra("choosed_friends");
                // A null extra leaves the previous receivers unchanged.
                if (newReceivers != null) {
                    receivers.clear();
                    for (int i = 0; i < newReceivers.size(); i++) {
                        UserBrief user = newReceivers.get(i);
                        if (user != null) {
                            receivers.add(user);
                        }
                    }
                    // The list is never null here; it is empty when the chooser returned no users
                    // or only nulls, and the label then reverts to share_to.
                    if (receivers == null || receivers.size() == 0) {
                        recipientView.setText(R.string.share_to);
                    } else {
                        StringBuffer names = new StringBuffer();
                        for (int i = 0; i < receivers.size(); i++) {
                            UserBrief user = receivers.get(i);
                            if (user != null && !TextUtils.isEmpty(user.name)) {
                                names.append(user.name);
                                // A separator follows every name except the one at the last index.
                                // For users A, B and C this gives "A<sep>B<sep>C".
                                if (i != receivers.size() - 1) {
                                    names.append(getString(R.string.feed_collection_sperate));
                                }
                            }
                        }
                        recipientView.setText(names.toString());
                    }
                }
                // The keyboard was hidden before the chooser opened, so it is brought back unless
                // the emoji panel is showing.
                if (emoLayout.getVisibility() == View.GONE) {
                    showKeyboard();
                }
            }
                break;

            default:
                break;
            }

            break;
        // Default falls through into RESULT_CANCELED, so any other result code is treated as a
        // cancel and only restores the keyboard.
        default:
        case Activity.RESULT_CANCELED: {

            switch (requestCode) {
            case 1000: {
                if (emoLayout.getVisibility() == View.GONE) {
                    showKeyboard();
                }
            }
                break;
            default:
                break;
            }

        }
            break;
        }
    }

    /**
     * Dispatches taps by view id.
     */
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
        case R.id.post_message_add:
            hideKeyboard();
            intent = new Intent(this, FriendChooserActivity.class);
            // Non-null receivers are copied under "choosed_friends", the same key the chooser's
            // result is read from, so current picks can be preselected.
            ArrayList<UserBrief> selectedFriends = new ArrayList<UserBrief>();
            if (receivers != null) {
                for (int i = 0; i < receivers.size(); i++) {
                    UserBrief user = receivers.get(i);
                    if (user != null) {
                        selectedFriends.add(user);
                    }
                }
            }
            intent.putExtra("choosed_friends", selectedFriends);
            startActivityForResult(intent, 1000);
            break;
        case R.id.post_message_ok: {

            // Check receivers
            if (receivers == null || receivers.size() == 0) {
                ToastUtils.showShort(this, getString(R.string.please_choose_receiver));
                break;
            }

            // Check message input
            String msg = messageInput.getText().toString();
            if (TextUtils.isEmpty(msg)) {
                ToastUtils.showShort(this, getString(R.string.please_input_message_to_send));
                break;
            }

            hideKeyboard();

            if (posting) {
                ToastUtils.showShort(this, getString(R.string.posting_message));
                break;
            }
            // Set on the UI thread before the thread starts, so a second tap before the worker
            // runs is already rejected.
            posting = true;

            Thread t = new Thread(new Runnable() {
                public final void run() {
                    posting = true;
                    handler.sendEmptyMessage(1);
                    try {

                        String msg = messageInput.getText().toString();
                        String oauthToken = ImageUtils.getOauthToken(PostMessageActivity.this);
                        ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                        params.add(new BasicNameValuePair("content", msg));
                        // If the joined id string is empty, failure (code 3) is reported without a
                        // request; finally still clears posting.
                        String to = ImageUtils.joinUserIds(receivers);
                        if (!TextUtils.isEmpty(to)) {
                            params.add(new BasicNameValuePair("ids", to));
                            params.add(new BasicNameValuePair("type", String.valueOf(1)));
                        } else {
                            handler.sendEmptyMessage(3);
                            return;
                        }

                        UrlBuilder builder = new UrlBuilder();
                        // The message goes to the messages/inbox path with type 1 and the user ids
                        // in "ids".
                        builder.appendPath("messages").appendPath("inbox");
                        String url = builder.toString();
                        JSONObject json = NetUtils.postJson(
                                PostMessageActivity.this, url, oauthToken, params);
                        // Only a non-null response whose status is "ok" counts as success; any
                        // other response reports code 3.
                        if (json != null && "ok".equals(json.optString("status"))) {
                            handler.sendEmptyMessage(2);
                        } else {
                            handler.sendEmptyMessage(3);
                        }

                    } catch (NetUtils.NetworkException e) {
                        // A network exception becomes code 0, which dismisses the dialog and shows
                        // the connection error toast.
                        e.printStackTrace();
                        handler.sendEmptyMessage(0);
                    } finally {
                        // Runs on every exit, including the early return, so a later post is
                        // allowed again.
                        posting = false;
                    }
                }
            });
            t.start();

        }
            break;
        case R.id.post_message_content_done:
            content = messageInput.getText().toString();
            contentView.setText(content, TextView.BufferType.SPANNABLE);
            // The cast holds because the text was just set with BufferType.SPANNABLE.
            EmojiSpanner.applyEmojiSpans((Spannable) contentView.getText(),
                    PostMessageActivity.this);
            break;
        case R.id.post_message_emo:
            // Opening: the icon changes at once, the keyboard is hidden, and the panel appears 100
            // ms later through ShowEmoPanelTask on the handler. Closing: the panel hides at once
            // and the keyboard is shown.
            if (emoLayout.getVisibility() != View.VISIBLE) {
                emoButton.setImageResource(R.drawable.emo_selected_drawable);
                handler.postDelayed(new ShowEmoPanelTask(), 100);
                hideKeyboard();
            } else {
                emoLayout.setVisibility(View.GONE);
                emoButton.setImageResource(R.drawable.emo_drawable);
                showKeyboard();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Posted delayed on the handler, so it runs on the main thread.
     */
    private final class ShowEmoPanelTask implements Runnable {
        public final void run() {
            emoLayout.setVisibility(View.VISIBLE);
            emoButton.setImageResource(R.drawable.emo_selected_drawable);
        }
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // This toggles the soft input rather than only showing it, then gives the input focus.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
        messageInput.requestFocus();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onEmoItemSelected(AppEntry emo) {
        if (emo != null) {
            int cursorPos = messageInput.getSelectionStart();
            Editable editableContent = messageInput.getEditableText();
            editableContent.insert(cursorPos, emo.label);
        }
    }

}
