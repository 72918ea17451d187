/*
 * Lets the user find other users, either by a numeric id or name search with paged results, or
 * through a panel of up to four suggested friends with ignore, add and change actions. It also
 * uploads the mutual friend ids of linked Sina and QQ Weibo accounts to the server. Network work
 * runs on plain background threads or a paged load task. Results come back to the main thread as
 * Runnables posted to the handler, and only those Runnables touch views and the result adapter.
 * Suggestion state lives in suggestionQueue, shownSuggestions, excludedKeys and pagingInfo, which
 * the worker threads and the UI thread both use. The suggestion panel and the friend sync both
 * start from onCreate.
 */
package com.dordador.imagetalk;

import android.app.ProgressDialog;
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dordador.imagetalk.model.Conversation;
import com.dordador.imagetalk.model.Identifiable;
import com.dordador.imagetalk.model.SuggestedFriend;
import com.dordador.imagetalk.model.UserBrief;
import com.dordador.imagetalk.view.AvatarView;
import com.dordador.sns.connection.QQWeiboConnection;
import com.dordador.sns.connection.SinaWeiboAccount;
import com.dordador.sns.connection.SnsAccountHelper;
import com.dordador.sns.connection.SnsConnectionHelper.SnsType;
import com.dordador.sns.connection.SnsUser;
import com.dordador.util.ActivityLauncher;
import com.dordador.util.FileCache;
import com.dordador.util.ImageLoader;
import com.dordador.util.ImageUtils;
import com.dordador.util.NetUtils;
import com.dordador.util.NetUtils.NetworkException;
import com.dordador.util.PicLoader;
import com.dordador.util.ToastUtils;
import com.dordador.util.UrlBuilder;
import com.dordador.util.UserPrefs;
import com.dordador.widget.PagedAdapter;
import com.dordador.widget.PagedAdapter.PageRequest;
import com.dordador.widget.PagedAdapter.PageResult;
import com.dordador.widget.PagedAdapter.PagingInfo;
import com.dordador.widget.RotateImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Item clicks come only from the search result list, which onCreate registers with this activity;
 * every other button is dispatched by view id in onClick.
 */
public class FindFriendsActivity extends NetworkBaseActivity implements AdapterView.OnItemClickListener {

    /**
     * These four string keys are not read anywhere in this class.
     */
    final String KEY_SUGGESTION_FRIEND_TYPE = "suggestion_friend_type";
    final String TYPE_MOBILE = "mobile";
    final String TYPE_SNS = "sns";
    final String TYPE_RECOMMENDATION = "recommendation";

    /**
     * Both loaders are passed to every AvatarView this screen binds. They are started in onStart
     * and stopped in onStop, so images load only while the screen is visible.
     */
    private PicLoader picLoader;
    private ImageLoader imageLoader;

    private EditText searchInput;
    ListView listView;
    View shareLayout;
    TextView emptyHint;
    /**
     * Gates new searches. onClick starts a SearchTask only while this is false. SearchTask sets it
     * to true when it begins and resets it in its finally block. Cancelling the progress dialog
     * also resets it.
     */
    Boolean searching = false;
    /**
     * Holds the last query submitted from onClick. SearchResultTask formats it into the "not
     * found" hint, so the hint names the query that was sent and not the current text of the
     * input.
     */
    private String searchQuery;
    private Thread searchThread;
    ProgressDialog progressDialog;

    private LinearLayout suggestionLayoutContainer;
    private View suggestionLayout;

    private RotateImageView refreshImage;

    /**
     * Set by SuggestionRefreshTask while it runs, so loadSuggestions does not start a second full
     * refresh. suggestionsRefreshing plays the same role for SuggestionLoadTask, and onClick
     * checks it before change-some and ignore.
     */
    private boolean suggestionsLoading = false;
    private boolean suggestionsRefreshing = false;

    /**
     * Handed to the QQ Weibo connection in FriendSyncTask when it fetches mutual friends.
     */
    private HashMap<String, SnsUser> snsUserCache = new HashMap<String, SnsUser>();

    /**
     * Null until the first search result is applied. SearchResultTask replaces it with a new
     * PagedAdapter for every search. Every row the search and page tasks add is a FriendItem, and
     * the apply tasks and click handlers cast on that basis.
     */
    PagedAdapter<Identifiable> adapter;
    
    /**
     * Conversation list read from the file cache in onCreate. It stays null when no user id is
     * stored or no cache exists. findConversationId uses it to reopen an existing message thread.
     */
    private ArrayList<Conversation> conversations;

    /**
     * Created with the no-argument constructor while the activity is being built on the main
     * thread, so both its messages and the Runnables posted to it run on the UI thread. Every
     * background task in this class reports back through it.
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {

            // Message codes: 1 closes the spinner and shows the network error toast; 1000 shows
            // the "finding" spinner; 2000 closes it; 3000 closes it and shows the find-failed
            // toast. Other codes are ignored.
            switch (msg.what) {
            case 1:
                progressDialog.dismiss();
                ToastUtils.showShort(FindFriendsActivity.this,
                        getString(R.string.network_connection_occured_error));
                break;
            case 1000:
                progressDialog.setMessage(getString(R.string.finding));
                progressDialog.show();
                break;
            case 2000:
                progressDialog.dismiss();
                break;
            case 3000:
                progressDialog.dismiss();
                ToastUtils.showLong(FindFriendsActivity.this, getString(R.string.find_faield));
                break;
            default:
                break;
            }

        };
    };

    /**
     * One search result row. relationship and commonFriends start as null and are filled later by
     * RelationshipApplyTask and CommonFriendsApplyTask. Those tasks only set a field that is still
     * null, so the first value written wins. getDisplayId gives the user id, or an empty string
     * when the user is missing.
     */
    private final class FriendItem extends Identifiable {
        public UserBrief user; // 好友信息
        /**
         * getView reads this as follows: 0 shows the request button, 1 shows the waiting state,
         * any other value shows the message button, and null hides every action.
         */
        public Integer relationship; // 与登陆用户的关系
        public ArrayList<UserBrief> commonFriends; // 共同好友
        
        public FriendItem(UserBrief u) {
            this.user = u;
        }

        @Override
        public final String getDisplayId() {
            if (user != null)
                return user.id;
            else
                return "";
        }
    }

    /**
     * Binds FriendItem rows for the search list. It is wrapped by the PagedAdapter built in
     * SearchResultTask and never placed on the list directly.
     */
    private final class FriendAdapter extends ArrayAdapter<Identifiable> {

        public FriendAdapter(Context context, List<Identifiable> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView,
                ViewGroup parent) {
            // Recycled rows are reused as is. Every field below is rebound on each call, including
            // the hint text and each visibility, so nothing from a previous row leaks through.
            View view = convertView;
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.find_friends_list_item, null);
            }

            // The cast holds because only FriendItem objects with a non-null user are added, by
            // SearchTask and PagedLoadTask. That same fact keeps item.user safe to use below.
            FriendItem item = (FriendItem) getItem(position);

            // 头像和名字
            AvatarView avatarView = (AvatarView) view.findViewById(R.id.find_friends_list_item_avatar);
            avatarView.setPicItem(picLoader, imageLoader, item.user);
            TextView nameView = (TextView) view.findViewById(R.id.find_friends_list_item_name);
            nameView.setText(item.user.name);
            
            // 加为好友，给他发消息
            TextView addFriendView = (TextView) view.findViewById(R.id.find_friends_list_item_add_friend);
            // onClick reads these tags back. The add button carries the whole FriendItem so its
            // relationship can be changed in place; the message button carries only the UserBrief.
            addFriendView.setTag(item);
            View sendMessageBtn = view.findViewById(R.id.find_friends_list_item_message);
            sendMessageBtn.setTag(item.user);
            
