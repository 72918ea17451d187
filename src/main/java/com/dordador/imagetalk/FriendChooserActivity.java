/*
 * Lets the user pick people they follow from an alphabetised list and hands the picks back to the
 * caller as the "choosed_friends" result. onResume builds the list from a cached JSON copy when
 * one exists, and otherwise starts FetchFriendsTask on a background thread, which posts
 * ShowFriendsRunnable to the main-thread handler. Each list build turns raw UserDetail objects
 * into FriendItem rows with pinyin (fillDisplayNames), sorts them, and inserts letter headers
 * whose positions go into letterIndex for the side index (addSectionHeaders). Later pages come
 * through FriendPageTask, which appends to friends. Typing filters the rows, taps toggle entries
 * in choosedFriends, and onStop saves pinyin for the friends collected.
 */
package com.dordador.imagetalk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.dordador.imagetalk.FriendChooserAdapter.FriendItem;
import com.dordador.imagetalk.model.Identifiable;
import com.dordador.imagetalk.model.UserBrief;
import com.dordador.imagetalk.model.UserDetail;
import com.dordador.util.ContactComparator;
import com.dordador.util.FileCache;
import com.dordador.util.ImageLoader;
import com.dordador.util.ImageUtils;
import com.dordador.util.NetUtils;
import com.dordador.util.NetUtils.NetworkException;
import com.dordador.util.PicLoader;
import com.dordador.util.PinyinUtils;
import com.dordador.util.PinyinUtils.PinyinEntry;
import com.dordador.util.ToastUtils;
import com.dordador.util.UrlBuilder;
import com.dordador.util.UserPrefs;
import com.dordador.widget.AlphabetListView;
import com.dordador.widget.PagedAdapter;
import com.dordador.widget.PagedAdapter.PageRequest;
import com.dordador.widget.PagedAdapter.PageResult;
import com.dordador.widget.PagedAdapter.PagingInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import android.text.Editable;
import android.text.TextWatcher;

