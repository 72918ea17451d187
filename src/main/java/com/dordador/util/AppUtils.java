/*
 * Reads the current display width in pixels through an activity's window manager.
 */
package com.dordador.util;

import android.app.Activity;

public final class AppUtils {

	/**
	 * The width of the screen in pixels as the activity is shown now (it changes with rotation).
	 */
	public static int getScreenWidth(Activity activity) {
		return activity.getWindowManager().getDefaultDisplay().getWidth();
	}
}
