/*
 * Dispatches a five-item dialog choice on the activity's selectedPhoto to one of the activity's
 * accessor methods.
 */
package com.dordador.imagetalk;

import android.content.DialogInterface;

final class PlacePhotosViewerActivity$6 implements DialogInterface.OnClickListener {
	final PlacePhotosViewerActivity activity;

	PlacePhotosViewerActivity$6(PlacePhotosViewerActivity activity) {
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int which) {
		// Indices 0 to 4 map in order to access$6700, access$6800, access$7100, access$7200 and
		// access$7300; any other index is ignored.
		switch (which)
		{
		case 0:
			PlacePhotosViewerActivity.access$6700(activity, activity.selectedPhoto);
			break;
		case 1:
			PlacePhotosViewerActivity.access$6800(activity, activity.selectedPhoto);
			break;
		case 2:
			PlacePhotosViewerActivity.access$7100(activity, activity.selectedPhoto);
			break;
		case 3:
			PlacePhotosViewerActivity.access$7200(activity, activity.selectedPhoto);
			break;
		case 4:
			PlacePhotosViewerActivity.access$7300(activity, activity.selectedPhoto);
			break;
		}
	}
}
