/*
 * Handles item choices in a photo options dialog on the activity's selectedPhoto, where what each
 * index does depends on kind.
 */
package com.dordador.imagetalk;

import android.content.DialogInterface;

import com.dordador.util.ActivityLauncher;

final class PlacePhotosViewerActivity$5 implements DialogInterface.OnClickListener {
	final PlacePhotosViewerActivity activity;

	private final int kind;

	PlacePhotosViewerActivity$5(PlacePhotosViewerActivity activity, int kind) {
		this.activity = activity;
		this.kind = kind;
	}

	public final void onClick(DialogInterface dialog, int which) {
		// Index 0 calls access$6300. Index 1 opens report abuse when kind is 2, else access$7000;
		// index 2 shows dialog 3000 when kind is 3, else report abuse; index 3 shows dialog 3000.
		switch (which)
		{
		case 0:
			PlacePhotosViewerActivity.access$6300(activity, activity.selectedPhoto);
			break;
		case 1:
			if (kind == 2)
			{
				ActivityLauncher.openReportAbuse(activity, activity.selectedPhoto.id);
			}
			else
			{
				PlacePhotosViewerActivity.access$7000(activity, activity.selectedPhoto);
			}
			break;
		case 2:
			if (kind == 3)
			{
				activity.showDialog(3000);
			}
			else
			{
				ActivityLauncher.openReportAbuse(activity, activity.selectedPhoto.id);
			}
			break;
		case 3:
			activity.showDialog(3000);
			break;
		}
	}
}
