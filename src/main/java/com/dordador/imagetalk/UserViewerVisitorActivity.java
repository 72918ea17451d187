/*
 * Lists the people who visited a user's profile, loading the first page of 20 on a worker thread
 * and later pages through a PagedAdapter. onCreate binds the views, adds a hidden friend-request
 * editor overlay and sets the title. The title comes from the "user_name" extra, or from a profile
 * fetched on a separate thread. onCreate then calls loadVisitors. FetchVisitorsRunnable posts
 * runnables to the main-thread handler to show the loading, list or error state.
 * ShowVisitorsRunnable builds the adapter, whose loadPage runs VisitorsLoadTask for each further
 * page. The loadingInProgress flag, shared between threads, makes loadVisitors skip a new fetch
 * while one is still running.
 */
package com.dordador.imagetalk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dordador.imagetalk.model.Identifiable;
import com.dordador.imagetalk.model.ProfileVisitor;
import com.dordador.imagetalk.model.UserProfile2;
import com.dordador.imagetalk.view.AvatarView;
import com.dordador.util.ActivityLauncher;
import com.dordador.util.ImageLoader;
import com.dordador.util.ImageUtils;
import com.dordador.util.NetUtils;
import com.dordador.util.PicLoader;
import com.dordador.util.ToastUtils;
import com.dordador.util.UrlBuilder;
import com.dordador.util.UserPrefs;
import com.dordador.widget.PagedAdapter;
import com.dordador.widget.PagedAdapter.PageRequest;
import com.dordador.widget.PagedAdapter.PageResult;
import com.dordador.widget.PagedAdapter.PagingInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserViewerVisitorActivity extends NetworkBaseActivity implements AdapterView.OnItemClickListener {
	/**
	 * -1 for both width and height is MATCH_PARENT, so the request editor overlay covers the whole
	 * content area.
	 */
	private static final FrameLayout.LayoutParams FULL_SCREEN_PARAMS = new FrameLayout.LayoutParams(-1, -1);
	/**
	 * Shows how many of the 60 allowed characters remain in the friend-request message; it is
	 * updated by the text watcher in onCreate.
	 */
	TextView wordsRestView;
	private TextView titleView;
	private View loadingLayout;
	private View networkErrLayout;
	private View contentView;
	private View refreshButton;
	private String userName;
	private Time time;
	String userId;
	private UserProfile2 userProfile;
	private ImageLoader picCache;
	private PicLoader picLoader;
	private View requestEditor;
	private EditText requestEditText;
	/**
	 * Set true by the worker thread when its fetch begins and cleared in its finally block, and
	 * read by loadVisitors on the main thread.
	 */
	private boolean loadingInProgress = false;
	/**
	 * Stays null until the first page arrives; onActivityResult and onItemClick read it
	 * afterwards.
	 */
	private PagedAdapter<Identifiable> visitorAdapter;
	/**
	 * Loads each page after the first for the PagedAdapter; query is the full request URL handed
	 * over by loadPage.
	 */
	public final class VisitorsLoadTask extends FeedAppendTask {

		public VisitorsLoadTask(PagedAdapter<Identifiable> adapter, String query) {
			super(adapter, query);
		}

		@Override
		protected Object doInBackground(Object... params) {
			// The PageResult, or null, goes back to the FeedAppendTask base for the adapter to
			// consume.
			return fetchPage();
		}
		
		private PageResult fetchPage(){
			UserViewerVisitorActivity current = UserViewerVisitorActivity.this;
	        String oauthToken = UserPrefs.getOauthToken(current);
	        PageResult result = null;
	        // An empty query makes no request and returns null.
	        if(!TextUtils.isEmpty(query)){
	           ArrayList<Identifiable> items = new ArrayList<Identifiable>();
	           try{
                JSONObject json = NetUtils.getJson(current, query, oauthToken);
                if(json != null){
                    // The paging block is parsed even when "data" is absent, and the result is
                    // then built with an empty item list.
                    PagingInfo pagingInfo = PagingInfo.fromJson(json.optJSONObject("paging"));
                    JSONArray visitorArray = json.optJSONArray("data");
                    if(visitorArray != null){
                        for(int i = 0; i<visitorArray.length(); i++){
                            JSONObject visitorObj = visitorArray.optJSONObject(i);
                            // Entries that fail to parse are skipped. A page of 20 raw entries
                            // with 2 bad ones yields 18 items.
                            ProfileVisitor visitor = ProfileVisitor.fromJson7(visitorObj);
                            if(visitor != null){
                               items.add(visitor);
                            }
                        } 
                    }
                    result = new PageResult(items, pagingInfo);
                }
               }catch(NetUtils.NetworkException e){
            	   // On a network failure the result stays null and the handler shows the error
            	   // toast. The list itself is left as it was.
            	   if(handler != null){
                       handler.sendEmptyMessage(NETWORK_EXCEPTION);
                   }
            	   
               }
            }
	        return result;
		}
	}
	
	private ListView listView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		time = new Time();
		time.setToNow();
		
        picCache = new ImageLoader();
        picLoader = new PicLoader(this);
        userId = getIntent().getStringExtra("user_id");
        userName = getIntent().getStringExtra("user_name");
        contentView = getLayoutInflater().inflate(R.layout.user_viewer_visitor, null);
		setContentView(contentView);
	    listView = (ListView)findViewById(R.id.user_viewer_visitor_layout_list);
	    titleView = (TextView)findViewById(R.id.user_viewer_visitor_title);
		
		loadingLayout = findViewById(R.id.user_viewer_visitor_layout_loading_layout);
		loadingLayout.setVisibility(View.GONE);
		
		networkErrLayout = findViewById(R.id.user_viewer_visitor_layout_network_err_hint);
		networkErrLayout.setVisibility(View.GONE);
		refreshButton = networkErrLayout.findViewById(R.id.network_error_hint_refresh);
		
		// The editor is inflated with no parent, attached over the content with addContentView and
		// then hidden until needed.
		requestEditor = getLayoutInflater().inflate(R.layout.friendship_request_editor_layout, null);
        addContentView(requestEditor, FULL_SCREEN_PARAMS);
        requestEditor.setVisibility(View.GONE);
        // The editor's views can be found through findViewById because addContentView attached
        // them to the activity window.
        requestEditText = (EditText)findViewById(R.id.friendship_request_editor_content);
        wordsRestView = (TextView)findViewById(R.id.friendship_request_editor_words_rest);
	    listView.setOnItemClickListener(this);
	    requestEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Resources resources = getResources();
                String text = s.toString();
                int length = text.length();
                // Counts every character, including newlines. For example, 45 characters shows 15,
                // and 65 characters shows -5 in the error color.
                int wordsRest = 60 - length;
                wordsRestView.setText(String.valueOf(wordsRest));
                if (wordsRest < 0) {
                    wordsRestView.setTextColor(resources.getColor(R.color.words_rest_length_err_color));
                } else {
                    wordsRestView.setTextColor(resources.getColor(R.color.words_rest_length_color));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
	    // Setting the text after the watcher is attached runs onTextChanged, so the counter starts
	    // at 60.
	    requestEditText.setText("");
	    // A refresh shows a toast and calls loadVisitors, which does nothing while an earlier
	    // fetch is still running.
	    refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	ToastUtils.showShort(UserViewerVisitorActivity.this, getString(R.string.trying_to_refresh));
                loadVisitors(userId);
            }
        });
	    
	    // With a "user_name" extra the title is set at once and no profile request is made.
	    if(!TextUtils.isEmpty(userName)){
	    	titleView.setText(String.format(getResources().getString(R.string.user_viewer_visitor_avtivity_title), userName));
	    }else{
	    	// With no "user_name" extra, the profile is fetched here to fill in the title. This
	    	// call runs on a worker thread and the title is set when the request returns.
	    	final String aUserId = userId;
	    	// This title request runs in parallel with the visitor fetch started below, so either
	    	// may finish first.
	    	new Thread(new Runnable() {
	    		@Override
	    		public void run() {
	        UrlBuilder req = new UrlBuilder().appendPath(aUserId);
	        String apiUrl = req.toString();
	        
	        JSONObject json;
	        try {
	            json = NetUtils.getJson(UserViewerVisitorActivity.this, apiUrl, ImageUtils.getOauthToken(UserViewerVisitorActivity.this));
	            if (json != null) {
	                userProfile = UserProfile2.fromJson(json);
	                if(userProfile != null){
	                	handler.sendEmptyMessage(LOAD_PROFILE_SUCCESS);
	                }
	            }
	        } catch (NetUtils.NetworkException ne) {
	            // A failure here only shows a toast, and the title keeps its layout default.
	            handler.sendEmptyMessage(NETWORK_EXCEPTION);
	        }
	    		}
	    	}).start();
	    }
	    
	    // Runs for both title paths; the visitor list does not wait for the title request.
	    loadVisitors(userId);
	}
	
	/**
	 * Does nothing while loadingInProgress is true. Otherwise each call starts a new thread.
	 */
	final void loadVisitors(String userId) {
        if(!loadingInProgress){
        	new Thread(new FetchVisitorsRunnable(userId)).start();
        }
    }
	
	 private final class FetchVisitorsRunnable implements Runnable{
	     
	     private String userId;

	     public FetchVisitorsRunnable(String userId) {
	            this.userId = userId;
	     }

	     @Override
	     public void run() {
	            // Only the first page is requested here. start = 0 * 20 = 0, and count = 20.
	            int pageIndex = 0;
	            int count = 20;
	            UrlBuilder req = null;
	            ArrayList<Identifiable> items = new ArrayList<Identifiable>();
	            try{
	               // Set on the worker thread, so the flag is true only once the thread has begun
	               // running.
	               loadingInProgress = true;
	               if(handler != null){
	                   handler.post(new ShowLoadingStateRunnable());
	               }
	               // This local holds the signed-in user's id from preferences and shadows the
	               // field; it only gates the request. If it or the token is empty, the loading
	               // state is shown and then hidden, with no request and no error.
	               String userId = UserPrefs.getUserId(UserViewerVisitorActivity.this);
	               String oauthToken = UserPrefs.getOauthToken(UserViewerVisitorActivity.this);
	               if(!TextUtils.isEmpty(userId) && 
	                    !TextUtils.isEmpty(oauthToken)){

	                    // The path is built from the viewed user's id, giving
	                    // <userId>/visitors?start=0&count=20.
	                    req = new UrlBuilder().appendPath(this.userId).appendPath("visitors")
	                    .addParam("start", String.valueOf(pageIndex*count))
	                    .addParam("count", String.valueOf(count));
	                    JSONObject json = NetUtils.getJson(UserViewerVisitorActivity.this, 
	                                req.toString(), 
	                                oauthToken);
	                    // A response carrying an "error" key is handled like a missing response
	                    // and shows the error layout.
	                    if(json != null && !json.has("error")){
	                       PagingInfo pagingInfo = PagingInfo.fromJson(json.optJSONObject("paging"));
	                       
	                       JSONArray visitorArray = json.optJSONArray("data");
	                       String[] users = null;
	                       if(visitorArray!=null){
	                           users = new String[visitorArray.length()];
	                           for(int i = 0; i<visitorArray.length(); i++){
	                               JSONObject visitorObj = visitorArray.optJSONObject(i);
	                               ProfileVisitor visitor = ProfileVisitor.fromJson7(visitorObj);
	                               if(visitor != null){
	                                  items.add(visitor);
	                                  users[i] = visitor.id;
	                               }
	                           }
	                       }
	                       // The page request names the same two path segments as the first
	                       // request; PagedAdapter receives it to load the pages after the first.
	                       ArrayList<String> identifiers = new ArrayList<String>();
	                       identifiers.add(this.userId);
	                       identifiers.add("visitors");
	                       PageRequest pageReq = new PageRequest(identifiers, null);
	                       // The list runnable is posted before HideLoading from the finally
	                       // block, so the list appears and the loading layout is then hidden.
	                       if(handler != null)
	                           handler.post(new ShowVisitorsRunnable(items, pageReq, pagingInfo));
	                    }else{
	                        if(handler != null){
	                           handler.post(new ShowErrorRunnable());
	                        }
	                    }
	               }
	            }catch(NetUtils.NetworkException ne){
	                // The flag is cleared on the failure path before the error runnable is posted,
	                // and cleared again in finally.
	                loadingInProgress = false;
	                if(handler != null){
	                   handler.post(new ShowErrorRunnable());
	                }
	            }finally{
	                // Always runs, so a later refresh can start even after an exception other than
	                // NetworkException.
	                loadingInProgress = false;
	                if(handler != null){
                        handler.post(new HideLoadingRunnable());
                    }
	            }
	     }
	    }

	    /**
	     * Hides the list and the error hint while a fetch runs, so the previous results are not
	     * shown during a reload.
	     */
	    private final class ShowLoadingStateRunnable implements Runnable{

	        @Override
	        public void run() {
	            loadingLayout.setVisibility(View.VISIBLE);
	            networkErrLayout.setVisibility(View.GONE);
	            listView.setVisibility(View.GONE);
	        }
	        
	    }
	    
	    private final class HideLoadingRunnable implements Runnable{

            @Override
            public void run() {
                loadingLayout.setVisibility(View.GONE);
            }
            
        }

	    private final class ShowVisitorsRunnable implements Runnable{
	        private ArrayList<Identifiable> visitors;
	        private PageRequest pagingRequest;
	        private PagingInfo pagingInfo;
	        
	        public ShowVisitorsRunnable(ArrayList<Identifiable> visitors, PageRequest pageRequest, PagingInfo pagingInfo) {
	            this.visitors = visitors;
	            this.pagingRequest = pageRequest;
	            this.pagingInfo = pagingInfo;
	        }
	        
	        @Override
	        public void run() {
	            networkErrLayout.setVisibility(View.GONE);
	            
	            if(visitors != null){
	                listView.setVisibility(View.VISIBLE);
	                VisitorListAdapter adapter = new VisitorListAdapter(UserViewerVisitorActivity.this, visitors);
	                // Each successful first-page load replaces the adapter. loadPage passes the
	                // visitorAdapter field, which holds this adapter once the assignment finishes.
	                visitorAdapter = new PagedAdapter<Identifiable>(UserViewerVisitorActivity.this, adapter, pagingRequest, pagingInfo) {

	                    @Override
	                    protected void loadPage(String queryString) {
	                        new VisitorsLoadTask(visitorAdapter, queryString).execute();
	                    }
	                    
	                };
	                listView.setAdapter(visitorAdapter);
	            }
	        }

	    }
	    
	    private final class ShowErrorRunnable implements Runnable{

            @Override
            public void run() {
                loadingLayout.setVisibility(View.GONE);
                networkErrLayout.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }
            
        }
	    
		/**
		 * The resource id 0 is never used for inflation, because getView inflates each row itself.
		 */
		private final class VisitorListAdapter extends ArrayAdapter<Identifiable>{
	    	
	    	public VisitorListAdapter(Context context, List<Identifiable> visitors){
	    		super(context, 0, visitors);
	    	}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View itemView = convertView;
				
				// Recycled rows are reused, and every field below is overwritten so no stale text
				// carries over.
				if (itemView == null) {
                    itemView = getLayoutInflater().inflate(R.layout.user_visitors_list_item,
                                                    null);
                }
				
				// The cast holds because both loaders add only ProfileVisitor items to the list.
				final ProfileVisitor visitor = (ProfileVisitor)getItem(position);
				
				AvatarView avatarView = ((AvatarView)itemView.findViewById(R.id.user_visitors_list_item_avatar));
				avatarView.setPicItem(picLoader, picCache, visitor);
				
				((TextView)itemView.findViewById(R.id.user_visitors_list_item_name)).setText(visitor.name);
				
				TextView commonFriendsView = (TextView)itemView.findViewById(R.id.user_visitors_list_item_common_friends_count_hint);
				// Shows the size of recentUsers through the common-friends template; an empty or
				// null list clears the text so a recycled row shows nothing.
				if(visitor.recentUsers != null && visitor.recentUsers.size() > 0){
					commonFriendsView.setText(getString(R.string.common_friends_count_template,
                            visitor.recentUsers.size()));
				}else{
					commonFriendsView.setText("");
				}
				
				((TextView)itemView.findViewById(R.id.user_visitors_list_item_visit_time)).setText(
                        ImageUtils.formatRelativeDateTime(getContext(), visitor.createdAt,
                                System.currentTimeMillis()));
                
				return itemView;
			}
	    }

	    @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	        // Only RESULT_OK results are handled; cancelled results leave the list unchanged.
	        if(resultCode == RESULT_OK){
	            switch(requestCode){
	            // For this request code, every visitor whose id matches the returned "user_id"
	            // gets flags set to 1, and the list is then redrawn. Duplicate entries are all
	            // updated.
	            case 374364:
	                String id = data.getStringExtra("user_id");
	                if(!TextUtils.isEmpty(id) && visitorAdapter != null){
	                    for(int i = 0; i<visitorAdapter.getCount(); i++){
	                       ProfileVisitor visitor = (ProfileVisitor)visitorAdapter.getItem(i);
	                       if(visitor != null && visitor.id.equals(id)){
	                           visitor.flags = 1;
	                       }
	                    }
	                    visitorAdapter.notifyDataSetChanged();
	                }
	                break;
	            }
	        }
	    }
	    
	    @Override
	    protected void onResume() {
	        super.onResume();
	        picCache.start();
	        picLoader.start();
	    }

	    @Override
	    protected void onPause(){
	        super.onPause();
	        picCache.stop();
	        picLoader.stop();
	    }

	    @Override
	    protected void onDestroy() {
	        super.onDestroy();
	    }

	    public void onClick(View view) {
	        switch (view.getId()) {
	        case R.id.friendship_request_editor_send:
	            // Trims the text and removes newlines before checking the 60-character limit. For
	            // example, 61 characters left after that sets the field error and shows a toast.
	            if(ImageUtils.removeNewlines(requestEditText.getText().toString().trim()).length()>60){
	                requestEditText.setError(getString(R.string.friendship_request_message_length_err_hint));
	                ToastUtils.showShort(this, getString(R.string.friendship_request_message_length_err_hint));
	            }
	            break;
	        default:
	            break;
	        }
	    }

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			// Taps on the visitor list open that visitor's profile. Taps on any grid open photo
			// details, using a conversion chosen by the grid's adapter type.
			if(parent == listView){
				ProfileVisitor visitor = (ProfileVisitor)visitorAdapter.getItem(position);
				if(visitor != null){
					ActivityLauncher.openUserProfile(this, visitor);
				}
			}else if(parent instanceof GridView){
				Adapter adapter = parent.getAdapter();
				if(adapter instanceof PlacePhotoGridAdapter){
					ActivityLauncher.openPhotoDetails(this, ImageUtils.toSharePost(((PlacePhotoGridAdapter)adapter).getItem(position)));
				}else if(adapter instanceof FeedGridAdapter){
					ActivityLauncher.openPhotoDetails(this, ImageUtils.toCardPost(((FeedGridAdapter)adapter).getItem(position)));
				}
			}
			
		}


		@Override
		protected Dialog onCreateDialog(int id) {
			Dialog dialog = null;
			switch(id){
			// Id 1000 builds an OK/Cancel dialog; Cancel's null listener just dismisses it. Any
			// other id returns null.
			case 1000:
				dialog = new AlertDialog.Builder(this).setTitle(R.string.break_friendship_title).setMessage(R.string.break_friendship_msg).
				setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).
				setNegativeButton(R.string.cancel, null).create();
				break;
			default:
				break;
			}
			return dialog;
		}
		
		@Override
		public void onBackPressed() {
			super.onBackPressed();
		}
		
		/** Network error. */
	    private static final int NETWORK_EXCEPTION = 0;
	    /**
	     * This shares its value with dialog id 1000, but the two are used separately: this one as
	     * a message code and that one in onCreateDialog.
	     */
	    private static final int LOAD_PROFILE_SUCCESS = 1000;
	    /**
	     * Created on the main thread during construction, so every message and posted runnable
	     * touches views there.
	     */
	    private Handler handler = new Handler(){
	        @Override
	        public void handleMessage(Message msg) {
	        	switch(msg.what){
	        	// This path only shows a toast. The error layout is shown by ShowErrorRunnable,
	        	// not by this message.
	        	case NETWORK_EXCEPTION:
	        		ToastUtils.showShort(UserViewerVisitorActivity.this,
	                        getString(R.string.network_connection_occured_error));
	                break;
	        	case LOAD_PROFILE_SUCCESS:
	        		// userProfile is set before this message is sent, so it is
	        		// non-null here.
	        		if(!TextUtils.isEmpty(userProfile.name)){
	        	    	titleView.setText(String.format(getResources().getString(R.string.user_viewer_visitor_avtivity_title), userProfile.name));
	        	    }
	        		break;
	        	}
	        }
	    };
}
