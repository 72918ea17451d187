/*
 * Shows an image that the user pans and pinches behind a fixed square crop window, then saves the
 * windowed part as a JPEG. onLayout fits the image into displayRect, centres the square cropRect
 * in it and derives minScale. onDraw darkens everything outside cropRect. onTouchEvent pans with
 * one finger, clamped so the image keeps covering the window, and zooms with two.
 * getCropBitmapFile maps the window back to bitmap pixels through the inverted image matrix.
 * Panning and cropping use cropRect and bitmapRect from onLayout, so layout must have run first.
 */
package com.dordador.imagetalk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;

import com.dordador.util.ImageUtils;
import com.dordador.util.AppConfig;
import com.dordador.imagetalk.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CropImageView extends ImageViewTouchBase {
	/**
	 * Scale at gesture start and after release; pinch zoom multiplies it by the ratio of current
	 * to initial finger spacing.
	 */
	float startScale;
	private Drawable frameDrawable;
	private Rect cropRect;
	/**
	 * Shared by all instances; the #88 alpha makes the areas outside the crop window translucent
	 * black.
	 */
	private static final Paint maskPaint = new Paint();	
	private Rect displayRect = new Rect();
	private RectF bitmapRect = new RectF();
	/**
	 * Lower bound on the scale a gesture may leave; onLayout recomputes it as the window side over
	 * the shorter side of displayRect.
	 */
	private float minScale=0.3f;	
	static {
		maskPaint.setColor(Color.parseColor("#88000000"));
	}

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadFrameDrawable();
	}

	public CropImageView(Context context) {
		super(context);
		loadFrameDrawable();
	}

	private void loadFrameDrawable() {
		frameDrawable = this.getResources().getDrawable(
				R.drawable.camera_preview_frame);
	}

	/**
	 * Reused on every draw so onDraw allocates nothing.
	 */
	private Rect topMask = new Rect();
	private Rect leftMask = new Rect();
	private Rect rightMask = new Rect();
	private Rect bottomMask = new Rect();

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (cropRect != null) {
			int width = this.getWidth();
			int height = this.getHeight();

			int frameWidth = cropRect.width();
			int frameHeight = cropRect.height();

			int top = cropRect.top;
			int bottom = cropRect.bottom;

			int left = cropRect.left;
			int right = cropRect.right;

			// The top and bottom bands span the full width and the side bands cover only
			// cropRect's rows, so the four bands never overlap.
			topMask.set(0, 0, width, top);
			bottomMask.set(0, bottom, width, height);
			leftMask.set(0, top, left, bottom);
			rightMask.set(right, top, width, bottom);

			canvas.drawRect(topMask, maskPaint);
			canvas.drawRect(bottomMask, maskPaint);
			canvas.drawRect(leftMask, maskPaint);
			canvas.drawRect(rightMask, maskPaint);
		}
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		try {
			double imageWidth = this.getWidth();
			double imageHeight = this.getHeight();
			if (displayedBitmap != null) {
				imageWidth = displayedBitmap.getDisplayWidth();
				imageHeight = displayedBitmap.getDisplayHeight();
			}
			double scaleWidth = this.getWidth() / imageWidth;
			double scaleHeight = this.getWidth() / imageHeight;
			// Each ratio is capped at 3 and the larger one wins. Example: a 720-wide view and a
			// 1080x1440 image give 0.667 and 0.5, so scale is 0.667 and displayRect is 720x960,
			// centred.
			double scale = Math.max(Math.min(scaleWidth, 3), Math.min(
					scaleHeight, 3));
			int scaleImageWidth = (int) Math.round(imageWidth * scale);
			int scaleImageHeight = (int) Math.round(imageHeight * scale);
			int left = (this.getWidth() - scaleImageWidth) / 2;
			int top = (this.getHeight() - scaleImageHeight) / 2;
			displayRect.set(left, top, left + scaleImageWidth, top
					+ scaleImageHeight);
			// Throws when displayedBitmap is null, after displayRect is already set, so the catch
			// still lets the crop window be placed.
			bitmapRect = new RectF(0, 0, displayedBitmap.getBitmap().getWidth(), displayedBitmap.getBitmap().getHeight());
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (cropRect == null) {
			cropRect = new Rect();
		}
		if (displayRect != null) {
			int width = displayRect.width();
			int height = displayRect.height();
			int centerx = displayRect.centerX();
			int centery = displayRect.centerY();
			// Halving the side drops an odd pixel. Example: 720x960 gives a 720x720 window at the
			// centre, and then minScale is 720/720 = 1.0.
			int sizeInScreen = Math.min(width, height);
			int sizeInImage = sizeInScreen;
			cropRect.set(centerx - sizeInImage / 2, centery - sizeInImage / 2,
					centerx + sizeInImage / 2, centery + sizeInImage / 2);
		}
		if (displayedBitmap != null && displayedBitmap.getBitmap() != null) {			
			minScale = (float) Math.max(cropRect.width(), cropRect.height())
					/ (float) Math.min(displayRect.width(),
							displayRect.height());
		}
	}
	/**
	 * 0 idle, 1 one-finger pan, 2 pinch zoom.
	 */
	int touchMode = 0;
	PointF downPoint = new PointF();
	PointF lastPoint = new PointF();
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			startScale = getScale();
			downPoint.set(event.getX(), event.getY());
			lastPoint.set(event.getX(), event.getY());		
			touchMode = 1;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			// A pinch never goes below minScale, but a release still snaps back any smaller scale.
			if (getScale() < minScale) {				
				zoomTo(minScale, 200);
			}
			touchMode = 0;
			startScale = getScale();
			break;
		case MotionEvent.ACTION_MOVE:
			if (touchMode == 1) {
				// The image bounds in view coordinates: the full bitmap mapped through the current
				// image matrix.
				RectF r = new RectF();
				Matrix currentMatrix = this.getImageMatrix();
				currentMatrix.mapRect(r, bitmapRect);
				Rect viewRect = new Rect();
				r.round(viewRect);
				float deltaX = event.getX() - lastPoint.x;
				float deltaY = event.getY() - lastPoint.y;
				// Each clamp shortens the step so no image edge enters the crop window. Example:
				// image left 80, crop left 90, drag +20 becomes +10.
				if(viewRect.left + deltaX > cropRect.left)deltaX=cropRect.left-viewRect.left;
				if(viewRect.right + deltaX < cropRect.right)deltaX=cropRect.right-viewRect.right;
				if(viewRect.top + deltaY > cropRect.top)deltaY=cropRect.top-viewRect.top;
				if(viewRect.bottom + deltaY < cropRect.bottom)deltaY=cropRect.bottom-viewRect.bottom;				
				super.postTranslate(deltaX,deltaY);
				this.setImageMatrix(this.getImageViewMatrix());
				// This advances by the applied delta, not to the finger. A blocked drag therefore
				// stays pending, and when the finger reverses the image holds still until the
				// finger passes where clamping began.
				lastPoint.set(lastPoint.x + deltaX, lastPoint.y + deltaY);
			} else if (touchMode == 2) {
				float newDist = spacing(event);
				if (newDist > 10f) {
					// The scale follows finger spacing relative to the gesture start and is
					// centred on the midpoint fixed at POINTER_DOWN.
					float newScale = startScale * newDist / startDistance;
					if(newScale>minScale){
						zoomTo(newScale, midPoint.x, midPoint.y);
					}
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			startDistance = spacing(event);
			if (startDistance > 10f) { // 如果连续两点距离大于10，则判定为多点模式
				midPoint.set((event.getX(0) + event.getX(1)) / 2,
						(event.getY(0) + event.getY(1)) / 2);
				touchMode = 2;
			}
			break;
		}
		return true;
	}
	PointF midPoint = new PointF();
	float startDistance = 1f;	
	/**
	 * Returns the distance between pointers 0 and 1, so at least two pointers must be down.
	 */
	private static float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}
	

	/**
	 * Returns the saved file's absolute path, or null if the file can't be opened or memory runs
	 * out. Other exceptions propagate.
	 */
	public String getCropBitmapFile() {
		try {
			Matrix currentMatrix = this.getImageViewMatrix();
			RectF srcRect = new RectF(cropRect);			
			RectF destRect = new RectF();
			currentMatrix.mapRect(destRect, this.bitmapRect);
			// Clipping to the image bounds keeps the source rectangle inside the bitmap when the
			// window overhangs the image.
			srcRect.intersect(destRect);
			
			Matrix inverseMatrix = new Matrix();
			currentMatrix.invert(inverseMatrix);
						
			// The inverted matrix turns the view-space window into bitmap pixels for drawBitmap's
			// source rectangle.
			inverseMatrix.mapRect(destRect, srcRect);
			Rect src=new Rect();
			destRect.round(src);

			Bitmap bitmap = null;
			// The output is always 640x640; the alpha check only picks the pixel format.
			if (displayedBitmap.getBitmap().hasAlpha()) {
				bitmap = Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888);
			} else {
				bitmap = Bitmap.createBitmap(640, 640, Bitmap.Config.RGB_565);
			}
			Canvas canvas = new Canvas(bitmap);
			Rect dest = new Rect(0, 0, 640, 640);
			int degrees = displayedBitmap.getRotation();
			canvas.save();
			// Applies the displayed bitmap's rotation about the centre of the square output.
			canvas.rotate(degrees, dest.width() / 2, dest.height() / 2);		
			canvas.drawBitmap(displayedBitmap.getBitmap(), src, dest, new Paint(
					Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
			canvas.restore();
			File path = new File(AppConfig.huashuoDirectory);
			if (!path.exists()) {
				path.mkdirs();
			}
			String filename = ImageUtils.generateUniquePhotoName(this
					.getContext())
					+ ".jpg";
			File fileTemp = new File(path, filename);
			if (fileTemp.exists()) {
				fileTemp.delete();
			}
			// The stream is closed in finally even if compress fails.
			FileOutputStream fileStream = new FileOutputStream(fileTemp);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fileStream);
			} finally {
				try {
					fileStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Frees the output pixels once they are written; the source bitmap is left alone.
			bitmap.recycle();
			return fileTemp.getAbsolutePath();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return null;
	}
}
