/*
 * Draws a recording button whose ring fills clockwise from the left as recording progress grows,
 * and drives a RecordManager through start, stop and cancel. state tracks idle (0), recording (1),
 * stopped (2) and consumed (3). The recorder's callbacks update progress and state from its own
 * thread and hand UI work to the main thread with post. When a time TextView or a dialog is
 * attached, the view forwards the elapsed length and, once the recording is consumed, a
 * VoiceRecord built from the recorder's file paths.
 */
package com.dordador.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dordador.imagetalk.R;
import com.dordador.imagetalk.model.VoiceRecord;
import com.dordador.speexwrapper.RecordManager;

public class RecordControlView extends View implements RecordManager.RecordListener
{
    /**
     * Shared by all instances. onDraw sets it on the paint before each arc because the hole-punch
     * step leaves the paint transparent.
     */
    private static int highlightColor = Color.parseColor("#CC1F77FF");
    private RecordManager recorder;
    private Drawable recordIcon;
    private Drawable flashIcon;
    private int iconWidth;
    private int iconHeight;
    private Rect iconBounds = new Rect();
    private Rect flashBounds = new Rect();
    /**
     * Given in dp; initViews multiplies it by the density, so a density of 2.0 gives a 10 px ring.
     */
    private float ringWidth = 5.0F;
    private Paint paint;
    private RectF ringBounds = new RectF();
    private int state = 0;
    /**
     * Recorder-supplied fraction, drawn as progress × 360 degrees; 0.25 gives a quarter ring.
     */
    private float progress;
    private TextView recordTimeText;
    private int recordLength;
    private int frameCount;
    private PorterDuffXfermode xferMode;
    private int centerX;
    private int centerY;
    private float innerRadius;
    private RecordControlDialog recordDialog;

