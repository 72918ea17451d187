/*
 * Draws a camera overlay made of several parts: a tiled mask around a centred square preview, a
 * left bar with flash, switch and settings buttons, and a right bar with a shutter button. It also
 * draws an optional rule-of-thirds grid, a focus marker, a sideways text toast and a five-vane
 * lens iris. onDraw lays out every button rectangle, and onTouchEvent hit-tests those rectangles
 * from the last draw, reporting presses and clicks to a single CameraMaskListener. Flash and
 * settings states live in static fields shared by all instances, and onDraw picks drawables from
 * them. The lens opens or closes in three steps: a start method arms an endless AlphaAnimation,
 * drawLens turns its alpha into a vane angle on each frame, and drawLens calls the matching stop
 * method when the angle reaches its end.
 */
package com.dordador.imagetalk.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.dordador.imagetalk.R;
import com.dordador.imagetalk.StyleableIds;

public class CameraMaskView extends View {
	/**
	 * Toggled between its two values on each release inside settingRect.
	 */
	public static enum SettingStatus {
		OPEN, CLOSE
	}

	/**
	 * Each release inside flashRect advances the mode one step: OFF, ON, AUTO, FLASHLIGHT, then
	 * back to OFF.
	 */
	public static enum FlashMode {
		OFF, ON, AUTO, FLASHLIGHT
	}

	/**
	 * Callbacks run on the UI thread, from onTouchEvent or from the posted long-press runnable.
	 */
	public static interface CameraMaskListener {
		void onShutterClick();

		void onShutterLongPress();

		void onShutterPress();

		void onSwitchCameraClick();

		void onFlashChanged(FlashMode mode);

		void onSettingChanged(SettingStatus status);
	}

	/**
	 * Starts at -1, and setParams replaces it. onDraw only checks that it is positive; until then
	 * nothing but the toast is drawn.
	 */
	private float picRatio = -1f;

	/**
	 * The square preview opening, rewritten on every full draw.
	 */
	private Rect previewRect = new Rect();

	/**
	 * Its colour comes from the first styled attribute and defaults to translucent black.
	 */
	private Paint linePaint = new Paint();
	/**
	 * The four mask bands around the preview square, recomputed on each draw.
	 */
	private Rect topRect = new Rect();
	private Rect leftRect = new Rect();
	private Rect rightRect = new Rect();
	private Rect bottomRect = new Rect();

	/**
	 * Hit rectangles for the buttons are set in onDraw. Before the first full draw they are empty,
	 * so contains() is false and touches fall through.
	 */
	private Rect topBarRect = new Rect();
	private Rect bottomBarRect = new Rect();
	private Rect shutterRect = new Rect();
	private Rect shutterIconRect = new Rect();
	private Rect flashRect = new Rect();
	private Rect switchRect = new Rect();
	private Rect settingRect = new Rect();
	/**
	 * Stays null until one of the focus methods creates it.
	 */
	private Rect focusRect = null;

	/**
	 * The preview side divided by the view's shorter side, set during drawing and returned by
	 * getPicRatio.
	 */
	private float picScale = -1f;
	/**
	 * Pixels taken off the shorter side for the preview square. At 0 the square fills the shorter
	 * side.
	 */
	private int insetSize = 0;
	private Drawable tileDrawable;
	private Drawable topBarDrawable;
	private Drawable bottomBarDrawable;
	private Drawable shutterDrawable;
	private Drawable shutterIconDrawable;
	private Drawable flashDrawable;
	private Drawable switchDrawable;
	private Drawable settingDrawable;

	private Drawable focusDrawable;
	/**
	 * The resource must be a nine-patch, or the cast in the two-argument constructor throws
	 * ClassCastException.
	 */
	private NinePatchDrawable toastDrawable;
	private String toastText;
	/**
	 * Side length of the square built by setFocusRectangleRect.
	 */
	private int focusLength;
	private int toastPadding;

	/**
	 * The toast is drawn while toastRect is set and the wall-clock time is before toastExpireTime.
	 */
	private Rect toastRect = null;
	private long toastExpireTime;
	private boolean gridlinesEnabled = false;
	private boolean cameraSwitchVisible = false;
	private boolean shutterPressed = false;
	private boolean flashPressed = false;
	private boolean switchPressed = false;
	private boolean settingPressed = false;
	private int toastAlpha = 0xFF;
	private Rect reservedRect = null;
	/**
	 * Null until the first full draw. The null check makes the lens geometry run exactly once,
	 * using the view size at that moment.
	 */
	private Rect previewBounds = null;

	public Rect getRect() {
		return previewRect;
	}

	public Rect getTopRect() {
		return topRect;
	}

