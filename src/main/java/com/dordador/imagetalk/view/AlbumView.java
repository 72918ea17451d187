/*
 * Draws one picture stretched into the view's padded area, or a centered default cover when the
 * item lacks an id or picture or a fetch has failed. setPicItem stores the item and both loaders,
 * then either asks the downloader for a file that is not on disk or asks the image loader to
 * decode it. The view passes itself as listener and Runnable, so the callbacks switch the
 * showCover, downloading and loadFailed flags and run() redraws. While the decoded bitmap is not
 * yet cached, onDraw shows a cached thumbnail or a white fill and requests the image again. A
 * failed download or decode gets one extra download attempt, and only when the battery check
 * passes.
 */
package com.dordador.imagetalk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.dordador.imagetalk.R;
import com.dordador.imagetalk.model.Pictured;
import com.dordador.imagetalk.model.Photo3;
import com.dordador.imagetalk.model.Photo2;
import com.dordador.util.AppConfig;
import com.dordador.util.BatteryGate;
import com.dordador.util.ImageLoader;
import com.dordador.util.ImageSize;
import com.dordador.util.ImageUtils;
import com.dordador.util.PicLoader;

public class AlbumView extends View implements PicLoader.PicDownloadListener,
		ImageLoader.BitmapLoadListener, Runnable {
    /**
     * Item being shown; its display id is the cache key for the full bitmap and the prefix for
     * thumbnail keys.
     */
    private Pictured picItem = null;
    /**
     * Smaller variant taken from a Photo3 or Photo2 item, whose cached thumbnails stand in while
     * the full bitmap is missing; stays null for other item types.
     */
    private Pictured fallbackItem = null;
    private ImageLoader imageLoader = null;
    private PicLoader picDownloader = null;
    /**
     * Static, so every AlbumView shares this paint; bitmap filtering smooths the scaling from
     * srcRect to dstRect.
     */
    private static final Paint paint = new Paint(Paint.DITHER_FLAG
            | Paint.FILTER_BITMAP_FLAG);
    /**
     * Reused on each draw so onDraw allocates no rectangles.
     */
    private Rect srcRect = new Rect();
    private Rect dstRect = new Rect();
    private Rect coverRect = new Rect();
    private static final int backgroundColor = Color.parseColor("#ffffff");
    /**
     * Once true it disables the same-id shortcut in setPicItem, so binding the same item again
     * starts a new fetch.
     */
    private boolean loadFailed = false;
    private boolean showCover = false;
    /**
     * Only ever incremented, so the retry in the failure callbacks can run at most once per view
     * instance.
     */
    private int retryCount = 0;

    static {
        paint.setAntiAlias(true);
        paint.setDither(true);
    }
    private Drawable defaultCover;

    public AlbumView(Context context) {
        super(context);
        initView();
    }

    public AlbumView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public AlbumView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }
    
    /**
     * True from onPicDownloadStart until a success or failure callback; it only controls the
     * verbose-logging dot.
     */
    private boolean downloading = false;

    private void initView() {
        // Without this a View with no background can skip onDraw.
        setWillNotDraw(false);
        setWillNotCacheDrawing(false);
        defaultCover = getResources().getDrawable(R.drawable.default_album_cover);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Padded content area; it is recomputed in setPicItem and onDraw as well, because
        // setPicItem may run before any layout.
        dstRect.set(getPaddingLeft(), getPaddingTop(), getWidth()
                - getPaddingRight(), getHeight() - getPaddingBottom());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setPicItem(PicLoader logo, ImageLoader loader, Pictured picItem) {
        // if data is empty, state will be default. otherwise loading.
        if (picItem != null && (TextUtils.isEmpty(picItem.getDisplayId())
                || TextUtils.isEmpty(picItem.getPicture()))) {
            // use local predefined icon.
            {
                // Loaders are kept even on this path because the cover branch of onDraw draws only
                // when imageLoader is set.
                imageLoader = loader;
                this.picItem = picItem;
                this.picDownloader = logo;
                showCover = true;
                invalidate();
                return;
            }
        }

        // load pic item.
        if (!loadFailed && picItem != null && this.picItem != null) {
            if (TextUtils.isEmpty(this.picItem.getDisplayId()) == false
                    && TextUtils.isEmpty(picItem.getDisplayId()) == false) {
                if (this.picItem.getDisplayId().equals(picItem.getDisplayId())) {
                    invalidate();
                    return;
                }
            }
        }

        showCover = false;
        this.picItem = picItem;
        dstRect.set(getPaddingLeft(), getPaddingTop(), getWidth()
                - getPaddingRight(), getHeight() - getPaddingBottom());
        picDownloader = logo;
        this.imageLoader = loader;
        // Cleared first so a thumbnail of the previous item is never drawn for the new one.
        fallbackItem = null;
        if (this.picItem != null) {
            if (this.picItem instanceof Photo3) {
            	fallbackItem = ((Photo3) this.picItem).smallImage();
            } else if (this.picItem instanceof Photo2) {
                fallbackItem = ((Photo2) this.picItem).getThumbnail();
            }
            // An empty path is filled from the picture cache before the existence check below.
            if (TextUtils.isEmpty(this.picItem.getFullPath())) {
                ImageUtils.fillFullPathFromPicCache(getContext().getContentResolver(), this.picItem);
            }
            if (!ImageUtils.fileExists(this.picItem.getFullPath())) {
            	loadFailed = false;
            	picDownloader.downloadPic(this.picItem, this);
            } else if (!TextUtils.isEmpty(this.picItem.getFullPath())
                    && ImageUtils.fileExists(this.picItem.getFullPath())) {
                // The else-if reduces to "path is non-empty and the file exists", so the bitmap is
                // decoded from disk without a download.
                imageLoader.loadImage(this.picItem.getDisplayId(),
                        this.picItem.getFullPath(), this, this, this);
            }
        }

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        try {
        	// Recomputed on each frame so padding or size changes take effect without a new layout
        	// pass.
        	dstRect.set(getPaddingLeft(), getPaddingTop(), getWidth()
        			- getPaddingRight(), getHeight() - getPaddingBottom());
            if (this.picItem != null) {
                if (!showCover) {
                    // just a normally full size image.
                    if (canDraw()) {
                    	Bitmap bitmap= imageLoader.getCachedBitmap(picItem.getDisplayId());
                        if (bitmap != null && !bitmap.isRecycled()) {
                            int photoWidth = bitmap.getWidth();
                            int photoHeight = bitmap.getHeight();
                            srcRect.set(0, 0, photoWidth, photoHeight);
                            canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
                        } else {
                            // Any cached thumbnail is better than blank; white is painted only
                            // when none is found.
                            if (false == drawCachedBitmap(canvas)) {
                            	canvas.drawColor(backgroundColor);
                            }
                            
                            // While the bitmap is missing, every frame repeats the request,
                            // decoding if the file is on disk and downloading otherwise.
                            if (!TextUtils.isEmpty(this.picItem.getFullPath())
                            		&& ImageUtils.fileExists(this.picItem.getFullPath())) {
                                imageLoader.loadImage(picItem.getDisplayId(),
                                        picItem.getFullPath(), this, this, this);
                            } else {
                                picDownloader.downloadPic(picItem, this);
                            }
                        }
                    } else {
                    	canvas.drawColor(backgroundColor);
                    }
                } else { 
                	// show the default cover, scaled down to fit.
                	if (imageLoader != null) {
                		// Halves the cover size until it fits; an intrinsic 200x200 cover in a
                		// 90x120 area goes 200, 100, 50 and stops at 50x50. A zero-sized area ends
                		// the loop at 0x0, since 0 is not greater than 0.
                		int halfWidth = defaultCover.getIntrinsicWidth();
                		int halfHeight = defaultCover.getIntrinsicHeight();
                		while (halfWidth > dstRect.width()
                				|| halfHeight > dstRect.height()) {
                		    halfWidth /= 2;
                		    halfHeight /= 2;
                		}
                		// Centres the scaled cover; in the example left is dstRect.left plus (90 -
                		// 50) / 2 = 20.
                		int left = dstRect.left + (dstRect.width() - halfWidth) / 2;
                		int top = dstRect.top + (dstRect.height() - halfHeight) / 2;
                		coverRect.set(left, top, left + halfWidth, top + halfHeight);
                		defaultCover.setBounds(coverRect);
                		defaultCover.draw(canvas);
            		}
            	}
                // Verbose-mode marker: a dot at (20, 20) with radius 10, drawn in textPaint's
                // colour while a download is running.
                if (AppConfig.verboseLogging && canDraw() && downloading) {
                    canvas.drawCircle(20, 20, 10, textPaint);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private boolean canDraw() {
        return picItem != null && picDownloader != null && imageLoader != null;
    }

    @Override
    public void onPicDownloadFailed(Pictured fileItem) {
        showCover = true;
        downloading = false;
        // The retry needs a bound item, no earlier retry and a positive battery check; otherwise
        // loadFailed is set and the cover stays.
        if (picItem != null && retryCount <= 0 && BatteryGate.isBatteryOkForSync(getContext())) {
        	retryCount ++;
        	loadFailed = false;
        	picDownloader.downloadPic(this.picItem, this);
        } else {
        	loadFailed = true;
    	}
    }

    private boolean drawCachedBitmap(Canvas canvas) {
        try {
            if (this.picItem != null && fallbackItem != null) {
                String[] suffixes;
                // Which cached thumbnail sizes are tried depends on the view's thumbnail width:
                // 200 gives 80x80, 160x160, 320x320; 500 adds the exact size string; above 640
                // only 40x40 and 80x80 are tried.
                ImageSize size = ImageUtils.getThumbSize(this);
                String sizeString = size.toString();
                if (size.width <= 160) {
                	suffixes = new String[] { "80x80", "160x160" };
                } else if (size.width <= 320) {
                	suffixes = new String[] { "80x80", "160x160", "320x320" };
                } else if (size.width <= 640) {
                	suffixes = new String[] { "80x80", "160x160", "320x320", sizeString };
                } else {
                	suffixes = new String[] { "40x40", "80x80" };
                }
                
                Bitmap bitmap = null;
                
                // try cached thumbnails of the fallback item first, then of the item itself.
                if (null != fallbackItem && !TextUtils.isEmpty(fallbackItem.getDisplayId())) {
                	for (int i=0; i<suffixes.length; i++) {
                		bitmap = imageLoader.getCachedBitmap(fallbackItem.getDisplayId() + "_" + suffixes[i]);
                		if (null != bitmap) {
                			break;
                		}
                	}
                }
                
                if (null == bitmap && null != picItem && !TextUtils.isEmpty(picItem.getDisplayId())) {
	            	for (int i=0; i<suffixes.length; i++) {
	            		bitmap = imageLoader.getCachedBitmap(picItem.getDisplayId() + "_" + suffixes[i]);
                		if (null != bitmap) {
                			break;
                		}
	            	}
            	}
                
                // The whole bitmap is stretched to dstRect, so the aspect ratio is not kept.
                if (bitmap != null && !bitmap.isRecycled()) {
                    int photoWidth = bitmap.getWidth();
                    int photoHeight = bitmap.getHeight();
                    srcRect.set(0, 0, photoWidth, photoHeight);
                    canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same retry rule as a failed download, except that downloading is left as it was.
     */
    @Override
    public void onLoadFailed() {
        showCover = true;
        
        if (picItem != null && retryCount <= 0 && BatteryGate.isBatteryOkForSync(getContext())) {
        	retryCount ++;
        	loadFailed = false;
        	picDownloader.downloadPic(this.picItem, this);
        } else {
        	loadFailed = true;
    	}

    }

    @Override
    public void onPicDownloadSucceed(Pictured fileItem) {
    	downloading = false;
    	showCover = false;
        // Decodes from the bound picItem's path, not from fileItem's.
        imageLoader.loadImage(picItem.getDisplayId(), picItem.getFullPath(),
                this, this, this);
    }

    @Override
    public void run() {
        // invalidate() belongs on the UI thread, unlike the postInvalidate() used in
        // onPicDownloadStart.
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
        // postInvalidate() can be called from any thread, so the dot can appear before the
        // download finishes.
        postInvalidate();
    }
}
