/*
 * Draws the current time straight onto the canvas with one white, shadowed TextPaint, redrawing
 * once per second while the view is attached. On attach it registers a settings observer and
 * starts a tick; the tick fetches new text from ImageUtils.formatTimeOfDay, invalidates, and
 * reschedules itself for the next whole second. On detach it stops the tick and unregisters the
 * observer. onMeasure sizes the view to the text's line height, and onDraw paints the stored text
 * at the top-left.
 */
package com.dordador.widget;

import android.content.Context;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;

import com.dordador.util.ImageUtils;
import com.dordador.imagetalk.R;

import java.util.Calendar;

public class DigitalClockAbstract extends View {

    public DigitalClockAbstract(Context context) {
        super(context);
        init(context);
    }

    public DigitalClockAbstract(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    Calendar calendar;
    private String timeFormat;

    private SettingsObserver observer;
    private boolean detached = false;
    private Handler handler;
    private Runnable tickRunnable;

    private TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private Paint.FontMetrics fontMetrics;
    private int textHeight = 0;
    private String timeText;

    private void init(Context context) {
        Resources resources = context.getResources();

        if (calendar == null) {
            calendar = Calendar.getInstance();
        }

        // for monitor 24/12 hour setting value.
        observer = new SettingsObserver();

        // init timeFormat.
        updateFormat();

        textPaint.setColor(Color.WHITE);
        textPaint
                .setTextSize(getContext()
                        .getResources()
                        .getDimensionPixelSize(
                                R.dimen.home_update_list_header_time_text_size));
        textPaint.setTextAlign(Paint.Align.LEFT);

        fontMetrics = textPaint.getFontMetrics();
        // Line height is the font's full extent, rounded up: for top -20.4 and bottom 5.3 it is
        // ceil(25.7) = 26 px. onMeasure uses this as the fixed height.
        textHeight = (int) Math.ceil(fontMetrics.bottom - fontMetrics.top);

        // Shadow with a 1.3 px blur radius, offset 1.3 px right and down, in dark gray.
        textPaint.setShadowLayer(1.3f, 1.3f, 1.3f, Color.parseColor("#333333"));
    }

    @Override
    protected void onAttachedToWindow() {
        detached = false;

        super.onAttachedToWindow();

        getContext()
                .getContentResolver()
                .registerContentObserver(Settings.System.CONTENT_URI, true,
                        observer);

        handler = new Handler();
        tickRunnable = new Runnable() {
            public void run() {
                // Stops a tick that was already dequeued when the view detached.
                if (detached)
                    return;

                timeText = ImageUtils.formatTimeOfDay(System
                        .currentTimeMillis());
                invalidate();

                long now = SystemClock.uptimeMillis();
                // Aligns the next tick to a whole second of uptime, so a tick at 12345 schedules
                // the next at 13000.
                long next = now + (1000 - now % 1000);
                handler.postAtTime(tickRunnable, next);
            }
        };
        // Runs the first tick at once, so timeText is set by the time attaching finishes.
        tickRunnable.run();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize;
        int heightSize;

        int desiredWidth = getSuggestedMinimumWidth();
        int desiredHeight = textHeight;

        widthSize = getDefaultSize(desiredWidth, widthMeasureSpec);
        // Height ignores heightMeasureSpec and always equals textHeight; width follows the spec,
        // with the suggested minimum as the default.
        heightSize = desiredHeight;

        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        detached = true;
        handler.removeCallbacks(tickRunnable);
        getContext().getContentResolver().unregisterContentObserver(observer);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Putting the baseline at -top moves the text down so its tallest glyphs start at y = 0;
        // with top -20.4 the baseline sits at 20.4.
        canvas.drawText(timeText, 0, -fontMetrics.top, textPaint);

    }

    private void updateFormat() {
        DateFormat.is24HourFormat(getContext());
        timeFormat = "k:mm:ss";
    }

    private final class SettingsObserver extends ContentObserver {

        public SettingsObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            updateFormat();
        }
    }
}
