/*
 * Home list with a pull-to-refresh header holding a place label, avatar, splash image and popup
 * view. onTouch, installed as the view's own touch listener, follows downward drags at the top of
 * the list and resizes the header between half and all of the splash height; refreshState moves
 * through 0 (pulling), 1 (past the release threshold) and 2 (refreshing). Releasing in state 1
 * calls performRefresh, which notifies the OnRefreshListener; the caller then calls
 * onRefreshComplete to spring the header back. Each height change after a release goes through
 * animateHeaderTo, which keeps one RefreshRunnable at a time on the view's Handler.
 */
package com.dordador.widget;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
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
import android.widget.TextView;

import com.dordador.imagetalk.R;
import com.dordador.imagetalk.model.NameEntry;
import com.dordador.imagetalk.model.Pictured;
import com.dordador.imagetalk.model.Timeline;
import com.dordador.imagetalk.view.PopupFriendsNotificationView;
import com.dordador.util.ImageLoader;
import com.dordador.util.ImageUtils;
import com.dordador.util.PicLoader;

public class HomeUpdateableListView extends GotoTopColockScrollbarListView implements View.OnTouchListener{

	/**
	 * Listener that will be called when the user wants to refresh.
	 * 
	 */
	public static interface OnRefreshListener {

		/**
		 * Called when the user wants to refresh.
		 */
		public void onRefresh();
	}

	/**
	 * Runnable that animates the height of the list header.
	 * 
	 */
	private final class RefreshRunnable implements Runnable {
		/**
		 * Start time of the animation, or -1 before the first frame.
		 */
		private long mDuration = -1;

		private final Handler mHandler;

		private final Interpolator mInterpolator;

		/**
		 * The target Y position.
		 */
		private final int mScrollToY;

		/**
		 * The current run status.
		 */
		private boolean running = true;

		/**
		 * The start Y position we're currently at.
		 */
		private final int mStartY;

		/**
		 * Height last written; -1 until the first animated frame, so the first run always
		 * schedules another.
		 */
		private int mCurrentScrollToY = -1;

		public RefreshRunnable(Handler mHandler, int startY, int currentRefreshHeight) {
			this.mHandler = mHandler;
			mStartY = startY;
			mScrollToY = currentRefreshHeight;
			mInterpolator = new AccelerateDecelerateInterpolator();
		}

		public final void run() {
			/**
			 * Only set the start time if this is the first time we're starting,
			 * else actually calculate the Y delta
			 */
			if (mDuration == -1) {
				// The first frame only records the start time; heights change from the next frame,
				// 16 ms later.
				mDuration = System.currentTimeMillis();
			} else {

				/**
				 * We do do all calculations in long to reduce software float
				 * calculations. We use 1000 as it gives us good accuracy and
				 * small rounding errors
				 */
				final long normalizedTime = Math.max(Math.min((1000 * (System.currentTimeMillis() - mDuration)) / SCROLL_TO_REFRESH_AFTER_PULL_DURATION, 1000), 0);
				// Eased progress times the total distance; e.g. from 300 to 200, at 95 ms progress
				// is 500 of 1000, the interpolator gives 0.5, so deltaY is 50 and the header
				// becomes 250.
				final int deltaY = Math.round(mInterpolator.getInterpolation(normalizedTime / 1000f) * (mStartY - mScrollToY));
				mCurrentScrollToY = mStartY - deltaY;
				headerLayoutParams.height = mCurrentScrollToY;
				headerView.setLayoutParams(headerLayoutParams);
			}

			// If we're not at the target Y, keep going...
			if (running && mScrollToY != mCurrentScrollToY) {
				// Frames repeat every 16 ms; progress is clamped at 1000 after 190 ms, which puts
				// the height on the target and ends the loop.
				mHandler.postDelayed(this, SMOOTH_MILLISECONDS);
			} else {
				finishScroll();
			}
		}

