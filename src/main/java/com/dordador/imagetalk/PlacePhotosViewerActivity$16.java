/*
 * Asks the activity to load the most liked photos on each click; the clicked view itself is not
 * used.
 */
package com.dordador.imagetalk;

import android.view.View;

final class PlacePhotosViewerActivity$16 implements View.OnClickListener {
    final PlacePhotosViewerActivity activity;

    PlacePhotosViewerActivity$16(PlacePhotosViewerActivity activity) {
        this.activity = activity;
    }

    public final void onClick(View v) {
        activity.loadMostLikedPhotos();
    }
}
