/*
 * One helper for the screen-exit animation, to be called right after finish() so the override
 * applies.
 */
package com.dordador.util;

import android.app.Activity;

/**
 * Animations between screens.
 */
public final class Transitions {

	/**
	 * The closing screen slides out to the right, over the one below fading in.
	 */
	public static void playExitAnimation(Activity activity) {
		activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
	}
}
