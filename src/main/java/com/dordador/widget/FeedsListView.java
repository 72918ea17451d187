/*
 * Supplies row times to the inherited getItemTimeStamp hook: position 0 gets the current time, a
 * Timeline row gets its timestamp times 1000 (e.g. 1,500 becomes 1,500,000 ms), and any other row
 * gets 0.
 */
package com.dordador.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.dordador.imagetalk.model.Timeline;

public class FeedsListView extends GotoTopColockScrollbarListView {
	public FeedsListView(Context context) {
		super(context);
	}
	
	public FeedsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FeedsListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public long getItemTimeStamp(int position) {
		long value = 0;
		if (position == 0) {
			value = System.currentTimeMillis();
		} else {
			Object item = getItemAtPosition(position);
			if (item != null && item instanceof Timeline) {
				value = ((Timeline) item).getTimestamp() * 1000L;
			}
		}
		return value;
	}
}
