/*
 * A ListView that paints a 27-letter index strip (A to Z and #) along its right edge and a toast
 * showing the current letter near the top-right corner, both drawn over the list in dispatchDraw.
 * Touches inside the strip are caught in dispatchTouchEvent and mapped to a letter by
 * selectLetterAt. That letter is reported to the IndexChangedListener and used to scroll to the
 * position recorded for it in the entries given to setAlphabetIndex. The toast fades in on press
 * and out on release through a small state machine (state, activeAnimation, transformation,
 * animating) that startFadeIn and startFadeOut set up and dispatchDraw advances each frame. The
 * strip's bounds only exist after the first draw, so touches before then are not handled as index
 * touches.
 */
package com.dordador.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.ListView;

import com.dordador.imagetalk.R;

import java.util.List;

public class AlphabetListView extends ListView {

	/**
	 * <P>类描述： 监听右侧索引字母滚动监听器
	 */
	public interface IndexChangedListener {
		/**
		 * <P>函数功能：索引字母改变之后被调用
		 * @param letter 要显示的字母
		 */
		public void onIndexChanged(final String letter);
	}

	/**
	 * <P>类描述： ListView 索引值
	 */
	public static final class AlphabetIndexEntry {
		/** 该字母在列表中的起始位置 */
		public int position;

		/** 索引字母 A-Z 或 # */
		public String letter;
	}

	/**
	 * Toast phases: FADE_IN and FADE_OUT while an alpha animation runs, DRAWING while the toast is
	 * held fully opaque; a null state means idle, and the toast is then drawn at whatever alpha it
	 * last had (0 at start and after a fade-out).
	 */
	public enum AnimState {
		FADE_IN, FADE_OUT, DRAWING
	}

	private Context context;
	private List<AlphabetIndexEntry> alphabetEntries;

	/**
	 * The 27 strip labels from top to bottom; selectLetterAt clamps indexes to 0..26 and
	 * drawIndexLetters divides the height by 27, so both are tied to this length.
	 */
	private String[] letters = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q",
			"R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	/** 当前选择的索引 */
	private int selectedIndex;

	/**
	 * Letter shown on the toast; init sets it to "A" so the toast has text before any touch.
	 */
	private String currentLetter;

	/**
	 * True from an ACTION_DOWN inside the strip until the next up, cancel or outside event; drags
	 * only select letters while it is set, and it switches the strip background to the nine-patch.
	 */
	private boolean pressed = false;

	private int toastMarginRight;

	private int toastMarginTop;

	/** The listener for index changed. */
	private IndexChangedListener listener;

	private Drawable toastDrawable;

	/**
	 * Receives activeAnimation's alpha; it is created and cleared together with activeAnimation,
	 * and the fade methods only install a new animation when both are null.
	 */
	private Transformation transformation = null;

	private Animation activeAnimation;

	private Animation fadeInAnimation;

	private Animation fadeOutAnimation;

	/** Whether an animation is running. */
	private boolean animating = false;

	/**
	 * Uptime of the last posted redraw, used to post at most one delayed invalidate per 50 ms
	 * while animating; -1 lets the first frame post at once.
	 */
	private long lastInvalidateTime = -1;

	/**
	 * Whole strip area, rebuilt on every draw by drawIndexLetters and used for touch hit tests;
	 * null until the first draw.
	 */
	private Rect indexBounds;

	/**
	 * Strip area narrowed by indexMargin on both sides, where the strip background is painted.
	 */
	private Rect indexInnerBounds;
	
	private NinePatchDrawable indexBackground;

	private int indexWidth;

	private int indexMargin;

	/**
	 * Current toast alpha in 0..255, applied to both the toast drawable and its letter.
	 */
	private int toastAlpha = 0;

	private AnimState state = null;

	/** The height of the index area. */
	private int indexHeight;

	/** The linear interpolator. */
	private LinearInterpolator interpolator;

	/** The padding of the index area. */
	private int indexPadding;

	/** Whether the alphabet list is disabled. */
	private boolean disabled = false;

