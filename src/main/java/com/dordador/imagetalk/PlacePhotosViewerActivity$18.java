/*
 * Passes the activity's place location to access$8300 on each click, and does nothing while that
 * location is null.
 */
package com.dordador.imagetalk;

import android.view.View;

final class PlacePhotosViewerActivity$18 implements View.OnClickListener {
    final PlacePhotosViewerActivity activity;

    PlacePhotosViewerActivity$18(PlacePhotosViewerActivity activity) {
        this.activity = activity;
    }

    public final void onClick(View v) {
        if (activity.placeLocation != null)
        {
            PlacePhotosViewerActivity.access$8300(activity, activity.placeLocation);
        }
    }
}