    public RecordControlView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initViews(context);
    }

    public RecordControlView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initViews(context);
    }

    public RecordControlView(Context context)
    {
        super(context);
        initViews(context);
    }

    private void initViews(Context context)
    {
        // SRC_OUT scales the source by the inverse of the layer's alpha, so a transparent circle
        // drawn with it clears whatever lies under it.
        xferMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Resources res = context.getResources();
        recordIcon = res.getDrawable(R.drawable.icon_recording_large);
        iconWidth = recordIcon.getIntrinsicWidth();
        iconHeight = recordIcon.getIntrinsicHeight();
        // 得到屏幕像素密度
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        ringWidth = dm.density * ringWidth;
        paint.setColor(highlightColor);
        paint.setStyle(Paint.Style.FILL);
        flashIcon = res.getDrawable(R.drawable.icon_recording_flash);
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        // The centre is relative to this view because canvas coordinates in onDraw start at its
        // top-left corner.
        centerX = (right - left) / 2;
        centerY = (bottom - top) / 2;
        int l = centerX - iconWidth / 2;
        int t = centerY - iconHeight / 2;
        int r = iconWidth + l;
        int b = iconHeight + t;
        iconBounds.set(l, t, r, b);
        ringBounds.set(iconBounds);         //由ring的原象icon确定遮罩层的显示位置
        // Example: a 120 px wide icon with a 10 px ring gives an inner radius of 50, leaving a 10
        // px band.
        innerRadius = ringBounds.width() / 2.0F - ringWidth;
        l = centerX - flashIcon.getIntrinsicWidth() / 2;
        t = centerY - flashIcon.getIntrinsicHeight() / 2;
        r = flashIcon.getIntrinsicWidth() + l;
        b = flashIcon.getIntrinsicHeight() + t;
        flashBounds.set(l, t, r, b);
    }

    public void startRecord()
    {
        // Works only from idle. Each recording gets a new RecordManager, and this view becomes its
        // listener.
        if (state == 0)
        {
            recorder = RecordManager.create();
            recorder.setListener(this);
            // 开始录音
            recorder.start();
            state = 1;
            invalidate();
        }
    }

    public void stopRecord()
    {
        if (recorder != null) 
        {
            recorder.stop();
            // State 2 keeps the ring at its last progress until onRecordConsumed moves to 3.
            state = 2;
            invalidate();
        }
    }

    public void cancelRecord()
    {
        if (recorder != null)
        {
            recorder.cancel();
            // 恢复初始状态
            state = 0;
            invalidate();
        }
    }

    /**
     * Returns to idle without touching the recorder, so getPcmFile and getSpxFile still report the
     * last recording's paths.
     */
    public void reset()
    {
        state = 0;
        progress = 0.0F;
        invalidate();
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        recordIcon.setBounds(iconBounds);
        recordIcon.draw(canvas);
        if (state == 1)
        {
            float totalSweep = progress * 360.0F;
            // Drawing into a separate layer limits the SRC_OUT clear to the arc; on the main
            // canvas it would also erase the icon underneath.
            int sc = canvas.saveLayer(ringBounds, null, Canvas.ALL_SAVE_FLAG);
            paint.setColor(highlightColor);
            // 从左边向右爬动 实现 animate
            canvas.drawArc(ringBounds, 180.0F, totalSweep, true, paint);
            // 用SRC_OUT挖空内圆，形成圆环
            paint.setXfermode(xferMode);
            paint.setColor(Color.TRANSPARENT);
            canvas.drawCircle(centerX, centerY, innerRadius, paint);
            paint.setXfermode(null);
            canvas.restoreToCount(sc);

        }
        else if (state == 2)
        {
            float sweep = progress * 360.0F;
            int sc = canvas.saveLayer(ringBounds, null, Canvas.ALL_SAVE_FLAG);
            paint.setColor(highlightColor);
            canvas.drawArc(ringBounds, 180.0F, sweep, true, paint);
            paint.setXfermode(xferMode);
            paint.setColor(Color.TRANSPARENT);
            canvas.drawCircle(centerX, centerY, innerRadius, paint);
            paint.setXfermode(null);
            canvas.restoreToCount(sc);

        }
        else if (state == 3) 
        {
            // 录音完成，额外绘制闪光图标
            float sweep = progress * 360.0F;
            int sc = canvas.saveLayer(ringBounds, null, Canvas.ALL_SAVE_FLAG);
            paint.setColor(highlightColor);
            canvas.drawArc(ringBounds, 180.0F, sweep, true, paint);
            paint.setXfermode(xferMode);
            paint.setColor(Color.TRANSPARENT);
            canvas.drawCircle(centerX, centerY, innerRadius, paint);
            paint.setXfermode(null);
            canvas.restoreToCount(sc);
            flashIcon.setBounds(flashBounds);
            flashIcon.draw(canvas);
        }
    }

    // progress update
    @Override
    public void onRecordLengthChanged(int length, int byteCount, float progress)
    {
        this.progress = progress;
        frameCount = byteCount;
        recordLength = length;
        // RecordManager 工作在非ui线程，需要重绘UI
        postInvalidate();
        
        // The label update runs on the UI thread through post, using the length and byte count
        // captured at this call.
        if (recordTimeText != null)
        {
            post(new RecordControlDialog.TimeUpdateTask(recordTimeText, recordLength, frameCount));
        }
    }

    @Override
    public void onRecordConsumed(String pcmFile)
    {
        // The consumed state adds the flash icon over the finished ring.
        state = 3;
        postInvalidate();
        if (recordDialog != null && recorder != null)
        {
            // Timestamp in whole seconds since the epoch. The record's file paths come from the
            // recorder that produced it.
            long currentSeconds = System.currentTimeMillis() / 1000;
            VoiceRecord vr = new VoiceRecord(null, null, recorder.getSpxPath(), recorder.getPcmPath(), recordLength,
                    currentSeconds);
            post(new RecordControlDialog.RecordDoneTask(recordDialog, vr));
        }
    }

    @Override
    public void onRecordError(int errorId)
    {
    }

    /**
     * Null until startRecord has created a recorder.
     */
    public String getPcmFile()
    {
        String pcmFile = null;
        if (recorder != null)
        {
            pcmFile = recorder.getPcmPath();
        }
        return pcmFile;
    }

    public String getSpxFile()
    {
        String spxFile = null;
        if (recorder != null) 
        {
            spxFile = recorder.getSpxPath();
        }
        return spxFile;
    }

    public void setRecordTimeText(TextView recordTimeText)
    {
        this.recordTimeText = recordTimeText;
    }

    public void setRecordControlDialog(RecordControlDialog dialog)
    {
        recordDialog = dialog;
    }
}
