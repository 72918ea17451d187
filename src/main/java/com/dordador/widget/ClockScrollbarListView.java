/*
 * Draws a clock badge next to the list's scroll thumb. It shows the time and day label of the item
 * under the thumb and rotates hour and minute hands toward that time. Scroll-state callbacks call
 * startFadeIn or startFadeOut, which set currentAnimation and transformation; dispatchDraw samples
 * them every frame to get alpha and a horizontal slide. onScroll finds the child under the thumb's
 * center, gets its timestamp through the abstract getItemTimeStamp and hands it to setClockTime.
 * dispatchDraw then steps animHour and animMinuteSlot toward clockTime and keeps posting redraws
 * until they match. fadeState moves from null through FADE_IN, DRAWING and FADE_OUT back to null.
 */
package com.dordador.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;

import com.dordador.imagetalk.R;
import com.dordador.util.ImageUtils;

/**
 * Subclasses only supply getItemTimeStamp. The view registers itself as its own scroll listener,
 * so installing another OnScrollListener would stop both fading and clock updates.
 */
public abstract class ClockScrollbarListView extends ListView implements OnScrollListener {
	private static final int whiteColor = Color.parseColor("#FFFFFF");
	private static final int grayColor = Color.parseColor("#999999");
	/**
	 * Alpha from 0 to 255, shared by the text, background and hands. It keeps its last value
	 * between frames, so it starts at 0 and stays at 0 after a finished fade-out, which keeps the
	 * badge invisible.
	 */
	private int alpha = 0;
	private Paint redPaint = null;
	private Rect clockBounds = null;
	private NinePatchDrawable clockBackground = null;
	private TextPaint timePaint = null;
	private TextPaint todayPaint = null;
	private Paint.FontMetricsInt fontMetrics;
	private Rect backgroundPadding = null;
	private Rect timeTextBounds = null;
	private Rect todayBounds = null;
	private Rect childRect = null;
	private Time clockTime = null;
	private int backgroundHeight;
	private int timeTextWidth;
	private int maxTimeTextWidth;
	private Animation currentAnimation;
	private Animation fadeInAnimation;
	private Animation fadeOutAnimation;
	private boolean fading = false;
	private LinearInterpolator interpolator = null;
	private Transformation transformation = null;
	/**
	 * Pivot of the hands, measured from the badge's top-left corner. initialize rescales it by
	 * screen density, so a density of 2 gives 32 px.
	 */
	private int centerX = 16;
	private int centerY = 16;
	private FadeState fadeState = null;
	/**
	 * Uptime of the last redraw posted during a fade, used to post at most one delayed redraw
	 * every 50 ms.
	 */
	private long lastInvalidateTime = -1L;
	/**
	 * Timestamp last pushed to the clock, so scrolling within the same item does not reset
	 * clockTime.
	 */
	private long lastItemTimeStamp = -1L;

	private Time scratchTime1;
	private Time scratchTime2;

	/**
	 * Time the hands last settled on. While it differs from clockTime, dispatchDraw animates the
	 * hands.
	 */
	private Time lastSetTime;

	/**
	 * The hour runs 0 to 23 and the slot 0 to 19, each slot covering three minutes. A value of -1
	 * makes the next changed frame seed both from lastSetTime.
	 */
	int animHour = -1;
	int animMinuteSlot = -1;
	private float hourPosition;
	private float minutePosition;

	private Rect trackRect;

	private Drawable hourHand;
	private Drawable minuteHand;
	private int hourHandWidth;
	private int hourHandHeight;
	private int minuteHandWidth;
	private int minuteHandHeight;

	private int trackMargin;
	/**
	 * Recomputed by computeThumbCenterY on every call.
	 */
	private int thumbLength;
	
	public enum FadeState {
		FADE_IN, FADE_OUT, DRAWING
	}

	public ClockScrollbarListView(Context context) {
		super(context);
		initialize();
	}

