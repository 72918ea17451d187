/*
 * Custom View that loads two drawables from resources in each constructor and otherwise draws only
 * what the base View draws.
 */
package com.dordador.imagetalk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.dordador.imagetalk.R;

public class RotateLensView extends View {

	@SuppressWarnings("unused")
	private Drawable tileDrawable;
	@SuppressWarnings("unused")
	private Drawable lensDrawable;

	public RotateLensView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadDrawables();
	}

	public RotateLensView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadDrawables();
	}

	public RotateLensView(Context context) {
		super(context);
		loadDrawables();
	}

	/**
	 * All three constructors call this, so both drawables are loaded however the view is created.
	 */
	private void loadDrawables() {
		tileDrawable = getResources().getDrawable(R.drawable.camera_bg_tile);
		lensDrawable = getResources().getDrawable(R.drawable.camera_lens);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
}