	/**
	 * Instantiates a new alphabet list view.
	 * 
	 * @param context the context
	 */
	public AlphabetListView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Instantiates a new alphabet list view.
	 * 
	 * @param context the context
	 */
	public AlphabetListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Instantiates a new alphabet list view.
	 * 
	 * @param context the context
	 */
	public AlphabetListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Loads the toast and strip drawables and pixel sizes once; both animations are 300 ms and
	 * linear, and their repeat settings are applied only when one is made active.
	 */
	private void init(Context myContext) {
		context = myContext;
		toastDrawable = context.getResources().getDrawable(R.drawable.alphabet_toast);
		toastMarginRight = getResources().getDimensionPixelSize(R.dimen.listview_index_toast_margin_right);
		toastMarginTop = getResources().getDimensionPixelSize(R.dimen.listview_index_toast_margin_top);
		indexWidth = getResources().getDimensionPixelSize(R.dimen.listview_index_weight);
		indexMargin = getResources().getDimensionPixelSize(R.dimen.listview_index_margin);
		indexPadding = getResources().getDimensionPixelSize(R.dimen.listview_index_padding);

		this.fadeInAnimation = new AlphaAnimation(0, 1);
		this.fadeInAnimation.setDuration(300);

		this.fadeOutAnimation = new AlphaAnimation(1, 0);
		this.fadeOutAnimation.setDuration(300);

		this.interpolator = new LinearInterpolator();
		this.fadeInAnimation.setInterpolator(interpolator);
		this.fadeOutAnimation.setInterpolator(interpolator);

		// The strip background is cast to a nine-patch, so a resource of another drawable type
		// throws ClassCastException here.
		this.indexBackground = (NinePatchDrawable) getResources().getDrawable(R.drawable.alphabet_index_backgound);
		this.currentLetter = "A";
	}

	/**
	 * Entries are kept by reference; selectLetterAt scans them in order and scrolls for each one
	 * whose letter matches, so with duplicate letters the last match wins.
	 */
	public void setAlphabetIndex(List<AlphabetIndexEntry> aEntries) {
		alphabetEntries = aEntries;
	}

	/**
	 * Does nothing while already fading in or fully shown, or when the view is not visible. The
	 * animation repeats forever, so dispatchDraw is what ends it once alpha reaches 255; a start
	 * time of -1 makes it begin at the first getTransformation call.
	 */
	private void startFadeIn() {
		if (this.state != AnimState.FADE_IN && this.state != AnimState.DRAWING
				&& this.getVisibility() == View.VISIBLE) {
			if (this.activeAnimation == null && this.transformation == null) {
				this.activeAnimation = this.fadeInAnimation;
				this.transformation = new Transformation();
				this.activeAnimation.setRepeatCount(Animation.INFINITE);
				this.activeAnimation.setRepeatMode(Animation.RESTART);
				this.activeAnimation.setStartTime(-1);
			}
			this.animating = true;
			this.state = AnimState.FADE_IN;
		}
	}

	/**
	 * Runs only when the toast is shown or mid-animation and the view is visible; resetAnimation
	 * clears any fade-in first, so the fade-out animation is always installed and always starts
	 * from full opacity.
	 */
	private void startFadeOut() {
		if (this.state == AnimState.DRAWING || this.animating) {
			if (this.getVisibility() == View.VISIBLE) {
				resetAnimation();
				if (this.activeAnimation == null && this.transformation == null) {
					this.activeAnimation = this.fadeOutAnimation;
					this.activeAnimation.setRepeatCount(Animation.INFINITE);
					this.activeAnimation.setRepeatMode(Animation.RESTART);
					this.activeAnimation.setStartTime(-1);
					this.transformation = new Transformation();
				}
				this.animating = true;
				this.state = AnimState.FADE_OUT;
			}
		}
	}

	/**
	 * Puts the toast in the held DRAWING state with no animation; dispatchDraw then pins
	 * toastAlpha to 255.
	 */
	private void resetAnimation() {
		this.activeAnimation = null;
		this.transformation = null;
		this.state = AnimState.DRAWING;
		this.animating = false;
	}

