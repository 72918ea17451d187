/*
 * Draws one picture entry, scaled to the view's width and centered vertically, using a bitmap
 * taken from the ImageLoader cache. When the entry has no display id, it draws one of three
 * placeholder drawables picked from the entry key instead. When no cached bitmap exists and no
 * local file was found, setPicItem starts a download, and onDraw cycles four small squares as a
 * loading animation, redrawing about every 40 ms. A failed load or download is retried once
 * automatically when BatteryGate allows it; after that a redownload icon appears, and tapping its
 * bottom-right hit square restarts the download. Only the placeholder can be drawn before
 * setPicItem, because isReady needs the item and both loaders it stores.
 */
package com.dordador.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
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

import com.dordador.imagetalk.R;
import com.dordador.imagetalk.model.NameEntry;
import com.dordador.imagetalk.model.Pictured;
import com.dordador.util.AppConfig;
import com.dordador.util.BatteryGate;
import com.dordador.util.ImageLoader;
import com.dordador.util.ImageUtils;
import com.dordador.util.PicLoader;

public class PersonalSplashView extends View implements PicLoader.PicDownloadListener, ImageLoader.BitmapLoadListener, Runnable {

	/**
	 * 默认的绘制属性。
	 */
	private static final Paint bitmapPaint;
	
	static {
		// The filtering and dithering flags smooth the scaling that drawBitmap does from
		// bitmapRect to destRect; the paint is static and shared by every instance.
		bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		bitmapPaint.setAntiAlias(true);
		bitmapPaint.setDither(true);
	}
	
	private static final TextPaint textPaint;
	
	static {
		textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(Color.parseColor("#66c3ea"));
		// The size is 16 raw pixels and is not scaled by density; this paint is only used for the
		// verbose-logging dot.
		textPaint.setTextSize(16);
	}
	
	private final static Paint rectPaint;
	
	static {
		// Shared by all instances; onDraw sets its color before every square it draws, so no color
		// carries over between frames.
		rectPaint = new Paint();
	}
	
	private NameEntry picItem = null;
	
	private ImageLoader picLoader = null;
	
	private PicLoader picDownloader = null;
	
	/**
	 * 原始图片。
	 */
	private Rect bitmapRect = new Rect();
	
	/**
	 * Content area inside the padding; it is recomputed in onLayout, in setPicItem and at the
	 * start of each onDraw, and every other rect is positioned from it.
	 */
	private Rect viewRect = new Rect();
	
	/**
	 * 图片bitmap绘制尺寸。
	 */
	private Rect destRect = new Rect();
	
	/**
	 * 是否无图片。
	 */
	private boolean emptyPic = true;
	
	/**
	 * Set once automatic retries are used up; it switches onDraw from the loading squares to the
	 * redownload icon and is the only state in which touches are handled.
	 */
	private boolean loadFailed = false;
	
	/**
	 * Allows at most one automatic retry, because failures retry only while this is 0; only a tap
	 * on the redownload area sets it back to 0.
	 */
	private int retryCount = 0;
	
	/**
	 * Set only in setPicItem's branch where the full path started empty; while true, onDraw shows
	 * no loading squares when the bitmap is missing.
	 */
	private boolean localFileExists = false;
	
	private BitmapDrawable[] placeholders = new BitmapDrawable[3];
	
	/**
	 * 加载动画方块的颜色。
	 */
	private static final int colorRed;
	private static final int colorYellow;
	private static final int colorBlue;
	private static final int colorAmber;
	private static final int colorGrey;
	
	static {
		colorRed = Color.parseColor("#EE2935");
		colorYellow = Color.parseColor("#FCBD38");
		colorBlue = Color.parseColor("#0185C8");
		colorAmber = Color.parseColor("#FCBD38");
		colorGrey = Color.parseColor("#EBEDEE");
	}
	
	/**
	 * The four loading squares are built lazily in onDraw; in static size mode they are computed
	 * once and kept after later resizes.
	 */
	private Rect barTopLeft = null;
	
	private Rect barTopRight = null;
	
