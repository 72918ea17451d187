/*
 * Paged adapter installed while the search box holds text. It wraps a place adapter, and whenever
 * the base class asks for a page, it starts a place search task with the requested string.
 */
package com.dordador.imagetalk;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.dordador.imagetalk.model.Identifiable;
import com.dordador.widget.PagedAdapter;

final class PlaceChooserActivity$2$1 extends PagedAdapter<Identifiable> {

	PlaceChooserActivity$2$1(PlaceChooserActivity$2 placeChooserActivity$2,
			Context context, ArrayAdapter arrayAdapter,
			PageRequest pageRequest, PagingInfo pagingInfo) {
		super(context, arrayAdapter, pageRequest, pagingInfo);
		this.outer = placeChooserActivity$2;
	}

	private final PlaceChooserActivity$2 outer;

	@Override
	protected final void loadPage(String s) {
		// The task receives activity.pagedAdapter as it is at load time. The text watcher may have
		// replaced that adapter since this one was built.
		outer.activity.new SearchPlacesTask(
			outer.activity.pagedAdapter, s).execute(new Void[0]);
	}
}
