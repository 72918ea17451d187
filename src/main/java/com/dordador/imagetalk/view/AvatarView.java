/*
 * Draws an avatar bitmap into the padded area, clipped to a rounded rectangle when roundCorners is
 * set, and a default avatar bitmap otherwise. setPicItem decodes SimpleIdentity items straight
 * from their path; for other items it fills an empty path from the avatar cache, downloads a
 * missing file, or decodes an existing file and also starts a download. onDraw looks the bitmap up
 * under the display id with a size suffix added by ImageUtils.appendViewSuffix, and on a miss
 * draws the fallback and asks again. Failure callbacks set loadFailed and allow one battery-gated
 * download retry; retryExhausted marks that no retry is left.
 */
package com.dordador.imagetalk.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.dordador.imagetalk.R;
import com.dordador.imagetalk.StyleableIds;
import com.dordador.imagetalk.model.Pictured;
import com.dordador.imagetalk.model.SimpleIdentity;
import com.dordador.util.AppConfig;
import com.dordador.util.BatteryGate;
import com.dordador.util.ImageLoader;
import com.dordador.util.ImageUtils;
import com.dordador.util.PicLoader;

public class AvatarView extends View implements PicLoader.PicDownloadListener,
        ImageLoader.BitmapLoadListener, Runnable {
    private Pictured picItem;
    private ImageLoader imageLoader = null;
    private PicLoader picDownloader = null;
    private Bitmap defaultAvatar;
    private Rect srcRect = new Rect();
    private Rect dstRect = new Rect();
    private boolean loadFailed = false;
    /**
     * While false, setPicItem treats the same display id as already loaded; once true, binding the
     * same item fetches it again.
     */
    private boolean retryExhausted = false;
    private RectF roundRect = new RectF();
    /**
     * Pixel radius for views built in code; onFinishInflate replaces it with the round_radius
     * dimension for inflated views.
     */
    private int cornerRadius = 12;
    private boolean roundCorners = true;
    /**
     * SRC_IN keeps source pixels only where the destination already has alpha, which cuts the
     * bitmap to the rounded rectangle drawn first.
     */
    private static final PorterDuffXfermode srcInMode = new PorterDuffXfermode(
            PorterDuff.Mode.SRC_IN);
    /**
     * Static and shared by every AvatarView; the masked draws change its colour and xfermode, so
     * the xfermode must be reset to null after each one.
     */
    private static final Paint paint = new Paint(Paint.DITHER_FLAG
            | Paint.FILTER_BITMAP_FLAG);
    /**
     * Only ever incremented, so each view gets at most one retry in its whole life.
     */
    private int retryCount = 0;
    private boolean downloading = false;

    static {
        paint.setAntiAlias(true);
    }

    public AvatarView(Context context) {
        super(context);
        // A view built this way never loads defaultAvatar, so drawFallback paints nothing for it.
        setWillNotDraw(false);
        setWillNotCacheDrawing(false);
    }

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public AvatarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // Index 0 of avatarAttrs is the round-corner flag, defaulting to true; the array is
        // recycled as soon as it is read.
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                StyleableIds.Styleable.avatarAttrs);
        roundCorners = typedArray.getBoolean(0, true);
        typedArray.recycle();
        setWillNotDraw(false);
        setWillNotCacheDrawing(false);
        // The cast needs default_avatar to resolve to a BitmapDrawable; any other drawable type
        // throws here.
        defaultAvatar = ((BitmapDrawable) getContext().getResources()
                .getDrawable(R.drawable.default_avatar)).getBitmap();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        cornerRadius = getResources().getDimensionPixelSize(
                R.dimen.round_radius);
    }

    public void setDrawWithRoundCorner(boolean flag) {
        roundCorners = flag;
        // postInvalidate() lets this be called from any thread.
        postInvalidate();
    }

    public void setPicItem(PicLoader logo, ImageLoader loader, Pictured picItem) {
        // load pic item.
        if (!retryExhausted && this.picItem != null && picItem != null) {
            if (TextUtils.isEmpty(this.picItem.getDisplayId()) == false
                    && this.picItem.getDisplayId().equals(
                            picItem.getDisplayId())) {
                invalidate();
                return;
            }
        }

        this.picItem = picItem;
        // Cleared so onDraw tries the cache again instead of going straight to the fallback.
        loadFailed = false;
        picDownloader = logo;
        this.imageLoader = loader;
        if (this.picItem != null) {
            if (this.picItem instanceof SimpleIdentity) {
                // SimpleIdentity items are decoded from their path as given, with no cache lookup
                // and no download.
                this.imageLoader.loadBitmap(this.picItem.getDisplayId(),
                        this.picItem.getFullPath(), this, this, this);
            } else {
                if (TextUtils.isEmpty(this.picItem.getFullPath())) {
                    ImageUtils.fillFullPathFromAvatarCache(getContext()
                            .getContentResolver(), this.picItem);
                }
                if (!ImageUtils.fileExists(this.picItem.getFullPath())) {
                	retryExhausted = false;
                    picDownloader.downloadPic(this.picItem, this);
                } else if (!TextUtils.isEmpty(this.picItem.getFullPath())
                        && ImageUtils.fileExists(this.picItem.getFullPath())) {
                    // With the file on disk, the existing copy is decoded and a download starts as
                    // well; a successful download decodes again.
                    imageLoader.loadBitmap(this.picItem.getDisplayId(),
                            this.picItem.getFullPath(), this, this, this);
                    picDownloader.downloadPic(picItem, this);
                }
            }
        }

        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        dstRect.set(getPaddingLeft(), getPaddingTop(), getWidth()
                - getPaddingRight(), getHeight() - getPaddingBottom());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isInEditMode()) {
            drawFallback(canvas);
        } else {
            try {
                dstRect.set(getPaddingLeft(), getPaddingTop(), getWidth()
                        - getPaddingRight(), getHeight() - getPaddingBottom());
                if (!loadFailed) {
                    if (canDraw()) {
                        // The cache key carries a size suffix for this view, so it differs from
                        // the plain display id passed to loadBitmap.
                        String displayId = ImageUtils.appendViewSuffix(
                                picItem.getDisplayId(), this);
                        Bitmap bitmap = imageLoader.getCachedBitmap(displayId);
                        if (bitmap != null && !bitmap.isRecycled()) {
                            if (roundCorners) {
                                int photoWidth = bitmap.getWidth();
                                int photoHeight = bitmap.getHeight();
                                srcRect.set(0, 0, photoWidth, photoHeight);
                                // Only the alpha of this colour matters, because SRC_IN keeps
                                // source colour wherever the destination is opaque.
                                paint.setColor(0xFF424242);
                                roundRect.set(dstRect);
                                // An offscreen layer limited to the avatar bounds makes SRC_IN
                                // mask against the rounded rectangle alone and not against what
                                // lies behind the view; restoreToCount then composites the layer
                                // back.
                                int ret = canvas.saveLayer(roundRect, null,
                                        Canvas.MATRIX_SAVE_FLAG
                                                | Canvas.CLIP_SAVE_FLAG
                                                | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
                                                | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
                                                | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
                                canvas.drawRoundRect(roundRect, cornerRadius,
                                        cornerRadius, paint);
                                paint.setXfermode(srcInMode);
                                canvas.drawBitmap(bitmap, srcRect, dstRect,
                                        paint);
                                paint.setXfermode(null);
                                canvas.restoreToCount(ret);
                            } else {
                                int photoWidth = bitmap.getWidth();
                                int photoHeight = bitmap.getHeight();
                                srcRect.set(0, 0, photoWidth, photoHeight);
                                canvas.drawBitmap(bitmap, srcRect, dstRect,
                                        paint);
                            }
                        } else {
                            // On a miss the fallback is shown and the request repeats on every
                            // frame until the bitmap is cached.
                            drawFallback(canvas);
                            if (!TextUtils.isEmpty(this.picItem.getFullPath())
                                    && ImageUtils.fileExists(this.picItem
                                            .getFullPath())) {
                                imageLoader.loadBitmap(picItem.getDisplayId(),
                                        picItem.getFullPath(), this, this, this);
                            } else {
                                picDownloader.downloadPic(picItem, this);
                            }
                        }
                    } else {
                        drawFallback(canvas);
                    }
                } else {
                    drawFallback(canvas);
                }

                // Verbose-mode marker: a dot at (20, 20) with radius 10 in textPaint's colour
                // while a download is running.
                if (AppConfig.verboseLogging && canDraw() && downloading) {
                    canvas.drawCircle(20, 20, 10, textPaint);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private void drawFallback(Canvas canvas) {
        // Needs picDownloader, so nothing is drawn before setPicItem, in edit mode included.
        if (picDownloader != null && defaultAvatar != null
                && !defaultAvatar.isRecycled()) {
            int photoHeight = defaultAvatar.getHeight();
            int photoWidth = defaultAvatar.getWidth();
            srcRect.set(0, 0, photoWidth, photoHeight);
            if (roundCorners) {
                paint.setColor(0xFF424242);
                // Same layer-and-mask sequence as in onDraw, applied to the default avatar.
                roundRect.set(dstRect);
                int ret = canvas.saveLayer(roundRect, null,
                        Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
                                | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
                                | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
                                | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
                canvas.drawRoundRect(roundRect, cornerRadius, cornerRadius,
                        paint);
                paint.setXfermode(srcInMode);
                canvas.drawBitmap(defaultAvatar, srcRect, dstRect, paint);
                paint.setXfermode(null);
                canvas.restoreToCount(ret);
            } else {
                canvas.drawBitmap(defaultAvatar, srcRect, dstRect, paint);
            }
        }
    }

    private boolean canDraw() {
        return picItem != null && picDownloader != null && imageLoader != null;
    }

    @Override
    public void onPicDownloadFailed(Pictured fileItem) {
        loadFailed = true;
        downloading = false;

        // The retry downloads fileItem, the item reported as failed, rather than the bound
        // picItem.
        if (fileItem != null && retryCount <= 0
                && BatteryGate.isBatteryOkForSync(getContext())) {
            retryCount++;
            retryExhausted = false;
            picDownloader.downloadPic(fileItem, this);
        } else {
            retryExhausted = true;
        }
    }

    public Pictured getPicItem() {
        return picItem;
    }

    @Override
    public void onLoadFailed() {
        // Same retry rule as a failed download, using the bound picItem; downloading is left as it
        // was.
        loadFailed = true;
        if (picItem != null && retryCount <= 0
                && BatteryGate.isBatteryOkForSync(getContext())) {
            retryCount++;
            retryExhausted = false;
            picDownloader.downloadPic(picItem, this);
        } else {
            retryExhausted = true;
        }
    }

    @Override
    public void onPicDownloadSucceed(Pictured fileItem) {
        downloading = false;
        // Clearing loadFailed lets onDraw look the bitmap up again once it is decoded.
        loadFailed = false;
        imageLoader.loadBitmap(fileItem.getDisplayId(), fileItem.getFullPath(),
                this, this, this);
    }

    @Override
    public void run() {
        // invalidate() belongs on the UI thread; onPicDownloadStart uses postInvalidate() instead.
        invalidate();
    }

    /**
     * Only its colour is used here, by the verbose-logging dot.
     */
    private final static TextPaint textPaint = new TextPaint();

    static {
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.parseColor("#66c3ea"));
        textPaint.setTextSize(16);
    }

    @Override
    public void onPicDownloadStart(Pictured fileItem) {
        downloading = true;
        postInvalidate();
    }
}
