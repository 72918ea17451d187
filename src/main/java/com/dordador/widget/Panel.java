/*
 * Tracks open or closed in a flag, switches it at once on setOpen, and slides the view by its own
 * width from or to the left edge. The listener is called when the slide ends, or at once when no
 * animation is asked for.
 */
package com.dordador.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

/**
 * Side panel that slides in from the left edge when opened and back out when closed, and tells
 * its OnPanelListener once the slide ends.
 */
public class Panel extends LinearLayout {
	public interface OnPanelListener {
		public void onPanelOpened();

		public void onPanelClosed(Panel panel);
	}

	/**
	 * Slide length in milliseconds.
	 */
	private static final int DURATION = 250;

	/**
	 * Already holds the target state while a slide runs, so isOpen() answers for where the panel
	 * is heading.
	 */
	private boolean open = false;
	private OnPanelListener panelListener;

	public Panel(Context context) {
		super(context);
	}

	public Panel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnPanelListener(OnPanelListener listener) {
		panelListener = listener;
	}

	public boolean isOpen() {
		return open;
	}

	/**
	 * Returns false when the panel is already in the asked state; then nothing moves and the
	 * listener is not called.
	 */
	public boolean setOpen(boolean open, boolean animate) {
		if (this.open == open) {
			return false;
		}
		// Set before animating, so a second call with the same value during the slide returns
		// false.
		this.open = open;
		if (animate) {
			// Offsets relative to the panel's own width, so a panel that was gone until now
			// slides its full width once it is laid out.
			Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, open ? -1f : 0f,
					Animation.RELATIVE_TO_SELF, open ? 0f : -1f, Animation.ABSOLUTE, 0,
					Animation.ABSOLUTE, 0);
			slide.setDuration(DURATION);
			slide.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Runs when the slide ends, so the listener sees the panel in its final place.
					notifyListener();
				}
			});
			startAnimation(slide);
		} else {
			notifyListener();
		}
		return true;
	}

	private void notifyListener() {
		if (panelListener == null) {
			return;
		}
		if (open) {
			panelListener.onPanelOpened();
		} else {
			panelListener.onPanelClosed(this);
		}
	}
}
