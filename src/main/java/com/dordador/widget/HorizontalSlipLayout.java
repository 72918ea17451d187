/*
 * Lays out its children like a FrameLayout and lets the topmost child, which must be a
 * FrameLayout, be dragged or animated sideways to rest at -leftDistance (left state), 0, or
 * +rightDistance (right state). dispatchTouchEvent sorts each gesture into horizontal or not;
 * horizontal moves go through offsetContent, and on release the gesture either settles or starts
 * animateToLeft/animateToRight, whose frames arrive as SlipHandler messages every 16 ms and end in
 * snapToLeft, snapToRight or middleSate. The leftShown and rightShown flags are shared by all of
 * these and by onLayout, which re-applies the offset on relayout and does nothing while dragging
 * or animating. In a side state a full-size overlay inside the top panel turns on so a tap on it
 * starts closing; freeze reuses the same overlay to hold touch sliding off until tapped.
 */
package com.dordador.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dordador.imagetalk.R;
import com.dordador.imagetalk.StyleableIds;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Child 0 is expected to be a FrameLayout whose children 0 and 1 are swapped visible by
 * showLeftPanel/showRightPanel; the last child is the sliding panel.
 */
public class HorizontalSlipLayout extends FrameLayout implements View.OnClickListener {

    /**
     * Static, so this one params object is passed to addView wherever the overlay is inserted;
     * both dimensions fill the top panel.
     */
    private static final ViewGroup.LayoutParams FILL_PARAMS = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
    /**
     * Built with Handler's no-argument constructor in each constructor, so it binds to the Looper
     * of the constructing thread; carries the animation frame messages.
     */
    private final Handler handler;

    /**
     * Drag distance in raw pixels, not scaled by density, past which a release counts as a swipe
     * even when slow, e.g. a release at deltaX -70.
     */
    private final float slideThreshold = 60;

    /**
     * Signed acceleration in px/s² for the running animation; its sign is the direction and
     * slideLeft/slideRight test it to tell opening from closing.
     */
    private float acceleration;
    /**
     * Horizontal distance from moveStartX in the current drag; offsetContent reads it in "right"
     * mode, also during animations, where it still holds the last drag's value.
     */
    private float deltaX;
    /**
     * Set only by snapToLeft and cleared only by middleSate; drags don't touch it, so on release
     * it still describes the state before the drag.
     */
    private AtomicBoolean leftShown;
    /**
     * Uptime in ms of the last physics step; updateAnimation measures real elapsed time from it.
     */
    private long lastFrameTime;
    /**
     * Total offset already applied in the current drag or animation; offsetContent moves the panel
     * only by the difference to the new total.
     */
    private int lastOffset;
    /**
     * Negated left edge of the panel when an animation starts; the end tests in
     * slideLeft/slideRight compare position against it.
     */
    private int startOffset;
    /**
     * Pixel distances for the left and right states, read from resources in initView.
     */
    private int leftDistance;
    private int rightDistance;
    private AtomicBoolean rightShown;
    private float velocity;
    /**
     * Obtained lazily on the first tracked event and recycled only when a horizontal gesture ends.
     */
    private VelocityTracker velocityTracker;
    /**
     * Signed distance travelled since the animation began, in px; handed to offsetContent as its
     * running total.
     */
    private float position;
    /**
     * Magnitude of the animation acceleration in px/s².
     */
    private int slideDistance;
    /**
     * Absolute uptime of the next frame message; advanced by a fixed 16 ms so frames keep a steady
     * schedule even if one step runs late.
     */
    private long nextFrameTime;
    /**
     * True while frame messages are running; a DOWN during it is not tracked, and
     * scrollLeft/scrollRight return early.
     */
    private boolean animating = false;
    /**
     * True from the first offsetContent until release or a snap; together with animating it makes
     * onLayout return early so a layout pass cannot undo the offset.
     */
    private boolean dragging = false;
    /**
     * -1 marks no tracked gesture; MOVE and UP events pass straight through while either
     * coordinate is -1.
     */
    private float downX = -1;
    private float downY = -1;
    /**
     * X at which the gesture was judged horizontal, so the 30 px needed to decide direction is not
     * added to the offset.
     */
    private float moveStartX = -1;
    /**
     * -1 untracked, 0 undecided, 1 vertical (children get the events), 2 horizontal (this view
     * slides the panel).
     */
    private int gestureState = -1;
    /**
     * Full-size view inside the top panel that takes taps in a side state or while frozen.
     */
    private View overlayView;
    private SlipStateListener slipStateListener;
    /**
     * Message codes for left and right animation frames.
     */
    private static final int LEFT_SLIP = 1000;
    private static final int RIGHT_SLIP = 2000;
    private UnfreezeListener unfreezeListener;
    /**
     * Compared against "both", "left", "right" and "none": "left" allows only the left state,
     * "right" only the right state, "none" turns off the touch handling here, and only "both"
     * swaps the under-panels.
     */
    private String slipMode = "both";
    /**
     * While true, touches go straight to children and a tap on the overlay unfreezes.
     */
    private boolean frozen = false;

