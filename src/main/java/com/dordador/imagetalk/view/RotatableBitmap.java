/*
 * Pairs a bitmap with a rotation in degrees and supplies the size and matrix needed to draw it
 * rotated; ImageViewTouchBase uses them to fit it to the view. Only odd multiples of 90 swap the
 * width and height it reports.
 */
package com.dordador.imagetalk.view;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * A bitmap with a rotation in degrees; the display size is the size after rotation.
 */
public class RotatableBitmap {
	private Bitmap bitmap;
	private int rotation;

	public RotatableBitmap(Bitmap bitmap, int rotation) {
		this.bitmap = bitmap;
		this.rotation = rotation;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public int getRotation() {
		return rotation;
	}

	private boolean isOrientationChanged() {
		// e.g. 90 gives 1, which is odd, so width and height swap; 180 gives 2, which is even; −90
		// gives −1, whose remainder −1 is still non-zero.
		return (rotation / 90) % 2 != 0;
	}

	public int getDisplayWidth() {
		return isOrientationChanged() ? bitmap.getHeight() : bitmap.getWidth();
	}

	public int getDisplayHeight() {
		return isOrientationChanged() ? bitmap.getWidth() : bitmap.getHeight();
	}

	/**
	 * Rotates the bitmap about its centre and moves it back so the rotated image starts at 0,0.
	 */
	public Matrix getRotateMatrix() {
		Matrix matrix = new Matrix();
		if (rotation != 0) {
			int cx = bitmap.getWidth() / 2;
			int cy = bitmap.getHeight() / 2;
			matrix.preTranslate(-cx, -cy);
			matrix.postRotate(rotation);
			// After rotating about the centre, the image straddles 0,0; moving it by half the
			// display size puts its corner at 0,0, e.g. a 400×200 bitmap at 90 degrees moves by
			// 100,200.
			matrix.postTranslate(getDisplayWidth() / 2, getDisplayHeight() / 2);
		}
		return matrix;
	}
}
