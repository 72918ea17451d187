/*
 * Pull-to-refresh handler for the notification list. It builds a notifications query URL for the
 * stored user and starts a refresh task with the list's adapter. When there is no adapter or no
 * stored user id, it only ends the list's refresh state, so the pull indicator does not stay
 * active.
 */
package com.dordador.imagetalk;

import android.text.TextUtils;

import com.dordador.imagetalk.view.UpdateLoadListView;
import com.dordador.util.UrlBuilder;
import com.dordador.util.UserPrefs;

// 通知列表的刷新回调
final class NotificationActivity$10 implements
		UpdateLoadListView.OnRefreshListener {

	NotificationActivity$10(NotificationActivity notificationActivity) {
		this.activity = notificationActivity;
	}

	private final NotificationActivity activity;

	@Override
	public final void onRefresh() {
		if (activity.notificationAdapter != null) {
			final String userId = UserPrefs.getUserId(activity);
			if (!TextUtils.isEmpty(userId)) {
				// The query always asks for one page of notificationPageSize items starting at
				// offset 0, and unreadOnly selects unread=1 or unread=0. For example, a page size
				// of 20 with unreadOnly false gives start=0, count=20, unread=0 on the userId,
				// then notifications, path.
				String url = (new UrlBuilder().path(userId).path("notifications")
						.param("unread", activity.unreadOnly ? "1" : "0"))
						.param("start", String.valueOf("0"))
						.param("count",
								String.valueOf(activity.notificationPageSize))
						.toString();
				// The task is an inner class of the activity, so it is created through the
				// activity instance. It gets the adapter and URL, and execute gets no arguments.
				activity.new NotificationListRefreshTask(
						activity.notificationAdapter, url).execute(
						new String[0]);
			} else {
				activity.notificationList.onRefreshComplete();
			}
		} else {
			activity.notificationList.onRefreshComplete();
		}
	}
}
