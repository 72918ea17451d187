/*
 * Shows one conversation between the signed-in user and a peer, and lets the user send text,
 * resend failed messages, page back through earlier messages and open shared photos, places or
 * profiles. onCreate reads the thread id and peer from the intent, and refreshView shows any
 * cached copy before loadMessages starts a ThreadLoader for the newest page. Worker threads never
 * touch views directly: they post Runnables or numbered messages to the handler, and
 * applyMessageUpdate swaps a sent row's temporary id for the server id. threadId, messageThread,
 * adapter, nextStart and the loading flags are shared between those threads and the main thread.
 * onDestroy writes the thread back to the file cache, keeping at most the 20 newest messages.
 */
package com.dordador.imagetalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dordador.imagetalk.model.AppEntry;
import com.dordador.imagetalk.model.Conversation;
import com.dordador.imagetalk.model.ForwardInfo;
import com.dordador.imagetalk.model.Message3;
import com.dordador.imagetalk.model.Message3.MessageStatus;
import com.dordador.imagetalk.model.MessageList;
import com.dordador.imagetalk.model.Photo4;
import com.dordador.imagetalk.model.Place3;
import com.dordador.imagetalk.model.StaticMap;
import com.dordador.imagetalk.model.UserBrief;
import com.dordador.imagetalk.model.UserProfile;
import com.dordador.imagetalk.view.AvatarView;
import com.dordador.imagetalk.view.PhotoView;
import com.dordador.imagetalk.view.PlaceMapView;
import com.dordador.util.ActivityLauncher;
import com.dordador.util.EmojiSpanner;
import com.dordador.util.FileCache;
import com.dordador.util.ImageLoader;
import com.dordador.util.ImageUtils;
import com.dordador.util.NetUtils;
import com.dordador.util.PicLoader;
import com.dordador.util.ToastUtils;
import com.dordador.util.UrlBuilder;
import com.dordador.util.UserPrefs;
import com.dordador.widget.EmoScrollLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for the header row and buttons, the item-click listener for the
 * message list, and the emoji-panel chooser listener, so each callback dispatches on the view id
 * or the message type.
 */
public class MessageThreadActivity extends NetworkBaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, EmoScrollLayout.OnEmoItemChooserListener {

	/**
	 * picLoader and picCache are passed as a pair to every setPicItem call. They are started in
	 * onStart and stopped in onStop.
	 */
	private PicLoader picLoader;
	private ImageLoader picCache;

	private AvatarView avatarView;
	private TextView userNameView;
	/**
	 * Carries moreView as a header. List positions are therefore one higher than adapter indexes,
	 * which is why the click and menu handlers subtract getHeaderViewsCount.
	 */
	ListView messageList;
	private View moreView;
	private TextView moreLoadingText;
	private ProgressBar moreLoadingProgress;
	EditText messageInput;
	private View networkErrorView;
	private View loadingView;
	EmoScrollLayout emoLayout;
	ImageView emoButton;

	/**
	 * Empty when the screen is opened for a peer with no thread id. It is filled in later, from a
	 * worker thread, by ThreadIdResolver or by the thread_id field of the first successful send.
	 */
	String threadId;
	UserBrief currentUser;
	UserBrief peerUser;
	MessageList messageThread;
	/**
	 * True when the intent carried no thread id. Handler case 6 clears it once the id is resolved.
	 * If it is still true in onDestroy and an id has been learned, the conversation is appended to
	 * the cached conversation list.
	 */
	boolean isNewThread = false;

	/**
	 * Set by ThreadLoader and EarlierMessagesLoader while a request runs. loadMessages and the
	 * network-error refresh skip their work while it is true.
	 */
	private boolean loading = false;
	/**
	 * Guards the "more" header, so a second tap during a fetch does not start another
	 * EarlierMessagesLoader.
	 */
	private boolean loadingMore = false;
	/**
	 * Holds the ids of messages already shown. ThreadShower fills it and EarlierMessagesUpdater
	 * uses it to drop messages that appear in overlapping pages. ThreadLoader clears it at the
	 * start of every reload.
	 */
	private HashMap<String, Message3> messageById = new HashMap<String, Message3>();
	/**
	 * Server offset for the next earlier page. ThreadLoader resets it to 0 and both loaders
	 * advance it from the paging "next.start" value of each response.
	 */
	private int nextStart = 0;

	/**
	 * Rebuilt each time a thread is displayed and null until the first display, so every caller
	 * checks it first.
	 */
	MessageAdapter adapter;

