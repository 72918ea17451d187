/*
 * Click listener that asks the activity to load friendship requests; the clicked view is not used.
 */
package com.dordador.imagetalk;

import android.view.View;

final class NotificationActivity$12 implements View.OnClickListener {

	NotificationActivity$12(NotificationActivity notificationActivity) {
		this.activity = notificationActivity;
	}

	private final NotificationActivity activity;

	@Override
	public final void onClick(View view) {
		activity
				.loadFriendshipRequests();
	}
}
