/*
 * Shows how many characters remain under a 140-character limit in the activity's placeTitle view,
 * and switches its color when the limit is passed.
 */
package com.dordador.imagetalk;

import android.text.Editable;
import android.text.TextWatcher;

final class PlacePhotosViewerActivity$14 implements TextWatcher {
	final PlacePhotosViewerActivity activity;

	PlacePhotosViewerActivity$14(PlacePhotosViewerActivity activity) {
		this.activity = activity;
	}

	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public final void onTextChanged(CharSequence s, int start, int before, int count) {
		// Example: 150 chars gives -10, shown as "-10" in the error color; exactly 140 gives 0 and
		// keeps the normal color.
		int numLeft = 140 - s.toString().length();
		activity.placeTitle.setText(String.valueOf(numLeft));
		if (numLeft < 0)
		{
			activity.placeTitle.setTextColor(activity.getResources().getColor(R.color.words_rest_length_err_color));
		}
		else
		{
			activity.placeTitle.setTextColor(activity.getResources().getColor(R.color.words_rest_length_color));
		}
	}

	public final void afterTextChanged(Editable s) {
	}
}
