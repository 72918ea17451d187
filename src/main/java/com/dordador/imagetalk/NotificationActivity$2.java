/*
 * Runnable that sends a markread POST for the given user's notifications, with a null body and the
 * session key captured when it was built.
 */
package com.dordador.imagetalk;

import com.dordador.util.NetUtils;
import com.dordador.util.UrlBuilder;

final class NotificationActivity$2 implements Runnable {

	NotificationActivity$2(NotificationActivity notificationActivity,
			String userId, String sessionKey) {
		this.activity = notificationActivity;
		this.userId = userId;
		this.sessionKey = sessionKey;
	}

	private final NotificationActivity activity;

	private final String userId;

	private final String sessionKey;

	public final void run() {
		try {
			String url = (new UrlBuilder()).path(userId).path("notifications").path(
					"markread").toString();
			// A network failure is only printed, so whoever runs this gets no signal that the
			// request did not go through.
			NetUtils.postJsonBody(activity, url, sessionKey,
					null, true);
		} catch (NetUtils.NetworkException e) {
			e.printStackTrace();
		}
	}
}
