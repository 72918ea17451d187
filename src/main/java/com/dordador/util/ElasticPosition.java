/*
 * Abstract state for an elastic, bounce-back animation along one axis. The caller calls start to
 * set position and target, then calls update with each frame's time. update caps the elapsed time
 * and passes it to the subclass's onStep, which moves position and target. getOverscroll tells
 * onStep how far position lies past the bounds, and isSettled tells the caller when to stop. The
 * bounds cover the whole float range until resetMaxBound or setMinBound narrows them.
 */
package com.dordador.util;

/**
 * 弹性回弹动画助手
 */
public abstract class ElasticPosition {

	// Current animation position.
	protected float position;

	// The target to reach, may be out of bounds.
	protected float target;
	
	/**
	 * Set by start to the initial target, next to target, for subclasses to read.
	 */
	protected float origin;

	// Upper and lower limits.
	protected float maxBound = Float.MAX_VALUE;
	protected float minBound = -Float.MAX_VALUE;

	/**
	 * Time of the last start or update, in the same units as the time arguments; update measures
	 * each frame's delta from it.
	 */
	protected long lastTime = 0;

	/**
	 * Start the animation
	 * 
	 * @param initialPosition
	 *            The current real position of the animation.
	 * @param initialTarget
	 *            Used as both the origin and the target.
	 */
	public final void start(float initialPosition, float initialTarget,
			long time) {
		this.origin = initialTarget;
		this.target = initialTarget;
		this.position = initialPosition;
		this.lastTime = time;
	}

	public final float getPosition() {
		return position;
	}

	/**
	 * Target might be outside of range (beyond edges).
	 */
	public final float getTarget() {
		return target;
	}

	/**
	 * Check if animation has come to its end.
	 * 
	 * @return true if the target is near 0 and the position is within bounds
	 */
	public final boolean isSettled() {
		// Forget target if within 0.5f.
		boolean targetSettled = Math.abs(target) < 0.5f;
		boolean positionSettled;
		// Forgive 0.4f.
		if (minBound < 0) {
			// With a negative lower bound, the position only has to lie within the bounds widened
			// by 0.4. For example, with maxBound 0 and minBound -100, position 0.3 passes and 0.5
			// does not.
			positionSettled = position - 0.4f < maxBound
					&& position + 0.4f > minBound;
		} else {
			// Special case for bounces: the position must be back near 0.
			positionSettled = Math.abs(position) - 0.4f < 0;
		}
		return targetSettled && positionSettled;
	}

	/**
	 * Reset the upper bound to 0.
	 */
	public final void resetMaxBound() {
		maxBound = 0f;
	}

	public final void setMinBound(float minValue) {
		minBound = minValue;
	}

	public final void update(long time) {
		// The delta is capped at 50, so after a stall of 300 the animation advances by only 50. A
		// time earlier than lastTime gives a negative delta, which is passed on uncapped.
		int delta = (int) (time - this.lastTime);
		delta = delta <= 50 ? delta : 50;
		onStep(delta);
		// lastTime is stored after onStep, so onStep still sees the previous timestamp.
		this.lastTime = time;
	}

	/**
	 * @return over scroll distance from the point outside maxBound and minBound
	 */
	protected final float getOverscroll() {
		float xHat = 0f;
		if (position > maxBound) {
			// The result is negative past maxBound and positive below minBound, so it points back
			// toward the bound. For example, maxBound 0 and position 12 give -12.
			xHat = maxBound - position;
		} else if (position < minBound) {
			if (minBound < 0) {
				xHat = minBound - position;
			} else {
				// Special case for the bounce-back
				xHat = -position;
			}
		}
		return xHat;
	}

	protected abstract void onStep(int delta);

}
