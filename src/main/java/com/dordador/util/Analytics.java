/*
 * Empty hooks called at registration and at login; every call returns at once and does nothing.
 */
package com.dordador.util;

import android.app.Activity;

/**
 * Usage statistics hooks (registrations and logins). No statistics service is used, so they
 * report nothing.
 */
public final class Analytics {

	public static void reportRegister(Activity activity, String userId) {
	}

	public static void reportLogin(Activity activity, String userId) {
	}
}
