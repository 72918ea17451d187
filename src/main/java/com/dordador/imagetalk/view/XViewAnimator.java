/*
 * ViewAnimator that pages through its children by a horizontal fling or by a tap on its right or
 * left half, sliding the children in the matching direction. A GestureDetector feeds onFling and
 * onSingleTapUp. The animating flag, set when a slide animation starts and cleared when one ends,
 * blocks new page changes during a slide. When a slide ends, the OnPageChangedListener receives
 * the index of the shown child.
 */
package com.dordador.imagetalk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewAnimator;

import com.dordador.imagetalk.R;

public class XViewAnimator extends ViewAnimator implements
		GestureDetector.OnGestureListener, Animation.AnimationListener {
	public static interface OnPageChangedListener{
		public void onPageChanged(int position);
	}

	/**
	 * Minimum horizontal travel in pixels for a fling to turn the page.
	 */
	private static int flingThreshold = 50;

	private Animation slideLeftIn;
	private Animation slideLeftOut;
	private Animation slideRightIn;
	private Animation slideRightOut;

	private OnPageChangedListener pageListener;
	
	private GestureDetector gestureDetector = new GestureDetector(this);
	private boolean animating = false;

	public XViewAnimator(Context context) {
		super(context);

		initAnimations(context);
	}

	public XViewAnimator(Context context, AttributeSet attrs) {
		super(context, attrs);

		initAnimations(context);
	}

	private void initAnimations(Context context) {
		slideLeftIn = AnimationUtils.loadAnimation(context,
				R.anim.slide_left_in);
		slideLeftOut = AnimationUtils.loadAnimation(context,
				R.anim.slide_left_out);
		slideRightIn = AnimationUtils.loadAnimation(context,
				R.anim.slide_right_in);
		slideRightOut = AnimationUtils.loadAnimation(context,
				R.anim.slide_right_out);
		
		// All four animations report to this view, which is how the animating flag follows the
		// slides.
		slideLeftIn.setAnimationListener(this);
		slideLeftOut.setAnimationListener(this);
		slideRightIn.setAnimationListener(this);
		slideRightOut.setAnimationListener(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The gesture result wins when it consumes the event; otherwise normal view handling runs.
		if (gestureDetector.onTouchEvent(event))
			return true;

		return super.onTouchEvent(event);
	}
	
	public void setAnimatorListener(OnPageChangedListener l){
		pageListener=l;
	}

	public boolean onDown(MotionEvent e) {
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// A fling counts only when it is mostly horizontal, at least flingThreshold long and made
		// while no slide is running. Example: from x 300 to 200 with a 20 px vertical change, xGap
		// is 100, and a negative velocity shows the next child.
		int xGap = Math.abs((int)e2.getX() - (int)e1.getX());
		int yGap = Math.abs((int)e2.getY() - (int)e1.getY());
		
		boolean r = false;
		
		if(yGap < xGap && xGap >= flingThreshold && !animating) {
			if (velocityX < 0) {
				setInAnimation(slideLeftIn);
				setOutAnimation(slideLeftOut);
				showNext();
				r = true;
			} else if (velocityX > 0 && getDisplayedChild() != 0) {
				setInAnimation(slideRightIn);
				setOutAnimation(slideRightOut);
				showPrevious();
				r = true;
			}
		}
		
		return r;
	}

	public void onLongPress(MotionEvent e) {

	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		return false;
	}

	public void onShowPress(MotionEvent e) {

	}

	public boolean onSingleTapUp(MotionEvent e) {
		if (!animating) {
			// A tap on the right half goes forward and one on the left half goes back, except on
			// the first child; a tap exactly on the middle does nothing.
			int mw = getWidth() / 2;
			float mx = e.getX();
			if (mx > mw) {
				setInAnimation(slideLeftIn);
				setOutAnimation(slideLeftOut);
				showNext();
				return true;
			} else if (mx < mw && getDisplayedChild() != 0) {
				setInAnimation(slideRightIn);
				setOutAnimation(slideRightOut);
				showPrevious();
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs once for each in or out animation that ends, so one page change can report the same
	 * index twice.
	 */
	public void onAnimationEnd(Animation animation) {
		animating = false;
		
		int c=getDisplayedChild();
		
		if(pageListener!=null){
			pageListener.onPageChanged(c);
		}
		
	}

	public void onAnimationRepeat(Animation animation) {

	}

	public void onAnimationStart(Animation animation) {

		animating = true;
	}
	
	/**
	 * Same forward slide as a left fling, for callers; it is ignored while a slide is running.
	 */
	public void showRightNext(){
		if (!animating) {
			setInAnimation(slideLeftIn);
			setOutAnimation(slideLeftOut);
			showNext();
		}
	}
	
	/**
	 * Jumps directly to the first child, using whatever in and out animations were set last.
	 */
	public void showFirstView(){
		if(getChildCount()>0){
			setDisplayedChild(0);
		}
	}

}
