/*
 * Shows a paged list of friend recommendations for the signed-in user and lets the user open a
 * profile, send a friend request, or ignore an entry. Network work runs on plain threads:
 * InitialLoader, RecommendationLoader, RelationshipFetcher and IgnoreTask. The loaders report back
 * by posting small Runnables to the handler, so view changes happen on the UI thread. A page load
 * parses recommendations and posts a ListUpdater that replaces the adapter, then starts a
 * RelationshipFetcher. Its RelationshipApplier fills in relationship values on the items already
 * in the adapter. The shared loading flag stops a second load from starting, and the shared paging
 * field decides where the next "change some" page begins.
 */
package com.dordador.imagetalk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dordador.util.ActivityLauncher;
import com.dordador.util.ImageLoader;
import com.dordador.util.ImageUtils;
import com.dordador.util.NetUtils;
import com.dordador.util.PicLoader;
import com.dordador.util.ToastUtils;
import com.dordador.util.UrlBuilder;
import com.dordador.util.UserPrefs;
import com.dordador.imagetalk.model.Identifiable;
import com.dordador.imagetalk.model.Recommendation;
import com.dordador.imagetalk.model.UserBrief;
import com.dordador.imagetalk.view.AvatarView;
import com.dordador.widget.PagedAdapter.PagingInfo;
import com.dordador.widget.RotateImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import android.content.DialogInterface;

public class RecommendationFriendsActivity extends NetworkBaseActivity  implements AdapterView.OnItemClickListener{

    private ListView listView;
    private View loadingLayout;
    View errorHint;
    private View refreshButton;
    /**
     * Row holding the "change some" button; ListUpdater shows it only when the paging of the shown
     * page reports a next or previous page.
     */
    private View changeSomeLayout; 
    /**
     * Spun by RefreshStarter while a "change some" load runs and stopped by ListUpdater when a
     * page arrives.
     */
    private RotateImageView progressImage;
    
    /**
     * Both loaders are handed to every AvatarView in getView; they are started in onStart and
     * stopped in onStop, so images load only while the activity is visible.
     */
    private PicLoader picLoader;
    private ImageLoader picCache;
    
    /**
     * Replaced wholesale by each ListUpdater and null until the first page arrives, which is why
     * onActivityResult and RelationshipApplier check it before use.
     */
    RecommendationAdapter adapter;
    
    /**
     * Row whose ignore button was tapped last; IgnoreConfirmListener reads it when OK is pressed,
     * so it must be set before the dialog is shown.
     */
    Recommendation selectedItem = null;
    
    /**
     * Whether a load of the list is in progress.
     */
    boolean loading = false;
    
    /**
     * Paging of the most recent reply, written from loader threads; RecommendationLoader reads its
     * next start and count to fetch the following page.
     */
    private PagingInfo paging = null;
    /**
     * The handler dealing with the event in UI thread.
     */
    private Handler handler = new Handler() {
        // What 0 is sent by RecommendationLoader on a network failure and shows the connection
        // error toast; other codes are ignored.
        public final void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                ToastUtils.showShort(RecommendationFriendsActivity.this,
                        getString(R.string.network_connection_occured_error));
                break;
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        picLoader = new PicLoader(this);
        picCache = new ImageLoader();
        setContentView(R.layout.recommendation_friends_list_layout);
        
        listView = (ListView) findViewById(R.id.recommendation_friends_list);
        loadingLayout = findViewById(R.id.recommendation_friends_loading_layout);
        // The loading layout, error hint and change-some row start hidden; the loader Runnables
        // show and hide them as a load progresses.
        loadingLayout.setVisibility(View.GONE);
        errorHint = findViewById(R.id.recommendation_friends_network_err_hint);
        errorHint.setVisibility(View.GONE);
        refreshButton = errorHint.findViewById(R.id.network_error_hint_refresh);
        changeSomeLayout = findViewById(R.id.recommendation_friends_list_layout_change_some);
        changeSomeLayout.setVisibility(View.GONE);
        progressImage  = (RotateImageView) findViewById(R.id.recommendation_friends_list_layout_change_some_progress);
        listView.setOnItemClickListener(this);
        refreshButton.setOnClickListener(new RefreshClickListener(this));
        
        // The first page load starts at once on a background thread; nothing is loaded if no user
        // id is stored.
        loadRecommendations();
    }
    
