/*
 * Pull-to-refresh handler for the friendship list. It starts a refresh task on the friendship
 * adapter, and while there is no adapter it only ends the list's refresh state.
 */
package com.dordador.imagetalk;

import com.dordador.imagetalk.view.UpdateLoadListView;

final class NotificationActivity$15 implements UpdateLoadListView.OnRefreshListener {

	NotificationActivity$15(NotificationActivity notificationActivity) {
		this.activity = notificationActivity;
	}

	private final NotificationActivity activity;

	@Override
	public final void onRefresh() {
		if (activity.friendshipAdapter != null) {
			// Unlike the notification handlers, it builds no URL and reads no user id; the task
			// receives only the adapter.
			activity.new FriendshipListRefreshTask(activity.friendshipAdapter).execute(new String[0]);
		} else {
			activity.friendshipList.onRefreshComplete();
		}
	}
}