public class FriendChooserActivity extends NetworkBaseActivity implements
        OnItemClickListener {

    /**
     * The what-code FriendPageTask sends to handler when a page fetch fails; handleMessage turns
     * it into a toast.
     */
    private static final int ERROR_NETWORK_CONNECTION_OCCURED = 0x00;
    private static final String TEST_ACCOUNT = "20110813";

    /**
     * Set true by the worker threads while a request runs, and read by onClick so a search or
     * refresh is not started during another fetch.
     */
    private boolean loading = false;
    /**
     * Paging read from the cache in onResume and handed to the adapter built by showCachedFriends;
     * a network fetch passes its own paging to ShowFriendsRunnable instead.
     */
    private PagingInfo paging;

    /**
     * Raw UserDetail objects from the cache, the first fetch and every appended page. The UI
     * thread fills it and onStop hands a copy to SaveFriendsRunnable.
     */
    private ArrayList<Identifiable> friends = new ArrayList<Identifiable>();

    /**
     * Selected users. Starts from the caller's "choosed_friends" extra, which may be absent and
     * leave this null. onItemClick changes it, toListItem reads it to pre-check rows, and the done
     * button returns it.
     */
    private ArrayList<UserBrief> choosedFriends;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard closed when the screen opens, even though it has a search field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Both loaders are given to every FriendChooserAdapter for pictures; they are started in
        // onStart and stopped in onStop.
        tracker2 = new PicLoader(this);
        imageLoader = new ImageLoader();
        choosedFriends = getIntent().getParcelableArrayListExtra("choosed_friends");
        // Loaded once per activity; fillDisplayNames checks this name-to-pinyin map before
        // computing pinyin itself.
        pinyins = PinyinUtils.loadPinyinMap(this);
        setContentView(R.layout.friend_chooser);
        title = (TextView)findViewById(R.id.friend_chooser_title);
        mListView = (AlphabetListView) findViewById(R.id.friend_chooser_friends_list);
        emptyHint = findViewById(R.id.friend_chooser_list_empty_hint);
        loadingLayout = findViewById(R.id.friend_chooser_loading_layout);
        // The loading and error views start hidden and are toggled later only by the posted
        // runnables.
        loadingLayout.setVisibility(View.GONE);
        mNetworkErrorHintView = findViewById(R.id.friend_chooser_network_err_hint);
        mNetworkErrorHintView.setVisibility(View.GONE);
        searchInput = (EditText)findViewById(R.id.friend_chooser_search_input);
        searchButton = findViewById(R.id.friend_chooser_find);
        // the server-side search button is only offered to one account
        String uid = UserPrefs.getUserId(this);
        if(TEST_ACCOUNT.equals(uid)){
        	searchButton.setVisibility(View.VISIBLE);
        }
        else{
            searchButton.setVisibility(View.GONE);
        }
        mListView.setOnItemClickListener(this);
        // Letter taps on the side index scroll the list through letterIndex; see
        // LetterIndexListener.
        mListView.setIndexChangedListenner(new LetterIndexListener(this));
        // Each keystroke in the search box re-filters the list through onSearchTextChanged.
        searchInput.addTextChangedListener(new SearchWatcher(this));
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Started on every onStart and stopped on the matching onStop, so picture loading stops
        // while the screen is hidden.
        tracker2.start();
        imageLoader.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        tracker2.stop();
        imageLoader.stop();
        // Saving pinyin runs off the main thread. It gets a copy, so a fetch that runs later
        // cannot change it while it is being saved.
        new Thread(new SaveFriendsRunnable(new ArrayList<Identifiable>(friends))).start();        
    }

    /**
     * Runs on every resume, so coming back to the screen rebuilds the list from the cache. friends
     * is cleared first so cached users are not added twice.
     */
    protected void onResume() {
        super.onResume();
        boolean hasCached = false;
        String id = UserPrefs.getUserId(this);
        if(!TextUtils.isEmpty(id)){
            JSONObject json = FileCache.getPinyinFriends(id);
            if(json!=null){
                friends.clear();
                // Paging comes from the cache, so the adapter can go on loading pages after the
                // cached data.
                paging = PagingInfo.fromJson(json.optJSONObject("paging"));
                JSONArray jsonArray = json.optJSONArray("data");
                if (jsonArray != null) {
                    int size = jsonArray.length();
                    for (int i = 0; i < size; i++) {
                        UserDetail user = UserDetail.fromJson4(jsonArray
                                .optJSONObject(i));

                        if (user != null) {
                            friends.add(user);
                        }
                    }
                    // hasCached is set only when the cache has a "data" array; a cached object
                    // without one still falls through to a network fetch.
                    showCachedFriends(id);
                    hasCached = true;
                }
            }
        }
        // No user id, no cache file, or no data array: fetch the first page from the server.
        if(!hasCached){
            loadFriends();
        }
    }
    
    @Override
    public void onBackPressed() {
        // Returning RESULT_CANCELED with no intent means the caller gets none of the changes made
        // here.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    public void onClick(View v) {

        // Dispatches on view id; any other view id is ignored.
        switch (v.getId()) {

        case R.id.friend_chooser_done:
            // Close the keyboard before finishing so it does not stay over the calling screen.
            hideKeyboard();
            Intent doneIntent = new Intent();
            // choosedFriends is null here if the caller passed none and nothing was ticked.
            doneIntent.putExtra("choosed_friends", choosedFriends);
            setResult(RESULT_OK, doneIntent);
            finish();
            break;
        case R.id.friend_chooser_find:
            hideKeyboard();
            String searchContent = searchInput.getText().toString();
            // Skipped while another fetch runs; the tap is simply dropped, not queued.
            if(!loading){
            	new Thread(new SearchRunnable(searchContent)).start();
            }
            break;
        case R.id.network_error_hint_refresh:
            if(!loading){
                ToastUtils.showShort(this, getString(R.string.trying_to_refresh));
                // Hide the error hint before refetching; FetchFriendsTask then shows the loading
                // view, and after it either the list or the error hint again.
                mNetworkErrorHintView.setVisibility(View.GONE);
                loadFriends();
            }
            break;
        }
    }

    // a shorter filter than the last one needs the full list again before filtering
    static void onSearchTextChanged(FriendChooserActivity activity) {
        // Compares the new text with the last filter applied. Example: lastFilter "abc" and the
        // text becomes "abcd" (3 <= 4), so the rows already shown are narrowed further. If the
        // text becomes "ab" (3 > 2), rows removed earlier must come back, so the full list is
        // rebuilt from friends first.
        String filter = activity.searchInput.getText().toString();
        // Clearing the box, e.g. from "a" to "", takes the else branch. The full list is rebuilt
        // and filterFriends then returns early on the empty text, so every friend shows again.
        if (TextUtils.isEmpty(activity.lastFilter) || activity.lastFilter.length() <= filter.length()) {
            activity.filterFriends(filter);
        } else {
            activity.showCachedFriends(UserPrefs.getUserId(activity));
            activity.filterFriends(filter);
        }
    }

    /**
     * Works on the adapter's current rows, not on friends. Rows whose name does not contain the
     * filter are collected first and removed in a second pass, because removing while walking by
     * index would shift the later positions. An empty filter or no adapter changes nothing, and
     * lastFilter keeps its old value.
     */
    private void filterFriends(String filter) {
        if (adapter == null || TextUtils.isEmpty(filter)) {
            return;
        }

        // filteredItems is a reused scratch list, so it must be emptied before each pass.
        filteredItems.clear();

        FriendChooserAdapter.FriendItem item;
        for (int i = 0; i < adapter.getCount(); i++) {

            item = (FriendChooserAdapter.FriendItem) adapter.getItem(i);
            // Case-sensitive plain substring test on the display name.
            if (item != null && !item.user.name.contains(filter)) {

                filteredItems.add(item);

            }

        }

        for (int i = 0; i < filteredItems.size(); i++) {

            adapter.removeItem(filteredItems.get(i));

        }
        lastFilter = filter;
        // Only one redraw after all removals instead of one per row.
        adapter.notifyDataSetChanged();

    }    
    
    /**
     * Toggles a row's checked flag and keeps choosedFriends in step, matching users by id. Rows
     * whose name is a key of letterIndex are not toggled, because header rows are stored under
     * their letter there.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        if (parent == mListView) {
            if (adapter != null) {

                FriendItem item = (FriendItem) adapter
                        .getItem(position);
                if(item!=null&&!letterIndex.containsKey(item.user.name)){
                	item.checked = !item.checked;
                    if (item == null) {
                        return;
                    }
                    if (item.checked) {
                        // The first pick creates the list when the caller passed none.
                        if (choosedFriends == null) {
                            choosedFriends = new ArrayList<UserBrief>();
                            choosedFriends.add(item.user);
                        } else {
                            // The id check keeps a user out of the list twice, for example one who
                            // was already preselected by the caller.
                            boolean exist = false;
                            for (int i = 0; i < choosedFriends.size(); i++) {
                                UserBrief friend = choosedFriends.get(i);
                                if ((friend != null) && friend.id.equals(item.user.id)) {
                                    exist = true;
                                    break;
                                }
                            }
                            if(!exist){
                                choosedFriends.add(item.user);
                            }
                        }
                    } else {
                        // Unticking removes only the first entry with the same id.
                        if (choosedFriends != null) {
                            for (int i = 0; i < choosedFriends.size(); i++) {
                                UserBrief friend = choosedFriends.get(i);
                                if ((friend != null) && friend.id.equals(item.user.id)) {
                                    choosedFriends.remove(i);
                                    break;
                                }
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                    // The title shows the count, e.g. label "(3)" after three picks, and falls
                    // back to the bare label at zero.
                    if(choosedFriends!=null&&choosedFriends.size()>0){
                        title.setText(getString(R.string.friend_chooser_activity_label)+"("+choosedFriends.size()+")");
                    }
                    else{
                        title.setText(R.string.friend_chooser_activity_label);
                    }
                	
                }

            }
        }
    }

    /**
     * Always fetches on a new thread; UI changes come back through handler.
     */
    private void loadFriends(){
        String id = UserPrefs.getUserId(this);
        new Thread(new FetchFriendsTask(id)).start();
    } 

    /**
     * Builds the row for a user, checked when the user's id is already in choosedFriends. A null
     * user gives a null row.
     */
    private FriendItem toListItem(UserDetail user) {

        if (user == null) {
            return null;
        }

        if (choosedFriends != null) {
            for (int i = 0; i < choosedFriends.size(); i++) {
                UserBrief friend = choosedFriends.get(i);
                if ((friend != null) && friend.id.equals(user.id)) {
                    return new FriendItem(user, true);
                }
            }
        }

        return new FriendItem(user, false);
    }
    
    /**
     * Rebuilds the whole list from the friends field without any network call; onSearchTextChanged
     * also uses it to restore rows removed by a filter. The page request uses the same segments
     * (id, following, profiles) as FetchFriendsTask, so further pages come from the same endpoint.
     */
    final void showCachedFriends(String id){
        ArrayList<String> firstPageSegments = new ArrayList<String>();
        firstPageSegments.add(id);
        firstPageSegments.add("following");
        firstPageSegments.add("profiles");
        PageRequest firstPageQuery = new PageRequest(firstPageSegments, null);
        ArrayList<Identifiable> data = new ArrayList<Identifiable>();
        fillDisplayNames(friends, data);
        // Sorting and section headers need pinyin for every user; if any name gave none, the list
        // stays unsorted and the side index is turned off.
        if(!hasNoNames){
            Collections.sort(data, new ContactComparator());
            addSectionHeaders(data);
        }
        else{
            mListView.setAlphabetListDisable(true);
        }
        FriendChooserAdapter favoriteAdapter = new FriendChooserAdapter(
                FriendChooserActivity.this, data, tracker2, imageLoader);
        // loadPage reads the adapter field when it is called, so the page task always gets
        // whichever adapter is current at that moment.
        adapter = new PagedAdapter<Identifiable>(FriendChooserActivity.this, favoriteAdapter,
                firstPageQuery, paging) {
            @Override
            protected void loadPage(String pageUrl) {
                new FriendPageTask(FriendChooserActivity.this.adapter, pageUrl).execute();
            }
        };
        mListView.setAdapter(adapter);
        // The empty hint replaces the list when there are no rows.
        if (adapter.getCount() > 0) {
            mListView.setVisibility(View.VISIBLE);
            emptyHint.setVisibility(View.GONE);
        } else {
            mListView.setVisibility(View.GONE);
            emptyHint.setVisibility(View.VISIBLE);
        }        
    }

    /**
     * Loads one more page for PagedAdapter. doInBackground calls fetchPage, and applyResult hands
     * the result to the superclass and then records the new users in friends.
     */
    private final class FriendPageTask extends FeedAppendTask {

        public FriendPageTask(PagedAdapter<Identifiable> feedAdapter,
                String pageUrl) {
            super(feedAdapter, pageUrl);
        }

        /**
         * The page's raw UserDetail objects are kept apart from the FriendItem rows, because
         * friends must hold UserDetail (fillDisplayNames casts every entry to it).
         */
        private final ArrayList<Identifiable> pageUsers = new ArrayList<Identifiable>();

        /**
         * Returns the page's rows with the paging from the response. It returns null when the
         * response is null or a NetworkException occurs, and in both cases it sends the error code
         * so handler shows a toast.
         */
        private PageResult fetchPage() {
            ArrayList<Identifiable> items = new ArrayList<Identifiable>();
            try {
                loading = true;
                String oauthToken = ImageUtils
                        .getOauthToken(FriendChooserActivity.this);
                JSONObject json = NetUtils.getJson(
                        FriendChooserActivity.this, query, oauthToken);
                if (json != null) {
                    PagingInfo paging = PagingInfo.fromJson(json
                            .optJSONObject("paging"));
                    JSONArray jsonArray = json.optJSONArray("data");
                    if (jsonArray != null) {
                        int size = jsonArray.length();
                        for (int i = 0; i < size; i++) {
                            UserDetail user = UserDetail.fromJson4(jsonArray
                                    .optJSONObject(i));

                            if (user != null) {
                                // Rows get their checked state from choosedFriends, so people
                                // already picked show ticked on new pages too.
                                items.add(toListItem(user));
                                pageUsers.add(user);
                            }
                        }
                    }
                    return new PageResult(items, paging);
                }else {
                    if (handler != null) {
                        handler
                                .sendEmptyMessage(ERROR_NETWORK_CONNECTION_OCCURED);
                    }
                }
            } catch (NetworkException e) {
                if (handler != null) {
                    handler.sendEmptyMessage(ERROR_NETWORK_CONNECTION_OCCURED);
                }

            } finally {
                // Reset in finally so a failed page does not keep search and refresh blocked.
                loading = false;
            }
            return null;

        }

        @Override
        protected void applyResult(PageResult result) {
            super.applyResult(result);
            friends.addAll(pageUsers);
            // Filters the rows again with the last filter, so newly appended rows obey the current
            // search.
            filterFriends(lastFilter);
        }

        @Override
        protected PageResult doInBackground(Object... params) {
            return fetchPage();
        }

    }

    /**
     * Set by fillDisplayNames when a user gets no pinyin; list builds read it to skip sorting and
     * headers.
     */
    private boolean hasNoNames = false;
    /**
     * Pinyin by user name, loaded in onCreate from what earlier sessions saved.
     */
    private HashMap<String, PinyinEntry> pinyins = new HashMap<String, PinyinEntry>();
    
    /**
     * For each UserDetail in srcList it sets user.pinyin in this order: keep the existing value,
     * else take a non-empty value from pinyins, else compute it with PinyinUtils.toPinyin. The
     * value is written back onto the user object, so later rebuilds and the save in onStop reuse
     * it. A row is added to destList for every non-null user; null users are skipped, and a null
     * list argument does nothing.
     */
    private void fillDisplayNames(ArrayList<Identifiable> srcList, ArrayList<Identifiable> destList) {
        if(srcList==null||destList==null){
            return;
        }
        for(int i=0;i<srcList.size();i++){
            String pinyin;
            UserDetail user = (UserDetail)srcList.get(i);
            if(user==null){
                continue;
            }
            if(TextUtils.isEmpty(user.pinyin)){
                if(pinyins.get(user.name)!=null&&!TextUtils.isEmpty(pinyins.get(user.name).pinyin)){
                    pinyin = pinyins.get(user.name).pinyin;
                }
                else{
                    pinyin = PinyinUtils.toPinyin(user.name);
                }
                user.pinyin = pinyin;
                if(TextUtils.isEmpty(pinyin)){
                    hasNoNames=true;
                }
            }
            destList.add(toListItem(user));
        }
    }

    /**
     * Maps a section letter, or "#", to its header's list position. LetterIndexListener reads it
     * to jump, and onItemClick reads it to tell headers apart. It is package-private so the static
     * nested listener can reach it.
     */
    HashMap<String, Integer> letterIndex = new HashMap<String, Integer>();

    // inserts a header item before the first friend of each initial letter and records its position
    private void addSectionHeaders(ArrayList<Identifiable> data) {
        String previusLetter = "";
        String letter = "";
        String pinyin = "";
        // data.size() is read on every pass because headers are inserted during the loop. Example
        // with sorted pinyins an, bo, bu: at i=0 an "A" header goes in at 0 and an moves to 1. At
        // i=1 the letter matches. At i=2 bo starts "B" at 2, giving a->0 and b->2.
        for (int i = 0; i < data.size(); i++) {
            FriendItem friend = (FriendItem) data.get(i);
            if ((friend != null)&&(friend.user!=null)&&!TextUtils.isEmpty(friend.user.pinyin)) {
                pinyin = friend.user.pinyin;
                // The section key is the first character of the pinyin, compared as is, so case
                // matters.
                letter = pinyin.substring(0, 1);
                String name = ((FriendItem) data.get(i)).user.name;
                if (!letter.equals(previusLetter)) {
                    previusLetter = letter;
                    if(letterIndex.containsKey(name)){
                        letterIndex.put(name, i);
                    }
                    else if(PinyinUtils.isInitialLetter(letter)){   
                        FriendItem header = new FriendItem(new UserDetail(letter,letter),false);
                        letterIndex.put(letter, i);
                        data.add(i, header);                   
                    }
                    else{
                        FriendItem header = new FriendItem(new UserDetail("#","#"),false);
                        if(!letterIndex.containsKey("#")){
                            data.add(i, header);
                        }
                        letterIndex.put("#", i);
                    }                    
                }
            }
        }
    }
    
    /**
     * Asks the server for friends whose name matches, first 500 results only. It posts the loading
     * view, then the results (an empty list when the response is null), or the error hint on
     * NetworkException, and hides loading in finally.
     */
    private final class SearchRunnable implements Runnable {
    	private String name;
        public SearchRunnable(String name) {
            this.name = name;
        }

        @Override
        public void run() {
            FriendChooserActivity activity = FriendChooserActivity.this;
            // This local list shadows the field, so search results never replace friends;
            // rebuilding later brings back the followed list.
            ArrayList<Identifiable> friends = new ArrayList<Identifiable>();
            try {
                loading = true;
                if (handler != null) handler.post(new ShowLoadingRunnable());
                UrlBuilder ub = new UrlBuilder()
                .segment("search").segment("friends")
                .param("name", name)
                .param("start", String.valueOf(0))
                .param("count", String.valueOf(500));
                String url = ub.toString();
                JSONObject json = NetUtils.getJson(activity, url, ImageUtils.getOauthToken(activity));
                if (json != null) {
                    PagingInfo paging = PagingInfo.fromJson(json
                            .optJSONObject("paging"));
                    JSONArray jsonArray = json.optJSONArray("data");
                    if (jsonArray != null) {
                        int size = jsonArray.length();
                        for (int i = 0; i < size; i++) {
                            UserDetail user = UserDetail.fromJson4(jsonArray
                                    .optJSONObject(i));

                            if (user != null) {
                                friends.add(user);
                            }
                        }
                    }
                }
                handler.post(new ShowSearchResultRunnable(friends));
            } catch (NetworkException e) {
                if (handler != null) handler.post(new ShowErrorRunnable());
            } finally {
                loading = false;
                if (handler != null) handler.post(new HideLoadingRunnable());
            }
        }
    }
    
    /**
     * Runs off the main thread from onStop and saves pinyin for the list it was given, so the next
     * onCreate can load it into pinyins.
     */
    private final class SaveFriendsRunnable implements Runnable {

        private ArrayList<Identifiable> friends;

        public SaveFriendsRunnable(ArrayList<Identifiable> items) {
            friends = items;
        }

        @Override
        public void run() {
            if (friends != null) {
                PinyinUtils.savePinyinForContacts(friends,
                        FriendChooserActivity.this);
            }
        }
    }    
    /**
     * Fetches the first page of followed profiles, up to 500, and posts ShowFriendsRunnable. A
     * null response still posts an empty list with null paging, so the empty hint shows rather
     * than the error hint.
     */
    private final class FetchFriendsTask implements Runnable {

        private String userId;

        public FetchFriendsTask(String id) {
            userId = id;
        }

        @Override
        public void run() {
            PagingInfo paging = null;
            FriendChooserActivity activity = FriendChooserActivity.this;
            try {
                loading = true;
                if (handler != null) handler.post(new ShowLoadingRunnable());
                // Filled on the worker thread and handed to the UI thread, which replaces friends
                // with it. A failed fetch leaves friends as it was.
                ArrayList<Identifiable> fetched = new ArrayList<Identifiable>();
                UrlBuilder ub = new UrlBuilder()
                .segment(userId)
                .segment("following")
                .segment("profiles")
                .param("start", String.valueOf(0))
                .param("count", String.valueOf(500));
                String url = ub.toString();
                JSONObject json = NetUtils.getJson(activity, url, ImageUtils.getOauthToken(activity));
                if (json != null) {
                    paging = PagingInfo.fromJson(json.optJSONObject("paging"));
                    JSONArray jsonArray = json.optJSONArray("data");
                    if (jsonArray != null) {
                        int size = jsonArray.length();
                        for (int i = 0; i < size; i++) {
                            UserDetail user = UserDetail.fromJson4(jsonArray
                                    .optJSONObject(i));

                            if (user != null) {
                                fetched.add(user);
                            }
                        }
                    }
                }
                // The same segments as the fetched URL, so PagedAdapter asks the same endpoint for
                // the pages after this one.
                ArrayList<String> firstPageSegments = new ArrayList<String>();
                firstPageSegments.add(userId);
                firstPageSegments.add("following");
                firstPageSegments.add("profiles");
                PageRequest firstPageQuery = new PageRequest(firstPageSegments, null);
                handler.post(new ShowFriendsRunnable(fetched, firstPageQuery, paging));
                
            } catch (NetworkException e) {
                if (handler != null) handler.post(new ShowErrorRunnable());
            } finally {
                loading = false;
                if (handler != null) handler.post(new HideLoadingRunnable());
            }
        }
    }
    
    /**
     * Posted to the main thread by the workers, since views can only be changed there.
     */
    private final class ShowLoadingRunnable implements Runnable {

        @Override
        public void run() {
            loadingLayout.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Replaced by every list build; earlier adapters are dropped along with their rows.
     */
    private PagedAdapter<Identifiable> adapter;
    /**
     * The last non-empty filter applied; null until the first one.
     */
    String lastFilter;
    /**
     * Runs on the main thread. The fetched list object itself becomes friends, so later pages
     * append into it. Then the rows are built, sorted and given headers the same way as in
     * showCachedFriends.
     */
    private final class ShowFriendsRunnable implements Runnable {
        private ArrayList<Identifiable> friends;
        private PageRequest query;
        private PagingInfo paging;

        public ShowFriendsRunnable(ArrayList<Identifiable> friends, PageRequest query, PagingInfo paging) {
            this.friends = friends;
            this.query = query;
            this.paging = paging;
        }

        @Override
        public void run() {  
            // Clears loading and error views before showing the result, whatever arrives.
            loadingLayout.setVisibility(View.GONE);
            mNetworkErrorHintView.setVisibility(View.GONE);
            if (friends != null) {
                FriendChooserActivity.this.friends = friends;
                ArrayList<Identifiable> items = new ArrayList<Identifiable>();
                fillDisplayNames(friends, items);
                if(!hasNoNames){
                    Collections.sort(items, new ContactComparator());
                    addSectionHeaders(items);
                }
                else{
                    mListView.setAlphabetListDisable(true);
                }
                FriendChooserAdapter favoriteAdapter = new FriendChooserAdapter(
                        FriendChooserActivity.this, items, tracker2, imageLoader);
                adapter = new PagedAdapter<Identifiable>(FriendChooserActivity.this, favoriteAdapter,
                        query, paging) {
                    @Override
                    protected void loadPage(String pageUrl) {
                        new FriendPageTask(FriendChooserActivity.this.adapter, pageUrl).execute();
                    }
                };
                mListView.setAdapter(adapter);
                if (adapter.getCount() > 0) {
                    mListView.setVisibility(View.VISIBLE);
                    emptyHint.setVisibility(View.GONE);
                } else {
                    mListView.setVisibility(View.GONE);
                    emptyHint.setVisibility(View.VISIBLE);
                }
            } else {
                mListView.setVisibility(View.GONE);
                emptyHint.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows server search results the same way, but leaves friends untouched. The adapter gets no
     * page request or paging and its loadPage does nothing, so search results never load more
     * pages.
     */
    private final class ShowSearchResultRunnable implements Runnable {

        private ArrayList<Identifiable> friends;

        public ShowSearchResultRunnable(ArrayList<Identifiable> friends) {
        	this.friends = friends;
        }

        @Override
        public void run() {
            loadingLayout.setVisibility(View.GONE);
            mNetworkErrorHintView.setVisibility(View.GONE);
            if (friends != null) {
                ArrayList<Identifiable> items = new ArrayList<Identifiable>();
                fillDisplayNames(friends, items);
                if(!hasNoNames){
                    Collections.sort(items, new ContactComparator());
                    addSectionHeaders(items);
                }
                else{
                    mListView.setAlphabetListDisable(true);
                }
                FriendChooserAdapter favoriteAdapter = new FriendChooserAdapter(
                        FriendChooserActivity.this, items, tracker2, imageLoader);
                adapter = new PagedAdapter<Identifiable>(FriendChooserActivity.this, favoriteAdapter,
                        null, null) {
                    @Override
                    protected void loadPage(String pageUrl) {
                        return;
                    }
                };
                mListView.setAdapter(adapter);
                if (adapter.getCount() > 0) {
                    mListView.setVisibility(View.VISIBLE);
                    emptyHint.setVisibility(View.GONE);
                } else {
                    mListView.setVisibility(View.GONE);
                    emptyHint.setVisibility(View.VISIBLE);
                }
            } else {
                mListView.setVisibility(View.GONE);
                emptyHint.setVisibility(View.VISIBLE);
            }
        }
    }    
    
    /**
     * Shows only the network error hint, hiding the list, loading view and empty hint.
     */
    private final class ShowErrorRunnable implements Runnable {
        public void run() {
            mNetworkErrorHintView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
            emptyHint.setVisibility(View.GONE);
        }
    }
    
    /**
     * Posted in each worker's finally, so loading is hidden on success and failure alike.
     */
    private final class HideLoadingRunnable implements Runnable {

        @Override
        public void run() {
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Handler for receiving messages from the thread
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Only the network error code is handled; other what-codes are ignored.
            switch (msg.what) {
            case ERROR_NETWORK_CONNECTION_OCCURED:
                ToastUtils.showShort(FriendChooserActivity.this,
                        getString(R.string.network_connection_occured_error));
                break;
            }

        }
    };
    private PicLoader tracker2;
    private ImageLoader imageLoader;
    private TextView title;
    AlphabetListView mListView;
    private View emptyHint;
    /**
     * Scratch list reused by filterFriends for the rows it is about to remove.
     */
    private List<FriendItem> filteredItems = new ArrayList<FriendItem>();
    private View mNetworkErrorHintView;
    private View loadingLayout;
    /**
     * Closes the soft keyboard opened for the search field.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
    }
    EditText searchInput;
    private View searchButton;

	/**
	 * Scrolls the list to the header recorded for a tapped letter. Letters with no entry in
	 * letterIndex are ignored, and positions at or past the current row count (rows removed by a
	 * filter) are not scrolled to.
	 */
	private static final class LetterIndexListener implements AlphabetListView.IndexChangedListener {
	    final FriendChooserActivity owner;

	    LetterIndexListener(FriendChooserActivity activity) {
	        owner = activity;
	    }

	    @Override
	    public final void onIndexChanged(String s) {
	        if (owner.letterIndex.containsKey(s)) {
	            if (((Integer)owner.letterIndex.get(s)).intValue() < owner.mListView.getCount())
	                owner.mListView.setSelectionFromTop(((Integer)owner.letterIndex.get(s)).intValue(), 0);
	            return;
	        }
	    }
	}

	/**
	 * Forwards every text change to onSearchTextChanged; the before and after callbacks do
	 * nothing.
	 */
	private static final class SearchWatcher implements TextWatcher {
	    final FriendChooserActivity owner;

	    SearchWatcher(FriendChooserActivity activity) {
	        owner = activity;
	    }

	    public final void onTextChanged(CharSequence charsequence, int i, int j, int k) {
	        FriendChooserActivity.onSearchTextChanged(owner);
	    }

	    public final void beforeTextChanged(CharSequence charsequence, int i, int j, int k) {
	    }

	    public final void afterTextChanged(Editable editable) {
	    }
	}
}
