/*
 * Builds one endless linear rotation in the constructor and starts or clears it on request.
 */
package com.dordador.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

/**
 * Image that spins about its centre while something loads.
 */
public class RotateImageView extends ImageView {
	private final Animation rotateAnimation;

	public RotateImageView(Context context) {
		this(context, null);
	}

	public RotateImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// One turn a second, repeated until stopped.
		rotateAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setDuration(1000);
		// Linear, so the spin keeps an even speed with no easing at each turn's ends.
		rotateAnimation.setInterpolator(new LinearInterpolator());
		rotateAnimation.setRepeatCount(Animation.INFINITE);
	}

	public void startRotateAnimation() {
		// Calling this again restarts the turn from 0 degrees.
		startAnimation(rotateAnimation);
	}

	public void stopRotateAnimation() {
		// The image returns to its unrotated position, since no fill-after is set.
		clearAnimation();
	}
}
