/*
 * Lists the user's QQ Weibo friends as known to this app's server, lets them be invited or
 * followed, and binds a QQ Weibo account when none is bound. onCreate loads the stored connection,
 * asks for authorization if unbound, shows cached friends, then starts LoadFriendsTask. That task
 * may sync mutual-friend ids to the server in batches of 1000, fetches a page of friends, fills
 * names and avatars from QQ Weibo and starts FetchRelationshipsTask. Worker threads reach views
 * only through handler, by message codes or posted Runnables. loadingFriends blocks a new load
 * while one runs, and onDestroy writes the listed friends back to the cache.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dordador.imagetalk.model.Identifiable;
import com.dordador.imagetalk.model.SnsAccount;
import com.dordador.imagetalk.view.AvatarView;
import com.dordador.sns.connection.QQWeiboConnection;
import com.dordador.sns.connection.SnsAccountHelper;
import com.dordador.sns.connection.SnsConnectionHelper;
import com.dordador.sns.connection.SnsConnectionHelper.SnsType;
import com.dordador.sns.connection.SnsUser;
import com.dordador.util.ActivityLauncher;
import com.dordador.util.FileCache;
import com.dordador.util.ImageLoader;
import com.dordador.util.ImageUtils;
import com.dordador.util.NetUtils;
import com.dordador.util.PicLoader;
import com.dordador.util.ToastUtils;
import com.dordador.util.UrlBuilder;
import com.dordador.util.UserPrefs;
import com.dordador.widget.RotateImageView;
import com.dordador.widget.PagedAdapter.PagingInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 【QQ微博绑定账号好友列表页面】
 */
