/*
 * Backs a friend list in which each row shows a Friend's avatar, name and relative last-activity
 * time, plus either a message button or a delete button. getView binds rows through a lazily
 * filled ViewHolder and tags both buttons with the row's Friend, so that the adapter, as the
 * single click listener, can read the friend back in onClick. Delete asks for confirmation,
 * removes the row, then unfollows on a background thread through FollowTask. Message looks for an
 * existing conversation in the thread list cached once by loadMessageThreads and opens
 * MessageThreadActivity with it. The hide flags and edit mode only affect rows bound after they
 * change.
 */
package com.dordador.imagetalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dordador.util.FileCache;
import com.dordador.util.ImageUtils;
import com.dordador.util.NetUtils;
import com.dordador.util.PicLoader;
import com.dordador.util.ImageLoader;
import com.dordador.util.UserPrefs;
import com.dordador.util.UrlBuilder;
import com.dordador.imagetalk.model.Friend;
import com.dordador.imagetalk.model.Identifiable;
import com.dordador.imagetalk.model.Conversation;
import com.dordador.imagetalk.model.UserBrief;
import com.dordador.imagetalk.view.AvatarView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FriendsListAdapter extends ArrayAdapter<Identifiable> implements
		OnClickListener {

	private Activity activity;
	private PicLoader imageCache;
	private ImageLoader imageLoader;

	/**
	 * When true, rows show the delete button instead of the message button; setEditMode does not
	 * refresh the list, so rows already on screen change only after notifyDataSetChanged or a
	 * rebind.
	 */
	private boolean deleteMode = false;

	/**
	 * Conversations read from the file cache during construction; stays null when there is no
	 * stored user id or no cached messages, and is never reloaded afterwards.
	 */
	private ArrayList<Conversation> messageThreads = null;

	/**
	 * One-way switches: they are only ever set to true, by hideActions and hideLastActivityTime,
	 * and are read per row in getView.
	 */
	private boolean actionsHidden = false;
	private boolean lastActivityHidden = false;

	public FriendsListAdapter(Activity context, List<Identifiable> objects,
			PicLoader backgroundRegistry,
			ImageLoader bub) {
		super(context, 0, objects);
		activity = context;
		imageCache = backgroundRegistry;
		imageLoader = bub;
		loadMessageThreads();
	}

	public final boolean getEditMode() {
		return deleteMode;
	}

	public final void setEditMode(boolean isDeleteMode) {
		deleteMode = isDeleteMode;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (null == convertView) {
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.right_friends_list_item, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Every item is cast to Friend, so the list must hold only Friend instances despite its
		// Identifiable element type; anything else throws ClassCastException here.
		Friend friend = (Friend) getItem(position);

		// Child views are looked up once per recycled row view and cached in the holder, so
		// findViewById runs only the first time that view is bound.
		if (holder.avatar == null) {
			holder.avatar = (AvatarView) holder.root
					.findViewById(R.id.right_friends_list_item_avatar);
		}
		holder.avatar.setPicItem(imageCache, imageLoader, friend);

		if (holder.name == null) {
			holder.name = (TextView) holder.root
					.findViewById(R.id.right_friends_list_item_name);
		}
		holder.name.setText(friend.name);

		if (holder.deleteButton == null) {
			holder.deleteButton = holder.root
					.findViewById(R.id.right_friends_list_item_delete);
		}
		View del = holder.deleteButton;
		if (holder.messageButton == null) {
			holder.messageButton = holder.root
					.findViewById(R.id.right_friends_list_item_message);
		}
		View msg = holder.messageButton;
		// When actions are shown, both buttons are tagged and wired even though only one is
		// visible, so toggling edit mode needs only a rebind, not new listeners.
		if (!actionsHidden) {
			msg.setTag(friend);
			msg.setOnClickListener(this);
			del.setTag(friend);
			del.setOnClickListener(this);
			if (deleteMode) {
				del.setVisibility(View.VISIBLE);
				msg.setVisibility(View.GONE);
			} else {
				del.setVisibility(View.GONE);
				msg.setVisibility(View.VISIBLE);
			}
		} else {
			del.setVisibility(View.GONE);
			msg.setVisibility(View.GONE);
		}

		// The time is formatted relative to the moment of binding, so the text updates only when
		// the row is bound again.
		if (!lastActivityHidden) {
			TextView lastActTV = holder.getLastActivityView();
			lastActTV.setVisibility(View.VISIBLE);
			String lastActTimeStr = ImageUtils.formatRelativeTime(
					getContext(), friend.lastActivity,
					System.currentTimeMillis());
			lastActTV.setText(getContext().getString(
					R.string.friend_last_activity_time_template,
					lastActTimeStr));
		} else {
			holder.getLastActivityView().setVisibility(View.GONE);
		}
		return convertView;
	}

	public final void hideLastActivityTime() {
		lastActivityHidden = true;
	}

	@Override
	public final void onClick(View v) {
		switch (v.getId()) {
		// The Friend comes from the tag set in getView; the dialog listener captures it, so the
		// confirmed removal targets that friend even if the row view is recycled meanwhile.
		case R.id.right_friends_list_item_delete:
			try {
				final Friend friend = (Friend) v.getTag();
				if (friend != null) {
					new AlertDialog.Builder(getContext())
							.setTitle(R.string.delete_friend_title)
							.setMessage(R.string.delete_friend_msg)
							.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											if (friend != null) {
												// The row is removed locally before the unfollow
												// request starts, and nothing restores it if that
												// request fails.
												remove(friend);
												notifyDataSetChanged();
												new Thread(new FollowTask(friend))
														.start();
											}
										}
									})
							.setNegativeButton(R.string.cancel, null).create()
							.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		// The tag holds a Friend, read here through its UserBrief supertype.
		case R.id.right_friends_list_item_message: {
			UserBrief user = (UserBrief) v.getTag();
			if (user != null) {
				String userId = UserPrefs.getUserId(getContext());
				String threadId = null;
				// Look for an existing thread between the current user and this friend
				if (messageThreads != null) {
					for (int i = 0; i < messageThreads.size(); i++) {
						Conversation thread = messageThreads.get(i);
						String fromId = thread.sender.id;
						String toId = thread.receiver.id;
						// A thread matches when the current user and the friend each appear as
						// sender or receiver; for example, user u1 and friend f2 match a thread
						// sent from f2 to u1. The first match in list order wins.
						if ((userId.equals(fromId) || userId.equals(toId))
								&& (user.id.equals(fromId) || user.id
										.equals(toId))) {
							threadId = thread.id;
							break;
						}
					}
				}

				Intent intent = new Intent(activity,
						MessageThreadActivity.class);
				intent.putExtra("post_to", user);
				// Without a matching thread, the activity receives only the recipient.
				if (!TextUtils.isEmpty(threadId)) {
					intent.putExtra("message_thread_id", threadId);
				}
				activity.startActivity(intent);
			}
			break;
		}
		default:
			break;
		}
	}

	private void loadMessageThreads() {
		final String userId = UserPrefs.getUserId(getContext());
		if (TextUtils.isEmpty(userId)) {
			return;
		}
		JSONObject json = FileCache.getMessages(userId);
		if (json == null) {
			return;
		}
		// The list is created before the data array is read, so a cache entry without a data array
		// yields an empty list rather than null; entries that Conversation.fromJson returns null
		// for are skipped.
		messageThreads = new ArrayList<Conversation>();
		JSONArray data = json.optJSONArray("data");
		if (data != null) {
			for (int i = 0; i < data.length(); i++) {
				Conversation thread = Conversation.fromJson(data
						.optJSONObject(i));
				if (thread != null) {
					messageThreads.add(thread);
				}
			}
		}
	}

	public final void hideActions() {
		actionsHidden = true;
	}

	private final class ViewHolder {
		View root;
		AvatarView avatar;
		TextView name;
		TextView lastActivityTime;
		View deleteButton;
		View messageButton;

		public ViewHolder(View convertView) {
			root = convertView;
		}

		/**
		 * Looks up the last-activity view on first use and caches it in the holder.
		 */
		public final TextView getLastActivityView() {
			if (lastActivityTime == null) {
				lastActivityTime = (TextView) root
						.findViewById(R.id.right_friends_list_item_last_activity_time);
			}
			return lastActivityTime;
		}
	}

	/**
	 * Removes the friendship on the server by sending a DELETE to the path
	 * userId/following/friendId with the stored OAuth token; only NetworkException is caught and
	 * logged, and no result reaches the UI.
	 */
	final class FollowTask implements Runnable {

		private Friend friend;

		public FollowTask(Friend friend) {
			this.friend = friend;
		}

		@Override
		public final void run() {
			try {
				String userId = UserPrefs.getUserId(activity);
				String url = new UrlBuilder().append(userId)
						.append("following").append(friend.id).toString();
				String token = ImageUtils.getOauthToken(activity);
				NetUtils.deleteJson(activity, url, token);
			} catch (NetUtils.NetworkException e) {
				e.printStackTrace();
			}
		}

	}
}
