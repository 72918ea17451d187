/*
 * Draws a timeline drawable as a thin vertical strip behind its children. The strip's left offset
 * and width come from dimension resources, and it covers the full measured height.
 */
package com.dordador.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.dordador.imagetalk.R;

public class FeedsBackgroundFrameLayout extends FrameLayout {

	private Drawable background;
	private int marginLeft;
	private int lineWidth;
	private int measuredHeight;

	public FeedsBackgroundFrameLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initResources(context);
	}

	public FeedsBackgroundFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initResources(context);
	}

	public FeedsBackgroundFrameLayout(Context context) {
		super(context);
		initResources(context);
	}

	private void initResources(Context context) {
		// FrameLayout skips onDraw by default; this makes it run so the strip is drawn.
		setWillNotDraw(false);
		background = context.getResources().getDrawable(R.drawable.time_line);
		marginLeft = context.getResources().getDimensionPixelSize(
				R.dimen.time_line_margin_left);
		lineWidth = context.getResources().getDimensionPixelSize(
				R.dimen.time_line_width);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		measuredHeight = getMeasuredHeight();

		// Bounds are recomputed on each draw so the strip follows the current height: margin 30,
		// width 4 and height 800 give the rectangle from (30, 0) to (34, 800).
		Rect boundsRect = new Rect(marginLeft, 0, marginLeft + lineWidth,
				measuredHeight);

		background.setBounds(boundsRect);

		background.draw(canvas);

	}
}
