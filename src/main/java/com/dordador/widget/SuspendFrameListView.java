/*
 * Draws a translucent bar over a list, with a left-hand caption and a nine-patch button on its
 * right, and handles touches on that button before the list sees them. Each dispatchDraw computes
 * the bar's vertical position from the first two children and keeps the drawn rectangle in
 * frameRect for the touch code. The button's hit area comes from the drawable bounds set during
 * that draw. A press on the button swaps in a pressed background, sliding off restores it, and
 * releasing while still pressed calls the registered listener.
 */
package com.dordador.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.TextView;

import com.dordador.imagetalk.R;
import com.dordador.imagetalk.view.UpdateLoadListView;

/**
 * 顶部带悬浮框（左侧文字和按钮）的列表，处理悬浮按钮的 touch 事件
 */
public class SuspendFrameListView extends UpdateLoadListView {
    /**
     * Touch offsets in density-independent units, multiplied by the truncated screen density in
     * dispatchTouchEvent.
     */
    public static int touchPaddingX = 10;
    public static int touchPaddingY = 5;
    // 悬浮框高度
    int layoutHeight;
    // 显示在悬浮框左侧的文字
    String leftText;
    // 显示在悬浮框按钮处的文字
    String btnText;
    // 悬浮框按钮的背景
    NinePatchDrawable buttonBackground;
    // 按钮被按下的flag
    boolean btnPressed = false;
    // flag 是否显示悬浮框
    boolean frameVisible = false;
    // 当前屏幕的像素密度
    float density;
    // 保存悬浮窗Rect
    Rect frameRect;
    // 按钮点击事件listener
    OnBtnClickListener btnClickListener;

    public interface OnBtnClickListener {
        public void onClick();
    }

    public SuspendFrameListView(Context context) {
        super(context);
        initViews();
    }

    public SuspendFrameListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public SuspendFrameListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        // The normal background; dispatchTouchEvent swaps this field between this and the pressed
        // drawable, and dispatchDraw sets the bounds of whichever one is current.
        buttonBackground = (NinePatchDrawable) getResources().getDrawable(R.drawable.btn_title_edit_background);

        layoutHeight = getResources().getDimensionPixelSize(R.dimen.suspend_layout_height);

        btnText = getResources().getString(R.string.edit);

        // The count starts at 0 until setLeftText supplies a real caption.
        leftText = getResources().getString(R.string.friends_count_template, 0);

        header.setBackgroundColor(getResources().getColor(R.color.navigation_layout_background));
        header.findViewById(R.id.update_load_list_header_bottom_line)
                .setBackgroundResource(R.drawable.line_black);

        // Density is read from the default display so the touch offsets can be scaled from dp to
        // pixels.
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getContext().getSystemService(
                Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(dm);
        density = dm.density;
    }

    public void setLeftText(String strText) {
        leftText = strText;
        invalidate();
    }

    public void setBtnText(String strText) {
        btnText = strText;
        invalidate();
    }

    /**
     * Sets the flag only; the bar shows on the next redraw.
     */
    public void ShowSuspendFrame() {
        frameVisible = true;
    }

    public void UnShowSuspendFrame() {
        frameVisible = false;
        invalidate();
    }

    /**
     * Shows the frame again with its button labelled like the given edit text.
     */
    public void setSuspendFrame(TextView editText) {
        btnText = editText.getText().toString();
        frameVisible = true;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // At least two children must be laid out, since the bar's position is measured from them.
        if (getChildAt(1) != null && frameVisible) {
            // 获取头部header可见的first view item 位置
            int firstItemPosition = getFirstVisiblePosition();

            // Example: with layoutHeight 40 and the second child's bottom at 100, the bar's top is
            // 60; if the first visible position is 1 and the first child ends at 30, the top
            // becomes -10 and is then clamped to 0.
            int y = getChildAt(1).getBottom() - layoutHeight;
            // 如果header只拉出第一项则悬浮框显示在第一个View下方
            if (firstItemPosition == 1 && getChildAt(0) != null) {
                y = getChildAt(0).getBottom() - layoutHeight;
            }
            // Once the computed top would go above the view, or the header has scrolled off, the
            // frame sticks at the view's top edge and floats over the list.
            if (y <= 0 || firstItemPosition > 1) {
                y = 0;
            }

            canvas.save();
            // 绘制悬浮框
            Paint paint = new Paint();
            paint.setColor(getResources().getColor(R.color.suspend_background_color));
            // 204 of 255 leaves the bar about 80 percent opaque.
            paint.setAlpha(204);
            int top = y;
            int bottom = top + layoutHeight;
            int width = getWidth();
            Rect rect = new Rect(0, top, width, bottom);
            frameRect = rect;// 保存Rect 用于touch事件中坐标类型的判断
            canvas.drawRect(rect, paint);

            paint.setColor(getResources().getColor(R.color.suspend_background_topline_color));
            // Two one-pixel lines, in the top-line and bottom-line colours, are drawn just below
            // the bar.
            rect = new Rect(0, bottom, width, bottom + 1);
            canvas.drawRect(rect, paint);

            paint.setColor(getResources().getColor(R.color.suspend_background_bottomline_color));
            rect = new Rect(0, bottom + 1, width, bottom + 2);
            canvas.drawRect(rect, paint);
            canvas.restore();

            // 绘制悬浮框上的左侧文本
            canvas.save();

            TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG
                    | Paint.SUBPIXEL_TEXT_FLAG | Paint.DEV_KERN_TEXT_FLAG);
            textPaint.setColor(getResources().getColor(R.color.text_color_hint));
            textPaint.setTextSize(getResources().getDimension(R.dimen.suspend_layout_lefttext_size));
            int x = (int) getResources().getDimension(R.dimen.suspend_layout_14dip);

            int h = (int) getResources().getDimension(R.dimen.suspend_layout_10dip);
            // The caption's baseline sits h pixels above the bar's bottom edge, indented x pixels
            // from the left.
            canvas.drawText(leftText, x, top + layoutHeight - h, textPaint);
            canvas.restore();

            // 绘制悬浮框上的按钮背景
            canvas.save();
            int btnWidth = (int) getResources().getDimension(R.dimen.suspend_layout_54dip);
            int paddingTop = (int) getResources().getDimension(R.dimen.suspend_layout_5dip);
            int paddingRight = (int) getResources().getDimension(R.dimen.suspend_layout_10dip);
            int btnHeight = (int) getResources().getDimension(R.dimen.suspend_layout_28dip);
            // The button is anchored to the right edge: it starts btnWidth in from that edge, ends
            // paddingRight short of it, and runs from paddingTop below the bar's top down to
            // btnHeight below it.
            Rect r = new Rect(getWidth() - btnWidth, top + paddingTop, getWidth() - paddingRight,
                    top + btnHeight);

            buttonBackground.setBounds(r);
            buttonBackground.draw(canvas);
            canvas.restore();

            // 绘制悬浮框上按钮添加的文字
            canvas.save();
            TextPaint textPaint1 = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG
                    | Paint.SUBPIXEL_TEXT_FLAG | Paint.DEV_KERN_TEXT_FLAG);
            textPaint1.setAntiAlias(true);
            textPaint1.setDither(true);
            textPaint1.setSubpixelText(true);
            textPaint1.setColor(getResources().getColor(R.color.text_color_hint));

