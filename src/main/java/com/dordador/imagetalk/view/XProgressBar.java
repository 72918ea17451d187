/*
 * Horizontal bar that draws a progress drawable across a percentage of its width. Its height comes
 * from a dimension resource unless the parent's measure spec requires another. setProgress stores
 * the value and asks for a redraw through postInvalidate, which may be called from any thread.
 */
package com.dordador.imagetalk.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.dordador.imagetalk.R;

public class XProgressBar extends View {
	private int progress;
	private Drawable progressDrawable;

	private int defaultHeight;

	public XProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initResources();
	}

	public XProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initResources();
	}

	public XProgressBar(Context context) {
		super(context);
		initResources();
	}

	private void initResources() {
		Resources res = getResources();
		progressDrawable = res.getDrawable(R.drawable.progress);
		defaultHeight = res.getDimensionPixelSize(R.dimen.progress_bar_default_height);

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// resolveSize keeps defaultHeight unless the spec is exact or caps it at a smaller size.
		setMeasuredDimension(getMeasuredWidth(),resolveSize(defaultHeight, heightMeasureSpec));
	}

	public void setProgress(int p) {
		this.progress = p;
		postInvalidate();
	}

	public int getProgress() {
		return progress;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Example: a width of 200 and progress 30 draw the drawable 60 pixels wide, starting at
		// the left edge.
		int w = getWidth() * progress / 100;
		int h = getHeight();
		progressDrawable.setBounds(0, 0, w, h);
		progressDrawable.draw(canvas);
	}
}
