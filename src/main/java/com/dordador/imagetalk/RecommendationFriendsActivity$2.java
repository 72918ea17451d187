package com.dordador.imagetalk;

import android.view.View;

final class RecommendationFriendsActivity$2 implements android.view.View.OnClickListener {
	final RecommendationFriendsActivity activity;

	 RecommendationFriendsActivity$2(RecommendationFriendsActivity activity) {
	    this.activity = activity;
	}
	
	/**
	 * A tap during a load does nothing; otherwise the error hint is hidden before the reload.
	 */
	public final void onClick(View v1) {
        if (activity.loading == false) {
            com.dordador.util.ToastUtils.showShort(activity,
                    activity.getString(R.string.trying_to_refresh));
            activity.errorHint.setVisibility(View.GONE);
            activity.loadRecommendations();
        }
    }
}