            textPaint1.setTextSize(getResources().getDimension(R.dimen.suspend_layout_edittext_size));
            int offsetBX = (int) getResources().getDimension(R.dimen.suspend_layout_11dip);
            int offsetBY = (int) getResources().getDimension(R.dimen.suspend_layout_7dip);

            // The label's baseline is offsetBY above the button's bottom, and the label starts
            // offsetBX inside the button's left edge.
            canvas.drawText(btnText, r.left + offsetBX, r.bottom - offsetBY, textPaint1);
            canvas.restore();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // 通过px密度计算touch点击在Y方向的偏移量
        int y = ((int) density) * touchPaddingY;
        // 通过px密度计算touch点击在X方向的偏移量
        int x = ((int) density) * touchPaddingX;
        // The offsets above use the density truncated to an int, so at density 1.5 the hit box is
        // the button's bounds shifted 10 px right and 5 px down, and at 3.0 it is shifted by 30
        // and 15; the box is moved, not enlarged.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:

                if (buttonBackground == null)
                    return false;

                Rect rect = new Rect(buttonBackground.getBounds().left + x,
                                     buttonBackground.getBounds().top + y,
                                     buttonBackground.getBounds().right + x,
                                     buttonBackground.getBounds().bottom + y);

                // A press on the button returns true at once, so the list never receives this down
                // event.
                if (frameVisible && rect.contains((int) ev.getX(), (int) ev.getY())) {
                    buttonBackground = (NinePatchDrawable) getResources().getDrawable(R.drawable.btn_title_edit_pressed_background);
                    btnPressed = true;
                    invalidate();// 按钮状态改变后重绘按钮背景
                    return true;
                }
                else
                    btnPressed = false;

                // A press elsewhere on the visible bar is also swallowed, which keeps taps on the
                // bar from reaching list rows beneath it.
                if (frameVisible && frameRect != null && frameRect.contains((int) ev.getX(), (int) ev.getY()))
                    return true;
                break;
            case MotionEvent.ACTION_MOVE:

                if (buttonBackground == null)
                    return false;

                rect = new Rect(buttonBackground.getBounds().left + x,
                                buttonBackground.getBounds().top + y,
                                buttonBackground.getBounds().right + x,
                                buttonBackground.getBounds().bottom + y);

                // Sliding off the button cancels the press and restores the normal background, so
                // a later release fires no click.
                if (!rect.contains((int) ev.getX(), (int) ev.getY())) {
                    if (btnPressed) {
                        buttonBackground = (NinePatchDrawable) getResources().getDrawable(R.drawable.btn_title_edit_background);
                        invalidate();
                        btnPressed = false;
                    }
                }

                break;
            case MotionEvent.ACTION_UP:
                // The click fires on release only if the press survived every move; the flag is
                // cleared afterwards.
                if (btnPressed) {
                    buttonBackground = (NinePatchDrawable) getResources().getDrawable(R.drawable.btn_title_edit_background);
                    invalidate();
                    if (btnClickListener != null) {
                        btnClickListener.onClick();
                    }
                    btnPressed = false;
                }
                break;
        }

        boolean res = false;
        // Any exception from the list's own dispatch is caught, and the event is then reported as
        // not handled.
        try {
            res = super.dispatchTouchEvent(ev);
        } catch (Exception e) {
        }
        return res;

    }

    public void setBtnOnClickListenner(OnBtnClickListener clickListener) {
        this.btnClickListener = clickListener;
    }
}