	public ClockScrollbarListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public ClockScrollbarListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	private void initialize() {
		scratchTime2 = new Time();
		scratchTime2.setToNow();
		childRect = new Rect();
		clockTime = new Time();
		clockTime.setToNow();

		lastSetTime = new Time();
		lastSetTime.setToNow();
		scratchTime1 = new Time();
		scratchTime1.setToNow();

		backgroundPadding = new Rect();
		timeTextBounds = new Rect();
		todayBounds = new Rect();
		redPaint = new Paint();
		redPaint.setColor(Color.RED);
		clockBounds = new Rect();

		// The cast requires the resource to be a nine-patch. Its padding insets later place the
		// text inside the badge.
		clockBackground = (NinePatchDrawable) getResources().getDrawable(
				R.drawable.clock_background);
		if (clockBackground != null) {
			backgroundHeight = clockBackground.getIntrinsicHeight();
			clockBackground.getPadding(backgroundPadding);
		}
		timePaint = new TextPaint();
		timePaint.setColor(whiteColor);
		timePaint.setTextSize(getResources().getDimensionPixelSize(
				R.dimen.clock_time_text_size));
		timePaint.setAntiAlias(true);
		timePaint.setTextAlign(Paint.Align.LEFT);

		// 日期也是这个颜色
		todayPaint = new TextPaint(timePaint);
		todayPaint.setColor(grayColor);
		fontMetrics = timePaint.getFontMetricsInt();

		trackRect = new Rect();
		hourHand = getResources().getDrawable(R.drawable.hourhand);
		minuteHand = getResources().getDrawable(R.drawable.minutehand);

		hourHandWidth = hourHand.getIntrinsicWidth();
		hourHandHeight = hourHand.getIntrinsicHeight();
		minuteHandWidth = minuteHand.getIntrinsicWidth();
		minuteHandHeight = minuteHand.getIntrinsicHeight();

		fadeInAnimation = new AlphaAnimation(0f, 1f);
		fadeInAnimation.setDuration(300);

		fadeOutAnimation = new AlphaAnimation(1f, 0f);
		fadeOutAnimation.setDuration(1400);

		interpolator = new LinearInterpolator();
		fadeInAnimation.setInterpolator(interpolator);
		fadeOutAnimation.setInterpolator(interpolator);

		this.setOnScrollListener(this);
		// 预先假定日期的长短不同会导致时钟的长度随之变化
		maxTimeTextWidth = Math.round(timePaint
				.measureText("\u4e0b\u5348 23 : 59"));
		WindowManager wm = (WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(outMetrics);

		float density = outMetrics.density;
		// Converts 16 and 8 dp to pixels; at density 1.5 these give 24 and 12.
		centerX = Math.round(16 * density);
		centerY = Math.round(16 * density);

		trackMargin = Math.round(8 * density);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Children are drawn first so the badge sits on top of the rows.
		super.dispatchDraw(canvas);

		int centerY = computeThumbCenterY();

		int rightOffset = 0;
		long drawingTime = getDrawingTime();
		if (currentAnimation != null) {
			// The animation writes its current alpha into transformation. For example, 0.5 gives
			// alpha round(127.5) = 128 and rightOffset round(7.5) = 8.
			currentAnimation.getTransformation(drawingTime, transformation);

			alpha = Math.round(255 * transformation.getAlpha());

			// 刚一开始时钟向右动一下，当然这个数是可以调节的
			rightOffset = Math.round(15 * transformation.getAlpha());

			// Keeps frames coming while the animation runs, throttled to one post per 50 ms.
			if (SystemClock.uptimeMillis() - lastInvalidateTime >= 50) {
				lastInvalidateTime = SystemClock.uptimeMillis();
				postInvalidateDelayed(50);
			}
		}

		if (fadeState != null) {
			switch (fadeState) {
			case FADE_IN: {
				// Once fully opaque, the state becomes DRAWING, which pins alpha to 255 and the
				// offset to 15 on later frames.
				if (alpha >= 255) {
					stopFadeIn();
				}
				break;
			}
			case FADE_OUT: {
				// At full transparency the animation is dropped and fadeState becomes null; alpha
				// stays 0.
				if (alpha <= 0) {
					stopFadeOut();
				}
				break;
			}
			case DRAWING: {
				alpha = 255;
				rightOffset = 15;
			}
			}
		}

		timePaint.setAlpha(alpha);
		todayPaint.setAlpha(alpha);

		// 得到clockTime
		long timeMilli = clockTime.toMillis(true);
		String todayString = ImageUtils.formatDayLabel(getContext(),
				timeMilli);
		String timeString = ImageUtils.formatTimeOfDay(timeMilli);

		int len1 = Math.round(timePaint.measureText(timeString));
		int len2 = Math.round(timePaint.measureText(todayString));

		// Width is the largest of the time text, the day text and the fixed minimum.
		timeTextWidth = Math.max(len1, len2);
		timeTextWidth = Math.max(maxTimeTextWidth, timeTextWidth);

		// 时钟的宽度等于文字长度在加上padding
		int backgroundWidth = timeTextWidth + backgroundPadding.left
				+ backgroundPadding.right;
		int backgroundHeight = this.backgroundHeight;

		// The right edge sits rightOffset pixels in from the view edge: 0 at alpha 0, 15 when
		// fully shown.
		int right = getWidth() - rightOffset;
		int left = right - backgroundWidth;
		int top = centerY - this.backgroundHeight / 2;
		// Clamps the badge into the padded area. The bottom clamp runs last, so it wins when the
		// badge is taller than the space.
		if (top < getPaddingTop()) {
			top = getPaddingTop();
		}

		int bottom = top + backgroundHeight;
		if (bottom > getHeight() - getPaddingBottom()) {
			bottom = getHeight() - getPaddingBottom();
			top = bottom - backgroundHeight;
		}
		clockBounds.set(left, top, right, bottom);
		clockBackground.setBounds(left, top, right, bottom);
		clockBackground.setAlpha(alpha);
		clockBackground.draw(canvas);

		int x = clockBounds.left + backgroundPadding.left;
		int y = clockBounds.top + backgroundPadding.top;
		int width = timeTextWidth;
		// The time occupies the upper half of the padded badge; drawDateText fills the lower half.
		timeTextBounds.set(x, y, x + width, clockBounds.centerY());

		canvas.drawText(timeString, timeTextBounds.left,
				(timeTextBounds.centerY() + fontMetrics.bottom + 2), timePaint);

		// An empty day label falls back to the "today" string resource.
		if (!TextUtils.isEmpty(todayString)) {
			drawDateText(canvas, todayString);
		} else {
			drawDateText(canvas,
					getResources().getString(R.string.today));
		}
		int hour = clockTime.hour;
		int minute = clockTime.minute;
		int second = clockTime.second;

		// Hands animate only while clockTime differs from the last settled time.
		if (clockTime.toMillis(true) != lastSetTime.toMillis(true)) {
			// 时间已经更新
			if (animMinuteSlot == minute / 3 && animHour == hour) {
				lastSetTime.set(clockTime.toMillis(true));
				animMinuteSlot = -1;
				animHour = -1;
			}
			// Keeps redrawing every 20 ms, moving one slot and one hour per frame.
			postInvalidateDelayed(20);
			if (animHour != -1 && animMinuteSlot != -1) {
				// hand位置还没更新完毕
				boolean increase = clockTime.toMillis(true) > lastSetTime
						.toMillis(true);
				if (increase) {
					if (minute / 3 != animMinuteSlot) {
						animMinuteSlot++;
						if (animMinuteSlot >= 20) {
							animMinuteSlot = 0;
							if (hour != animHour) {
								animHour++;
							}
						}
					}

					if (hour != animHour) {
						animHour++;
						if (animHour >= 24) {
							animHour = 0;
						}
					}

				} else {
					// Decrease
					if (minute / 3 != animMinuteSlot) {
						animMinuteSlot--;
						if (animMinuteSlot < 0) {
							animMinuteSlot = 19;
							if (hour != animHour) {
								animHour--;
							}
						}
					}

					if (hour != animHour) {
						animHour--;
						if (animHour < 0) {
							animHour = 23;
						}
					}
				}

			} else {
				// 刚开始设置
				animHour = lastSetTime.hour;
				animMinuteSlot = lastSetTime.minute / 3;
			}

			// Within three minutes of the target, the real minute is used; otherwise the slot's
			// minute is, e.g. slot 2 is 6 minutes plus the seconds fraction.
			if (Math.abs(animMinuteSlot * 3 - minute) < 3) {
				minutePosition = minute + second / 60.0f;
			} else {
				minutePosition = animMinuteSlot * 3 + second / 60.0f;
			}
			if (animHour == hour) {
				hourPosition = hour + minute / 60.0f;
			} else {
				hourPosition = animHour + minutePosition / 60.0f;
			}
		} else {
			minutePosition = minute + second / 60.0f;
			hourPosition = hour + minutePosition / 60.0f;
		}

		// Do hour
		float hourDegree = hourPosition / 12 * 360;
		int clockCenterX = clockBounds.left + centerX;
		int clockCenterY = clockBounds.top + this.centerY;
		// save and restore limit each rotation to one hand.
		canvas.save();
		canvas.rotate(hourDegree, clockCenterX, clockCenterY);
		hourHand.setAlpha(alpha);
		// The drawable is centered on the pivot, so the hand image must extend from its own
		// center.
		hourHand.setBounds(clockCenterX - hourHandWidth / 2, clockCenterY
				- hourHandHeight / 2, clockCenterX + hourHandWidth / 2,
				clockCenterY + hourHandHeight / 2);
		hourHand.draw(canvas);
		canvas.restore();

		// Do minute
		float minuteDegree = minutePosition / 60 * 360;
		canvas.save();
		canvas.rotate(minuteDegree, clockCenterX, clockCenterY);
		minuteHand.setAlpha(alpha);
		minuteHand.setBounds(clockCenterX - minuteHandWidth / 2, clockCenterY
				- minuteHandHeight / 2, clockCenterX + minuteHandWidth / 2,
				clockCenterY + minuteHandHeight / 2);
		minuteHand.draw(canvas);
		canvas.restore();
	}

	/**
	 * Maps the scroll offset onto the padded height and adds half the thumb length. For example,
	 * offset 500, scrollRange 2000 and range 800 give 200; extent 400 over an 800 px track gives a
	 * thumb of 160, so the result is 280. It also updates trackRect and thumbLength as a side
	 * effect.
	 */
	private int computeThumbCenterY() {
		int offset = computeVerticalScrollOffset();
		int extent = computeVerticalScrollExtent();
		int range = getHeight() - getPaddingBottom() - getPaddingTop();
		int scrollRange = computeVerticalScrollRange();
		int centerY = 0;
		// Before layout the height is zero and the offset part stays 0.
		if (range > 0) {
			centerY = Math.round(((float) offset / scrollRange
	                * range));
		}

		// Update our track rectangle
		int scrollX = getScrollX();
		int scrollY = getScrollY();
		int width = getRight() - getLeft();
		int height = getBottom() - getTop();
		// The track is a trackMargin-wide strip at the right, inside the padding, shifted by the
		// view's scroll.
		trackRect.set(scrollX + width - trackMargin - getPaddingRight(), scrollY
				+ getPaddingTop(), scrollX + width
				- getPaddingRight(), scrollY + height - getPaddingBottom());

		int trackHeight = trackRect.height();
		int trackWidth = trackRect.width();
		thumbLength 
	              = Math.round((float) extent * trackHeight / scrollRange);
		int thumbTop = Math.round((float) offset * (trackHeight - thumbLength)
				/ (scrollRange - extent));

		// Minimum size of scroll bar should be 2x it's width
		final int minLength = trackWidth * 2;
		// The thumb is never shorter than twice the track width.
		if (thumbLength < minLength) {
			thumbLength = minLength;
		}

		if (thumbTop + thumbLength > trackHeight) {
			thumbTop = trackHeight - thumbLength;
		}

		centerY += thumbLength / 2;

		// 暂时声明，最后一个item需要一半时钟的距离
		if (getChildCount() > 0
				&& getFirstVisiblePosition() + getChildCount() == getCount()) {
			centerY = Math.min(centerY, getChildAt(getChildCount() - 1)
					.getTop() - backgroundHeight / 2);
		}
		return centerY;
	}

	private void drawDateText(Canvas canvas, String text) {
		int x = clockBounds.left + backgroundPadding.left;
		int y = clockBounds.centerY();
		int width = timeTextWidth;
		// The lower half runs from the badge's vertical center to its bottom padding inset.
		int height = clockBounds.bottom - backgroundPadding.bottom
				- clockBounds.centerY();
		todayBounds.set(x, y, x + width, y + height);
		canvas.drawText(text, todayBounds.left,
				(todayBounds.centerY() + fontMetrics.bottom - 2),
				todayPaint);
	}

	/**
	 * Does nothing when already fading in, fully shown or not visible. An animation already
	 * running is kept and only the state changes.
	 */
	public void startFadeIn() {
		if (fadeState != FadeState.FADE_IN) {
			if (fadeState == FadeState.DRAWING) {
				return;
			}

			if (getVisibility() != View.VISIBLE) {
				return;
			}

			if (currentAnimation != null || transformation != null) {
				// there is a animation processing
			} else {
				currentAnimation = fadeInAnimation;
				transformation = new Transformation();
				// Infinite repeat keeps the animation alive until dispatchDraw sees full alpha and
				// clears it. START_ON_FIRST_FRAME starts timing at the first draw.
				currentAnimation.setRepeatCount(Animation.INFINITE);
				currentAnimation.setRepeatMode(Animation.RESTART);
				currentAnimation.setStartTime(Animation.START_ON_FIRST_FRAME);
			}
			fading = true;
			fadeState = FadeState.FADE_IN;
		}
	}

	/**
	 * Called by dispatchDraw at full alpha. DRAWING keeps the badge fully shown until
	 * startFadeOut.
	 */
	public void stopFadeIn() {
		currentAnimation = null;
		transformation = null;
		fadeState = FadeState.DRAWING;
		fading = false;
	}

	/**
	 * A fade-out starts from the fully shown state; a fade-in still running is ended first. It
	 * waits 1000 ms before starting and then lasts 1400 ms.
	 */
	public void startFadeOut() {
		// Finishing a fade-in first lets a fade-out follow a fling that ends before full alpha.
		if (fadeState == FadeState.FADE_IN) {
			stopFadeIn();
		}
		if (fadeState != FadeState.DRAWING) {
			return;
		}

		if (getVisibility() != View.VISIBLE) {
			return;
		}

		// The delay in the start offset holds alpha at 1 after the first frame, so the badge
		// lingers before fading.
		if (currentAnimation != null || transformation != null) {
			// there is a animation processing
		} else {
			currentAnimation = fadeOutAnimation;
			currentAnimation.setRepeatCount(Animation.INFINITE);
			currentAnimation.setRepeatMode(Animation.RESTART);
			currentAnimation.setStartTime(Animation.START_ON_FIRST_FRAME);
			currentAnimation.setStartOffset(1000);

			transformation = new Transformation();
		}
		fading = true;
		fadeState = FadeState.FADE_OUT;
	}

	/**
	 * Called by dispatchDraw at zero alpha. With fadeState null, later frames reuse alpha 0.
	 */
	public void stopFadeOut() {
		currentAnimation = null;
		transformation = null;
		fadeState = null;
		fading = false;
	}

	/**
	 * Returns the epoch millis for an adapter position; they are passed to Time.set.
	 */
	public abstract long getItemTimeStamp(int position);

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Touch scrolling or flinging shows the clock; going idle fades it out.
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_FLING: {
			startFadeIn();
			break;
		}

		case OnScrollListener.SCROLL_STATE_IDLE: {
			startFadeOut();
			break;
		}

		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: {
			startFadeIn();
			break;
		}

		default:
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		int currentFirstVisibleItem = firstVisibleItem;
		int itemPositionToList = -1;
		int childCount = this.getChildCount();
		// Finds the first child whose vertical span contains the thumb's center. Rect.contains
		// excludes the bottom edge, so a boundary row goes to the lower child.
		for (int i = 0, j = childCount; i < j; i++) {
			View child = this.getChildAt(i);
			// 当前item的尺寸
			childRect.set(child.getLeft(), child.getTop(), child.getRight(),
					child.getBottom());

			// 拇指中点所在y轴坐标
			int thumbMiddleY = computeThumbCenterY();

			boolean contains = childRect.contains(childRect.centerX(),
					thumbMiddleY);
			if (contains) {
				// 时钟时间需要根据列表向后靠一个item
				itemPositionToList = currentFirstVisibleItem + i;
				// The last position uses the item before it. With a one-item list this gives -1,
				// and the clock is not updated.
				if (itemPositionToList == getCount() - 1) {
					itemPositionToList = itemPositionToList - 1;
				}

				break;
			}
		}

		// 更新时钟时间，只要找到一个item，然后将此item对应的时间传递给set
		if (itemPositionToList != -1) {
			long itemTimeStamp = getItemTimeStamp(itemPositionToList);
			// Skips the redraw when the item under the thumb has not changed its timestamp.
			if (lastItemTimeStamp != itemTimeStamp) {
				setClockTime(itemTimeStamp);
				lastItemTimeStamp = itemTimeStamp;
			}
		}
	}

	public void setClockTime(long timeMillis) {
		// The next dispatchDraw sees clockTime differ from lastSetTime and starts moving the
		// hands.
		clockTime.set(timeMillis);
		postInvalidate();
	}
}
