/*
 * Loads a map bitmap for the activity's current place at the given size in the background and
 * stores it in mapPhotoBitmap. It reports to uiHandler with message 40000 before loading, then
 * 50000 if the field holds a bitmap or 60000 if it is null.
 */
package com.dordador.imagetalk;

import com.dordador.util.ImageUtils;

final class PlacePhotosViewerActivity$11 implements Runnable {
	final PlacePhotosViewerActivity activity;

	private final PlacePhotosViewerActivity context;

	private final int width;

	private final int height;

	PlacePhotosViewerActivity$11(PlacePhotosViewerActivity activity, PlacePhotosViewerActivity context, int width, int height) {
		this.activity = activity;
		this.context = context;
		this.width = width;
		this.height = height;
	}

	@Override
	public final void run() {
		activity.uiHandler.sendEmptyMessage(40000);

		try
		{
			String placeId = activity.place.id;
			double lat = activity.place.latitude;
			double longt = activity.place.longitude;
			String zoom = activity.place.name;
			activity.mapPhotoBitmap = ImageUtils.getMapShowBitmap(context, placeId, width, height, lat, longt);
		}catch(OutOfMemoryError oom)
		{
			oom.printStackTrace();
		}

		if(activity.mapPhotoBitmap == null)
		{
			activity.uiHandler.sendEmptyMessage(60000);
		}
		else
		{
			activity.uiHandler.sendEmptyMessage(50000);
		}
	}
}
