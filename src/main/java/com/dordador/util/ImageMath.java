/*
 * Holds a small value type that pairs a Rect with a version counter and compares both fields, plus
 * an integer clamp helper.
 */
package com.dordador.util;

import android.graphics.Rect;

public final class ImageMath {

	public final static class RectState {

		public Rect bounds;
		public int version;

		public RectState(Rect bounds) {
			this.bounds = bounds;
			this.version = 1;
		}

		/**
		 * equals and hashCode are overridden together, so equal states hash alike in hash-based
		 * collections.
		 */
		@Override
		public final int hashCode() {
			return 31 * (bounds == null ? 0 : bounds.hashCode()) + version;
		}

		@Override
		public final boolean equals(Object o) {
			if (o instanceof RectState) {
				RectState state = (RectState) o;
				return (bounds == null ? state.bounds == null : bounds.equals(state.bounds))
						&& version == state.version;
			}
			return false;
		}
	}

	/**
	 * Tests end first: clamp(15, 0, 10) gives 10 and clamp(-3, 0, 10) gives 0. With start above
	 * end, clamp(5, 10, 0) gives 0.
	 */
	public static int clamp(int value, int start, int end) {
		return (value > end) ? end : (value < start) ? start : value;
	}
}
