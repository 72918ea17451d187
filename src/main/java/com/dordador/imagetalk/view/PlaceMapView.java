/*
 * Shows a static map image for a place item and spins a ring drawable in the centre until the
 * decoded bitmap is in the ImageLoader cache. setPicItem chooses the path. A missing file first
 * needs the map-provider flag, which an AsyncTask computes from the coordinates off the UI thread
 * before the map is requested; an existing file goes straight to the loader. The loader callbacks
 * retry once and then mark failure, after which the view draws a flat placeholder. While the file
 * exists but the bitmap is not cached, onDraw keeps requesting the decode.
 */
package com.dordador.imagetalk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import com.dordador.util.AppConfig;
import com.dordador.util.BatteryGate;
import com.dordador.util.GeoUtils;
import com.dordador.util.ImageLoader;
import com.dordador.util.ImageUtils;
import com.dordador.util.PicLoader;
import com.dordador.imagetalk.R;
import com.dordador.imagetalk.model.Pictured;
import com.dordador.imagetalk.model.StaticMap;

public class PlaceMapView extends View implements PicLoader.PicDownloadListener, ImageLoader.BitmapLoadListener, Runnable {

    /**
     * Set by the download start callback and cleared by success or failure; it is read only for
     * the verbose dot.
     */
    private boolean downloading = false;
    private StaticMap placeItem;
    private ImageLoader picLoader;
    private PicLoader picDownloader;
    private Rect bitmapSrcRect = new Rect();
    private Rect viewRect = new Rect();
    private boolean loadFailed = false;

    /**
     * Becomes true once the bitmap has been drawn. After that, a cache miss shows no spinner; it
     * only stops the spinner and redraws.
     */
    private boolean bitmapShown = false;
    /**
     * Automatic retries taken for the current item; the failure callbacks retry only while it is
     * zero.
     */
    private int retryCount = 0;
    private static final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private static final int placeholderColor = Color.parseColor("#e5e5e5");

    static {
        paint.setAntiAlias(true);
        paint.setDither(true);
    }

    private static final TextPaint textPaint;