		/**
		 * Also called by animateHeaderTo to stop a runnable still running before a new one starts.
		 */
		public void finishScroll() {

			// After the spring-back started by onRefreshComplete this runs with state 0, restoring
			// the pull label and hiding the refresh row.
			if (HomeUpdateableListView.this.refreshState == 0) {
				// 回到下拉状态时重置提示文字并隐藏刷新布局
				refreshText.setText(R.string.pull_to_refresh_pull_label);
				refreshLayout.setVisibility(View.GONE);
			}

			// Clearing running makes isRunning false, which lets onTouch start a new pull.
			running = false;
			mHandler.removeCallbacks(this);
			startFadeOut();
		}

		public final boolean isRunning() {
			return running;
		}
	}

	// Private constants

	/**
	 * Delay between two animation frames.
	 */
	private static final int SMOOTH_MILLISECONDS = 16;

	/**
	 * Duration of the header height animation.
	 */
	private static final int SCROLL_TO_REFRESH_AFTER_PULL_DURATION = 190;
	
	// ListView header
	private View headerView;
	private AbsListView.LayoutParams headerLayoutParams;

	// Refresh header UI
	private View refreshLayout;
	private View refreshProgress;
	private ImageView refreshImage;
	private TextView refreshText;
	private TextView placeText;
	private CircleAvatarView avatarView;
	private PersonalSplashView splashView;

	// 刷新过程中图片旋转
	private Animation rotateUpAnimation, rotateDownAnimation;

	/**
	 * Heights in px, all derived from the maximum splash height in initResources.
	 */
	private int releaseThreshold;
	private int maxHeaderHeight;
	private int minHeaderHeight;
	private int refreshingHeight;

	/**
	 * Y in parent coordinates where the current pull began; -1 when no pull is active.
	 */
	private float pullStartY = -1;
	/**
	 * onTouch moves it between 0 and 1 during a pull, only performRefresh sets 2, and
	 * onRefreshComplete returns it to 0.
	 */
	private int refreshState = 0;
	private OnRefreshListener refreshListener;
	/**
	 * Last three Y samples in parent coordinates, oldest first; zeros mean the window is not yet
	 * filled.
	 */
	private final float[] touchHistory = new float[3];
	public PopupFriendsNotificationView friendsNotificationView;

	private final Handler handler = new Handler();

	private RefreshRunnable scrollRunnable;

	public HomeUpdateableListView(Context context) {
		super(context);
		initResources(context);
	}