    @Override
    protected void onStart() {
        super.onStart();    
        picLoader.start();
        picCache.start();
    }
    
    

    /**
     * On RESULT_OK with request code 374364, every row recommending the returned "user_id" is set
     * to relationship 1, which getView renders as the waiting label.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
        case 374364:
            String userId = data.getStringExtra("user_id");
            if (!TextUtils.isEmpty(userId) && adapter != null) {
                // The scan only updates rows and never removes them, so walking from the last
                // index to the first changes nothing about which rows match.
                for (int i=adapter.getCount()-1;i>-1;i--) {
                    Recommendation recommendation = (Recommendation) adapter.getItem(i);
                    if (recommendation != null && recommendation.recommendTo != null
                            && userId.equals(recommendation.recommendTo.id)) {
                        recommendation.relationship = 1;
                    }
                }
                adapter.notifyDataSetChanged();
            }
            break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        picLoader.stop();
        picCache.stop();
    }
    
    public void onClick(final View view) {
        switch(view.getId()) {
        case R.id.recommendation_friends_list_layout_change_some:
            // "Change some" needs a stored user id; the loading toast shows even while a load
            // runs, but a new RecommendationLoader starts only when loading is false.
            String currentUserId = UserPrefs.getUserId(this);
            if (!TextUtils.isEmpty(currentUserId)) {
                ToastUtils.showShort(this, getString(R.string.loading_hint));
                if (loading == false) {
                    Thread thread = new Thread(new RecommendationLoader(currentUserId));
                    thread.start();
                }
            }
            break;
        // Rows carry their Recommendation as the button tag, set in getView; it is kept in
        // selectedItem so the confirm dialog can name the user and the OK handler can find the
        // row.
        case R.id.recommendation_friends_list_item_ignore:
            Object tag = view.getTag();
            if (tag != null) {
                selectedItem = (Recommendation) tag;
                if (selectedItem != null && selectedItem.recommendTo != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.ignore_recommendation_friend_dialog_title)
                    .setMessage(getString(R.string.ignore_recommendation_friend_message_template,
                            selectedItem.recommendTo.name))
                    .setPositiveButton(R.string.ok, new IgnoreConfirmListener(this))
                    .setNegativeButton(R.string.cancel, null);
                    builder.create().show();
                }
            }
            break;
        // Add only acts when relationship is null or 0: it is set to 1 at once so the row switches
        // to the waiting label, then ImageUtils.saveUserProfileLocation is called with the user. A
        // second tap on the same row does nothing.
        case R.id.recommendation_friends_list_item_add_friend:
            Recommendation recommendation = (Recommendation) view.getTag();
            if (recommendation != null && recommendation.recommendTo != null) {
                if (recommendation.relationship == null
                        || recommendation.relationship.intValue() == 0
                        ) {
                recommendation.relationship = 1;
                adapter.notifyDataSetChanged();
                ImageUtils.saveUserProfileLocation(this, recommendation.recommendTo);
                }
            }
            break;
        }
    }

    /**
     * Opens the recommended user's profile; rows with no recommendTo are skipped.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Recommendation recommendation = (Recommendation) adapter.getItem(position);
        if (recommendation != null && recommendation.recommendTo != null) {
            ActivityLauncher.openUserProfile(this, recommendation.recommendTo);
        }
    }
    
    /**
     * Starts an InitialLoader thread unless a load is running or no user id is stored; called from
     * onCreate and from the error hint's refresh button.
     */
    final void loadRecommendations() {
        String currentUserId = UserPrefs.getUserId(this);
        if (!TextUtils.isEmpty(currentUserId) && loading == false) {
            Thread task = new Thread(new InitialLoader(currentUserId));
            task.start();
        }
    }
    
    /**
     * Removes the recommendation from the list and ignores it on the server.
     */
    static void ignoreRecommendation(RecommendationFriendsActivity activity, Recommendation recommendation) {
        // The row is removed from the adapter on the UI thread before the server is told; the POST
        // then runs on its own thread with the display id, and a failed POST does not put the row
        // back.
        if (recommendation != null && !TextUtils.isEmpty(recommendation.getDisplayId())) {
            activity.adapter.remove(recommendation);
            activity.adapter.notifyDataSetChanged();
            Thread task = new Thread(activity.new IgnoreTask(recommendation.getDisplayId()));
            task.start();
        }
    }
    