	/**
	 * Created during construction on the main thread, so handleMessage runs on the UI thread.
	 * Worker threads use these codes: 0 network toast, 1 add a pending row, 2 posted, 3 failed, 4
	 * reload, 5 not friends, 6 thread id resolved.
	 */
	Handler handler = new Handler() {
		public final void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0: {
				ToastUtils.showShort(MessageThreadActivity.this, getString(R.string.network_connection_occured_error));
				break;
			}
			case 1: {
				// obj is the Message3 built by postNewPendingMessage; its status is Posting and
				// its id is a local uuid.
				Message3 message = (Message3) msg.obj;
				// A pending message is added through the adapter, which writes into the list it
				// wraps; without an adapter it goes into the MessageList directly.
				if (adapter != null) {
					adapter.add(message);
				} else if (messageThread != null) {
					messageThread.messages.add(message);
				}
				
				// The list only redraws after notifyDataSetChanged, whichever branch took the
				// message.
				if(adapter != null)
					adapter.notifyDataSetChanged();
				
				// The scroll is delayed 100 ms so the new row has been laid out first. The
				// requested position, count plus one, lies past the header and every item, which
				// brings the newest message into view.
				handler.postDelayed(new Runnable(){
					@Override
					public void run() {
						messageList.setSelectionFromTop(adapter.getCount() + 1, 0);
					}
				}, 100);
				
				break;
			}
			// Successful send or resend: the MessageUpdate carries the server id and the Posted
			// status.
			case 2: {
				handleStatusUpdate(msg);
				break;
			}
			// Failure path for an unexpected response, a null result or a network exception. The
			// row is marked Failed, which exposes its resend indicator.
			case 3: {
				ToastUtils.showShort(MessageThreadActivity.this, getString(R.string.message_post_failed));
				handleStatusUpdate(msg);
				break;
			}

			case 4: {
				// Sent by newMessageReceiver. Passing true reloads without showing the full-screen
				// loading overlay.
				loadMessages(true);
				break;
			}

			case 5: {
				// The server answered with the not_your_friends error, so a more specific toast is
				// shown before the row is marked Failed.
				ToastUtils.showShort(MessageThreadActivity.this, getString(R.string.message_post_failed_not_your_friends));
				handleStatusUpdate(msg);
				break;
			}

			case 6: {
				// ThreadIdResolver has stored threadId. Clearing the flag makes refreshView take
				// the existing-thread branch, which reads the cache and loads from the server.
				isNewThread = false;
				refreshView();
				break;
			}
			default:
				break;
			}
		};

		// obj is the MessageUpdate that postMessageUpdate attached.
		private void handleStatusUpdate(android.os.Message msg) {
			MessageUpdate update = (MessageUpdate) msg.obj;
			applyMessageUpdate(update);
		}
	};

	/**
	 * Registered in onStart and unregistered in onStop, so it only reacts between those calls. It
	 * hands the reload to the handler instead of starting it itself.
	 */
	private BroadcastReceiver newMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("con.dordador.imagetalk.NewMessage")
					&& handler != null) {
				handler.sendEmptyMessage(4);
			}
		}

	};

	/**
	 * The resolver thread is started before the layout is inflated. Its result reaches the views
	 * only through handler message 6, which the main thread cannot process until onCreate has
	 * returned.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		picLoader = new PicLoader(this);
		picCache = new ImageLoader();

		Intent intent = getIntent();
		threadId = intent.getStringExtra("message_thread_id");
		// No thread id means the screen starts as a new conversation and waits for the resolver or
		// a first send.
		if (TextUtils.isEmpty(threadId))
			isNewThread = true;
		currentUser = new UserBrief(UserPrefs.getUserId(this),
				UserPrefs.getUserName(this));
		// The peer arrives as a parcelable "post_to" extra and may be null. In that case no
		// resolver runs and no header avatar is set.
		peerUser = intent.getParcelableExtra("post_to");

		if (peerUser != null && !TextUtils.isEmpty(peerUser.id)) {
			// 从server获取与对方的thread_id
			Thread resolver = new Thread(new ThreadIdResolver(peerUser.id));
			resolver.start();
		}

		setContentView(R.layout.message_thread);

		avatarView = (AvatarView) findViewById(R.id.message_thread_user_avatar);
		userNameView = (TextView) findViewById(R.id.message_thread_user_name);
		messageList = (ListView) findViewById(R.id.message_thread_list);
		LayoutInflater inflater = getLayoutInflater();
		// The header is inflated without a parent and added before any adapter is set; older
		// ListView versions only accept headers before setAdapter.
		moreView = inflater.inflate(R.layout.message_thread_more, null);
		messageList.addHeaderView(moreView);
		messageInput = (EditText) findViewById(R.id.message_thread_msg);
		moreLoadingText = (TextView) findViewById(R.id.message_thread_more_loading_text);
		moreLoadingProgress = (ProgressBar) findViewById(R.id.message_thread_more_loading_progress);
		// The progress bar, loading overlay, error hint and emoji panel all start hidden; later
		// loader and toggle callbacks show them.
		moreLoadingProgress.setVisibility(View.GONE);
		loadingView = findViewById(R.id.message_thread_loading_layout);
		loadingView.setVisibility(View.GONE);
		networkErrorView = findViewById(R.id.message_thread_network_err_hint);
		networkErrorView.setVisibility(View.GONE);

		emoLayout = (EmoScrollLayout) findViewById(R.id.emo_scroll_layout);
		emoLayout.setVisibility(View.GONE);
		emoButton = (ImageView) findViewById(R.id.message_thread_emo_imageview);
		emoButton.setImageResource(R.drawable.emo_drawable);

		// Long presses on rows are routed to onCreateContextMenu and onContextItemSelected.
		registerForContextMenu(messageList);
		moreView.setOnClickListener(this);
		messageList.setOnItemClickListener(this);
		emoLayout.setOnEmoItemChooserListener(this);
		
		messageInput.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// On every change the whole editable is re-scanned for emoji, so typed or pasted
				// codes and labels inserted by onEmoItemSelected are turned into spans. The cursor
				// is then moved so it does not land inside an emoji span.
				Editable editable = messageInput.getText();
				EmojiSpanner.applyEmojiSpans(editable, MessageThreadActivity.this);
				EmojiSpanner.moveCursorPastEmoji(s, messageInput);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		messageInput.requestFocus();
		// Tapping the input closes the emoji panel and restores the button icon, so the keyboard
		// and the panel are not shown together.
		messageInput.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(emoLayout!=null)
				{
					emoLayout.setVisibility(View.GONE);
					emoButton.setImageResource(R.drawable.emo_drawable);
				}
			}
		});
		
		refreshView();
	}

	// 数据不存在数据库，而是从file cache中读取
	final void refreshView() {
		boolean done = false;
		// 本地有数据，从本地取
		if (!isNewThread) {
			if (!TextUtils.isEmpty(threadId)) {
				JSONObject cacheJson = FileCache.getMessageThread(threadId);
				if (cacheJson != null) {
					messageThread = MessageList.fromJson(cacheJson);

					// A cached thread missing either participant is treated like no cache, so the
					// code falls through to a full load.
					if (messageThread == null || messageThread.sender == null
							|| messageThread.receiver == null) {
						done = false;
					} else {
						done = true;

						// A thread whose messages list is null shows the network-error hint
						// instead of an empty list.
						if (messageThread.messages != null) {
							adapter = new MessageAdapter(this,
									messageThread.messages);
							messageList.setAdapter(adapter);
							messageList.setSelectionFromTop(adapter.getCount() + 1, 0);
							messageList.setVisibility(View.VISIBLE);
							networkErrorView.setVisibility(View.GONE);
						} else {
							messageList.setVisibility(View.GONE);
							networkErrorView.setVisibility(View.VISIBLE);
						}

						if (peerUser != null) {
							avatarView.setPicItem(picLoader, picCache,
									peerUser);
							userNameView.setText(peerUser.name);
						}
					}
				}
			}

			if (done) {
				loadMessages(true); // 使用缓存数据
			} else {
				loadMessages(false); // 重新加载数据
			}
		} else {
			if (peerUser != null) {
				avatarView.setPicItem(picLoader, picCache, peerUser);
				userNameView.setText(peerUser.name);
			}

			// An existing adapter is kept, so rows already added by a pending send are not
			// discarded.
			if (adapter == null) {
				adapter = new MessageAdapter(this, new ArrayList<Message3>());
				messageList.setAdapter(adapter);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Started here and stopped in onStop, matching the receiver's register and unregister.
		picLoader.start();
		picCache.start();

		IntentFilter filter = new IntentFilter();
		filter.addAction("con.dordador.imagetalk.NewMessage");
		registerReceiver(newMessageReceiver, filter);
	}

	@Override
	protected void onStop() {
		picLoader.stop();
		picCache.stop();

		unregisterReceiver(newMessageReceiver);
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	};

	@Override
	protected void onDestroy() {
		// Steps are ordered: the conversation list is updated first, then the thread cache is
		// trimmed and written, and the activity is destroyed only after both.
		String userId = UserPrefs.getUserId(this);

		// 如果是新的会话，则加入messages的会话列表
		if (isNewThread && !TextUtils.isEmpty(threadId)) {

			JSONObject messages = FileCache.getMessages(userId);
			if (messages != null) {
				JSONArray messageArray = messages.optJSONArray("data");
				if (messageArray != null && adapter != null
						&& adapter.getCount() > 0) {
					Message3 lastMessage = adapter
							.getItem(adapter.getCount() - 1);
					String lastThreadTitle = lastMessage.content;

					Conversation conversation = new Conversation(threadId,
							currentUser, peerUser, lastMessage.createdAt,
							lastMessage.createdAt, lastThreadTitle, 0,
							adapter.getCount(), 1);

					messageArray.put(conversation.toJson());
				}
			}
			FileCache.setMessages(userId, messages);
		}

		// 将回复列表写入cache
		if (messageThread != null && messageThread.messages != null) {
			// Removes the oldest messages from the front, so only the newest 20 are cached. For
			// example, 27 messages lose indexes 0 to 6.
			while (messageThread.messages.size() > 20) {
				messageThread.messages.remove(0);
			}
			JSONObject messageThreadJson = messageThread.toJson();
			// Nothing is written without a thread id, because the id is the cache key.
			if (!TextUtils.isEmpty(threadId) && messageThreadJson != null)
				FileCache.setMessageThread(threadId, messageThreadJson);
		}

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// The current messageThread goes back to the caller under "message_thread" only once a
		// thread has been displayed. The keyboard is hidden before the activity closes.
		if (adapter != null) {
			Intent intent = new Intent();
			intent.putExtra("message_thread", messageThread);
			setResult(Activity.RESULT_OK, intent);
		}

		hideKeyboard();

		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case (R.id.message_thread_user_avatar): {
			ActivityLauncher.openUserProfile(this, peerUser);
			break;
		}

		case (R.id.message_thread_refresh): {
			loadMessages(false);
			break;
		}
		 // When showing the panel, the keyboard is hidden first and EmoShower reveals the panel
		 // after 100 ms, after the keyboard has gone. When hiding it, the keyboard is toggled back
		 // and focus returns to the input.
		 case (R.id.message_thread_emo): {
			if (emoLayout.getVisibility() != View.VISIBLE) {
				emoButton.setImageResource(R.drawable.emo_selected_drawable);
				if (handler != null)
					handler.postDelayed(new EmoShower(), 100);
				hideKeyboard();
			} else {
				emoLayout.setVisibility(View.GONE);
				emoButton.setImageResource(R.drawable.emo_drawable);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
						InputMethodManager.HIDE_NOT_ALWAYS);
				messageInput.requestFocus();
			}
			break;
		}

		case (R.id.message_thread_send): {
			if (TextUtils.isEmpty(messageInput.getText().toString())) {
				ToastUtils.showLong(this, getString(R.string.please_input_msg));
			} else {
				// The text is copied into a final local before the thread starts, because the
				// input is cleared right after start.
				final String content = messageInput.getText().toString();
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (peerUser != null && currentUser != null) {
							// A local uuid identifies the pending row until the server answers.
							// Every later update looks the row up by this id.
							String newMessageId = ImageUtils.newUuid();
							try {
								String accessToken = ImageUtils
										.getOauthToken(MessageThreadActivity.this);
								ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
								params.add(new BasicNameValuePair("content", content));
								params.add(new BasicNameValuePair("type", String.valueOf(1)));

								String inbox = new UrlBuilder().appendPath(
										peerUser.id).appendPath("inbox")
										.toString();

								// The pending row is queued before the network call, so it appears
								// in the Posting state while the request runs.
								postNewPendingMessage(newMessageId, content);

								JSONObject result = NetUtils.postJson(
										MessageThreadActivity.this, inbox,
										accessToken, params);
								if (result != null) {
									if ("message_created".equals(result
											.optString("status"))) {
										String messageId = result
												.optString("message_id");
										// In a new conversation the first successful send is what
										// supplies the thread id.
										if (TextUtils.isEmpty(threadId))
											threadId = result
													.optString("thread_id");

										// With no thread object yet, one is built around this
										// message, so onBackPressed and onDestroy have a thread to
										// return and cache.
										if (messageThread == null) {
											ArrayList<Message3> messages = new ArrayList<Message3>();
											long currentTime = System
													.currentTimeMillis() / 1000;
											messages.add(new Message3(
													messageId, currentUser,
													peerUser, content,
													currentTime, true,
													1, null));
											messageThread = new MessageList(
													threadId, currentUser,
													peerUser, currentTime,
													currentTime, messages,
													1, null);
										}

										if (messageThread != null) {
											// Every successful send adds one to the thread count.
											messageThread.count += 1;
										}

										postMessageUpdate(newMessageId,
												messageId, MessageStatus.Posted,
												2);
									} else if ("not_your_friends"
											.equals(result.optString("error"))) {
										postMessageUpdate(newMessageId,
												newMessageId,
												MessageStatus.Failed, 5);
									} else {
										postMessageUpdate(newMessageId,
												newMessageId,
												MessageStatus.Failed, 3);
									}
								} else {
									postMessageUpdate(newMessageId,
											newMessageId, MessageStatus.Failed,
											3);
								}
							} catch (NetUtils.NetworkException e) {
								e.printStackTrace();
								// A network exception raises both the generic network toast and a
								// Failed update for the same row.
								handler.sendEmptyMessage(0);
								postMessageUpdate(newMessageId,
										newMessageId, MessageStatus.Failed, 3);
							}
						}
					}
				}).start();

				messageInput.setText("");
			}

			break;
		}

		case (R.id.message_thread_list_sender_item_resend_indicator): {
			// The tag was set by bindSenderItem, so it is the exact Message3 shown in that row.
			// Resending happens only after the user confirms the dialog.
			final Message3 message = (Message3) v.getTag();
			if (message != null) {
				new AlertDialog.Builder(this)
						.setTitle(R.string.resend_message)
						.setMessage(R.string.resend_message_hint)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										sendMessage(message);
									}
								}).setNegativeButton(R.string.cancel, null)
						.show();
			}
			break;
		}

		case (R.id.message_thread_more): {
			// The header shows progress, and the next earlier page is fetched from nextStart on a
			// worker thread.
			if (!loadingMore) {
				moreLoadingText.setText(R.string.loading);
				moreLoadingProgress.setVisibility(View.VISIBLE);

				Thread earlierMessagesLoader = new Thread(
						new EarlierMessagesLoader(threadId));
				earlierMessagesLoader.start();
			}
			break;
		}

		case (R.id.network_error_hint_refresh): {
			// A tap during a running load is ignored; otherwise the error hint is hidden and a
			// full load with overlay starts.
			if (!loading) {
				ToastUtils.showShort(this,
						getString(R.string.trying_to_refresh));
				networkErrorView.setVisibility(View.GONE);
				loadMessages(false);
			}
			break;
		}
		}

		return;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (Exception e) {
			return false;
		}

		// The menu position counts the header row, so it is shifted to an adapter index. Item ids
		// 0, 1 and 2 are the delete, copy and resend entries added in onCreateContextMenu.
		int index = info.position - messageList.getHeaderViewsCount();
		Message3 message = adapter.getItem(index);
		if (message == null)
			return false;

		int itemId = item.getItemId();
		switch (itemId) {
		case 0: {
			// The row is removed from the adapter, and so from its backing list, before any server
			// request.
			adapter.remove(message);
			adapter.notifyDataSetChanged();

			// 失败的和posting的消息只有本地有，server上没有
			if (message != null && message.status != MessageStatus.Posting
					&& message.status != MessageStatus.Failed) {
				// The delete request runs on its own thread. A network failure is only logged, and
				// the row stays removed locally.
				Thread deleter = new Thread(new MessageDeleter(message.id));
				deleter.start();
			}
			return true;
		}
		case 1: {
			if (message != null) {
				// The android.text ClipboardManager is used. Empty content is never copied,
				// matching the menu, which omits "copy" for it.
				ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				if (!TextUtils.isEmpty(message.content)) {
					cmb.setText(message.content);
				}
			}
			return true;
		}
		case 2: {
			sendMessage(message);
			return true;
		}
		default:   
			return false;
		}
	}

	/**
	 * The menu depends on the row: delete is always offered, copy only when content is non-empty,
	 * and resend only for a Failed message. The message content becomes the menu title.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (Exception e) {
			return;
		}

		int index = info.position - messageList.getHeaderViewsCount();
		Message3 message = adapter.getItem(index);
		if (message != null) {
			menu.setHeaderTitle(message.content);
			menu.add(0, 0, 0, getString(R.string.delete_message)); // 删除消息
			if (!TextUtils.isEmpty(message.content)) {
				menu.add(0, 1, 1, getString(R.string.copy_message)); // 复制消息
			}
			if (message.status == MessageStatus.Failed) {
				menu.add(0, 2, 2, getString(R.string.resend_message)); // 重发消息
			}
		}
	}

	/**
	 * Resends an existing row instead of adding a new one. Its status becomes Posting and the list
	 * redraws before the worker starts. The response is handled like a first send, and on success
	 * the row's current id is replaced by the server id.
	 */
	private void sendMessage(final Message3 message) {
		if (message != null) {
			message.status = MessageStatus.Posting;
			if (adapter != null)
				adapter.notifyDataSetChanged();
			Thread sender = new Thread() {
				public void run() {
					if (peerUser != null && currentUser != null) {
						// The id is captured before the request, so the update finds the row by
						// the id it had when sending.
						final String oldId = message.id;
						try {
							String accessToken = ImageUtils
									.getOauthToken(MessageThreadActivity.this);
							ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
							params.add(new BasicNameValuePair("content", message.content));
							params.add(new BasicNameValuePair("type", String.valueOf(1)));

							String inbox = new UrlBuilder().appendPath(
									peerUser.id).appendPath("inbox")
									.toString();

							JSONObject result = NetUtils.postJson(
									MessageThreadActivity.this, inbox,
									accessToken, params);
							if (result != null) {
								if ("message_created"
										.equals(result.optString("status"))) {
									String newId = result
											.optString("message_id");
									if (TextUtils.isEmpty(threadId))
										threadId = result
												.optString("thread_id");

									if (messageThread == null) {
										ArrayList<Message3> messages = new ArrayList<Message3>();
										long currentTime = System
												.currentTimeMillis() / 1000;
										messages.add(new Message3(newId,
												currentUser, peerUser,
												message.content, currentTime,
												true, 1, null));
										messageThread = new MessageList(
												threadId, currentUser,
												peerUser, currentTime,
												currentTime, messages,
												1, null);
									}

									if (messageThread != null) {
										messageThread.count += 1;
									}

									postMessageUpdate(oldId, newId,
											MessageStatus.Posted, 2);
								} else if ("not_your_friends"
										.equals(result.optString("error"))) {
									postMessageUpdate(oldId, oldId,
											MessageStatus.Failed, 5);
								} else {
									postMessageUpdate(oldId, oldId,
											MessageStatus.Failed, 3);
								}
							} else {
								postMessageUpdate(oldId, oldId,
										MessageStatus.Failed, 3);
							}
						} catch (NetUtils.NetworkException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(0);
							postMessageUpdate(oldId, oldId,
									MessageStatus.Failed, 3);
						}
					}
				}
			};
			sender.start();
		}
	}

	private void hideKeyboard() {
		// Hides the keyboard using the input's window token, so it works whichever view currently
		// has focus.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
	}

	/**
	 * Called from worker threads. The what code chooses the handler case, and the MessageUpdate
	 * tells applyMessageUpdate which row to change, its new id and its status.
	 */
	private void postMessageUpdate(String oldId, String newId,
			MessageStatus status, int what) {
		android.os.Message sentMessage = android.os.Message.obtain(handler,
				what);
		sentMessage.obj = new MessageUpdate(oldId, newId, status);
		handler.sendMessage(sentMessage);
	}

	private void postNewPendingMessage(String newMessageId, String content) {
		// Times are kept in whole seconds, and formatTime multiplies by 1000 again. For example,
		// 5,250 ms becomes 5.
		long currentTime = System.currentTimeMillis() / 1000;
		Message3 pendingMessage = new Message3(newMessageId, currentUser,
				peerUser, content, currentTime, true, 1,
				null);
		pendingMessage.status = MessageStatus.Posting;

		android.os.Message sentMessage = android.os.Message.obtain(handler, 1);
		sentMessage.obj = pendingMessage;
		handler.sendMessage(sentMessage);
	}

	/**
	 * Does nothing without a thread id or while a load is running. fromCache only decides whether
	 * the loading overlay is shown.
	 */
	private void loadMessages(boolean fromCache) {
		if (!TextUtils.isEmpty(threadId) && !loading) {
			new Thread(new ThreadLoader(threadId, fromCache)).start();
		}
	}

	/**
	 * Searches from the newest row backwards, because pending rows are appended at the end, and
	 * stops at the first id match. If no row matches, for example one deleted while posting,
	 * nothing changes.
	 */
	private void applyMessageUpdate(MessageUpdate update) {
		if (adapter != null) {
			int lastIndex = adapter.getCount() - 1;
			for (int i = lastIndex; i >= 0; --i) {
				Message3 message = adapter.getItem(i);
				if (message != null && message.id.equals(update.oldId)) {
					message.id = update.newId;
					message.status = update.status;
					adapter.notifyDataSetChanged();
					return;
				}
			}
		}
	}

	/**
	 * Returns null for any status not listed, which leaves the status text empty.
	 */
	private String getStatusText(Message3 message) {
		switch (message.status) {
		case Posting:
			return getString(R.string.message_status_posting);
		case Posted:
			return getString(R.string.message_status_posted);
		case Failed:
			return getString(R.string.message_status_failed);
		case Readed:
			return getString(R.string.message_status_readed);
		default:
			return null;
		}
	}

	/**
	 * Uses eight row types: received messages get even numbers and own messages odd ones. Message
	 * types 1, 2, 3 and 4 map to 0, 2, 4, 6 or 1, 3, 5, 7, and unknown types are drawn as text.
	 */
	final class MessageAdapter extends ArrayAdapter<Message3> {

		public MessageAdapter(Context context, List<Message3> messages) {
			// The resource id is 0 because getView inflates its own layouts. ArrayAdapter works on
			// the list it is given, so add and remove change that list directly.
			super(context, 0, messages);
		}

		@Override
		public int getItemViewType(int position) {
			// For example, an own photo message (type 2) returns 3, and a received place message
			// (type 3) returns 4.
			if (position == getCount()) {
				return -1;
			} else {
				Message3 message = getItem(position);
				if (isOwnMessage(message)) {
					switch (message.messageType) {
					case 1:
						return 1;
					case 2:
						return 3;
					case 3:
						return 5;
					case 4:
						return 7;
					default:
						return 1;
					}
				} else {
					switch (message.messageType) {
					case 1:
						return 0;
					case 2:
						return 2;
					case 3:
						return 4;
					case 4:
						return 6;
					default:
						return 0;
					}
				}
			}
		}

		@Override
		public int getViewTypeCount() {
			// Must be one more than the largest type returned above, 7.
			return 8;
		}

		/**
		 * ListView only recycles a convertView between rows of the same view type, so a reused
		 * view comes from the matching layout. The branch then fills the fields that layout
		 * defines.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Message3 message = getItem(position);
			View view;
			if (isOwnMessage(message)) {
				if (message.messageType == 1) {
					view = convertView;
					if (view == null
							|| getItemViewType(position) != 1) {
						LayoutInflater inflater = getLayoutInflater();
						view = inflater.inflate(
								R.layout.message_thread_list_sender_item, null);
					}
					bindSenderItem(view, message);
				} else if (message.messageType == 2) {
					view = convertView;
					if (view == null
							|| getItemViewType(position) != 3) {
						LayoutInflater inflater = getLayoutInflater();
						view = inflater
								.inflate(
										R.layout.message_thread_list_sender_photo_item,
										null);
					}

					TextView time = (TextView) view
							.findViewById(R.id.message_thread_list_sender_photo_item_time);
					time.setText(formatTime(message));

					TextView content = (TextView) view
							.findViewById(R.id.message_thread_list_sender_photo_item_content);
					if (TextUtils.isEmpty(message.content)) {
						content.setVisibility(View.GONE);
					} else {
						// SPANNABLE storage lets getText be cast to Spannable so emoji spans can
						// be applied to the shown text in place.
						content.setText(message.content, TextView.BufferType.SPANNABLE);
						EmojiSpanner.applyEmojiSpans((Spannable)content.getText(), getContext());
						content.setVisibility(View.VISIBLE);
					}

					TextView status = (TextView) view
							.findViewById(R.id.message_thread_list_sender_photo_item_status);
					status.setText(getStatusText(message));

					PhotoView photo = (PhotoView) view
							.findViewById(R.id.message_thread_list_sender_photo_item_photo);
					// For type 2 the share is a Photo4, for type 3 a Place3, and for type 4 a
					// UserProfile. A null share leaves those views unbound.
					Photo4 photoItem = (Photo4) message.share;
					if (photoItem != null) {
						photo.setPicItem(picLoader, picCache, photoItem);
					}

				} else if (message.messageType == 3) {
					view = convertView;
					if (view == null
							|| getItemViewType(position) != 5) {
						LayoutInflater inflater = getLayoutInflater();
						view = inflater
								.inflate(
										R.layout.message_thread_list_sender_place_item,
										null);
					}

					TextView time = (TextView) view
							.findViewById(R.id.message_thread_list_sender_place_item_time);
					time.setText(formatTime(message));

					TextView content = (TextView) view
							.findViewById(R.id.message_thread_list_sender_place_item_content);
					if (TextUtils.isEmpty(message.content)) {
						content.setVisibility(View.GONE);
					} else {
						content.setText(message.content, TextView.BufferType.SPANNABLE);
						EmojiSpanner.applyEmojiSpans((Spannable)content.getText(), getContext());
						content.setVisibility(View.VISIBLE);
					}

					TextView status = (TextView) view
							.findViewById(R.id.message_thread_list_sender_place_item_status);
					status.setText(getStatusText(message));

					PlaceMapView photo = (PlaceMapView) view
							.findViewById(R.id.message_thread_list_sender_place_item_photo);
					Place3 place = (Place3) message.share;
					if (place != null) {
						// The static map is sized from the place_map_view dimensions, so the
						// request matches the view's space.
						StaticMap map = createMapMarker(place, photo);
						if (map != null) {
							photo.setPicItem(picLoader, picCache, map);
						}

						TextView name = (TextView) view
								.findViewById(R.id.message_thread_list_sender_place_item_name);
						// Place name and address are each hidden when empty, so a blank line is
						// not reserved.
						if (TextUtils.isEmpty(place.name)) {
							name.setVisibility(View.GONE);
						} else {
							name.setText(place.name);
							name.setVisibility(View.VISIBLE);
						}

						TextView address = (TextView) view
								.findViewById(R.id.message_thread_list_sender_place_item_address);
						if (TextUtils.isEmpty(place.address)) {
							address.setVisibility(View.GONE);
						} else {
							address.setText(place.address);
							address.setVisibility(View.VISIBLE);
						}
					}

				} else if (message.messageType == 4) {
					view = convertView;
					if (view == null
							|| getItemViewType(position) != 5) {
						LayoutInflater inflater = getLayoutInflater();
						view = inflater
								.inflate(
										R.layout.message_thread_list_sender_profile_item,
										null);
					}

					TextView time = (TextView) view
							.findViewById(R.id.message_thread_list_sender_profile_item_time);
					time.setText(formatTime(message));

					TextView content = (TextView) view
							.findViewById(R.id.message_thread_list_sender_profile_item_content);
					if (TextUtils.isEmpty(message.content)) {
						content.setVisibility(View.GONE);
					} else {
						content.setText(message.content, TextView.BufferType.SPANNABLE);
						EmojiSpanner.applyEmojiSpans((Spannable)content.getText(), getContext());
						content.setVisibility(View.VISIBLE);
					}

					TextView status = (TextView) view
							.findViewById(R.id.message_thread_list_sender_profile_item_status);
					status.setText(getStatusText(message));

					AvatarView photo = (AvatarView) view
							.findViewById(R.id.message_thread_list_sender_profile_item_photo);
					UserProfile userProfile = (UserProfile) message.share;
					if (userProfile != null) {
						// Shared profile pictures are drawn with square corners.
						photo.setDrawWithRoundCorner(false);
						photo.setPicItem(picLoader, picCache, userProfile);

						TextView name = (TextView) view
								.findViewById(R.id.message_thread_list_sender_profile_item_name);
						name.setText(userProfile.name);

						TextView photoCount = (TextView) view
								.findViewById(R.id.message_thread_list_sender_profile_item_photo_count);
						photoCount.setText(String
								.valueOf(userProfile.photoCount));
						// Counts above 99 show the max indicator label instead of the number; for
						// example, 150 shows the label and 99 shows "99".
						if (userProfile.photoCount > 99) {
							photoCount
									.setText(R.string.max_indicator_label);
						}

						TextView friendsCount = (TextView) view
								.findViewById(R.id.message_thread_list_sender_profile_item_friends_count);
						friendsCount.setText(String
								.valueOf(userProfile.followerCount));
						if (userProfile.followerCount > 99) {
							friendsCount
									.setText(R.string.max_indicator_label);
						}

						TextView followingPlaceCount = (TextView) view
								.findViewById(R.id.message_thread_list_sender_profile_item_following_place_count);
						followingPlaceCount
								.setText(String
										.valueOf(userProfile.followingPlaceCount));
						if (userProfile.followingPlaceCount > 99) {
							followingPlaceCount
									.setText(R.string.max_indicator_label);
						}
					}

				} else {
					// Unknown message types fall back to the plain sender text row.
					view = convertView;
					if (view == null) {
						LayoutInflater inflater = getLayoutInflater();
						view = inflater.inflate(
								R.layout.message_thread_list_sender_item, null);
					}

					bindSenderItem(view, message);
				}
			} else {
				// Received rows have no status or resend views; only own messages show them.
				if (message.messageType == 1) {
					view = convertView;
					if (view == null
							|| getItemViewType(position) != 0) {
						LayoutInflater inflater = getLayoutInflater();
						view = inflater
								.inflate(
										R.layout.message_thread_list_receiver_item,
										null);
					}
					bindReceiverItem(view, message);
				} else if (message.messageType == 2) {
					view = convertView;
					if (view == null
							|| getItemViewType(position) != 2) {
						LayoutInflater inflater = getLayoutInflater();
						view = inflater
								.inflate(
										R.layout.message_thread_list_receiver_photo_item,
										null);
					}

					TextView time = (TextView) view
							.findViewById(R.id.message_thread_list_receiver_photo_item_time);
					time.setText(formatTime(message));

					TextView content = (TextView) view
							.findViewById(R.id.message_thread_list_receiver_photo_item_content);
					if (TextUtils.isEmpty(message.content)) {
						content.setVisibility(View.GONE);
					} else {
						content.setText(message.content, TextView.BufferType.SPANNABLE);
						EmojiSpanner.applyEmojiSpans((Spannable)content.getText(), getContext());
						content.setVisibility(View.VISIBLE);
					}

					PhotoView photo = (PhotoView) view
							.findViewById(R.id.message_thread_list_receiver_photo_item_photo);
					Photo4 photoItem = (Photo4) message.share;
					if (photoItem != null) {
						photo.setPicItem(picLoader, picCache, photoItem);
					}

				} else if (message.messageType == 3) {
					view = convertView;
					if (view == null
							|| getItemViewType(position) != 4) {
						LayoutInflater inflater = getLayoutInflater();
						view = inflater
								.inflate(
										R.layout.message_thread_list_receiver_place_item,
										null);
					}

					TextView time = (TextView) view
							.findViewById(R.id.message_thread_list_receiver_place_item_time);
					time.setText(formatTime(message));

					TextView content = (TextView) view
							.findViewById(R.id.message_thread_list_receiver_place_item_content);
					if (TextUtils.isEmpty(message.content)) {
						content.setVisibility(View.GONE);
					} else {
						content.setText(message.content, TextView.BufferType.SPANNABLE);
						EmojiSpanner.applyEmojiSpans((Spannable)content.getText(), getContext());
						content.setVisibility(View.VISIBLE);
					}

					PlaceMapView photo = (PlaceMapView) view
							.findViewById(R.id.message_thread_list_receiver_place_item_photo);
					Place3 place = (Place3) message.share;
					if (place != null) {
						StaticMap map = createMapMarker(place, photo);
						if (map != null) {
							photo.setPicItem(picLoader, picCache, map);
						}

						TextView name = (TextView) view
								.findViewById(R.id.message_thread_list_receiver_place_item_name);
						if (TextUtils.isEmpty(place.name)) {
							name.setVisibility(View.GONE);
						} else {
							name.setText(place.name);
							name.setVisibility(View.VISIBLE);
						}

						TextView address = (TextView) view
								.findViewById(R.id.message_thread_list_receiver_place_item_address);
						if (TextUtils.isEmpty(place.address)) {
							address.setVisibility(View.GONE);
						} else {
							address.setText(place.address);
							address.setVisibility(View.VISIBLE);
						}
					}
				} else if (message.messageType == 4) {
					view = convertView;
					if (view == null
							|| getItemViewType(position) != 4) {
						LayoutInflater inflater = getLayoutInflater();
						view = inflater
								.inflate(
										R.layout.message_thread_list_receiver_profile_item,
										null);
					}

					TextView time = (TextView) view
							.findViewById(R.id.message_thread_list_receiver_profile_item_time);
					time.setText(formatTime(message));

					TextView content = (TextView) view
							.findViewById(R.id.message_thread_list_receiver_profile_item_content);
					if (TextUtils.isEmpty(message.content)) {
						content.setVisibility(View.GONE);
					} else {
						content.setText(message.content, TextView.BufferType.SPANNABLE);
						EmojiSpanner.applyEmojiSpans((Spannable)content.getText(), getContext());
						content.setVisibility(View.VISIBLE);
					}

					AvatarView photo = (AvatarView) view
							.findViewById(R.id.message_thread_list_receiver_profile_item_photo);
					UserProfile userProfile = (UserProfile) message.share;
					if (userProfile != null) {
						photo.setDrawWithRoundCorner(false);
						photo.setPicItem(picLoader, picCache, userProfile);

						TextView name = (TextView) view
								.findViewById(R.id.message_thread_list_receiver_profile_item_name);
						name.setText(userProfile.name);

						TextView photoCount = (TextView) view
								.findViewById(R.id.message_thread_list_receiver_profile_item_photo_count);
						photoCount.setText(String
								.valueOf(userProfile.photoCount));
						if (userProfile.photoCount > 99) {
							photoCount
									.setText(R.string.max_indicator_label);
						}

						TextView friendsCount = (TextView) view
								.findViewById(R.id.message_thread_list_receiver_profile_item_friends_count);
						friendsCount.setText(String
								.valueOf(userProfile.followerCount));
						if (userProfile.followerCount > 99) {
							friendsCount
									.setText(R.string.max_indicator_label);
						}

						TextView followingPlaceCount = (TextView) view
								.findViewById(R.id.message_thread_list_receiver_profile_item_following_place_count);
						followingPlaceCount
								.setText(String
										.valueOf(userProfile.followingPlaceCount));
						if (userProfile.followingPlaceCount > 99) {
							followingPlaceCount
									.setText(R.string.max_indicator_label);
						}
					}

				} else {
					view = convertView;
					if (view == null) {
						LayoutInflater inflater = getLayoutInflater();
						view = inflater.inflate(
								R.layout.message_thread_list_receiver_item,
								null);
					}

					bindReceiverItem(view, message);
				}
			}

			return view;
		}

		/**
		 * Fills the time and content of a received text row. Empty content hides the bubble text.
		 */
		private void bindReceiverItem(View view, Message3 message) {
			TextView time = (TextView) view
					.findViewById(R.id.message_thread_list_receiver_item_time);
			time.setText(formatTime(message));

			TextView content = (TextView) view
					.findViewById(R.id.message_thread_list_receiver_item_content);
			if (TextUtils.isEmpty(message.content)) {
				content.setVisibility(View.GONE);
			} else {
				content.setText(message.content, TextView.BufferType.SPANNABLE);
				EmojiSpanner.applyEmojiSpans((Spannable)content.getText(), getContext());
				content.setVisibility(View.VISIBLE);
			}
		}

		private String formatTime(Message3 message) {
			// createdAt is in seconds. Multiplying by 1000L gives milliseconds as a long, and the
			// format shows date and time on a 24-hour clock.
			return DateUtils.formatDateTime(getContext(),
					message.createdAt * 1000L, DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_SHOW_TIME
							| DateUtils.FORMAT_24HOUR);
		}

		/**
		 * Besides time and text, sets the status line and tags the resend indicator with its
		 * message so onClick can find it. The indicator is visible only for Failed rows.
		 */
		private void bindSenderItem(View view, Message3 message) {
			TextView time = (TextView) view
					.findViewById(R.id.message_thread_list_sender_item_time);
			time.setText(formatTime(message));

			TextView content = (TextView) view
					.findViewById(R.id.message_thread_list_sender_item_content);
			if (TextUtils.isEmpty(message.content)) {
				content.setVisibility(View.GONE);
			} else {
				content.setText(message.content, TextView.BufferType.SPANNABLE);
				EmojiSpanner.applyEmojiSpans((Spannable)content.getText(), getContext());
				content.setVisibility(View.VISIBLE);
			}

			TextView status = (TextView) view
					.findViewById(R.id.message_thread_list_sender_item_status);
			status.setText(getStatusText(message));

			View resendIndicator = view
					.findViewById(R.id.message_thread_list_sender_item_resend_indicator);
			resendIndicator.setTag(message);

			if (message.status == MessageStatus.Failed) {
				resendIndicator.setVisibility(View.VISIBLE);
			} else {
				resendIndicator.setVisibility(View.GONE);
			}
		}

		/**
		 * A message is treated as one's own when its sender id matches the signed-in user's id.
		 * With no current user every message counts as received.
		 */
		private boolean isOwnMessage(Message3 message) {
			return currentUser != null ? message.sender.id
					.equals(currentUser.id) : false;
		}

		/**
		 * Returns null when place or view is missing. StaticMap takes longitude before latitude.
		 */
		private StaticMap createMapMarker(Place3 place, PlaceMapView photo) {
			StaticMap map = null;
			if (place != null && photo != null) {
				int width = getContext().getResources().getDimensionPixelSize(
						R.dimen.place_map_view_width);
				int height = getContext().getResources().getDimensionPixelSize(
						R.dimen.place_map_view_height);
				map = new StaticMap(place.id, place.longitude, place.latitude,
						width, height);
			}
			return map;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Removes the header offset, as the context menu does.
		int index = position - messageList.getHeaderViewsCount();
		Message3 message = adapter.getItem(index);

		if (message != null) {
			// Photo rows open photo details, place rows open the place map with a ForwardInfo
			// built from the place, and profile rows open that user. The instanceof checks skip a
			// share of an unexpected class, and text rows do nothing.
			if (message.messageType == 2) {
				if (message.share != null
						&& (message.share instanceof Photo4)) {
					Photo4 photo = (Photo4) message.share;
					if (photo != null) {
						ActivityLauncher
								.openPhotoDetailsById(this, photo.id);
					}
				}
			} else if (message.messageType == 3) {
				if (message.share != null
						&& (message.share instanceof Place3)) {
					Place3 place = (Place3) message.share;
					if (place != null) {
						ForwardInfo forward = new ForwardInfo(
								place.id, place.name,
								place.address, place.longitude,
								place.latitude);
						ActivityLauncher
								.openPlaceWithMap(this, place.id, forward);
					}
				}
			} else if (message.messageType == 4) {
				if (message.share != null
						&& (message.share instanceof UserProfile)) {
					UserProfile userProfile = (UserProfile) message.share;
					if (userProfile != null) {
						ActivityLauncher.openUserProfileById(this,
								userProfile.id);
					}
				}
			}
		}
	}

	/**
	 * Loads the newest page on a worker thread. It always requests start 0 and count 20, then
	 * replaces messageThread with the parsed response and posts ThreadShower. With fromCache
	 * false, LoadingShower is posted first and LoadingHider last.
	 */
	private final class ThreadLoader implements Runnable {
		private String threadId;
		private boolean fromCache;

		public ThreadLoader(String threadId, boolean fromCache) {
			this.threadId = threadId;
			this.fromCache = fromCache;
		}

		public void run() {
			boolean hasMore;
			// Resetting these makes a reload restart paging and duplicate tracking; ThreadShower
			// then re-indexes the new page.
			messageById.clear();
			nextStart = 0;
			try {
				loading = true;
				if (handler != null && !fromCache) {
					handler.post(new LoadingShower());
				}
				String accessToken = ImageUtils
						.getOauthToken(MessageThreadActivity.this);

				String url = new UrlBuilder().appendPath(threadId)
						.appendPath("messages").appendParam("start", String.valueOf(nextStart))
						.appendParam("count", String.valueOf(20)).toString();
				JSONObject threadJson = NetUtils.getJson(
						MessageThreadActivity.this, url, accessToken);
				if (threadJson != null) {
					MessageList newMessageThread = MessageList
							.fromJson(threadJson);

					messageThread = newMessageThread;
					// The paging next start is saved only when the server reports more messages,
					// so the "more" header continues from there.
					if (messageThread != null && messageThread.paging != null
							&& messageThread.paging.hasNext()) {
						nextStart = messageThread.paging.next.start;
						hasMore = true;
					} else {
						hasMore = false;
					}
				} else {
					hasMore = false;
				}

				if (handler != null) {
					handler.post(new ThreadShower(hasMore));
				}
			} catch (NetUtils.NetworkException e) {
				loading = false;
				if (handler != null) {
					handler.post(new NetworkErrorShower());
				}
				return;
			} finally {
				loading = false;

				if (handler != null && !fromCache)
					handler.post(new LoadingHider());
			}
		}
	}

	/**
	 * Asks the server for the thread between the signed-in user and userId via
	 * me/thread_id/<userId>. A result without an "error" key sets threadId and sends handler code
	 * 6; a network failure shows the network toast.
	 */
	private final class ThreadIdResolver implements Runnable {
		String userId;

		ThreadIdResolver(String userId) {
			this.userId = userId;
		}

		@Override
		public void run() {
			try {
				String accessToken = ImageUtils
						.getOauthToken(MessageThreadActivity.this);
				JSONObject result = NetUtils.getJson(
						MessageThreadActivity.this,
						new UrlBuilder().appendPath("me").appendPath("thread_id").appendPath(userId).toString(),
						accessToken);
				if (result != null && !result.has("error")) {
					threadId = result.optString("thread_id");
					if (handler != null)
						handler.sendEmptyMessage(6);
				}
			} catch (NetUtils.NetworkException e) {
				handler.sendEmptyMessage(0);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fetches the next earlier page from nextStart. It parses messages.data into Message3 objects,
	 * advances nextStart from paging.next.start, and sorts the page with
	 * MessageList.MessageTimeComparator. The finally block posts EarlierMessagesUpdater even after
	 * a failure, so the header always leaves its loading state.
	 */
	private final class EarlierMessagesLoader implements Runnable {
		private String threadId;

		public EarlierMessagesLoader(String threadId) {
			this.threadId = threadId;
		}

		public void run() {
			boolean hasMore = false;
			ArrayList<Message3> messages = null;
			try {
				// With no thread id nothing is fetched, and the updater runs with hasMore false,
				// so the "no earlier messages" toast appears.
				if (!TextUtils.isEmpty(threadId)) {
					loadingMore = true;
					loading = true;

					String accessToken = ImageUtils
							.getOauthToken(MessageThreadActivity.this);
					String url = new UrlBuilder().appendPath(threadId)
							.appendPath("messages").appendParam("start", String.valueOf(nextStart))
							.appendParam("count", String.valueOf(20)).toString();
					JSONObject json = NetUtils.getJson(
							MessageThreadActivity.this, url, accessToken);
					if (json != null) {
						JSONObject messageJson = json.optJSONObject("messages");

						// Any non-null response produces a list, possibly empty, which the updater
						// can merge without a null check failing.
						messages = new ArrayList<Message3>();
						if (messageJson != null && messageJson.has("data")) {
							// A response without a paging key, or with paging but no "next",
							// leaves hasMore false.
							boolean hasPagingData = messageJson.has("paging");
							JSONArray data = messageJson.optJSONArray("data");
							if (data != null) {
								int length = data.length();
								for (int i = 0; i < length; ++i) {
									JSONObject messageDataJson = data
											.optJSONObject(i);
									Message3 message = Message3
											.fromJson(messageDataJson);

									if (message != null) {
										messages.add(message);
									}
								}
							}

							if (hasPagingData) {
								JSONObject paging = messageJson
										.optJSONObject("paging");
								if (paging != null) {
									JSONObject next = paging
											.optJSONObject("next");
									if (next != null) {
										nextStart = next.optInt("start");
										hasMore = true;
									}
								}
							} else {
								hasMore = false;
							}

							Collections.sort(messages,
									new MessageList.MessageTimeComparator());
						}

					}
				}

			} catch (NetUtils.NetworkException e) {
				e.printStackTrace();
			} finally {
				loading = false;
				loadingMore = false;

				if (handler != null) {
					handler.post(new EarlierMessagesUpdater(hasMore, messages));
				}
			}
		}
	}

	/**
	 * Runs on the main thread. It resets the header and merges the fetched page into the front of
	 * messageThread.messages, which the adapter wraps once ThreadShower has run.
	 */
	private final class EarlierMessagesUpdater implements Runnable {
		private boolean hasMore;
		private ArrayList<Message3> messages;

		public EarlierMessagesUpdater(boolean hasMore,
				ArrayList<Message3> messages) {
			this.hasMore = hasMore;
			this.messages = messages;
		}

		@Override
		public void run() {
			// Update state
			moreLoadingText.setText(R.string.show_earlier_messages);
			moreLoadingProgress.setVisibility(View.GONE);

			// Update view
			if (messageThread != null && adapter != null && messages != null) {
				// Walking backwards while inserting at index 0 keeps the page's order. For
				// example, page [a, b, c] inserts c, then b, then a, giving [a, b, c, ...old]. put
				// returns non-null for an id already shown, so duplicates are skipped.
				for (int i = messages.size() - 1; i >= 0; --i) {
					Message3 message = messages.get(i);
					if (message != null
							&& messageById.put(message.id, message) == null) {
						messageThread.messages.add(0, message);

					}
				}

				adapter.notifyDataSetChanged();
			}

			// A missing next page, an empty thread id or a failed fetch all end with this toast.
			if (!hasMore) {
				ToastUtils.showShort(
						MessageThreadActivity.this,
						MessageThreadActivity.this
								.getString(R.string.message_has_no_more_earlier_message));
			}
		}
	}

	/**
	 * Sends a DELETE for the message id. Failures are only logged, because the row was already
	 * removed from the list.
	 */
	private final class MessageDeleter implements Runnable {
		private String messageId;

		public MessageDeleter(String messageId) {
			this.messageId = messageId;
		}

		public void run() {
			try {
				String accessToken = ImageUtils
						.getOauthToken(MessageThreadActivity.this);
				NetUtils.deleteJson(
						MessageThreadActivity.this,
						new UrlBuilder().appendPath(messageId).toString(),
						accessToken);
			} catch (NetUtils.NetworkException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The loading overlay replaces both the list and the error hint.
	 */
	private final class LoadingShower implements Runnable {
		public void run() {
			loadingView.setVisibility(View.VISIBLE);
			networkErrorView.setVisibility(View.GONE);
			messageList.setVisibility(View.GONE);
		}
	}

	private final class LoadingHider implements Runnable {
		public void run() {
			loadingView.setVisibility(View.GONE);
		}
	}

	/**
	 * Hides the list and overlay so that only the retry hint is visible.
	 */
	private final class NetworkErrorShower implements Runnable {
		public void run() {
			networkErrorView.setVisibility(View.VISIBLE);
			messageList.setVisibility(View.GONE);
			loadingView.setVisibility(View.GONE);
		}
	}

	/**
	 * Indexes the loaded messages into messageById so later earlier-page merges skip them. It then
	 * builds a new adapter over messageThread.messages and scrolls to the newest row. When
	 * messageThread is null the list is just made visible again with whatever adapter it had.
	 */
	private final class ThreadShower implements Runnable {
		private boolean hasMessages;

		public ThreadShower(boolean hasMessages) {
			this.hasMessages = hasMessages;
		}

		public void run() {
			loadingView.setVisibility(View.GONE);
			if (messageThread != null) {
				if (messageThread.messages != null) {
					for (int i = 0; i < messageThread.messages.size(); ++i) {
						Message3 message = messageThread.messages.get(i);
						if (message != null) {
							messageById.put(message.id, message);
						}
					}

					adapter = new MessageAdapter(MessageThreadActivity.this,
							messageThread.messages);
					messageList.setAdapter(adapter);
					messageList.setSelectionFromTop(adapter.getCount() + 1, 0);
					messageList.setVisibility(View.VISIBLE);
					networkErrorView.setVisibility(View.GONE);
				} else {
					messageList.setVisibility(View.GONE);
					networkErrorView.setVisibility(View.VISIBLE);
				}
			} else {
				messageList.setVisibility(View.VISIBLE);
			}

			if (peerUser != null) {
				avatarView.setPicItem(picLoader, picCache, peerUser);
				userNameView.setText(peerUser.name);
			}
		}
	}

	/**
	 * Posted 100 ms after the keyboard is hidden, so the panel appears after the keyboard has
	 * gone.
	 */
	private final class EmoShower implements Runnable {
		public void run() {
			emoLayout.setVisibility(View.VISIBLE);
			emoButton.setImageResource(R.drawable.emo_selected_drawable);
		}
	}

	/**
	 * Carries a row's lookup id, replacement id and status from a worker thread to the handler. In
	 * failure updates oldId and newId are the same.
	 */
	final class MessageUpdate {

		public MessageUpdate(String oldId, String newId, MessageStatus status) {
			this.oldId = oldId;
			this.newId = newId;
			this.status = status;
		}

		public String oldId;
		public String newId;
		public MessageStatus status;
	}

	@Override
	public void onEmoItemSelected(AppEntry entry) {
		if (entry != null) {
			int start = messageInput.getSelectionStart();
			messageInput.getEditableText().insert(start, entry.label);
		}
	}
	
	

}
