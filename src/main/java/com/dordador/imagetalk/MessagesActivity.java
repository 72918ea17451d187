/*
 * Shows the signed-in user's conversations in a list beside a slide-out navigation menu. The
 * cached JSON is rendered first. A background ConversationsLoader then fetches the first 20
 * conversations, stores them in FileCache and posts the result back through handler to
 * showConversations. The loading flag is touched only on the main thread and keeps at most one
 * fetch running. A row click starts MessageThreadActivity for a result, so the list reloads on
 * return. A failure shows a full-screen error hint when nothing is listed; otherwise a toast
 * appears over the stale list.
 */
package com.dordador.imagetalk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dordador.imagetalk.model.Conversation;
import com.dordador.imagetalk.model.UserBrief;
import com.dordador.imagetalk.view.AvatarView;
import com.dordador.util.ActivityLauncher;
import com.dordador.util.EmojiSpanner;
import com.dordador.util.FileCache;
import com.dordador.util.ImageUtils;
import com.dordador.util.NetUtils;
import com.dordador.util.UrlBuilder;
import com.dordador.util.UserPrefs;
import com.dordador.widget.HorizontalSlipLayout;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The list of private-message conversations, opened from the left menu. It shows the cached list
 * (FileCache's messages entry, the same one MessageThreadActivity adds new threads to) and then
 * the list from GET me/messages; a row opens its thread.
 */
public class MessagesActivity extends NetworkBaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private HorizontalSlipLayout contentContainer;
    private ListView messageList;
    private View emptyHint;
    private View loadingLayout;
    private View networkErrorHint;

    /**
     * Backing list shared with the adapter by reference. showConversations rewrites it in place
     * and then notifies the adapter.
     */
    private ArrayList<Conversation> conversations = new ArrayList<Conversation>();
    private ConversationAdapter adapter;
    /**
     * Set in loadConversations and cleared in the posted result runnable, both on the main thread.
     * A second request is dropped while one is in flight.
     */
    private boolean loading = false;
    /**
     * Created on the main thread, so runnables posted from the loader thread run where views may
     * be touched.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.messages);
        contentContainer = (HorizontalSlipLayout) findViewById(R.id.messages_content_container);
        messageList = (ListView) findViewById(R.id.messages_list);
        emptyHint = findViewById(R.id.messages_list_empty_hint);
        loadingLayout = findViewById(R.id.messages_loading_layout);
        networkErrorHint = findViewById(R.id.messages_network_err_hint);

        TextView userNameText = (TextView) findViewById(R.id.left_navigation_title_text);
        userNameText.setText(UserPrefs.getUserName(this));

        adapter = new ConversationAdapter(this, conversations);
        messageList.setAdapter(adapter);
        messageList.setOnItemClickListener(this);

        // The cached list shows at once; the server list replaces it when it arrives.
        JSONObject cached = FileCache.getMessages(UserPrefs.getUserId(this));
        if (cached != null) {
            showConversations(cached);
        }
        // The spinner appears only when there was no cache; otherwise the cached rows stay visible
        // while the refresh runs.
        loadConversations(cached == null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from a thread: its messages are now read and it may be new, so the list reloads.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // Request code 1 matches the one onItemClick passes to startActivityForResult. No
            // spinner is shown, because the current rows stay up.
            loadConversations(false);
        }
    }

    @Override
    public void onBackPressed() {
        // While the navigation menu is open, back slides the content over it instead of leaving
        // the screen.
        if (!contentContainer.isRight()) {
            contentContainer.scrollRight();
        } else {
            super.onBackPressed();
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.left_navigation_feeds_item:
            ActivityLauncher.openMainScreen(this);
            break;
        case R.id.left_navigation_hello_imagetalk_world_item:
            ActivityLauncher.openHelloWorld(this);
            break;
        case R.id.left_navigation_myself_item:
            ActivityLauncher.openMySelf(this);
            break;
        case R.id.left_navigation_album_item:
            ActivityLauncher.openMyAlbums(this);
            break;
        case R.id.left_navigation_place_item:
            ActivityLauncher.openPlaces(this);
            break;
        case R.id.left_navigation_notification_item:
            ActivityLauncher.openNotifications(this);
            break;
        case R.id.left_navigation_setting_item:
            ActivityLauncher.openSettings(this);
            break;
        case R.id.left_navigation_message_item:
        // This is already the messages screen, so its menu item and the menu button only move the
        // content pane back.
        case R.id.messages_content_left_navigation_menu:
            contentContainer.scrollRight();
            break;
        case R.id.network_error_hint_refresh:
            // The hint is hidden and the spinner requested, since a retry starts from a screen
            // that may show no rows.
            networkErrorHint.setVisibility(View.GONE);
            loadConversations(true);
            break;
        default:
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Conversation conversation = adapter.getItem(position);
        // Only a non-null conversation opens a thread. Its peer becomes the reply target and its
        // id names the thread to show.
        if (conversation != null) {
            Intent intent = new Intent(this, MessageThreadActivity.class);
            intent.putExtra("post_to", getPeer(conversation));
            intent.putExtra("message_thread_id", conversation.id);
            startActivityForResult(intent, 1);
        }
    }

    /** The other end of a conversation: whichever of sender and receiver is not the current user. */
    private UserBrief getPeer(Conversation conversation) {
        // Returns the sender unless it is missing or is the signed-in user; then it returns the
        // receiver, which may itself be null, so callers check for null.
        if (conversation.sender != null && !UserPrefs.getUserId(this).equals(conversation.sender.id)) {
            return conversation.sender;
        }
        return conversation.receiver;
    }

    /**
     * Starts a fetch on a new thread unless one is running. showLoading only decides whether the
     * spinner appears.
     */
    private void loadConversations(boolean showLoading) {
        if (!loading) {
            loading = true;
            if (showLoading) {
                loadingLayout.setVisibility(View.VISIBLE);
            }
            new Thread(new ConversationsLoader()).start();
        }
    }

    final void showConversations(JSONObject json) {
        conversations.clear();
        // A response without a data array leaves the list empty and shows the empty hint.
        JSONArray data = json.optJSONArray("data");
        if (data != null) {
            for (int i = 0; i < data.length(); i++) {
                Conversation conversation = Conversation.fromJson(data.optJSONObject(i));
                if (conversation != null) {
                    conversations.add(conversation);
                }
            }
        }
        // Rows are ordered by ConversationComparator every time, whether the JSON came from the
        // cache or the server.
        Collections.sort(conversations, new Conversation.ConversationComparator());
        adapter.notifyDataSetChanged();
        emptyHint.setVisibility(conversations.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private final class ConversationsLoader implements Runnable {
        public void run() {
            final Context context = MessagesActivity.this;
            JSONObject json = null;
            try {
                String userId = UserPrefs.getUserId(context);
                // Always the first page (start 0, count 20); older conversations are never
                // requested here.
                String url = new UrlBuilder().appendPath("me").appendPath("messages")
                        .appendParam("start", "0").appendParam("count", "20").toString();
                json = NetUtils.getJson(context, url, UserPrefs.getOauthToken(context));
                // Only a response with data is cached, so a failed or empty reply never overwrites
                // the last good list.
                if (json != null && json.has("data")) {
                    FileCache.setMessages(userId, json);
                }
            } catch (NetUtils.NetworkException e) {
                // A network failure leaves json null and is handled below like an empty reply.
                e.printStackTrace();
            }
            final JSONObject result = json;
            handler.post(new Runnable() {
                public void run() {
                    loading = false;
                    loadingLayout.setVisibility(View.GONE);
                    // Back on the main thread. With data, the list is replaced. Without data, the
                    // error hint appears only when no rows are shown; otherwise a toast leaves the
                    // stale rows visible.
                    if (result != null && result.has("data")) {
                        showConversations(result);
                    } else if (conversations.isEmpty()) {
                        networkErrorHint.setVisibility(View.VISIBLE);
                    } else {
                        ImageUtils.showNetworkUnavailable(MessagesActivity.this);
                    }
                }
            });
        }
    }

    private final class ConversationAdapter extends ArrayAdapter<Conversation> {

        public ConversationAdapter(Context context, ArrayList<Conversation> items) {
            // Resource 0 is never used, because getView inflates its own row layout.
            super(context, 0, items);
        }

        @Override
        public View getView(int position, View cv, ViewGroup parent) {
            if (cv == null) {
                // A row is inflated only when no recycled view is offered; the fields below are
                // rewritten so a reused row shows the new conversation.
                cv = getLayoutInflater().inflate(R.layout.messages_list_item, null);
            }
            Conversation conversation = getItem(position);
            UserBrief peer = getPeer(conversation);

            // A null peer skips the avatar and the name.
            if (peer != null) {
                ((AvatarView) cv.findViewById(R.id.messages_list_item_avatar)).setPicItem(picLoader, imageLoader, peer);
                ((TextView) cv.findViewById(R.id.messages_list_item_name)).setText(peer.name);
            }
            ((TextView) cv.findViewById(R.id.messages_list_item_time)).setText(ImageUtils.formatRelativeDateTime(
                    getContext(), conversation.updatedAt, System.currentTimeMillis()));

            // The summary is wrapped in a Spannable so EmojiSpanner can add its spans before the
            // text is set on the view.
            Spannable summary = new SpannableString(ImageUtils.getMessageSummary(getContext(), conversation));
            EmojiSpanner.applyEmojiSpans(summary, getContext());
            ((TextView) cv.findViewById(R.id.messages_list_item_summary)).setText(summary);

            TextView unreadText = (TextView) cv.findViewById(R.id.messages_list_item_unread);
            if (conversation.unreadCount > 0) {
                // Counts above 99 show the max indicator label instead of the number: 150 shows
                // that label, while 42 shows "42".
                unreadText.setText(conversation.unreadCount > 99 ? getString(R.string.max_indicator_label)
                        : String.valueOf(conversation.unreadCount));
                unreadText.setVisibility(View.VISIBLE);
            } else {
                unreadText.setVisibility(View.GONE);
            }
            return cv;
        }
    }
}
