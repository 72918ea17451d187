/*
 * Shows another user's profile, taking a UserProfile2 from the intent when one is passed and
 * otherwise fetching it on a worker thread. onCreate binds the views and then either calls
 * showProfile directly or starts fetchProfile. FetchProfileRunnable posts a loading state,
 * requests the profile, stores it in the shared userProfile field and sends a message to the
 * handler. The handler then either calls showProfile or shows the error hint, whose refresh button
 * restarts the fetch. Detail fields appear only when the privacy check in showProfile passes, and
 * the image loaders run only between onResume and onPause.
 */
package com.dordador.imagetalk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dordador.imagetalk.model.UserBrief;
import com.dordador.imagetalk.model.UserProfile2;
import com.dordador.imagetalk.view.AvatarView;
import com.dordador.util.ImageLoader;
import com.dordador.util.ImageUtils;
import com.dordador.util.NetUtils;
import com.dordador.util.PicLoader;
import com.dordador.util.ToastUtils;
import com.dordador.util.UrlBuilder;

import org.json.JSONObject;

public class UserViewerProfileActivity extends NetworkBaseActivity implements AdapterView.OnItemClickListener {
	
	private TextView titleView;
	private View contentLayout;
	private View friendsLayout;
	private View noVisibleHint;
	private View loadingLayout;
	private View networkErrLayout;
	private AvatarView avatarView;
	private TextView usernameView;
	private TextView introView;
	private TextView dordadorIdView;
	private TextView genderView;
	private TextView birthdayView;
	private TextView schoolView;
	private TextView companyView;
	private View contentView;
	private TextView refreshButton;
	
	/**
	 * Comes from the "user_profile" extra, or is written by the worker thread before
	 * LOAD_PROFILE_SUCCESS is sent, so the handler reads the freshly parsed profile.
	 */
	private UserProfile2 userProfile;
	/**
	 * Taken from the "user_id" extra and reused by the refresh button for every retry.
	 */
	String userId;
	private Time time;
	
	/**
	 * Shared with avatarView in showProfile; both loaders are started in onResume and stopped in
	 * onPause.
	 */
	private ImageLoader picCache;
	private PicLoader picLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		time = new Time();
		time.setToNow();
		
        picCache = new ImageLoader();
        picLoader = new PicLoader(this);
        
        userId = getIntent().getStringExtra("user_id");
        userProfile = getIntent().getParcelableExtra("user_profile");
	    contentView = getLayoutInflater().inflate(R.layout.user_viewer_profile, null);
		setContentView(contentView);
		titleView = (TextView)findViewById(R.id.user_viewer_profile_title);
		
		contentLayout = findViewById(R.id.user_viewer_profile_content);
		// Content and friends sections start visible and the loading and error layouts start
		// hidden, so a profile passed in the intent shows without any state change.
		contentLayout.setVisibility(View.VISIBLE);
		friendsLayout = findViewById(R.id.user_viewer_friends_visible_layout);
		friendsLayout.setVisibility(View.VISIBLE);
		noVisibleHint = findViewById(R.id.user_viewer_profile_no_visible_hint);
		loadingLayout = findViewById(R.id.user_viewer_profile_loading_layout);
		loadingLayout.setVisibility(View.GONE);
		
		networkErrLayout = findViewById(R.id.user_viewer_profile_network_err_hint);
		networkErrLayout.setVisibility(View.GONE);
		refreshButton = (TextView) networkErrLayout.findViewById(R.id.network_error_hint_refresh);
		avatarView = (AvatarView) findViewById(R.id.user_viewer_profile_avatar);
		usernameView = (TextView) findViewById(R.id.user_viewer_profile_username);
		introView = (TextView) findViewById(R.id.user_viewer_profile_intro);
		dordadorIdView = (TextView) findViewById(R.id.user_viewer_profile_dordador_id);
		genderView = (TextView) findViewById(R.id.user_viewer_profile_gender);
		birthdayView = (TextView) findViewById(R.id.user_viewer_profile_birthday);
		schoolView = (TextView) findViewById(R.id.user_viewer_profile_school);
		companyView = (TextView) findViewById(R.id.user_viewer_profile_company);
		
