/*
 * Sends one friend a QQ Weibo private message inviting them, off the UI thread. It then posts a
 * success or failure task to the activity's handler. Only a reply with ret 0 counts as success;
 * otherwise the friend is dropped from invitedFriends.
 */
package com.dordador.imagetalk;

import com.dordador.imagetalk.model.SnsAccount;

import org.json.JSONObject;

final class InviteFriendTask implements Runnable {
	final QQWeiboFriendsActivity owner;
	/** 朋友帐号 **/
	private final SnsAccount friend;
	
	InviteFriendTask(QQWeiboFriendsActivity owner, SnsAccount friend) {
		this.owner = owner;
		this.friend = friend;
	}
	
	@Override
	public final void run() {
		QQWeiboFriendsActivity activity = owner;
		String content = friend.userName + " 一起来画说吧！ http://app.example/dl ";
		JSONObject object = owner.connection.sendPrivateMessage(activity, content, friend.id);
		if (object != null && object.optInt("ret") == 0)
			owner.handler.post(new InviteSucceededTask(this));
		else {
			owner.invitedFriends.remove(friend.id);
			owner.handler.post(new InviteFailedTask(this));
		}
	}
}
