package com.dordador.imagetalk;

import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;

final class ReportAbuseActivity$1 implements TextWatcher {
	final ReportAbuseActivity activity; 
	
	ReportAbuseActivity$1(ReportAbuseActivity act) {
		this.activity = act;
	}
	
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
		Resources resource = activity.getResources();
		// Counts UTF-16 chars; for example 205 chars gives -5, shown in the error color.
		int restLen = ReportAbuseActivity.MAX_LENGTH - s.toString().length();
		activity.wordsRest.setText(String.valueOf(restLen));
		if( restLen < 0 ) {
			activity.wordsRest.setTextColor(resource.getColor(R.color.words_rest_length_err_color));
		} else {
			activity.wordsRest.setTextColor(resource.getColor(R.color.words_rest_length_color));
		}
	}
	
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}
	
	public final void afterTextChanged(Editable s) {
		
	}
};