public class QQWeiboFriendsActivity extends NetworkBaseActivity implements
		AdapterView.OnItemClickListener {

	/** 消息： 网络连接错误 **/
	static final int MSG_NETWORK_ERROR = 0;
	/** 消息：began bind account **/
	static final int MSG_BIND_ACCOUNT_BEGAN = 1000;
	/** 消息： binding account succeed **/
	static final int MSG_BIND_ACCOUNT_SUCCEED = 2000;
	/** 消息： binding account failed **/
	static final int MSG_BIND_ACCOUNT_FAILED = 3000;
	/** 消息： 该QQ微博账号已被其他账号绑定 **/
	static final int MSG_BIND_QQ_WEIBO_ACCOUNT = 4000;
	/** 消息： 当前账号已绑定其他QQ微博账号 **/
	static final int MSG_BIND_DORDADOR_WEIBO_ACCOUNT = 5000;
	/** 消息：准备加载QQ微博好友列表 **/
	static final int MSG_LOADING_QQ_WEIBO_FRIENDS_BEGAN = 6000;
	/** 消息：加载QQ微博好友列表已成功 **/
	static final int MSG_LOAD_QQ_WEIBO_FRIENDS_SUCCEED = 7000;
	/** 消息：加载QQ微博好友列表已失败 **/
	static final int MSG_LOAD_QQ_WEIBO_FRIENDS_FAILED = 8000;

	private ProgressDialog progressDialog;// 加载、授权进度条
	private ListView listView;
	/**
	 * Footer row for paging. It stays hidden until ShowFriendsTask sees a next or previous page,
	 * and clicking it starts LoadNextPageTask.
	 */
	private View nextPageView;
	/**
	 * Spinner in the footer, started by StartProgressTask and stopped by ShowFriendsTask or
	 * StopProgressTask.
	 */
	private RotateImageView nextPageProgress;

	/**
	 * Loaded in onCreate and replaced after a successful bind or re-authorization; while it is
	 * null, neither refreshFriends nor the next-page footer starts a load.
	 */
	QQWeiboConnection connection;
	/**
	 * Rebuilt by each ShowFriendsTask; it stays null until a list is first shown, which onDestroy,
	 * onItemClick and ApplyRelationshipsTask check for.
	 */
	FriendsAdapter friendsAdapter;
	/** 正在绑定账号 **/
	volatile boolean bindingAccount = false;
	/** 是否正在加载好友 **/
	private boolean loadingFriends = false;
	/** QQ微博联系人 **/
	private HashMap<String, SnsUser> friendConnections = new HashMap<String, SnsUser>();
	/** 分页检索信息 **/
	private PagingInfo paging = null;

	/**
	 * Started in onStart and stopped in onStop together with avatarLoader; every row's AvatarView
	 * loads its picture through both.
	 */
	private PicLoader avatarCache;
	private ImageLoader avatarLoader;

	/**
	 * Friends whose invite is being sent or has been sent, keyed by friend id. getView hides their
	 * invite button and shows the invited label, and InviteFriendTask removes an entry when
	 * sending fails.
	 */
	HashMap<String, SnsAccount> invitedFriends = new HashMap<String, SnsAccount>();

	/**
	 * Runs on the UI thread, so worker tasks route every dialog, toast and bind or load status
	 * through it. The load and bind messages share the single progressDialog, and each began case
	 * sets its title and text before showing it.
	 */
	Handler handler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			QQWeiboFriendsActivity activity = QQWeiboFriendsActivity.this;
			switch (msg.what) {
			case MSG_LOADING_QQ_WEIBO_FRIENDS_BEGAN:
				progressDialog
						.setTitle(R.string.load_qq_weibo_friends_dialog_title);
				progressDialog
						.setMessage(getString(R.string.loading_qq_weibo_friends_hint));
				progressDialog.show();
				break;
			case MSG_LOAD_QQ_WEIBO_FRIENDS_SUCCEED:
				progressDialog
						.setMessage(getString(R.string.load_qq_weibo_friends_succeed));
				progressDialog.dismiss();
				break;
			case MSG_LOAD_QQ_WEIBO_FRIENDS_FAILED:
				progressDialog
						.setMessage(getString(R.string.load_qq_weibo_friends_failed));
				progressDialog.dismiss();
				break;
			case MSG_BIND_ACCOUNT_BEGAN:
				progressDialog.setTitle(R.string.binding_account_activity_label);
				progressDialog.setMessage(getString(R.string.binding_account));
				progressDialog.show();
				break;
			case MSG_BIND_ACCOUNT_SUCCEED:
				com.dordador.sns.connection.SnsAccount account = (com.dordador.sns.connection.SnsAccount) msg.obj;
				progressDialog.dismiss();
				ToastUtils.showShort(activity,
						getString(R.string.binding_account_succeed));
				// The bound account is saved both as the stored QQ Weibo account and as the
				// binding prefs, then becomes the connection.
				if (account != null) {
					SnsAccountHelper.saveAccount(activity, account,
							SnsType.valueOf(account.snsType));
					SnsAccountHelper.saveBindingPrefs(activity, account);
					connection = (QQWeiboConnection) account;
					// true makes LoadFriendsTask push all mutual-friend ids to the server before
					// reading the list back, so newly matched friends appear.
					refreshFriends(true);
				}
				break;
			// Sent by BindAccountTask and by both load tasks when a network exception is caught.
			case MSG_NETWORK_ERROR:
				progressDialog.dismiss();
				ToastUtils.showShort(activity,
						getString(R.string.network_connection_occured_error));
				break;
			case MSG_BIND_ACCOUNT_FAILED:
				progressDialog.dismiss();
				ToastUtils.showShort(activity,
						getString(R.string.binding_account_failed));
				break;
			case MSG_BIND_QQ_WEIBO_ACCOUNT:
				progressDialog.dismiss();
				ToastUtils.showLong(activity,
						getString(R.string.qq_weibo_account_bound));
				break;
			case MSG_BIND_DORDADOR_WEIBO_ACCOUNT:
				progressDialog.dismiss();
				ToastUtils.showLong(activity,
						getString(R.string.dordador_account_bound_qq_weibo));
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 加载已绑定的账号
		String userId = UserPrefs.getUserId(this);
		// If no account is loaded, connection stays null and the refreshFriends call below starts
		// nothing.
		connection = (QQWeiboConnection) SnsAccountHelper.loadAccount(
				getContentResolver(), userId, SnsType.QQWeibo);

		avatarCache = new PicLoader(this);
		avatarLoader = new ImageLoader();

		setContentView(R.layout.qq_weibo_friends);

		listView = (ListView) findViewById(R.id.qq_weibo_friends_list);
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		nextPageView = findViewById(R.id.qq_weibo_friends_next_page);
		nextPageView.setVisibility(View.GONE);
		nextPageProgress = (RotateImageView) findViewById(R.id.qq_weibo_friends_next_page_progress);

		listView.setOnItemClickListener(QQWeiboFriendsActivity.this);

		// Dialog 100 is the authorization prompt built in onCreateDialog: OK starts QQ Weibo
		// authorization and Cancel finishes the activity.
		if (!SnsAccountHelper.isSnsBound(this, SnsType.QQWeibo)) {
			// 显示授权提示对话框
			showDialog(100);
		}
		// Cached friends are posted first so the list has content while the network refresh runs;
		// the refresh's ShowFriendsTask later replaces that adapter.
		showCachedFriends();

		// 刷新好友列表
		refreshFriends(false);
	}

	@Override
	protected void onStart() {
		super.onStart();

		avatarCache.start();
		avatarLoader.start();
	}

	@Override
	protected void onStop() {
		avatarCache.stop();
		avatarLoader.stop();

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		try {
			// Nothing is written when no list was ever shown, so an existing cache is left as it
			// is.
			if (friendsAdapter != null) {
				// Builds {"data": [...]} from every adapter row, the shape showCachedFriends reads
				// on the next launch; rows whose toJson returns null are skipped.
				JSONArray array = new JSONArray();
				for (int i = 0; i < friendsAdapter.getCount(); i++) {
					SnsAccount item = (SnsAccount) friendsAdapter.getItem(i);
					if (item != null) {
						JSONObject json = item.toJson();
						if (json != null) {
							array.put(json);
						}
					}
				}
				JSONObject object = new JSONObject();
				object.put("data", array);

				FileCache
						.setQqWeiboFriends(UserPrefs.getUserId(this), object);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case SnsConnectionHelper.REQUEST_AUTHORIZE:// 授权结果
			// A cancelled or failed authorization, handled in the else branch, brings the
			// authorization prompt back.
			if (resultCode == RESULT_OK) {
				com.dordador.sns.connection.SnsAccount account = data.getParcelableExtra("sns");
				SnsType snsType = SnsType.valueOf(account.snsType);

				if (SnsType.QQWeibo.equals(snsType)) {
					// With no QQ Weibo binding yet, the authorized account is bound on a worker
					// thread; BindAccountTask reports through handler and clears bindingAccount.
					if (!UserPrefs.isQqBound(this)) {
						// 未绑定QQ微博，则绑定当前授权的QQ微博
						// The flag is set here, before the worker starts, so a second quick result
						// starts no second bind.
						if (!bindingAccount) {
							bindingAccount = true;
							new Thread(new BindAccountTask(this, account))
									.start();
						}
					} else {
						// 已经绑定了QQ微博，则验证当前授权账号是否与之前绑定的一致
						String boundQqUserId = UserPrefs.getQqUserId(this);
						if (boundQqUserId.equals(account.snsUserId)) {
							if (account != null) {
								SnsAccountHelper.saveAccount(this, account,
										SnsType.valueOf(account.snsType));
								connection = (QQWeiboConnection) account;
								refreshFriends(true);
							}
						} else {
							ToastUtils
									.showLong(
											this,
											getString(R.string.authorize_account_is_not_as_same_as_binding_qq_weibo_account_hint));
							showDialog(100);
						}
					}
				}
			} else {
				showDialog(100);
			}
			break;
		default:
			break;
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		// The loading toast shows on every click, but a new LoadNextPageTask starts only when no
		// load is running and a connection exists.
		case R.id.qq_weibo_friends_next_page:
			ToastUtils.showShort(this, getString(R.string.loading_hint));
			if (!loadingFriends && connection != null) {
				new Thread(new LoadNextPageTask(connection)).start();
			}
			break;
		// The friend is marked invited before the message is sent, so the row switches to the
		// invited label at once; InviteFriendTask undoes the mark on failure.
		case R.id.qq_weibo_friends_list_item_invite:
			SnsAccount invitedFriend = (SnsAccount) v.getTag();
			if (invitedFriend != null) {
				invitedFriends.put(invitedFriend.id, invitedFriend);
				friendsAdapter.notifyDataSetChanged();

				new Thread(new InviteFriendTask(QQWeiboFriendsActivity.this,
						invitedFriend)).start();
			}
			break;
		case R.id.qq_weibo_friends_list_item_add_friend:
			SnsAccount toAddFriend = (SnsAccount) v.getTag();
			// Only app users in status 2 with a profile can be followed. extraId 1 is the pending
			// state that getView shows as waiting for confirmation, and ApplyRelationshipsTask
			// leaves any non-null extraId untouched.
			if (toAddFriend != null && toAddFriend.profile != null
					&& toAddFriend.status == 2) {
				// 尝试加关注
				toAddFriend.extraId = 1;
				friendsAdapter.notifyDataSetChanged();

				ImageUtils.saveUserProfileLocation(QQWeiboFriendsActivity.this,
						toAddFriend.profile);
			}
			break;
		default:
			break;
		}
	}

	// //////////////////////////////////////////////////////////////////////////
	// 辅助方法
	// //////////////////////////////////////////////////////////////////////////

	private void refreshFriends(boolean syncFirst) {
		// Does nothing before a connection exists or while loadingFriends is set; syncFirst is
		// passed straight through to LoadFriendsTask.
		if (connection != null && !loadingFriends) {
			new Thread(new LoadFriendsTask(connection, syncFirst)).start();
		}
	}

	// //////////////////////////////////////////////////////////////////////////
	// 覆盖方法
	// //////////////////////////////////////////////////////////////////////////

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only id 100 builds a dialog; any other id returns null.
		Dialog dialog = null;
		switch (id) {
		case 100:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.qq_weibo_authorize_hint_dialog_title)
					.setMessage(R.string.qq_weibo_authorize_hint_dialog_message)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(
										DialogInterface dialog, int whichButton) {
									SnsConnectionHelper.startAuthorization(
											QQWeiboFriendsActivity.this,
											SnsType.QQWeibo, false);
								}

							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(
										DialogInterface dialog, int whichButton) {
									// Declining authorization closes this page.
									finish();
								}

							})
					.create();
			break;
		default:
			break;
		}

		return dialog;
	}

	// //////////////////////////////////////////////////////////////////////////
	// 接口方法
	// //////////////////////////////////////////////////////////////////////////

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		// Opens the friend's profile in this app; rows whose item has no profile do nothing on
		// click.
		if (friendsAdapter != null) {
			SnsAccount item = (SnsAccount) friendsAdapter.getItem(position);
			if (item != null && item.profile != null) {
				ActivityLauncher.openUserProfile(QQWeiboFriendsActivity.this,
						item.profile);
			}
		}
	}

	// //////////////////////////////////////////////////////////////////////////
	// 辅助方法
	// //////////////////////////////////////////////////////////////////////////

	/**
	 * Shows cached QQ weibo friends.
	 */
	private void showCachedFriends() {
		// The cache is read only while a QQ Weibo account is bound, and entries that
		// SnsAccount.fromJson rejects are dropped.
		if (SnsAccountHelper.isSnsBound(this, SnsType.QQWeibo)) {
			JSONObject qqWeiboFriends = FileCache
					.getQqWeiboFriends(UserPrefs.getUserId(this));
			if (qqWeiboFriends != null) {
				JSONArray array = qqWeiboFriends.optJSONArray("data");
				if (array != null) {
					ArrayList<Identifiable> friends = new ArrayList<Identifiable>();
					for (int i = 0; i < array.length(); i++) {
						SnsAccount friend = SnsAccount.fromJson(array
								.optJSONObject(i));
						if (friend != null) {
							friends.add(friend);
						}
					}

					// Passes null paging, so the next-page footer stays hidden for cached data.
					handler.post(new ShowFriendsTask(friends, null));
				}
			}
		}
	}

	// //////////////////////////////////////////////////////////////////////////
	// 子类
	// //////////////////////////////////////////////////////////////////////////

	final class FriendsAdapter extends ArrayAdapter<Identifiable> {
		public FriendsAdapter(Context context, List<Identifiable> objects) {
			// Resource id 0 is passed because getView inflates its own row layout.
			super(context, 0, objects);
		}

		@Override
		public final View getView(int position, View convertView,
				ViewGroup parent) {
			// Reuses the recycled row when given one, so every branch below must set each view's
			// visibility and text itself.
			View view = convertView;
			if (view == null) {
				view = getLayoutInflater().inflate(
						R.layout.qq_weibo_friends_list_item, null);
			}

			SnsAccount item = (SnsAccount) getItem(position);

			TextView name = (TextView) view
					.findViewById(R.id.qq_weibo_friends_list_item_name);
			View inviteView = view
					.findViewById(R.id.qq_weibo_friends_list_item_invite);
			// The row's friend is the tag of both buttons, which is how onClick learns which
			// friend was tapped.
			inviteView.setTag(item);
			View addFriendView = view
					.findViewById(R.id.qq_weibo_friends_list_item_add_friend);
			addFriendView.setTag(item);
			TextView statusView = (TextView) view
					.findViewById(R.id.qq_weibo_friends_list_item_status_indicator);
			TextView descriptionView = (TextView) view
					.findViewById(R.id.qq_weibo_friends_list_item_description);

			// Status 1 rows show the profile name, the QQ Weibo name as description and a followed
			// label, with neither button.
			if (item.status == 1) {// 应用内好友：已关注
				if (item.profile != null) {
					name.setText(item.profile.name);
				} else {
					name.setText("");
				}

				// description
				descriptionView.setVisibility(View.VISIBLE);
				if (!TextUtils.isEmpty(item.userName)) {
					descriptionView
							.setText(getString(
									R.string.suggestion_friends_list_item_description_qq_weibo_template,
									item.userName));
				} else {
					descriptionView.setText("");
				}

				// invite
				inviteView.setVisibility(View.GONE);

				// status
				statusView.setVisibility(View.VISIBLE);
				statusView.setText(R.string.friendship_followed);

				// add friend
				addFriendView.setVisibility(View.GONE);

			} else if (item.status == 2) {// 应用内好友：按关系状态显示
				if (item.profile != null) {
					name.setText(item.profile.name);
				} else {
					name.setText("");
				}

				// description
				descriptionView.setVisibility(View.VISIBLE);
				if (!TextUtils.isEmpty(item.userName)) {
					descriptionView
							.setText(getString(
									R.string.suggestion_friends_list_item_description_qq_weibo_template,
									item.userName));
				} else {
					descriptionView.setText("");
				}

				// invite
				inviteView.setVisibility(View.GONE);

				// extraId holds the relationship code. null or an unknown code shows the follow
				// button, 2 shows followed, and 1 shows waiting for confirmation; for example, a
				// friend tapped in onClick gets 1 and turns to waiting.
				if (item.extraId == null) {
					// action add friend
					addFriendView.setVisibility(View.VISIBLE);
					// status
					statusView.setVisibility(View.GONE);
				} else if (item.extraId == 2) {
					// 已关注
					// action add friend
					addFriendView.setVisibility(View.GONE);
					// status
					statusView.setVisibility(View.VISIBLE);
					statusView.setText(R.string.friendship_followed);
				} else if (item.extraId == 1) {
					// pending
					// action add friend
					addFriendView.setVisibility(View.GONE);
					// status
					statusView.setVisibility(View.VISIBLE);
					statusView.setText(R.string.waiting_makesure);
				} else {
					// action add friend
					addFriendView.setVisibility(View.VISIBLE);
					// status
					statusView.setVisibility(View.GONE);
				}
			} else {
				// Any other status shows the QQ Weibo name and offers only the invite button,
				// replaced by the invited label once invitedFriends holds the id.
				name.setText(item.userName);

				descriptionView.setText("");
				descriptionView.setVisibility(View.GONE);
				addFriendView.setVisibility(View.GONE);

				if (invitedFriends.containsKey(item.id)) {
					inviteView.setVisibility(View.GONE);

					statusView.setVisibility(View.VISIBLE);
					statusView.setText(R.string.invited_sina_weibo_friend);
				} else {
					inviteView.setVisibility(View.VISIBLE);

					statusView.setVisibility(View.GONE);
				}
			}

			AvatarView avatarView = (AvatarView) view
					.findViewById(R.id.qq_weibo_friends_list_item_avatar);
			// The picture loads through the activity-wide cache and loader, which are started in
			// onStart.
			avatarView.setPicItem(avatarCache, avatarLoader, item);

			return view;
		}
	}

	// //////////////////////////////////////////////////////////////////////////
	// 子类
	// //////////////////////////////////////////////////////////////////////////

	/**
	 * 获取程序好友关系任务
	 */
	private final class FetchRelationshipsTask implements Runnable {
		/**
		 * Holds profile ids of listed app users.
		 */
		private String[] userIds;

		public FetchRelationshipsTask(String[] userIds) {
			this.userIds = userIds;
		}

		@Override
		public final void run() {
			// Quits quietly when no user id or token is stored, when the ids join to an empty
			// string, or when the server replies with an error. Network errors are only logged, so
			// the rows keep their follow button.
			try {
				QQWeiboFriendsActivity activity = QQWeiboFriendsActivity.this;
				String userId = UserPrefs.getUserId(activity);
				String token = UserPrefs.getOauthToken(activity);
				if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(token)) {
					String ids = ImageUtils.joinStrings(userIds);

					if (!TextUtils.isEmpty(ids)) {
						// Asks the server for the user's relationship to each listed profile; each
						// data entry carries a profile id and an integer relationship code.
						String url = new UrlBuilder().append(userId)
								.append("relationship").param("ids", ids)
								.toString();
						JSONObject object = NetUtils.getJson(activity, url,
								token);
						if (object != null && !object.has("error")) {
							JSONArray array = object.optJSONArray("data");
							if (array != null) {
								HashMap<String, Integer> relationships = new HashMap<String, Integer>();
								for (int i = 0; i < array.length(); i++) {
									JSONObject relationship = array
											.optJSONObject(i);
									if (relationship != null) {
										relationships
												.put(relationship
														.optString("id"),
														relationship
																.optInt("relationship"));
									}
								}
								// Handed to the UI thread because the adapter items and the list
								// redraw are changed there.
								handler.post(new ApplyRelationshipsTask(
										relationships));

								return;
							}
						}
					}
				}
			} catch (NetUtils.NetworkException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Applies fetched relationships to the listed friends.
	 */
	private final class ApplyRelationshipsTask implements Runnable {
		private HashMap<String, Integer> relationships;

		public ApplyRelationshipsTask(HashMap<String, Integer> relationships) {
			this.relationships = relationships;
		}

		@Override
		public final void run() {
			// An empty map or a missing adapter leaves nothing to update.
			if (relationships == null || relationships.isEmpty()
					|| friendsAdapter == null) {
				return;
			}

			// Matches by profile id and fills only friends whose extraId is still null, so a
			// pending follow set in onClick is kept. Example: a map {"42": 2} turns an untouched
			// row with profile 42 into followed.
			for (int i = 0; i < friendsAdapter.getCount(); i++) {
				SnsAccount friend = (SnsAccount) friendsAdapter.getItem(i);
				if (friend != null && friend.profile != null) {
					Integer relationship = relationships
							.get(friend.profile.id);
					if (relationship != null && friend.extraId == null) {
						friend.extraId = relationship;
					}
				}
			}

			friendsAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 加载好友任务
	 */
	private final class LoadFriendsTask implements Runnable {
		private QQWeiboConnection connection;
		private boolean syncFirst;

		public LoadFriendsTask(QQWeiboConnection connection, boolean syncFirst) {
			this.connection = connection;
			this.syncFirst = syncFirst;
		}

		@Override
		public final void run() {
			try {
				// Cleared again in finally, on success and failure alike.
				loadingFriends = true;
				handler.sendEmptyMessage(MSG_LOADING_QQ_WEIBO_FRIENDS_BEGAN);

				QQWeiboFriendsActivity activity = QQWeiboFriendsActivity.this;
				String token = UserPrefs.getOauthToken(activity);

				// 获取全部QQ微博好友
				ArrayList<SnsUser> friendList = connection.getMutualFriends(
						activity, friendConnections);

				// Syncs only when asked, after a bind or re-authorization. Up to 1000 ids go in
				// one POST and larger lists go in batches; the POST replies are not checked.
				if (friendList != null && syncFirst) {
					// 将好友同步到服务器
					if (friendList.size() <= 1000) {
						List<String> tencentIds = new ArrayList<String>();
						for (int i = 0; i < friendList.size(); i++) {
							SnsUser weibo = friendList.get(i);
							if (weibo != null) {
								tencentIds.add(weibo.id);
							}
						}
						String ids = ImageUtils.joinStringList(tencentIds);

						// Call the API
						String url = new UrlBuilder().append("me")
								.append("thirdparty_friends")
								.toString();
						ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
						nameValuePairs.add(new BasicNameValuePair("type",
								"tencent"));
						nameValuePairs.add(new BasicNameValuePair("ids",
								ids));
						NetUtils.postJson(activity, url, token,
								nameValuePairs);

					} else {
						// 分批同步，每批1000个
						int splitCount;
						// Ceiling division. 2500 friends give 2500 / 1000 + 1 = 3 batches (0–999,
						// 1000–1999, 2000–2499), while exactly 2000 gives 2.
						if (friendList.size() % 1000 > 0) {
							splitCount = friendList.size() / 1000 + 1;
						} else {
							splitCount = friendList.size() / 1000;
						}

						for (int i = 0; i < splitCount; i++) {
							List<SnsUser> subFriendList = null;
							// The last batch ends at the list size instead of (i + 1) * 1000,
							// which would run past the end of the list.
							if (i == splitCount - 1) {
								// Last one splits the remained weibos.
								subFriendList = friendList.subList(i * 1000,
										friendList.size());
							} else {
								subFriendList = friendList.subList(i * 1000,
										(i + 1) * 1000);
							}

							if (subFriendList != null) {
								List<String> tencentIds = new ArrayList<String>();
								for (int j = 0; j < subFriendList.size(); j++) {
									SnsUser weibo = subFriendList.get(j);
									if (weibo != null) {
										tencentIds.add(weibo.id);
									}
								}
								String ids = ImageUtils
										.joinStringList(tencentIds);

								// Call the API
								String url = new UrlBuilder().append("me")
										.append("thirdparty_friends")
										.toString();
								ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
								nameValuePairs.add(new BasicNameValuePair(
										"type", "tencent"));
								nameValuePairs.add(new BasicNameValuePair(
										"ids", ids));
								NetUtils.postJson(activity, url, token,
										nameValuePairs);

							}
						}
					}
				}

				// This load always reads the first page, offset 0 with 10 entries, whatever paging
				// is stored.
				String url = new UrlBuilder().append("me")
						.append("thirdparty_friends")
						.param("type", "tencent")
						.param("start", String.valueOf(0))
						.param("count", String.valueOf(10)).toString();

				JSONObject object = NetUtils.getJson(activity, url, token);
				ArrayList<Identifiable> friends = new ArrayList<Identifiable>();
				ArrayList<String> userIds = new ArrayList<String>();

				if (object != null) {
					JSONArray array = object.optJSONArray("data");
					// The server's paging replaces the activity's, so LoadNextPageTask continues
					// from this page.
					paging = PagingInfo.fromJson(object.optJSONObject("paging"));

					if (array != null) {
						for (int i = 0; i < array.length(); i++) {
							SnsAccount friend = SnsAccount
									.fromJson(array.optJSONObject(i));
							if (friend != null) {
								SnsUser weibo = null;
								// Details come from friendConnections by QQ Weibo id; when the map
								// is empty or lacks the id, one getUserInfo call is made for that
								// friend.
								if (friendConnections.size() <= 0) {
									weibo = QQWeiboFriendsActivity.this.connection
											.getUserInfo(activity, friend.id);
								} else {
									weibo = friendConnections
											.get(friend.id);
									if (weibo == null) {
										weibo = QQWeiboFriendsActivity.this.connection
												.getUserInfo(activity, friend.id);
									}
								}
								// A friend with no QQ Weibo details keeps the avatar and names
								// from the server JSON.
								if (weibo != null) {
									friend.avatar = weibo.avatarUrl;
									friend.screenName = weibo.screenName;
									friend.userName = weibo.name;
								}
								friends.add(friend);
								// Fetches QQ weibo relationship
								if (friend.profile != null) {
									userIds.add(friend.profile.id);
								}

							}
						}
						String[] userNames = new String[userIds.size()];
						userIds.toArray(userNames);
						// Relationship codes are fetched on a separate thread and applied later
						// through ApplyRelationshipsTask.
						new Thread(
								(QQWeiboFriendsActivity.this).new FetchRelationshipsTask(
										userNames)).start();
					}

					// The success message only closes the dialog; ShowFriendsTask then replaces
					// the list, even when it holds zero friends.
					handler.sendEmptyMessage(MSG_LOAD_QQ_WEIBO_FRIENDS_SUCCEED);
					handler.post(new ShowFriendsTask(friends, paging));
				} else {
					// A null reply keeps the current list and only stops the footer spinner.
					handler.sendEmptyMessage(MSG_LOAD_QQ_WEIBO_FRIENDS_FAILED);
					handler.post(new StopProgressTask());
				}
			} catch (NetUtils.NetworkException e) {
				loadingFriends = false;

				handler.sendEmptyMessage(MSG_NETWORK_ERROR);
				handler.post(new StopProgressTask());
				e.printStackTrace();
			} finally {
				loadingFriends = false;
			}
		}
	}

	/**
	 * Loads the next page of friends.
	 */
	private final class LoadNextPageTask implements Runnable {
		private QQWeiboConnection connection;

		public LoadNextPageTask(QQWeiboConnection connection) {
			this.connection = connection;
		}

		@Override
		public final void run() {
			try {
				loadingFriends = true;
				// Posted because the spinner is a view and this runs on a worker thread.
				handler.post(new StartProgressTask());

				QQWeiboFriendsActivity activity = QQWeiboFriendsActivity.this;
				String token = UserPrefs.getOauthToken(activity);
				// Without stored paging or a next page, these defaults reload the first 10
				// entries. With a next page of start 10 and count 10, the request asks for
				// start=10&count=10.
				int offset = 0;
				int count = 10;

				// 分页信息
				if (paging != null && paging.hasNext()) {
					offset = paging.next.start;
					count = paging.next.count;
				}

				JSONObject object = null;

				String url = new UrlBuilder().append("me")
						.append("thirdparty_friends").param("type", "tencent")
						.param("start", String.valueOf(offset))
						.param("count", String.valueOf(count)).toString();

				object = NetUtils.getJson(activity, url, token);

				ArrayList<Identifiable> friends = new ArrayList<Identifiable>();
				ArrayList<String> userIds = new ArrayList<String>();

				if (object != null) {
					JSONArray array = object.optJSONArray("data");
					paging = PagingInfo.fromJson(object.optJSONObject("paging"));

					if (array != null) {
						for (int i = 0; i < array.length(); i++) {
							SnsAccount friend = SnsAccount.fromJson(array
									.optJSONObject(i));
							if (friend != null) {
								friends.add(friend);
								// Loads QQ weibo user info via API and update
								// the user profile locally.
								SnsUser weibo = null;
								// Same lookup as in LoadFriendsTask: friends missing from
								// friendConnections cost one getUserInfo call each.
								if (friendConnections.size() <= 0) {
									weibo = QQWeiboFriendsActivity.this.connection
											.getUserInfo(activity, friend.id);
								} else {
									weibo = friendConnections
											.get(friend.id);
									if (weibo == null) {
										weibo = QQWeiboFriendsActivity.this.connection
												.getUserInfo(activity, friend.id);
									}
								}
								if (weibo != null) {
									friend.avatar = weibo.avatarUrl;
									friend.screenName = weibo.screenName;
									friend.userName = weibo.name;
								}
								// Fetches QQ weibo relationship
								if (friend.profile != null) {
									userIds.add(friend.profile.id);
								}
							}
						}

						String[] userNames = new String[userIds.size()];
						userIds.toArray(userNames);
						new Thread(
								(QQWeiboFriendsActivity.this).new FetchRelationshipsTask(
										userNames)).start();
					}
					// The new page replaces the adapter rather than being appended, so only one
					// page is listed at a time.
					handler.post(new ShowFriendsTask(friends, paging));
				} else {
					handler.post(new StopProgressTask());
				}
			} catch (NetUtils.NetworkException e) {
				loadingFriends = false;

				handler.sendEmptyMessage(MSG_NETWORK_ERROR);
				handler.post(new StopProgressTask());
				e.printStackTrace();
			} finally {
				loadingFriends = false;
			}
		}
	}

	/**
	 * 显示好友任务
	 */
	private final class ShowFriendsTask implements Runnable {
		private ArrayList<Identifiable> friends;
		private PagingInfo paging;

		public ShowFriendsTask(ArrayList<Identifiable> friends, PagingInfo paging) {
			this.friends = friends;
			this.paging = paging;
		}

		@Override
		public final void run() {
			QQWeiboFriendsActivity activity = QQWeiboFriendsActivity.this;

			nextPageProgress.stopRotateAnimation();

			// Each call replaces the adapter, so the previous list's rows are no longer shown.
			friendsAdapter = new FriendsAdapter(activity, friends);
			listView.setAdapter(friendsAdapter);

			// The footer also shows when there is only a previous page; clicking it then reloads
			// from offset 0, since LoadNextPageTask falls back to its defaults.
			if (paging != null && (paging.hasNext() || paging.hasPrev())) {
				nextPageView.setVisibility(View.VISIBLE);
			} else {
				nextPageView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Lets worker threads start the footer spinner by posting to handler, because they may not
	 * touch views themselves.
	 */
	private final class StartProgressTask implements Runnable {
		@Override
		public final void run() {
			nextPageProgress.startRotateAnimation();
		}
	}

	/**
	 * Stops the footer spinner from the UI thread when a load fails or returns nothing.
	 */
	private final class StopProgressTask implements Runnable {
		@Override
		public final void run() {
			nextPageProgress.stopRotateAnimation();
		}
	}

}
