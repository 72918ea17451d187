/*
 * Loads pages of search results for a paged adapter: each page URI the adapter asks for is handed
 * to a new SearchTask on the activity, using the activity's context.
 */
package com.dordador.imagetalk;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.dordador.imagetalk.model.Identifiable;
import com.dordador.widget.PagedAdapter;

final class PlacePhotosViewerActivity$4 extends PagedAdapter<Identifiable> {
	final PlacePhotosViewerActivity activity;

	PlacePhotosViewerActivity$4(PlacePhotosViewerActivity activity, Context context, ArrayAdapter adapter, PagedAdapter.PageRequest pageRequest) {
		super(context, adapter, pageRequest, null);
		this.activity = activity;
	}

	@Override
	protected final void loadPage(String uri) {
		activity.new SearchTask(activity.context, uri).execute(new Void[0]);
	}
}
