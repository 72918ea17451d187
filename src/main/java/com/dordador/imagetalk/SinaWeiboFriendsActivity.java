/*
 * Shows the signed-in user's Sina Weibo contacts as listed by the app's server, lets the user bind
 * a Weibo account, follow app users among them, and invite the others by mention. onCreate loads
 * the stored account and prompts for authorization when Weibo is not bound. It then shows the list
 * cached in FileCache and starts a background RefreshFriendsTask. Background tasks report to the
 * UI through the shared handler, either with numbered messages or by posting Runnables such as
 * ShowFriendsTask, and a further task fetches relationships and patches each row's extraId.
 * onDestroy writes the current list back to the cache and shares any still-pending invitations as
 * mentions.
 */
package com.dordador.imagetalk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dordador.imagetalk.model.Identifiable;
import com.dordador.imagetalk.model.SnsAccount;
import com.dordador.imagetalk.view.AvatarView;
import com.dordador.sns.connection.SinaWeiboAccount;
import com.dordador.sns.connection.SnsAccountHelper;
import com.dordador.sns.connection.SnsConnectionHelper;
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
import com.dordador.widget.PagedAdapter.PagingInfo;
import com.dordador.widget.RotateImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SinaWeiboFriendsActivity extends NetworkBaseActivity
		implements
			OnItemClickListener {

	/**
	 * Current Weibo account; null until one is loaded in onCreate or saved after authorization,
	 * and the load and post paths check it or depend on it being set.
	 */
	com.dordador.sns.connection.SinaWeiboAccount account;
	/**
	 * True while the bind request thread runs; onActivityResult does not start another bind while
	 * it is set.
	 */
	boolean isBinding = false;
	/**
	 * Set by both load tasks while they run and cleared in their finally blocks; loadFriends and
	 * the next-page click start nothing while it is true.
	 */
	private boolean isLoadingFriends = false;

	private ListView friendsListView;

	private HashMap<String, SnsUser> accountCache = null;
	/**
	 * Friends whose invite button was clicked, keyed by SnsAccount id; getView uses it to show the
	 * invited label instead of the button.
	 */
	private HashMap<String, SnsAccount> invitedFriends = new HashMap<String, SnsAccount>();
	/**
	 * Invited friends not yet mentioned in a posted status; inviteFriends removes those it posts,
	 * and onDestroy hands the rest to shareMentions.
	 */
	ArrayList<SnsAccount> selectedFriends = new ArrayList<SnsAccount>();

	private View nextPageView;
	private RotateImageView nextPageProgress;
	/**
	 * Paging from the last load; LoadNextPageTask reads next.start and next.count from it.
	 */
	private PagingInfo pagingInfo = null;

	private FriendsAdapter friendsAdapter;

	private PicLoader imageCache;
	private ImageLoader imageLoader;

	private ProgressDialog progressDialog;
	
	/**
	 * Codes: 0 network error; 1000 binding in progress; 2000 binding succeeded, with the account
	 * in obj; 3000 binding failed; 4000 and 5000 the two already-bound server errors; 6000 friends
	 * loading; 7000 and 8000 loading ended with or without a result. Every code except 1000 and
	 * 6000 dismisses the progress dialog.
	 */
	Handler handler = new Handler() {
		public final void handleMessage(Message msg) {
			final Context ctx = SinaWeiboFriendsActivity.this;
			switch (msg.what) {
				case 0 :
					progressDialog.dismiss();
					ToastUtils.showShort(ctx, getString(R.string.network_connection_occured_error));
					break;
				case 1000 :
					progressDialog.setTitle(R.string.binding_account_activity_label);
					progressDialog.setMessage(getString(R.string.binding_account));
					progressDialog.show();
					break;
				case 2000 :
					Object o = msg.obj;
					com.dordador.sns.connection.SnsAccount sinaAccount = null;
					if (o != null) {
						sinaAccount = (com.dordador.sns.connection.SnsAccount) o;
					}
					progressDialog.dismiss();
					ToastUtils.showShort(ctx, ctx.getString(R.string.binding_account_succeed));
					// On success the account is stored locally and in the binding prefs, becomes
					// the current account, and the list is reloaded with refreshCache true so the
					// mutual-friend ids are uploaded first.
					if (sinaAccount != null) {
						SnsAccountHelper.saveAccount(ctx, sinaAccount, SnsType.valueOf(sinaAccount.snsType));
						SnsAccountHelper.saveBindingPrefs(ctx, sinaAccount);
						account = (com.dordador.sns.connection.SinaWeiboAccount) sinaAccount;
						loadFriends(true);
					}
					break;
				case 3000 :
					progressDialog.dismiss();
					ToastUtils.showShort(ctx, getString(R.string.binding_account_failed));
					break;
				case 4000 :
					progressDialog.dismiss();
					ToastUtils.showLong(ctx, getString(R.string.sina_weibo_account_bound));
					break;
				case 5000 :
					progressDialog.dismiss();
					ToastUtils.showLong(ctx, getString(R.string.dordador_account_bound_sina_weibo));
					break;
					
				case 6000:
					progressDialog.setTitle(R.string.load_sina_weibo_friends_dialog_title);
					progressDialog.setMessage(getString(R.string.loading_sina_weibo_friends_hint));
					progressDialog.show();
					break;
				case 7000:
					progressDialog.setMessage(getString(R.string.load_sina_weibo_friends_succeed));
					progressDialog.dismiss();
					break;
				case 8000:
					progressDialog.setMessage(getString(R.string.load_sina_weibo_friends_failed));
					progressDialog.dismiss();
					break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String userId = UserPrefs.getUserId(this);
		// May be null when no Weibo account is stored for this user; the cast requires the helper
		// to return a SinaWeiboAccount for SnsType.SinaWeibo.
		account = (com.dordador.sns.connection.SinaWeiboAccount) SnsAccountHelper.loadAccount(getContentResolver(), userId, SnsType.SinaWeibo);
		imageCache = new PicLoader(this);
		imageLoader = new ImageLoader();
		setContentView(R.layout.sina_weibo_friends);

		friendsListView = (ListView) findViewById(R.id.sina_weibo_friends_list);
		// One dialog instance serves both binding and loading; the handler retitles it for each
		// message.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		nextPageView = findViewById(R.id.sina_weibo_friends_next_page);
		nextPageView.setVisibility(View.GONE);
		nextPageProgress = (RotateImageView) findViewById(R.id.sina_weibo_friends_next_page_progress);

		friendsListView.setOnItemClickListener(this);

		// Dialog 100 asks the user to authorize; cancelling it finishes the activity.
		if (!SnsAccountHelper.isSnsBound(this, SnsType.SinaWeibo)) {
			showDialog(100);
		}

		// The cached list is shown first and is replaced when the network load posts its own
		// ShowFriendsTask; without an account loadFriends does nothing and the cached list stays.
		loadLocalFriends();
		loadFriends(false);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The loaders run only between onStart and onStop.
		imageCache.start();
		imageLoader.start();
	}

	@Override
	protected void onStop() {
		imageCache.stop();
		imageLoader.stop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Saves the rows in the same {"data": [...]} shape that loadLocalFriends reads back, so
		// the next visit can show them before the network load finishes; rows whose toJson returns
		// null are skipped.
		try {
			if (friendsAdapter != null) {
				JSONArray friends = new JSONArray();
				for (int i = 0; i < friendsAdapter.getCount(); ++i) {
					SnsAccount item = (SnsAccount) friendsAdapter.getItem(i);
					if (item != null) {
						JSONObject json = item.toJson();
						if (json != null) {
							friends.put(json);
						}
					}
				}
				JSONObject json = new JSONObject();
				json.put("data", friends);
				FileCache.setSinaWeiboFriends(UserPrefs.getUserId(this), json);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The pending mentions are shared on their own thread, so the network call stays off the
		// UI thread; with no account nothing is shared.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (account != null) {
					account.shareMentions(SinaWeiboFriendsActivity.this, selectedFriends);
				}
			}
		}).start();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// Result of the Weibo authorization started from dialog 100; any result other than OK
			// shows the prompt again.
			case SnsConnectionHelper.REQUEST_AUTHORIZE:
				if (resultCode == RESULT_OK) {
					final com.dordador.sns.connection.SnsAccount sinaAccount = data.getParcelableExtra("sns");
					SnsType snsType = SnsType.valueOf(sinaAccount.snsType);
					if (SnsType.SinaWeibo.equals(snsType)) {
						// When no binding is recorded yet, the new token is sent to account/bind;
						// otherwise the authorized Weibo user must match the one already bound.
						if (!UserPrefs.isSinaBound(this)) {
							if (!isBinding) {
								new Thread(new Runnable() {
									public final void run() {
										final Context ctx = SinaWeiboFriendsActivity.this;
										try {
											// Message 1000 shows the progress dialog before the
											// request; each branch below then sends one result
											// message (2000, 3000, 4000, 5000 or 0).
											handler.sendEmptyMessage(1000);
											isBinding = true;
											String userId = UserPrefs.getUserId(ctx);
											String url = new UrlBuilder().segment("account").segment("bind").toString();
											ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
											params.add(new BasicNameValuePair("user_id", userId));
											params.add(new BasicNameValuePair("type", "sina"));
											params.add(new BasicNameValuePair("thirdparty_uid", sinaAccount.snsUserId));
											params.add(new BasicNameValuePair("tp_oauth_token", sinaAccount.accessToken));
											params.add(new BasicNameValuePair("tp_oauth_token_secret", sinaAccount.tokenSecret));
											params.add(new BasicNameValuePair("oauth_version", sinaAccount.oauthVersion));
											JSONObject result = NetUtils.postJson(ctx, url, UserPrefs.getOauthToken(ctx), params);
											if (result != null) {
												// A user_id in the response means the bind was
												// accepted; the id is stored on the account before
												// the account is handed to the handler.
												if (result.has("user_id")) {
													sinaAccount.userId = result.optString("user_id");
													Message msg = Message.obtain(handler, 2000, sinaAccount);
													handler.sendMessage(msg);
												} else {
													String error = result.optString("error");
													if ("thirdparty_account_bound".equals(error)) {
														handler.sendEmptyMessage(4000);
													} else if ("dordador_account_bound".equals(error)) {
														handler.sendEmptyMessage(5000);
													} else {
														handler.sendEmptyMessage(3000);
													}
												}
											} else {
												handler.sendEmptyMessage(3000);
											}
										} catch (NetworkException ex) {
											isBinding = false;
											handler.sendEmptyMessage(0);
										} finally {
											// finally clears the flag on the success, failure and
											// network-error paths alike.
											isBinding = false;
										}
									}
								}).start();
							}
						} else {
							String localSinaId = UserPrefs.getSinaUserId(this);
							// Same Weibo user as the stored binding: the refreshed token is saved
							// and the list is reloaded with a cache refresh. A different user gets
							// a hint and the authorization prompt again.
							if (localSinaId.equals(sinaAccount.snsUserId)) {
								if (sinaAccount != null) {
									SnsAccountHelper.saveAccount(this, sinaAccount, SnsType.valueOf(sinaAccount.snsType));
									account = (com.dordador.sns.connection.SinaWeiboAccount) sinaAccount;
									loadFriends(true);
								}
							} else {
								ToastUtils.showLong(this, getString(R.string.authorize_account_is_not_as_same_as_binding_sina_weibo_account_hint));
								showDialog(100);
							}
						}
					}
				} else {
					showDialog(100);
				}
				break;
			default :
				break;
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.sina_weibo_friends_next_page : {
				// The hint toast shows on every click, even when a load is already running and no
				// new task starts.
				ToastUtils.showShort(this, getString(R.string.loading_hint));
				if (!isLoadingFriends && account != null) {
					new Thread(new LoadNextPageTask(account)).start();
				}
				break;
			}
			case R.id.sina_weibo_friends_list_item_invite : {
				SnsAccount friend = (SnsAccount) v.getTag();
				if (friend != null) {
					invitedFriends.put(friend.id, friend);
					selectedFriends.add(friend);
					friendsAdapter.notifyDataSetChanged();
					// Invites are batched: a status is posted only once the pending mentions no
					// longer fit in one post, and smaller batches wait in selectedFriends until
					// onDestroy.
					if(shouldSendInvite(selectedFriends)) {
						inviteFriends(this, selectedFriends);
					}
				}
				break;
			}
			case R.id.sina_weibo_friends_list_item_add_friend : {
				SnsAccount friend = (SnsAccount) v.getTag();
				// Only status 2 rows offer add-friend. The click marks the row as waiting (extraId
				// = 1) before sending the friend request.
				if (friend != null && friend.profile != null && friend.status == 2) {
					friend.extraId = 1;
					// Redraws the rows so getView shows the waiting label for extraId 1 in place
					// of the add-friend button.
					friendsAdapter.notifyDataSetChanged();
					
					ImageUtils.saveUserProfileLocation(this, friend.profile);
				}
				break;
			}
			default : {
				break;
			}
		}
	}
	
	/**
	 * Returns true only when the mentions of the friends, taken in order, would overflow one
	 * 140-character post with 35 characters kept for the link. Each mention is "@" + screenName +
	 * " ". Example: with 20-character names each mention is 22 characters. The first four fit
	 * (0+22+35=57 up to 66+22+35=123), and the fifth gives 88+22+35=145 > 140, so the result is
	 * true. Null entries are skipped; a null or empty list returns false.
	 */
	public boolean shouldSendInvite(ArrayList<SnsAccount> friends){
		boolean bFlag = false;
		if(friends != null && friends.size() != 0) {
			final int linkLength = 35;
			StringBuffer status = new StringBuffer();
			for(int i = 0; i < friends.size(); ++i) {
				final SnsAccount friend = friends.get(i);
				if(friend != null) {
					String atUser = "@" + friend.screenName + " ";
					if(status.length() + atUser.length() + linkLength <= 140) {
						status.append(atUser);	
					}else {
						bFlag = true;
						break;
					}
				}
			}
		}
		
		return bFlag;
	}
	
	/**
	 * Uses the same 140 and 35 budget as shouldSendInvite. After that method has returned true,
	 * the loop collects the mentions that fit and stops at the first one that does not. At that
	 * point one status with the collected mentions, the invitation text and the link is posted on
	 * a new thread. The posted friends are then removed from the list, so the overflowing friend
	 * and the ones after it stay pending. In the example above, four friends are posted and
	 * removed, and the fifth remains.
	 */
	public void inviteFriends(final Context context, ArrayList<SnsAccount> friends){
		if(friends != null && friends.size() != 0) {
			final int linkLength = 35;
			StringBuffer status = new StringBuffer();
			ArrayList<SnsAccount> removedFriends = new ArrayList<SnsAccount>();
			for(int i = 0; i < friends.size(); ++i) {
				final SnsAccount friend = friends.get(i);
				if(friend != null) {
					String atUser = "@" + friend.screenName + " ";
					if(status.length() + atUser.length() + linkLength <= 140) {
						status.append(atUser);
						removedFriends.add(friend);
					}else {
						new Thread(new Runnable() {
							@Override
							public void run() {
								// The thread reads status after the loop has ended; nothing
								// appends to it after the break, so the posted text holds exactly
								// the collected mentions.
								account.postStatus(context, status.append(" 一起来画说吧！ http://download.example/wt/dl ").toString());
							}
						}) .start();
						break;
					}
				}
			}
			
			for(int i = 0; i < removedFriends.size(); ++i) {
				friends.remove(removedFriends.get(i));
			}
		}
	}

	/**
	 * Reads the cache only when Weibo is bound. Entries that SnsAccount.fromJson cannot parse are
	 * dropped, and a missing file or a missing "data" array leaves the list as it is.
	 */
	private void loadLocalFriends() {
		if (SnsAccountHelper.isSnsBound(this, SnsType.SinaWeibo)) {
			JSONObject json = FileCache.getSinaWeiboFriends(UserPrefs.getUserId(this));
			if (json != null) {
				JSONArray friendsJson = json.optJSONArray("data");
				if (friendsJson != null) {
					ArrayList<Identifiable> friends = new ArrayList<Identifiable>();
					for (int i = 0; i < friendsJson.length(); ++i) {
						SnsAccount friend = SnsAccount.fromJson(friendsJson.optJSONObject(i));
						if (friend != null) {
							friends.add(friend);
						}
					}

					// With null paging the next-page view stays hidden until a network load
					// supplies paging.
					handler.post(new ShowFriendsTask(friends, null));
				}
			}
		}
	}

	/**
	 * refreshCache true makes RefreshFriendsTask upload the account's mutual-friend ids before it
	 * fetches the first page.
	 */
	private void loadFriends(boolean refreshCache) {
		if (account != null && !isLoadingFriends) {
			new Thread(new RefreshFriendsTask(account, refreshCache)).start();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 100 : {
				// OK starts Weibo authorization, whose result arrives in onActivityResult under
				// REQUEST_AUTHORIZE.
				dialog = new AlertDialog.Builder(this).setTitle(R.string.sina_weibo_authorize_hint_dialog_title).setMessage(R.string.sina_weibo_authorize_hint_dialog_message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						SnsConnectionHelper.startAuthorization(SinaWeiboFriendsActivity.this, SnsType.SinaWeibo, false);
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						SinaWeiboFriendsActivity.this.finish();
					}
				}).create();
				break;
			}
			default :
				break;
		}
		return dialog;
	}

	/**
	 * Tapping a row that has no profile does nothing.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (friendsAdapter != null) {
			SnsAccount item = (SnsAccount) friendsAdapter.getItem(position);
			if (item != null && item.profile != null) {
				ActivityLauncher.openUserProfile(this, item.profile);
			}
		}
	}

	/**
	 * Loads the page that pagingInfo names and replaces the whole list with it, while the spinner
	 * beside the next-page view runs.
	 */
	private final class LoadNextPageTask implements Runnable {
		private SinaWeiboAccount account;

		public LoadNextPageTask(SinaWeiboAccount account) {
			this.account = account;
		}

		public final void run() {
			try {
				isLoadingFriends = true;
				handler.post(new StartRotateTask());
				Context ctx = SinaWeiboFriendsActivity.this;
				String oauthToken = UserPrefs.getOauthToken(ctx);
				int start = 0;
				int count = 10;
				// With no paging, or no next page, the request falls back to start 0 and count 10.
				if (pagingInfo != null && pagingInfo.hasNext()) {
					start = pagingInfo.next.start;
					count = pagingInfo.next.count;
				}
				JSONObject result = NetUtils.getJson(ctx, new UrlBuilder().segment("me").segment("thirdparty_friends").param("type", "sina").param("start", String.valueOf(start)).param("count", String.valueOf(count)).toString(), oauthToken);
				ArrayList<SnsAccount> friends = new ArrayList<SnsAccount>();
				ArrayList<String> screenNames = new ArrayList<String>();
				if (result != null) {
					JSONArray data = result.optJSONArray("data");
					JSONObject jsonPaging = result.optJSONObject("paging");
					// pagingInfo is replaced by the paging parsed from this response, which then
					// decides whether the next-page view stays visible.
					pagingInfo = PagingInfo.fromJson(jsonPaging);
					if (data != null) {
						for (int i = 0; i < data.length(); ++i) {
							JSONObject json = data.optJSONObject(i);
							SnsAccount account = SnsAccount.fromJson(json);
							if (account != null) {
								friends.add(account);
								if (account.profile != null) {
									screenNames.add(account.profile.id);
								}
							}
						}

						if (true) {
							ArrayList<SnsAccount> invalidFriends = new ArrayList<SnsAccount>();
							for (int i = 0; i < friends.size(); ++i) {
								SnsAccount friend = friends.get(i);
								// Here account is again the task's SinaWeiboAccount, because the
								// loop variable of the same name is out of scope. Each friend
								// costs one Weibo user lookup on this thread, and a friend whose
								// lookup returns null is removed from the page.
								SnsUser userInfo = account.getUserInfo(ctx, friend.id);
								if (userInfo != null) {
									friend.avatar = userInfo.avatarUrl;
									friend.userName = userInfo.name;
									friend.screenName = userInfo.screenName;
								} else {
									invalidFriends.add(friend);
								}
							}

							if (invalidFriends.size() > 0) {
								friends.removeAll(invalidFriends);
							}

						}

						if (true) {
							String[] keywords = new String[screenNames.size()];
							screenNames.toArray(keywords);
							// Relationships are fetched on a separate thread and applied to
							// whatever adapter is current when they arrive, so rows may first
							// appear without their relationship label.
							new Thread(new SearchRelationshipTask(keywords)).start();
						}
					}

					// A new adapter is installed, so the list shows only this page and not the
					// earlier pages.
					handler.post(new ShowFriendsTask(new ArrayList<Identifiable>(friends), pagingInfo));
				} else {
					// With no response, the spinner is stopped and the current list stays.
					handler.post(new StopRotateTask());
				}
			} catch (NetworkException e) {
				isLoadingFriends = false;
				// Message 0 shows the network-error toast and also dismisses the progress dialog.
				handler.sendEmptyMessage(0);
				handler.post(new StopRotateTask());
				e.printStackTrace();
			} finally {
				isLoadingFriends = false;
			}
		}
	}

	

	/**
	 * Same fetch-and-show flow as LoadNextPageTask, but always for the first ten entries and with
	 * the progress dialog (messages 6000, 7000, 8000). When refresh is set, it first uploads the
	 * account's mutual-friend ids to the server.
	 */
	private final class RefreshFriendsTask implements Runnable {

		private SinaWeiboAccount account;
		private boolean refresh;

		public RefreshFriendsTask(SinaWeiboAccount account, boolean refresh) {
			this.account = account;
			this.refresh = refresh;
		}

		public final void run() {
			try {
				isLoadingFriends = true;
				handler.sendEmptyMessage(6000);
				Context ctx = SinaWeiboFriendsActivity.this;
				String oauthToken = UserPrefs.getOauthToken(ctx);
				int start = 0;
				int count = 10;
				if (refresh) {
					ArrayList<String> mutualUserIds = account.getMutualFriendIds(ctx);
					if (mutualUserIds != null) {
						// Up to 1000 ids go in one POST; the responses to these uploads are not
						// read.
						if (mutualUserIds.size() <= 1000) {
							String ids = ImageUtils.joinStringList(mutualUserIds);
							String url = new UrlBuilder().segment("me").segment("thirdparty_friends").toString();
							ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
							params.add(new BasicNameValuePair("type", "sina"));
							params.add(new BasicNameValuePair("ids", ids));
							NetUtils.postJson(ctx, url, oauthToken, params);
						} else {
							// Upload the ids in chunks of 1000
							int pageCount = 0;
							if (mutualUserIds.size() % 1000 > 0) {
								// The chunk count rounds up: 2500 ids give 2500 % 1000 = 500 > 0,
								// so 3 chunks covering 0-1000, 1000-2000 and 2000-2500, while
								// exactly 2000 ids give 2 chunks.
								pageCount = mutualUserIds.size() / 1000 + 1;
							} else {
								pageCount = mutualUserIds.size() / 1000;
							}
							for (int i = 0; i < pageCount; ++i) {
								String ids = null;
								// The last chunk ends at the list size, which covers a partial
								// final chunk.
								if (i == pageCount - 1) {
									ids = ImageUtils.joinStringList(mutualUserIds.subList(i * 1000, mutualUserIds.size()));
								} else {
									ids = ImageUtils.joinStringList(mutualUserIds.subList(i * 1000, (i + 1) * 1000));
								}
								if (!TextUtils.isEmpty(ids)) {
									String url = new UrlBuilder().segment("me").segment("thirdparty_friends").toString();
									ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
									params.add(new BasicNameValuePair("type", "sina"));
									params.add(new BasicNameValuePair("ids", ids));
									NetUtils.postJson(ctx, url, oauthToken, params);
								}
							}
						}
					}
				}
				JSONObject result = NetUtils.getJson(ctx, new UrlBuilder().segment("me").segment("thirdparty_friends").param("type", "sina").param("start", String.valueOf(start)).param("count", String.valueOf(count)).toString(), oauthToken);
				ArrayList<SnsAccount> friends = new ArrayList<SnsAccount>();
				ArrayList<String> screenNames = new ArrayList<String>();
				if (result != null) {
					JSONArray data = result.optJSONArray("data");
					JSONObject jsonPaging = result.optJSONObject("paging");
					pagingInfo = PagingInfo.fromJson(jsonPaging);
					if (data != null) {
						for (int i = 0; i < data.length(); ++i) {
							JSONObject json = data.optJSONObject(i);
							SnsAccount account = SnsAccount.fromJson(json);
							if (account != null) {
								friends.add(account);
								if (account.profile != null) {
									screenNames.add(account.profile.id);
								}
							}
						}

						if (true) {
							ArrayList<SnsAccount> invalidFriends = new ArrayList<SnsAccount>();
							for (int i = 0; i < friends.size(); ++i) {
								SnsAccount friend = friends.get(i);
								SnsUser userInfo = account.getUserInfo(ctx, friend.id);
								if (userInfo != null) {
									friend.avatar = userInfo.avatarUrl;
									friend.userName = userInfo.name;
									friend.screenName = userInfo.screenName;
								} else {
									invalidFriends.add(friend);
								}
							}

							if (invalidFriends.size() > 0) {
								friends.removeAll(invalidFriends);
							}

						}

						if (true) {
							String[] keywords = new String[screenNames.size()];
							screenNames.toArray(keywords);
							new Thread(new SearchRelationshipTask(keywords)).start();
						}
					}
					
					// 7000 closes the dialog before the list is shown; both run on the UI thread
					// in this order.
					handler.sendEmptyMessage(7000);
					handler.post(new ShowFriendsTask(new ArrayList<Identifiable>(friends), pagingInfo));
				} else {
					handler.sendEmptyMessage(8000);
					handler.post(new StopRotateTask());
				}
			} catch (NetworkException e) {
				isLoadingFriends = false;
				handler.sendEmptyMessage(0);
				handler.post(new StopRotateTask());
				e.printStackTrace();
			} finally {
				isLoadingFriends = false;
			}
		}
	}

	/**
	 * Asks the app server for the current user's relationship to each given profile id and posts
	 * the id-to-status map to ApplyRelationshipTask. It does nothing without a stored user id and
	 * token, or when the joined ids are empty. An "error" key in the response or a network failure
	 * leaves the rows unchanged.
	 */
	private final class SearchRelationshipTask implements Runnable {

		private String[] names;

		public SearchRelationshipTask(String[] names) {
			this.names = names;
		}

		public final void run() {
			try {
				Context ctx = SinaWeiboFriendsActivity.this;
				String userId = UserPrefs.getUserId(ctx);
				String oauthToken = UserPrefs.getOauthToken(ctx);
				if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(oauthToken)) {
					String keywords = ImageUtils.joinStrings(names);
					if (!TextUtils.isEmpty(keywords)) {
						String url = new UrlBuilder()
								.segment(userId)
								.segment("relationship")
								.param("ids", keywords)
								.toString();
						JSONObject result = NetUtils.getJson(ctx, url, oauthToken);
						if (result != null && !result.has("error")) {
							JSONArray jsonRelationship = result.optJSONArray("data");
							if (jsonRelationship != null) {
								HashMap<String, Integer> relationship = new HashMap<String, Integer>();
								for (int i = 0; i < jsonRelationship.length(); ++i) {
									JSONObject relation = jsonRelationship.optJSONObject(i);
									if (relation != null) {
										String screenName = relation.optString("id");
										// optInt gives 0 when the field is missing or not a
										// number, so such entries map to 0.
										int status = relation.optInt("relationship");
										relationship.put(screenName, status);
									}
								}
								handler.post(new ApplyRelationshipTask(relationship));
							}
						}
					}
				}
			} catch (NetworkException e) {
				e.printStackTrace();
			}
		}
	}

	private final class ApplyRelationshipTask implements Runnable {

		private HashMap<String, Integer> relationships;

		public ApplyRelationshipTask(HashMap<String, Integer> relationships) {
			this.relationships = relationships;
		}

		/**
		 * Runs on the UI thread against the current adapter. It fills extraId only where it is
		 * still null, so a waiting mark set by an add-friend click is kept.
		 */
		public final void run() {
			if (relationships == null || relationships.isEmpty() || friendsAdapter == null) {
				return;
			}

			for (int i = 0; i < friendsAdapter.getCount(); ++i) {
				SnsAccount item = (SnsAccount) friendsAdapter.getItem(i);
				if (item != null && item.profile != null) {
					// The key looked up here must match what the load tasks put into screenNames
					// (profile.id), or no relationship will ever apply.
					Integer status = relationships.get(item.profile.id);
					if (status != null && item.extraId == null) {
						item.extraId = status;
					}
				}
			}
			
			friendsAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Stops the spinner, installs a new adapter over the given list, and shows the next-page view
	 * only when paging has a next or a previous page.
	 */
	private final class ShowFriendsTask implements Runnable {
		private ArrayList<Identifiable> friends;
		private PagingInfo paging;

		public ShowFriendsTask(ArrayList<Identifiable> friends, PagingInfo paging) {
			this.friends = friends;
			this.paging = paging;
		}

		public final void run() {
			SinaWeiboFriendsActivity ctx = SinaWeiboFriendsActivity.this;
			nextPageProgress.stopRotateAnimation();
			friendsAdapter = new FriendsAdapter(ctx, friends);
			friendsListView.setAdapter(friendsAdapter);
			if (paging == null || (!paging.hasNext() && !paging.hasPrev())) {
				nextPageView.setVisibility(View.GONE);
			} else {
				nextPageView.setVisibility(View.VISIBLE);
			}
		}
	}

	private final class StartRotateTask implements Runnable {
		public final void run() {
			nextPageProgress.startRotateAnimation();
		}
	}

	private final class StopRotateTask implements Runnable {
		public final void run() {
			nextPageProgress.stopRotateAnimation();
		}
	}

	/**
	 * Each row is shaped by item.status: 1 shows the followed label, and 2 shows add-friend or a
	 * label chosen by extraId. Any other status shows the invite button, unless the friend's id is
	 * in invitedFriends.
	 */
	private final class FriendsAdapter extends ArrayAdapter<Identifiable> {

		public FriendsAdapter(Context context, List<Identifiable> objects) {
			super(context, 0, objects);
		}

		public final View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = getLayoutInflater();
				convertView = inflater.inflate(R.layout.sina_weibo_friends_list_item, null);
			}
			SnsAccount item = (SnsAccount) getItem(position);

			TextView tvScreenName = (TextView) convertView.findViewById(R.id.sina_weibo_friends_list_item_name);
			View vsInvite = convertView.findViewById(R.id.sina_weibo_friends_list_item_invite);
			// Both buttons carry the row's item as their tag; onClick reads it back to know which
			// friend was clicked.
			vsInvite.setTag(item);
			
			View vsAddFriend = convertView.findViewById(R.id.sina_weibo_friends_list_item_add_friend);
			vsAddFriend.setTag(item);

			TextView tvStatus = (TextView) convertView.findViewById(R.id.sina_weibo_friends_list_item_status_indicator);
			TextView tvDesc = (TextView) convertView.findViewById(R.id.sina_weibo_friends_list_item_description);

			if (item.status == 1) {
				if (item.profile != null) {
					tvScreenName.setText(item.profile.name);
				} else {
					tvScreenName.setText("");
				}

				tvDesc.setVisibility(View.VISIBLE);
				if (!TextUtils.isEmpty(item.userName)) {
					tvDesc.setText(getString(R.string.suggestion_friends_list_item_description_sina_weibo_template, item.userName));
				} else {
					tvDesc.setText("");
				}

				vsInvite.setVisibility(View.GONE);
				tvStatus.setVisibility(View.VISIBLE);
				tvStatus.setText(R.string.friendship_followed);
				vsAddFriend.setVisibility(View.GONE);
			} else if (item.status == 2) {
				if (item.profile != null) {
					tvScreenName.setText(item.profile.name);
				} else {
					tvScreenName.setText("");
				}
				
				tvDesc.setVisibility(View.VISIBLE);
				if (!TextUtils.isEmpty(item.userName)) {
					tvDesc.setText(getString(R.string.suggestion_friends_list_item_description_sina_weibo_template, item.userName));
				} else {
					tvDesc.setText("");
				}
				
				vsInvite.setVisibility(View.GONE);
				// extraId null means no relationship or click yet; 2 shows followed, 1 the waiting
				// label, and any other value offers add-friend again.
				if (item.extraId == null) {
					vsAddFriend.setVisibility(View.VISIBLE);
					tvStatus.setVisibility(View.GONE);
				}else if (item.extraId == 2) {
					vsAddFriend.setVisibility(View.GONE);
					tvStatus.setVisibility(View.VISIBLE);
					tvStatus.setText(R.string.friendship_followed);
				}else if(item.extraId == 1){
					vsAddFriend.setVisibility(View.GONE);
					tvStatus.setVisibility(View.VISIBLE);
					tvStatus.setText(R.string.waiting_makesure);
				} else {
					vsAddFriend.setVisibility(View.VISIBLE);
					tvStatus.setVisibility(View.GONE);
				}
			} else {
				// Rows of other statuses are named by userName, which the load tasks fill in from
				// the Weibo user lookup.
				tvScreenName.setText(item.userName);
				tvDesc.setText("");
				tvDesc.setVisibility(View.GONE);
				vsAddFriend.setVisibility(View.GONE);
				if (invitedFriends.containsKey(item.id)) {
					vsInvite.setVisibility(View.GONE);
					tvStatus.setVisibility(View.VISIBLE);
					tvStatus.setText(R.string.invited_sina_weibo_friend);
				} else {
					vsInvite.setVisibility(View.VISIBLE);
					tvStatus.setVisibility(View.GONE);
				}
			}

			AvatarView avatarView = (AvatarView) convertView.findViewById(R.id.sina_weibo_friends_list_item_avatar);
			// Avatars load through the two loaders started in onStart.
			avatarView.setPicItem(imageCache, imageLoader, item);

			return convertView;
		}
	}
}
