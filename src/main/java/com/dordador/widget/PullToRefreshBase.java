/*
 * Wraps a scrollable adapter view in a vertical layout with a refresh header hidden above it, and
 * lets the user drag the header into view to ask for a refresh. The constructor measures the
 * header and hides it with a negative top padding. Showing part of the header is done by scrolling
 * this layout to a negative Y. onInterceptTouchEvent decides when a vertical drag belongs to the
 * header rather than the list and sets pulling; after that, onTouchEvent moves the header and
 * switches headerState between pull, release and refreshing. performRefresh, onRefreshComplete and
 * switchTapState change the header's content and animate its position through a ScrollRunnable
 * posted on the view's Handler.
 */
package com.dordador.widget;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dordador.imagetalk.R;

/**
 * Subclasses supply the content view through createAdapterView, which the constructor calls once
 * after adding the header, so the content view is always the second child.
 */
public abstract class PullToRefreshBase<T extends AdapterView<ListAdapter>> extends LinearLayout
        implements View.OnClickListener
{
    /**
     * Called synchronously by performRefresh after the header has switched to the refreshing
     * state; the header stays open until onRefreshComplete or switchTapState is called.
     */
    public interface OnRefreshListener
    {
        void onRefresh();
    }

    /**
     * Baseline from which onTouchEvent measures the pull distance; set on the accepted DOWN event.
     */
    private float touchStartY;
    /**
     * Horizontal origin that onInterceptTouchEvent uses to reject drags that are more horizontal
     * than vertical.
     */
    private float touchStartX;
    private int touchSlop;
    /**
     * Holds the inner pull_to_refresh_layout view, not the inflated root that is added as a child,
     * so hiding it still leaves the tap-to-refresh text visible.
     */
    private View headerLayout;
    private T adapterView;
    private ImageView headerImage;
    private ProgressBar headerProgress;
    private TextView headerText;
    private TextView lastUpdateText;
    /**
     * Measured header height. It is also the negative top padding and the amount shown while
     * refreshing.
     */
    private int headerHeight;
    /**
     * Cap, in pixels, on how far the header can be dragged open in the pull or release state.
     */
    private int maxHeaderHeight;
    private String pullLabel;
    private String refreshingLabel;
    private String releaseLabel;
    // header状态：0下拉中，1可释放，2刷新中，3点击重试
    private int headerState = 0;
    private Animation flipUpAnimation;
    private Animation flipDownAnimation;
    private boolean pullToRefreshEnabled = true;
    /**
     * The running header animation. smoothScrollTo stops it before starting a new one, so two
     * runnables never compete for the scroll position.
     */
    private PullToRefreshBase<T>.ScrollRunnable scrollRunnable;
    /**
     * Bound to the thread that constructs the view; ScrollRunnable frames run on it.
     */
    private final Handler handler = new Handler();
    private OnRefreshListener refreshListener;
    private TextView tapToRefreshText;
    private OnTouchListener touchListener;
    /**
     * The last three adjusted Y positions of MOVE events, oldest first. onTouchEvent averages them
     * to smooth the drag, and clearPullHistory zeroes them at the end of each gesture.
     */
    private final float[] recentTouchYs = new float[3];
    /**
     * Y of the previous accepted event. Touch slop is measured from it, and during a refresh each
     * move is measured from it.
     */
    private float lastTouchY;
    /**
     * Pull distance that separates the pull state (0) from the release state (1).
     */
    private int hintHeight;
    /**
     * True once the current gesture has been claimed for the header; it makes
     * onInterceptTouchEvent take every later event of that gesture.
     */
    private boolean pulling = false;

    public PullToRefreshBase(Context context) 
    {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        // Minimum travel, in pixels scaled for the device, before a drag counts as a pull.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The parent is passed only to build layout params; with attachToRoot false, the header is
        // added explicitly below.
        ViewGroup headerLayout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
        headerText = (TextView) headerLayout.findViewById(R.id.pull_to_refresh_text);
        pullLabel = context.getString(R.string.pull_to_refresh_pull_label);
        refreshingLabel = context.getString(R.string.pull_to_refresh_refreshing_label);
        releaseLabel = context.getString(R.string.pull_to_refresh_release_label);
        headerImage = (ImageView) headerLayout.findViewById(R.id.pull_to_refresh_image);
        headerProgress = (ProgressBar) headerLayout.findViewById(R.id.pull_to_refresh_progress);
        lastUpdateText = (TextView) headerLayout.findViewById(R.id.last_update_time_text);
        tapToRefreshText = (TextView) headerLayout.findViewById(R.id.tap_to_refresh_text);
        tapToRefreshText.setVisibility(View.GONE);
        tapToRefreshText.setOnClickListener(this);
        this.headerLayout = headerLayout.findViewById(R.id.pull_to_refresh_layout);
        // header
        addView(headerLayout, -1, -2);
        // 测量header高度
        ViewGroup.LayoutParams lp = headerLayout.getLayoutParams();
        // If no params were assigned, measure as match-width, wrap-height.
        if (lp == null) 
        {
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // A parent spec of 0 means UNSPECIFIED with size 0, so a match or wrap width comes back
        // unspecified; only the measured height is used afterwards.
        int width = ViewGroup.getChildMeasureSpec(0, 0, lp.width);
        int height = lp.height;
        int measureHeight = 0;
        // A fixed layout height is honoured exactly. Otherwise the header is measured unbounded
        // and takes its content height.
        if (height > 0) 
        {
            measureHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        } 
        else 
        {
            measureHeight = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        headerLayout.measure(width, measureHeight);
        headerHeight = headerLayout.getMeasuredHeight();
        // This runs inside the base constructor, so the subclass's own fields are not yet
        // initialised when it is called.
        adapterView = createAdapterView(context, attrs);
        // ListView
        addView(adapterView, -1, -1);
        
        // header顶部ImageView的向上旋转动画
        flipUpAnimation = new RotateAnimation(0.0f, -180.0f, 1, 0.5f, 1, 0.5f);
        // Pivot type 1 is Animation.RELATIVE_TO_SELF, so both flips turn the arrow about its own
        // centre.
        flipUpAnimation.setInterpolator(new LinearInterpolator());
        flipUpAnimation.setDuration(250L);
        // fillAfter keeps the arrow at its end angle after the 250 ms turn, so it stays flipped
        // until the opposite animation runs.
        flipUpAnimation.setFillAfter(true);
        // header顶部ImageView的向下旋转动画
        flipDownAnimation = new RotateAnimation(-180.0f, 0.0f, 1, 0.5f, 1, 0.5f);
        flipDownAnimation.setInterpolator(new LinearInterpolator());
        flipDownAnimation.setDuration(250L);
        flipDownAnimation.setFillAfter(true);
        // 提示放开手指更新的引导线高度
        Resources resources = getResources();
        hintHeight = resources.getDimensionPixelSize(R.dimen.update_load_list_hedaer_hint_height);
        // header的最大高度
        maxHeaderHeight = resources.getDimensionPixelSize(R.dimen.update_load_list_header_max_height);
        // A negative top padding equal to the header height pushes the header above the visible
        // area; scrolling to -n later shows n pixels of it.
        setPadding(getPaddingLeft(), -headerHeight, getPaddingRight(), getPaddingBottom());
    }
    
    public final T getAdapterView()
    {
        return adapterView;
    }

    public boolean isPullToRefreshEnabled()
    {
        return pullToRefreshEnabled;
    }

    /**
     * Ends a refresh. It returns to the pull state, stamps the last-update label with the current
     * time of day and animates the header closed. Clearing pulling stops the rest of an ongoing
     * gesture from being intercepted.
     */
    public void onRefreshComplete()
    {
        headerState = 0;
        clearPullHistory();
        String label = getContext().getString(R.string.last_update_at_time_text_template,
                DateUtils.formatDateTime(getContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME));
        lastUpdateText.setText(label);
        smoothScrollTo(0);
        pulling = false;
    }

    public void setOnRefreshListener(OnRefreshListener listener)
    {
        refreshListener = listener;
    }

    public void setPullToRefreshEnabled(boolean enabled)
    {
        pullToRefreshEnabled = enabled;
    }

    public void setReleaseLabel(String label)
    {
        releaseLabel = label;
    }

    public void setPullLabel(String label)
    {
        pullLabel = label;
    }

    public void setRefreshingLabel(String label)
    {
        refreshingLabel = label;
    }

    public void setHeaderProgress(ProgressBar progressBar)
    {
        headerProgress = progressBar;
    }

    @Override
    public void setOnTouchListener(OnTouchListener listener)
    {
        touchListener = listener;
        super.setOnTouchListener(listener);
    }

    /**
     * Only the tap-to-refresh text registers this listener, and that text is shown only by
     * switchTapState; tapping it starts a new refresh.
     */
    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.tap_to_refresh_text:
                this.performRefresh();
                break;
        }
    }

    /**
     * Receives events once onInterceptTouchEvent has set pulling, or when no child consumed them.
     * Returns true only for events it acted on.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean handled = false;
        // Action 0 is ACTION_DOWN; a DOWN event with non-zero edge flags, meaning it touches a
        // screen edge, is ignored.
        if (pullToRefreshEnabled && (event.getAction() != 0 || event.getEdgeFlags() == 0))
        {
            switch (event.getAction())
            {
                // action DOWN
                case MotionEvent.ACTION_DOWN:
                {
                    // The DOWN event is claimed only at the list top, so that later MOVE events of
                    // the gesture keep arriving here.
                    if (isListAtTop())
                    {
                        handled = true;
                        touchStartX = touchStartY = event.getY();
                    }
                    break;
                }
                // action UP或者action CANCEL
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                {
                    // Zeroing the samples means the next pull starts its average from zero.
                    clearPullHistory();
                    if (pulling)
                    {
                        handled = true;
                        pulling = false;
                        // The release state starts a refresh and the pull state falls back closed.
                        // In the refreshing or tap state, the header stays where it is.
                        if (headerState == 1)
                        {
                            performRefresh();
                        }
                        else if (headerState == 0)
                        {
                            smoothScrollTo(0);
                        }
                    }
                    break;
                }
                // action MOVE
                case MotionEvent.ACTION_MOVE:
                {
                    if (pulling)
                    {
                        // Shifts the window and appends the newest sample, offset by the adapter
                        // view's top.
                        for (int i = 0; i < 2; i++) 
                        {
                            recentTouchYs[i] = recentTouchYs[i + 1];
                        }
                        float touchY = event.getY();
                        int top = adapterView.getTop();
                        recentTouchYs[2] = touchY + top;
                        if (headerState == 1 || headerState == 0)
                        {
                            handled = true;
                            float startY = touchStartY;
                            // Only the pull controls are shown; the progress bar stays hidden
                            // until a refresh starts.
                            headerLayout.setVisibility(View.VISIBLE);
                            headerProgress.setVisibility(View.GONE);
                            headerText.setText(headerState == 1 ? releaseLabel : pullLabel);
                            lastUpdateText.setVisibility(View.VISIBLE);
                            headerImage.setVisibility(View.VISIBLE);
                            int scrollDelta = 0;
                            float aveTouch;
                            float translateY;
                            float[] touchYs = recentTouchYs;
                            int i = 0;
                            aveTouch = 0.0F;
                            // Averages the three samples, subtracts the start and clamps the
                            // result to 0..maxHeaderHeight. With samples 100, 130, 160 and a start
                            // of 40, 90 pixels are shown. Just after a reset, the samples 0, 0,
                            // 150 average 50, so the first moves of a pull ease in.
                            for (; i < 3; i++) 
                            {
                                aveTouch += touchYs[i];
                            }
                            aveTouch /= 3.0F;
                            aveTouch = Math.max(aveTouch - startY, 0.0F);
                            translateY = Math.min(aveTouch, maxHeaderHeight);
                            scrollDelta = (int) translateY;
                            int delta = scrollDelta;
                            int scroll = -delta;
                            // A negative scroll shows delta pixels of the header.
                            scrollTo(0, scroll);
                            // Crossing hintHeight flips the arrow. With hintHeight 80, showing 90
                            // switches to release and dropping to 70 switches back; a value
                            // exactly equal to hintHeight changes neither state.
                            if (headerState == 0 && delta > hintHeight)
                            {
                                headerState = 1;
                                headerText.setText(releaseLabel);
                                headerImage.clearAnimation();
                                headerImage.startAnimation(flipUpAnimation);
                            }
                            if (headerState == 1 && delta < hintHeight)
                            {
                                headerState = 0;
                                headerText.setText(pullLabel);
                                headerImage.clearAnimation();
                                headerImage.startAnimation(flipDownAnimation);
                            }
                            // Kept so that a later switch to the refreshing state continues from
                            // this finger position.
                            lastTouchY = event.getY();
                            break;
                        }
                        // During a refresh the header follows the finger by per-move deltas
                        // instead of the averaged pull, between closed (0) and fully open
                        // (headerHeight).
                        if (headerState == 2)
                        {
                            handled = true;
                            float lastMoveY = lastTouchY;
                            headerLayout.setVisibility(View.VISIBLE);
                            headerProgress.setVisibility(View.VISIBLE);
                            int scrollDelta = 0;
                            float h;
                            float f;
                            float deltaY = event.getY() - lastMoveY;
                            int currentY;
                            float maxHeight = 0.0F;
                            // Example with a 120 px header and 100 px showing: moving down 30
                            // gives 130, capped to 120. Moving up 150 gives -50, raised to 0.
                            if (deltaY > 0.0F)
                            {
                                currentY = getScrollY();
                                h = -currentY;
                                f = deltaY + h;
                                maxHeight = headerHeight;
                                scrollDelta = (int) Math.min(f, maxHeight);
                                int delta = scrollDelta;
                                int scroll = -delta;
                                scrollTo(0, scroll);
                            }
                            else
                            {
                                currentY = getScrollY();
                                h = -currentY;
                                f = deltaY + h;
                                maxHeight = 0.0F;
                                scrollDelta = (int) Math.max(f, maxHeight);
                                int delta = scrollDelta;
                                int scroll = -delta;
                                scrollTo(0, scroll);
                            }
                            lastTouchY = event.getY();
                            break;
                        }
                    }
                    break;
                }
            }
        }
        return handled;
    }

    /**
     * Decides whether this layout takes the gesture from the adapter view. Once pulling is set,
     * every event up to UP or CANCEL is intercepted.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        boolean intercept = false;
        if (pullToRefreshEnabled)
        {
            int action = event.getAction();
            // Action 3 is ACTION_CANCEL and 1 is ACTION_UP; both end the gesture and reset
            // pulling.
            if (action != 3 && action != 1)
            {
                if (action != 0 && pulling)
                {
                    intercept = true;
                }
                else
                {
                    switch (action)
                    {
                        // action DOWN
                        case MotionEvent.ACTION_DOWN:
                        {
                            // The start point is reset only when the list is at its top. Pulling
                            // is cleared so that the new gesture goes to the list first.
                            if (isListAtTop())
                            {
                                lastTouchY = touchStartY = event.getY();
                                touchStartX = event.getX();
                                pulling = false;
                            }
                            break;
                        }
                        // action MOVE
                        case MotionEvent.ACTION_MOVE:
                        {
                            if (isListAtTop())
                            {
                                float currentY = event.getY();
                                float offsetY = currentY - lastTouchY;
                                float yMove = Math.abs(offsetY);
                                float xMove = Math.abs(event.getX() - touchStartX);
                                // Moves within touch slop, or more horizontal than vertical, are
                                // ignored. Because lastTouchY is not updated here, small moves add
                                // up from the DOWN point until one exceeds the slop.
                                if (yMove <= touchSlop || yMove <= xMove)
                                {
                                    break;
                                }
                                
                                // A downward drag at the list top starts a pull.
                                if (offsetY >= 0.0001F && isListAtTop())
                                {
                                    lastTouchY = currentY;
                                    pulling = true;
                                    break;
                                }
                                // 只处理向上滑动且header已露出的情况
                                if (offsetY > 0.0001F || -getScrollY() <= 0)
                                {
                                    break;
                                }
                                // For an upward drag with the header showing, the gesture is taken
                                // when the list is empty. It is also taken when the last item is
                                // visible and its view's bottom is not below the adapter view's
                                // bottom value.
                                int count = adapterView.getCount();
                                int lastVisiblePosition = adapterView.getLastVisiblePosition();
                                if (count <= 0)
                                {
                                    intercept = true;
                                }
                                else if (lastVisiblePosition == count - 1)
                                {
                                    int bottom = adapterView.getBottom();
                                    count = lastVisiblePosition;
                                    int i = adapterView.getFirstVisiblePosition();
                                    // Converts the adapter position to a child index, because
                                    // getChildAt counts from the first visible item. For example,
                                    // last position 19 with first visible 12 gives child 7.
                                    lastVisiblePosition = count - i;
                                    View v = adapterView.getChildAt(lastVisiblePosition);
                                    if (v != null)
                                    {
                                        i = v.getBottom();
                                        if (i <= bottom) 
                                        {
                                            intercept = true;
                                        }
                                    }
                                }
                                
                                // Without that reason, an upward drag is taken only at the list
                                // top during a refresh; in that state, onTouchEvent pushes the
                                // header back toward closed.
                                if (!intercept && (!isListAtTop() || headerState != 2))
                                {
                                    break;
                                }
                                lastTouchY = currentY;
                                pulling = true;
                            }
                            break;
                        }
                    }
                    // For events that are not already part of a pull, the result is whatever
                    // pulling became above; setting it is what routes later events to
                    // onTouchEvent.
                    intercept = pulling;
                }
            }
            else
            {
                pulling = false;
            }
        }
        return intercept;
    }

    /**
     * Called once from the base constructor; the returned view fills the space below the header.
     */
    protected abstract T createAdapterView(Context context, AttributeSet attributeset);

    /**
     * Switches the header to refreshing, animates it fully open and then calls the listener on the
     * same thread. State 2 lasts until onRefreshComplete or switchTapState is called.
     */
    public void performRefresh()
    {
        headerState = 2;
        headerLayout.setVisibility(View.VISIBLE);
        headerText.setText(refreshingLabel);
        headerText.setVisibility(View.VISIBLE);
        lastUpdateText.setVisibility(View.GONE);
        headerImage.clearAnimation();
        headerImage.setVisibility(View.GONE);
        headerProgress.setVisibility(View.VISIBLE);
        tapToRefreshText.setVisibility(View.GONE);
        smoothScrollTo(headerHeight);
        if (refreshListener != null) 
        {
            refreshListener.onRefresh();
        }
    }

    private void clearPullHistory()
    {
        for (int i = 0; i < 3; i++) 
        {
            recentTouchYs[i] = 0.0F;
        }
    }

    /**
     * An empty adapter counts as being at the top. Otherwise position 0 must be the first visible
     * item, and its view's top must be at least adapterView.getTop(). If no child is laid out yet,
     * the result is false.
     */
    private boolean isListAtTop()
    {
        boolean isAtTop = false;
        if (adapterView.getCount() <= 0)
        {
            isAtTop = true;
        }
        else
        {
            if (adapterView.getFirstVisiblePosition() == 0)
            {
                View firstChild = adapterView.getChildAt(0);
                if (firstChild != null)
                {
                    isAtTop = firstChild.getTop() >= adapterView.getTop();
                }
            }
        }
        
        return isAtTop;
    }

    /**
     * position is the number of header pixels to show, applied as a scroll of -position. The
     * animation starts from whatever is showing now, so a call made mid-animation carries on from
     * there.
     */
    private void smoothScrollTo(int position)
    {
        if (scrollRunnable != null)
        {
            scrollRunnable.stop();
        }
        int scrollY = getScrollY();
        scrollY = -scrollY;
        scrollRunnable = new ScrollRunnable(handler, scrollY, position);
        // 使用handler执行scrollRunnable，加减速平滑滚动header
        handler.post(scrollRunnable);
    }

    /**
     * Animates the amount of header shown from startPosition to targetPosition over 190 ms with
     * accelerate-decelerate easing, one frame every 16 ms on the given handler.
     */
    private final class ScrollRunnable implements Runnable
    {
        private static final int ERROR_STATE = -1;
        private final Handler handler;
        private boolean running;
        private final Interpolator interpolator;
        private long startTime;
        private int currentPosition;
        private final int startPosition;
        private final int targetPosition;

        public ScrollRunnable(Handler handler, int start, int target)
        {
            running = true;
            startTime = -1L;
            // -1 marks that no frame has been drawn yet, so the first run reposts even when start
            // equals target.
            currentPosition = ERROR_STATE;
            this.handler = handler;
            startPosition = start;
            targetPosition = target;
            interpolator = new AccelerateDecelerateInterpolator();
        }

        @Override
        public final void run() 
        {
            // The first run only records the start time and draws nothing.
            if (startTime == -1L)
            {
                startTime = System.currentTimeMillis();
            }
            else
            {
                // 已用时间按190ms归一化到0~1000
                long timeElapsed = (System.currentTimeMillis() - startTime) * 1000L / 190L;
                timeElapsed = Math.max(Math.min(timeElapsed, 1000L), 0L);
                // Example: with start 120 and target 0, 95 ms in gives 500. The easing returns 0.5
                // at the midpoint, so deltaY is 60 and 60 pixels stay visible. From 190 ms on, the
                // factor is 1 and currentPosition equals the target exactly.
                float normalized = startPosition - targetPosition;
                int deltaY = Math.round(normalized * interpolator.getInterpolation(timeElapsed / 1000F));
                currentPosition =  startPosition - deltaY;
                scrollTo(0, -currentPosition);
            }
            
            // Stops when the target is reached or stop() was called; otherwise schedules the next
            // frame.
            if (running && targetPosition != currentPosition)
            {
                handler.postDelayed(this, 16L);
            }
            else 
            {
                stop();
            }
        }

        /**
         * Also removes any pending frame, so a stopped runnable does not scroll again.
         */
        public final void stop()
        {
            running = false;
            handler.removeCallbacks(this);
        }
    }

    // 切换为再次尝试更新状态
    public void switchTapState() 
    {
        // Shows the tap-to-refresh text in the fully open header area and hides the header's inner
        // layout. In state 3, UP and MOVE in onTouchEvent leave the position unchanged.
        headerState = 3;
        tapToRefreshText.setVisibility(View.VISIBLE);
        headerLayout.setVisibility(View.GONE);
        headerProgress.setVisibility(View.GONE);
        headerImage.setVisibility(View.GONE);
        smoothScrollTo(headerHeight);
    }
}
