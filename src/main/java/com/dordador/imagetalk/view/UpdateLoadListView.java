/*
 * ListView with a pull-down header that starts a refresh. The header rests at the divider height.
 * onTouch tracks downward drags that begin with the first row at the top, resizes the header to
 * follow the finger, and switches between the pull and release states around hintHeight. Letting
 * go in the release state calls performRefresh, which expands the header to its measured height
 * and asks the OnRefreshListener to load. onRefreshComplete then stamps the time and shrinks the
 * header again. Every height change goes through headerParams, either directly while dragging or
 * frame by frame through a HeaderScroller posted on the handler.
 */
package com.dordador.imagetalk.view;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dordador.imagetalk.R;

public class UpdateLoadListView extends ListView implements View.OnClickListener, View.OnTouchListener  {
    /**
     * In pull state, letting go collapses the header; in release state, it starts a refresh.
     */
    private final static int STATE_PULL = 1;
    private final static int STATE_RELEASE = 2;
    /**
     * Tap state shows the tap-to-update layout at full height, and letting go changes nothing.
     */
    private final static int STATE_TAP_UP = 3;
    private final static int STATE_REFRESHING = 4;
    /**
     * Minimum drop in pixels between the oldest and newest of the three recorded positions for a
     * move to count as a downward drag.
     */
    private final static int MIN_FLING = 10;
    
    private Animation flipUpAnimation;
    private Animation flipDownAnimation;
    /**
     * A header taller than this on release starts a refresh.
     */
    private int hintHeight;
    /**
     * Upper bound on the header height while dragging.
     */
    private int maxHeaderHeight;
    /**
     * Collapsed header height, taken from the divider drawable's intrinsic height.
     */
    private int dividerHeight = 0;
    
    private View updateLayout;
    private TextView titleText;
    private TextView lastUpdateText;
    private ImageView arrowImage;
    private View progressView;
    private View tapUpdateLayout;
    private View refreshLayout;
    
    private int state = STATE_PULL;
    /**
     * -1 means no pull is in progress; any other value is the touch y, in the parent's coordinates
     * like yHistory, at which the pull started.
     */
    private float touchStartY = -1;
    private AbsListView.LayoutParams headerParams = null; // to set the height of header
    
    /**
     * The last three move positions in parent coordinates, oldest first; zero marks an empty slot,
     * and up or cancel resets all of them.
     */
    private final float[] yHistory = new float[3];
    
    /**
     * At most one scroller runs, because animateHeaderTo stops the previous one before starting
     * another.
     */
    private HeaderScroller scroller;
    protected View header;
    
    private OnRefreshListener refreshListener;
	/**
	 * Natural header height, measured once in initViews; used as the expanded height while
	 * refreshing or in tap state.
	 */
	private int headerHeight;
	private final Handler handler = new Handler();
    
    public UpdateLoadListView(Context context) {
        super(context);
        initViews();
    }
    
