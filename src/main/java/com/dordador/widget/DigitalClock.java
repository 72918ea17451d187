/*
 * Shows the current time as text, refreshed once per second while the view is attached to a
 * window. Attaching registers a settings observer and starts a tick that reschedules itself on a
 * new Handler. Detaching sets detached, removes the pending tick and unregisters the observer, so
 * attach and detach must come in pairs.
 */
package com.dordador.widget;

import android.content.Context;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Calendar;

public class DigitalClock extends TextView {

    public DigitalClock(Context context) {
        super(context);
        init(context);
    }

    public DigitalClock(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Reused on each tick and set to the current time just before formatting.
     */
    Calendar calendar;
    String timeFormat;

    private SettingsObserver observer;
    private boolean detached = false;
    private Handler handler;
    private Runnable tickRunnable;

    private void init(Context context) {
        Resources resources = context.getResources();

        if (calendar == null) {
            calendar = Calendar.getInstance();
        }

        // for monitor 24/12 hour setting value.
        observer = new SettingsObserver();

        // init timeFormat.
        updateFormat();
    }

    @Override
    protected void onAttachedToWindow() {
        detached = false;

        super.onAttachedToWindow();

        getContext().getContentResolver().registerContentObserver(
                Settings.System.CONTENT_URI, true, observer);

        handler = new Handler();
        tickRunnable = new Runnable() {
            public void run() {
                // Stops a tick that was already dequeued when the view detached.
                if (detached)
                    return;

                calendar.setTimeInMillis(System.currentTimeMillis());
                setText(DateFormat.format(timeFormat, calendar));
                invalidate();

                long now = SystemClock.uptimeMillis();
                // Schedules the next tick at the next whole second of uptime: with now = 12345,
                // next is 12000 + 1000 = 13000; with now exactly 13000, next is 14000.
                long next = now + (1000 - now % 1000);
                handler.postAtTime(tickRunnable, next);
            }
        };
        // Runs the first tick at once, so the text is set on attach rather than a second later.
        tickRunnable.run();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        detached = true;
        handler.removeCallbacks(tickRunnable);
        getContext().getContentResolver().unregisterContentObserver(observer);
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