            // 共同好友
            TextView commonFriendsHint = (TextView)view.findViewById(R.id.find_friends_list_item_common_friends_count_hint);
            // The count hint is filled only when at least one common friend is known. An empty or
            // missing list clears it, so a recycled row never shows another user's count.
            if (item.commonFriends != null && item.commonFriends.size() > 0) {
                commonFriendsHint.setText(getString(R.string.common_friends_count_template, item.commonFriends.size()));
            }
            else {
                commonFriendsHint.setText("");
            }

            String userId = UserPrefs.getUserId(getContext());

            // Actions appear only once a relationship is known and the row is not the signed-in
            // user; with no stored user id every row qualifies. Example: signed in as "42", a row
            // for user "42" falls to the else branch and hides all three views.
            if (item.relationship != null && (
            // 自己找到自己
                    TextUtils.isEmpty(userId) || !userId.equals(item.user.id))) {
                // The Integer is unboxed here, which is safe because the enclosing condition
                // already checked it for null.
                if (item.relationship == 0) {
                    addFriendView.setVisibility(View.VISIBLE);
                    addFriendView.setText(R.string.request_to_be_friends);
                    addFriendView.setBackgroundResource(R.drawable.btn_grey_alpha_drawable);
                    sendMessageBtn.setVisibility(View.GONE);
                    commonFriendsHint.setVisibility(View.VISIBLE);
                }
                else if (item.relationship == 1) {
                    addFriendView.setVisibility(View.VISIBLE);
                    addFriendView.setText(R.string.waiting_makesure);
                    addFriendView.setBackgroundResource(R.drawable.btn_grey_alpha_selected_background);
                    sendMessageBtn.setVisibility(View.GONE);
                    commonFriendsHint.setVisibility(View.GONE);
                }
                else {
                    addFriendView.setVisibility(View.GONE);
                    sendMessageBtn.setVisibility(View.VISIBLE);
                    commonFriendsHint.setVisibility(View.GONE);
                }
            }
            else {
                addFriendView.setVisibility(View.GONE);
                sendMessageBtn.setVisibility(View.GONE);
                commonFriendsHint.setVisibility(View.GONE);
            }

