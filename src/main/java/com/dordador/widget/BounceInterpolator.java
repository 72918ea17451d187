/*
 * Shapes progress as a bounce: rising to 1, dipping to 0.9, back to 1, dipping to 0.95, then
 * settling at 1.
 */
package com.dordador.widget;

import android.view.animation.Interpolator;

/**
 * 回弹
 */
public final class BounceInterpolator implements Interpolator {

	@Override
	public final float getInterpolation(float interpolatedTime) {
		// The scaling makes input 1 end the last parabola at about 1.
		interpolatedTime = 1.0398f * interpolatedTime;

		// 回弹公式计算运动轨迹
		float y = 0;
		if (interpolatedTime < 0.5f) {
			y = 4 * interpolatedTime * interpolatedTime;
		} else if (interpolatedTime < 0.81623f) {
			y = 4 * (interpolatedTime - 0.65811f) * (interpolatedTime - 0.65811f) + 0.9f;
		} else {
			y = 4 * (interpolatedTime - 0.928f) * (interpolatedTime - 0.928f) + 0.95f;
		}
		return y;
	}
}
