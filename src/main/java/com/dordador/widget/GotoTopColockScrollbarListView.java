/*
 * Adds a go-to-top button drawn at the list's top edge that slides down and fades in once the
 * scroll offset passes 540 dp, and jumps the list to its first row when tapped. onScroll picks
 * fade-in or fade-out by setting fadeState2 and attaching an animation. dispatchDraw advances that
 * animation, moves the state to DRAWING or clears it when alpha reaches its end, and records the
 * drawn rectangle. dispatchTouchEvent hit-tests against that rectangle. In CLOSE mode nothing is
 * drawn and onScroll reports each scroll's above or below result to the listener instead.
 */
package com.dordador.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.AbsListView;

import com.dordador.imagetalk.R;

public abstract class GotoTopColockScrollbarListView extends ClockScrollbarListView {

	/**
	 * The indicator mode.
	 * 
	 */
	public static enum IndicatorMode {
		OPEN, CLOSE
	}
	
	/**
	 * The Interface used to observer the change of the indicator show state;
	 * 
	 */
	public static interface OnIndicatorShowChangedListener{
		
		public void onShow();
		
		public void onHide();
	}

	private LinearInterpolator interpolator2;
	private Animation fadeInAnimation2, fadeOutAnimation2;
	private Drawable gotoTopDrawable;
	/**
	 * currentAnimation2 and transformation2 are set together in onScroll and cleared together in
	 * dispatchDraw; both null means no fade is in progress, which is what lets onScroll attach a
	 * new one.
	 */
	private Animation currentAnimation2 = null;
	private Transformation transformation2 = null;
	/**
	 * Null when hidden, FADE_IN or FADE_OUT while animating, DRAWING when fully shown.
	 */
	private FadeState fadeState2 = null;
	/**
	 * Uptime of the last scheduled redraw, used to limit animation redraws to one every 50 ms; -1
	 * lets the first one through.
	 */
	private long lastInvalidateTime2 = -1L;
	private Rect gotoTopBounds;
	
	private boolean animating = false;
	private int indicatorAlpha = 0;
	private int gotoTopOffset;
	private int scrollThreshold;
	private int gotoTopHeight;
	private Rect drawRect = new Rect();
	/**
	 * drawRect keeps the rectangle of the last draw so touches are tested against where the button
	 * actually is.
	 */
	private Rect touchRect = new Rect();
	private int touchSlop;
	private boolean touchDown = false;
	private OnIndicatorShowChangedListener indicatorListener;
	
	private IndicatorMode mode = IndicatorMode.CLOSE;

	public GotoTopColockScrollbarListView(Context context) {
		super(context);
		initResources(context);
	}

	public GotoTopColockScrollbarListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initResources(context);
	}

	public GotoTopColockScrollbarListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initResources(context);
	}
	
	private void initResources(Context context){
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(outMetrics);
		float density = outMetrics.density;

		// Example: at density 2 the button appears once the list is scrolled 1080 px.
		scrollThreshold = Math.round(density * 540f);
		gotoTopDrawable = context.getResources().getDrawable(R.drawable.btn_goto_top);
		gotoTopOffset = Math.round(density * 32f);
		gotoTopBounds = new Rect();
		gotoTopHeight = gotoTopDrawable.getIntrinsicHeight();
		gotoTopBounds.set(0, 0, gotoTopDrawable.getIntrinsicWidth(), gotoTopDrawable.getIntrinsicHeight());
		// Centres the button horizontally on gotoTopOffset: at density 2 with a 60 px wide
		// drawable, bounds run from 34 to 94.
		gotoTopBounds.offset(gotoTopOffset - gotoTopBounds.width() / 2, 0);
		
		// Both fades take 300 ms with linear alpha, and dispatchDraw also uses that alpha to slide
		// the button by its own height.
		fadeInAnimation2 = new AlphaAnimation(0, 1);
		fadeInAnimation2.setDuration(300L);
		fadeOutAnimation2 = new AlphaAnimation(1, 0);
		fadeOutAnimation2.setDuration(300L);
		interpolator2 = new LinearInterpolator();
		fadeInAnimation2.setInterpolator(interpolator2);
		fadeOutAnimation2.setInterpolator(interpolator2);

		touchSlop = Math.round(density * 10f);
	}
	
	/**
	 * Set the self-indicator open and close status.
	 * @param isIndicatorShow
	 * 		If true, open the self-indicator; otherwise the indicator listener is notified instead.
	 */
	public void isSelfIndicatorShow(boolean isIndicatorShow) {
		if (isIndicatorShow) {
			mode = IndicatorMode.OPEN;
		} else {
			mode = IndicatorMode.CLOSE;
		}
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		
		if (mode == IndicatorMode.CLOSE) {
			return;
		}
		
		int top = 0;
		long drawingTime = getDrawingTime();
		// Only while a fade runs do alpha and slide come from the animation; otherwise they come
		// from the state handling below.
		if (currentAnimation2 != null) {
			currentAnimation2.getTransformation(drawingTime, transformation2);
			float alpha = transformation2.getAlpha();
			indicatorAlpha = Math.round(255 * alpha);
			// top is how far the button has slid down so far; e.g. alpha 0.5 with an 80 px
			// drawable gives 40.
			top = Math.round(gotoTopHeight * alpha);
			// The animation repeats forever, so redraws must keep being scheduled until
			// dispatchDraw ends the fade itself; this caps them at one every 50 ms.
			if (SystemClock.uptimeMillis() - lastInvalidateTime2 >= 50) {
				lastInvalidateTime2 = SystemClock.uptimeMillis();
				postInvalidateDelayed(50);
			}
		}

		if (null != fadeState2) {
			switch (fadeState2) {
				case FADE_IN:
					// Fade-in ends once rounded alpha reaches 255; the DRAWING case then holds the
					// button fully shown.
					if (indicatorAlpha >= 255) {
						currentAnimation2 = null;
						transformation2 = null;
						fadeState2 = FadeState.DRAWING;
						animating = false;
					}
					break;
				case FADE_OUT:
					// Fade-out ends at alpha 0 and returns to the hidden null state, so onScroll
					// may fade in again.
					if (indicatorAlpha <= 0) {
						currentAnimation2 = null;
						transformation2 = null;
						fadeState2 = null;
						animating = false;
					}
					break;
				case DRAWING:
					indicatorAlpha = 255;
					top = gotoTopHeight;
					break;
				default:
					break;
			}
		}
		int left = gotoTopBounds.left;
		int right = gotoTopBounds.right;
		// Shifting up by the height puts the button wholly above the top edge at alpha 0 and flush
		// with it when shown; in the 40 px example it spans -40 to 40.
		top -= gotoTopHeight;
		int bottom = top + gotoTopHeight;
		drawRect.set(left, top, right, bottom);
		gotoTopDrawable.setAlpha(indicatorAlpha);
		gotoTopDrawable.setBounds(drawRect);
		gotoTopDrawable.draw(canvas);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		
		if (fadeInAnimation2 == null || fadeOutAnimation2 == null) {
			return;
		}
		int scrollOffset = computeVerticalScrollOffset();
		if (scrollOffset >= scrollThreshold) {
			if (mode == IndicatorMode.OPEN) {
				// A fade-in starts only when the button is neither showing nor fading in and the
				// view is visible.
				if (fadeState2 != FadeState.FADE_IN && fadeState2 != FadeState.DRAWING && getVisibility() == View.VISIBLE) {
					if (currentAnimation2 == null && transformation2 == null) {
						currentAnimation2 = fadeInAnimation2;
						transformation2 = new Transformation();
						// Infinite repeat keeps getTransformation producing values past 300 ms;
						// dispatchDraw detects the end by alpha rather than by the animation
						// finishing.
						currentAnimation2.setRepeatCount(Animation.INFINITE);
						currentAnimation2.setRepeatMode(Animation.RESTART);
						currentAnimation2.setStartTime(Animation.START_ON_FIRST_FRAME);
					}
					animating = true;
					fadeState2 = FadeState.FADE_IN;
				}
			} else {
				// The listener is called on every scroll event above the threshold, not only when
				// it is crossed.
				if (null != indicatorListener) {
					indicatorListener.onShow();
				}
			}
		} else {
			if (mode == IndicatorMode.OPEN) {
				// Fade-out starts only from the fully shown state, so a fade-in still running is
				// not reversed.
				if (fadeState2 == FadeState.DRAWING && getVisibility() == View.VISIBLE) {
					if (currentAnimation2 == null && transformation2 == null) {
						currentAnimation2 = fadeOutAnimation2;
						currentAnimation2.setRepeatCount(Animation.INFINITE);
						currentAnimation2.setRepeatMode(Animation.RESTART);
						currentAnimation2.setStartTime(Animation.START_ON_FIRST_FRAME);
						transformation2 = new Transformation();
					}
					animating = true;
					fadeState2 = FadeState.FADE_OUT;
				}
			} else {
				if (null != indicatorListener) {
					indicatorListener.onHide();
				}
			}
		}
	}
	
	@Override
	public long getItemTimeStamp(int position) {
		// Base value for every row; subclasses override it to give real times.
		return 0;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (mode == IndicatorMode.OPEN) {
			// Hit area is the last drawn button rectangle grown by touchSlop (10 dp) on each side.
			touchRect.set(drawRect.left - touchSlop, drawRect.top - touchSlop, drawRect.right + touchSlop, drawRect.bottom
					+ touchSlop);
			int scrollOffset = computeVerticalScrollOffset();
			int touchX = (int) event.getX();
			int touchY = (int) event.getY();
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// A press counts only while the button is fully shown and the list is past the
					// threshold; the DOWN is then consumed so the list does not react under it.
					if (scrollOffset >= scrollThreshold && fadeState2 == FadeState.DRAWING && touchRect.contains(touchX, touchY)) {
						touchDown = true;
						return true;
					} else {
						touchDown = false;
					}
					break;
				case MotionEvent.ACTION_UP:
					// Scrolls to the top only when this release ends a press that began on the
					// button.
					if (touchDown && scrollOffset >= scrollThreshold && fadeState2 == FadeState.DRAWING && touchRect.contains(touchX, touchY)) {
						touchDown = false;
						setSelectionFromTop(0, 0);
						return true;
					} else {
						touchDown = false;
					}
					break;
				case MotionEvent.ACTION_MOVE:
					// Dragging out of the hit area cancels the pending tap, so a later release
					// over the button does nothing.
					if (scrollOffset >= scrollThreshold && fadeState2 == FadeState.DRAWING && !touchRect.contains(touchX, touchY)) {
						touchDown = false;
					}
					break;
			}
		}
		
		// Any exception from the inherited dispatch is caught and the event reported as not
		// handled.
		try {
			return super.dispatchTouchEvent(event);
		} catch (Exception ex) {
			return false;
		}
	}
	
	/**
	 * Set the indicator listener.
	 * 
	 * @param listener
	 */
	public void setOnIndicatorShowChangedListemmer(OnIndicatorShowChangedListener listener) {
		indicatorListener = listener;
	}
}