	private Rect barBottomRight = null;
	
	private Rect barBottomLeft = null;
	
	/**
	 * spacing is the side of each loading square and smallSpacing the gap between squares, both in
	 * pixels.
	 */
	private int spacing;
	private int smallSpacing;
	
	private int bottomMargin;
	private int rightMargin;
	
	/**
	 * Uptime of the last scheduled redraw, used to avoid queueing a new delayed invalidate on
	 * every frame.
	 */
	private long lastInvalidateTime;

	private Animation animation;
	
	private Transformation transformation;
	
	/**
	 * 动画线性插值器。
	 */
	private LinearInterpolator interpolator;
	
	/**
	 * 重下载的图标。
	 */
	private Drawable redownloadIcon;
	
	/**
	 * 图标的绘制尺寸。
	 */
	private Rect redownloadBounds;
	
	/**
	 * 重下载按钮的点击响应区域(边长)。
	 */
	private int redownloadHitSize;
	
	/**
	 * 重下载按钮热点区域。
	 */
	private Rect redownloadHitRect;
	
	/**
	 * 是否使用静态布局模式。
	 */
	private boolean staticSize = true;
	
	/**
	 * 是否正在下载图片。
	 */
	private boolean downloading = false;
	
	public PersonalSplashView(Context context) {
		super(context);
		init();
	}
	
	public PersonalSplashView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PersonalSplashView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		// Without this, a plain View may skip onDraw entirely.
		setWillNotDraw(false);
		setWillNotCacheDrawing(false);
		
		placeholders[0] = (BitmapDrawable) getResources().getDrawable(R.drawable.splash_0);
		placeholders[1] = (BitmapDrawable) getResources().getDrawable(R.drawable.splash_1);
		placeholders[2] = (BitmapDrawable) getResources().getDrawable(R.drawable.splash_2);
		
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		
		float density = metrics.density;
		// Values are dp converted to pixels; at density 2 this gives 10 px squares, a 4 px gap, a
		// 60 px bottom margin and a 20 px right margin.
		spacing = (int) (5 * density);
		smallSpacing = (int) (2 * density);
		
		bottomMargin = (int) (30 * density);
		rightMargin = (int) (10 * density);
		
