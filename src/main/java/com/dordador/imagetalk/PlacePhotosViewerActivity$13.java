/*
 * Handles pull-to-refresh on the place photo list by starting an ImageLoader for the first page of
 * the place's photos, or just ends the refresh when the activity has no context.
 */
package com.dordador.imagetalk;

import com.dordador.imagetalk.view.UpdateLoadListView;
import com.dordador.util.UrlBuilder;

final class PlacePhotosViewerActivity$13 implements UpdateLoadListView.OnRefreshListener {
	final PlacePhotosViewerActivity activity;

	PlacePhotosViewerActivity$13(PlacePhotosViewerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onRefresh() {
		if (activity.context != null)
		{
			String url = null;
			// The request always starts at offset 0 with a count of 6, so a refresh reloads from
			// the beginning rather than appending.
			url = new UrlBuilder().append("places").append(activity.placeUuid).append("photos").append("start", "0").append("count", String.valueOf(6)).toString();

			activity.new ImageLoader(activity.context, url).execute(new String[0]);
		}
		else
		{
			activity.placePhotosList.onRefreshComplete();
		}
	}
}
