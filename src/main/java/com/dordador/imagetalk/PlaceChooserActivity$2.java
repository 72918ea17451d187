/*
 * Text watcher on the place search box that rebuilds the place list after every edit. It first
 * consumes the activity's ignore-change flag or clears the current selection. It then installs a
 * paged adapter: nearby places when the box is empty, or a search of the typed text unless POI
 * search mode is on. Finally it shows the list or a cannot-find hint depending on whether the
 * adapter has rows, and updates the search hint.
 */
package com.dordador.imagetalk;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

final class PlaceChooserActivity$2 implements TextWatcher {

	PlaceChooserActivity$2(PlaceChooserActivity placeChooserActivity) {
		this.activity = placeChooserActivity;
	}

	final PlaceChooserActivity activity;

	public final void onTextChanged(CharSequence charsequence, int i, int j,
			int k) {
		// ignoreTextChange marks one text change as made by the activity itself. It is cleared
		// here after a single use, and the search state is reset.
		if (activity.ignoreTextChange) {
			activity.ignoreTextChange = false;
			activity.resetSearchState();
		} else if (activity.selectedItem != null) {
			activity.selectedItem.selected = false;
			activity.resetSearchState();
		}
		if (activity.searchInput.getText().length() <= 0) {
			final PlaceChooserActivity.PlaceAdapter adapter1 = activity.new PlaceAdapter(
					activity, PlaceChooserActivity.getNearbyPlaces(activity));
			activity.pagedAdapter = new PlaceChooserActivity$2$2(
					this, activity, adapter1, activity.nearbyRequest,
					activity.nearbyPaging);
			activity.placeListView.setAdapter(activity.pagedAdapter);
		} else {
			// While usingSearchPoi is set, the current adapter is left in place, and the row check
			// below counts its rows.
			if (!activity.usingSearchPoi) {
				final PlaceChooserActivity.PlaceAdapter adapter = activity.new PlaceAdapter(
						activity, PlaceChooserActivity.searchPlaces(
								activity, activity.searchInput.getText().toString()));
				activity.pagedAdapter = new PlaceChooserActivity$2$1(
						this, activity, adapter, activity.nearbyRequest,
						activity.nearbyPaging);
				activity.placeListView.setAdapter(activity.pagedAdapter);
			}
		}
		// Emptying the box also leaves POI search mode, so the next text typed goes back to the
		// search branch above.
		if (activity.searchInput.getText().length() == 0) {
			activity.usingSearchPoi = false;
		}

		// With rows, the list shows and both hints hide. With none, the list hides and the
		// nearest-places hint appears. The create-place hint is hidden in both cases.
		if (activity.pagedAdapter.getCount() > 0) {
			activity.placeListView.setVisibility(View.VISIBLE);
			activity.cannotFindHint.setVisibility(View.GONE);
			activity.createPlaceHint.setVisibility(View.GONE);
		} else {
			activity.placeListView.setVisibility(View.GONE);
			activity.createPlaceHint.setVisibility(View.GONE);
			activity.cannotFindHint.setText(R.string.cannot_find_place_in_nearst_places);
			activity.cannotFindHint.setVisibility(View.VISIBLE);
		}
		PlaceChooserActivity.updateSearchHint();
	}

	public final void beforeTextChanged(CharSequence charsequence, int i,
			int j, int k) {
	}

	public final void afterTextChanged(Editable editable) {
	}
}
