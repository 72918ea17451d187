/*
 * Star rating view that draws numStars bitmaps in a centered row. Whole stars up to the rating are
 * filled, and the next star is partly filled through a clip layer. While the bar accepts touches
 * and the rating is zero or less, a hint text is shown. onMeasure builds the star cells that
 * onDraw and touch handling both read, so it has to run before either. Touches set the rating in
 * whole stars and report the final value to the listener when the gesture ends or is cancelled.
 */
package com.dordador.imagetalk.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.dordador.imagetalk.R;

import java.util.ArrayList;

public class XRatingBar extends View {
    /**
     * Called only from touch handling and always with fromUser true; setRating does not notify.
     */
    public static interface OnRatingBarChangeListener {
        void onRatingChanged(XRatingBar bar, float ratingBar, boolean fromUser);
    }

    /**
     * Shared by every instance; filtering and dithering smooth bitmaps that are scaled into their
     * cells.
     */
    private final static Paint bitmapPaint = new Paint( Paint.FILTER_BITMAP_FLAG |  Paint.DITHER_FLAG);
    
    /**
     * One cell per star, rebuilt on every measure; each cell includes the spacing around its
     * bitmap.
     */
    private ArrayList<Rect> starRects;
    
    
    private Bitmap starNormal,starSelected;
    /**
     * The whole-bitmap source area, also used to draw the selected bitmap.
     */
    private Rect starSourceRect;
    
    /**
     * Layered star whose clip layer is set to the fractional part of the rating.
     */
    private LayerDrawable percentDrawable;
    
    private int numStars = 5;
    private int starSpacingVertical, starSpacingHorizontal;
    private int paddingHorizontal;
    private int starStepWidth, starStepHeight;
    
    private float rating;
    
    private OnRatingBarChangeListener ratingChangeListener;
    
    private boolean userSeekable = true;
    
    private Rect drawRect;
    
    private int hintTextSize=8;
    private TextPaint hintPaint;
    /**
     * Depth of the font's lowest point below the baseline; subtracting it from the view height
     * keeps descenders inside the view.
     */
    private float hintBaseline=0;
    
    
    public XRatingBar(Context context) {
        super(context);
        drawRect = new Rect();
        starRects = new ArrayList<Rect>();
        hintPaint=new TextPaint();
        initResources();
    }
    
