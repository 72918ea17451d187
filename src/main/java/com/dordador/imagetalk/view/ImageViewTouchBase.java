/*
 * Displays a RotatableBitmap in an ImageView driven entirely by a matrix. The matrix on the view
 * is always baseMatrix followed by suppMatrix, rebuilt by getImageViewMatrix: the base fits the
 * rotated bitmap to the current view size and is recomputed on every layout, while suppMatrix
 * carries zoom and pan and survives relayout. Subclasses change suppMatrix through postTranslate,
 * zoomTo and center, then push the product with setImageMatrix. A bitmap given before the view has
 * a width waits in onLayoutRunnable until the first layout.
 */
package com.dordador.imagetalk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view that shows a RotatableBitmap fitted to the view (the base matrix) and lets
 * subclasses zoom and pan it on top of that (the supplementary matrix).
 */
public class ImageViewTouchBase extends ImageView {
	// Fits the rotated bitmap into the view, at most 3x its own size, centred.
	protected Matrix baseMatrix = new Matrix();
	// The user's zoom and pan; getScale() reads its scale.
	protected Matrix suppMatrix = new Matrix();
	/**
	 * Reused for every product so no Matrix is allocated per frame; getImageViewMatrix returns
	 * this shared instance, so callers must not hold it across calls.
	 */
	private final Matrix displayMatrix = new Matrix();
	/**
	 * Scratch array reused by getScale to avoid an allocation per read.
	 */
	private final float[] matrixValues = new float[9];

	// null until a bitmap is set and again after clear().
	protected RotatableBitmap displayedBitmap;

	/**
	 * Bound to the thread that constructs the view, normally the UI thread, so the animation steps
	 * posted to it run there.
	 */
	private final Handler handler = new Handler();
	// A bitmap set before the first layout is applied once the view has a size.
	private Runnable onLayoutRunnable;

	public ImageViewTouchBase(Context context) {
		super(context);
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	public ImageViewTouchBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Cleared before running, because the runnable calls setImageRotateBitmapResetBase, which
		// sets it again if the width is still 0.
		Runnable r = onLayoutRunnable;
		if (r != null) {
			onLayoutRunnable = null;
			r.run();
		}
		// Refits to the new size on every layout, so a resize or rotation keeps the image fitted
		// while the user's zoom and pan stay.
		if (displayedBitmap != null && displayedBitmap.getBitmap() != null) {
			getProperBaseMatrix(displayedBitmap, baseMatrix);
			setImageMatrix(getImageViewMatrix());
		}
	}

	/**
	 * Shows the bitmap fitted to the view; resetSupp drops the current zoom and pan.
	 */
	public void setImageRotateBitmapResetBase(final RotatableBitmap bitmap, final boolean resetSupp) {
		// Before the first layout the width is 0 and the fit would scale the image to 0, so the
		// call is repeated from onLayout; a later call made before layout replaces an earlier one.
		if (getWidth() <= 0) {
			onLayoutRunnable = new Runnable() {
				@Override
				public void run() {
					setImageRotateBitmapResetBase(bitmap, resetSupp);
				}
			};
			return;
		}
		if (bitmap != null && bitmap.getBitmap() != null) {
			getProperBaseMatrix(bitmap, baseMatrix);
			setImageBitmap(bitmap.getBitmap());
		} else {
			baseMatrix.reset();
			setImageBitmap(null);
		}
		// Stored even when null, which makes center and onLayout skip their work.
		displayedBitmap = bitmap;
		if (resetSupp) {
			suppMatrix.reset();
		}
		setImageMatrix(getImageViewMatrix());
	}

	/**
	 * Drops the bitmap, so a recycled bitmap is never drawn.
	 */
	public void clear() {
		onLayoutRunnable = null;
		displayedBitmap = null;
		setImageBitmap(null);
		baseMatrix.reset();
		suppMatrix.reset();
		setImageMatrix(getImageViewMatrix());
	}

