/*
 * Pull-to-refresh handler for the system notification list. It works like the notification handler
 * but uses the system_notifications path, sysNotificationAdapter, sysNotificationPageSize and
 * sysNotificationList. Without an adapter or a stored user id, it only completes the refresh so
 * the list leaves its loading state.
 */
package com.dordador.imagetalk;

import android.text.TextUtils;

import com.dordador.imagetalk.view.UpdateLoadListView;
import com.dordador.util.UrlBuilder;
import com.dordador.util.UserPrefs;

// 系统通知列表的刷新回调
final class NotificationActivity$11 implements
		UpdateLoadListView.OnRefreshListener {

	NotificationActivity$11(NotificationActivity notificationActivity) {
		this.activity = notificationActivity;
	}

	private final NotificationActivity activity;

	@Override
	public final void onRefresh() {
		if (activity.sysNotificationAdapter != null) {
			final String userId = UserPrefs.getUserId(activity);
			if (!TextUtils.isEmpty(userId)) {
				// The unreadOnly flag from the activity applies here too. Paging restarts at
				// offset 0 with one page of sysNotificationPageSize items, which the refresh task
				// loads into the system adapter.
				String url = (new UrlBuilder().path(userId).path("system_notifications")
						.param("unread", activity.unreadOnly ? "1" : "0"))
						.param("start", "0")
						.param("count", String.valueOf(activity.sysNotificationPageSize)).toString();
				activity.new SysNotificationListRefreshTask(activity.sysNotificationAdapter, url).execute(
						new String[0]);
			} else {
				activity.sysNotificationList.onRefreshComplete();
			}
		} else {
			activity.sysNotificationList.onRefreshComplete();
		}
	}
}
