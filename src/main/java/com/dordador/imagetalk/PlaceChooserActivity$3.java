/*
 * Page-change listener for the tip pager. On the last page it swaps the next button for the done
 * layout; on any other page it shows the next button instead.
 */
package com.dordador.imagetalk;

import android.view.View;

import com.dordador.imagetalk.view.XViewAnimator;

final class PlaceChooserActivity$3 implements XViewAnimator.OnPageChangedListener {

	PlaceChooserActivity$3(PlaceChooserActivity placeChooserActivity) {
		this.activity = placeChooserActivity;
	}

	private final PlaceChooserActivity activity;

	@Override
	public final void onPageChanged(int i) {
		// The last page index is the child count minus one. With 3 tip pages, only i == 2 shows
		// the done layout.
		if (i == this.activity.tipAnimator.getChildCount() - 1) {
			this.activity.tipNextButton.setVisibility(View.GONE);
			this.activity.tipDoneLayout.setVisibility(View.VISIBLE);
		} else {
			this.activity.tipNextButton.setVisibility(View.VISIBLE);
			this.activity.tipDoneLayout.setVisibility(View.GONE);
		}
	}
}