    public UpdateLoadListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }
    
    public UpdateLoadListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }
    
    private void initViews() {
        
        // Both flips rotate about the arrow's center, and fillAfter keeps the arrow where the last
        // flip left it.
        flipUpAnimation = new RotateAnimation(0, -180,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF,
                0.5f);
        flipUpAnimation.setInterpolator(new LinearInterpolator());
        flipUpAnimation.setDuration(250);
        flipUpAnimation.setFillAfter(true);
        
        flipDownAnimation = new RotateAnimation(-180, 0,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF,
                0.5f);
        flipDownAnimation.setInterpolator(new LinearInterpolator());
        flipDownAnimation.setDuration(250);
        flipDownAnimation.setFillAfter(true);
        
        Resources res = getContext().getResources();
        hintHeight = res.getDimensionPixelSize(R.dimen.update_load_list_hedaer_hint_height);
        maxHeaderHeight = res.getDimensionPixelSize(R.dimen.update_load_list_header_max_height);
        
        LayoutInflater inflater = LayoutInflater.from(getContext());
        header = inflater.inflate(R.layout.update_load_list_header, null);
        header.setBackgroundColor(getResources().getColor(R.color.background_color));
        
        refreshLayout=header.findViewById(R.id.update_list_header_refresh_layout);
        titleText = (TextView) header.findViewById(R.id.update_load_list_header_update_text);
        progressView = header.findViewById(R.id.update_load_list_header_progress);
        lastUpdateText = (TextView) header.findViewById(R.id.update_load_list_header_last_update_time);
        arrowImage = (ImageView) header.findViewById(R.id.update_load_list_header_indicator);
        updateLayout = header.findViewById(R.id.update_load_list_update_layout);
        tapUpdateLayout=header.findViewById(R.id.update_load_list_header_tap_update_layout);
        // Added as a non-selectable header with no data, so it sits above every row.
        addHeaderView(header,null,false);
        
        
        // The header is not laid out yet, so it is measured by hand: width from its layout width,
        // height exact when a positive height was set and unspecified otherwise.
        ViewGroup.LayoutParams lp = header.getLayoutParams();
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            
        }
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, lp.width);
        int lpHeight = lp.height;
        int childHeightSpec;
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec
                    .makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        header.measure(childWidthSpec, childHeightSpec);
        // Kept as the full height that performRefresh and swithToTapState expand to.
        headerHeight=header.getMeasuredHeight();        
        dividerHeight = getResources().getDrawable(R.drawable.line).getIntrinsicHeight();
        // Collapses the header to the divider height; from here on, the drag code and
        // HeaderScroller change the height only through this params object.
        headerParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dividerHeight);
        header.setLayoutParams(headerParams);
        tapUpdateLayout.setOnClickListener(this);
        // Returning true from onTouch skips the list's own onTouchEvent, so rows don't scroll
        // while the header is being pulled.
        setOnTouchListener(this);
        updateLayout.setVisibility(View.GONE);
        tapUpdateLayout.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent ev) {
    	int action = ev.getAction();
        boolean b=false;
        // While refreshing, no pull can start, and each event goes directly to the list's normal
        // handling.
        if(state == STATE_REFRESHING){
        	b=onTouchEvent(ev);
        }else{
	        
	        switch (action) {
	            case MotionEvent.ACTION_DOWN:
	                break;
	            case MotionEvent.ACTION_UP:
	            case MotionEvent.ACTION_CANCEL:
	            	//fill the history with "0"
	            	for(int i=0;i<yHistory.length;i++){
	            		yHistory[i] = 0;
	            	} 	
	                // Ends the pull: in pull state the header springs back to divider height, and
	                // in release state a refresh starts; tap and refreshing states keep their
	                // header.
	                touchStartY = -1;
	                switch (state) {
		                case STATE_PULL:
		                    animateHeaderTo(dividerHeight);
		                    break;
		                case STATE_RELEASE:
		                        performRefresh();
		                    break;
	                }
	                break;
	            case MotionEvent.ACTION_MOVE:
	            {
	            	// Shifts the history one slot toward the front so the newest position can go
	            	// last.
	            	for (int i=0;i<yHistory.length - 1;i++) {
	        			yHistory[i] = yHistory[i+1];
	        		}
	        		final float y = ev.getY();
	        		final int top = getTop();
	        		// Adding getTop stores the position in the parent's coordinates, the same
	        		// frame as touchStartY.
	        		yHistory[yHistory.length - 1] = y + top;
	        		     		
	            	/**
	            	 * determine whether or not is a fling
	            	 * 1.not in a refreshing status
	            	 * 2.first and last event are both recorded (not "0")
	            	 * 3.absolute value of distance of  last and first event greater than MIN_FLING
	            	 * 4.last y greater than first y(means move from top to down)
	            	 */
	            	boolean isFling = false; 
	        		if(state != STATE_REFRESHING) {
	                    isFling = true;
	                    // Example with MIN_FLING 10: the history 100, 105, 115 counts, because 115
	                    // is more than 10 below 100; 100, 104, 108 does not.
	                    if (yHistory[0] == 0 || yHistory[yHistory.length - 1] == 0) {
                            isFling = false; 
	                    }
	                    else if(Math.abs(yHistory[0] - yHistory[yHistory.length - 1]) <= MIN_FLING) {
                            isFling = false; 
	                    }
	                    else if(yHistory[0] >= yHistory[yHistory.length - 1]){
                            isFling = false; 
	                    } 
	                }
	        		
	        		if(isFling){
	        			
	        			boolean isFirstItemShown;
	        			
	        			// A pull may begin only when the list has no rows, or when position 0 is
	        			// visible and its top is not above the list's top.
	        			if (getCount() == 0) {
	                        isFirstItemShown = true;
	                    } else {
	                        int firstVisiblePosition = getFirstVisiblePosition();
	                        if (firstVisiblePosition == 0) {
	                            isFirstItemShown = getChildAt(0).getTop() >= 0;
	                        } else {
	                            isFirstItemShown = false;
	                        }
	        			}
	        			
	        			if(isFirstItemShown) {
	        				// While a header animation runs, no new pull can start, so the drag
	        				// does not fight it.
	        				if(scroller == null || !scroller.isRunning()) {
	        					// start of the pull; the header follows from the next move
	        					if (touchStartY == -1) {
	        						touchStartY = y + top;
	        						// Only records the start; breaking here leaves the result
	        						// false, so this move still reaches the list.
	        						break;
	        					}
	        				}
	        			}
	        		}
	        		
	        		// Once a start is recorded, every move resizes the header, including moves not
	        		// counted as downward drags.
	        		if(touchStartY != -1 && !isPressed()) {
	        			
	        			refreshLayout.setVisibility(View.VISIBLE);
	        			updateLayout.setVisibility(View.VISIBLE);
	        			tapUpdateLayout.setVisibility(View.GONE);
	        			progressView.setVisibility(View.GONE);
	                    
	                    // The height follows the mean of the three recorded positions. Example:
	                    // history 300, 310, 320 and a start at 280 give a mean of 310, so the
	                    // header becomes 30 plus dividerHeight.
	                    float temp = 0;
	                    for(int i = 0; i < yHistory.length; i++) {
	                    	temp += yHistory[i];
	                    }
	                    temp = temp / yHistory.length;
	                    
	                    int tempY = (int) (temp - touchStartY);
	                    int luHeight=tempY+dividerHeight;
	                    headerParams.height= luHeight;
	                    
	                    header.setLayoutParams(headerParams);
	                    
	                    // Clamps the stored height to the range from dividerHeight to
	                    // maxHeaderHeight; below the divider, the header's contents are hidden.
	                    if(headerParams.height < dividerHeight){
	                    	headerParams.height = dividerHeight;
	                    	refreshLayout.setVisibility(View.INVISIBLE);
	                    }else if(headerParams.height > maxHeaderHeight){
	                    	headerParams.height = maxHeaderHeight;
	                    }
	                    
	                    // Crossing hintHeight flips the arrow and the label. Above it, letting go
	                    // refreshes; at or below it, letting go collapses the header.
	                    if (headerParams.height > hintHeight && state == STATE_PULL) {
	                        state = STATE_RELEASE;
	                        titleText.setText(R.string.pull_to_refresh_release_label);
	                        arrowImage.clearAnimation();
	                        arrowImage.startAnimation(flipUpAnimation);
	                    } 
	                    if (headerParams.height <= hintHeight && state == STATE_RELEASE) {
	                        state = STATE_PULL;
	                        titleText.setText(R.string.pull_to_refresh_pull_label);
	                        arrowImage.clearAnimation();
	                        arrowImage.startAnimation(flipDownAnimation);                        
	                    }
	                    // Consuming the move keeps the list from scrolling while the header
	                    // follows the finger.
	                    b = true;	
	        		}
	                break;
	            }
	        }
        }
        return b;
    }
    
    /**
     * Returns to pull state, shows the current time and collapses the header; once the collapse
     * ends, HeaderScroller's stop hides the refresh layout because the state is pull.
     */
    public void onRefreshComplete( ) {
        state = STATE_PULL;
        final long now = System.currentTimeMillis();
        lastUpdateText.setText(String.format(getResources().getString(R.string.last_update_at),DateUtils.formatDateTime(getContext(), now, DateUtils.FORMAT_SHOW_TIME)));
        animateHeaderTo(dividerHeight);
    }
    
    /**
     * Starts a refresh unless one is running, and calling it during a refresh ends that refresh.
     * With no listener, the refresh completes at once, so the collapse replaces the expansion
     * before any frame runs.
     */
    public void performRefresh() {        
        if (state != STATE_REFRESHING) {
            state = STATE_REFRESHING;
            refreshLayout.setVisibility(View.VISIBLE);
            updateLayout.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
            arrowImage.clearAnimation();
            tapUpdateLayout.setVisibility(View.GONE);
            
            animateHeaderTo(headerHeight);
            if (refreshListener != null) {
                refreshListener.onRefresh();
            } else {
                onRefreshComplete();
            }
        } else {
            onRefreshComplete();
        }
    }
    
    /**
     * Shows the tap-to-update layout at full header height; tapping it reaches performRefresh
     * through onClick.
     */
    public void swithToTapState(){
    	state=STATE_TAP_UP;
    	progressView.setVisibility(View.GONE);
    	updateLayout.setVisibility(View.GONE);
    	tapUpdateLayout.setVisibility(View.VISIBLE);
    	animateHeaderTo(headerHeight);
    }
    
    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        refreshListener = onRefreshListener;
    }
    
    public interface OnRefreshListener {
        public void onRefresh();
    }
    
    /**
     * Animates from the header's current height; stopping the old scroller first removes its
     * queued frames from this handler, so two scrollers never write headerParams at once.
     */
    private void animateHeaderTo(int y) {
        if (scroller != null) {
            scroller.stop();
        }
        scroller = new HeaderScroller(handler, headerParams.height, y);
        handler.post(scroller);
    }
    
    /**
     * Each run sets one frame of the header height and reposts itself every 16 ms until the target
     * is reached or stop is called.
     */
    private final class HeaderScroller implements Runnable {
        private boolean running = true;
        
        private final int startHeight;
        private final int targetHeight;
        private final Handler handler;
        
        private long startTime = -1;
        private int currentHeight = -1;
        private final Interpolator interpolator;
        
        public HeaderScroller(Handler handler,int startHeight, int targetHeight) {
            
            this.handler = handler;
            
            this.startHeight = startHeight;
            this.targetHeight = targetHeight;
            
            interpolator = new AccelerateDecelerateInterpolator();
        }
        
        @Override
        public final void run() {
            // The first run only records the start time, so movement begins on the next frame.
            if (startTime == -1) {
                startTime = System.currentTimeMillis();
            } else {
                // Maps 190 ms onto 0 to 1000 and clamps the result. Example: at 95 ms the value is
                // 500, which interpolates to 0.5, so a change from 200 to 40 gives a height of
                // 120.
                long normalizedTime = (1000 * (System.currentTimeMillis() - startTime)) / 190;
                normalizedTime = Math.max(Math.min(normalizedTime, 1000), 0);
                
                final float dt = interpolator.getInterpolation(normalizedTime / 1000f);
                final int delta = Math.round((startHeight - targetHeight) * dt);
                currentHeight = startHeight - delta;
                headerParams.height = currentHeight;
                header.setLayoutParams(headerParams);
            }
            // At full progress the interpolation gives 1, so currentHeight equals the target and
            // the loop ends.
            if (running && targetHeight != currentHeight) {
                handler.postDelayed(this, 16);
            } else {
                stop();
            }
        }
        
        public final void stop() {
        	
        	// In pull state the header's contents are hidden whenever a scroller stops, including
        	// one stopped early by a new animation.
        	if(state==STATE_PULL){
        		refreshLayout.setVisibility(View.GONE);
        	}
        	
            running = false;
            handler.removeCallbacks(this);
        }
        
        
        /**
         * @return true until the scroller has been stopped.
         */
        public final boolean isRunning() {
            return running;
        }
    }

	@Override
	public void onClick(View v) {
		
		// Only the tap-to-update layout has this view as its click listener, and a tap on it
		// starts a refresh.
		if(v==tapUpdateLayout){
			performRefresh();
		}
		
	}
    
}