            return view;
        }
    }

    /**
     * Order matters. The conversation cache is read first. Views are looked up next, because the
     * suggestion and friend sync threads started at the end post Runnables that touch refreshImage
     * and the suggestion layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        picLoader = new PicLoader(this);
        imageLoader = new ImageLoader();
        
        // 读旧的会话缓存
        String userId = UserPrefs.getUserId(this);
        if (!TextUtils.isEmpty(userId)) {
            // The cache is a JSON object whose "data" array holds conversations. Entries that are
            // not objects or that Conversation.fromJson rejects are skipped, so the list may be
            // empty but is never null once a cache object exists.
            JSONObject jobj = FileCache.getMessages(userId);
            if (jobj != null) {
                conversations = new ArrayList<Conversation>();
                JSONArray array = jobj.optJSONArray("data");
                if (array != null) {
                    for (int i = 0; i < array.length(); ++i) {
                        JSONObject obj = array.optJSONObject(i);
                        Conversation c = Conversation.fromJson(obj);
                        if (c != null) {
                            conversations.add(c);
                        }
                    }
                }
            }
        }

        setContentView(R.layout.find_friends);

        this.searchInput = (EditText) findViewById(R.id.find_friends_search_input);
        this.listView = (ListView) findViewById(R.id.find_friends_list);
        // The result list stays hidden until a search with at least one row is applied; the share
        // options are shown in its place.
        listView.setVisibility(View.GONE);

        emptyHint = (TextView) findViewById(R.id.find_friends_list_empty_hint);

        progressDialog = new ProgressDialog(FindFriendsActivity.this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        this.shareLayout = findViewById(R.id.find_friends_share_layout);
        shareLayout.setVisibility(View.VISIBLE);
        
        this.suggestionLayout = findViewById(R.id.find_friends_suggestion_layout);
        // Stays hidden until SuggestionsLoadedTask has at least one suggestion to show.
        suggestionLayout.setVisibility(View.GONE);
        this.suggestionLayoutContainer = (LinearLayout)findViewById(R.id.find_friends_suggestion_friends_layout);
        this.refreshImage = (RotateImageView)findViewById(R.id.find_friends_suggestion_friends_refresh_img);
        

        listView.setOnItemClickListener(FindFriendsActivity.this);

        // Cancelling only closes the dialog and clears searching so another search can start. A
        // SearchTask that is already running keeps going and still posts its result.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                progressDialog.dismiss();

                searching = false;
            }
        });

        // Swaps the list and the share options as the query text changes. Example: with an adapter
        // of one row or none, typing shows the share options; with more rows it shows the list.
        // Clearing the text empties the adapter and hides the list.
        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start,
                    int before, int count) {
                // Any edit hides a "not found" hint left over from the previous search.
                emptyHint.setVisibility(View.GONE);
                if (s.length() > 0) {
                    if (adapter == null || adapter.getCount() <= 1) {
                        shareLayout.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }
                    else {
                        shareLayout.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (adapter != null) {
                        adapter.clearItems();
                        adapter.notifyDataSetChanged();
                    }
                    listView.setVisibility(View.GONE);
                    shareLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // 载入推荐联系人
        loadSuggestions();
        new Thread(new FriendSyncTask()).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Handles an OK result for request code 374364 that carries "user_id". Each loaded row for
        // that user is set to 1 (pending). RelationshipApplyTask only fills null values, so a
        // later server answer will not reset these rows.
        if (resultCode == RESULT_OK && requestCode == 374364) {
            String userId = intent.getStringExtra("user_id");
            if (!TextUtils.isEmpty(userId) && adapter != null) {
                for (int i = 0; i < adapter.getCount(); ++i) {
                    FriendItem item = (FriendItem) adapter.getItem(i);
                    if (item != null && item.user.id.equals(userId)) {
                        item.relationship = 1;
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Dispatches button clicks by view id. Search, change-some, ignore and add start background
     * work; the other buttons open other screens.
     */
    public void onClick(View view) {

        switch (view.getId()) {
        case R.id.find_friends_search:
            // The query is trimmed, so input made only of spaces never starts a search.
            String q = searchInput.getText().toString().trim();
            synchronized (searching) {
                if (!searching && !TextUtils.isEmpty(q)) {
                    ImageUtils.hideKeyboard(this, searchInput);
                    searchQuery = q;
                    searchThread = new Thread(new SearchTask(q));
                    searchThread.start();
                }
            }

            break;
        // 换一换
        case R.id.find_friends_suggestion_friends_change_some:
            // Change-some is ignored while a SuggestionLoadTask runs. If the server has another
            // page or suggestions are still queued, four replacements are fetched with no replaced
            // view, so SuggestionApplyTask clears the panel first. Otherwise a full refresh
            // restarts from the first page.
            if(!suggestionsRefreshing)
            {
                if((pagingInfo != null && pagingInfo.hasNext()) || !suggestionQueue.isEmpty())
                {
                    new Thread(new SuggestionLoadTask(pagingInfo, 4, null)).start();
                }
                else
                {
                    loadSuggestions();
                }
            }
            break;
        // 从手机通讯录中查找
        case R.id.find_friends_contacts:
            ActivityLauncher.openContacts(this);
            break;
        // 从新浪微博中查找
        case R.id.find_friends_sina_weibo:
            startActivity(new Intent(FindFriendsActivity.this, SinaWeiboFriendsActivity.class));
            break;
        // 从腾讯微博中查找
        case R.id.find_friends_qq_weibo:
            startActivity(new Intent(FindFriendsActivity.this, QQWeiboFriendsActivity.class));
            break;
        // 从共同好友中查找
        case R.id.find_friends_common_friends:
            startActivity(new Intent(FindFriendsActivity.this, RecommendationFriendsActivity.class));
            break;
        // 加为好友
        case R.id.find_friends_list_item_add_friend:
            FriendItem item = (FriendItem) view.getTag();
            // Acts only when the relationship is unknown or 0. The row is marked pending locally
            // and redrawn, and the user is then passed to ImageUtils.saveUserProfileLocation.
            if (item != null && (item.relationship == null || item.relationship == 0)) {
                item.relationship = 1;
                adapter.notifyDataSetChanged();
                ImageUtils.saveUserProfileLocation(this, item.user);
            }
            break;
        // 给他发消息
        case R.id.find_friends_list_item_message:
            UserBrief user = (UserBrief) view.getTag();
            if (user != null) {
                // Reuses an existing conversation when one is cached. Without one, the thread
                // screen is opened with only "post_to", so it starts from the recipient alone.
                String conversationId = findConversationId(user);
                // 找不到，造伪造的对话
                if(TextUtils.isEmpty(conversationId))
                {
                    Intent intent = new Intent(this, MessageThreadActivity.class);
                    intent.putExtra("post_to", user);
                    startActivity(intent);
                }
                else
                {
                    Intent intent = new Intent(this, MessageThreadActivity.class);
                    intent.putExtra("message_thread_id", conversationId);
                    intent.putExtra("post_to", user);
                    startActivity(intent);
                }
            }
            break;
        // 点头像进看user profile
        case R.id.find_friends_suggestion_friend_item_avatar:
            UserBrief user2 = (UserBrief)view.getTag();
            if(user2 != null)
                ActivityLauncher.openUserProfile(FindFriendsActivity.this, user2);
            break;
        // 忽略掉那一个
        case R.id.find_friends_suggestion_friend_item_ignore:
            // Ignoring is blocked while a SuggestionLoadTask runs. The button is disabled at once
            // so it cannot be pressed twice. The server is told in the background while the
            // suggestion leaves the queue and the panel.
            if(!suggestionsRefreshing)
            {
                view.setClickable(false);
                view.setBackgroundResource(R.drawable.btn_left_pressed);

                SuggestionTag t = (SuggestionTag)view.getTag();
                SuggestedFriend friend = (SuggestedFriend)t.suggestion;
                String removeId = friend.id;
                new Thread(new IgnoreTask(removeId)).start();

                removeSuggestionById(friend.id);

                // removeSuggestionView reports how many rows it took out, which can be more than
                // one when the same user appears from several sources. That many replacements are
                // then requested for the panel.
                int count = removeSuggestionView(t.view);
                new Thread(new SuggestionLoadTask(pagingInfo, count, t.view)).start();
            }
            break;
        // 添加那一个
        case R.id.find_friends_suggestion_friend_item_add_friend:
            // Unlike ignore, this branch does not check suggestionsRefreshing. It disables the
            // pressed button and then follows the same remove-and-replace steps.
            view.setClickable(false);
            view.setBackgroundResource(R.drawable.btn_right_pressed);

            SuggestionTag t = (SuggestionTag)view.getTag();
            SuggestedFriend friend = (SuggestedFriend)t.suggestion;

            // 为了换掉那个多的，先从suggestion queue中删掉
            ImageUtils.saveUserProfileLocation(this, new UserBrief(friend.id, friend.name));

            removeSuggestionById(friend.id);

            int count = removeSuggestionView(t.view);
            new Thread(new SuggestionLoadTask(pagingInfo, count, t.view)).start();
            break;
        default:
            break;
        }
    }

    /**
     * Removes every queued suggestion whose display id equals the given id, so one user suggested
     * from several sources is dropped completely. Matches are collected first and removed
     * afterwards, so removal cannot shift the indexes of the scan. The lock keeps worker threads
     * from adding to the queue meanwhile. A null or empty id does nothing.
     */
    private void removeSuggestionById(String id)
    {
        if(!TextUtils.isEmpty(id))
        {
            synchronized (suggestionQueue) {
            ArrayList<Identifiable> removeList = new ArrayList<Identifiable>();
            for(int i = 0; i < suggestionQueue.size(); ++i)
            {
                if(id.equals(suggestionQueue.get(i).getDisplayId()))
                {
                    removeList.add(suggestionQueue.get(i));
                }
            }
            for(int i = 0; i < removeList.size(); ++i)
            {
                suggestionQueue.remove(removeList.get(i));
            }
            }
        }
    }
    
    /**
     * Returns the id of the first cached conversation in which the signed-in user and the target
     * each appear as sender or receiver, or null if none matches. Example: signed in as "7" and
     * target "9", a conversation from "9" to "7" matches. conversations is only non-null when
     * onCreate found a stored user id.
     */
    private String findConversationId(UserBrief user)
    {
        String userId = UserPrefs.getUserId(this);
        if(conversations != null)
        {
            for(int i = 0; i < conversations.size(); ++i)
            {
                Conversation conversation = conversations.get(i);
                String senderId = conversation.sender.id;
                String receiverId = conversation.receiver.id;
                if ((userId.equals(senderId) || userId.equals(receiverId))
                        && (user.id.equals(senderId) || user.id.equals(receiverId))) {
                    return conversation.id;
                }
            }
        }
        
        return null;
    }
    
    @Override
    protected void onStart() {
        super.onStart();

        picLoader.start();
        imageLoader.start();
    }

    @Override
    protected void onStop() {
        super.onStop();

        picLoader.stop();
        imageLoader.stop();
    }

    /**
     * Runs one search off the main thread. It shows the spinner, fetches the first 20 matches,
     * turns them into FriendItem rows and starts the relationship and common-friend lookups. Its
     * finally block always posts a SearchResultTask, even after an error.
     */
    private final class SearchTask implements Runnable {

        private String query;

        public SearchTask(String query) {
            this.query = query;
        }

        @Override
        public void run() {

            JSONObject jobj = null;
            PagingInfo pagingInfo = null;
            PageRequest pageRequest = null;

            ArrayList<Identifiable> friendList = new ArrayList<Identifiable>();
            try {
                handler.sendEmptyMessage(1000);

                searching = true;

                Context context = FindFriendsActivity.this;
                String oauth_token = ImageUtils.getOauthToken(context);

                String url;
                // Digit-only queries search by id, anything else by name. Example: "12345" sends
                // id=12345 and "bob" sends name=bob. onClick never passes an empty query here.
                if (TextUtils.isDigitsOnly(query)) // 按照数字找
                {
                    url = new UrlBuilder()
                            .path("search").path("profile")
                            .param("id", query)
                            .param("start", "0")
                            .param("count", String.valueOf(20)).toString();
                    // pageRequest keeps the same path and search parameter but leaves out start
                    // and count. It is handed to the PagedAdapter together with the paging data
                    // from this response.
                    ArrayList<String> urlPathSegments = new ArrayList<String>();
                    urlPathSegments.add("search");
                    urlPathSegments.add("profile");
                    ArrayList<BasicNameValuePair> urlParams = new ArrayList<BasicNameValuePair>();
                    urlParams.add(new BasicNameValuePair("id", query));
                    pageRequest = new PageRequest(urlPathSegments, urlParams);
                }
                else // 按照name找
                {
                    url = new UrlBuilder()
                            .path("search").path("profile")
                            .param("name", query)
                            .param("start", "0")
                            .param("count", String.valueOf(20)).toString();
                    ArrayList<String> urlPathSegments = new ArrayList<String>();
                    urlPathSegments.add("search");
                    urlPathSegments.add("profile");
                    ArrayList<BasicNameValuePair> urlParams = new ArrayList<BasicNameValuePair>();
                    urlParams.add(new BasicNameValuePair("name", query));
                    pageRequest = new PageRequest(urlPathSegments, urlParams);
                }

                jobj = NetUtils.getJson(context, url, oauth_token);
                // A null response or an "error" key shows the find-failed toast and returns. The
                // finally block still posts an empty result with null paging, so the "not found"
                // hint is shown.
                if (jobj == null || jobj.has("error")) {
                    if (handler != null) {
                        handler.sendEmptyMessage(3000);
                    }
                    return;
                }
                else {
                    pagingInfo = PagingInfo.fromJson(jobj.optJSONObject("paging"));
                }

                String[] userIds = null;
                JSONArray jarr = jobj.optJSONArray("data");
                if (jarr != null) {
                    // The id array has one slot for each "data" entry. A slot stays null when
                    // UserBrief.fromJson rejects its entry, and that user gets no row.
                    userIds = new String[jarr.length()];

                    for (int i = 0; i < userIds.length; ++i) {
                        JSONObject fobj = jarr.optJSONObject(i);
                        UserBrief user = UserBrief.fromJson(fobj);

                        FriendItem friendItem = new FriendItem(user);
                        if (user != null) {
                            friendList.add(friendItem);
                            userIds[i] = user.id;
                        }
                    }
                }
                // The spinner is closed before the follow-up lookups start, because they update
                // rows in place and do not block the list.
                handler.sendEmptyMessage(2000);

                // 查与这些好友的关系
                if (userIds != null && userIds.length != 0) {
                    // 查看与好友的关系
                    new Thread(new RelationshipTask(userIds)).start();
                }
                // 查共同好友
                if (userIds != null && userIds.length != 0) {
                    // Both lookups start before finally posts the result. Each apply task works on
                    // whichever adapter is current when it runs on the UI thread.
                    new Thread(new CommonFriendsTask(userIds)).start();
                }
            } catch (NetworkException e) {
                searching = false;
                e.printStackTrace();
                if (handler != null) {
                    handler.sendEmptyMessage(1);
                }
            } finally {
                searching = false;
                if (handler != null) {
                    handler.post(new SearchResultTask(friendList, pageRequest, pagingInfo));
                }
            }
        }
    }

    /**
     * Runs on the UI thread. It hides the share options, wraps the rows in a new FriendAdapter and
     * PagedAdapter that replace any earlier results, and shows either the list or the "not found"
     * hint.
     */
    private final class SearchResultTask implements Runnable {

        private ArrayList<Identifiable> friendList;
        private PageRequest pageRequest;
        private PagingInfo pagingInfo;

        public SearchResultTask(ArrayList<Identifiable> friendList, PageRequest pageRequest, PagingInfo pagigInfo) {
            this.friendList = friendList;
            this.pageRequest = pageRequest;
            this.pagingInfo = pagigInfo;
        }

        @Override
        public void run() {

            shareLayout.setVisibility(View.GONE);
            if (friendList != null) {
                FriendAdapter fa = new FriendAdapter(FindFriendsActivity.this, friendList);
                adapter = new PagedAdapter<Identifiable>(FindFriendsActivity.this, fa, pageRequest, pagingInfo) {

                    @Override
                    protected void loadPage(String nextRequest) {
                        // Later pages are loaded by a PagedLoadTask that gets the current adapter
                        // field and the next request string chosen by PagedAdapter.
                        new PagedLoadTask(FindFriendsActivity.this.adapter, nextRequest).execute();
                    }
                };

                listView.setAdapter(adapter);

                // An empty result still installs the new adapter, so rows from the previous search
                // are gone while the "not found" hint is shown.
                if (friendList.size() > 0) {
                    listView.setVisibility(View.VISIBLE);
                    emptyHint.setVisibility(View.GONE);
                }
                else {
                    listView.setVisibility(View.GONE);
                    emptyHint.setText(String.format(getString(R.string.friend_not_found), searchQuery));
                    emptyHint.setVisibility(View.VISIBLE);
                }
            }
            else {
                listView.setVisibility(View.GONE);
                emptyHint.setText(String.format(getString(R.string.friend_not_found), searchQuery));
                emptyHint.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Loads one further page of search results for PagedAdapter. It parses rows the same way as
     * SearchTask and starts the same two lookups for the new users.
     */
    private final class PagedLoadTask extends FeedAppendTask {
        
        public PagedLoadTask(PagedAdapter<Identifiable> adapter, String query)
        {
            super(adapter, query);
        }

        @Override
        protected java.lang.Object doInBackground(Object... params) {
            return loadPage();
        }

        /**
         * The request string is used as the whole URL. A null response or one without "data"
         * returns null and no page. Note that SearchTask checks for "error" instead.
         */
        private PageResult loadPage() {
            ArrayList<Identifiable> friendList = new ArrayList<Identifiable>();
            try {
                Context context = FindFriendsActivity.this;
                String oauth_token = ImageUtils.getOauthToken(context);

                JSONObject jobj = NetUtils.getJson(context, query, oauth_token);

                if (jobj == null || !jobj.has("data")) {
                    return null;
                }

                PagingInfo pagingInfo = PagingInfo.fromJson(jobj.optJSONObject("paging"));

                String[] userIds = null;
                JSONArray jarr = jobj.optJSONArray("data");
                if (jarr != null) {
                    userIds = new String[jarr.length()];

                    for (int i = 0; i < userIds.length; ++i) {
                        JSONObject fobj = jarr.optJSONObject(i);
                        UserBrief user = UserBrief.fromJson(fobj);

                        FriendItem friendItem = new FriendItem(user);
                        if (user != null) {
                            friendList.add(friendItem);
                            userIds[i] = user.id;
                        }
                    }
                }

                // 查与这些好友的关系
                if (userIds != null && userIds.length != 0) {
                    // 查看与好友的关系
                    new Thread(new RelationshipTask(userIds)).start();
                }
                // 查共同好友
                if (userIds != null && userIds.length != 0) {
                    // The apply tasks only fill fields that are still null, so rows from earlier
                    // pages keep what they already have while the new page's rows get filled.
                    new Thread(new CommonFriendsTask(userIds)).start();
                }
                return new PageResult(friendList, pagingInfo);
            } catch (NetworkException e) {
                e.printStackTrace();
                // A network failure on a later page shows the connection error toast, and the
                // method returns null.
                handler.sendEmptyMessage(1);
            }

            return null;
        }
    }

    /**
     * Asks the server how the signed-in user relates to each listed id. It builds a map from id to
     * relationship code and posts it for RelationshipApplyTask. It does nothing without a stored
     * user id and token, or when the joined id string is empty.
     */
    private final class RelationshipTask implements Runnable {

        private String[] ids;

        public RelationshipTask(String[] ids) {
            this.ids = ids;
        }

        @Override
        public void run() {

            try {
                Context context = FindFriendsActivity.this;
                String userId = UserPrefs.getUserId(context);
                String oauth_token = UserPrefs.getOauthToken(context);

                if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(oauth_token)) {
                    return;
                }

                String idstr = ImageUtils.joinStrings(ids);

                if (TextUtils.isEmpty(idstr)) {
                    return;
                }

                String url = new UrlBuilder()
                        .path(userId).path("relationship")
                        .param("ids", idstr).toString();

                // Any failure (null response, an "error" key or a network exception) ends the task
                // quietly, and the rows keep a null relationship with their actions hidden.
                JSONObject obj = NetUtils.getJson(context, url, oauth_token);

                if (obj == null || obj.has("error")) {
                    return;
                }

                JSONArray array = obj.optJSONArray("data");
                if (array != null) {
                    HashMap<String, Integer> isFriendMap = new HashMap<String, Integer>();
                    for (int i = 0; i < array.length(); ++i) {
                        JSONObject friendRelationshipObj = array.optJSONObject(i);
                        if (friendRelationshipObj != null) {
                            String friendId = friendRelationshipObj.optString("id");
                            // optInt gives 0 when the field is missing or not a number, so such an
                            // entry shows the request button.
                            int relationship = friendRelationshipObj.optInt("relationship");
                            isFriendMap.put(friendId, relationship);
                        }
                    }

                    // 更新界面到好友关系
                    handler.post(new RelationshipApplyTask(isFriendMap));
                }
            } catch (NetworkException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Tells the server the user is not interested in one suggestion. The response is not acted on,
     * and the suggestion has already left the panel whatever the outcome.
     */
    private final class IgnoreTask implements Runnable {
        private String targetId;
        public IgnoreTask(String targetId)
        {
            this.targetId = targetId;
        }
        
        public void run()
        {
            try {
                Context context = FindFriendsActivity.this;
                String userId = UserPrefs.getUserId(context);
                String oauth_token = UserPrefs.getOauthToken(context);

                // Needs a target id and a signed-in user with a token; otherwise nothing is sent.
                if (TextUtils.isEmpty(targetId) || TextUtils.isEmpty(userId) || TextUtils.isEmpty(oauth_token)) {
                    return;
                }
                
                String url = new UrlBuilder()
                .path("suggestions").path("users").path("not_interested").toString();
                
                ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                params.add(new BasicNameValuePair("ids", targetId));

                JSONObject obj = NetUtils.postJson(context, url, oauth_token, params);
                if(obj != null)
                {
                    String status = obj.optString("status");
                    if("ignored".equals(status))
                    {
                        // 处理完了……
                    }
                }
            } catch (NetworkException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies relationship codes to the loaded rows on the UI thread. Only rows whose relationship
     * is still null are filled. Example: a row already set to 1 by onActivityResult keeps 1 even
     * if the server answers 0. An empty or null map changes nothing.
     */
    private final class RelationshipApplyTask implements Runnable {

        private HashMap<String, Integer> relationships;

        public RelationshipApplyTask(HashMap<String, Integer> relationships) {
            this.relationships = relationships;
        }

        @Override
        public void run() {
            if (relationships != null && !relationships.isEmpty()) {
                if (adapter != null) {
                    for (int i = 0; i < adapter.getCount(); ++i) {
                        FriendItem item = (FriendItem) adapter.getItem(i);
                        if (item != null) {
                            Integer relationship = relationships.get(item.user.id);
                            if (relationship != null && item.relationship == null) {
                                item.relationship = relationship;
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Fetches the common friends of the signed-in user with each listed id and posts a map from id
     * to list for CommonFriendsApplyTask. It has the same preconditions and quiet failure as
     * RelationshipTask.
     */
    private final class CommonFriendsTask implements Runnable {

        private String[] ids;

        public CommonFriendsTask(String[] ids) {
            this.ids = ids;
        }

        @Override
        public void run() {

            try {
                Context context = FindFriendsActivity.this;
                String userId = UserPrefs.getUserId(context);
                String oauth_token = UserPrefs.getOauthToken(context);

                if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(oauth_token)) {
                    return;
                }

                String idstr = ImageUtils.joinStrings(ids);

                if (TextUtils.isEmpty(idstr)) {
                    return;
                }

                String url = new UrlBuilder()
                        .path(userId).path("common_friends")
                        .param("ids", idstr).toString();

                JSONObject obj = NetUtils.getJson(context, url, oauth_token);

                if (obj == null || obj.has("error")) {
                    return;
                }

                JSONArray array = obj.optJSONArray("data");
                if (array != null) {
                    HashMap<String, ArrayList<UserBrief>> friendCommonFriends = new HashMap<String, ArrayList<UserBrief>>();
                    for (int i = 0; i < array.length(); ++i) {
                        JSONObject friendRelationshipObj = array.optJSONObject(i);
                        if (friendRelationshipObj != null) {
                            String friendId = friendRelationshipObj.optString("id");
                            
                            // Entries without a "common_friends" array are left out of the map, so
                            // their rows keep null and show no count. Members that
                            // UserBrief.fromJson rejects are skipped.
                            JSONArray commonFriendsArray = friendRelationshipObj.optJSONArray("common_friends");
                            if(commonFriendsArray != null)
                            {
                                ArrayList<UserBrief> commonFriends = new ArrayList<UserBrief>();
                                for(int j = 0; j < commonFriendsArray.length(); ++j)
                                {
                                    JSONObject commonFriendObj = commonFriendsArray.optJSONObject(j);
                                    UserBrief user = UserBrief.fromJson(commonFriendObj);
                                    if(user != null)
                                    {
                                        commonFriends.add(user);
                                    }
                                }
                                
                                friendCommonFriends.put(friendId, commonFriends);
                            }
                        }
                    }

                    // 更新界面到好友关系
                    handler.post(new CommonFriendsApplyTask(friendCommonFriends));
                }
            } catch (NetworkException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills in common friend lists on the UI thread for rows that have none yet, then redraws so
     * getView can show the count hint.
     */
    private final class CommonFriendsApplyTask implements Runnable {

        private HashMap<String, ArrayList<UserBrief>> commonFriends;

        public CommonFriendsApplyTask(HashMap<String, ArrayList<UserBrief>> commonFriends) {
            this.commonFriends = commonFriends;
        }

        @Override
        public void run() {
            if (commonFriends != null && !commonFriends.isEmpty()) {
                if (adapter != null) {
                    for (int i = 0; i < adapter.getCount(); ++i) {
                        FriendItem item = (FriendItem) adapter.getItem(i);
                        if (item != null) {
                            ArrayList<UserBrief> commonFriendList = commonFriends.get(item.user.id);
                            if (commonFriendList != null && item.commonFriends == null) {
                                item.commonFriends = commonFriendList;
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the result list opens a profile here. The suggestion panel's avatars are handled in
        // onClick through their UserBrief tags.
        if (parent == listView) {
            FriendItem item = (FriendItem) adapter.getItem(position);
            if (item != null) {
                ActivityLauncher.openUserProfile(FindFriendsActivity.this, item.user);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press clears a non-empty query; the text watcher then empties the
        // results. Only a back press with an empty query leaves the screen.
        if (!TextUtils.isEmpty(searchInput.getText().toString())) {
            searchInput.setText("");
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Uploads the mutual friend ids of linked Sina Weibo and QQ Weibo accounts to
     * me/thirdparty_friends, tagged "sina" or "tencent", in batches of at most 1000 ids. Each
     * network is handled separately, so a failure on Sina does not stop the QQ upload. Server
     * responses are not read.
     */
    private final class FriendSyncTask implements Runnable {

        @Override
        public void run() {

            Context context = FindFriendsActivity.this;
            String oauthToken = UserPrefs.getOauthToken(context);
            String userId = UserPrefs.getUserId(context);

            // 送新浪好友
            SinaWeiboAccount sinaWeiboAccount = (SinaWeiboAccount) SnsAccountHelper.loadAccount(
                    getContentResolver(), userId, SnsType.SinaWeibo);
            if (sinaWeiboAccount != null) {
                try {
                    ArrayList<String> sinaWeiboFriendIds = sinaWeiboAccount.getMutualFriendIds(context);
                    if (sinaWeiboFriendIds != null) {
                        // Up to 1000 ids go in one post. Larger lists are split into ceil(n/1000)
                        // batches. Example: 2500 ids give 2500 % 1000 = 500 > 0, so 3 batches:
                        // 0-1000, 1000-2000 and 2000-2500. Exactly 2000 ids give 2 batches.
                        if (sinaWeiboFriendIds.size() <= 1000) {
                            String ids = ImageUtils.joinStringList(sinaWeiboFriendIds);
                            String url = new UrlBuilder().path("me").path("thirdparty_friends")
                                    .toString();
                            ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                            params.add(new BasicNameValuePair("type", "sina"));
                            params.add(new BasicNameValuePair("ids", ids));
                            // 发送
                            NetUtils.postJson(context, url, oauthToken, params);
                        } else {
                            // 多于1000个好友的时候，每1000个分批存
                            int pageNum = sinaWeiboFriendIds.size() % 1000 > 0 ? sinaWeiboFriendIds.size() / 1000 + 1
                                    : sinaWeiboFriendIds.size() / 1000;
                            for (int i = 0; i < pageNum; ++i) {
                                String ids = "";
                                // The last batch runs to the end of the list, because it may hold
                                // fewer than 1000 ids.
                                if (i == pageNum - 1) {
                                    ids = ImageUtils.joinStringList(sinaWeiboFriendIds.subList(
                                            i * 1000, sinaWeiboFriendIds.size()));
                                } else {
                                    ids = ImageUtils.joinStringList(sinaWeiboFriendIds.subList(
                                            i * 1000, (i + 1) * 1000));
                                }

                                // A batch whose joined id string is empty is not posted.
                                if (!TextUtils.isEmpty(ids)) {
                                    String url = new UrlBuilder().path("me")
                                            .path("thirdparty_friends").toString();
                                    ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                                    params.add(new BasicNameValuePair("type", "sina"));
                                    params.add(new BasicNameValuePair("ids", ids));
                                    // 发送
                                    NetUtils.postJson(context, url, oauthToken, params);
                                }
                            }
                        }
                    }
                } catch (NetworkException e) {
                    // Only network failures are caught for Sina, and the QQ upload below still
                    // runs.
                    e.printStackTrace();
                }
            }
            // 送QQ微博好友
            QQWeiboConnection qqWeiboConnection = (QQWeiboConnection) SnsAccountHelper.loadAccount(
                    getContentResolver(), userId, SnsType.QQWeibo);
            if (qqWeiboConnection != null) {
                try {
                    // The shared snsUserCache is passed to the QQ fetch. Null users are skipped
                    // when ids are collected, so a batch can carry fewer ids than its slice holds.
                    ArrayList<SnsUser> qqWeiboFriends = qqWeiboConnection
                            .getMutualFriends(context, snsUserCache);
                    if (qqWeiboFriends != null) {
                        if (qqWeiboFriends.size() <= 1000) {
                            List<String> ids = new ArrayList<String>();
                            for (int i = 0; i < qqWeiboFriends.size(); ++i) {
                                SnsUser sinaWeiboUser = qqWeiboFriends.get(i);
                                if (sinaWeiboUser != null) {
                                    ids.add(sinaWeiboUser.id);
                                }
                            }
                            String idsStr = ImageUtils.joinStringList(ids);
                            String url = new UrlBuilder().path("me").path("thirdparty_friends")
                                    .toString();
                            ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                            params.add(new BasicNameValuePair("type", "tencent"));
                            params.add(new BasicNameValuePair("ids", idsStr));
                            // 发送
                            NetUtils.postJson(context, url, oauthToken, params);
                        } else {
                            // 多于1000个好友的时候，每1000个分批存
                            int pageNum = qqWeiboFriends.size() % 1000 > 0 ? qqWeiboFriends.size() / 1000 + 1
                                    : qqWeiboFriends.size() / 1000;
                            for (int i = 0; i < pageNum; ++i) {
                                List<SnsUser> sublist = null;
                                if (i == pageNum - 1) {
                                    sublist = qqWeiboFriends.subList(i * 1000,
                                            qqWeiboFriends.size());
                                } else {
                                    sublist = qqWeiboFriends.subList(i * 1000, (i + 1) * 1000);
                                }

                                if (sublist != null) {
                                    List<String> ids = new ArrayList<String>();
                                    for (int j = 0; j < sublist.size(); ++j) {
                                        SnsUser sinaWeiboUser = sublist.get(j);
                                        if (sinaWeiboUser != null) {
                                            ids.add(sinaWeiboUser.id);
                                        }
                                    }
                                    String idsStr = ImageUtils.joinStringList(ids);
                                    String url = new UrlBuilder().path("me")
                                            .path("thirdparty_friends").toString();
                                    ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                                    params.add(new BasicNameValuePair("type", "tencent"));
                                    params.add(new BasicNameValuePair("ids", idsStr));
                                    // 发送
                                    NetUtils.postJson(context, url, oauthToken, params);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    
    // 推荐好友
    private ArrayList<Identifiable> suggestionQueue = new ArrayList<Identifiable>();
    /**
     * Keys are the id followed by the source, for example id "15" with source "sina" gives
     * "15sina". Fetched suggestions with a key already here are dropped. Because the source is
     * part of the key, the same user from two sources passes this filter twice.
     */
    private HashSet<String> excludedKeys = new HashSet<String>();
    /**
     * Suggestions currently drawn in the panel. It is changed on the UI thread and read by
     * fillExcludedKeys so that shown users are not fetched again.
     */
    private ArrayList<Identifiable> shownSuggestions = new ArrayList<Identifiable>();
    /**
     * Paging data from the latest may_interested response, null before the first one.
     * SuggestionLoadTask receives a copy of the reference when it is constructed and writes the
     * new value back here after each fetch.
     */
    private PagingInfo pagingInfo = null;

    /**
     * Starts a full refresh unless one is already running.
     */
    private void loadSuggestions()
    {
        if(!suggestionsLoading)
        {
            new Thread(new SuggestionRefreshTask()).start();
        }
    }
    /**
     * Restarts the suggestion panel from scratch. It clears the queue and the exclusions, fetches
     * the first 20 suggestions from all four sources, and shows up to four. The rest stay queued
     * for later replacements. Example: 20 fetched gives 4 shown and 16 queued.
     */
    private final class SuggestionRefreshTask implements Runnable
    {
        @Override
        public void run() {
            
            suggestionsLoading = true;
            // The refresh icon spins until SuggestionsLoadedTask stops it.
            handler.post(new StartRotateTask());

            // 清空suggestion queue
            synchronized (suggestionQueue) { suggestionQueue.clear(); }
            excludedKeys.clear();
            
            Context context = FindFriendsActivity.this;
            String oauthToken = UserPrefs.getOauthToken(context);
            String userId = UserPrefs.getUserId(context);
            ArrayList<Identifiable> finalPartList = new ArrayList<Identifiable>();
            try {
                
                String url = new UrlBuilder()
                        .path("suggestions").path("users").path("may_interested")
                        .param("src", "mobile,sina,tencent,common")
                        .param("start", "0")
                        .param("count", String.valueOf(20))
                        .toString();
                
                JSONObject object = NetUtils.getJson(context, url, oauthToken);
                
                if(object != null)
                {
                    pagingInfo = PagingInfo.fromJson(object.optJSONObject("paging"));
                    JSONArray array = object.optJSONArray("data");
                    if(array != null)
                    {
                        for(int i = 0; i < array.length(); ++i)
                        {
                            JSONObject obj = array.optJSONObject(i);
                            SuggestedFriend sf = SuggestedFriend.fromJson(obj);
                            // excludedKeys was just cleared and nothing is added to it during this
                            // loop, so every parsed suggestion is queued, including repeats within
                            // the page.
                            if(sf != null && !excludedKeys.contains(sf.id + sf.source))
                            {
                                synchronized (suggestionQueue) { suggestionQueue.add(sf); }
                            }
                        }
                    }
                }
            }
            catch (NetworkException e) {
                // On a network failure the queue stays empty, so a null list is posted and the
                // panel is hidden.
                e.printStackTrace();
            }
            
            synchronized (suggestionQueue) {
            if (!suggestionQueue.isEmpty()) {
                finalPartList = new ArrayList<Identifiable>();
                // Up to four items are copied out first and then removed by identity, so the
                // removals do not disturb the copy loop's indexes.
                int count = Math.min(4, suggestionQueue.size());
                for (int i = 0; i < count; ++i) {
                    finalPartList.add(suggestionQueue.get(i));
                }

                for (int i = 0; i < finalPartList.size(); ++i) {
                    Identifiable suggestion = finalPartList.get(i);
                    suggestionQueue.remove(suggestion);
                }
            }
            else {
                finalPartList = null;
            }
            }

            // The flag is cleared before the result is posted, so another refresh may start before
            // the panel is redrawn.
            suggestionsLoading = false;
            
            handler.post(new SuggestionsLoadedTask(finalPartList));
        }
    }

    private final class StartRotateTask implements Runnable
    {
        @Override
        public void run() {
            refreshImage.startRotateAnimation();
        }
    }
    
    /**
     * Rebuilds the whole suggestion panel on the UI thread with up to four suggestions and records
     * them as shown. A null or empty list hides the panel. Each row's ignore and add buttons are
     * tagged with a SuggestionTag pairing the suggestion with its row, which onClick and
     * removeSuggestionView read back.
     */
    private final class SuggestionsLoadedTask implements Runnable {
        
        private ArrayList<Identifiable> suggestions;
        public SuggestionsLoadedTask(ArrayList<Identifiable> suggestions)
        {
            this.suggestions = suggestions;
        }

        @Override
        public void run() {
            
            // shownSuggestions is reset even when nothing arrives, so an empty result also clears
            // what fillExcludedKeys treats as shown.
            shownSuggestions.clear();
            refreshImage.stopRotateAnimation();
            if (suggestions != null && suggestions.size() > 0) {
                shownSuggestions.addAll(suggestions);
                
                suggestionLayout.setVisibility(View.VISIBLE);
                suggestionLayoutContainer.removeAllViews();
                
                int count = Math.min(suggestions.size(), 4);
                for (int i = 0; i < count; ++i) {
                    Identifiable suggestion = suggestions.get(i);
                    if (suggestion != null) {
                        View suggestionItemView = getLayoutInflater()
                                .inflate(R.layout.find_friends_suggestion_friend_item, null);
                        AvatarView avatarView = (AvatarView) suggestionItemView
                                .findViewById(R.id.find_friends_suggestion_friend_item_avatar);
                        TextView nameTextView = (TextView) suggestionItemView
                                .findViewById(R.id.find_friends_suggestion_friend_item_name);
                        TextView descriptionView = (TextView) suggestionItemView
                                .findViewById(R.id.find_friends_suggestion_friend_item_description);
                        View ignoreThis = suggestionItemView
                                .findViewById(R.id.find_friends_suggestion_friend_item_ignore);
                        ignoreThis.setTag(new SuggestionTag(suggestion, suggestionItemView));
                        View addThis = suggestionItemView
                                .findViewById(R.id.find_friends_suggestion_friend_item_add_friend);
                        addThis.setTag(new SuggestionTag(suggestion, suggestionItemView));
                        
                        // The source picks the description template: mobile, sina and tencent
                        // include the contact value, and common uses a fixed text. A suggestion
                        // with another source still gets a row, but its avatar, name and
                        // description stay unset.
                        SuggestedFriend item = (SuggestedFriend) suggestion;
                        if ("mobile".equals(item.source)) {
                            UserBrief user = new UserBrief(item.id, item.name);
                            avatarView.setPicItem(picLoader, imageLoader, user);
                            // The avatar's UserBrief tag lets onClick open that user's profile.
                            avatarView.setTag(user);
                            nameTextView.setText(user.name);
                            descriptionView.setText(getString(
                                    R.string.suggestion_friends_list_item_description_contact_template,
                                    item.contact));
                        }
                        else if ("sina".equals(item.source)) {
                            UserBrief user = new UserBrief(item.id, item.name);
                            avatarView.setPicItem(picLoader, imageLoader, user);
                            avatarView.setTag(user);
                            nameTextView.setText(user.name);
                            descriptionView
                                    .setText(getString(R.string.suggestion_friends_list_item_description_sina_weibo_template, item.contact));
                        }
                        else if ("tencent".equals(item.source)) {
                            UserBrief user = new UserBrief(item.id, item.name);
                            avatarView.setPicItem(picLoader, imageLoader, user);
                            avatarView.setTag(user);
                            nameTextView.setText(user.name);
                            descriptionView
                                    .setText(getString(R.string.suggestion_friends_list_item_description_qq_weibo_template, item.contact));
                        }
                        else if("common".equals(item.source)) {
                            UserBrief user = new UserBrief(item.id, item.name);
                            avatarView.setPicItem(picLoader, imageLoader, user);
                            avatarView.setTag(user);
                            nameTextView.setText(user.name);
                            descriptionView
                                    .setText(getString(R.string.suggestion_friends_list_item_description_common));
                        }
                        suggestionLayoutContainer.addView(suggestionItemView);
                    }
                }

            }
            else
            {
                suggestionLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies a batch of replacement suggestions on the UI thread. A null replacedView means
     * change-some, so the panel and the shown list are cleared first. Otherwise the replaced row
     * was already removed by removeSuggestionView, and the new rows are appended at the end, not
     * put back in its place.
     */
    private final class SuggestionApplyTask implements Runnable
    {
        private View replacedView;
        private ArrayList<Identifiable> suggestions;
        public SuggestionApplyTask(View replacedView, ArrayList<Identifiable> suggestions)
        {
            this.replacedView = replacedView;
            this.suggestions = suggestions;
        }

        @Override
        public void run() {
            
            refreshImage.stopRotateAnimation();
            
            if(replacedView == null)
            {
                suggestionLayoutContainer.removeAllViews();
                shownSuggestions.clear();
            }
            
            // A null or empty batch adds nothing. After an ignore this leaves one row fewer, and
            // the panel shrinks.
            if(suggestions != null && !suggestions.isEmpty())
            {
                shownSuggestions.addAll(suggestions);
                
                for(int i = 0; i < suggestions.size(); ++i)
                {
                    Identifiable suggestion = suggestions.get(i);
                    if (suggestion != null) {
                        View suggestionItemView = getLayoutInflater()
                                .inflate(R.layout.find_friends_suggestion_friend_item, null);
                        AvatarView avatarView = (AvatarView) suggestionItemView
                                .findViewById(R.id.find_friends_suggestion_friend_item_avatar);
                        TextView nameTextView = (TextView) suggestionItemView
                                .findViewById(R.id.find_friends_suggestion_friend_item_name);
                        TextView descriptionView = (TextView) suggestionItemView
                                .findViewById(R.id.find_friends_suggestion_friend_item_description);
                        View ignoreThis = suggestionItemView
                                .findViewById(R.id.find_friends_suggestion_friend_item_ignore);
                        ignoreThis.setTag(new SuggestionTag(suggestion, suggestionItemView));
                        View addThis = suggestionItemView
                                .findViewById(R.id.find_friends_suggestion_friend_item_add_friend);
                        addThis.setTag(new SuggestionTag(suggestion, suggestionItemView));

                        // Rows are built exactly as in SuggestionsLoadedTask, but every item in
                        // the batch is added, with no limit of four.
                        SuggestedFriend item = (SuggestedFriend) suggestion;
                        if ("mobile".equals(item.source)) {
                            UserBrief user = new UserBrief(item.id, item.name);
                            avatarView.setPicItem(picLoader, imageLoader, user);
                            avatarView.setTag(user);
                            nameTextView.setText(user.name);
                            descriptionView.setText(getString(
                                    R.string.suggestion_friends_list_item_description_contact_template,
                                    item.contact));
                        }
                        else if ("sina".equals(item.source)) {
                            UserBrief user = new UserBrief(item.id, item.name);
                            avatarView.setPicItem(picLoader, imageLoader, user);
                            avatarView.setTag(user);
                            nameTextView.setText(user.name);
                            descriptionView
                                    .setText(getString(R.string.suggestion_friends_list_item_description_sina_weibo_template, item.contact));
                        }
                        else if ("tencent".equals(item.source)) {
                            UserBrief user = new UserBrief(item.id, item.name);
                            avatarView.setPicItem(picLoader, imageLoader, user);
                            avatarView.setTag(user);
                            nameTextView.setText(user.name);
                            descriptionView
                                    .setText(getString(R.string.suggestion_friends_list_item_description_qq_weibo_template, item.contact));
                        }
                        else if ("common".equals(item.source)) {
                            UserBrief user = new UserBrief(item.id, item.name);
                            avatarView.setPicItem(picLoader, imageLoader, user);
                            avatarView.setTag(user);
                            nameTextView.setText(user.name);
                            descriptionView
                                    .setText(getString(R.string.suggestion_friends_list_item_description_common));
                        }
                        suggestionLayoutContainer.addView(suggestionItemView);
                    }
                }
            }
            // The panel hides once no rows remain. Only SuggestionsLoadedTask makes it visible
            // again.
            if(suggestionLayoutContainer.getChildCount() <= 0)
            {
                suggestionLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fetches replacement suggestions. It rebuilds the exclusions, refills the queue from the
     * server when four or fewer remain, then takes up to count items and posts them with the row
     * they replace. The pagingInfo field here is the activity's paging at construction time and
     * shadows the activity field.
     */
    private final class SuggestionLoadTask implements Runnable {
        
        private PagingInfo pagingInfo;

        public SuggestionLoadTask(PagingInfo pagingInfo, int count, View replacedView)
        {
            this.pagingInfo = pagingInfo;
            this.count = count;
            this.replacedView = replacedView;
        }
        
        /**
         * Rebuilds the exclusion keys from both the shown and the queued suggestions, so neither
         * can be queued a second time by the fetch that follows.
         */
        private void fillExcludedKeys()
        {
            excludedKeys.clear();
            
            if(shownSuggestions != null && !shownSuggestions.isEmpty()) {
                for(int i = 0; i < shownSuggestions.size(); ++i)
                {
                    Identifiable identifiable = shownSuggestions.get(i);
                    if(identifiable instanceof SuggestedFriend) {
                        SuggestedFriend suggestedFriend = (SuggestedFriend)identifiable;
                        excludedKeys.add(suggestedFriend.id + suggestedFriend.source);
                    }
                }
            }
            
            synchronized (suggestionQueue) {
            if(suggestionQueue != null && !suggestionQueue.isEmpty()) {
                for(int i = 0; i < suggestionQueue.size(); ++i)
                {
                    Identifiable identifiable = suggestionQueue.get(i);
                    if(identifiable instanceof SuggestedFriend) {
                        SuggestedFriend suggestedFriend = (SuggestedFriend)identifiable;
                        excludedKeys.add(suggestedFriend.id + suggestedFriend.source);
                    }
                }
            }
            }
        }

        private int count;
        private View replacedView;
        
        @Override
        public void run() {
            
            suggestionsRefreshing = true;
            
            handler.post(new StartRotateTask());
            
            Context context = FindFriendsActivity.this;
            String oauthToken = UserPrefs.getOauthToken(context);
            String userId = UserPrefs.getUserId(context);
            
            ArrayList<Identifiable> finalPartList = new ArrayList<Identifiable>();
            fillExcludedKeys();

            // 如果是第一次，或者排除过滤后已经没有,或者没有更多，需要去服务器取更多
            if (suggestionQueue.size() <= 4) {
                // Without paging or a next page, the first page is fetched again. The exclusions
                // then drop users already shown or queued, so only new users are added.
                if(pagingInfo == null || !pagingInfo.hasNext())
                {
                    // 不要用count了，直接用每次取的数目
                    try {
                        String url = new UrlBuilder()
                                .path("suggestions").path("users").path("may_interested")
                                .param("src", "mobile,sina,tencent,common")
                                .param("start", "0")
                                .param("count", String.valueOf(20))
                                .toString();
                        
                        JSONObject object = NetUtils.getJson(context, url, oauthToken);
                        
                        if(object != null)
                        {
                            FindFriendsActivity.this.pagingInfo = PagingInfo.fromJson(object.optJSONObject("paging"));
                            JSONArray array = object.optJSONArray("data");
                            if(array != null)
                            {
                                for(int i = 0; i < array.length(); ++i)
                                {
                                    JSONObject obj = array.optJSONObject(i);
                                    SuggestedFriend sf = SuggestedFriend.fromJson(obj);
                                    if(sf != null && !excludedKeys.contains(sf.id + sf.source))
                                    {
                                        synchronized (suggestionQueue) { suggestionQueue.add(sf); }
                                    }
                                }
                            }
                        }
                    }
                    catch (NetworkException e) {
                        e.printStackTrace();
                    }
                }
                else
                {
                    try {
                        // Otherwise the next page is requested with the start and count from the
                        // saved paging. The new paging data replaces the activity's field for the
                        // next request.
                        String url = new UrlBuilder()
                                .path("suggestions").path("users").path("may_interested")
                                .param("src", "mobile,sina,tencent, common")
                                .param("start", pagingInfo.next.startText())
                                .param("count", pagingInfo.next.countText())
                                .toString();
                        
                        JSONObject object = NetUtils.getJson(context, url, oauthToken);
                        
                        if(object != null)
                        {
                            FindFriendsActivity.this.pagingInfo = PagingInfo.fromJson(object.optJSONObject("paging"));
                            JSONArray array = object.optJSONArray("data");
                            if(array != null)
                            {
                                for(int i = 0; i < array.length(); ++i)
                                {
                                    JSONObject obj = array.optJSONObject(i);
                                    SuggestedFriend sf = SuggestedFriend.fromJson(obj);
                                    // 这些不要了
                                    if(sf != null && !excludedKeys.contains(sf.id + sf.source))
                                    {
                                        synchronized (suggestionQueue) { suggestionQueue.add(sf); }
                                    }
                                }
                            }
                        }
                    }
                    catch (NetworkException e) {
                        e.printStackTrace();
                    }
                }
            }
            
            synchronized (suggestionQueue) {
            if (!suggestionQueue.isEmpty()) {
                finalPartList = new ArrayList<Identifiable>();
                // count is clamped to what the queue holds. Example: a request for 2 with 1 queued
                // yields one row.
                count = Math.min(count, suggestionQueue.size());
                for (int i = 0; i < count; ++i) {
                    finalPartList.add(suggestionQueue.get(i));
                }

                for (int i = 0; i < finalPartList.size(); ++i) {
                    Identifiable suggestion = finalPartList.get(i);
                    suggestionQueue.remove(suggestion);
                }
            }
            else {
                finalPartList = null;
            }
            }
            // The flag is cleared before the apply task is posted, so ignore and change-some are
            // accepted again at once.
            suggestionsRefreshing = false;
            
            // 往主界面里头添加和替换
            handler.post(new SuggestionApplyTask(replacedView, finalPartList));
        }
    }

    /**
     * Pairs a suggestion with the panel row that shows it. It is stored on the ignore and add
     * buttons of that row.
     */
    private final class SuggestionTag
    {
        public Identifiable suggestion;
        public View view;
        
        public SuggestionTag(Identifiable suggestion, View view) {
            this.suggestion = suggestion;
            this.view = view;
        }
    }

    /**
     * Removes a panel row and any other rows for the same user, and returns the number of rows
     * removed. Example: user "9" shown as both sina and common; ignoring the sina row also removes
     * the common row and returns 2. A row without a tag counts as 1.
     */
    private int removeSuggestionView(View replacedView)
    {
        SuggestionTag t = (SuggestionTag) replacedView.findViewById(
                R.id.find_friends_suggestion_friend_item_ignore)
                .getTag();
        
        suggestionLayoutContainer.removeView(replacedView);
        // Starts at 1 for the row passed in, and each extra matching row adds one.
        int count = 1;
        if(t != null)
        {
            shownSuggestions.remove(t.suggestion);
            if (t.suggestion != null) {
                String displayId = t.suggestion.getDisplayId();
                ArrayList<SuggestionTag> removeTags = new ArrayList<SuggestionTag>();
                for (int i = 0; i < suggestionLayoutContainer.getChildCount(); ++i) {
                    SuggestionTag tt = (SuggestionTag) suggestionLayoutContainer
                            .getChildAt(i)
                            .findViewById(
                                    R.id.find_friends_suggestion_friend_item_ignore)
                            .getTag();
                    // Rows with an empty display id are never treated as the same user.
                    if(tt != null && !TextUtils.isEmpty(displayId) 
                            && tt.suggestion != null 
                            && displayId.equals(tt.suggestion.getDisplayId()))
                    {
                        removeTags.add(tt);
                    }
                }
                
                count = 1;
                for(int i = 0; i < removeTags.size(); ++i)
                {
                    suggestionLayoutContainer.removeView(removeTags.get(i).view);
                    // Removed rows also leave shownSuggestions, so fillExcludedKeys stops
                    // excluding those users.
                    shownSuggestions.remove(removeTags.get(i).suggestion);
                    ++count;
                }
            }
        }
        
        return count;
    }
}
