/*
 * Asks the activity to load comments whenever the view is clicked; the clicked view itself is not
 * used.
 */
package com.dordador.imagetalk;

import android.view.View;

final class PlacePhotosViewerActivity$15 implements View.OnClickListener {
    final PlacePhotosViewerActivity activity;

    PlacePhotosViewerActivity$15(PlacePhotosViewerActivity activity) {
        this.activity = activity;
    }

    public final void onClick(View v) {
        activity.loadComments();
    }
}