	public Rect getLeftRect() {
		return leftRect;
	}

	public boolean getGridlines() {
		return gridlinesEnabled;
	}

	public void setGridlines(boolean enabled) {
		gridlinesEnabled = enabled;
		invalidate();
	}

	/**
	 * Returns picScale, not the ratio given to setParams. It stays -1 until a full draw has run.
	 */
	public float getPicRatio() {
		return picScale;
	}

	/**
	 * The view centre, set once along with previewBounds and used as the rotation centre in
	 * drawLens. Locals with the same names in the grid block hide these fields there.
	 */
	private int centerX;

	private int centerY;

	private int paramWidth;
	private int paramHeight;

	/**
	 * Only a positive ratio lets onDraw draw the mask and buttons.
	 */
	public void setParams(int width, int height, float ratio) {
		picRatio = ratio;
		paramWidth = width;
		paramHeight = height;
		invalidate();
	}

	/**
	 * Only the two-argument constructor loads drawables, dimensions and the long-press runnable.
	 * Instances built with this constructor or the three-argument one have none of them.
	 */
	public CameraMaskView(Context context) {
		super(context);
	}

	public CameraMaskView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				StyleableIds.Styleable.gridLineAttrs);
		tileDrawable = context.getResources().getDrawable(
				R.drawable.camera_bg_tile);
		// Tiling can only be set on bitmap drawables. Other drawable types are stretched to each
		// band.
		if (tileDrawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDraw = (BitmapDrawable) tileDrawable;
			bitmapDraw.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		}
		// Index 0 of the styleable array is the line colour. The TypedArray is recycled right
		// after being read.
		linePaint.setColor(typedArray.getColor(0, 0x55000000));
		typedArray.recycle();

		topBarDrawable = context.getResources().getDrawable(
				R.drawable.camera_mask_top_bar_background);
		bottomBarDrawable = context.getResources().getDrawable(
				R.drawable.camera_mask_bottom_bar_background);
		shutterDrawable = context.getResources().getDrawable(
				R.drawable.btn_mask_camera);
		shutterIconDrawable = context.getResources().getDrawable(
				R.drawable.icon_mask_camera);
		flashDrawable = context.getResources().getDrawable(
				R.drawable.btn_camera_flash_off);
		switchDrawable = context.getResources().getDrawable(
				R.drawable.btn_camera_switch);
		settingDrawable = context.getResources().getDrawable(
				R.drawable.btn_camera_setting);
		focusLength = getResources().getDimensionPixelSize(
				R.dimen.camera_mask_FocusRectangle_Length);

		toastDrawable = (NinePatchDrawable) getResources().getDrawable(
				R.drawable.toast_background);
		toastPadding = getResources().getDimensionPixelSize(
				R.dimen.panel_view_padding);

		// The lens sizes are raw pixel values. logoCenterX/YScaled start unscaled and are scaled
		// in place during the first full draw.
		lensTileDrawable = getResources().getDrawable(R.drawable.camera_bg_tile);
		lensDrawable = getResources().getDrawable(R.drawable.camera_lens);
		lensLogoDrawable = getResources().getDrawable(R.drawable.camera_lens_logo);

		lensFrameLength = getResources().getDimensionPixelSize(
				R.dimen.rotate_lens_frame_length);
		lensVaneSize = getResources().getDimensionPixelSize(
				R.dimen.rotate_lens_vane);
		vaneCenterYRaw = getResources().getDimensionPixelSize(
				R.dimen.rotate_lens_vane_centery);
		vaneCenterXRaw = getResources().getDimensionPixelSize(
				R.dimen.rotate_lens_vane_centerx);
		logoCenterYScaled = getResources().getDimensionPixelSize(
				R.dimen.rotate_lens_logo_centery);
		logoCenterXScaled = getResources().getDimensionPixelSize(
				R.dimen.rotate_lens_logo_centerx);

		longPressRunnable = new LongPressRunnable();
	}

	public CameraMaskView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * DOWN marks the touched button pressed. On the shutter it also calls onShutterPress and
	 * schedules a long press. UP clears every press flag, cancels the long press and fires the
	 * action for the button under the finger. MOVE cancels the long press once the finger leaves
	 * the shutter. Rectangles are tested in the order shutter, switch, settings, flash, so the
	 * first match wins if they overlap. When DOWN lands on no button it returns false, and the
	 * view then receives no more events for that gesture.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = true;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			int x = Math.round(event.getX());
			int y = Math.round(event.getY());
			if (shutterRect.contains(x, y)) {
				if (null != listener) {
					listener.onShutterPress();
				}
				shutterPressed = true;
				// If UP or a MOVE off the shutter arrives before the timeout, the runnable is
				// removed and onShutterLongPress never fires.
				postDelayed(longPressRunnable,
						ViewConfiguration.getLongPressTimeout());
			} else if (switchRect.contains(x, y)) {
				switchPressed = true;
			} else if (settingRect.contains(x, y)) {
				settingPressed = true;
			} else if (flashRect.contains(x, y)) {
				flashPressed = true;
			}else{
				result = false;
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			// All flags are cleared before the hit test, so the next draw shows the released look
			// wherever the finger lifts.
			shutterPressed = false;
			switchPressed = false;
			settingPressed = false;
			flashPressed = false;
			invalidate();

			x = Math.round(event.getX());
			y = Math.round(event.getY());

			removeCallbacks(longPressRunnable);

			if (shutterRect.contains(x, y)) {
				if (null != listener) {
					listener.onShutterClick();
				}
			} else if (switchRect.contains(x, y)) {
				if (null != listener) {
					listener.onSwitchCameraClick();
				}
			} else if (settingRect.contains(x, y)) {
				// Flips the static status and sends the new value to the listener.
				if (settingStatus == SettingStatus.CLOSE) {
					settingStatus = SettingStatus.OPEN;
				} else {
					settingStatus = SettingStatus.CLOSE;
				}
				if (null != listener) {
					listener.onSettingChanged(settingStatus);
				}
			} else if (flashRect.contains(x, y)) {
				// Example: from OFF one tap gives ON, and the next taps give AUTO, FLASHLIGHT and
				// OFF again.
				switch (flashStatus) {
				case ON:
					flashStatus = FlashMode.AUTO;
					break;
				case AUTO:
					flashStatus = FlashMode.FLASHLIGHT;
					break;
				case FLASHLIGHT:
					flashStatus = FlashMode.OFF;
					break;
				case OFF:
					flashStatus = FlashMode.ON;
					break;
				default:
					flashStatus = FlashMode.OFF;
					break;
				}
				if (null != listener) {
					listener.onFlashChanged(flashStatus);
				}
			}else{
				result = false;
			}
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			x = Math.round(event.getX());
			y = Math.round(event.getY());
			if (!shutterRect.contains(x, y)) {
				removeCallbacks(longPressRunnable);
			}else{
				result = false;
			}
			break;
		// Other actions, cancel included, go to View's default handling.
		default:
			result = super.onTouchEvent(event);
			break;
		}
		
		return result;
		
	}

	/**
	 * Drawing order is grid, lens, mask bands, bars, shutter, flash, focus marker, switch,
	 * settings. The toast comes last and does not need setParams. Later layers paint over earlier
	 * ones.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int width = getWidth();
		int height = getHeight();

		if (width == 0) {
			width = paramWidth;
		}

		if (height == 0) {
			height = paramHeight;
		}

		if (width > 0 && height > 0 && picRatio > 0) {
			if (gridlinesEnabled) {
				// previewRect is only updated further down, so the grid uses the square from the
				// previous draw.
				final Rect rect = previewRect;

				Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				mPaint.setStyle(Paint.Style.STROKE);
				mPaint.setStrokeWidth(2);
				mPaint.setColor(0xFFFFFFFF);
				mPaint.setAlpha(60);
				Path mPath = new Path();

				// Example: a 900-wide square at left 90 gives segmWidth 300, putting the vertical
				// lines at x 390 and 690. They run from y 0 to the square's height.
				int segmWidth = rect.width() / 3;
				int segmHeight = rect.height() / 3;

				int centerX = 0 + rect.left + segmWidth;
				int centerY = 0 + rect.top + segmHeight;

				mPath.moveTo(centerX, 0);
				mPath.lineTo(centerX, rect.height());
				mPath.moveTo(centerX + segmWidth, 0);
				mPath.lineTo(centerX + segmWidth, rect.height());

				mPath.moveTo(rect.left, centerY);
				mPath.lineTo(rect.left + rect.width(), centerY);
				mPath.moveTo(rect.left, centerY + segmHeight);
				mPath.lineTo(rect.left + rect.width(), centerY + segmHeight);

				canvas.drawPath(mPath, mPaint);
			}

			// preview lens
			if (previewBounds == null) {
				// Reads the real view size, not the paramWidth/paramHeight fallback. Example:
				// 1080x1920 gives minSize 1080, centre (540, 960) and bounds (0, 420, 1080, 1500).
				minSize = Math.min(getWidth(), getHeight());
				centerX = getWidth() / 2;
				centerY = getHeight() / 2;
				previewBounds = new Rect(centerX - minSize / 2, centerY - minSize
						/ 2, centerX + minSize / 2, centerY + minSize / 2);
				// Multiplying before dividing keeps integer precision. Example: vane 300, frame
				// 600, minSize 1080 gives lensSize 540, so every vane and logo offset is scaled by
				// 540/300.
				lensSize = lensVaneSize * minSize / lensFrameLength;
				vaneCenterYScaled = vaneCenterYRaw * lensSize / lensVaneSize;
				vaneCenterXScaled = vaneCenterXRaw * lensSize / lensVaneSize;
				// These scale the fields in place, which is safe only because the previewBounds
				// check lets the block run once.
				logoCenterYScaled = logoCenterYScaled * lensSize / lensVaneSize;
				logoCenterXScaled = logoCenterXScaled * lensSize / lensVaneSize;

				lensPivot = new Point(centerX
						- getResources().getDimensionPixelSize(
								R.dimen.rotate_lens_pointx_centerx),
						centerY
								+ getResources().getDimensionPixelSize(
										R.dimen.rotate_lens_pointy_centery));
			}
			// Drawn before the mask bands, so tiles cover any part of the iris outside the preview
			// square.
			drawLens(canvas);

			// Example: 1080x1920 with insetSize 0 gives previewWidth 1080, picScale 1.0 and corner
			// offsets (0, 420). The top band is then 0 to 420 and the bottom band 1500 to 1920,
			// and the side bands have zero width.
			int previewWidth = Math.min(width, height) - insetSize;
			float realPicWidthRatio = this.picRatio;

			picScale = (float) previewWidth / Math.min(width, height);

			int currentCenterX = (width - previewWidth) / 2;
			int currentCenterY = (height - previewWidth) / 2;

			final int copyedLeft = currentCenterX;
			final int copyedRight = currentCenterX + previewWidth;
			final int copyedTop = currentCenterY;
			final int copyedBottom = currentCenterY + previewWidth;

			topRect.set(0, 0, width, copyedTop);
			tileDrawable.setBounds(topRect);
			tileDrawable.draw(canvas);

			bottomRect.set(0, copyedBottom, width, height);
			tileDrawable.setBounds(bottomRect);
			tileDrawable.draw(canvas);

			leftRect.set(0, copyedTop, copyedLeft, copyedBottom);
			tileDrawable.setBounds(leftRect);
			tileDrawable.draw(canvas);

			rightRect.set(copyedRight, copyedTop, width, copyedBottom);
			tileDrawable.setBounds(rightRect);
			tileDrawable.draw(canvas);

			previewRect.set(copyedLeft, copyedTop, copyedRight, copyedBottom);

			if (topBarDrawable != null) {
				int topBarWidth = getResources().getDimensionPixelSize(
						R.dimen.camera_mask_view_topbar_width);
				// A full-height strip whose width comes from a dimension resource. It holds the
				// flash, switch and settings buttons.
				topBarRect.set(getLeft(), getTop(), topBarWidth, getHeight());
				topBarDrawable.setBounds(topBarRect);
				topBarDrawable.draw(canvas);
			}
			if (bottomBarDrawable != null) {
				// Keeps the drawable's aspect ratio at full view height. Example: a 200x1000 image
				// gives scale 5, so a 1920-high view gets a bar 384 wide at the right edge.
				float bottomBarScale = ((float) bottomBarDrawable.getIntrinsicHeight() / bottomBarDrawable
						.getIntrinsicWidth());
				bottomBarRect.set(getRight()
						- (int) ((getHeight()) / bottomBarScale), getTop(),
						getRight(), getHeight());
				bottomBarDrawable.setBounds(bottomBarRect);
				bottomBarDrawable.draw(canvas);
			}

			// Shutter Button
			if (shutterPressed) {
				// The drawable is reloaded every frame to match the current press state.
				shutterDrawable = getResources().getDrawable(
						R.drawable.btn_mask_camera_pressed);
			} else {
				shutterDrawable = getResources().getDrawable(
						R.drawable.btn_mask_camera);
			}
			if (shutterDrawable != null && shutterIconDrawable != null) {
				canvas.save();
				// Centres the shutter in the right bar at its intrinsic size. This rectangle is
				// also its touch target.
				shutterRect.set(
						bottomBarRect.centerX()
								- shutterDrawable.getIntrinsicWidth() / 2,
						bottomBarRect.centerY()
								- shutterDrawable.getIntrinsicHeight() / 2,
						bottomBarRect.centerX()
								+ shutterDrawable.getIntrinsicWidth() / 2,
						bottomBarRect.centerY()
								+ shutterDrawable.getIntrinsicHeight() / 2);
				shutterDrawable.setBounds(shutterRect);
				shutterDrawable.draw(canvas);
				canvas.restore();

				canvas.save();

				shutterIconRect.set(shutterRect.centerX()
						- shutterIconDrawable.getIntrinsicWidth() / 2, shutterRect
						.centerY() - shutterIconDrawable.getIntrinsicHeight() / 2,
						bottomBarRect.centerX()
								+ shutterIconDrawable.getIntrinsicWidth() / 2,
						bottomBarRect.centerY()
								+ shutterIconDrawable.getIntrinsicHeight() / 2);
				shutterIconDrawable.setBounds(shutterIconRect);
				shutterIconDrawable.draw(canvas);
				canvas.restore();
			}
			// The flash icon is picked from the shared flashStatus and the press flag.
			switch (flashStatus) {
			case OFF:
				if (flashPressed) {
					flashDrawable = getResources().getDrawable(
							R.drawable.btn_camera_flash_off_pressed);
				} else {
					flashDrawable = getResources().getDrawable(
							R.drawable.btn_camera_flash_off);
				}
				break;
			case ON:
				if (flashPressed) {
					flashDrawable = getResources().getDrawable(
							R.drawable.btn_camera_flash_on_pressed);
				} else {
					flashDrawable = getResources().getDrawable(
							R.drawable.btn_camera_flash_on);
				}
				break;
			case AUTO:
				if (flashPressed) {
					flashDrawable = getResources().getDrawable(
							R.drawable.btn_camera_flash_auto_pressed);
				} else {
					flashDrawable = getResources().getDrawable(
							R.drawable.btn_camera_flash_auto);
				}
				break;
			case FLASHLIGHT:
				if (flashPressed) {
					flashDrawable = getResources().getDrawable(
							R.drawable.btn_camera_flashlight_pressed);
				} else {
					flashDrawable = getResources().getDrawable(
							R.drawable.btn_camera_flashlight);
				}
				break;
			}

			int flashMargin = getResources().getDimensionPixelSize(
					R.dimen.camera_mask_view_padding);
			// Sits at the bottom of the left bar, flashMargin above its lower edge.
			flashRect.set(
					topBarRect.centerX() - flashDrawable.getIntrinsicWidth() / 2,
					topBarRect.bottom - flashDrawable.getIntrinsicHeight()
							- flashMargin,
					topBarRect.centerX() + flashDrawable.getIntrinsicWidth() / 2,
					topBarRect.bottom - flashMargin);
			flashDrawable.setBounds(flashRect);
			flashDrawable.draw(canvas);

			if (lensState == LensState.OPEN) {
				if (focusDrawable != null) {
					// setBounds reads focusRect, so callers create it before loading a focus
					// drawable. showFocusRectangleStart, setFocusRectangleRectCenter and
					// setFocusRectangleRect all create it.
					focusDrawable.setBounds(focusRect);
					focusDrawable.draw(canvas);
				}
			}

			// While hidden, the switch button is neither drawn nor moved.
			if (cameraSwitchVisible) {
				if (switchPressed) {
					switchDrawable = getResources().getDrawable(
							R.drawable.btn_camera_switch_pressed);
				} else {
					switchDrawable = getResources().getDrawable(
							R.drawable.btn_camera_switch);
				}
				switchRect.set(
						topBarRect.centerX()
								- switchDrawable.getIntrinsicWidth() / 2,
						topBarRect.centerY()
								- switchDrawable.getIntrinsicHeight() / 2,
						topBarRect.centerX()
								+ switchDrawable.getIntrinsicWidth() / 2,
						topBarRect.centerY()
								+ switchDrawable.getIntrinsicHeight() / 2);
				switchDrawable.setBounds(switchRect);
				switchDrawable.draw(canvas);
			}

			switch (settingStatus) {
			case OPEN:
				if (settingPressed) {
					settingDrawable = getResources().getDrawable(
							R.drawable.btn_camera_setting_open_pressed);
				} else {
					settingDrawable = getResources().getDrawable(
							R.drawable.btn_camera_setting_open);
				}
				break;
			case CLOSE:
				if (settingPressed) {
					settingDrawable = getResources().getDrawable(
							R.drawable.btn_camera_setting_pressed);
				} else {
					settingDrawable = getResources().getDrawable(
							R.drawable.btn_camera_setting);
				}
				break;
			}
			int settingMargin = getResources().getDimensionPixelSize(
					R.dimen.camera_mask_view_padding);
			// Sits at the top of the left bar, settingMargin below its upper edge.
			settingRect.set(
					topBarRect.centerX()
							- settingDrawable.getIntrinsicWidth() / 2,
					topBarRect.top + settingMargin,
					topBarRect.centerX() + settingDrawable.getIntrinsicWidth() / 2,
					settingMargin
							+ (topBarRect.top + settingDrawable.getIntrinsicHeight()));
			settingDrawable.setBounds(settingRect);
			settingDrawable.draw(canvas);
		}

		// Toast text is drawn sideways on the nine-patch. Each live frame schedules a redraw 150
		// ms later, and the first frame after expiry drops toastRect and redraws once more to
		// erase it.
		if (toastRect != null && !TextUtils.isEmpty(toastText)) {
			if (System.currentTimeMillis() < toastExpireTime) {
				toastDrawable.setBounds(toastRect);
				toastDrawable.draw(canvas);

				String strDrawText = toastText;

				int startX = toastRect.left + (int) (1.7 * toastPadding);

				int startY = toastRect.centerY();

				canvas.save();

				TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG
						| Paint.DITHER_FLAG | Paint.SUBPIXEL_TEXT_FLAG
						| Paint.DEV_KERN_TEXT_FLAG);
				textPaint.setColor(getResources().getColor(R.color.white));
				textPaint
						.setTextSize(getResources().getDimension(R.dimen.panel_text_size_14sp));
				textPaint.setAntiAlias(true);
				textPaint.setTextAlign(Paint.Align.CENTER);

				textPaint.setAlpha(255);

				// Rotates -90 degrees about the anchor, so the centred text reads bottom to top
				// along the strip.
				canvas.rotate(-90, startX, startY);
				canvas.drawText(strDrawText, startX, startY, textPaint);
				canvas.restore();

				postInvalidateDelayed(150);
			} else {
				toastRect = null;
				invalidate();
			}
		}

	}

	private void loadFocusDrawable(int drawable) {
		focusDrawable = getResources().getDrawable(drawable);
	}

	/**
	 * (x, y) is the top-left corner. Example: x 100, y 200 and length 150 give (100, 200, 250,
	 * 350).
	 */
	public void setFocusRectangleRect(int x, int y) {
		focusRect = new Rect(x, y, (focusLength + x), (focusLength + y));
		invalidate();
	}

	/**
	 * Loads the focusing drawable only if none is loaded, then centres the marker at the
	 * drawable's intrinsic size.
	 */
	public void setFocusRectangleRectCenter() {
		if (focusDrawable == null) {
			loadFocusDrawable(R.drawable.ic_focus_focusing);
		}

		focusRect = new Rect(getWidth() / 2 - focusDrawable.getIntrinsicWidth()
				/ 2, getHeight() / 2 - focusDrawable.getIntrinsicHeight() / 2,
				getWidth() / 2 + focusDrawable.getIntrinsicWidth() / 2,
				getHeight() / 2 + focusDrawable.getIntrinsicHeight() / 2);
		invalidate();
	}

	public int getFocusRectangleLength() {
		return focusLength;
	}

	/**
	 * Always switches to the focusing image, but keeps an existing focusRect. A centred one is
	 * built only when none exists.
	 */
	public void showFocusRectangleStart() {

		loadFocusDrawable(R.drawable.ic_focus_focusing);

		if (focusRect == null) {
			focusRect = new Rect(getWidth() / 2 - focusDrawable.getIntrinsicWidth()
					/ 2, getHeight() / 2 - focusDrawable.getIntrinsicHeight() / 2,
					getWidth() / 2 + focusDrawable.getIntrinsicWidth() / 2,
					getHeight() / 2 + focusDrawable.getIntrinsicHeight() / 2);
		}
		invalidate();

	}

	/**
	 * text must be non-null. Its height is estimated as one text size per character, so 5
	 * characters at size 42 give a strip 210 tall centred vertically. The strip is one text size
	 * wide, between 9 and 8 paddings in from the right. It lasts 1500 ms.
	 */
	public void showToast(String text) {

		toastText = text;

		int margin = toastPadding;

		int baseTextSize = getResources().getDimensionPixelSize(R.dimen.panel_text_size_14sp);
		int toastWidth = baseTextSize * text.length();

		toastRect = new Rect(getRight() - margin * 9 - baseTextSize,
				getHeight() / 2 - toastWidth / 2, getRight() - margin * 8,
				getHeight() / 2 + toastWidth / 2);
		toastExpireTime = System.currentTimeMillis() + 1500;
		invalidate();
	}

	/**
	 * Swaps only the image. The marker keeps its position.
	 */
	public void showFocusRectangleSuccess() {
		loadFocusDrawable(R.drawable.ic_focus_focused);
		invalidate();
	}

	public void showFocusRectangleFail() {
		loadFocusDrawable(R.drawable.ic_focus_failed);
		invalidate();
	}

	/**
	 * Hides the marker but keeps focusRect, so a later image reappears in the same place.
	 */
	public void clearFocusRectangle() {
		focusDrawable = null;
		invalidate();
	}

	private Drawable lensTileDrawable;
	private Drawable lensDrawable;
	private Drawable lensLogoDrawable;

	/**
	 * Non-null only during a rotation. The start methods refuse to run while either is set.
	 */
	private Animation lensAnimation;
	private Transformation lensTransformation;
	private Rect lensDrawRect;

	/**
	 * Static, so every instance reads and writes the same flash and settings state.
	 */
	public static SettingStatus settingStatus = SettingStatus.CLOSE;
	public static FlashMode flashStatus = FlashMode.OFF;

	public static enum LensState {
		OPEN, ROTATE_OPEN, ROTATE_CLOSE, CLOSE
	};

	private LensState lensState = LensState.CLOSE;
	private int lensAngle = 0;
	private boolean lensAnimating = false;
	/**
	 * Static, so one 40 ms throttle on animation redraws is shared by all instances.
	 */
	private static long lastAnimInvalidateTime;

	private int minSize;

	private int lensSize;

	private int lensFrameLength;
	private int lensVaneSize;
	private int vaneCenterYRaw;
	private int vaneCenterYScaled;
	private int vaneCenterXRaw;
	private int vaneCenterXScaled;
	private int logoCenterYScaled;
	private int logoCenterXScaled;
	private Point lensPivot;

	/**
	 * Sets the end state directly, without touching the animation fields or redrawing.
	 */
	public void setLensOpen(boolean open) {
		if (open == true) {
			lensState = LensState.OPEN;
		} else {
			lensState = LensState.CLOSE;
		}
	}

	public boolean isLensOpen() {
		return lensState == LensState.OPEN ? true : false;

	}

	/**
	 * Alpha goes from 1 to 0 over 300 ms and repeats forever, so the animation never ends by
	 * itself; drawLens stops it when the angle reaches -90. Nothing is invalidated here.
	 * START_ON_FIRST_FRAME takes the start time from the first draw that follows.
	 */
	public void startOpenLensAnimation() {
		if (lensState == LensState.OPEN
				|| lensState == LensState.ROTATE_OPEN
				|| (lensAnimation != null || lensTransformation != null)) {
			return;
		}

		lensAnimating = true;
		lensAnimation = new AlphaAnimation(1.0f, 0.0f);
		lensAnimation.setInterpolator(new AccelerateInterpolator());
		lensAnimation.setDuration(300l);
		lensAnimation.setRepeatCount(Animation.INFINITE);
		lensAnimation.setRepeatMode(Animation.RESTART);
		lensAnimation.setStartTime(Animation.START_ON_FIRST_FRAME);
		lensTransformation = new Transformation();
		lensState = LensState.ROTATE_OPEN;
	}

	/**
	 * Runs the reverse of the open animation: alpha goes from 0 to 1, turning the vanes from -90
	 * back to 0.
	 */
	public void startCloseLensAnimation() {
		if (lensState == LensState.CLOSE
				|| lensState == LensState.ROTATE_CLOSE
				|| (lensAnimation != null || lensTransformation != null)) {
			return;
		}

		lensAnimating = true;
		lensAnimation = new AlphaAnimation(0.0f, 1.0f);
		lensAnimation.setInterpolator(new AccelerateInterpolator());
		lensAnimation.setDuration(300l);
		lensAnimation.setRepeatCount(Animation.INFINITE);
		lensAnimation.setRepeatMode(Animation.RESTART);
		lensAnimation.setStartTime(Animation.START_ON_FIRST_FRAME);
		lensTransformation = new Transformation();
		lensState = LensState.ROTATE_CLOSE;
	}

	/**
	 * Both stop methods clear the animation fields and set the final state without redrawing.
	 */
	public void stopOpenLensAnimation() {
		lensAnimation = null;
		lensTransformation = null;
		lensState = LensState.OPEN;
		lensAnimating = false;
	}

	public void stopCloseLensAnimation() {
		lensAnimation = null;
		lensTransformation = null;
		lensState = LensState.CLOSE;
		lensAnimating = false;

	}

	/**
	 * Skipped while open. Otherwise it updates lensAngle from the animation, ends the rotation at
	 * its limit, then draws the vanes and the logo. It needs centerX, centerY, lensPivot and
	 * lensSize from the first full draw.
	 */
	private void drawLens(Canvas canvas) {
		if (lensState == LensState.OPEN) {
			return;
		}

		long currentTime = getDrawingTime();

		if (lensAnimation != null) {
			lensAnimation.getTransformation(currentTime, lensTransformation);
			// the animated alpha drives the vane angle, 0 to -90 degrees
			lensAngle = -Math.round(90f * (1f - lensTransformation.getAlpha()));
			// Trigger the next invalidation
			if (SystemClock.uptimeMillis() - lastAnimInvalidateTime >= 40L) {
				lastAnimInvalidateTime = SystemClock.uptimeMillis();

				postInvalidateDelayed(40l);
			}
		}
		switch (lensState) {
		case CLOSE:
			break;
		case OPEN:
			break;
		case ROTATE_OPEN:
			// Clamping before stopping leaves the iris exactly at its end angle. After stopping,
			// state OPEN makes the next call return early.
			if (lensAngle <= -90) {
				lensAngle = -90;
				stopOpenLensAnimation();
			}
			break;
		case ROTATE_CLOSE:
			if (lensAngle >= 0) {
				lensAngle = 0;
				stopCloseLensAnimation();
			}
			break;
		}
		
		// Five vanes spaced 72 degrees apart cover the full 360. Vane 0 sits at -90 and vane 4 at
		// -378.
		int flapAngle = -72;

		int startFlapAngle = -90;

		// five vanes, each turned about the view center and then about the pivot
		for (int i = 4; i >= 0; i--) {
			int angleDegree = lensAngle;
			Point pivot = lensPivot;
			canvas.save();

			int angleVane = i * flapAngle + startFlapAngle;
			// Each vane uses the same rectangle. The first rotation moves it into its slot about
			// the view centre, and the second turns it by the current lens angle about lensPivot.
			canvas.rotate(angleVane, centerX, centerY);
			canvas.rotate(angleDegree, pivot.x, pivot.y);
			
			
			// Built once and reused on every later frame.
			if(lensDrawRect == null){
				lensDrawRect = new Rect(centerX
						- vaneCenterXScaled, centerY
						- vaneCenterYScaled,
								centerX - vaneCenterXScaled
										+ lensSize, centerY
										- vaneCenterYScaled
										+ lensSize);
			}
			
			lensDrawable.setBounds(lensDrawRect);
			lensDrawable.draw(canvas);
			canvas.restore();
		}
		int angleCenter = lensAngle;
		Point pivot = lensPivot;
		canvas.save();
		// The logo goes through the same slot rotation (-90) and pivot rotation as vane 0, so it
		// moves with that vane.
		Rect lensLogoDrawRect = new Rect(centerX
				- logoCenterXScaled
				- lensLogoDrawable.getIntrinsicWidth(),
				centerY + logoCenterYScaled, centerX   
						- logoCenterXScaled, centerY
						+ logoCenterYScaled
						+ lensLogoDrawable.getIntrinsicHeight());
		canvas.rotate(-90, centerX,  centerY);
		canvas.rotate(angleCenter, pivot.x, pivot.y);
		lensLogoDrawable.setBounds(lensLogoDrawRect);
		lensLogoDrawable.draw(canvas);
		canvas.restore();

	}

	public FlashMode getFlashStatus() {
		return flashStatus;
	}

	/**
	 * Changes the shared status without notifying the listener.
	 */
	public void setSettingBtnStatus(boolean isTurnOn) {
		if (isTurnOn) {
			settingStatus = SettingStatus.OPEN;
		} else {
			settingStatus = SettingStatus.CLOSE;
		}
		CameraMaskView.this.invalidate();
	}

	/**
	 * Unknown values and null fall back to OFF, and "torch" maps to FLASHLIGHT. The listener is
	 * not notified.
	 */
	public void setFlashStatus(String status) {
		if ("off".equals(status)) {
			flashStatus = FlashMode.OFF;
		} else if ("on".equals(status)) {
			flashStatus = FlashMode.ON;
		} else if ("auto".equals(status)) {
			flashStatus = FlashMode.AUTO;
		} else if ("torch".equals(status)) {
			flashStatus = FlashMode.FLASHLIGHT;
		} else {
			flashStatus = FlashMode.OFF;
		}
		CameraMaskView.this.invalidate();
	}

	public void setCameraSwitchShow(boolean isVisible) {
		cameraSwitchVisible = isVisible;
		invalidate();
	}

	private LongPressRunnable longPressRunnable;
	private CameraMaskListener listener;

	/**
	 * Holds one listener, replacing any previous one. With null, every callback is skipped.
	 */
	public void setCameraMaskBtnStatusListenner(
			CameraMaskListener cameraMaskListener) {
		this.listener = cameraMaskListener;
	}

	/**
	 * Posted on shutter DOWN. It runs after the long-press timeout unless UP or a MOVE off the
	 * shutter removes it first.
	 */
	private final class LongPressRunnable implements Runnable {
		

		@Override
		public final void run() {
			if (null != listener) {
				listener.onShutterLongPress();
			}
		}
	}
}