    static {
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.parseColor("#66c3ea"));
        textPaint.setTextSize(16);
    }

    public PlaceMapView(Context context) {
        super(context);
        initView();
    }

    public PlaceMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public PlaceMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        loadingDrawable = getResources().getDrawable(R.drawable.ring_shape_drawable);
    }

    /**
     * The same display id with a non-empty stored path only redraws. The failure flag is not
     * checked here, so a failed map with the same id is not reloaded by this call.
     */
    public void setPicItem(PicLoader aDownloader, ImageLoader aLoader, StaticMap aItem) {
        if (placeItem != null && aItem != null && !TextUtils.isEmpty(placeItem.getFullPath())
                && placeItem.getDisplayId().equals(aItem.getDisplayId())) {
            invalidate();
            return;
        }

        // A new item resets failure, retry and shown state before loading starts.
        placeItem = aItem;
        loadFailed = false;
        retryCount = 0;
        bitmapShown = false;
        picLoader = aLoader;
        picDownloader = aDownloader;
        if (placeItem != null) {
            if (TextUtils.isEmpty(placeItem.getFullPath())) {
                ImageUtils.fillFullPathFromPlaceMapPicCache(getContext().getContentResolver(), placeItem);
            }

            if (!ImageUtils.fileExists(placeItem.getFullPath())) {
                // Decide off the UI thread which map provider to use
                if (placeItem.getUseBaiduMap() == null) {
                    // The location check runs in doInBackground. onPostExecute runs on the UI
                    // thread, stores the flag on the item and only then requests the map, so that
                    // request always carries a decided flag.
                    new AsyncTask() {
                        private StaticMap item;

                        @Override
                        protected final Object doInBackground(Object... params) {
                            // execute receives a StaticMap array as its varargs array, so the cast
                            // back to StaticMap[] holds.
                            StaticMap aItem = ((StaticMap[]) params)[0];
                            item = aItem;
                            boolean inChina = GeoUtils.isInChina(getContext(), aItem.latitude, aItem.longitude);
                            return inChina;
                        }

                        @Override
                        protected final void onPostExecute(Object result) {
                            Boolean inChina = (Boolean) result;
                            super.onPostExecute(inChina);
                            item.setUseBaiduMap(inChina);
                            picDownloader.showStaticMap(item, PlaceMapView.this);
                        }

                    }.execute(new StaticMap[] { placeItem });
                } else {
                    picDownloader.showStaticMap(placeItem, this);
                }
            } else if (!TextUtils.isEmpty(placeItem.getFullPath()) && ImageUtils.fileExists(placeItem.getFullPath())) {
                // The file is already present, so it is decoded directly.
                picLoader.loadImage(placeItem.getDisplayId(), placeItem.getFullPath(), this, this, this);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
            viewRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight()
                    - getPaddingBottom());
            // With no item, only the placeholder is drawn.
            if (placeItem == null) {
                canvas.drawColor(placeholderColor);
                return;
            }

            if (!loadFailed) {
                Bitmap bitmap = null;
                if (hasData()) {
                    // The cache key is the bare display id, with no view-size suffix.
                    bitmap = picLoader.getCachedBitmap(placeItem.getDisplayId());
                    if (bitmap != null && !bitmap.isRecycled()) {
                        stopSpin();
                        bitmapShown = true;
                        bitmapSrcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
                        canvas.drawBitmap(bitmap, bitmapSrcRect, viewRect, paint);
                    } else {
                        // After a bitmap has been shown, a miss (for example an evicted or
                        // recycled bitmap) only stops the spinner and requests another draw
                        // immediately; the decode request below brings the bitmap back.
                        if (bitmapShown) {
                            stopSpin();
                            invalidate();
                        } else {
                            int left = viewRect.left;
                            int top = viewRect.top;
                            int right = left + viewRect.width();
                            int bottom = top + viewRect.height();
                            int centerX = (left + right) / 2;
                            int centerY = (top + bottom) / 2;

                            // center position
                            int radius = viewRect.height() / 2;
                            // The spinner is a centred square whose side is half the view height.
                            // For example, a 300x200 area at the origin gives side 100, left 100
                            // and top 50.
                            left = left + (viewRect.width() - radius) / 2;
                            right = left + radius;
                            top = top + (viewRect.height() - radius) / 2;
                            bottom = top + radius;
                            if (loadingDrawable != null && !loadFailed) {
                                // The rotation sits between save and restoreToCount, so only the
                                // ring is rotated.
                                int save = canvas.save();
                                startSpin();
                                long time = getDrawingTime();
                                if (spinAnimation != null) {
                                    spinAnimation.getTransformation(time, transformation);
                                    // Alpha rises from 0 to 1 over 2000 ms and maps to 0 to 360
                                    // degrees about the centre; for example, alpha 0.25 rotates
                                    // the ring 90 degrees.
                                    canvas.rotate(transformation.getAlpha() * 360f, centerX, centerY);

                                    long currentTime = SystemClock.uptimeMillis();
                                    // Posts at most one delayed redraw per 200 ms, five steps a
                                    // second.
                                    if (currentTime - lastFrameTime >= 200) {
                                        lastFrameTime = currentTime;
                                        postInvalidateDelayed(200);
                                    }
                                }

                                loadingDrawable.setBounds(left, top, right, bottom);
                                loadingDrawable.draw(canvas);

                                canvas.restoreToCount(save);
                            } else {
                                canvas.drawColor(placeholderColor);
                            }
                        }

                        // While the file exists and the bitmap is missing, every such draw
                        // requests the decode again.
                        if (!TextUtils.isEmpty(placeItem.getFullPath())
                                && ImageUtils.fileExists(placeItem.getFullPath())) {
                            picLoader.loadImage(placeItem.getDisplayId(), placeItem.getFullPath(), this, this, this);
                        }
                    }
                } else {
                    canvas.drawColor(placeholderColor);
                }
            } else {
                canvas.drawColor(placeholderColor);
            }

            // Verbose mode only: draws the display id, and a dot while a download is running.
            if (AppConfig.verboseLogging) {
                if (hasData()) {
                    canvas.drawText(placeItem.getDisplayId(), getPaddingLeft(), getPaddingTop() + 24, textPaint);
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
     * Created by startSpin and cleared together by stopSpin; transformation receives the alpha for
     * each frame.
     */
    private LinearInterpolator interpolator;

    private Transformation transformation;

    private Animation spinAnimation;

    private boolean hasData() {
        return picLoader != null && placeItem != null;
    }

    @Override
    public void run() {
        invalidate();
    }

    private long lastFrameTime;

    private Drawable loadingDrawable;

    /**
     * Acts only on real changes. Hiding drops the animation; showing creates it if it is absent.
     */
    @Override
    public void setVisibility(int visibility) {
        if (getVisibility() != visibility) {
            super.setVisibility(visibility);
            if (visibility == View.INVISIBLE || visibility == View.GONE) {
                stopSpin();
                return;
            }

            if (visibility == View.VISIBLE) {
                startSpin();
            }
        }
    }

    /**
     * Does nothing unless the view is visible and the animation is absent. RESTART with an
     * infinite repeat count loops the alpha from 0 to 1.
     */
    private void startSpin() {
        if (getVisibility() == View.VISIBLE) {
            if (interpolator == null) {
                interpolator = new LinearInterpolator();
            }

            if (transformation == null && spinAnimation == null) {
                transformation = new Transformation();
                spinAnimation = new AlphaAnimation(0.0f, 1.0f);
                spinAnimation.setRepeatMode(Animation.RESTART);
                spinAnimation.setRepeatCount(Animation.INFINITE);
                spinAnimation.setDuration(2000);
                spinAnimation.setInterpolator(interpolator);
                spinAnimation.setStartTime(Animation.START_ON_FIRST_FRAME);
                postInvalidate();
            }
        }
    }

    private void stopSpin() {
        spinAnimation = null;
        transformation = null;
    }

    /**
     * Starts the spinner at measure time, before any load state is known; onDraw stops it once the
     * bitmap is drawn.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        startSpin();
    }

    /**
     * After a failed download, the single retry decodes the file path again rather than
     * downloading, and decode failures share that retry.
     */
    @Override
    public void onPicDownloadFailed(Pictured aItem) {
        downloading = false;
        if (placeItem != null && retryCount <= 0 && BatteryGate.isBatteryOkForSync(getContext())) {
            retryCount++;
            loadFailed = false;
            picLoader.loadImage(placeItem.getDisplayId(), placeItem.getFullPath(), this, this, this);
        } else {
            loadFailed = true;
            stopSpin();
            postInvalidate();
        }
    }

    @Override
    public void onLoadFailed() {
        if (placeItem != null && retryCount <= 0 && BatteryGate.isBatteryOkForSync(getContext())) {
            retryCount++;
            loadFailed = false;
            picLoader.loadImage(placeItem.getDisplayId(), placeItem.getFullPath(), this, this, this);
        } else {
            loadFailed = true;
            stopSpin();
            postInvalidate();
        }
    }

    /**
     * Decodes the stored file for the current item, which is not necessarily the item passed in.
     */
    @Override
    public void onPicDownloadSucceed(Pictured aItem) {
        downloading = false;
        if (placeItem != null) {
            picLoader.loadImage(placeItem.getDisplayId(), placeItem.getFullPath(), this, this, this);
        }
    }

    @Override
    public void onPicDownloadStart(Pictured item) {
        downloading = true;
        postInvalidate();
    }

}
