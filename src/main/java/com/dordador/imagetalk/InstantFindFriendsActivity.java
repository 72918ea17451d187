/*
 * Shows people from the user's linked Sina or Tencent weibo account and lets the user invite them
 * or add them as friends. onCreate reads the account from the intent and starts a FriendsLoader
 * thread. That thread posts LoadingPoster, uploads mutual-friend ids to the server in chunks of at
 * most 1000, fetches one or two server lists of matches, fills in names and avatars, and posts
 * ResultPoster to bind a FriendAdapter. Row buttons reach onClick through view tags holding each
 * SnsAccount. For invites, invitedFriends marks rows as invited, and for Sina pendingInvites
 * gathers mentions that inviteFriends posts in batches and onDestroy hands off.
 */
package com.dordador.imagetalk;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dordador.imagetalk.model.SnsAccount;
import com.dordador.imagetalk.view.AvatarView;
import com.dordador.sns.connection.QQWeiboConnection;
import com.dordador.sns.connection.SinaWeiboAccount;
import com.dordador.sns.connection.SnsUser;
import com.dordador.util.ActivityLauncher;
import com.dordador.util.ImageUtils;
import com.dordador.util.NetUtils;
import com.dordador.util.ToastUtils;
import com.dordador.util.UrlBuilder;
import com.dordador.util.UserPrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class InstantFindFriendsActivity extends NetworkBaseActivity {

	/**
	 * The linked weibo account passed in the intent under "sns"; its runtime type,
	 * SinaWeiboAccount or QQWeiboConnection, picks both the loading path and the invite path.
	 */
	private com.dordador.sns.connection.SnsAccount snsConnection;
	private ListView friendsList;
	private View loadingView;
	/**
	 * Tencent users keyed by id; handed to getMutualFriends and then read before falling back to
	 * getUserInfo.
	 */
	private HashMap<String, com.dordador.sns.connection.SnsUser> contactCache = new HashMap<String, com.dordador.sns.connection.SnsUser>();
	/**
	 * Suggestions keyed by id; put returning null is how the status-3 fill-up tells a new id from
	 * one already listed.
	 */
	private HashMap<String, SnsAccount> friendsById = new HashMap<String, SnsAccount>();
	/**
	 * Ids whose invite has been started; getView shows the invited label instead of the invite
	 * button for these, and a failed Tencent invite removes its entry.
	 */
	HashMap<String, SnsAccount> invitedFriends = new HashMap<String, SnsAccount>();
	private ProgressDialog progressDialog;
	/**
	 * Created only by ResultPoster when there are results, so it is null while loading or when
	 * nothing was found.
	 */
	FriendAdapter adapter = null; 
	
	/**
	 * Sina friends waiting to be mentioned in a status; inviteFriends removes those it posts and
	 * onDestroy hands the rest to shareMentions.
	 */
	ArrayList<SnsAccount> pendingInvites = new ArrayList<SnsAccount>();
	
	private View helpView;
	/**
	 * -1 is MATCH_PARENT for both width and height, so the help overlay covers the whole content
	 * area.
	 */
	private final static FrameLayout.LayoutParams fullScreenParams = new FrameLayout.LayoutParams(-1, -1);
	
	/**
	 * Runs on the main thread; only message code 0 is handled, showing a network-error toast.
	 */
	protected Handler handler = new Handler() {
	    public final void handleMessage(final Message msg) {
	        switch (msg.what) {
	        case 0:
	        	ToastUtils.showShort(InstantFindFriendsActivity.this, InstantFindFriendsActivity.this.getString(R.string.network_connection_occured_error));
	            break;
	        }
	    }
	};
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/*
		 * 读取SnsAccount参数
		 */
		snsConnection = (com.dordador.sns.connection.SnsAccount) getIntent().getParcelableExtra("sns");
		
		// Without an account the activity finishes with RESULT_OK; the loader below is started
		// only when the account is present.
		if (snsConnection == null) {
			setResult(RESULT_OK);
			finish();			
		}
		// Stores a true "frist_time_poll" flag in the default shared preferences; commit writes it
		// synchronously.
		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(this).edit();
		ed.putBoolean("frist_time_poll", true);
		ed.commit();
		/*
		 * 初始化并显示界面
		 */
		setContentView(R.layout.instant_find_friends);
		
		friendsList = (ListView)findViewById(R.id.instant_find_friends_list);
		loadingView = findViewById(R.id.instant_find_friends_loading_hint);
		// The loading hint starts hidden; LoadingPoster shows it once the loader thread runs.
		loadingView.setVisibility(View.GONE);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);		
		
		/*
		 * 初始化帮助界面
		 */
		final LayoutInflater inflater = getLayoutInflater();
		// The help layout is inflated without a parent and added as a full-screen overlay above
		// the main layout, hidden until the help button is pressed; onBackPressed hides it again.
		helpView = inflater.inflate(R.layout.find_friends_help_shower, null);
		this.addContentView(helpView, fullScreenParams);
		helpView.setVisibility(View.GONE);
		
		if (snsConnection != null) {
			// Loading runs on a worker thread because FriendsLoader makes network calls; it
			// reports back only by posting Runnables to handler.
			Thread t = new Thread(new FriendsLoader(snsConnection));
			t.start();
		}
	}	
	
	@Override
	protected void onDestroy() {
		// Sina mentions still in pendingInvites are handed to shareMentions on a new thread before
		// the activity is torn down.
		if (snsConnection != null && snsConnection instanceof SinaWeiboAccount) {
				final SinaWeiboAccount sinaAccount = (SinaWeiboAccount)snsConnection;
			new Thread(new Runnable() {
				public void run() {
					sinaAccount.shareMentions(InstantFindFriendsActivity.this, pendingInvites);
				}
			}).start();
		}		
		super.onDestroy();
	}

	/*
	 *  若帮助界面处于显示状态, 则关闭帮助界面.
	 */
	@Override
	public void onBackPressed() {
		// Back first closes the help overlay if it is showing; only a later press leaves,
		// finishing with RESULT_OK and opening the main screen.
		if (helpView.getVisibility() == View.VISIBLE) {
			helpView.setVisibility(View.GONE);
		} else {
			setResult(RESULT_OK);
			this.finish();
			ActivityLauncher.openMainScreen(InstantFindFriendsActivity.this);				
		}
	}		
	
	/*
	 * 按钮响应方法.
	 * 
	 * case R.id.instant_find_friends_help: 当帮助按钮被点击时, 以View形式显示帮助界面.
	 * 
	 * case R.id.instant_find_friends_done: 当点击"完成"按钮时, 关闭当前Activity.
	 *  
	 */
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.instant_find_friends_help:
			if (helpView.getVisibility() != View.VISIBLE) {
				helpView.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.instant_find_friends_done:
			// Done behaves like back with the help overlay hidden: finish with RESULT_OK and open
			// the main screen.
			this.setResult(RESULT_OK);
			this.finish();
			ActivityLauncher.openMainScreen(InstantFindFriendsActivity.this);				
			break;
		case R.id.instant_find_friends_list_item_invite:
			// The tag is the SnsAccount bound to this row in getView.
			final SnsAccount tag = (SnsAccount)v.getTag();
			if (tag != null) {
				// The row is marked invited before the send finishes, so the button flips to the
				// invited label at once; the Tencent path undoes this on failure.
				invitedFriends.put(tag.id, tag);
				adapter.notifyDataSetChanged();
				if (snsConnection instanceof SinaWeiboAccount) {
					final SinaWeiboAccount sinaAccount = (SinaWeiboAccount)snsConnection;
					// Sina invites are not sent one by one: they accumulate, and a status is
					// posted only once the next mention would not fit.
					pendingInvites.add(tag);
					if (shouldSendInvite(pendingInvites)) {
						inviteFriends(InstantFindFriendsActivity.this, sinaAccount, pendingInvites);
					}
					
				} else if (snsConnection instanceof QQWeiboConnection) {
					final QQWeiboConnection qqConnection = (QQWeiboConnection)snsConnection;
					// The private message is sent on a worker thread; results come back through
					// handler.post so toasts and the adapter refresh run on the main thread.
					final Thread t = new Thread(new Runnable() {
						public void run() {
							String message = tag.userName + " " + "一起来画说吧！ http://app.example/wt/dl ";
							final JSONObject retJson = qqConnection.sendPrivateMessage(InstantFindFriendsActivity.this, message, tag.id);
							// A JSON reply with "ret" equal to 0 counts as success; a null reply
							// or any other code removes the invited mark and refreshes the list so
							// the invite button shows again.
							if (retJson != null && retJson.optInt("ret") == 0) {
								handler.post(new Runnable() {
									public void run() {
										ToastUtils.showShort(InstantFindFriendsActivity.this, InstantFindFriendsActivity.this.getString(R.string.invite_qq_weibo_friend_succeed));
									}
								});														
							} else {
								invitedFriends.remove(tag.id);
								handler.post(new Runnable() {
									public void run() {
										ToastUtils.showShort(InstantFindFriendsActivity.this, InstantFindFriendsActivity.this.getString(R.string.invite_qq_weibo_friend_failed));
										adapter.notifyDataSetChanged();
									}
								});								
							}
						}
					});
					t.start();												
				}
			}			
			break;			
		case R.id.instant_find_friends_list_item_add_friend:
			final SnsAccount tag2 = (SnsAccount)v.getTag();
			if (tag2 != null) {
				// extraId 1 makes getView hide the add button and show the waiting_makesure label
				// for this row.
				tag2.extraId = 1;
				adapter.notifyDataSetChanged();
				ImageUtils.saveUserProfileLocation(this, tag2.profile);
			}			
			break;
		}
	}

	public boolean shouldSendInvite(ArrayList<SnsAccount> sinaFriends) {
		if (sinaFriends == null || sinaFriends.size() == 0) {
			return false;
		}
		
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < sinaFriends.size(); i++) {
			SnsAccount sinaFriend = sinaFriends.get(i);
			if (sinaFriend != null) {
				String sinaFriendMention = "@" + sinaFriend.screenName + " ";
				if (sb.length() + sinaFriendMention.length() + 35 > 140) {
					return true;
				}
				sb.append(sinaFriendMention);
			}				
		}		
		return false;
	}
	
	/**
	 * Posts one status holding as many leading mentions as fit under the same 140-minus-35 rule as
	 * shouldSendInvite, followed by the invite text, and removes those accounts from sinaFriends.
	 * When called after shouldSendInvite returned true on the same list, the overflow is reached
	 * at the same entry, so a status is posted; the entry that overflowed stays in the list to
	 * start the next batch.
	 */
	public void inviteFriends(final Context context, final SinaWeiboAccount sinaAccount, ArrayList<SnsAccount> sinaFriends) {
		if (sinaFriends == null || sinaFriends.size() == 0) {
			return;
		}
				
		final StringBuffer mentions = new StringBuffer();
		
		ArrayList<SnsAccount> removedsinaFriends = new ArrayList<SnsAccount>();
		for (int i = 0; i < sinaFriends.size(); i++) {
			SnsAccount sinaFriend = sinaFriends.get(i);
			if (sinaFriend != null) {
				String sinaFriendMention = "@" + sinaFriend.screenName + " ";
				if (mentions.length() + sinaFriendMention.length() + 35 > 140) {
					
					// The post runs on its own thread; the invite text is appended to mentions
					// inside that thread, after the loop has stopped changing it.
					new Thread(new Runnable() {
						public void run() {
							sinaAccount.postStatus(context, mentions.append(" " + "一起来画说吧！ http://app.example/wt/dl ").toString());
						}
					}).start();
					
					break;
				}
				mentions.append(sinaFriendMention);
				// Accounts are collected here and removed after the loop, so the list is not
				// changed while it is being indexed.
				removedsinaFriends.add(sinaFriend);
			}
		}
		
		for (int i = 0; i < removedsinaFriends.size(); i++) {
			sinaFriends.remove(removedsinaFriends.get(i));
		}
		
		return;
	}	
	
	/**
	 * Builds rows for SnsAccount suggestions; each row's buttons carry the account as a tag so
	 * onClick knows which entry was pressed.
	 */
	final class FriendAdapter extends ArrayAdapter<SnsAccount> {
		public FriendAdapter(final Context context, final List<SnsAccount> users) {
			super(context,  0,  users);
		}
		
		public final View getView(final int position, final View convertView, final ViewGroup parent) {
			View itemView;
			
			/*
			 * 视加载而定使用到哪个view.
			 */
			if (convertView == null) {
				final LayoutInflater inflater = getLayoutInflater();
				itemView = inflater.inflate(R.layout.instant_find_friends_list_item, null);
			} else {
				itemView = convertView;
			}
			
			/*
			 * 查找各个view
			 */
			final SnsAccount sf = getItem(position);
			if (sf != null) {
				final AvatarView avatar = (AvatarView)itemView.findViewById(R.id.instant_find_friends_list_item_avatar);
				final TextView name = (TextView)itemView.findViewById(R.id.instant_find_friends_list_item_name);
				final TextView intro = (TextView)itemView.findViewById(R.id.instant_find_friends_list_item_description);
				final TextView addButton = (TextView)itemView.findViewById(R.id.instant_find_friends_list_item_add_friend);
				// Tags are set on every bind because a recycled row may still carry a previous
				// account.
				addButton.setTag(sf);
				
				final TextView inviteButton = (TextView)itemView.findViewById(R.id.instant_find_friends_list_item_invite);
				inviteButton.setTag(sf);
				
				final TextView statusIndicator = (TextView)itemView.findViewById(R.id.instant_find_friends_list_item_status_indicator);				
				
				// Three display modes by status: 1 shows the followed label, 2 shows the
				// add-friend button or its progress label, and any other value shows the invite
				// button or the invited label.
				if (sf.status == 1) {
					/*
					 * 已关注此人，显示"已关注"提示文字, 同时隐藏邀请和添加好友按钮.
					 */
					if (sf.profile != null) {
						name.setText(sf.profile.name);
					} else {
						name.setText("");
					}
					intro.setVisibility(View.VISIBLE);
					
					if (!TextUtils.isEmpty(sf.userName)) {
						if ("sina".equals(sf.type)) {
							intro.setText(InstantFindFriendsActivity.this.getString(R.string.suggestion_friends_list_item_description_sina_weibo_template, sf.userName));
						} else if ("tencent".equals(sf.type)) {
							intro.setText(InstantFindFriendsActivity.this.getString(R.string.suggestion_friends_list_item_description_qq_weibo_template, sf.userName));
						}
					} else {
						intro.setText("");
					}
					
					inviteButton.setVisibility(View.GONE);
					
					statusIndicator.setVisibility(View.VISIBLE);
					statusIndicator.setText(R.string.friendship_followed);
					
					addButton.setVisibility(View.GONE);
				} else if (sf.status == 2) {
					/*
					 * 被关注，显示"添加好友"按钮，并隐藏邀请按钮
					 */
					if (sf.profile != null) {
						name.setText(sf.profile.name);
					} else {
						name.setText("");
					}
					intro.setVisibility(View.VISIBLE);
					
					if (!TextUtils.isEmpty(sf.userName)) {
						if ("sina".equals(sf.type)) {
							intro.setText(InstantFindFriendsActivity.this.getString(R.string.suggestion_friends_list_item_description_sina_weibo_template, sf.userName));
						} else if ("tencent".equals(sf.type)){
							intro.setText(InstantFindFriendsActivity.this.getString(R.string.suggestion_friends_list_item_description_qq_weibo_template, sf.userName));
						}
					} else {
						intro.setText("");
					}
					
					inviteButton.setVisibility(View.GONE);
					
					// extraId null or an unknown value shows the add button; 1, set in onClick,
					// shows waiting_makesure; 2 shows the followed label.
					if (sf.extraId == null) {
						addButton.setVisibility(View.VISIBLE);
						statusIndicator.setVisibility(View.GONE);
					} else {
						if (sf.extraId == 2) {
							addButton.setVisibility(View.GONE);
							statusIndicator.setVisibility(View.VISIBLE);
							statusIndicator.setText(R.string.friendship_followed);
						} else if (sf.extraId == 1) {
							addButton.setVisibility(View.GONE);
							statusIndicator.setVisibility(View.VISIBLE);
							statusIndicator.setText(R.string.waiting_makesure);
						} else {
							addButton.setVisibility(View.VISIBLE);
							statusIndicator.setVisibility(View.GONE);
						}	
					}					
				}
				else {
					/*
					 * 接着做其他处理，显示"邀请"按钮，并隐藏添加好友按钮
					 */
					name.setText(sf.userName);
					intro.setText("");
					intro.setVisibility(View.GONE);
					addButton.setVisibility(View.GONE);
					
					// invitedFriends decides between the invite button and the invited label, so
					// an invite started in onClick survives row recycling.
					if (invitedFriends.containsKey(sf.id)) {
						inviteButton.setVisibility(View.GONE);
						statusIndicator.setVisibility(View.VISIBLE);
						statusIndicator.setText(R.string.invited_sns_friend);
					} else {
						inviteButton.setVisibility(View.VISIBLE);
						statusIndicator.setVisibility(View.GONE);
					}					
				}
				
				// The avatar is bound in every mode using the activity's picLoader and
				// imageLoader.
				avatar.setPicItem(InstantFindFriendsActivity.this.picLoader,
						InstantFindFriendsActivity.this.imageLoader,
						sf);
			}
			
			return itemView;
		}
	}		
	
	/**
	 * Worker-thread task that gathers suggestions for one linked account and reports to the UI
	 * thread only through posted Runnables; it touches no views directly.
	 */
	private final class FriendsLoader implements Runnable {
		private com.dordador.sns.connection.SnsAccount snsAccount;
		
		public FriendsLoader(final com.dordador.sns.connection.SnsAccount snsAccount) {
			this.snsAccount = snsAccount;		
		}

		@Override
		public final void run() {			
			/*
			 * 此task启动后，在正式开始查找sns friends之前，直接发送loading通知
			 */
			InstantFindFriendsActivity.this.handler.post(new LoadingPoster());
			final InstantFindFriendsActivity activity = InstantFindFriendsActivity.this;
			final ArrayList<SnsAccount> suggestions = new ArrayList<SnsAccount>();
			
			// The app's OAuth token from UserPrefs authenticates every server request made below.
			final String token = UserPrefs.getOauthToken(activity);
			
			if (snsAccount instanceof SinaWeiboAccount) {
				// Reads the activity's snsConnection, which is the same object passed to this
				// loader in onCreate.
				final SinaWeiboAccount sinaWeiboAccount = (SinaWeiboAccount)InstantFindFriendsActivity.this.snsConnection;
				if (sinaWeiboAccount != null) {
					try {
						/*
						 * 向ImageTalk服务器发送所有新浪微博联系人接口.
						 * 
						 * 注意，此处不需要对返回结果做处理.
						 */
						ArrayList<String> mutualFriendIds = sinaWeiboAccount.getMutualFriendIds(activity);
						// Ids are uploaded before the lists below are queried, and the upload's
						// response is ignored; up to 1000 ids go in a single POST.
						if (mutualFriendIds != null) {
							if (mutualFriendIds.size() <= 1000) {
								final String idsOfFriends = ImageUtils.joinStringList(mutualFriendIds);
								final String url = new UrlBuilder().appendPath("me").appendPath("thirdparty_friends").toString();
								final ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
								params.add(new BasicNameValuePair("type", "sina"));
								params.add(new BasicNameValuePair("ids", idsOfFriends));
								NetUtils.postJson(activity, url, token, params);
							} else {
								// Larger sets are split into 1000-id chunks, rounding up: 2500 ids
								// gives 2500/1000+1=3 groups covering [0,1000), [1000,2000) and
								// [2000,2500); exactly 2000 gives 2 groups.
								int groups = 0;
								if ((mutualFriendIds.size() % 1000) > 0) {
									groups = mutualFriendIds.size()/1000 + 1;
								} else {
									groups = mutualFriendIds.size()/1000;									
								}
								for (int i = 0; i < groups; i++) {
									final String idsOfFriendsInGroup; 
									// Only the last group can be shorter, so it runs to the end of
									// the list.
									if (i == groups - 1) {
										idsOfFriendsInGroup = ImageUtils.joinStringList(mutualFriendIds.subList(i*1000, mutualFriendIds.size()));
									} else {
										idsOfFriendsInGroup = ImageUtils.joinStringList(mutualFriendIds.subList(i*1000, (i+1)*1000));
									}

									if (!TextUtils.isEmpty(idsOfFriendsInGroup)) {
										final String url = new UrlBuilder().appendPath("me").appendPath("thirdparty_friends").toString();
										final ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
										params.add(new BasicNameValuePair("type", "sina"));
										params.add(new BasicNameValuePair("ids", idsOfFriendsInGroup));
										NetUtils.postJson(activity, url, token, params);
									}
								}
							}
						}
						
						/*
						 * 首先得到已关注用户列表.
						 */
						final String urlFriendsFollowed = new UrlBuilder().appendPath("me").appendPath("thirdparty_friends").addParam("type", "sina").addParam("status", String.valueOf(2)).addParam("start", "0").addParam("count", String.valueOf(500)).toString();
						// Fetches up to 500 status-2 entries starting at 0; entries without a
						// profile are dropped.
						final JSONObject jsonFriendsFollowed = NetUtils.getJson(activity, urlFriendsFollowed, token);
						if (jsonFriendsFollowed != null) {
							final JSONArray arr = jsonFriendsFollowed.optJSONArray("data");
							if (arr != null) {
								for (int i = 0; i < arr.length(); i++) {
									final SnsAccount account = SnsAccount.fromJson(arr.optJSONObject(i));
									if (account != null && account.profile != null) {
										suggestions.add(account);
										// Recording the id lets the status-3 fill-up below skip
										// duplicates.
										InstantFindFriendsActivity.this.friendsById.put(account.id, account);
										// Each kept entry costs one getUserInfo call to fill in
										// avatar, name and screen name; when it returns null the
										// server's values stay.
										final SnsUser user = sinaWeiboAccount.getUserInfo(activity, account.id);
										if (user != null) {
											account.avatar = user.avatarUrl;
											account.userName = user.name;
											account.screenName = user.screenName;
										}
									}								
								}
							}
						}

		                /*
		                 * 如果总数不足100个, 则补充查询status为3的用户至此次查询结果.
		                 */
						if (suggestions.size() < 100) {	                       
							// Requests just enough status-3 entries to reach 100 suggestions; for
							// example 30 from the first list asks for 70.
							final int c = 100 - suggestions.size();
							final String urlFriendsFollowing = new UrlBuilder().appendPath("me").appendPath("thirdparty_friends").addParam("type", "sina").addParam("status", String.valueOf(3)).addParam("start", "0").addParam("count", String.valueOf(c)).toString();
							final JSONObject jsonFriendsFollowing = NetUtils.getJson(activity, urlFriendsFollowing, token);
							if (jsonFriendsFollowing != null) {
								final JSONArray arr2 = jsonFriendsFollowing.optJSONArray("data");
								if (arr2 != null) {
									for (int i = 0; i < arr2.length(); i++) {
										final SnsAccount account = SnsAccount.fromJson(arr2.optJSONObject(i));
										if (account != null) {
											// put returns null only for an id not yet in
											// friendsById, so an account already listed is not
											// added twice, though its map entry is replaced.
											if (InstantFindFriendsActivity.this.friendsById.put(account.id, account) == null) {
												suggestions.add(account);
												final SnsUser user = sinaWeiboAccount.getUserInfo(activity, account.id);
												if (user != null) {
													account.avatar = user.avatarUrl;
													account.userName = user.name;
													account.screenName = user.screenName;
												}
											}
										}
									}
								}
							}
						}
						
						
						
					} catch (NetUtils.NetworkException e) {
						// A network failure ends Sina loading early; whatever was collected so far
						// is still posted below.
						e.printStackTrace();
					}
				}
			}
			else if (snsAccount instanceof QQWeiboConnection) {
				// Reads the activity's snsConnection, the same object this loader was built with.
				final QQWeiboConnection qqWeiboAccount = (QQWeiboConnection)InstantFindFriendsActivity.this.snsConnection;
				if (qqWeiboAccount != null) {
					try {
						/*
						 * 向ImageTalk服务器发送所有腾讯微博联系人接口.
						 * 
						 * 注意，此处不需要对返回结果做处理.
						 */						
						final ArrayList<SnsUser> mutualFriends = qqWeiboAccount.getMutualFriends(activity, InstantFindFriendsActivity.this.contactCache);
						// getMutualFriends receives contactCache; ids of non-null users are
						// uploaded as in the Sina branch, in one POST when there are at most 1000.
						if (mutualFriends != null) {
							
							if (mutualFriends.size() <= 1000) {								
								final List<String> mutualFriendIds = new ArrayList<String>();
								for (int i = 0; i < mutualFriends.size(); i++) {
									final SnsUser friend = mutualFriends.get(i);
									if (friend != null) {
										mutualFriendIds.add(friend.id);
									}
								}
								final String idsOfFriends = ImageUtils.joinStringList(mutualFriendIds);
								final String url = new UrlBuilder().appendPath("me").appendPath("thirdparty_friends").toString();
								final ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
								params.add(new BasicNameValuePair("type", "tencent"));
								params.add(new BasicNameValuePair("ids", idsOfFriends));
								NetUtils.postJson(activity, url, token, params);								
							} else {
								// Same round-up chunking as the Sina branch, here over SnsUser
								// objects whose ids are gathered per chunk.
								int groups = 0;
								if ((mutualFriends.size() % 1000) > 0) {
									groups = mutualFriends.size()/1000 + 1;
								} else {
									groups = mutualFriends.size()/1000;									
								}
								
								for (int i = 0; i < groups; i++) {
									final List<SnsUser> sublist;
									if (i == groups - 1) {
										sublist = mutualFriends.subList(i*1000, mutualFriends.size());
									} else {
										sublist = mutualFriends.subList(i*1000, (i+1)*1000);
									}
									
									if (sublist != null) {									
										final List<String> mutualFriendIds = new ArrayList<String>();
										for (int j = 0; j < sublist.size(); j++) {
											final SnsUser friend = sublist.get(j);
											if (friend != null) {
												mutualFriendIds.add(friend.id);
											}
										}
										final String idsOfFriends = ImageUtils.joinStringList(mutualFriendIds);
										final String url = new UrlBuilder().appendPath("me").appendPath("thirdparty_friends").toString();
										final ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
										params.add(new BasicNameValuePair("type", "tencent"));
										params.add(new BasicNameValuePair("ids", idsOfFriends));
										NetUtils.postJson(activity, url, token, params);
									}
								}
							} 
						}
						
						/*
						 * 首先得到已关注用户列表.
						 */
						final String urlFriendsFollowed = new UrlBuilder().appendPath("me").appendPath("thirdparty_friends").addParam("type", "tencent").addParam("status", String.valueOf(2)).addParam("start", "0").addParam("count", String.valueOf(500)).toString();
						final JSONObject jsonFriendsFollowed = NetUtils.getJson(activity, urlFriendsFollowed, token);
						if (jsonFriendsFollowed != null) {
							final JSONArray arr = jsonFriendsFollowed.optJSONArray("data");
							if (arr != null) {
								for (int i = 0; i < arr.length(); i++) {
									final SnsAccount account = SnsAccount.fromJson(arr.optJSONObject(i));
									// Entries without a profile are skipped before any user
									// lookup.
									if (account != null && account.profile != null) {
										suggestions.add(account);

										/*
										 * 获取用户信息, 填充头像和名称.
										 */
										if (account != null && qqWeiboAccount != null) {
											SnsUser user = null;
											// An empty contactCache sends every lookup to
											// getUserInfo; otherwise a cache hit avoids the call
											// and a miss still falls back to it.
											if (activity.contactCache.size() <= 0) {
												user = qqWeiboAccount.getUserInfo(activity, account.id);
											} else {
												user = activity.contactCache.get(account.id);
												if (user == null) {
													user = qqWeiboAccount.getUserInfo(activity, account.id);
												}
											}
											if (user != null) {
												account.avatar = user.avatarUrl;
												account.userName = user.name;
												account.screenName = user.screenName;
											}
										}									
									}	
								}
							}
						}
						
		                /*
		                 * 如果总数不足100个, 则补充查询status为3的用户至此次查询结果.
		                 */
						if (suggestions.size() < 100) {	                       
							// Same top-up to 100 as the Sina branch, with the same
							// cache-then-getUserInfo lookup for each new entry.
							final int c = 100 - suggestions.size();
							final String urlFriendsFollowing = new UrlBuilder().appendPath("me").appendPath("thirdparty_friends").addParam("type", "tencent").addParam("status", String.valueOf(3)).addParam("start", "0").addParam("count", String.valueOf(c)).toString();
							final JSONObject jsonFriendsFollowing = NetUtils.getJson(activity, urlFriendsFollowing, token);
							if (jsonFriendsFollowing != null) {
								final JSONArray arr2 = jsonFriendsFollowing.optJSONArray("data");
								if (arr2 != null) {
									for (int i = 0; i < arr2.length(); i++) {
										final SnsAccount account = SnsAccount.fromJson(arr2.optJSONObject(i));
										if (account != null) {
											if (InstantFindFriendsActivity.this.friendsById.put(account.id, account) == null) {
												suggestions.add(account);
											
												/*
												 * 获取用户信息, 填充头像和名称.
												 */
												if (account != null && qqWeiboAccount != null) {
													SnsUser user = null;
													if (activity.contactCache.size() <= 0) {
														user = qqWeiboAccount.getUserInfo(activity, account.id);
													} else {
														user = activity.contactCache.get(account.id);
														if (user == null) {
															user = qqWeiboAccount.getUserInfo(activity, account.id);
														}
													}
													if (user != null) {
														account.avatar = user.avatarUrl;
														account.userName = user.name;
														account.screenName = user.screenName;
													}
												}											
											}									
										}
									}
								}
							}
						}
					} catch (Exception e) {
						// Any exception ends Tencent loading; the partial list is still posted
						// below.
						e.printStackTrace();
					}
				}
			}			
			
			/*
			 * 所有查询完成，通知界面显示结果.
			 */
			InstantFindFriendsActivity.this.handler.post(new ResultPoster(suggestions));
		}
	}
	
	/**
	 * Main-thread step posted first by FriendsLoader: hides the list and shows the loading hint.
	 */
	private final class LoadingPoster implements Runnable {
		@Override
		public final void run() {
			InstantFindFriendsActivity.this.friendsList.setVisibility(View.GONE);
			InstantFindFriendsActivity.this.loadingView.setVisibility(View.VISIBLE);		
		}
	}
	
	/**
	 * Main-thread step posted last by FriendsLoader with the collected suggestions.
	 */
	private final class ResultPoster implements Runnable {
		private ArrayList<SnsAccount> results;

		/**
		 * @param results
		 * 由FriendsLoader在完成FriendsLoader.run()方法内所有操作后，填充此队列.
		 * 
		 */
		public ResultPoster(final ArrayList<SnsAccount> results) {
			this.results = results;
		}
		
		@Override
		public final void run() {
			// The loading hint is hidden in both outcomes.
			InstantFindFriendsActivity.this.loadingView.setVisibility(View.GONE);
			
			// With no results the list stays hidden and a hint toast is shown; the extra
			// handler.post only queues the toast behind the current message.
			if (results == null || results.size() == 0) {
				InstantFindFriendsActivity.this.handler.post(new Runnable() {
					public void run() {
						ToastUtils.showShort(InstantFindFriendsActivity.this, InstantFindFriendsActivity.this.getString(R.string.has_no_sns_friend_hint));
					}
				});
			} else {
				// The adapter wraps the loader's list directly and is stored in the field onClick
				// uses to refresh rows.
				adapter = new FriendAdapter(InstantFindFriendsActivity.this, results);
				InstantFindFriendsActivity.this.friendsList.setAdapter(adapter);
				
				InstantFindFriendsActivity.this.friendsList.setVisibility(View.VISIBLE);
			}
		}
	}	
}