    /**
     * Sends one ignore request; it posts nothing to the handler, so the screen is not updated from
     * here.
     */
    private final class IgnoreTask implements Runnable {

        private String friendId;
        
        public IgnoreTask(String friendId) {
            this.friendId = friendId;
        }
        
        public final void run() {
            try {
                Context ctx = RecommendationFriendsActivity.this;
                
                String currentUserId = UserPrefs.getUserId(ctx);
                String oauthToken = UserPrefs.getOauthToken(ctx);
                // Skipped silently when the id, user id or token is empty.
                if (!TextUtils.isEmpty(friendId) && !TextUtils.isEmpty(currentUserId)
                        && !TextUtils.isEmpty(oauthToken)) {
                    
                    // POSTs ids and type common_friend to the user's ignore_recommendation_friends
                    // path; network errors are only printed.
                    String url = new UrlBuilder().path(currentUserId).path("ignore_recommendation_friends").toString();
                    ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                    params.add(new BasicNameValuePair("ids", friendId));
                    params.add(new BasicNameValuePair("type", "common_friend"));
                    JSONObject jsonObj = NetUtils.postJson(ctx, url, oauthToken, params);
                    if (jsonObj != null) {
                        String status = jsonObj.optString("status");
                        if ("ignored".equals(status)) {
                        }
                    }
                }
            } catch (NetUtils.NetworkException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * The recommendation list loader class. Initialize and refresh recommendations in thread.
     * @see #loadRecommendations()
     */
    private final class InitialLoader implements Runnable {
        /**
         * user ID.
         */
        private String userId;
        
        /**
         * Constructor.
         * @param userId the user ID
         */
        public InitialLoader(String userId) {
            this.userId = userId;
        }

        public final void run() {
            ArrayList<Identifiable> recommendations = new ArrayList<Identifiable>();
            try {
                // loading is set before any UI change, and LoadingShower hides the list and error
                // hint behind the loading layout.
                loading = true;
                if (handler != null) {
                	handler.post(new LoadingShower());
                }
                Context ctx = RecommendationFriendsActivity.this;
                String oauthToken = UserPrefs.getOauthToken(ctx);
                // The first page is always requested: start 0, count 10, regardless of the current
                // paging.
                JSONObject json = NetUtils.getJson(ctx,
                        new UrlBuilder()
                        .path(userId)
                        .path("recommendation_friends")
                        .param("type", "common_friend")
                        .param("start", "0")
                        .param("count", String.valueOf(10))
                        .toString(), oauthToken);
                String[] friendIds = null;
                if (json != null) {
                    // paging is replaced from the reply, so a later "change some" continues after
                    // this page.
                    paging = PagingInfo.fromJson(json.optJSONObject("paging"));
                    JSONArray array = json.optJSONArray("data");
                    if (array != null) {
                        // friendIds is sized to the whole data array, and an entry that fails to
                        // parse or lacks recommendTo leaves a null slot at its index; for example,
                        // 10 items with item 3 unparsable give 9 recommendations and friendIds[3]
                        // null.
                        friendIds = new String[array.length()];
                        for (int i=0,len=array.length();i<len;i++) {
                            Recommendation recommendation = Recommendation.fromJson(array.optJSONObject(i));
                            if (recommendation != null && recommendation.recommendTo != null) {
                                recommendations.add(recommendation);
                                friendIds[i] = (recommendation.recommendTo != null) ? recommendation.recommendTo.id : null;
                            }
                        }
                        
                    }
                    if (handler != null) {
                    	// The list is shown before relationships are fetched, so rows first appear
                    	// with a null relationship (the request label) and RelationshipApplier
                    	// updates them later.
                    	handler.post(new ListUpdater(recommendations, paging));
                    }
                    if (friendIds != null && friendIds.length != 0) {
                        Thread relationshipFetcher = new Thread(
                                new RelationshipFetcher(friendIds));
                        relationshipFetcher.start();
                    }
                }
            } catch (NetUtils.NetworkException e) {
                // On a network failure ErrorShower replaces the list with the error hint.
                loading = false;
                if (handler != null){
                handler.post(new ErrorShower());
                }
            } finally {
                // finally runs on every path, so loading is always cleared and LoadingHider is
                // always posted, after ErrorShower when there was an error.
                loading = false;
                if (handler != null){
                handler.post(new LoadingHider());
                }
            }
        }
    }
    
    /**
     * Loads the next page for the "change some" button and replaces the list with it.
     */
    private final class RecommendationLoader implements Runnable {
        /**
         * user ID.
         */
        private String userId;
        
        /**
         * Constructor.
         * @param userId the user ID
         */
        public RecommendationLoader(String userId) {
            this.userId = userId;
        }

        public final void run() {
            ArrayList<Identifiable> recommendations = new ArrayList<Identifiable>();
            try {
                // Unlike InitialLoader, this keeps the current list visible and only spins
                // progressImage.
                loading = true;
                handler.post(new RefreshStarter());
                Context ctx = RecommendationFriendsActivity.this;
                String oauthToken = UserPrefs.getOauthToken(ctx);
                int start = 0;
                int count = 10;
                // Continues from the last paging: with next start 10 and count 10 it asks for
                // start=10&count=10; with no next page it falls back to start 0, count 10, so the
                // list wraps to the first page.
                if(paging != null && paging.hasNext()) {
                    start = paging.next.start;
                    count = paging.next.count;
                }
                JSONObject json = NetUtils.getJson(ctx,
                        new UrlBuilder()
                        .path(userId)
                        .path("recommendation_friends")
                        .param("type", "common_friend")
                        .param("start", String.valueOf(start))
                        .param("count", String.valueOf(count))
                        .toString(), oauthToken);
                String[] friendIds = null;
                if (json != null) {
                    paging = PagingInfo.fromJson(json.optJSONObject("paging"));
                    JSONArray array = json.optJSONArray("data");
                    if (array != null) {
                        friendIds = new String[array.length()];
                        for (int i=0,len=array.length();i<len;i++) {
                            Recommendation recommendation = Recommendation.fromJson(array.optJSONObject(i));
                            if (recommendation != null && recommendation.recommendTo != null) {
                                recommendations.add(recommendation);
                                friendIds[i] = (recommendation.recommendTo != null) ? recommendation.recommendTo.id : null;
                            }
                        }
                    }
                    // The new page replaces the adapter contents rather than being appended.
                    handler.post(new ListUpdater(recommendations, paging));
                    if (friendIds != null && friendIds.length != 0) {
                        Thread relationshipFetcher = new Thread(
                                new RelationshipFetcher(friendIds));
                        relationshipFetcher.start();
                    }
                } else {
                handler.post(new RefreshStarter());
                }
            } catch (NetUtils.NetworkException e) {
                loading = false;
                // Message 0 makes the handler show the connection error toast.
                handler.sendEmptyMessage(0);
                handler.post(new RefreshStarter());
            } finally {
                loading = false;
            }
        }
    }
    /**
     * Fetches the relationships between the current user and the recommended users.
     */
    private final class RelationshipFetcher implements Runnable {
        /**
         * Friend IDs.
         */
        private String[] userIds;
        
        /**
         * Constructor.
         */
        public RelationshipFetcher(String[] userIds) {
            this.userIds = userIds;
        }

        /**
         * Looks up the relationship between the current user and each recommended user of the page
         * just loaded.
         */
        public final void run() {
            try {
                Context ctx = RecommendationFriendsActivity.this;
                String currentUserId = UserPrefs.getUserId(ctx);
                String oauthToken = UserPrefs.getOauthToken(ctx);
                // Returns quietly when the user id or token is missing, when no ids remain after
                // joining, or when the reply is null or has an "error" key.
                if (TextUtils.isEmpty(currentUserId) || TextUtils.isEmpty(oauthToken)) {
                    return;
                }
                String ids = ImageUtils.joinStrings(userIds);
                if (TextUtils.isEmpty(ids)) {
                    return;
                }
                JSONObject json = NetUtils.getJson(ctx, new UrlBuilder()
                        .path(currentUserId)
                        .path("relationship")
                        .param("ids", ids)
                        .toString(), oauthToken);
                if (json == null || json.has("error")) {
                    return;
                }
                JSONArray array = json.optJSONArray("data");
                if (array != null) {
                    HashMap<String, Integer> relationships = new HashMap<String, Integer>();
                    for (int i=0,len=array.length();i<len;i++) {
                        JSONObject data = array.optJSONObject(i);
                        if (data != null) {
                            // Keyed by the "id" string; optInt gives 0 when "relationship" is
                            // absent, and a repeated id keeps its last value.
                            String friendId = data.optString("id");
                            int relationship = data.optInt("relationship");
                            relationships.put(friendId, relationship);
                        }
                    }
                    // The map is applied on the UI thread, where the adapter may already hold a
                    // newer page; ids not in it are ignored.
                    handler.post(new RelationshipApplier(relationships));
                }
            } catch (NetUtils.NetworkException e) {
                e.printStackTrace();
            }
        }
    }
    
    private final class RelationshipApplier implements Runnable {
        /**
         * key is userId, value is the relationship.
         */
        private HashMap<String, Integer> relationships;
        
        /**
         * Constructor.
         */
        public RelationshipApplier(HashMap<String, Integer> relationships) {
            this.relationships = relationships;
        }

        public final void run() {
            if (relationships == null || relationships.isEmpty()) {
                return;
            }
            if (adapter != null) {
                // Applying relationships also makes sure the list is visible and the error hint
                // hidden.
                errorHint.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                int count = adapter.getCount();
                for (int i=0;i<count;i++) {
                    Recommendation recommendation = (Recommendation) adapter.getItem(i);
                    if (recommendation != null && recommendation.recommendTo != null) {
                        Integer relationship = relationships.get(recommendation.recommendTo.id);        
                        if (relationship != null) {
                            // Only rows still without a relationship are filled, so a 1 set
                            // locally by the add button or onActivityResult is not overwritten by
                            // the server's answer.
                            if (recommendation.relationship == null) {
                                recommendation.relationship = relationship;
                            }
                        }
                    }
                    
                }
                adapter.notifyDataSetChanged();
            }
        }
        
    }
    
    /**
     * Show loading hint layout.
     */
    private final class LoadingShower implements Runnable {

        public final void run() {
            loadingLayout.setVisibility(View.VISIBLE);
            errorHint.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
        }
    }
    
    /**
     * Spins the "change some" progress image; ListUpdater stops it when a page arrives.
     */
    private final class RefreshStarter implements Runnable {

        public final void run() {
            progressImage.startRotateAnimation();
        }
    }
    
    /**
     * Hide loading hint layout.
     */
    private final class LoadingHider implements Runnable {

        public final void run() {
            loadingLayout.setVisibility(View.GONE);
        }
    }
    
    private final class ListUpdater implements Runnable {
        /**
         * An array list simply holding recommendations those will be shown on list.
         * @see RecommendationAdapter
         */
        private ArrayList<Identifiable> items;
        
        /**
         * Paging captured when the loader posted this update, kept separate from the activity
         * field of the same name, which a later load may overwrite.
         */
        private PagingInfo paging;
        
        /**
         * Constructor.
         * @param items the recommendations
         */
        public ListUpdater(ArrayList<Identifiable> items, PagingInfo paging) {
            this.items = items;
            this.paging = paging;
        }

        /**
         * Stops the spinner and hides the error hint, then builds a fresh adapter over the new
         * items and shows the list.
         */
        public final void run() {
        	progressImage.stopRotateAnimation();
            errorHint.setVisibility(View.GONE);
        	RecommendationFriendsActivity context = RecommendationFriendsActivity.this;
            adapter = new RecommendationAdapter(context, items);
            listView.setAdapter(adapter);
            listView.setVisibility(View.VISIBLE);
            // A single page with neither a next nor a previous page hides the change-some row; any
            // other paging shows it.
            if(paging != null && (paging.hasNext() || paging.hasPrev())) {
                changeSomeLayout.setVisibility(View.VISIBLE);
            } else {
                changeSomeLayout.setVisibility(View.GONE);
            }
        }
    }
    
    private final class ErrorShower implements Runnable {

    	/**
    	 * Shows only the error hint, whose refresh button runs loadRecommendations again.
    	 */
    	public final void run() {
            listView.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
            errorHint.setVisibility(View.VISIBLE);
        }
    }
    
    private final class RecommendationAdapter extends ArrayAdapter<Identifiable> {

    	public RecommendationAdapter(Context context, List<Identifiable> items) {
            // Resource id 0 is passed because getView inflates its own row layout and never uses
            // ArrayAdapter's default view building.
            super(context, 0, items);
        }
    	
		public final View getView(int position, View view, android.view.ViewGroup parent) {
		    // Row views are recycled, so the common friends hint and both buttons' tags, text and
		    // visibility are set on every call to avoid showing an earlier row's state.
		    if (view == null) {
                LayoutInflater inflater = getLayoutInflater();
                view = inflater.inflate(R.layout.recommendation_friends_list_item, null);
            }
		    Recommendation recommendation = (Recommendation) getItem(position);
		    if (recommendation != null) {
		        UserBrief user = recommendation.recommendTo;
		        if (user != null) {
		        	AvatarView avatar = (AvatarView) view.findViewById(
		        			R.id.recommendation_friends_list_item_avatar);
		        	avatar.setPicItem(picLoader, picCache, user);
		        	TextView name = (TextView) view.findViewById(
		        			R.id.recommendation_friends_list_item_name);
					name.setText(user.name);
		        }
		        
		        TextView commonFriendsHint = (TextView)view.findViewById(R.id.recommendation_friends_list_item_common_friends_count_hint);
		        if (recommendation.commonFriends != null && recommendation.commonFriends.size() > 0) {
		        	commonFriendsHint.setText(ImageUtils.formatFriendsHint(getContext(), recommendation.commonFriends));
		        } else {
		        	// Cleared when there are no common friends so a recycled row doesn't keep an
		        	// old hint.
		        	commonFriendsHint.setText("");
		        }
		        // Both buttons carry this row's Recommendation as their tag; onClick reads it
		        // back.
		        View ignore = view.findViewById(R.id.recommendation_friends_list_item_ignore);
		        ignore.setTag(recommendation);
		        TextView addFriend = (TextView) view.findViewById(R.id.recommendation_friends_list_item_add_friend);
		        addFriend.setTag(recommendation);
		        
		        String currentUserId = UserPrefs.getUserId(getContext());
		        // The current user's own row gets neither button.
		        if (!TextUtils.isEmpty(currentUserId) && currentUserId.equals(user.id)) {
		            // no actions for the current user
		            addFriend.setVisibility(View.GONE);
		            ignore.setVisibility(View.GONE);
		        } else if (recommendation.relationship == null
		                || recommendation.relationship.intValue() == 0
		                ) {
		            // Relationship null or 0 shows the request label beside the ignore button.
		            addFriend.setVisibility(View.VISIBLE);
		            addFriend.setText(R.string.request_to_be_friends);
		            addFriend.setBackgroundResource(R.drawable.btn_right_drawable);
		            ignore.setBackgroundResource(R.drawable.btn_left_drawable);
		            ignore.setVisibility(View.VISIBLE);
		        } else if (recommendation.relationship.intValue() == 1) {
		            // Relationship 1 shows the waiting label on the pressed background.
		            addFriend.setVisibility(View.VISIBLE);
		            addFriend.setText(R.string.waiting_makesure);
		            addFriend.setBackgroundResource(R.drawable.btn_right_pressed);
		            ignore.setBackgroundResource(R.drawable.btn_left_drawable);
                    ignore.setVisibility(View.VISIBLE);
		        } else {
		        	// Any other relationship hides the add button and shows ignore on the grey
		        	// background.
		        	addFriend.setVisibility(View.GONE);
		        	ignore.setBackgroundResource(R.drawable.btn_grey_alpha_drawable);
		        	ignore.setVisibility(View.VISIBLE);
		        }
		    }
		    
			return view;
		}
    }


	/**
	 * Holds the activity explicitly because the class is static.
	 */
	private static final class RefreshClickListener implements android.view.View.OnClickListener {
		final RecommendationFriendsActivity activity;

		 RefreshClickListener(RecommendationFriendsActivity activity) {
		    this.activity = activity;
		}

		/**
		 * Does nothing while a load runs; otherwise it toasts, hides the error hint and starts
		 * InitialLoader through loadRecommendations.
		 */
		public final void onClick(View v1) {
	        if (activity.loading == false) {
	            com.dordador.util.ToastUtils.showShort(activity,
	                    activity.getString(R.string.trying_to_refresh));
	            activity.errorHint.setVisibility(View.GONE);
	            activity.loadRecommendations();
	        }
	    }
	}

	private static final class IgnoreConfirmListener implements DialogInterface.OnClickListener {
	    final RecommendationFriendsActivity activity;

	    IgnoreConfirmListener(RecommendationFriendsActivity a) {
	        this.activity = a;
	    }

	    /**
	     * Uses selectedItem as it stands when OK is pressed, that is, the row whose ignore button
	     * opened this dialog.
	     */
	    public final void onClick(DialogInterface dialog, int which) {
	        RecommendationFriendsActivity.ignoreRecommendation(activity, activity.selectedItem);
	    }

	}
}
