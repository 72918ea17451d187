/*
 * Posted to the UI thread after an invite message is accepted; it only shows a success toast.
 */
package com.dordador.imagetalk;

import com.dordador.util.ToastUtils;

final class InviteSucceededTask implements Runnable {
	final InviteFriendTask task;
	
	InviteSucceededTask(InviteFriendTask owner) {
		task = owner;
	}
	
	@Override
	public final void run() {
		ToastUtils.showShort(task.owner, task.owner.getString(R.string.invite_qq_weibo_friend_succeed));
	}
}
