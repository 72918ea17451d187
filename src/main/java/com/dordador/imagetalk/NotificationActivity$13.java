/*
 * Click listener that makes the activity refresh its notification list; the clicked view is not
 * used.
 */
package com.dordador.imagetalk;

import android.view.View;

final class NotificationActivity$13 implements View.OnClickListener {

	NotificationActivity$13(NotificationActivity notificationActivity) {
		this.activity = notificationActivity;
	}

	private final NotificationActivity activity;

	@Override
	public final void onClick(View view) {
		activity.refreshNotifications();
	}
}
