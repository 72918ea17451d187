/*
 * Lays its children side by side and pages between them by scrolling its own content. The Scroller
 * animates each snap, computeScroll applies it frame by frame, and curScreen records the screen a
 * snap goes to. onInterceptTouchEvent decides when a drag belongs to the pager. onTouchEvent then
 * follows the finger and, on release, picks a screen from fling speed or position.
 */
package com.dordador.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Horizontal pager: each child is one screen the width of this view, laid side by side. A drag
 * or fling moves to the neighbouring screen; a drag past half a screen snaps to it.
 */
public class ScrollLayout extends ViewGroup {
	public interface OnCurrentScreenChangedListener {
		public void onCurrentScreenChanged(int index);
	}

	// Fling speed in pixels per second that pages without a half-screen drag.
	private static final int SNAP_VELOCITY = 600;

	/**
	 * REST while no drag or snap is under way; SCROLLING once the pager owns the gesture.
	 */
	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;

	private final Scroller scroller;
	private VelocityTracker velocityTracker;
	private int curScreen = 0;
	private int touchState = TOUCH_STATE_REST;
	private final int touchSlop;
	private float lastMotionX;
	private float lastMotionY;
	private OnCurrentScreenChangedListener screenChangedListener;

	public ScrollLayout(Context context) {
		this(context, null);
	}

	public ScrollLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ScrollLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnCurrentScreenChanged(OnCurrentScreenChangedListener listener) {
		screenChangedListener = listener;
	}

	public int getCurScreen() {
		return curScreen;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			// Each child gets this view's own specs, so with an exact width every screen is as
			// wide as the pager.
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
		// Keeps the current screen in view when the width changes; for example, screen 2 at width
		// 480 scrolls to x 960.
		scrollTo(curScreen * MeasureSpec.getSize(widthMeasureSpec), 0);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childLeft = 0;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				int childWidth = child.getMeasuredWidth();
				child.layout(childLeft, 0, childLeft + childWidth, child.getMeasuredHeight());
				childLeft += childWidth;
			}
		}
	}

	/**
	 * Goes to the screen whose half the view's left edge is in.
	 */
	private void snapToDestination() {
		int screenWidth = getWidth();
		// Rounds to the nearest screen: width 480 and scrollX 700 give (700 + 240) / 480 = 1.
		snapToScreen((getScrollX() + screenWidth / 2) / screenWidth);
	}

	private void snapToScreen(int whichScreen) {
		// Clamped to the existing children, so a fling past either end stays on the first or last
		// screen.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int delta = whichScreen * getWidth() - getScrollX();
		if (delta != 0) {
			// Two milliseconds per pixel: a 240-pixel move takes 480 ms.
			scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
			invalidate();
		}
		// The listener fires only when the screen changes, even if the view still scrolls back
		// into place.
		if (whichScreen != curScreen) {
			curScreen = whichScreen;
			if (screenChangedListener != null) {
				screenChangedListener.onCurrentScreenChanged(curScreen);
			}
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			// Each frame asks for another draw until the Scroller finishes.
			postInvalidate();
		}
	}

	/**
	 * Takes the touch stream from the children only once a mostly horizontal drag passes the
	 * touch slop, so taps still reach them.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		if (action == MotionEvent.ACTION_MOVE && touchState != TOUCH_STATE_REST) {
			return true;
		}
		float x = ev.getX();
		float y = ev.getY();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			lastMotionX = x;
			lastMotionY = y;
			// A touch that lands while a snap is still moving is taken at once, so the user can
			// catch a page in motion.
			touchState = scroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
			break;
		case MotionEvent.ACTION_MOVE:
			int xDiff = (int) Math.abs(lastMotionX - x);
			if (xDiff > touchSlop && xDiff > Math.abs(lastMotionY - y)) {
				touchState = TOUCH_STATE_SCROLLING;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			touchState = TOUCH_STATE_REST;
			break;
		}
		return touchState != TOUCH_STATE_REST;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Stops a running snap so the drag continues from where the page is now.
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			lastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			int deltaX = (int) (lastMotionX - x);
			lastMotionX = x;
			// A finger moving left gives a positive delta and scrolls toward the next screen.
			scrollBy(deltaX, 0);
			break;
		case MotionEvent.ACTION_UP:
			velocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) velocityTracker.getXVelocity();
			// Velocity is in pixels per second after computeCurrentVelocity(1000); positive means
			// the finger moved right, which goes back one screen.
			if (velocityX > SNAP_VELOCITY && curScreen > 0) {
				snapToScreen(curScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY && curScreen < getChildCount() - 1) {
				snapToScreen(curScreen + 1);
			} else {
				snapToDestination();
			}
			velocityTracker.recycle();
			velocityTracker = null;
			touchState = TOUCH_STATE_REST;
			break;
		case MotionEvent.ACTION_CANCEL:
			touchState = TOUCH_STATE_REST;
			break;
		}
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}
}