	public HomeUpdateableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initResources(context);
	}

	public HomeUpdateableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initResources(context);
	}

	private void initResources(Context context) {
		rotateUpAnimation = new RotateAnimation(0f, -180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateUpAnimation.setInterpolator(new LinearInterpolator());
		rotateUpAnimation.setDuration(250);
		rotateUpAnimation.setFillAfter(true);
		rotateDownAnimation = new RotateAnimation(-180f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateDownAnimation.setInterpolator(new LinearInterpolator());
		rotateDownAnimation.setDuration(250);
		rotateDownAnimation.setFillAfter(true);

		// Example: a 400 px maximum gives minimum 200, release threshold 300 and refreshing height
		// 250.
		maxHeaderHeight = ImageUtils.getMaxSplashHeight(context);
		minHeaderHeight = maxHeaderHeight / 2;
		releaseThreshold = maxHeaderHeight * 3 / 4;

		// This one params object is mutated by onTouch and RefreshRunnable to resize the header.
		headerLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, minHeaderHeight);
		refreshingHeight = (releaseThreshold + minHeaderHeight) / 2;
		headerView = LayoutInflater.from(getContext()).inflate(R.layout.home_list_header, null);
		headerView.setLayoutParams(headerLayoutParams);
		refreshText = (TextView) headerView.findViewById(R.id.home_list_header_refresh_text);
		refreshProgress = headerView.findViewById(R.id.home_list_header_refresh_progress);
		refreshImage = (ImageView) headerView.findViewById(R.id.home_list_header_refresh_image);
		refreshLayout = headerView.findViewById(R.id.home_list_header_refresh_layout);
		refreshLayout.setVisibility(View.INVISIBLE);
		placeText = (TextView) headerView.findViewById(R.id.home_list_header_place_text);
		avatarView = (CircleAvatarView) headerView.findViewById(R.id.home_list_header_avatar);
		splashView = (PersonalSplashView) headerView.findViewById(R.id.home_list_header_personal_splash);
		splashView.setInStaticSizeMode(false);
		// Added as a non-selectable header, so list position 0 is this header.
		addHeaderView(headerView, null, false);

		// Measures the header once up front; when its params carry a positive height the height
		// spec is exact, otherwise unbounded.
		ViewGroup.LayoutParams lp = headerView.getLayoutParams();
		if (lp == null) {
			lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, lp.width);
		int lpHeight = lp.height;
		int childHeightSpec;

		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		headerView.measure(childWidthSpec, childHeightSpec);
		// Listening to its own touches lets onTouch see each event first; returning false passes
		// it on to the list's normal handling.
		HomeUpdateableListView.this.setOnTouchListener(this);
		
		friendsNotificationView = (PopupFriendsNotificationView)headerView.findViewById(R.id.home_list_header_popupfriendsnotificationview);
	}
	
	public void startPopupView(){
		friendsNotificationView.popOpen();
	}
	
	public void closePopupView(){
		friendsNotificationView.popClose();
	}
	
	public void setHeaderCircleAvatarOnClickListener(View.OnClickListener listener) {
		avatarView.setOnClickListener(listener);
	}

	public boolean onTouch(View v, MotionEvent event) {
		// While refreshing, pulls are ignored and the list's own handling decides the result.
		if (refreshState == 2) return super.onTouchEvent(event);
		boolean result = false;
		switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Clearing the samples makes the next drag refill them before a new pull can
				// start.
				initialize();
				pullStartY = -1;
				switch (refreshState) {
					// Released past the threshold triggers a refresh; released short of it springs
					// back to the minimum height.
					case 1:
						performRefresh();
						break;
					case 0:
						animateHeaderTo(minHeaderHeight);
						break;
				}
				break;
			case MotionEvent.ACTION_MOVE: {
				// Shifts the window so touchHistory[2] holds this sample and [0] the one from two
				// moves earlier.
				for (int i = 0; i < 2; i++) {
					touchHistory[i] = touchHistory[i + 1];
				}
				touchHistory[2] = event.getY() + getTop();
				// A pull needs a downward move of more than 10 px across the last three samples.
				boolean zeroTouchHistory = touchHistory[0] == 0 || touchHistory[2] == 0;
				boolean viewAboveTop = !zeroTouchHistory && Math.abs(touchHistory[0] - touchHistory[2]) > 10
						&& touchHistory[0] < touchHistory[2];
				// The list counts as at its top when empty or when the header's top edge is not
				// above the view.
				boolean absListViewReachedTop = getCount() == 0 ? true : getFirstVisiblePosition() == 0 ? getChildAt(0).getTop() >= 0
						: false;
				boolean headerVisibleEnough = refreshState != 2;
				// The move that starts a pull only records its Y; resizing begins on the next
				// move.
				if (((headerVisibleEnough && viewAboveTop) && absListViewReachedTop)
						&& (scrollRunnable == null || !scrollRunnable.isRunning()) && pullStartY == -1) {
					// 下拉刷新
					pullStartY = event.getY() + getTop();
					break;
				}
				if (pullStartY != -1 && !this.isPressed()) {
					refreshLayout.setVisibility(View.VISIBLE);
					refreshProgress.setVisibility(View.GONE);
					float aveY = 0;
					for (float f : touchHistory) {
						aveY += f;
					}
					// The header grows by how far the averaged finger position is below the pull
					// start; e.g. start 500 and samples 600, 620, 640 give 120, so 200 becomes
					// 320.
					int diff = (int) (aveY / 3 - pullStartY);
					headerLayoutParams.height = diff + minHeaderHeight;

					headerView.setLayoutParams(headerLayoutParams);
					refreshLayout.setVisibility(View.VISIBLE);
					refreshProgress.setVisibility(View.GONE);
					refreshImage.setVisibility(View.VISIBLE);
					// 如果没超过最小高度，隐藏刷新布局
					if (headerLayoutParams.height <= minHeaderHeight) {
						headerLayoutParams.height = minHeaderHeight;
						refreshLayout.setVisibility(View.INVISIBLE);
					} else if (headerLayoutParams.height > maxHeaderHeight) {
						// Clamped so a long drag stops growing the header at the full splash
						// height.
						headerLayoutParams.height = maxHeaderHeight;
					}
					// Crossing releaseThreshold flips between states 0 and 1 with a matching arrow
					// rotation; the 320 px example over a 300 px threshold gives state 1.
					if (headerLayoutParams.height > releaseThreshold && refreshState == 0) {
						refreshState = 1;
						refreshText.setText(R.string.pull_to_refresh_release_label);
						refreshImage.clearAnimation();
						refreshImage.startAnimation(rotateUpAnimation);
					}
					if (headerLayoutParams.height <= releaseThreshold && refreshState == 1) {
						refreshState = 0;
						refreshText.setText(R.string.pull_to_refresh_pull_label);
						refreshImage.clearAnimation();
						refreshImage.startAnimation(rotateDownAnimation);

					}
					// Consumed while pulling so the list does not also scroll.
					result = true;
				}
				break;
			}
		}

		return result;
	}	

	public void onRefreshComplete() {
		// 刷新结束,回弹
		animateHeaderTo(minHeaderHeight);
		// State is reset after the spring-back starts, so when it finishes finishScroll sees 0 and
		// restores the pull label.
		refreshState = 0;
		initialize();
		pullStartY = -1;
	}

	public void performRefresh() {
		// Guarded so a second call while refreshing neither restarts the animation nor notifies
		// the listener again.
		if (refreshState != 2) {
			refreshState = 2;
			refreshLayout.setVisibility(View.VISIBLE);
			refreshProgress.setVisibility(View.VISIBLE);
			refreshImage.clearAnimation();
			refreshImage.setVisibility(View.GONE);
			refreshText.setText(R.string.pull_to_refresh_refreshing_label);
			animateHeaderTo(refreshingHeight);
			if (refreshListener != null) {
				refreshListener.onRefresh();
			}
		}
	}

	/**
	 * Set the listener to be used when the user wants to Refresh.
	 * 
	 * @param refreshListener
	 */
	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	private void animateHeaderTo(int y) {
		// Stops the previous runnable first so only one writes the header height; the new one
		// starts from the current height.
		if (scrollRunnable != null) {
			scrollRunnable.finishScroll();
		}

		scrollRunnable = new RefreshRunnable(handler, headerLayoutParams.height, y);
		handler.post(scrollRunnable);
	}

	private void initialize() {
		for (int i = 0; i < 3; i++)
			touchHistory[i] = 0;
	}
	
	@Override
	public long getItemTimeStamp(int position) {
		long value = 0;
		// Position 0 is the header and gets the current time; Timeline rows convert seconds to
		// milliseconds.
		if (position == 0) {
			value = System.currentTimeMillis();
		} else {
			Object item = getItemAtPosition(position);
			if (item != null && item instanceof Timeline) {
				value = ((Timeline) item).getTimestamp() * 1000L;
			}
		}
		return value;
	}
	
	public void setCurrentPlace(String place) {
		// A null or empty place leaves the previous label shown.
		if (!TextUtils.isEmpty(place)) {
			placeText.setText(place);
		}
	}

	public void setHeaderUserAvatar(PicLoader loader, ImageLoader imageLoader, Pictured pictured) {
		avatarView.setPicItem(loader, imageLoader, pictured);
	}

	public void setHeaderPersonalSplashOnClickListener(View.OnClickListener listener) {
		splashView.setOnClickListener(listener);
	}

	public void setHeaderPersonalSplash(PicLoader loader, ImageLoader imageLoader, NameEntry item) {
		splashView.setPicItem(loader, imageLoader, item);
	}
}
