/*
 * Runs on the UI thread after a failed invite, showing a failure toast and redrawing the list so
 * the invite button shows again.
 */
package com.dordador.imagetalk;

import com.dordador.util.ToastUtils;

final class InviteFailedTask implements Runnable {
	final InviteFriendTask task;
	
	InviteFailedTask(InviteFriendTask owner) {
		task = owner;
	}
	
	@Override
	public final void run() {
		ToastUtils.showShort(task.owner, task.owner.getString(R.string.invite_qq_weibo_friend_failed));
		task.owner.friendsAdapter.notifyDataSetChanged();
	}
}
