/*
 * Draws a contact's photo with the same rounded-corner masking and default avatar as the other
 * avatar views, but fetches only through ImageLoader.loadContactImage, keyed by display id and
 * numeric id, with no downloader. setPicItem binds the contact and starts the load; onDraw reads
 * the bitmap from the loader cache under a size-suffixed key and keeps requesting it while it is
 * missing. A load failure sets loadFailed with no retry, so the fallback stays until a contact
 * with a different id is bound.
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
import com.dordador.util.AppConfig;
import com.dordador.util.ImageLoader;
import com.dordador.util.ImageUtils;
import com.dordador.util.SessionId;

public class ContactAvatarView extends View implements
        ImageLoader.BitmapLoadListener, Runnable {
    /**
     * Bound contact; its display id is the cache key prefix and its numeric id is passed to the
     * contact image load.
     */
    private SessionId contactItem;
    private ImageLoader imageLoader = null;
    private Bitmap defaultAvatar;
    private Rect srcRect = new Rect();
    private Rect dstRect = new Rect();
    /**
     * Set only by onLoadFailed and cleared only when setPicItem binds a different display id,
     * since the same-id shortcut returns before the reset.
     */
    private boolean loadFailed = false;
    private RectF roundRect = new RectF();
    /**
     * Pixel radius for views built in code; onFinishInflate replaces it with the round_radius
     * dimension.
     */
    private int cornerRadius = 12;
    private boolean roundCorners = true;
    /**
     * Keeps bitmap pixels only where the rounded rectangle was drawn into the layer.
     */
    private static final PorterDuffXfermode srcInMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
    /**
     * Static and shared by every instance; its colour and xfermode are changed while drawing and
     * the xfermode is reset afterwards.
     */
    private static final Paint paint = new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);

    static {
        paint.setAntiAlias(true);
    }

    public ContactAvatarView(Context context) {
        super(context);
        // This constructor skips readAttributes, so defaultAvatar stays null and drawFallback
        // paints nothing.
        setWillNotDraw(false);
        setWillNotCacheDrawing(false);
    }

    public ContactAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public ContactAvatarView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                StyleableIds.Styleable.avatarAttrs);
        // Index 0 of avatarAttrs is the round-corner flag, defaulting to true.
        roundCorners = typedArray.getBoolean(0, true);
        typedArray.recycle();
        setWillNotDraw(false);
        setWillNotCacheDrawing(false);
        // Requires default_avatar to be a BitmapDrawable, or the cast throws.
        defaultAvatar = ((BitmapDrawable) context.getResources()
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
        // postInvalidate() is safe to call from a non-UI thread.
        postInvalidate();
    }

    /**
     * Both loader and contactItem must be non-null, since both are dereferenced in the load call
     * below.
     */
    public void setPicItem(ImageLoader loader, SessionId contactItem) {
        // load pic item.
        if (this.contactItem != null && contactItem != null) {
            if (TextUtils.isEmpty(this.contactItem.getDisplayId()) == false
                    && this.contactItem.getDisplayId().equals(
                            contactItem.getDisplayId())) {
                invalidate();
                return;
            }
        }

        this.contactItem = contactItem;
        loadFailed = false;
        this.imageLoader = loader;
        // The view passes itself as the load listener and as the Runnable whose run() redraws it.
        this.imageLoader.loadContactImage(this.contactItem.getDisplayId(),
                contactItem.getNumericId(), this, this, getContext());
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
                // Recomputed on each frame so padding or size changes apply without a new layout.
                dstRect.set(getPaddingLeft(), getPaddingTop(), getWidth()
                        - getPaddingRight(), getHeight() - getPaddingBottom());
                if (!loadFailed) {
                    if (canDraw()) {
                        // The lookup key includes a size suffix for this view, unlike the plain
                        // display id passed to loadContactImage.
                        String displayId = ImageUtils.appendViewSuffix(
                                contactItem.getDisplayId(), this);
                        Bitmap bitmap = imageLoader.getCachedBitmap(displayId);
                        if (bitmap != null && !bitmap.isRecycled()) {
                            if (roundCorners) {
                                int photoWidth = bitmap.getWidth();
                                int photoHeight = bitmap.getHeight();
                                srcRect.set(0, 0, photoWidth, photoHeight);
                                // Only the alpha of this colour matters under SRC_IN.
                                paint.setColor(0xFF424242);
                                roundRect.set(dstRect);
                                // The offscreen layer keeps the mask limited to the avatar bounds;
                                // restoreToCount composites it back onto the canvas.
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
                            // While the bitmap is missing, every frame shows the fallback and
                            // repeats the contact image request.
                            drawFallback(canvas);
                            imageLoader.loadContactImage(
                                    contactItem.getDisplayId(),
                                    contactItem.getNumericId(), this, this,
                                    getContext());
                        }
                    } else {
                        drawFallback(canvas);
                    }
                } else {
                    drawFallback(canvas);
                }

                if (AppConfig.verboseLogging && canDraw()) {
                    // Verbose mode writes the display id at x 0, with its baseline 24 pixels below
                    // the top padding, in 16-pixel text.
                    canvas.drawText(contactItem.getDisplayId(), 0, getPaddingTop() + 24, textPaint);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private void drawFallback(Canvas canvas) {
        // Unlike AvatarView, no loader is required, so edit mode and unbound views still show the
        // default avatar.
        if (defaultAvatar != null
                && !defaultAvatar.isRecycled()) {
            int photoHeight = defaultAvatar.getHeight();
            int photoWidth = defaultAvatar.getWidth();
            srcRect.set(0, 0, photoWidth, photoHeight);
            if (roundCorners) {
                paint.setColor(0xFF424242);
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
        // No downloader is involved here, so a bound contact and a loader are enough to draw.
        return contactItem != null && imageLoader != null;
    }

    @Override
    public void onLoadFailed() {
        // No retry: the view shows the fallback until setPicItem binds a contact with another id.
        loadFailed = true;
    }

    @Override
    public void run() {
        // invalidate() belongs on the UI thread.
        invalidate();
    }

    /**
     * Used only for the verbose-mode display id text.
     */
    private final static TextPaint textPaint = new TextPaint();

    static {
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.parseColor("#66c3ea"));
        textPaint.setTextSize(16);
    }
}
