/*
 * An empty View that takes up a spot in a layout; it adds nothing to View except the two
 * constructors used by inflation and by code.
 */
package com.dordador.imagetalk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the Baidu map view of the status location chooser: a plain View that takes the
 * map's place in the layout; no map is drawn.
 */
public class MapViewExt extends View {
	public MapViewExt(Context context) {
		super(context);
	}

	public MapViewExt(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
