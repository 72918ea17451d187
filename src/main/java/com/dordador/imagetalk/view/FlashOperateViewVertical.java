/*
 * A vertical three-slot selector that slides a highlight behind the slot the user taps. The slots
 * are built on the first draw, with index 0 the bottom third and index 2 the top, and the
 * highlight starts on slot 0. A tap on another slot starts ScrollAnimator, which moves
 * selectionRect a step per frame and stores the new index in ops when it arrives.
 */
package com.dordador.imagetalk.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dordador.imagetalk.StyleableIds;

import java.util.ArrayList;

public class FlashOperateViewVertical extends View {

	private Drawable backgroundDrawable;
	private Drawable bottomIcon;
	private Drawable middleIcon;
	private Drawable topIcon;
	private int pendingOps = 0;
	private Rect iconBounds = new Rect();
	private Rect selectionRect = new Rect();
	private ArrayList<Rect> opRects;
	private int ops = 0;
	private boolean scrolling = false;
	private ScrollAnimator scroller = new ScrollAnimator();	

	public FlashOperateViewVertical(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				StyleableIds.Styleable.flashOperateView);
		backgroundDrawable = a.getDrawable(3);
		bottomIcon = a.getDrawable(2);
		middleIcon = a.getDrawable(0);
		topIcon = a.getDrawable(1);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = this.getWidth();
		int height = this.getHeight();
		// The slots need the measured size, so they are built here on the first draw. The bottom
		// slot takes the remainder: a height of 301 gives slots of 101, 100 and 100 from bottom to
		// top.
		if (opRects == null) {

			opRects = new ArrayList<Rect>();
			int sliceHeight = height / 3;
			opRects.add(new Rect(0, sliceHeight * 2, width, height));
			opRects.add(new Rect(0, sliceHeight, width, sliceHeight * 2));
			opRects.add(new Rect(0, 0, width, sliceHeight));
			selectionRect.set(opRects.get(0));
		}
		if (opRects != null && opRects.size() == 3) {
			Drawable bg = this.backgroundDrawable;
			// The highlight is drawn first so the icons sit on top of it.
			bg.setBounds(selectionRect);
			bg.draw(canvas);
			drawIcon(this.bottomIcon, opRects.get(0), canvas);
			drawIcon(this.middleIcon, opRects.get(1), canvas);
			drawIcon(this.topIcon, opRects.get(2), canvas);
		}
	}

	/**
	 * Centres the icon at its intrinsic size. A drawable that isn't a BitmapDrawable is not drawn.
	 */
	private void drawIcon(Drawable drawable, Rect bounds, Canvas canvas) {
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmap = (BitmapDrawable) drawable;
			int iw = bitmap.getIntrinsicWidth();
			int ih = bitmap.getIntrinsicHeight();
			int centerx = bounds.left + (bounds.width() - iw) / 2;
			int centery = bounds.top + (bounds.height() - ih) / 2;
			iconBounds.set(centerx, centery, centerx + iw, centery + ih);
			drawable.setBounds(iconBounds);
			drawable.draw(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Only a press selects. A tap outside the slots, or before the first draw, does nothing.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int op = -1;
			if (opRects != null) {
				for (int i = 0, size = opRects.size(); i < size; i++) {
					Rect r = opRects.get(i);
					if (r.contains(x, y)) {
						op = i;
						break;
					}
				}
			}
			if (op != -1 && op != this.ops) {
				// The step is a tenth of the distance, and at least one pixel toward the target.
				// Example: with height 300, moving bottom to top gives (50-250)/10 = -20, so the
				// highlight arrives in ten frames.
				int v = (opRects.get(op).centerY() - selectionRect.centerY()) / 10;
				if (v == 0) v = opRects.get(op).centerY() < selectionRect.centerY() ? -1 : 1;
				scroller.start(op, v);
			}

			break;
		}
		return true;
	}
	

	/**
	 * start cancels any pending run, so a new tap redirects a slide that is still in progress.
	 */
	private final class ScrollAnimator implements Runnable {

		private int targetIndex;
		private int scrollStep;

		public final void start(int targetIndex, int scrollStep) {
			scrolling = true;
			this.targetIndex = targetIndex;
			this.scrollStep = scrollStep;
			removeCallbacks(this);
			post(this);
		}

		@Override
		public final void run() {
			Rect targetRect = opRects.get(this.targetIndex);
			// Snaps to the target once the gap is under one step, so the highlight never passes
			// it.
			if (Math.abs(targetRect.centerY()
					- selectionRect.centerY()) < Math.abs(this.scrollStep)) {
				selectionRect.set(targetRect);
				invalidate();
				ops = this.targetIndex;
				if (opsListener != null) {
					// the listener declares no callback to invoke
					OnOpsSelectedListener listener = opsListener;
				}
				scrolling = false;
				removeCallbacks(this);

			} else {
				selectionRect.offset(0, scrollStep);
				invalidate();
				// Next frame after about 16 ms.
				postDelayed(this, 16);
			}
		}

	}

	/**
	 * Index of the slot the highlight last reached (0 bottom, 1 middle, 2 top). It changes only
	 * when a slide finishes.
	 */
	public int getOps() {
		return ops;
	}
	
	private OnOpsSelectedListener opsListener;
	public void setOnOpsSelctedListener(OnOpsSelectedListener listener){
		this.opsListener = listener;
	}
	
	public static interface OnOpsSelectedListener{
	}

}
