package com.dordador.imagetalk;

import android.content.DialogInterface;

final class RecommendationFriendsActivity$3 implements DialogInterface.OnClickListener {
    final RecommendationFriendsActivity activity;
    
    RecommendationFriendsActivity$3(RecommendationFriendsActivity a) {
        this.activity = a;
    }

    /**
     * Acts on selectedItem, which the ignore tap set just before the dialog opened.
     */
    public final void onClick(DialogInterface dialog, int which) {
        RecommendationFriendsActivity.ignoreRecommendation(activity, activity.selectedItem);
    }
    
}
