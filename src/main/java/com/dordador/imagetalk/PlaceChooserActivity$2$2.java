/*
 * Paged adapter installed for the nearby-places list shown when the search box is empty. Its page
 * loads also start a place search task with the requested string.
 */
package com.dordador.imagetalk;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.dordador.imagetalk.model.Identifiable;
import com.dordador.widget.PagedAdapter;

final class PlaceChooserActivity$2$2 extends PagedAdapter<Identifiable> {

	PlaceChooserActivity$2$2(PlaceChooserActivity$2 placeChooserActivity$2,
			Context context, ArrayAdapter arrayAdapter,
			PageRequest pageRequest, PagingInfo pagingInfo) {
		super(context, arrayAdapter, pageRequest, pagingInfo);
		this.outer = placeChooserActivity$2;
	}
	
	private final PlaceChooserActivity$2 outer;

	@Override
	protected final void loadPage(String s) {
		// It passes the activity's current pagedAdapter rather than itself, so a page goes to
		// whichever adapter the activity holds when loading begins.
		outer.activity.new SearchPlacesTask(
				outer.activity.pagedAdapter, s).execute(new Void[0]);
	}
}
