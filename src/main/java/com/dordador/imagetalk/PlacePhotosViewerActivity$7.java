/*
 * Dispatches a two-item dialog choice: index 0 calls access$6500 and index 1 calls access$6600 on
 * the activity, and any other index does nothing.
 */
package com.dordador.imagetalk;

import android.content.DialogInterface;

final class PlacePhotosViewerActivity$7 implements DialogInterface.OnClickListener {
	final PlacePhotosViewerActivity activity;

	PlacePhotosViewerActivity$7(PlacePhotosViewerActivity activity) {
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int which) {
		switch (which)
		{
		case 0:
			PlacePhotosViewerActivity.access$6500(activity);
			break;
		case 1:
			PlacePhotosViewerActivity.access$6600(activity);
			break;
		}
	}
}
