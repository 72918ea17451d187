/*
 * A view that paints a user picture clipped to a circle over a background drawable, falling back
 * to a default bitmap. setPicItem stores the item and both loaders and starts a bitmap load, a
 * download or both. The callbacks implemented here then set or clear loadFailed and request the
 * bitmap, and onDraw draws whatever the ImageLoader holds in memory for this view's key. The
 * circle comes from drawing a filled circle into an offscreen layer and then the bitmap with
 * SRC_IN, so only pixels inside the circle remain. A failure triggers one retried download, gated
 * on battery state.
 */
package com.dordador.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.dordador.util.AppConfig;
import com.dordador.util.BatteryGate;
import com.dordador.util.ImageLoader;
import com.dordador.util.ImageUtils;
import com.dordador.util.PicLoader;
import com.dordador.imagetalk.R;
import com.dordador.imagetalk.model.Pictured;
import com.dordador.imagetalk.model.SimpleIdentity;

public class CircleAvatarView extends View implements PicLoader.PicDownloadListener, ImageLoader.BitmapLoadListener, Runnable {

	/**
	 * Shared by every instance, as is paint below, so each draw sets the Xfermode and resets it to
	 * null afterwards.
	 */
	private static final PorterDuffXfermode srcInXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);

	private Pictured picItem;

	private ImageLoader imageLoader = null;

	private PicLoader picDownloader = null;

	private Rect bitmapRect = new Rect();

	private Rect avatarBounds = new Rect();

	private Rect circleBounds = new Rect();

	private boolean loadFailed = false;

	private static final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

	private RectF circleRectF = new RectF();

	private Drawable backgroundDrawable;

	private int padding;

	private int circleRadius = 12;

	/**
	 * Only ever incremented and never reset, so at most one retry download happens over the life
	 * of this view, across all items it shows.
	 */
	private int retryCount = 0;

	private static final TextPaint debugPaint;

	/**
	 * Set from download start until its success or failure callback; only used for the
	 * verbose-logging debug dot.
	 */
	private boolean loading = false;

	private Bitmap defaultAvatar;

	static {
		paint.setAntiAlias(true);
		debugPaint = new TextPaint();
		debugPaint.setAntiAlias(true);
		debugPaint.setColor(Color.parseColor("#66c3ea"));
		debugPaint.setTextSize(16f);
	}

	public CircleAvatarView(Context context) {
		super(context);
		init();
	}

	public CircleAvatarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CircleAvatarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		padding = getResources().getDimensionPixelSize(R.dimen.circle_avatar_padding);
		// The radius matches circleBounds when the view is circle_avatar_size square with no
		// padding of its own; e.g. size 48 and padding 4 give radius 22, and circleBounds, inset
		// padding/2 on each side, is 44 wide.
		circleRadius = (getResources().getDimensionPixelSize(R.dimen.circle_avatar_size) - padding) / 2;
		backgroundDrawable = getContext().getResources().getDrawable(R.drawable.circle_avatar_backgrond);
		defaultAvatar = ((BitmapDrawable)getContext().getResources().getDrawable(R.drawable.default_circle_avatar)).getBitmap();
	}

	/**
	 * Replaces the avatar drawn while no picture is loaded; the drawable must be a bitmap.
	 */
	public void setDefaultDrawable(Drawable drawable) {
		// A drawable that is not a BitmapDrawable throws ClassCastException here.
		defaultAvatar = ((BitmapDrawable) drawable).getBitmap();
		invalidate();
	}

	/**
	 * Clears loadFailed for the new item but leaves retryCount as it is. SimpleIdentity items go
	 * straight to the loader by path. Other items first take their path from the avatar cache when
	 * it is empty, then call downloadPic if no file exists there, or load the existing file and
	 * also call downloadPic.
	 */
	public void setPicItem(PicLoader pictureDownloader, ImageLoader imageLoader, Pictured item) {
		picItem = item;
		loadFailed = false;
		this.picDownloader = pictureDownloader;
		this.imageLoader = imageLoader;
		if (picItem != null) {
			if (picItem instanceof SimpleIdentity) {
				this.imageLoader.loadBitmap(picItem.getDisplayId(), picItem.getFullPath(), this, this, this);
			} else {
				if (TextUtils.isEmpty(picItem.getFullPath())) {
					ImageUtils.fillFullPathFromAvatarCache(getContext().getContentResolver(), picItem);
				}
				if (!ImageUtils.fileExists(picItem.getFullPath())) {
					picDownloader.downloadPic(picItem, this);
				} else if (!TextUtils.isEmpty(picItem.getFullPath()) && ImageUtils.fileExists(picItem.getFullPath())) {
					this.imageLoader.loadBitmap(picItem.getDisplayId(), picItem.getFullPath(), this, this, this);
					picDownloader.downloadPic(picItem, this);
				}
			}
		}
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// avatarBounds is the view less its padding; circleBounds is that area inset by half of
		// padding on every side.
		avatarBounds.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
		circleBounds.set(avatarBounds.left + padding / 2, avatarBounds.top + padding / 2, avatarBounds.right - padding / 2,
				avatarBounds.bottom - padding / 2);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isInEditMode()) {
			drawDefaultAvatar(canvas);
		} else {
			try {
				// If a draw comes before onLayout, the bounds are rebuilt here, and circleBounds
				// likewise before each circle is drawn.
				if (avatarBounds.isEmpty()) {
					avatarBounds.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight()
							- getPaddingBottom());
				}
				if (!loadFailed) {
					if (canLoadPicItem()) {
						String memKey = ImageUtils.appendViewSuffix(picItem.getDisplayId(), this);
						Bitmap tmp = imageLoader.getCachedBitmap(memKey);
						if (tmp != null && !tmp.isRecycled()) {
							if (circleBounds.isEmpty()) {
								circleBounds.set(avatarBounds.left + padding / 2, avatarBounds.top + padding / 2,
										avatarBounds.right - padding / 2, avatarBounds.bottom - padding / 2);
							}
							backgroundDrawable.setBounds(avatarBounds);
							backgroundDrawable.draw(canvas);

							int bmpw = tmp.getWidth();
							int bmph = tmp.getHeight();

							bitmapRect.set(0, 0, bmpw, bmph);
							paint.setColor(0xff424242);
							circleRectF.set(circleBounds);
							// The layer is limited to the circle's rectangle; the circle drawn
							// into it is the coverage that SRC_IN keeps from the bitmap, and
							// restoreToCount composites the result onto the canvas.
							int sc = canvas.saveLayer(circleRectF, null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
									| Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
									| Canvas.CLIP_TO_LAYER_SAVE_FLAG);

							canvas.drawCircle(circleRectF.centerX(), circleRectF.centerY(), circleRadius, paint);
							paint.setXfermode(srcInXfermode);
							canvas.drawBitmap(tmp, bitmapRect, circleBounds, paint);

							paint.setXfermode(null);
							canvas.restoreToCount(sc);
						} else {
							drawDefaultAvatar(canvas);
                            // With no cached bitmap yet, the default is shown and a load is
                            // requested again whenever the file exists, so every such draw issues
                            // a new request.
                            if (!TextUtils.isEmpty(picItem.getFullPath()) && ImageUtils.fileExists(picItem.getFullPath())) {
                                imageLoader.loadBitmap(picItem.getDisplayId(), picItem.getFullPath(), this, this,this);
                            }
						}
					} else {
						drawDefaultAvatar(canvas);
					}
				} else {
					drawDefaultAvatar(canvas);
				}
				if (AppConfig.verboseLogging) {
					// debug loading
					if (canLoadPicItem()) {
						if (loading) {
							canvas.drawCircle(20.0f, 20.0f, 10.0f, debugPaint);
						}
					}
				}
			} catch (Exception e) {
				// Any exception while drawing is printed, and the frame stays as far as it was
				// drawn.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Draws nothing until setPicItem has supplied a downloader, which includes edit mode. The
	 * default bitmap is scaled into all of avatarBounds and clipped by a circle of circleRadius at
	 * its centre.
	 */
	protected void drawDefaultAvatar(Canvas canvas) {
		if (picDownloader != null) {
			if (circleBounds.isEmpty()) {
				circleBounds.set(avatarBounds.left + padding / 2, avatarBounds.top + padding / 2, avatarBounds.right - padding / 2,
						avatarBounds.bottom - padding / 2);
			}
			backgroundDrawable.setBounds(avatarBounds);
			backgroundDrawable.draw(canvas);

			Bitmap tmp = defaultAvatar;
			if (tmp == null || tmp.isRecycled() == true) {
				return;
			}
			int bmph = tmp.getHeight();
			int bmpw = tmp.getWidth();
			bitmapRect.set(0, 0, bmpw, bmph);
			paint.setColor(0xff424242);
			circleRectF.set(avatarBounds);
			int sc = canvas.saveLayer(circleRectF, null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
					| Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);

			canvas.drawCircle(circleRectF.centerX(), circleRectF.centerY(), circleRadius, paint);
			paint.setXfermode(srcInXfermode);
			canvas.drawBitmap(tmp, bitmapRect, avatarBounds, paint);
			paint.setXfermode(null);
			canvas.restoreToCount(sc);
		}
	}

	private boolean canLoadPicItem() {
		return this.picItem != null && this.picDownloader != null && this.imageLoader != null;
	}

	/**
	 * Marks the item failed so onDraw shows the default, then retries the download once if the
	 * battery allows; a later success clears loadFailed again.
	 */
	@Override
	public void onPicDownloadFailed(Pictured picture) {
		loading = false;
		loadFailed = true;

		if (picItem != null) {
			if (retryCount <= 0 && BatteryGate.isBatteryOkForSync(getContext())) {
				retryCount++;
				picDownloader.downloadPic(picItem, this);
			}
		}
	}

	public Pictured getPicItem() {
		return picItem;
	}

	/**
	 * Uses the same single-retry rule as a failed download, but leaves loading unchanged.
	 */
	@Override
	public void onLoadFailed() {
		loadFailed = true;

		if (picItem != null) {
			if (retryCount <= 0 && BatteryGate.isBatteryOkForSync(getContext())) {
				retryCount++;
				picDownloader.downloadPic(picItem, this);
			}
		}
	}

	/**
	 * Reloads the current picItem from its path, not the picture passed in.
	 */
	@Override
	public void onPicDownloadSucceed(Pictured picture) {
		loading = false;
		loadFailed = false;
		if (picItem != null) {
			imageLoader.loadBitmap(picItem.getDisplayId(), picItem.getFullPath(), this, this, this);
		}
	}

	/**
	 * Only invalidates; the view passes itself to loadBitmap as all three of its callback
	 * arguments.
	 */
	@Override
	public void run() {
		invalidate();
	}

	@Override
	public void onPicDownloadStart(Pictured picture) {
		loading = true;
		postInvalidate();
	}
}
