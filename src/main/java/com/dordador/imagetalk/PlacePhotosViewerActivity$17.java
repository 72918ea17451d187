/*
 * Handles pull-to-refresh on the neighborhood list by starting a NeighborhoodLoader for places
 * around the current place's location, or just ends the refresh when the location or the pager is
 * missing.
 */
package com.dordador.imagetalk;

import com.dordador.imagetalk.view.UpdateLoadListView;
import com.dordador.util.UrlBuilder;

final class PlacePhotosViewerActivity$17 implements UpdateLoadListView.OnRefreshListener {
	final PlacePhotosViewerActivity activity;

	PlacePhotosViewerActivity$17(PlacePhotosViewerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onRefresh() {
		if (activity.placeLocation != null && activity.neighborhoodPager != null)
		{
			String url = null;
			// The search always restarts at offset 0 and asks for neighborhoodCount items, with
			// coordinates taken from placeLocation.
			url = new UrlBuilder().append("search").append("around").append("long", String.valueOf(activity.placeLocation.getLongitude())).append("lat", String.valueOf(activity.placeLocation.getLatitude())).append("start", "0").append("count", String.valueOf(activity.neighborhoodCount)).toString();

			activity.new NeighborhoodLoader(activity.neighborhoodPager, url).execute(new String[0]);
		}
		else
		{
			activity.neighborhoodList.onRefreshComplete();
		}
	}
}
