/*
 * Gives PullToRefreshBase a ClockScrollbarListView, with the standard list id, as its adapter
 * view.
 */
package com.dordador.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.ListView;

public class MainFeedsListView extends PullToRefreshBase {

	@Override
	protected final AdapterView createAdapterView(Context context,
			AttributeSet attrs) {
		ListView view = new ClockScrollbarListView(context, attrs) {
			// Every position reports a timestamp of zero, whatever the adapter holds.
			@Override
			public final long getItemTimeStamp(int pos) {
				return 0;
			}
		};

		// Code that looks up the list by android.R.id.list finds this view.
		view.setId(android.R.id.list);
		return view;
	}

	public MainFeedsListView(Context context) {
		super(context);
	}

	public MainFeedsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
