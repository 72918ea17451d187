/*
 * Draws one picture item into a custom View. It takes the bitmap from a shared ImageLoader cache,
 * keyed by display id plus a size suffix derived from this view. While that bitmap is missing, it
 * falls back to smaller cached bitmaps of a related source item. setPicItem chooses the item and
 * starts either a PicLoader download or an ImageLoader decode; the loader callbacks then update
 * loadFailed and retryCount and post a redraw, and onDraw requests the decode or download again on
 * every cache miss. While a download is pending, four squares animate over the fallback picture;
 * after failure, a retry icon whose touch area restarts the download is drawn instead.
 */
package com.dordador.imagetalk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import com.dordador.util.AppConfig;
import com.dordador.util.BatteryGate;
import com.dordador.util.ImageLoader;
import com.dordador.util.ImageSize;
import com.dordador.util.ImageUtils;
import com.dordador.util.PicLoader;
import com.dordador.imagetalk.R;
import com.dordador.imagetalk.model.Feed;
import com.dordador.imagetalk.model.Photo2;
import com.dordador.imagetalk.model.Photo3;
import com.dordador.imagetalk.model.Pictured;

public class PhotoView extends View implements PicLoader.PicDownloadListener,
		ImageLoader.BitmapLoadListener, Runnable {

	/**
	 * Size of one indicator square, the gap between squares, and the inset from the bottom-right
	 * corner, all in pixels after density scaling in initView.
	 */
	private int ringWidth;
	private int ringSpacing;
	private int ringMargin;

	/**
	 * Item currently shown; its display id keys both the cache lookups and the download.
	 */
	private Pictured picItem = null;
	/**
	 * Related item (small image, thumbnail or author image, depending on the subtype) whose cached
	 * bitmaps drawPicture tries first; it is assigned only when the full bitmap is not cached.
	 */
	private Pictured sourcePicItem = null;

	private ImageLoader picLoader = null;
	private PicLoader picDownloader = null;

	private Rect bitmapSrcRect = new Rect();
	private Rect viewRect = new Rect();

	/**
	 * Shared by every instance; bitmap filtering smooths the scaling from the bitmap size to
	 * viewRect.
	 */
	private static final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG
			| Paint.DITHER_FLAG);
	private static final int placeholderColor = Color.parseColor("#e5e5e5");

	private static final TextPaint textPaint;

	private static final int colorRed;
	private static final int colorYellow;
	private static final int colorBlue;
	private static final int colorAmber;
	/**
	 * Shared paint whose color is set just before each square is drawn, so the order of setColor
	 * and drawRect calls decides each square's color.
	 */
	private static final Paint shapePaint;
	private static final int colorGray;

	/**
	 * True once the automatic retry is used up or the download is cancelled; it switches
	 * drawPicture from the indicator to the retry icon, and it makes setPicItem reload even when
	 * the display id is unchanged.
	 */
	private boolean loadFailed = false;
	/**
	 * Automatic retries taken for the current item; the failure callbacks retry only while it is
	 * zero, so each item gets at most one automatic retry until setPicItem or a retry tap resets
	 * it.
	 */
	private int retryCount = 0;

	/**
	 * Whether the item's file existed when setPicItem ran; false means a download was started,
	 * which is the only case in which the indicator is shown.
	 */
	private boolean loadable = false;

	private Drawable retryDrawable;
	/**
	 * Hit area for the retry icon; it stays null until the retry icon is first drawn, so touches
	 * are ignored before then.
	 */
	private Rect retryTouchRect;
	private int retryTouchSize;

	static {
		paint.setAntiAlias(true);
		paint.setDither(true);

		textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(Color.parseColor("#66c3ea"));
		textPaint.setTextSize(16);

		shapePaint = new Paint();

		colorRed = Color.parseColor("#EE2935");
		colorYellow = Color.parseColor("#FCBD38");
		colorBlue = Color.parseColor("#0185C8");
		colorAmber = Color.parseColor("#FCBD38");
		colorGray = Color.parseColor("#EBEDEE");
	}

	public PhotoView(Context context) {
		super(context);
		initView();
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public PhotoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	/**
	 * Converts dp sizes to pixels: at density 2.0 the squares are 10 px wide, 4 px apart and 20 px
	 * from the edge, and the retry hit square is 80 px.
	 */
	private void initView() {
		// Clears the View flag that would skip onDraw, so this view's own drawing runs.
		setWillNotDraw(false);
		setWillNotCacheDrawing(false);

		WindowManager wm = (WindowManager) (getContext()
				.getSystemService(Context.WINDOW_SERVICE));
		DisplayMetrics outMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(outMetrics);
		float density = outMetrics.density;
		ringWidth = (int) (5 * density);
		ringSpacing = (int) (2 * density);

		ringMargin = (int) (10 * density);

		retryDrawable = getResources().getDrawable(R.drawable.redownload);

		retryTouchSize = (int) (40 * density);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The drawing area is the view bounds minus padding; the bitmap is stretched to fill it.
		viewRect.set(getPaddingLeft(), getPaddingTop(), getWidth()
				- getPaddingRight(), getHeight() - getPaddingBottom());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setPicItem(PicLoader aDownloader, ImageLoader aLoader,
			Pictured aItem) {

		// The same non-empty display id with no failure means the content is unchanged, so only a
		// redraw is requested. A failed item with the same id goes through the full reload, with
		// its retries reset.
		if (!loadFailed
				&& picItem != null
				&& aItem != null
				&& !TextUtils.isEmpty(picItem.getDisplayId())
				&& picItem.getDisplayId().equals(aItem.getDisplayId())) {
			invalidate();
		} else {
			picItem = aItem;
			loadFailed = false;
			retryCount = 0;

			viewRect.set(getPaddingLeft(), getPaddingTop(), getWidth()
					- getPaddingRight(), getHeight() - getPaddingBottom());

			picDownloader = aDownloader;
			picLoader = aLoader;
			if (picItem != null) {
				// The key combines the display id with a suffix derived from this view, so a
				// bitmap is looked up for this view's own size.
				String sizeKey = ImageUtils.appendViewSuffix(
						picItem.getDisplayId(), this);
				Bitmap bitmap = picLoader.getCachedBitmap(sizeKey);
				// The sized bitmap is already cached: no fallback or load is needed, and returning
				// early skips the invalidate at the end.
				if (bitmap != null && !bitmap.isRecycled()) {
					invalidate();
					return;
				} else {
					// The fallback source depends on the item's subtype; any other subtype leaves
					// sourcePicItem unchanged.
					if (picItem instanceof Photo3) {
						sourcePicItem = ((Photo3) picItem).smallImage();
					} else if (picItem instanceof Photo2) {
						sourcePicItem = ((Photo2) picItem).getThumbnail();
					} else if (picItem instanceof Feed) {
						sourcePicItem = ((Feed) picItem).getImageAuthor();
					}
				}

				// An empty path is filled from the content resolver's picture cache before the
				// file check.
				if (TextUtils.isEmpty(picItem.getFullPath())) {
					ImageUtils.fillFullPathFromPicCache(getContext()
							.getContentResolver(), picItem);
				}

				// A missing file starts a download, and onPicDownloadSucceed decodes it later. An
				// existing file is decoded at once, with this view passed as both listener and
				// Runnable.
				loadable = ImageUtils.fileExists(picItem.getFullPath());
				if (!loadable) {
					loadFailed = false;
					picDownloader.downloadPic(picItem, this);
				} else if (!TextUtils.isEmpty(picItem.getFullPath())
						&& ImageUtils.fileExists(picItem.getFullPath())) {
					picLoader.loadBitmap(picItem.getDisplayId(),
							picItem.getFullPath(), this, this, this);
				}
			}
			invalidate();
		}
	}

	public Pictured getPicItem() {
		return picItem;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		try {
			viewRect.set(getPaddingLeft(), getPaddingTop(), getWidth()
					- getPaddingRight(), getHeight() - getPaddingBottom());

			// Nothing is drawn until setPicItem has supplied the item and both loaders.
			if (canLoad()) {
				String sizeKey = ImageUtils.appendViewSuffix(
						picItem.getDisplayId(), this);
				Bitmap bitmap = picLoader.getCachedBitmap(sizeKey);
				// On a cache miss, a fallback picture or the plain placeholder is drawn and the
				// bitmap is requested again. This request repeats on every frame that misses,
				// including each 40 ms indicator frame.
				if (bitmap == null || bitmap.isRecycled()) {
					if (!drawPicture(canvas)) {
						canvas.drawColor(placeholderColor);
					}
					if (!TextUtils.isEmpty(picItem.getFullPath())
							&& ImageUtils.fileExists(picItem.getFullPath())) {
						picLoader.loadBitmap(picItem.getDisplayId(),
								picItem.getFullPath(), this, this, this);
					} else {
						picDownloader.downloadPic(picItem, this);
					}
				} else {
					// Once the full bitmap shows, the indicator animation is dropped, so a later
					// miss starts it again from the first square.
					resetFadeAnimation();
					bitmapSrcRect.set(0, 0, bitmap.getWidth(), bitmap
							.getHeight());
					// Stretched to fill viewRect without keeping the aspect ratio.
					canvas.drawBitmap(bitmap, bitmapSrcRect, viewRect, paint);
				}
				// draw download status
				if (AppConfig.verboseLogging) {
					// Verbose mode only: a dot marks the time between the download start and
					// finish callbacks.
					if (downloading) {
						canvas.drawCircle(20, 20, 10, textPaint);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Interpolator, transformation and animation are created together when the indicator starts;
	 * resetFadeAnimation clears the last two together.
	 */
	private LinearInterpolator interpolator;

	private Transformation transformation;

	private Animation fadeAnimation;

	/**
	 * Draws the best cached fallback bitmap and, on top of it, either the progress indicator or
	 * the retry icon. It returns true only when a fallback bitmap was drawn, so onDraw paints the
	 * placeholder otherwise. Without a sourcePicItem, nothing is drawn here.
	 */
	private boolean drawPicture(Canvas canvas) {
		boolean bRet = false;
		try {
			if (picItem != null && sourcePicItem != null) {
				// Candidate keys depend on the thumb width: up to 160 it tries 80 and 160; up to
				// 320 it adds 320; up to 640 it adds the view's own size string; wider views try
				// only 40 and 80. For example, width 300 tries 80x80, then 160x160, then 320x320.
				ImageSize viewSize = ImageUtils.getThumbSize(this);
				String lastKey = viewSize.toString();
				String[] keys;
				if (viewSize.width <= 160) {
					keys = new String[] { "80x80", "160x160" };
				} else if (viewSize.width <= 320) {
					keys = new String[] { "80x80", "160x160", "320x320" };
				} else if (viewSize.width <= 640) {
					keys = new String[] { "80x80", "160x160", "320x320",
							lastKey };
				} else {
					keys = new String[] { "40x40", "80x80" };
				}
				Bitmap bitmap = null;
				// Keys are the display id, an underscore and a size. The source item is searched
				// before the item itself, and the first cached hit wins.
				if (sourcePicItem != null
						&& !TextUtils.isEmpty(sourcePicItem.getDisplayId())) {
					for (int i = 0; i < keys.length; i++) {
						String sizeKey = sourcePicItem.getDisplayId() + "_"
								+ keys[i];
						bitmap = picLoader.getCachedBitmap(sizeKey);
						// A hit ends the search even if that bitmap is recycled; the check below
						// then draws nothing.
						if (bitmap != null) {
							break;
						}
					}
				}

				if (bitmap == null && picItem != null
						&& !TextUtils.isEmpty(picItem.getDisplayId())) {
					for (int i = 0; i < keys.length; i++) {
						String sizeKey = picItem.getDisplayId() + "_" + keys[i];
						bitmap = picLoader.getCachedBitmap(sizeKey);
						if (bitmap != null) {
							break;
						}
					}
				}

				if (bitmap != null && !bitmap.isRecycled()) {
					bitmapSrcRect.set(0, 0, bitmap.getWidth(), bitmap
							.getHeight());
					canvas.drawBitmap(bitmap, bitmapSrcRect, viewRect, paint);

					// The indicator is drawn only while a download is pending and nothing has
					// failed. A failed item shows the retry icon instead. A loadable item that has
					// not failed shows the fallback alone.
					if (!loadFailed) {
						if (!loadable) {
							if (getVisibility() == VISIBLE) {
								if (interpolator == null) {
									interpolator = new LinearInterpolator();
								}

								// Built once and kept until resetFadeAnimation, so the indicator
								// phase continues across frames. START_ON_FIRST_FRAME makes the
								// first getTransformation call the start time.
								if (transformation == null
										&& fadeAnimation == null) {
									transformation = new Transformation();
									fadeAnimation = new AlphaAnimation(0.0f,
											1.0f);
									fadeAnimation
											.setRepeatMode(Animation.INFINITE);
									fadeAnimation
											.setRepeatCount(Animation.INFINITE);
									fadeAnimation.setDuration(1000);
									fadeAnimation.setInterpolator(interpolator);
									fadeAnimation.setStartTime(Animation.START_ON_FIRST_FRAME);
									postInvalidate();
								}
							}

							long time = getDrawingTime();

							if (fadeAnimation != null) {
								fadeAnimation.getTransformation(time,
										transformation);
								// Alpha rises from 0 to 1 over each 1000 ms cycle, so degree spans
								// 0 to 360, and degree/90 picks the lit square. For example, alpha
								// 0.3 gives 108, quadrant 1, the top-right square; alpha 1.0 gives
								// 360, quadrant 4, which is handled like 0.
								int degree = (int) (360 * transformation
										.getAlpha());

								int left = viewRect.left;
								int top = viewRect.top;
								int right = left + viewRect.width();
								int bottom = top + viewRect.height();

								// The four squares form a 2x2 grid in the bottom-right corner.
								// They are computed once and are not recomputed after a resize.
								// Example with a 200x200 view, width 10, gap 4 and margin 20: the
								// top-left square spans 156 to 166 on both axes, and the
								// bottom-right square spans 170 to 180.
								if (ringRectTopLeft == null) {
									int toplefttopleft = right - ringMargin
											- ringWidth * 2 - ringSpacing;
									int toplefttopright = toplefttopleft
											+ ringWidth;
									int toplefttop = bottom - ringMargin
											- ringWidth * 2 - ringSpacing;
									int toplefttbottom = toplefttop + ringWidth;
									ringRectTopLeft = new Rect(toplefttopleft,
											toplefttop, toplefttopright,
											toplefttbottom);
								}

								if (ringRectTopRight == null) {
									int topRighttopleft = right - ringMargin
											- ringWidth;
									int topRighttopright = topRighttopleft
											+ ringWidth;
									int topRighttop = bottom - ringMargin
											- ringWidth * 2 - ringSpacing;
									int topRighttbottom = topRighttop
											+ ringWidth;

									ringRectTopRight = new Rect(topRighttopleft,
											topRighttop, topRighttopright,
											topRighttbottom);
								}

								if (ringRectBottomRight == null) {
									int botRighttopleft = right - ringMargin
											- ringWidth;
									int botRighttopright = botRighttopleft
											+ ringWidth;
									int botRighttop = bottom - ringMargin
											- ringWidth;
									int botRighttbottom = botRighttop
											+ ringWidth;
									ringRectBottomRight = new Rect(
											botRighttopleft, botRighttop,
											botRighttopright, botRighttbottom);
								}

								if (ringRectBottomLeft == null) {
									int botlefttopleft = right - ringMargin
											- ringWidth * 2 - ringSpacing;
									int botlefttopright = botlefttopleft
											+ ringWidth;
									int botlefttop = bottom - ringMargin
											- ringWidth;
									int botlefttbottom = botlefttop + ringWidth;
									ringRectBottomLeft = new Rect(botlefttopleft,
											botlefttop, botlefttopright,
											botlefttbottom);
								}

								// The lit square moves clockwise: top-left, top-right,
								// bottom-right, bottom-left. The other three are painted gray.
								switch (degree / 90) {
								case 0:
								case 4:
									PhotoView.shapePaint.setColor(colorRed);
									canvas.drawRect(ringRectTopLeft,
											PhotoView.shapePaint);
									PhotoView.shapePaint.setColor(colorGray);
									canvas.drawRect(ringRectTopRight,
											PhotoView.shapePaint);
									canvas.drawRect(ringRectBottomRight,
											PhotoView.shapePaint);
									canvas.drawRect(ringRectBottomLeft,
											PhotoView.shapePaint);
									break;

								case 1:
									PhotoView.shapePaint.setColor(colorYellow);
									canvas.drawRect(ringRectTopRight,
											PhotoView.shapePaint);
									PhotoView.shapePaint.setColor(colorGray);
									canvas.drawRect(ringRectTopLeft,
											PhotoView.shapePaint);
									canvas.drawRect(ringRectBottomRight,
											PhotoView.shapePaint);
									canvas.drawRect(ringRectBottomLeft,
											PhotoView.shapePaint);
									break;

								case 2:
									PhotoView.shapePaint.setColor(colorBlue);
									canvas.drawRect(ringRectBottomRight,
											PhotoView.shapePaint);
									PhotoView.shapePaint.setColor(colorGray);
									canvas.drawRect(ringRectTopRight,
											PhotoView.shapePaint);
									canvas.drawRect(ringRectTopLeft,
											PhotoView.shapePaint);
									canvas.drawRect(ringRectBottomLeft,
											PhotoView.shapePaint);
									break;

								case 3:
									PhotoView.shapePaint.setColor(colorAmber);
									canvas.drawRect(ringRectBottomLeft,
											PhotoView.shapePaint);
									PhotoView.shapePaint.setColor(colorGray);
									canvas.drawRect(ringRectTopRight,
											PhotoView.shapePaint);
									canvas.drawRect(ringRectBottomRight,
											PhotoView.shapePaint);
									canvas.drawRect(ringRectTopLeft,
											PhotoView.shapePaint);
									break;

								default:
									break;
								}

								// Posts at most one delayed redraw per 40 ms, about 25 frames a
								// second.
								long currentTime = SystemClock.uptimeMillis();
								if (currentTime - lastFrameTime >= 40) {
									lastFrameTime = currentTime;
									postInvalidateDelayed(40);
								}
							}
						}
					} else {
						// The icon sits at its intrinsic size, ringMargin inside the bottom-right
						// corner. Its hit area is a separate retryTouchSize square flush with that
						// corner. Both are computed once.
						if (retryBounds == null) {
							retryBounds = new Rect();
							int width = retryDrawable.getIntrinsicWidth();
							int height = retryDrawable.getIntrinsicHeight();
							int left = viewRect.right - ringMargin - width;
							int top = viewRect.bottom - ringMargin - height;
							int right = left + width;
							int bottom = top + height;
							retryBounds.set(left, top, right, bottom);
						}

						if (retryTouchRect == null) {
							retryTouchRect = new Rect();
							int left = viewRect.right - retryTouchSize;
							int top = viewRect.bottom - retryTouchSize;
							int right = left + retryTouchSize;
							int bottom = top + retryTouchSize;
							retryTouchRect.set(left, top, right, bottom);
						}
						retryDrawable.setBounds(retryBounds);
						retryDrawable.draw(canvas);
					}

					bRet = true;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return bRet;
	}

	private Rect retryBounds;

	private boolean canLoad() {
		return picItem != null && picDownloader != null && picLoader != null;
	}

	/**
	 * On the first failure, if BatteryGate accepts the battery level, the download is retried
	 * once. Otherwise the item is marked failed, the indicator is dropped, and postInvalidate
	 * requests a redraw, which is usable from a non-UI thread.
	 */
	@Override
	public void onPicDownloadFailed(Pictured aItem) {
		downloading = false;

		if (picItem != null && retryCount <= 0
				&& BatteryGate.isBatteryOkForSync(getContext())) {
			retryCount++;
			loadFailed = false;
			picDownloader.downloadPic(picItem, this);
		} else {
			loadFailed = true;
			resetFadeAnimation();
			postInvalidate();
		}
	}

	/**
	 * A decode failure also retries by downloading again, and it shares the single retry with
	 * download failures.
	 */
	@Override
	public void onLoadFailed() {

		if (picItem != null && retryCount <= 0
				&& BatteryGate.isBatteryOkForSync(getContext())) {
			retryCount++;
			loadFailed = false;

			picDownloader.downloadPic(picItem, this);
		} else {
			loadFailed = true;
			resetFadeAnimation();
			postInvalidate();
		}
	}

	/**
	 * Decodes the downloaded file; the full bitmap appears on a later draw once it is in the
	 * cache.
	 */
	@Override
	public void onPicDownloadSucceed(Pictured aItem) {
		downloading = false;
		picLoader.loadBitmap(aItem.getDisplayId(), aItem.getFullPath(), this,
				this, this);
	}

	/**
	 * Redraws the view; this view is the Runnable argument passed to loadBitmap.
	 */
	@Override
	public void run() {
		invalidate();
	}

	private Rect ringRectTopLeft = null;
	private Rect ringRectTopRight = null;
	private Rect ringRectBottomRight = null;
	private Rect ringRectBottomLeft = null;

	private long lastFrameTime;

	/**
	 * Clearing both makes drawPicture build a new animation, which restarts at the first square.
	 */
	private void resetFadeAnimation() {
		fadeAnimation = null;
		transformation = null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Only a down event inside the retry hit area, while failed, restarts the download.
			// retryCount returns to zero so the automatic retry is available again. The event
			// still goes to the default View handling.
			if (loadFailed && retryTouchRect != null) {
				int x = (int) event.getX();
				int y = (int) event.getY();
				if (retryTouchRect.contains(x, y)) {
					loadFailed = false;
					retryCount = 0;
					picDownloader.downloadPic(picItem, this);
					invalidate();
				}
			}
			break;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Marks the item failed, so the retry icon is drawn. The transfer is cancelled only when the
	 * sized bitmap is not already cached.
	 */
	public void cancelDownloadPhoto() {
		loadFailed = true;
		if (picDownloader != null && picItem != null) {
			String sizeKey = ImageUtils.appendViewSuffix(picItem.getDisplayId(),
					this);
			Bitmap bmp = picLoader.getCachedBitmap(sizeKey);
			if (bmp == null) {
				picDownloader.cancelDownload(picItem.getDisplayId());
			}
		}
	}

	/**
	 * Set by the download start callback and cleared by success or failure; it is read only for
	 * the verbose dot.
	 */
	private boolean downloading = false;

	@Override
	public void onPicDownloadStart(Pictured aItem) {
		downloading = true;
		postInvalidate();
	}

}
