/*
 * Draws a row of page dots near the bottom edge over its children, one per child of the
 * ScrollLayout found by id, with the dot for its current screen in the selected style. Dot size
 * comes from the unselected drawable's intrinsic size, and padding and margin are scaled by
 * density once at construction.
 */
package com.dordador.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.dordador.imagetalk.R;

/**
 * The Class HelpInfoShower used to show the help information.
 *
 */
public class HelpInfoShower extends FrameLayout {
	
	private Drawable selectedDot;
	private Drawable unselectedDot;
	private int bottomMargin;
	private int dotPadding;
	private int dotHeight;
	private int dotWidth;
	private int dotStride;
	private ScrollLayout scrollLayout;

	public HelpInfoShower(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initResources(context);
	}

	public HelpInfoShower(Context context, AttributeSet attrs) {
		super(context, attrs);
		initResources(context);
	}

	public HelpInfoShower(Context context) {
		super(context);
		initResources(context);
	}
	
	private void initResources(Context context){
		selectedDot = context.getResources().getDrawable(R.drawable.page_indicator_selected);
		unselectedDot = context.getResources().getDrawable(R.drawable.page_indicator);

		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(outMetrics);
		float density = outMetrics.density;

		bottomMargin = (int) (density * 20f);
		dotPadding = (int) (density * 10f);
		dotHeight = unselectedDot.getIntrinsicHeight();
		dotWidth = unselectedDot.getIntrinsicWidth();
		// Each dot takes its width plus padding on both sides; e.g. a 20 px dot with 20 px padding
		// gives 60.
		dotStride = dotWidth + (dotPadding * 2);
	}
	
	private ScrollLayout getScrollLayout(){
		// Cached after the first successful lookup; while the layout is absent the lookup repeats
		// on each draw and no dots are drawn.
		if(scrollLayout == null){
			scrollLayout = (ScrollLayout) findViewById(R.id.help_shower_scroll_layout);
		}
		return scrollLayout;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		
		if(getScrollLayout() == null)
			return;

		int count = getScrollLayout().getChildCount();
		// Caps the dots to what fits across the width; e.g. 720 px fits 12, so 5 pages draw 5.
		int drawCount = getWidth() / dotStride;
		drawCount = drawCount > count ? count : drawCount;

		int totalWidth = dotStride * drawCount;
		// Centres the row: 5 dots of 60 px total 300, so the row starts at 210 and the first dot
		// at 230.
		int startX = (getWidth() - totalWidth) / 2;
		int y = getHeight() - dotHeight - bottomMargin;
		int x, nextX;
		for (int i = 0; i < drawCount; i++) {
			x = (startX + (dotStride * i)) + dotPadding;
			nextX = x + dotWidth;
			Drawable drawable = i == scrollLayout.getCurScreen() ? selectedDot : unselectedDot;
			drawable.setBounds(x, y, nextX, y + dotHeight);
			drawable.draw(canvas);
		}
	}
}
