/*
 * Mention span whose openProfile shows the profile for the stored user id from the stored
 * activity.
 */
package com.dordador.widget;

import android.app.Activity;

import com.dordador.util.ActivityLauncher;

public class LinkSpan extends AltLinkSpan {
	public LinkSpan(final Activity activity, final String userId, final String userName) {
		super(activity, userId, userName);
	}

	public final void openProfile() {
		ActivityLauncher.openUserProfileById(activity, userId);
	}
}