	private void getProperBaseMatrix(RotatableBitmap bitmap, Matrix matrix) {
		float viewWidth = getWidth();
		float viewHeight = getHeight();
		float w = bitmap.getDisplayWidth();
		float h = bitmap.getDisplayHeight();
		matrix.reset();
		// Takes the smaller of the two fit ratios, each capped at 3; e.g. a 200×100 bitmap in a
		// 1080×1920 view gives min(5.4, 3) and min(19.2, 3), so scale 3 and a 600×300 image.
		float scale = Math.min(Math.min(viewWidth / w, 3.0f), Math.min(viewHeight / h, 3.0f));
		// The rotation comes first, so the scale and centring work on the display size, which for
		// 90 or 270 degrees swaps the bitmap's sides.
		matrix.postConcat(bitmap.getRotateMatrix());
		matrix.postScale(scale, scale);
		// Centres the scaled image; with the numbers above, (1080 − 600) / 2 = 240 across and
		// (1920 − 300) / 2 = 810 down.
		matrix.postTranslate((viewWidth - w * scale) / 2f, (viewHeight - h * scale) / 2f);
	}

	protected Matrix getImageViewMatrix() {
		displayMatrix.set(baseMatrix);
		// postConcat applies the user's zoom and pan after the fit, so they act in view
		// coordinates.
		displayMatrix.postConcat(suppMatrix);
		return displayMatrix;
	}

	/**
	 * The zoom on top of the fitted size: 1 is fitted, 2 is twice that.
	 */
	public float getScale() {
		suppMatrix.getValues(matrixValues);
		// Reading only the x scale is enough because every change made in this class is a uniform
		// scale or a translation.
		return matrixValues[Matrix.MSCALE_X];
	}

	protected void postTranslate(float dx, float dy) {
		suppMatrix.postTranslate(dx, dy);
	}

	/**
	 * Moves the image so that, on each axis asked for, it is centred when smaller than the view
	 * and leaves no gap at an edge when larger.
	 */
	protected void center(boolean horizontal, boolean vertical) {
		if (displayedBitmap == null || displayedBitmap.getBitmap() == null) {
			return;
		}
		Bitmap bitmap = displayedBitmap.getBitmap();
		// Maps the raw bitmap bounds through the full matrix, rotation included, to get the
		// image's rectangle on screen.
		RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		getImageViewMatrix().mapRect(rect);
		float deltaX = 0, deltaY = 0;
		if (vertical) {
			int viewHeight = getHeight();
			if (rect.height() < viewHeight) {
				// e.g. view height 1000 and image height 600 with its top at 100: (1000 − 600) / 2
				// − 100 = 100, which moves the top to 200.
				deltaY = (viewHeight - rect.height()) / 2 - rect.top;
			} else if (rect.top > 0) {
				deltaY = -rect.top;
			} else if (rect.bottom < viewHeight) {
				deltaY = viewHeight - rect.bottom;
			}
		}
		if (horizontal) {
			int viewWidth = getWidth();
			if (rect.width() < viewWidth) {
				deltaX = (viewWidth - rect.width()) / 2 - rect.left;
			} else if (rect.left > 0) {
				deltaX = -rect.left;
			} else if (rect.right < viewWidth) {
				deltaX = viewWidth - rect.right;
			}
		}
		postTranslate(deltaX, deltaY);
		setImageMatrix(getImageViewMatrix());
	}

	/**
	 * Zooms to scale at once, keeping the point centerX, centerY where it is.
	 */
	public void zoomTo(float scale, float centerX, float centerY) {
		// postScale multiplies the current scale, so a ratio is needed: going from 2 to 3 gives a
		// step of 1.5.
		float deltaScale = scale / getScale();
		suppMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
		setImageMatrix(getImageViewMatrix());
		// Recentring after every step keeps the image from drifting off an edge while it zooms.
		center(true, true);
	}

	/**
	 * Zooms to scale about the view centre, stepping over durationMs.
	 */
	public void zoomTo(float scale, float durationMs) {
		zoomTo(scale, getWidth() / 2f, getHeight() / 2f, durationMs);
	}

	/**
	 * Zooms to scale about the point x, y, stepping over durationMs.
	 */
	public void zoomToPoint(float scale, float x, float y, float durationMs) {
		zoomTo(scale, x, y, durationMs);
	}

	private void zoomTo(float scale, final float centerX, final float centerY, final float durationMs) {
		final float oldScale = getScale();
		// The scale grows linearly with elapsed time; e.g. 1 to 3 over 300 ms adds 2/300 per ms.
		final float incrementPerMs = (scale - oldScale) / durationMs;
		final long startTime = System.currentTimeMillis();
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Clamped so the last step lands exactly on the target scale even when a frame
				// comes late, and that step ends the repost loop.
				float currentMs = Math.min(durationMs, System.currentTimeMillis() - startTime);
				zoomTo(oldScale + incrementPerMs * currentMs, centerX, centerY);
				if (currentMs < durationMs) {
					handler.post(this);
				}
			}
		});
	}
}