		redownloadIcon = getResources().getDrawable(R.drawable.redownload);
		// At density 2 the tap target is an 80 px square, independent of the icon's own size.
		redownloadHitSize = (int) (40 * density);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		viewRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	public void setPicItem(PicLoader picDownloader, ImageLoader picLoader, NameEntry picItem) {
		this.picItem = picItem;
		// With no display id the view stays in placeholder mode and returns before storing the
		// loaders, so isReady stays false unless an earlier call set them.
		if(TextUtils.isEmpty(this.picItem.getDisplayId())) {
			emptyPic = true;
			invalidate();
			return;
		}
		emptyPic = false;
		viewRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
		
		this.picDownloader = picDownloader;
		this.picLoader = picLoader;
		
		if (this.picItem != null) {
			if (!TextUtils.isEmpty(this.picItem.getFullPath())) {
				// A known full path goes straight to the loader; the view itself is passed for all
				// three trailing arguments.
				this.picLoader.load(this.picItem.getDisplayId(), this.picItem.getFullPath(), this, this, this);
			} else {
				if (TextUtils.isEmpty(this.picItem.getFullPath())) {
					// Tries to fill the entry's full path from the picture cache through the
					// content resolver before checking for a file.
					ImageUtils.fillFullPathFromPicCache(getContext().getContentResolver(), this.picItem);
				}
				localFileExists = ImageUtils.fileExists(this.picItem.getFullPath());
				if (!localFileExists) {
					loadFailed = false;
					// Clears loadFailed so that onDraw shows the loading squares instead of the
					// redownload icon while this download runs.
					this.picDownloader.downloadPic(picItem, this);
				} else if (!TextUtils.isEmpty(this.picItem.getFullPath()) && ImageUtils.fileExists(this.picItem.getFullPath())) {
					// 已有本地文件，开始加载到缓存
					this.picLoader.load(this.picItem.getDisplayId(), this.picItem.getFullPath(), this, this, this);
				}
			}
		}
		
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (picItem != null) {
			// Any exception while drawing or calling the loaders is printed and swallowed, so one
			// bad frame does not escape onDraw.
			try {
				// 更新viewRect
				viewRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
				
				if (!emptyPic) {
					if (isReady()) {
						// The cache key is built by ImageUtils.appendViewSize from the display id
						// and this view, so the lookup depends on the view as well as the entry.
						String vKey = ImageUtils.appendViewSize(picItem.getDisplayId(), this);
						Bitmap b = ImageLoader.getCachedBitmap(vKey);
						// A recycled bitmap is treated the same as a missing one.
						if (b != null && !b.isRecycled()) {
							bitmapRect.set(0, 0, b.getWidth(), b.getHeight());
							computeDestRect();
							canvas.drawBitmap(b, bitmapRect, destRect, bitmapPaint);
						} else {
							// If nothing has failed but a local file exists, no squares are drawn
							// here; the loader is asked again further down instead.
							if (!loadFailed) {
								if (!localFileExists) {
								
									// ----------- 以下是加载中动画 -----------
									
									if (getVisibility() == VISIBLE) {
										// 图片加载状态显示
										if (interpolator == null) {
											interpolator = new LinearInterpolator();
										}
										
										// The animation is built once, and postInvalidate starts
										// the frame loop; resetAnimation clears both objects so
										// the next loading state starts fresh.
										if (transformation == null && animation == null) {
											transformation = new Transformation();
											animation = new AlphaAnimation(0.0F, 1.0F);
											animation.setRepeatMode(Animation.INFINITE);
											animation.setRepeatCount(Animation.INFINITE);
											animation.setDuration(1000);
											animation.setInterpolator(interpolator);
											animation.setStartTime(Animation.START_ON_FIRST_FRAME);
											postInvalidate();
										}
									}
									
									long currentTime = getDrawingTime();
									if (animation != null) {
										animation.getTransformation(currentTime, transformation);
										
										// The alpha runs from 0 to 1 over each 1000 ms cycle and
										// is mapped to 0 to 360, so alpha/90 selects the lit
										// square. For example, alpha 0.6 gives 216, then 2, which
										// lights the bottom-right square blue. Case 4 is reached
										// only at exactly 1.0. The lit square moves clockwise from
										// top-left.
										final int alpha = (int) (transformation.getAlpha() * 360);
										
										int left =  viewRect.left;
										int top = viewRect.top;
										int right = left + viewRect.width();
										int bottom = top + viewRect.height();
										
										if(barTopLeft == null || !staticSize) {
											// This forms a 2x2 grid anchored at the content's
											// bottom-right corner. With right 720, bottom 1280 and
											// density 2, this square is (676,1196)-(686,1206), and
											// the bottom-right square ends at (700,1220).
											barTopLeft = new Rect(right - rightMargin - spacing * 2 - smallSpacing, bottom - bottomMargin - spacing * 2 - smallSpacing , right - rightMargin - spacing - smallSpacing, bottom - bottomMargin - spacing - smallSpacing);
										}
										
										if(barTopRight == null || !staticSize) {
											barTopRight = new Rect(right - rightMargin - spacing, bottom - bottomMargin - spacing * 2 - smallSpacing, right - rightMargin, bottom - bottomMargin - spacing - smallSpacing);
										}
										
										if(barBottomRight == null || !staticSize) {
											barBottomRight = new Rect(right - rightMargin - spacing, bottom - bottomMargin - spacing, right - rightMargin , bottom - bottomMargin);
										}
										
										if(barBottomLeft == null || !staticSize) {
											barBottomLeft = new Rect(right - rightMargin - spacing * 2 - smallSpacing, bottom - bottomMargin - spacing, right - rightMargin - spacing - smallSpacing, bottom - bottomMargin);
										}
										
										Paint paint = rectPaint;
										
										switch(alpha / 90) {
										case 0:
										case 4:
											paint.setColor(colorRed);
											canvas.drawRect(barTopLeft, paint);
											
											paint.setColor(colorGrey);
											canvas.drawRect(barTopRight, paint);
											canvas.drawRect(barBottomRight, paint);
											canvas.drawRect(barBottomLeft, paint);
											
											break;
										case 1:
											paint.setColor(colorYellow);
											canvas.drawRect(barTopRight, paint);
											
											paint.setColor(colorGrey);
											canvas.drawRect(barTopLeft, paint);
											canvas.drawRect(barBottomRight, paint);
											canvas.drawRect(barBottomLeft, paint);
											break;
										case 2:
											paint.setColor(colorBlue);
											canvas.drawRect(barBottomRight, paint);
											
											paint.setColor(colorGrey);
											canvas.drawRect(barTopRight, paint);
											canvas.drawRect(barTopLeft, paint);
											canvas.drawRect(barBottomLeft, paint);
											break;
										case 3:
											paint.setColor(colorAmber);
											canvas.drawRect(barBottomLeft, paint);
											
											paint.setColor(colorGrey);
											canvas.drawRect(barTopRight, paint);
											canvas.drawRect(barBottomRight, paint);
											canvas.drawRect(barTopLeft, paint);
											break;
										}
										
										// Schedules at most one delayed redraw per 40 ms, about 25
										// frames a second, even though onDraw may run more often.
										if (SystemClock.uptimeMillis() - lastInvalidateTime >= 40) {
											lastInvalidateTime = SystemClock.uptimeMillis();
											postInvalidateDelayed(40);
										}
									}
									
								}
							} else {

								// 下载重新提供显示的热区按钮
								
								if (redownloadBounds == null) {
									// The icon is placed once, at its intrinsic size, inset by
									// rightMargin and bottomMargin from the content's
									// bottom-right; it is not moved on later resizes.
									redownloadBounds = new Rect();
									int w = redownloadIcon.getIntrinsicWidth();
									int h = redownloadIcon.getIntrinsicHeight();
									int l = viewRect.right - rightMargin - w;
									int t = viewRect.bottom - bottomMargin - h;
									redownloadBounds.set(l, t, l + w, t + h);
								}
								
								if (redownloadHitRect == null) {
									// The hit square is aligned to the content's bottom-right
									// corner separately from the icon bounds, so it can be larger
									// than the drawn icon.
									redownloadHitRect = new Rect();
									int l = viewRect.right - redownloadHitSize;
									int t = viewRect.bottom - redownloadHitSize;
									redownloadHitRect.set(l, t, l + redownloadHitSize, t + redownloadHitSize);
								}
								
								redownloadIcon.setBounds(redownloadBounds);
								redownloadIcon.draw(canvas);
							}
							
							// While no bitmap is cached, every frame asks the loader again if the
							// full path now names an existing file; this picks up a file that
							// finished downloading in the meantime.
							if (!TextUtils.isEmpty(picItem.getDisplayId()) && !TextUtils.isEmpty(picItem.getFullPath())) {
								if (ImageUtils.fileExists(picItem.getFullPath())) {
									picLoader.load(picItem.getDisplayId(), picItem.getFullPath(), this, this, this);
								}
							}
						}
					}
				} else {
					// The placeholder is scaled with the same fit-width rule as a real bitmap.
					BitmapDrawable bg = getPlaceholder();
					if (bg != null) {
						bitmapRect.set(0, 0, bg.getIntrinsicWidth(), bg.getIntrinsicHeight());
						computeDestRect();
						bg.setBounds(destRect);
						bg.draw(canvas);
					}
				}
				
				// A debug dot drawn at (20,20) while a download is running, using the text paint's
				// color.
				if (AppConfig.verboseLogging && isReady() && downloading) {
					canvas.drawCircle(20, 20, 10, textPaint);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Fits the bitmap to the content width while keeping its aspect ratio, then centers it
	 * vertically, so tall images can extend past the top and bottom. For example, a 400x300 bitmap
	 * in an 800x1000 view at top 0 gives scale 0.5 and height 600, so destRect is
	 * (0,200)-(800,800). A zero view or bitmap width leaves destRect unchanged.
	 */
	private void computeDestRect() {
		// 计算最适宽高
		int bw = bitmapRect.width();
		int bh = bitmapRect.height();
		int vw = viewRect.width();
		int vh = viewRect.height();
		
		if (vw > 0) {
			float scale = ((float) bw) / vw;
			if (scale != 0) {
				int fixedHeight = (int) (bh / scale);
				int left = viewRect.left;
				int right = viewRect.right;
				int top = viewRect.top + (vh / 2) - (fixedHeight / 2);
				destRect.set(left, top, right, top + fixedHeight);
			}
		}
	}
	
	/**
	 * 设置是否固定的显示大小，如果设置过就不会再重新初始化。
	 */
	public void setInStaticSizeMode(boolean enable) {
		// Only the four loading squares read this flag; the redownload rects are always computed
		// once.
		this.staticSize = enable;
	}

	private BitmapDrawable getPlaceholder() {
		BitmapDrawable placeholder = null;
		
		if ((placeholders == null) || (picItem == null) || TextUtils.isEmpty(picItem.getKey())) {
			placeholder = null;
		} else {
			try {
				// A numeric key picks placeholder key mod 3, so key "125" gives index 2; a key
				// that is not a number falls back to the first placeholder.
				placeholder = placeholders[(int) (Long.valueOf(picItem.getKey()) % 3)];
			} catch(NumberFormatException e) {
				placeholder = placeholders[0];
			}
		}
		
		return placeholder;
	}

	private boolean isReady() {
		return ((picItem != null) && (picDownloader != null) && (picLoader != null));
	}
	
	@Override
	public void onLoadFailed() {
		// Only the first failure triggers an automatic download retry, and only when the battery
		// check passes; otherwise the view switches to the redownload icon.
		if ((picItem != null) && (retryCount <= 0) && BatteryGate.isBatteryOkForSync(getContext())) {
			retryCount++;
			loadFailed = false;
			picDownloader.downloadPic(picItem, this);
		} else {
			loadFailed = true; // 下载失败
			// postInvalidate is used because it can be called from any thread, not only the UI
			// thread.
			resetAnimation();
			postInvalidate();
		}
	}
	
	@Override
	public void onPicDownloadSucceed(Pictured picItem) {
		downloading = false;
		// The load uses this view's own stored entry rather than the callback argument.
		picLoader.load(this.picItem.getDisplayId(), this.picItem.getFullPath(), this, this, this);
	}

	@Override
	public void onPicDownloadFailed(Pictured picItem) {
		downloading = false;
		// Follows the same single-retry rule as onLoadFailed, and shares retryCount with it.
		if ((this.picItem != null) && (retryCount <= 0) && BatteryGate.isBatteryOkForSync(getContext())) {
			retryCount++;
			loadFailed = false;
			picDownloader.downloadPic(this.picItem, this);
		} else {
			loadFailed = true;
			resetAnimation();
			postInvalidate();
		}
	}
	
	private void resetAnimation() {
		animation = null;
		transformation = null;
	}
	
	@Override
	public void run() {
		// Passed to the loader as the Runnable argument; it simply requests a redraw.
		invalidate();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Only a press inside the hit square while in the failed state is consumed. It also
			// resets retryCount, which re-enables one automatic retry.
			if (loadFailed && (redownloadHitRect != null) && redownloadHitRect.contains((int) event.getX(), (int) event.getY())) {
				handled = true;
				loadFailed = false;
				retryCount = 0;
				picDownloader.downloadPic(picItem, this); // 重新下载
				invalidate();
			}
			break;
		}
		
		if (!handled) {
			// Every other event gets the default View handling.
			handled = super.onTouchEvent(event);
		}
		return handled;
	}

	@Override
	public void onPicDownloadStart(Pictured picItem) {
		// The downloading flag only controls the verbose-logging dot in onDraw.
		downloading = true;
		postInvalidate();
	}

}
