/*
 * Keeps the activity's likeBusy flag true while a like animation plays: it is set on start and
 * cleared on end, and repeats leave it unchanged.
 */
package com.dordador.imagetalk;

import android.view.animation.Animation;

final class PlacePhotosViewerActivity$12 implements Animation.AnimationListener {
	final PlacePhotosViewerActivity activity;

	PlacePhotosViewerActivity$12(PlacePhotosViewerActivity activity) {
		this.activity = activity;
	}

	public final void onAnimationStart(Animation animation) {
		activity.likeBusy = true;
	}

	public final void onAnimationRepeat(Animation animation) {
	}

	public final void onAnimationEnd(Animation animation) {
		activity.likeBusy = false;
	}
}