		// Retries use the same userId as the first fetch, so a failed load can be repeated without
		// restarting the activity.
		refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	fetchProfile(userId);
            }
        });
		
	    // A profile passed in the intent is shown at once with no network call; only when it is
	    // absent does the screen go through loading.
	    if(userProfile != null){
	    	showProfile(userProfile);
	    }else {
	    	//fetch data from server 
	    	fetchProfile(userId);
	    }
	}
	
	/**
	 * Each call starts a new thread, so every refresh tap issues a fresh request.
	 */
	private void fetchProfile(String userId){
		new Thread(new FetchProfileRunnable(userId)).start();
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
        default:
            break;
        }
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}
	
	private void showProfile(UserProfile2 user){
		contentLayout.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.GONE);
		networkErrLayout.setVisibility(View.GONE);
		// The title is formatted from the stored profile's name into the activity's title string
		// resource.
		titleView.setText(String.format(getResources().getString(R.string.user_viewer_profile_avtivity_title), userProfile.name));
		
		// An empty name leaves whatever text the username view already holds.
		if(!TextUtils.isEmpty(user.name)){
			usernameView.setText(user.name);
		}
		
		avatarView.setDrawWithRoundCorner(false);
		avatarView.setPicItem(picLoader, picCache, new UserBrief(user.id, user.name));
		// Details show when privacy is "public" for any relationship, or when privacy is "friends"
		// and relationship equals 2. For example, relationship 1 with "friends" hides the details
		// and shows the hint instead.
		if((user.relationship == 2 && "friends".equals(user.profilePrivacy)) 
				|| "public".equals(user.profilePrivacy)){
			
			genderView.setText(ImageUtils.getGenderLabel(this, user.gender));
			dordadorIdView.setText(user.id);
			
			if(!TextUtils.isEmpty(user.birthday)){
				birthdayView.setText(user.birthday);
				birthdayView.setVisibility(View.VISIBLE);
			}else{
				// INVISIBLE rather than GONE keeps the row's space, so the layout does not shift
				// when a field is empty.
				birthdayView.setVisibility(View.INVISIBLE);
			}
			
			if(!TextUtils.isEmpty(user.school)){
				schoolView.setText(user.school);
				schoolView.setVisibility(View.VISIBLE);
			}else{
				schoolView.setVisibility(View.INVISIBLE);
			}
			
			if(!TextUtils.isEmpty(user.company)){
				companyView.setText(user.company);
				companyView.setVisibility(View.VISIBLE);
			}else{
				companyView.setVisibility(View.INVISIBLE);
			}
			if(!TextUtils.isEmpty(user.intro)){
				introView.setText(user.intro);
			}
			friendsLayout.setVisibility(View.VISIBLE);
			noVisibleHint.setVisibility(View.INVISIBLE);
		}else{
			friendsLayout.setVisibility(View.INVISIBLE);
			noVisibleHint.setVisibility(View.VISIBLE);
		}
	}
	
	private final class FetchProfileRunnable implements Runnable{
		String userId;
		
		FetchProfileRunnable(String userId){
			this.userId = userId;
		}

		@Override
		public void run() {
			
			try{
				// Posted before the request so the loading layout shows while the blocking network
				// call runs.
				handler.post(new ShowLoadingRunnable());
				String apiUrl = new UrlBuilder().appendPath(userId).toString();
				String token = ImageUtils.getOauthToken(UserViewerProfileActivity.this);
				JSONObject json = NetUtils.getJson(UserViewerProfileActivity.this, apiUrl, token);
				// A null JSON response or an unparseable profile is reported like a network error,
				// so the error hint and refresh button are shown.
				if(json != null){
					userProfile = UserProfile2.fromJson(json);
					if(userProfile != null){
						// The message goes onto the same main-thread queue as the posted
						// runnables, so the order is ShowLoading, then this result, then
						// ShowContent from the finally block.
						handler.sendEmptyMessage(LOAD_PROFILE_SUCCESS);
					}else{
						handler.sendEmptyMessage(NETWORK_EXCEPTION);
					}
				}else{
					handler.sendEmptyMessage(NETWORK_EXCEPTION);
				}
			}catch(NetUtils.NetworkException ne){
				handler.sendEmptyMessage(NETWORK_EXCEPTION);
			}finally{
				// Runs after success and after every failure, so the loading layout is always
				// hidden. ShowContent does not touch the error hint, so a hint made visible by
				// NETWORK_EXCEPTION stays on screen.
				handler.post(new ShowContentRunnable());
			}
		}
		
	}
	
	private final class ShowContentRunnable implements Runnable{

		@Override
		public void run() {
			contentLayout.setVisibility(View.VISIBLE);
			loadingLayout.setVisibility(View.GONE);
		}
		
	}
	
	private final class ShowLoadingRunnable implements Runnable{

		@Override
		public void run() {
			// Hides the previous error hint too, so a retry starts from a clean loading state.
			contentLayout.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.VISIBLE);
			networkErrLayout.setVisibility(View.GONE);
		}
		
	}
	
    /**
     * Values for msg.what that the handler dispatches on; FetchProfileRunnable sends one of these
     * per fetch.
     */
    private static final int NETWORK_EXCEPTION = 0;
    private static final int LOAD_PROFILE_SUCCESS = 1000;
    /**
     * Created in a field initializer while the activity is built on the main thread, so the
     * handler's messages and posts run on the main thread and may touch views.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
            case NETWORK_EXCEPTION:
                ToastUtils.showShort(UserViewerProfileActivity.this, getString(R.string.network_connection_occured_error));
                // On failure the friends section is hidden and the error hint with its refresh
                // button is shown.
                friendsLayout.setVisibility(View.GONE);
                networkErrLayout.setVisibility(View.VISIBLE);
                break;
            case LOAD_PROFILE_SUCCESS:
            	// A parsed profile with an empty name is never displayed, and the screen keeps its
            	// previous contents.
            	if(!TextUtils.isEmpty(userProfile.name)){
                	showProfile(userProfile);
                }
            	break;
            default:
                break;
            }
        }
    };
}