    public XRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        drawRect = new Rect();
        starRects = new ArrayList<Rect>();
        hintPaint=new TextPaint();
        initResources();
    }
    
    public XRatingBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        drawRect = new Rect();
        starRects = new ArrayList<Rect>();
        hintPaint=new TextPaint();
        initResources();
    }
    
    private void initResources() {
        Resources res = getResources();
        
        starNormal = ((BitmapDrawable)res.getDrawable(R.drawable.btn_rating_star_normal)).getBitmap();
        starSelected = ((BitmapDrawable)res.getDrawable(R.drawable.btn_rating_star_selected)).getBitmap();
        starSourceRect=new Rect(0, 0, starNormal.getWidth(),starNormal.getHeight());
        
        percentDrawable = (LayerDrawable)res.getDrawable(R.drawable.percent_rating_star);
        starSpacingHorizontal = res.getDimensionPixelSize(R.dimen.rating_bar_star_horziontal_spacing);
        starSpacingVertical = res.getDimensionPixelSize(R.dimen.rating_bar_star_vertical_spacing);
        paddingHorizontal = res.getDimensionPixelSize(R.dimen.rating_bar_star_horizontal_padding);
        
        hintTextSize=res.getDimensionPixelSize(R.dimen.rating_bar_hint_text_size);
        
        hintPaint.setAntiAlias(true);
        hintPaint.setTextAlign(Paint.Align.CENTER);
        hintPaint.setTextSize(hintTextSize);
        hintPaint.setColor(res.getColor(R.color.clickable_text_color_grey));
        hintBaseline=Math.abs(hintPaint.getFontMetrics().bottom);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        // Example: 20 px stars with spacing 2 and padding 5 give a 24 px step and a desired width
        // of 5 times 24 plus 10, which is 130.
        starStepWidth = starNormal.getWidth() + starSpacingHorizontal * 2;
        starStepHeight = starNormal.getHeight() + starSpacingVertical * 2;
        
        
        int desiredWidth = numStars * starStepWidth + paddingHorizontal * 2;
        
        int desiredHeight = starStepHeight;
        if (starNormal != null) {
        	setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec),
        			resolveSize(desiredHeight, heightMeasureSpec));
        }
        
        // Centers the row; if the measured width is less than desired, the offset goes negative
        // and the outer stars reach past the edges.
        int starLeft = (getMeasuredWidth() - desiredWidth) / 2;
        
        starRects.clear();
        for (int i = 0; i < numStars; i++) {
            int l = starLeft + i * starStepWidth;
            int t = 0;
            // Neighboring cells touch, so a touch between two bitmaps still falls inside a star's
            // cell.
            int r = l + starStepWidth;
            int b = starStepHeight ;
            starRects.add(new Rect(l, t, r,b));
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        int integerStar = (int)rating;
        for (int i = 0; i < starRects.size(); i++) {
            Rect r = starRects.get(i);
            
            // Centers the bitmap inside its cell, both horizontally and vertically.
            int left=(r.right+r.left)/2-starNormal.getWidth()/2;
            int top=r.top;
            top=(r.bottom+top)/2-starNormal.getHeight()/2;
            
            int right=starNormal.getWidth()+left;
            int bottom=starNormal.getHeight()+top;
            
            drawRect.set(left, top, right, bottom);
            
            // Example: a rating of 3.4 selects stars 1 to 3, then the block below draws star 4
            // clipped at level 4000 of 10000.
            if (i+1 <= integerStar) {
                canvas.drawBitmap(starSelected,  starSourceRect, drawRect, bitmapPaint);
            } else {
                canvas.drawBitmap(starNormal,  starSourceRect, drawRect, bitmapPaint);
            }
        }
        
        float floatStar = rating - integerStar;
        if (floatStar > 0) {
            if (percentDrawable != null) {
                ClipDrawable cd = (ClipDrawable) percentDrawable.findDrawableByLayerId(R.id.percent_rating_star_clip);
                // ClipDrawable levels run from 0 to 10000, so the fraction is scaled by 10000.
                cd.setLevel((int)(10000 * floatStar));
            }
            
            int i=integerStar;
            Rect r = starRects.get(i);
            
            int left=(r.right+r.left)/2-starNormal.getWidth()/2;
            int top=r.top;
            top=(r.bottom+top)/2-starNormal.getHeight()/2;
            
            int right=starNormal.getWidth()+left;
            int bottom=starNormal.getHeight()+top;
            
            drawRect.set(left, top, right, bottom);
            
            percentDrawable.setBounds(drawRect);
            percentDrawable.draw(canvas);
        }
        
        // The hint is centered horizontally and sits on the bottom edge.
        if(userSeekable && rating<=0){
        	float x= getWidth()/2;
        	float y=getHeight()-hintBaseline;
        	String hintText=getResources().getString(R.string.rating_bar_hint);
        	canvas.drawText(hintText, x, y, hintPaint);
        }
        
    }
    
    public float getRating() {
        return rating;
    }
    
    public void setRating(float r) {
        // postInvalidate allows calls from any thread; the value is not range-checked here.
        rating = r;
        postInvalidate();
    }
    
    public void setOnRatingBarChangeListener(OnRatingBarChangeListener l) {
    	ratingChangeListener = l;
    }
    
    public void setUserSeekable(boolean seekable) {
        this.userSeekable = seekable;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Claims the whole gesture while seekable and enabled; returning false otherwise lets
        // touches go to other views.
        if (userSeekable && isEnabled()) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            	setPressed(true);
                updateRatingFromTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                updateRatingFromTouch(event);
                // Stops parents such as scrolling containers from taking over the gesture while
                // the finger drags across the stars.
                ViewParent parent = getParent() ;
                if (parent != null) {
                	parent.requestDisallowInterceptTouchEvent(true);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                updateRatingFromTouch(event);
                // fall through
            case MotionEvent.ACTION_CANCEL:
                if (ratingChangeListener != null) {
                	ratingChangeListener.onRatingChanged(this, getRating(),true);
                }
                setPressed(false);
                invalidate();
                break;
            }
            
            return true;
        }
        
        return false;
    }
    
    /**
     * Left of the first cell gives 0, and right of the last gives numStars. Inside the row, the
     * rating becomes the index plus one of the cell holding the point, and a point in no cell,
     * such as one below the row, leaves it unchanged. Example: with 24 px cells starting at x 10,
     * x 60 falls in the third cell, so the rating is 3.
     */
    private void updateRatingFromTouch(MotionEvent e) {
        int x = (int)e.getX();
        
        int l=starRects.get(0).left;
        int r=starRects.get(starRects.size()-1).right;
        
        if (x < l) {
            rating = 0;
        } else if (x > r) {
            rating = numStars;
        } else {
            int y = (int)e.getY();
            for (int i = 0; i < starRects.size(); i++) {
                Rect rect = starRects.get(i);
                if (rect.contains(x, y)) {
                    rating = i + 1;
                    return;
                }
            }
        }
    }
}
