/*
 * Dialog button handler that removes the pending item from the friendship list, asks the activity
 * to dismiss it as a friend recommendation, and then updates the tab badges.
 */
package com.dordador.imagetalk;

import android.content.DialogInterface;

import com.dordador.imagetalk.model.SocialActor;

// 对话框按钮:从列表移除待处理项并删除该好友关系
final class NotificationActivity$7 implements
		DialogInterface.OnClickListener {

	NotificationActivity$7(NotificationActivity notificationActivity) {
		this.activity = notificationActivity;
	}

	private final NotificationActivity activity;

	@Override
	public final void onClick(DialogInterface dialoginterface, int i) {
		// Only a SocialActor pending item is handled; any other type, or null, makes the click do
		// nothing.
		if (activity.pendingItem instanceof SocialActor) {
			final SocialActor socialactor = (SocialActor) activity.pendingItem;
			// socialactor cannot be null after the instanceof check. Because the adapter check
			// covers only the list removal, dismissal and the badge update still run when there is
			// no adapter.
			if (activity.friendshipAdapter != null && socialactor != null) {
				activity.friendshipAdapter.removeItem(socialactor);
				// notifyDataSetChanged makes the list redraw without the removed row.
				activity.friendshipAdapter.notifyDataSetChanged();
			}
			activity
					.dismissFriendRecommendation(socialactor);

			activity.updateTabBadges();
		}
	}
}