	/**
	 * The list is drawn first so that the strip background, its letters and then the toast land on
	 * top of the rows, in that order.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (!disabled) {
			// indexInnerBounds is only set by drawIndexLetters, which runs after this check, so
			// the first frame has no strip background and it appears from the second draw on.
			if(indexInnerBounds!=null){
				canvas.save();
				Paint backgroudPaint = new Paint();
				if(pressed){
					indexBackground.setBounds(indexInnerBounds);
					indexBackground.draw(canvas);
					canvas.restore();
				}else{
					backgroudPaint.setAlpha(0);
					backgroudPaint.setColor(getResources().getColor(R.color.listview_index_backgroud_null));
					canvas.drawRect(indexInnerBounds, backgroudPaint);
					canvas.restore();
				}
			}
			drawIndexLetters(canvas); // draw index letters
			canvas.save();
			long drawingTime = this.getDrawingTime();
			if (this.activeAnimation != null) {
				// Alpha for this frame comes from the animation at the view's drawing time; e.g.
				// 150 ms into the 300 ms linear fade-in the alpha is 0.5, so toastAlpha is
				// round(127.5) = 128.
				this.activeAnimation.getTransformation(drawingTime, this.transformation);
				this.toastAlpha = Math.round(this.transformation.getAlpha() * 255);
				// Keeps frames coming while an animation is active, but posts at most one delayed
				// redraw per 50 ms however often the view is drawn.
				if (SystemClock.uptimeMillis() - this.lastInvalidateTime >= 50) {
					this.lastInvalidateTime = SystemClock.uptimeMillis();
					this.postInvalidateDelayed(50);
				}
			}

			// Because the animations repeat forever, these checks are what stop them: a fade-in
			// that reaches 255 becomes DRAWING, and a fade-out that reaches 0 returns to the idle
			// null state with toastAlpha left at 0.
			if (this.state != null) {
				switch (this.state) {
				case FADE_IN:
					if (this.toastAlpha >= 255) {
						this.resetAnimation();
					}
					break;
				case FADE_OUT:
					if (this.toastAlpha <= 0) {
						this.activeAnimation = null;
						this.transformation = null;
						this.state = null;
						this.animating = false;
					}
					break;
				case DRAWING:
					this.toastAlpha = 255;
					break;
				default:
					break;
				}
			}

			toastDrawable.setAlpha(this.toastAlpha);
			// The toast hangs toastMarginTop below the top with its right edge toastMarginRight in
			// from the view's right edge; e.g. width 480, margin 20 and a 100 px wide drawable
			// give left 360 and right 460.
			Rect toastBounds = new Rect(
					getWidth() - toastMarginRight - toastDrawable.getIntrinsicWidth(),// left 
					toastMarginTop, // top
					getWidth() - toastMarginRight, // right
					toastMarginTop + toastDrawable.getIntrinsicHeight() // bottom
					);

			toastDrawable.setBounds(toastBounds);
			toastDrawable.draw(canvas);
			canvas.restore();

			// draw letter on toast
			canvas.save();
			int color = Color.WHITE;
			Paint textPaint = new TextPaint();
			textPaint.setColor(color);
			int textSize = getResources().getDimensionPixelSize(R.dimen.listview_index_toast_text_size);
			// Centre of the toast rectangle; with the numbers above, offsetX is 480 - 20 - 50 =
			// 410.
			int offsetX = getWidth() - toastMarginRight - toastDrawable.getIntrinsicWidth() / 2;
			int offsetY = toastMarginTop + toastDrawable.getIntrinsicHeight() / 2;
			textPaint.setTextSize(textSize);
			textPaint.setAlpha(toastAlpha);
			textPaint.setAntiAlias(true);
			textPaint.setTextAlign(Align.CENTER);
			FontMetrics fontMetrics = textPaint.getFontMetrics();
			// Distance from the vertical centre to the baseline: half the font's full height minus
			// its descent, so adding it to offsetY centres the glyph vertically on the toast.
			float fixBaselin = ((fontMetrics.bottom - fontMetrics.top) / 2 - fontMetrics.bottom) ;
			canvas.drawText(currentLetter, offsetX, offsetY + fixBaselin, textPaint);
			canvas.restore();
		}
	}

	/**
	 * Recomputes the strip bounds from the current width on every frame and draws the labels in 27
	 * equal rows spanning indexHeight.
	 */
	private void drawIndexLetters(Canvas canvas) {
		canvas.save();
		Paint textPaint = new TextPaint();
		textPaint.setColor(getResources().getColor(R.color.text_color_hint));
		// indexHeight only grows: it follows the measured height upward but is never reduced if
		// the view gets shorter.
		if (indexHeight < getMeasuredHeight()) {
			indexHeight = getMeasuredHeight();
		}

		indexBounds = new Rect();
		indexBounds.set(getWidth() - indexWidth, 0, getWidth(), indexHeight);

		indexInnerBounds = new Rect();
		indexInnerBounds.set(getWidth() - indexWidth + indexMargin, 0, getWidth() - indexMargin, indexHeight);
		
		// Integer division over the 27 labels; e.g. indexHeight 810 gives 30 px rows. Text size is
		// the smaller of row height and strip width, minus 4, so with indexWidth 40 it is 26.
		int sectionHeight =(indexHeight /27);
		int sectionWidth = sectionHeight > indexWidth ? (indexWidth -4) : (sectionHeight -4);
		
		textPaint.setTextSize(sectionWidth);
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Align.CENTER);
		/* Draw basic letters */
		FontMetrics fontMetrics = textPaint.getFontMetrics();
		float fixBaselin = ((fontMetrics.bottom - fontMetrics.top) / 2 - fontMetrics.bottom) ;
		int offsetX = getWidth() - indexWidth / 2;
		for (int i = 0; i < letters.length; i++) {
			// Row i is placed sectionHeight * i + sectionWidth down plus the baseline correction;
			// with the numbers above, row 3 ("D") sits at 116 plus that correction.
			float offsetY = 0 + sectionHeight * i  + sectionWidth + fixBaselin;
			canvas.drawText(letters[i], offsetX, offsetY, textPaint);
		}

