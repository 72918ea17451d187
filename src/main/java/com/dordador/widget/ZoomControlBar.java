/*
 * Lays out a vertical zoom bar made of the zoomIn and zoomOut views, a track view and a thumb, and
 * turns touch positions on the track into a zoom fraction. onSizeChanged fixes the track's length
 * and padding. dispatchTouchEvent maps each touch to a track offset and calls performZoom once the
 * finger has moved far enough. onLayout places the thumb from that offset or, after setZoomIndex,
 * from the index. A degree of 180 flips which end the track is measured from.
 */
package com.dordador.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dordador.imagetalk.R;

/**
 * 缩放控制
 */
public class ZoomControlBar extends ZoomControl {
    private boolean dragging;
    private View slider;
    private int viewHeight;
    private int trackPadding;
    private int trackLength;
    private int endCapHeight;

    public ZoomControlBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupSlider(context);
    }

    public ZoomControlBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupSlider(context);
    }

    public ZoomControlBar(Context context) {
        super(context);
        setupSlider(context);
    }

    private void setupSlider(Context context) {
        slider = new View(context);
        slider.setBackgroundResource(R.drawable.zoom_slider_bar);
        addView(slider);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        viewHeight = h;
        endCapHeight = zoomIn.getMeasuredHeight();
        // 两端按钮之外再留出15像素的间距
        trackPadding = endCapHeight + 15;
        // Example: a height of 300 and end caps 40 tall give a padding of 55 and a track length of
        // 190.
        trackLength = viewHeight - (2 * trackPadding);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean changed = false;
        if (isEnabled() && viewHeight != 0) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    setPressed(true);
                    dragging = false;
                // ACTION_DOWN falls through here on purpose, so the first touch is mapped onto the
                // track too.
                case MotionEvent.ACTION_MOVE:
                    int y = (int) event.getY();
                    if (degree == 180) {
                        y = y - trackPadding;
                    } else {
                        // In the default orientation the offset counts up from the track's bottom,
                        // and at 180 from its top: on the 300-high example, a touch at y 100 maps
                        // to 145 or 45, and the result is then clamped to 0 through trackLength.
                        y = viewHeight - trackPadding - y;
                    }
                    y = (y < 0) ? 0 : y;
                    y = (y > trackLength) ? trackLength : y;

                    // check if we have dragged the thumb
                    if (!dragging) {
                        int diff = sliderPosition - y;
                        // A move of more than 10 pixels from the stored position starts a drag;
                        // while sliderPosition is -1 after setZoomIndex, any offset above 9
                        // qualifies.
                        if (diff > 10 || diff < -10) {
                            dragging = true;
                        }
                    }

                    // update if we have dragged the thumb
                    if (dragging) {
                        double scaleDegree = 1.0 * y / trackLength;
                        performZoom(scaleDegree);
                        sliderPosition = y;
                    }
                    requestLayout();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    setPressed(false);
                    closeZoomControl();
                    break;
            }
            // Every event is consumed while the bar is enabled and sized, and none is passed to
            // the child views through this method.
            changed = true;
        }
        return changed;
    }

    @Override
    public void setDegree(int degree) {
        // Switching to or from 180 swaps the ends where zoomIn and zoomOut sit, so a new layout is
        // needed.
        if (degree == 180 || this.degree == 180) {
            requestLayout();
        }
        super.setDegree(degree);
    }

    @Override
    public void setZoomMax(int zoomMax) {
        super.setZoomMax(zoomMax);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // With zoomMax 0 nothing is placed, which also keeps the division below from dividing by
        // zero.
        if (zoomMax != 0) {
            int width = r - l;
            // position slider
            slider.layout(0, trackPadding, width, viewHeight - trackPadding);

            int currY;
            if (sliderPosition != -1) {
                currY = sliderPosition;
            } else {
                // Example: trackLength 190, zoomIndex 3 and zoomMax 10 give 57, which becomes 245
                // - 57 = 188 from the top normally, or 55 + 57 = 112 at 180.
                currY = (int) ((double) trackLength * zoomIndex / zoomMax);
            }

            if (degree == 180) {
                zoomOut.layout(0, 0, width, endCapHeight);
                zoomIn.layout(0, viewHeight - endCapHeight, width, viewHeight);
                currY += slider.getTop();
            } else {
                zoomIn.layout(0, 0, width, endCapHeight);
                zoomOut.layout(0, viewHeight - endCapHeight, width, viewHeight);
                currY = slider.getBottom() - currY;
            }

            int height = thumb.getMeasuredHeight();
            // center the thumb on the current position
            int arrowTop = currY - (height / 2);

            thumb.layout(0, arrowTop, width, currY + (height / 2));

        }
    }

    @Override
    public void setZoomIndex(int index) {
        super.setZoomIndex(index);
        // -1 makes onLayout derive the thumb position from the index instead of the last dragged
        // offset.
        sliderPosition = -1;
        requestLayout();
    }

    /** 同时设置滑条的按下状态 */
    @Override
    public void setPressed(boolean state) {
        slider.setPressed(state);
        super.setPressed(state);
    }

}
