package com.dordador.util;

import android.content.Context;

/**
 * The signed-in user's secret. The app keeps no password after login: the OAuth token it got
 * for the password stands in for it, and is empty once signed out.
 */
public final class Credentials {

	public static String getPassword(Context context) {
		return UserPrefs.getOauthToken(context);
	}
}