    /**
     * Routes each frame message to the matching step; any other what is ignored.
     */
    private final class SlipHandler extends Handler {

        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case LEFT_SLIP:
                    slideLeft();
                    break;
                case RIGHT_SLIP:
                    slideRight();
                    break;
            }

        }

    }

    public HorizontalSlipLayout(Context context) {
        super(context);
        handler = new SlipHandler();
        initView();
    }

    public HorizontalSlipLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        handler = new SlipHandler();
        initView();

        // Index 0 of the styleable array holds the mode; a missing or empty value falls back to
        // "both".
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.Styleable.slipLayoutAttrs);
        slipMode = a.getString(0);
        if (TextUtils.isEmpty(slipMode)) {
            slipMode = "both";
        }
        a.recycle();

    }

    public HorizontalSlipLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        handler = new SlipHandler();
        initView();

        // Same mode lookup as the two-argument constructor.
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.Styleable.slipLayoutAttrs);
        slipMode = a.getString(0);
        if (TextUtils.isEmpty(slipMode)) {
            slipMode = "both";
        }
        a.recycle();

    }

    private void initView() {
        leftShown = new AtomicBoolean(false);
        rightShown = new AtomicBoolean(false);
        leftDistance = getResources().getDimensionPixelSize(R.dimen.left_distance);
        rightDistance = getResources().getDimensionPixelSize(R.dimen.right_distance);
        float density = getResources().getDisplayMetrics().density;
        // 12000 dp converted to px and rounded to nearest, e.g. density 1.5 gives 18000 and
        // density 2 gives 24000.
        slideDistance = (int) (12000.0F * density + 0.5F);
    }

    /**
     * Repeats FrameLayout's gravity placement for each child, but lays the last child out shifted
     * by -leftDistance or +rightDistance when a side state is set, so a relayout keeps the panel
     * open. While dragging or animating it returns at once, leaving every child where the offsets
     * put it.
     */
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if ((dragging) || (animating)) {
            return;
        }

        final int count = getChildCount();

        Rect mForegroundPadding = new Rect();
        Drawable mForeground = getForeground();
        if (mForeground != null) {
            mForeground.getPadding(mForegroundPadding);
        }
        int parentLeft = getPaddingLeft() + mForegroundPadding.left;
        int parentRight = getRight() - getLeft() - getPaddingRight() - mForegroundPadding.right;
        int parentTop = getPaddingTop() + mForegroundPadding.top;
        int parentBottom = getBottom() - getTop() - getPaddingBottom() - mForegroundPadding.bottom;

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            // This branch has no visibility test, so the open panel is laid out even when GONE.
            if ((i == (count - 1)) && (leftShown.get() || rightShown.get())) {
                FrameLayout.LayoutParams lp = (LayoutParams) child.getLayoutParams();
                int width = child.getMeasuredWidth();
                int height = child.getMeasuredHeight();
                int childLeft = 0;
                int childTop = 0;

                int gravity = lp.gravity;
                // -1 is FrameLayout.LayoutParams' unspecified gravity; such children go to the
                // top-left of the padded area.
                if (gravity != -1) {
                    int verticalGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;

                    switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK)
                    {
                        case Gravity.CENTER_HORIZONTAL:
                            childLeft = (parentRight - parentLeft + lp.leftMargin + lp.rightMargin - width) / 2 + parentLeft;
                            break;
                        case Gravity.RIGHT:
                            childLeft = parentRight - width - lp.rightMargin;
                            break;
                        case Gravity.LEFT:
                        default:
                            childLeft = parentLeft + lp.leftMargin;
                    }

                    switch (verticalGravity)
                    {
                        case Gravity.TOP:
                            childTop = parentTop + lp.topMargin;
                            break;
                        case Gravity.CENTER_VERTICAL:
                            childTop = (parentBottom - parentTop + lp.topMargin + lp.bottomMargin - height) / 2 + parentTop;
                            break;
                        case Gravity.BOTTOM:
                            childTop = parentBottom - height - lp.bottomMargin;
                            break;
                        default:
                            childTop = parentTop + lp.topMargin;
                    }
                } else {
                    childLeft = parentLeft;
                    childTop = parentTop;
                }

                // E.g. parentLeft 0, left gravity, no margin and leftDistance 200: the panel is
                // laid out from -200 to width-200.
                if (leftShown.get()) {
                    childLeft += -leftDistance;

                } else if (rightShown.get()) {
                    childLeft += rightDistance;

                }
                child.layout(childLeft, childTop, childLeft + width, childTop + height);
                continue;
            }

            // Every other visible child gets plain FrameLayout placement with no offset.
            if (child.getVisibility() != GONE) {
                FrameLayout.LayoutParams lp = (LayoutParams) child.getLayoutParams();
                int width = child.getMeasuredWidth();
                int height = child.getMeasuredHeight();
                int childLeft = 0;
                int childTop = 0;

                int gravity = lp.gravity;
                if (gravity != -1) {
                    int verticalGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;

                    switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK)
                    {
                        case Gravity.CENTER_HORIZONTAL:
                            childLeft = (parentRight - parentLeft + lp.leftMargin + lp.rightMargin - width) / 2 + parentLeft;
                            break;
                        case Gravity.RIGHT:
                            childLeft = parentRight - width - lp.rightMargin;
                            break;
                        case Gravity.LEFT:
                        default:
                            childLeft = parentLeft + lp.leftMargin;
                    }

                    switch (verticalGravity)
                    {
                        case Gravity.TOP:
                            childTop = parentTop + lp.topMargin;
                            break;
                        case Gravity.CENTER_VERTICAL:
                            childTop = (parentBottom - parentTop + lp.topMargin + lp.bottomMargin - height) / 2 + parentTop;
                            break;
                        case Gravity.BOTTOM:
                            childTop = parentBottom - height - lp.bottomMargin;
                            break;
                        default:
                            childTop = parentTop + lp.topMargin;
                    }
                } else {
                    childLeft = parentLeft;
                    childTop = parentTop;
                }

                child.layout(childLeft, childTop, childLeft + width, childTop + height);
            }

        }

    }

    /**
     * Throws at inflation if the last child isn't a FrameLayout, then inserts the overlay into it.
     * With two or more children the overlay goes to index 1, above the first child and below the
     * rest; with zero or one it is appended, landing at index 0 or 1.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View topPanel = getChildAt(getChildCount() - 1);
        if ((topPanel == null) || !(topPanel instanceof FrameLayout)) {
            throw new RuntimeException("You must provide a FrameLayout in the HorizontalSlipLayout on the top" + "");
        }

        if (overlayView == null) {
            overlayView = new View(getContext());
            ViewGroup vg = (ViewGroup) topPanel;
            if (vg.getChildCount() > 1) {// insert the overlay right above the first child
                vg.addView(overlayView, 1, FILL_PARAMS);
            } else {
                vg.addView(overlayView, FILL_PARAMS);
            }
        }

        topPanel.requestLayout();
    }

    /**
     * Measures each child with margins and keeps the largest width and height, adds padding and
     * foreground padding, raises the result to the suggested and foreground minimums, then
     * resolves it against the specs. 8 is View.GONE; gone children are skipped unless
     * FrameLayout's measure-all flag is on.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getChildCount();

        int maxHeight = 0;
        int maxWidth = 0;

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if ((getConsiderGoneChildrenWhenMeasuring()) || (child.getVisibility() != 8)) {
                measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
                maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
                maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
            }
        }

        int widthSize = 0;
        int heightSize = 0;

        Rect mForegroundPadding = new Rect();
        Drawable mForeground = getForeground();
        if (mForeground != null) {
            mForeground.getPadding(mForegroundPadding);
        }
        maxWidth += getPaddingLeft() + getPaddingRight() + mForegroundPadding.left + mForegroundPadding.right;
        maxHeight += getPaddingTop() + getPaddingBottom() + mForegroundPadding.top + mForegroundPadding.bottom;

        heightSize = maxHeight;
        widthSize = maxWidth;

        heightSize = Math.max(heightSize, getSuggestedMinimumHeight());
        widthSize = Math.max(widthSize, getSuggestedMinimumWidth());

        Drawable drawable = getForeground();
        if (drawable != null) {
            heightSize = Math.max(heightSize, drawable.getMinimumHeight());
            widthSize = Math.max(widthSize, drawable.getMinimumWidth());

        }

        setMeasuredDimension(resolveSize(widthSize, widthMeasureSpec), resolveSize(heightSize, heightMeasureSpec));

    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Toggles the left state with an animation: when it isn't set, shows the left under-panel and
     * animates the panel left; when it is, animates back to the middle. Ignored while animating or
     * in "right" mode.
     */
    public void scrollLeft() {
        if (animating)
            return;

        if ("right".equals(slipMode))
            return;

        if (!leftShown.get()) {
            showLeftPanel();
            animateToLeft(slideDistance);
        } else {
            resetView();
        }
    }

    /**
     * Mirror of scrollLeft for the right state; ignored while animating or in "left" mode.
     */
    public void scrollRight() {
        if (animating)
            return;

        if ("left".equals(slipMode))
            return;

        if (!rightShown.get()) {
            showRightPanel();
            animateToRight(slideDistance);
        } else {
            resetView();
        }
    }

    public boolean isLeft() {
        return leftShown.get();
    }

    public boolean isRight() {
        return rightShown.get();
    }

    /**
     * Starts a closing animation for whichever side is set; with neither set it does nothing. If a
     * same-side animation is running, animateToLeft/animateToRight drops its pending frame and
     * restarts from the current offset.
     */
    public void resetView() {
        if (leftShown.get()) {
            animateToLeft(-slideDistance);
        }

        if (rightShown.get()) {
            animateToRight(-slideDistance);
        }
    }

    /**
     * Snaps without animation to whatever the flags say, so a release that isn't a swipe puts the
     * panel back into its pre-drag state.
     */
    private void settle() {
        animating = false;
        if (leftShown.get()) {
            snapToLeft();
        } else if (rightShown.get()) {
            snapToRight();
        } else {
            middleSate();
        }
    }

    /**
     * Tracks each gesture from DOWN; a press outside the top panel's horizontal bounds or during
     * an animation stays untracked. The first moves decide direction: a horizontal gesture slides
     * the panel while children receive ACTION_CANCEL, and vertical or untracked gestures reach
     * children unchanged. On release, distance or speed picks the next state.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (frozen || "none".equals(slipMode)) {
            return super.dispatchTouchEvent(ev);
        }

        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Bounds are in this view's coordinates, so with the panel open only the strip it
                // still covers starts a drag; e.g. a panel at -200..880 rejects a press at x 900.
                if (ev.getX() <= getChildAt(getChildCount() - 1).getLeft() || ev.getX() >= getChildAt(getChildCount() - 1).getRight()) {
                    gestureState = -1;//如果在left或者rigt的区域的话，就当做没有管这个事件
                    return super.dispatchTouchEvent(ev);
                }
                if (animating) {
                    gestureState = -1;
                    return super.dispatchTouchEvent(ev);
                }

                // Zeroed so the first offsetContent of this drag applies the whole deltaX; DOWN
                // then falls through to the children below.
                lastOffset = 0;
                gestureState = 0;
                downX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if ((downX == -1) || (downY == -1)) {
                    return super.dispatchTouchEvent(ev);
                }
                float absX = Math.abs(ev.getX() - downX);// delta x
                float absY = Math.abs(ev.getY() - downY);// delta y

                // Direction locks once: horizontal only after more than 30 px of mostly sideways
                // travel, vertical as soon as vertical travel leads; until then moves reach
                // children.
                if (gestureState == 0) {
                    if (absX > absY) {
                        if (absX > 30) {
                            gestureState = 2;// x
                            moveStartX = ev.getX();
                        }
                    } else if (absY > absX) {
                        gestureState = 1;
                    } else {
                        // no direction yet: consume the event without passing it on
                        return true;
                    }
                }

                if (gestureState == 2) {//如果是按照x的方向来的话
                    // Measured from moveStartX, not downX; offsetContent turns this total into an
                    // increment.
                    deltaX = ev.getX() - moveStartX;
                    View chilView = getChildAt(getChildCount() - 1);
                    // onLayout does nothing while dragging, so a pending layout is done here by
                    // hand at the panel's current left, sized exactly to this view.
                    if (chilView.isLayoutRequested()) {
                        int l = chilView.getLeft();
                        int width = getRight() - getLeft();
                        int height = getBottom() - getTop();
                        chilView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                        chilView.layout(l, 0, l + chilView.getMeasuredWidth(), chilView.getMeasuredHeight());
                    }

                    // At or right of 0 showRightPanel runs, otherwise showLeftPanel; both only
                    // swap under-panel visibility and leave the state flags alone.
                    if (chilView.getLeft() >= 0) {
                        showRightPanel();
                    } else {
                        showLeftPanel();
                    }

                    offsetContent((int) this.deltaX);
                    // children get a cancel so the drag is not taken as a click
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(ev);
                    return true;
                } else {
                    return super.dispatchTouchEvent(ev);
                }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_OUTSIDE:
                // Cleared first so onLayout works again once the panel has settled.
                dragging = false;

                if ((downX == -1) || (downY == -1)) {
                    gestureState = -1;
                    return super.dispatchTouchEvent(ev);
                }

                // Final drag distance; together with speed it decides the swipe below.
                deltaX = (ev.getX() - this.moveStartX);

                downX = -1;
                downY = -1;
                moveStartX = -1;

                if (gestureState == 2) {
                    gestureState = -1;
                    VelocityTracker tracker = this.velocityTracker;
                    // Units of 1000 give px per second, compared against ±600.
                    tracker.computeCurrentVelocity(1000);
                    int velocityX = (int) tracker.getXVelocity();
                    if (velocityTracker != null) {
                        velocityTracker.recycle();
                        velocityTracker = null;
                    }

                    // Leftward swipe (e.g. deltaX -70, or -10 at -800 px/s): closes the right
                    // state, opens the left state from the middle, or keeps the left state.
                    if ((deltaX < -slideThreshold) || (velocityX < -600)) {
                        if (rightShown.get()) {
                            scrollRight();
                        } else if (!leftShown.get()) {
                            scrollLeft();
                        } else {
                            settle();
                        }
                    } else if ((deltaX > slideThreshold) || (velocityX > 600)) {
                        // Rightward swipe: closes the left state, opens the right state from the
                        // middle, or keeps the right state.
                        if (leftShown.get()) {
                            scrollLeft();
                        } else if (!rightShown.get()) {
                            scrollRight();
                        } else {
                            settle();
                        }
                    } else {
                        // A short, slow drag returns to the state before the drag.
                        settle();
                    }
                } else {
                    gestureState = -1;
                    return super.dispatchTouchEvent(ev);
                }

                // Children see the release as a cancel because the gesture belonged to this view.
                ev.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(ev);
                return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Used from the next touch or scroll call on; a null or unrecognised value passes every mode
     * check as "both" does, except that the under-panels are then never swapped.
     */
    public void setSlipMode(String slipMode) {
        this.slipMode = slipMode;
    }

    /**
     * x is the running total for the current drag or animation; only its change since lastOffset
     * moves the panel. The step is clamped so the left edge stays in -leftDistance..rightDistance,
     * stops at 0 rather than cross from an open side to the other, and is held at 0 for a
     * direction the mode forbids. E.g. left -50, lastOffset -20, x -180, leftDistance 200: d -160
     * clamps to -150, ending at -200.
     */
    private void offsetContent(int x) {
        dragging = true;
        View chilView = getChildAt(getChildCount() - 1);
        int d = x - this.lastOffset;
        final int left = chilView.getLeft();
        if (left + d < -leftDistance) {
            d = -leftDistance - left;
        } else if (left + d > rightDistance) {
            d = rightDistance - left;
        }

        // A side state can only be closed here, not carried past 0 to the opposite side.
        if ((rightShown.get() && (left + d < 0)) || (leftShown.get() && (left + d > 0))) {
            d = -left;
        }
        if ("left".equals(slipMode)) {
            if (!leftShown.get() && !rightShown.get() && (left + d > 0)) {
                d = -left;
            }
        }else if ("right".equals(slipMode)) {
            // Only a leftward drag from the middle is held, with deltaX < 0 giving the direction.
            if (!leftShown.get() && !rightShown.get() && (deltaX < 0) && (left + d < 0)) {
                d = -left;
            }
        }


        chilView.offsetLeftAndRight(d);

        invalidate();
        // Stored as applied even when clamping moved less, so clamped distance is not made up
        // later.
        this.lastOffset = x;
    }

    /**
     * Puts the panel exactly at -leftDistance (e.g. from left -190 with leftDistance 200 it
     * offsets by -10), sets the flag, turns the overlay on and notifies LEFT; rightShown is left
     * as it is.
     */
    private void snapToLeft() {
        View chilView = getChildAt(getChildCount() - 1);
        final int left = chilView.getLeft();
        if (left != -leftDistance) {
            chilView.offsetLeftAndRight(-left - leftDistance);
        }
        leftShown.set(true);
        invalidate();
        setSlipedViewClickable();
        dragging = false;
        animating = false;
        notifySlipState(SlipStateListener.SlipState.LEFT);
    }

    /**
     * Puts the panel exactly at rightDistance by offsetting rightDistance - left, sets the flag,
     * turns the overlay on and notifies RIGHT.
     */
    private void snapToRight() {
        View chilView = getChildAt(getChildCount() - 1);
        final int left = chilView.getLeft();
        if (left != rightDistance) {
            chilView.offsetLeftAndRight(-left + rightDistance);
        }
        rightShown.set(true);
        invalidate();
        setSlipedViewClickable();
        dragging = false;
        animating = false;
        notifySlipState(SlipStateListener.SlipState.RIGHT);
    }

    /**
     * Moves the panel back to 0, clears both flags, hides the overlay and notifies MIDDLE; every
     * closing animation ends here.
     */
    public void middleSate() {
        View chilView = getChildAt(getChildCount() - 1);
        if (chilView.getLeft() != 0) {
            chilView.offsetLeftAndRight(-chilView.getLeft());
        }
        leftShown.set(false);
        rightShown.set(false);

        invalidate();
        setSlipedViewUnclickable();
        dragging = false;
        animating = false;
        notifySlipState(SlipStateListener.SlipState.MIDDLE);
    }

    /**
     * Starts from rest with startOffset set to the negated current left. Opening from the middle
     * accelerates rightward until position reaches startOffset + rightDistance; closing from the
     * right state (startOffset -rightDistance) accelerates leftward until position reaches
     * -rightDistance. Any pending right frame is removed so one chain runs at a time.
     */
    private void animateToRight(float initVelocity) {
        position = 0;
        velocity = initVelocity;
        lastOffset = 0;

        startOffset = -this.getChildAt(this.getChildCount() - 1).getLeft();

        if (!rightShown.get()) {
            acceleration = slideDistance;
            velocity = 0;

        } else {
            acceleration = -slideDistance;
            velocity = 0;

        }

        // schedule the first frame
        lastFrameTime = SystemClock.uptimeMillis();
        // First frame 16 ms from now, with lastFrameTime also now, so the first step covers about
        // that much time.
        nextFrameTime = (lastFrameTime + 16);

        animating = true;
        handler.removeMessages(RIGHT_SLIP);
        handler.sendMessageAtTime(handler.obtainMessage(RIGHT_SLIP), nextFrameTime);
    }

    private void slideRight() {
        if (animating) {
            updateAnimation();

            // The acceleration test keeps a closing run, whose position starts at 0, from meeting
            // this opening end test.
            if ((position >= startOffset + rightDistance) && (acceleration >= 0)) {
                // slide over
                animating = false;
                snapToRight();
            } else if (position <= startOffset) {
                animating = false;
                middleSate();
            } else {
                // position is the total since start, matching offsetContent's running-total rule;
                // lastOffset was zeroed when the animation began.
                offsetContent((int) position);
                // schedule the next frame
                nextFrameTime += 16;

                handler.sendMessageAtTime(handler.obtainMessage(RIGHT_SLIP), nextFrameTime);
            }
        }
    }

    /**
     * Mirror of animateToRight toward -leftDistance: opening from the middle accelerates leftward
     * until position reaches startOffset - leftDistance, closing from the left state (startOffset
     * leftDistance) accelerates rightward until position reaches leftDistance. At 24000 px/s² a
     * 200 px run takes about sqrt(2·200/24000) ≈ 0.13 s.
     */
    private void animateToLeft(float initVelocity) {
        position = 0;
        velocity = initVelocity;
        lastOffset = 0;

        startOffset = -this.getChildAt(this.getChildCount() - 1).getLeft();

        if (!leftShown.get()) {
            acceleration = -slideDistance;
            velocity = 0;

        } else {
            acceleration = slideDistance;
            velocity = 0;

        }

        // schedule the first frame
        lastFrameTime = SystemClock.uptimeMillis();
        nextFrameTime = (lastFrameTime + 16);

        animating = true;
        handler.removeMessages(LEFT_SLIP);
        handler.sendMessageAtTime(handler.obtainMessage(LEFT_SLIP), nextFrameTime);
    }

    private void slideLeft() {
        if (animating) {
            updateAnimation();

            if (position >= startOffset) {//已经到没有移动的时候了
                animating = false;
                middleSate();
            } else if ((position <= startOffset - leftDistance) && (acceleration <= 0)) {
                // slide over
                animating = false;
                snapToLeft();

            } else {
                offsetContent((int) position);
                // schedule the next frame
                nextFrameTime += 16;

                handler.sendMessageAtTime(handler.obtainMessage(LEFT_SLIP), nextFrameTime);
            }
        }
    }

    /**
     * Advances position and velocity by constant-acceleration kinematics over the real time since
     * the last step, so a late frame still puts the panel where elapsed time says. E.g.
     * acceleration -24000, velocity 0: after 16 ms position is -3.072 and velocity -384; after
     * another 16 ms position is -12.288.
     */
    private void updateAnimation() {
        long time = SystemClock.uptimeMillis();
        float t = (time - lastFrameTime) / 1000.0f;
        position += velocity * t + 0.5f * acceleration * t * t;
        velocity += acceleration * t;
        lastFrameTime = time;
    }

    /**
     * setSlipedViewClickable registers this as the overlay's click listener. A tap while frozen
     * unfreezes, calling onUnfreezeStart before the overlay is hidden and onUnfreeze after;
     * otherwise it starts closing whichever side is open.
     */
    @Override
    public void onClick(View v) {
        if (frozen) {
            frozen = false;
            if (unfreezeListener != null) {
                unfreezeListener.onUnfreezeStart();
            }
            setSlipedViewUnclickable();
            if (unfreezeListener != null) {
                unfreezeListener.onUnfreeze();
            }

        } else {
            if (leftShown.get()) {
                scrollLeft();
            } else if (rightShown.get()) {
                scrollRight();
            }
        }
    }

    /**
     * In "both" mode, inside the first child hides its child 0 and shows its child 1, skipping any
     * that is missing; the cast throws if the first child isn't a FrameLayout.
     */
    private void showRightPanel() {
        if ("both".equals(slipMode)) {
            FrameLayout topPanel = (FrameLayout) getChildAt(0);
            if (topPanel != null) {
                View leftPanel = topPanel.getChildAt(0);
                if (leftPanel != null) {
                    leftPanel.setVisibility(View.INVISIBLE);
                }
                View rightPanel = topPanel.getChildAt(1);
                if (rightPanel != null) {
                    rightPanel.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Opposite swap: child 0 visible, child 1 invisible.
     */
    private void showLeftPanel() {
        if ("both".equals(slipMode)) {
            FrameLayout topPanel = (FrameLayout) getChildAt(0);
            if (topPanel != null) {
                View leftPanel = topPanel.getChildAt(0);
                if (leftPanel != null) {
                    leftPanel.setVisibility(View.VISIBLE);
                }
                View rightPanel = topPanel.getChildAt(1);
                if (rightPanel != null) {
                    rightPanel.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Makes the overlay visible and clickable so taps on the area it covers reach onClick instead
     * of the content beneath; if the overlay is still missing it is created and inserted as in
     * onFinishInflate.
     */
    public void setSlipedViewClickable() {
        View topPanel = getChildAt(getChildCount() - 1);
        if ((topPanel == null) || !(topPanel instanceof FrameLayout)) {
            throw new RuntimeException("You must provide a FrameLayout in the HorizontalSlipLayout on the top");
        }

        if (overlayView == null) {
            overlayView = new View(getContext());

            ViewGroup vg = (ViewGroup) topPanel;
            if (vg.getChildCount() > 1) {// insert the overlay right above the first child
                vg.addView(overlayView, 1, FILL_PARAMS);
            } else {
                vg.addView(overlayView, FILL_PARAMS);
            }
        }

        topPanel.requestLayout();
        overlayView.setVisibility(View.VISIBLE);
        overlayView.setClickable(true);
        overlayView.setOnClickListener(this);
    }

    /**
     * Hides the overlay and stops it taking clicks; its click listener stays set.
     */
    public void setSlipedViewUnclickable() {
        View topPanel = getChildAt(getChildCount() - 1);
        if ((topPanel == null) || !(topPanel instanceof FrameLayout)) {
            throw new RuntimeException("You must provide a FrameLayout in the HorizontalSlipLayout on the top");
        }

        if (overlayView == null) {
            overlayView = new View(getContext());

            ViewGroup vg = (ViewGroup) topPanel;
            if (vg.getChildCount() > 1) {// insert the overlay right above the first child
                vg.addView(overlayView, 1, FILL_PARAMS);
            } else {
                vg.addView(overlayView, FILL_PARAMS);
            }
        }
        topPanel.requestLayout();
        overlayView.setVisibility(View.INVISIBLE);
        overlayView.setClickable(false);
    }

    /**
     * Told the state reached after every snap, including a snap that lands on the state already
     * set.
     */
    public interface SlipStateListener {

        public enum SlipState
        {
            LEFT, MIDDLE, RIGHT
        }

        public void onSlipStateChanged(SlipState state);
    }

    public interface UnfreezeListener {

        // Before the overlay is hidden; onUnfreeze follows once it is.
        public void onUnfreezeStart();

        public void onUnfreeze();
    }

    /**
     * One listener is held; a new one replaces the old and null stops notifications.
     */
    public void setOnSatedListener(SlipStateListener slipStateListener) {
        this.slipStateListener = slipStateListener;
    }

    private void notifySlipState(SlipStateListener.SlipState state) {
        if (slipStateListener != null) {
            slipStateListener.onSlipStateChanged(state);
        }
    }

    public void setOnUnfreezingListener(UnfreezeListener listener) {
        this.unfreezeListener = listener;
    }

    /**
     * Stops touch sliding and shows the overlay; the first tap on it goes to onClick, which
     * unfreezes and notifies the UnfreezeListener.
     */
    public void freeze() {
        frozen = true;
        setSlipedViewClickable();
    }

    /**
     * Unfreezes in code; unlike a tap it does not call the UnfreezeListener.
     */
    public void unfreeze() {
        frozen = false;
        setSlipedViewUnclickable();
    }
}