		canvas.restore();
	}

	/**
	 * A press inside the strip is consumed on ACTION_DOWN and does not reach the list; other
	 * events fall through to ListView, and any exception it throws is swallowed, leaving the
	 * result false.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean ret = false;
		if (!disabled) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// With no strip bounds yet, the event is reported unhandled and also skips the
				// list.
				if (indexBounds == null) {
					return ret;
				}
				if (indexBounds.contains((int) ev.getX(), (int) ev.getY())) {
					pressed = true;
					selectLetterAt((int) ev.getY());
					this.startFadeIn();
					invalidate();
					return true;
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if (indexBounds == null) {
					return ret;
				}
				// A drag changes the letter only while it stays inside the strip; leaving the
				// strip keeps the last letter and the pressed state.
				if (pressed) {
					if (indexBounds.contains((int) ev.getX(), (int) ev.getY())) {
						selectLetterAt((int) ev.getY());
						this.startFadeIn();
						invalidate();
					}
				}
				break;

			case MotionEvent.ACTION_UP:
				// Up, cancel and outside all end the press and start the fade-out whether or not
				// the gesture began in the strip; startFadeOut ignores them while the toast is
				// idle.
				pressed = false;
				startFadeOut();
				invalidate();
				break;

			case MotionEvent.ACTION_CANCEL:
				pressed = false;
				startFadeOut();
				invalidate();
				break;

			case MotionEvent.ACTION_OUTSIDE:
				pressed = false;
				startFadeOut();
				invalidate();
				break;

			default:
				break;
			}
		}

		try {
			ret = super.dispatchTouchEvent(ev);
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * Select the letter at the given position, call the listener with the letter and scroll the list to the entries
	 * of that letter.
	 * 
	 * @param py the position in Y-axis
	 */
	private void selectLetterAt(int py) {
		// A y at or above the top edge, or no index height yet, selects nothing.
		if ((indexHeight <= 0) || (py <= 0)) {
			return;
		}

		// get index A-Z of container
		selectedIndex = py * 27 / (indexHeight - (indexPadding * 2));

		// correct index
		if (selectedIndex < 0) {
			selectedIndex = 0;
		} else if (selectedIndex > 26) {
			selectedIndex = 26;
		}

		// The index computed above spreads y across the height less the padding at both ends, then
		// clamps it to 0..26; e.g. py 100, indexHeight 810 and indexPadding 0 give 100 * 27 / 810
		// = 3, so "D".
		currentLetter = letters[selectedIndex];

		String L = currentLetter;
		if (!TextUtils.isEmpty(L)) {

			// The listener hears the letter before the list scrolls, and hears it on every
			// in-strip move even when the letter has not changed.
			if (listener != null) {
				listener.onIndexChanged(L);
			}
			if (alphabetEntries != null) {
				for (int i = 0; i < alphabetEntries.size(); ++i) {
					String letter = L;
					if (letter.equals(alphabetEntries.get(i).letter)) {
						// 起始item
						this.setSelectionFromTop(alphabetEntries.get(i).position, 0);
					}

				}
			}

		}
	}

	/**
	 * Sets the alphabet list disable.
	 * 
	 * @param disable the new alphabet list disable
	 */
	public void setAlphabetListDisable(boolean disable) {
		// While disabled, neither the strip nor the toast is drawn, and every touch goes straight
		// to the list.
		this.disabled = disable;
	}

	/**
	 * Sets the index changed listenner.
	 * 
	 * @param listener the new index changed listenner
	 */
	public void setIndexChangedListenner(IndexChangedListener listener) {
		this.listener = listener;
	}

}
