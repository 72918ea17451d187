package com.dordador.imagetalk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dordador.imagetalk.R;

import java.util.HashMap;

/**
 * Camera settings panel drawn in three columns: a white balance slider, an ISO slider, and a stack
 * of three toggle buttons (focus, grid, sound). Touches change the local state and report it
 * through PanelBtnStatusListener.
 */
public class PanelContentView extends View {
	// view padding
	private int padding;
	// view widget width
	private int widgetWidth;
	// view btn width
	private int buttonWidth;
	// view btn height
	private int buttonHeight;

	/**
	 * Y of the thumb centre in pixels. Touch handling may store any value here; onDraw clamps it
	 * into the slot and writes the clamped value back.
	 */
	private int wbSliderPos;
	private int isoSliderPos;

	// some status
	private boolean wbDragging;
	private boolean isoDragging;

	// some rects
	private Rect buttonRect = null;
	/**
	 * These stay null until the first onDraw builds them, and they are never rebuilt after that.
	 * onTouchEvent reads them without a null check, so it relies on one draw having happened.
	 */
	private Rect gridRect = null,soundRect = null,focusRect = null;
	private Rect isoRect = null,isoSliderRect = null;
	private Rect wbRect = null,wbSliderRect = null;
	
	// is the button pressed
    private boolean gridPressed = false;
    private boolean soundPressed = false;
    private boolean focusPressed = false;
	
	// some drawables
	private NinePatchDrawable panelBackground;
	private NinePatchDrawable sliderBackground;
	
	private Drawable gridIcon;
	private Drawable soundIcon;
	private Drawable focusIcon;
	private Drawable isoIcon;
	private Drawable wbIcon;
	private Drawable sliderThumb;
	private Drawable sliderMark;
	private Drawable dividerLine;
	private Drawable barLine;

	/**
	 * Field initializers run after the View constructor, so getResources() is usable here. The
	 * index of each label is its slider step, and step 0 is drawn at the bottom of the slot.
	 */
	private String[] wbLabels={
			getResources().getString(R.string.panel_auto),
			getResources().getString(R.string.panel_daylight),
			getResources().getString(R.string.panel_fluorescent),
			getResources().getString(R.string.panel_incandescent),
			getResources().getString(R.string.panel_cloudy)
	};
	private String[] isoLabels={
			getResources().getString(R.string.panel_auto),
			"100","200","400","800"
	};
	// slider steps
	private int wbStepCount=4;
	private int isoStepCount=4;
	
	/**
	 * Each forward map turns a step from 0 to stepCount into the string sent to the listener. The
	 * reverse maps must hold exactly the same pairs, or a set...ToFixedPositions call will not
	 * land on the step the slider later reports.
	 */
	private HashMap<Integer, String> mapWhiteBalanceValue = new HashMap<Integer, String>();
	private HashMap<String, Integer> mapWhiteBalanceStep = new HashMap<String, Integer>();
	private HashMap<Integer, String> mapIsoValue = new HashMap<Integer, String>();
	private HashMap<String, Integer> mapIsoStep = new HashMap<String, Integer>();
	
	// init the views state
	private PanelSwitchState gridLinesState=PanelSwitchState.CLOSE;
	/**
	 * Starting states are grid off, sound on and focus OPEN (centre focus).
	 */
	private PanelSwitchState soundState=PanelSwitchState.OPEN;
	private PanelSwitchState focusState=PanelSwitchState.OPEN;
	
	private PanelBtnStatusListener statusListener;
	private ShowToastListener toastListener;
	
	// the status  values
	public static enum PanelSwitchState{
		/**
		 * For focus, OPEN draws the centre-focus icon and CLOSE draws free focus.
		 */
		OPEN,CLOSE
	}

	public PanelContentView(Context context) {
		super(context);

		init();
	}

	public PanelContentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init();
	}

	public PanelContentView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	/**
	 * Every constructor calls this. Only padding, widgetWidth and buttonWidth are cached here; the
	 * other dimensions are read again on each use.
	 */
	private void init() {
		panelBackground=(NinePatchDrawable) getResources().getDrawable(R.drawable.camera_panel_btn_background);
		sliderBackground=(NinePatchDrawable) getResources().getDrawable(R.drawable.slider_setting_background);
		
		gridIcon=getResources().getDrawable(R.drawable.btn_setting_grid_off);
		soundIcon=getResources().getDrawable(R.drawable.btn_setting_sound_on);
		
		dividerLine=getResources().getDrawable(R.drawable.panel_line_setting);
		barLine=getResources().getDrawable(R.drawable.panel_bar_setting_line);
		
		isoIcon=getResources().getDrawable(R.drawable.icon_setting_iso);
		wbIcon=getResources().getDrawable(R.drawable.icon_setting_wb);
		sliderThumb=getResources().getDrawable(R.drawable.slider_setting);		
		sliderMark=getResources().getDrawable(R.drawable.slider_setting_mark);	
		
		padding=getResources().getDimensionPixelSize(R.dimen.panel_view_padding);
		widgetWidth=getResources().getDimensionPixelSize(R.dimen.panel_view_widget_width);	
		buttonWidth=getResources().getDimensionPixelSize(R.dimen.panel_view_btn_width);		
		
        mapWhiteBalanceValue.put(0, "auto");
		mapWhiteBalanceValue.put(1, "daylight");
		mapWhiteBalanceValue.put(2, "fluorescent");
		mapWhiteBalanceValue.put(3, "incandescent");
		mapWhiteBalanceValue.put(4, "cloudy-daylight");
		
		mapWhiteBalanceStep.put("auto", 0);
		mapWhiteBalanceStep.put("daylight", 1);
		mapWhiteBalanceStep.put("fluorescent", 2);
		mapWhiteBalanceStep.put("incandescent", 3);
		mapWhiteBalanceStep.put("cloudy-daylight", 4);
        
		mapIsoValue.put(0, "auto");
		mapIsoValue.put(1, "100");
		mapIsoValue.put(2, "200");
		mapIsoValue.put(3, "400");
		mapIsoValue.put(4, "800");
		
		mapIsoStep.put("auto", 0);
		mapIsoStep.put("100", 1);
		mapIsoStep.put("200", 2);
		mapIsoStep.put("400", 3);
		mapIsoStep.put("800", 4);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false for ACTION_DOWN tells the framework this view does not want the gesture,
		// so no MOVE or UP from that touch arrives here.
		boolean result = true;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			int x = Math.round(event.getX());
			int y = Math.round(event.getY());

			// Hit tests run in this order and the first match wins. The slider rects are wider
			// than the slots and reach up to the view top, so they can overlap other areas.
			if (gridRect.contains(x, y)) {
				gridPressed = true;
			} else if (focusRect.contains(x, y)) {
				focusPressed = true;
			} else if (soundRect.contains(x, y)) {
				soundPressed = true;
			} else if (isoSliderRect.contains(x, y)) {
				isoDragging = true;
				// init iso slider position
				isoSliderPos=y;
			} else if (wbSliderRect.contains(x, y)) {
				wbDragging = true;
				// init wb slider position
				wbSliderPos=y;
			} else {
				result = false;
			}
			invalidate();
		}
			break;
		case MotionEvent.ACTION_UP: {
			// The pressed flags are cleared on every UP, whatever the touch hit.
			gridPressed = false;
			soundPressed = false;
			focusPressed = false;
			invalidate();

			int x = Math.round(event.getX());
			int y = Math.round(event.getY());

			// A drag that is ending always snaps its slider. It never toggles a button, even when
			// it ends over one.
			if (isoDragging) {
				isoDragging = false;
				// snap slider to fixed position
				snapIsoSlider(y);
			} else if (wbDragging) {
				wbDragging = false;
				// snap slider to fixed position
				snapWbSlider(y);
			} else if (gridRect.contains(x, y)) {
				if(gridLinesState==PanelSwitchState.OPEN){
					gridLinesState=PanelSwitchState.CLOSE;
				}else{
					gridLinesState=PanelSwitchState.OPEN;
				}
				if (statusListener != null) {
					statusListener.onGridLinesChanged(gridLinesState);
				}
			} else if (focusRect.contains(x, y)) {
				// Build.VERSION.SDK is a string and is parsed here. Below API level 14, tapping
				// focus never changes focusState and only asks toastListener to show a message.
				if(Integer.valueOf(Build.VERSION.SDK)<14){
					if(toastListener!=null){
						toastListener.onShowToast();
					}
				}else{
					if(focusState==PanelSwitchState.OPEN){
						focusState=PanelSwitchState.CLOSE;
					}else{
						focusState=PanelSwitchState.OPEN;
					}
					if (statusListener != null) {
						statusListener.onFocusChanged(focusState);
					}
				}
				
			} else if (soundRect.contains(x, y)) {
				if(soundState==PanelSwitchState.OPEN){
					soundState=PanelSwitchState.CLOSE;
				}else{
					soundState=PanelSwitchState.OPEN;
				}
				if (statusListener != null) {
					statusListener.onSoundChanged(soundState);
				}
			} else {
				result = false;
			}
			invalidate();
		}
			break;
		case MotionEvent.ACTION_MOVE: {
			int x = Math.round(event.getX());
			int y = Math.round(event.getY());

			// Only the slider that received the DOWN follows the finger. A MOVE with no drag
			// active is reported as unhandled.
			int mWidth = getResources().getDimensionPixelSize(R.dimen.panel_view_slider_height);
			if (isoDragging) {
				// compensate of height half
				isoSliderPos = y + mWidth / 2;
			} else if (wbDragging) {
				// compensate of height half
				wbSliderPos = y + mWidth / 2;
			} else {
				result = false;
			}
			invalidate();
		}
			break;
		// ACTION_OUTSIDE is delivered only to windows that watch outside touches. If its point
		// falls in a slider rect, that slider snaps there.
		case MotionEvent.ACTION_OUTSIDE: {
			int x = Math.round(event.getX());
			int y = Math.round(event.getY());

			if (isoSliderRect.contains(x, y)) {
				snapIsoSlider(y);
			} else if (wbSliderRect.contains(x, y)) {
				snapWbSlider(y);
			} else {
				result = false;
			}
			invalidate();
		}
			break;
		// Every other action, including CANCEL, goes to View. The drag flags are left as they are.
		default:
			result = super.onTouchEvent(event);
			break;
		}

		return result;
	}
	
	/**
	 * snap the white balance slider to fixed position
	 * @param y
	 */
	private void snapWbSlider(int y) {
		int width=getResources().getDimensionPixelSize(R.dimen.panel_view_slider_slot_width);
		int onceSize=getResources().getDimensionPixelSize(R.dimen.panel_view_slider_height);
		// Step spacing. Example: a slot width of 200 and a thumb height of 40 give (200 - 40) / 4
		// = 40 px per step. A result of 0 makes the % below throw ArithmeticException, so the slot
		// must exceed the thumb height by at least stepCount pixels.
		int unitSize=(width-onceSize)/wbStepCount;
		int unitStep=0;
		// Distance of y above the centre of step 0. With a bottom of 220 and a thumb of 40, y =
		// 110 gives 220 - 20 - 110 = 90.
		int unit=(wbSliderRect.bottom-onceSize/2)-y;
		if(unit>unitSize){
			unitStep=unit/unitSize;
		}
		// Rounds to the nearest step. 90 gives 2 + 0 (remainder 10), and 110 gives 2 + 1
		// (remainder 30 > 20). A negative distance yields step 0.
		int mStep=(unit%unitSize>unitSize/2?1:0);		
		int newSteps=unitStep+mStep;
		// Only the upper end is clamped. A drag above the slot reports the top step.
		if(newSteps>wbStepCount){
			newSteps=wbStepCount;
		}
		wbSliderPos=wbSliderRect.bottom-onceSize/2-unitSize*(newSteps);
		if(statusListener!=null){
			statusListener.onWbChanged(mapWhiteBalanceValue.get(newSteps));
		}
	}
	
	/**
	 * snap the iso slider to fixed position
	 * @param y
	 */
	private void snapIsoSlider(int y) {
		// Same snapping as snapWbSlider, applied to the ISO slot and isoStepCount.
		int width=getResources().getDimensionPixelSize(R.dimen.panel_view_slider_slot_width);
		int onceSize=getResources().getDimensionPixelSize(R.dimen.panel_view_slider_height);
		int unitSize=(width-onceSize)/isoStepCount;
		int unitStep=0;
		
		int unit=(isoSliderRect.bottom-onceSize/2)-y;
		//find the unit number
		if(unit>unitSize){
			unitStep=unit/unitSize;
		}
		//compensate of unit size
		int mStep=(unit%unitSize>unitSize/2?1:0);
		int newSteps=unitStep+mStep;
		if(newSteps>isoStepCount){
			newSteps=isoStepCount;
		}
		isoSliderPos=isoSliderRect.bottom-onceSize/2-unitSize*(newSteps);
		//if we listen status change,notify it
		if(statusListener!=null){
			statusListener.onIsoChanged(mapIsoValue.get(newSteps));
		}
	}
	
	/**
	 * set the iso slider to fixed position
	 * @param value
	 */
	public void setIsoSliderToFixedPositions(String value) {
		//the iso value
		int steps=mapIsoStep.get(value);
		//get the slider height
		int onceSize=getResources().getDimensionPixelSize(R.dimen.panel_view_slider_height);
		//get the slot width
		int width=getResources().getDimensionPixelSize(R.dimen.panel_view_slider_slot_width);
		//get the once unit size
		int unitSize=(width-onceSize)/isoStepCount;
		//the position,in the iso slider,from the top y value
		isoSliderPos=width+padding-onceSize/2-steps*unitSize;
		// The value must be a key of mapIsoStep, or the unboxing above throws. The slot bottom is
		// taken as padding + slot width, which equals isoRect.bottom.
		invalidate();
	}

	/**
	 * set the wb slider to fixed position
	 * @param value
	 */
	public void setWBSliderToFixedPositions(String value) {
		//the wb value
		int steps=mapWhiteBalanceStep.get(value);
		//get the slider height
		int onceSize=getResources().getDimensionPixelSize(R.dimen.panel_view_slider_height);
		//get the slot width
		int width=getResources().getDimensionPixelSize(R.dimen.panel_view_slider_slot_width);
		//get the once unit size
		int unitSize=(width-onceSize)/wbStepCount;
		//the position,in the wb slider,from the top y value
		wbSliderPos=width+padding-onceSize/2-steps*unitSize;
		// The value must be a key of mapWhiteBalanceStep, or the unboxing above throws.
		invalidate();
	}
	/**
	 * set the focus status
	 * @param isOn
	 */
	public void setFoucsStatus(boolean isOn){
		// These setters only change the drawn state. statusListener is not called, unlike after a
		// tap.
		if(isOn){
			focusState=PanelSwitchState.OPEN;
		}else{
			focusState=PanelSwitchState.CLOSE;
		}
		invalidate();
	}
	
	/**
	 * set the sound status
	 * @param isOn
	 */
	public void setSoundStatus(boolean isOn){
		if(isOn){
			soundState=PanelSwitchState.OPEN;
		}else{
			soundState=PanelSwitchState.CLOSE;
		}
		invalidate();
	}
	
	/**
	 * set the grid lines status
	 * @param isOn
	 */
	public void setGridLinesStatus(boolean isOn){
		if(isOn){
			gridLinesState=PanelSwitchState.OPEN;
		}else{
			gridLinesState=PanelSwitchState.CLOSE;
		}
		invalidate();
	}

	/**
	 * draw the panel control
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// Horizontal layout: padding, WB widget, padding, divider, padding, ISO widget, padding,
		// divider, then the button column anchored to the right edge.
		super.onDraw(canvas);
		
		Rect mRect=null;
		// draw the first part caption
				//the column start left position
		int captionLeft = padding;
		//the column view rect
		mRect=new Rect(captionLeft, 
				getHeight() - padding - wbIcon.getIntrinsicHeight(), 
				captionLeft +wbIcon.getIntrinsicWidth(), 
				getHeight()-padding);
		wbIcon.setBounds(mRect);
		wbIcon.draw(canvas);
		//draw the first part text
		drawRotatedCaption(canvas, getResources().getString(R.string.panel_write_balance),mRect.right+padding, mRect.centerY());

		// draw wb widget
		if (wbRect == null) {
			// Built once and kept, like the hit rects. wbSliderRect extends to the view top and
			// padding past the right edge, so a drag can start around the slot.
			int mLeft = padding;
			int mWidth = getResources().getDimensionPixelSize(R.dimen.panel_view_slider_slot_width);
			wbRect = new Rect(mLeft, padding, mLeft+widgetWidth,padding + mWidth);
			//make the top includes the down slider area,so we can process the drag
			wbSliderRect=new  Rect(wbRect.left, 0, wbRect.right+padding,wbRect.bottom);
		}
		//draw the background
		int sliderWidth=getResources().getDimensionPixelSize(R.dimen.panel_view_slider_width);
		Rect sliderRect = new Rect(wbRect.right-sliderWidth, wbRect.top, 
				wbRect.right, wbRect.bottom);
		sliderBackground.setBounds(sliderRect);
        sliderBackground.draw(canvas);
        // draw the wb label texts
		drawSliderLabels(canvas,sliderRect,wbLabels);
		// draw wb slider
		int onceSize=getResources().getDimensionPixelSize(R.dimen.panel_view_slider_height);
		// Keeps the whole thumb inside the slot. The clamped value is stored, so touch code later
		// reads it.
		if (wbSliderPos < wbRect.top+onceSize/2) {
			wbSliderPos = wbRect.top + onceSize/2;
		} else if (wbSliderPos > wbRect.bottom - onceSize/2) {
			wbSliderPos = wbRect.bottom - onceSize/2;
		}
		//draw the slider on the wb slider area
		Rect thumbRect = new Rect(wbRect.right-sliderThumb.getIntrinsicWidth(), 
				wbSliderPos - sliderThumb.getIntrinsicHeight()/2, 
				wbRect.right, 
				wbSliderPos + sliderThumb.getIntrinsicHeight()/2);
        sliderThumb.setBounds(thumbRect);
        sliderThumb.draw(canvas);
		
        // draw the first divider 
		int dividerLeft1=padding*2+widgetWidth;		
		// Lies in the padding gap after the WB column: left + padding + widgetWidth + padding.
		mRect=new Rect(dividerLeft1
				, 0, 
				dividerLeft1+dividerLine.getIntrinsicWidth(),getHeight());
		dividerLine.setBounds(mRect);
		dividerLine.draw(canvas);
		
        // draw the second part caption
				//the column start left position
		captionLeft = padding*3+widgetWidth;
		//the column view rect
		mRect=new Rect(captionLeft, 
				getHeight() - padding - isoIcon.getIntrinsicHeight(), 
				captionLeft +isoIcon.getIntrinsicWidth(), 
				getHeight()-padding);
		isoIcon.setBounds(mRect);
		isoIcon.draw(canvas);
		//draw the second part text
		drawRotatedCaption(canvas, getResources().getString(R.string.panel_sensitivity),mRect.right+padding, mRect.centerY());
        
        
		// draw ISO widget
		if (isoRect == null) {
			// The ISO column starts one padding past the first divider, at left + 3 * padding +
			// widgetWidth.
			int mLeft = padding*3+widgetWidth;
			int mWidth = getResources().getDimensionPixelSize(R.dimen.panel_view_slider_slot_width);
			isoRect = new Rect(mLeft, padding, mLeft+widgetWidth,
					padding + mWidth);
			//make the top includes the down slider area,so we can process the drag
			isoSliderRect=new  Rect(isoRect.left, 0, isoRect.right+padding,isoRect.bottom);
		}		
		//draw the background
		int mSliderWidth=getResources().getDimensionPixelSize(R.dimen.panel_view_slider_width);
		Rect mSliderRect = new Rect(isoRect.right-mSliderWidth, isoRect.top, 
				isoRect.right, isoRect.bottom);
		sliderBackground.setBounds(mSliderRect);
        sliderBackground.draw(canvas);
        // draw the iso label texts
		drawSliderLabels(canvas, mSliderRect, isoLabels);
		// draw iso slider
		int mOnceSize=getResources().getDimensionPixelSize(R.dimen.panel_view_slider_height);
		if (isoSliderPos < isoRect.top+mOnceSize/2) {
			isoSliderPos = isoRect.top + mOnceSize/2;
		} else if (isoSliderPos > isoRect.bottom - mOnceSize/2) {
			isoSliderPos = isoRect.bottom - mOnceSize/2;
		}		
		//draw the slider on the iso slider area
		Rect mThumbRect = new Rect(isoRect.right-sliderThumb.getIntrinsicWidth(), 
				isoSliderPos - sliderThumb.getIntrinsicHeight()/2, 
				isoRect.right, 
				isoSliderPos + sliderThumb.getIntrinsicHeight()/2);
        sliderThumb.setBounds(mThumbRect);
        sliderThumb.draw(canvas);
		
		// draw the second divider 
		int dividerLeft2=padding*4+widgetWidth*2;		
		mRect=new Rect(dividerLeft2
				, 0, 
				dividerLeft2+dividerLine.getIntrinsicWidth(),getHeight());
		dividerLine.setBounds(mRect);
		dividerLine.draw(canvas);
		// draw some views
		// let the three views center vertical
		buttonHeight = (getHeight()-2*padding-barLine.getIntrinsicHeight()*2)/3;

		// init button
		if (buttonRect == null) {
			buttonRect = new Rect(getWidth() - padding - buttonWidth, 
					padding, getWidth() - padding, getHeight() - padding);
		}
		// Grid is centred vertically. Focus sits above it and sound below, each separated by one
		// bar. buttonHeight shares the remaining height; for example, height 300, padding 10 and a
		// bar of 2 give (300 - 20 - 4) / 3 = 92.
		if (gridRect == null) {
			gridRect = new Rect(getWidth() - padding - buttonWidth, 
					getHeight()/2-buttonHeight/2, 
					getWidth() - padding, 
					getHeight()/2+buttonHeight/2);
		}
		if (soundRect == null) {
			// Placed directly below the bar under grid.
			soundRect = new Rect(gridRect.left, 
					gridRect.bottom+barLine.getIntrinsicHeight(), 
					gridRect.right, 
					gridRect.bottom + barLine.getIntrinsicHeight()+buttonHeight);
		}
		if (focusRect == null) {
			// Placed directly above the bar over grid.
			focusRect = new Rect(gridRect.left, 
					gridRect.top-barLine.getIntrinsicHeight()-buttonHeight, 
					gridRect.right, 
					gridRect.top-barLine.getIntrinsicHeight());
		}
		
		
		//draw the button background
		panelBackground.setBounds(buttonRect);
		panelBackground.draw(canvas);
		
		//draw the bottom bar
		Rect mBarRect=new Rect(focusRect.left, 
				focusRect.bottom, 
				focusRect.right, 
				focusRect.bottom+barLine.getIntrinsicHeight());
		// This bar separates focus from grid. The next one separates grid from sound.
		barLine.setBounds(mBarRect);
		barLine.draw(canvas);
		
		mBarRect.set(gridRect.left, gridRect.bottom, 
				gridRect.right, 
				gridRect.bottom + barLine.getIntrinsicHeight());
		barLine.setBounds(mBarRect);
		barLine.draw(canvas);
		
		//draw  the grid lines item
		String gridSecondary=null;
		// The icon is looked up again on every draw from the current state, so a state change
		// needs only invalidate().
		if (gridLinesState == PanelSwitchState.OPEN) {
			gridIcon = getResources().getDrawable(R.drawable.btn_setting_grid_on);
			gridSecondary=getResources().getString(R.string.panel_gridlines_on);
		}else{
			gridIcon = getResources().getDrawable(R.drawable.btn_setting_grid_off);
			gridSecondary=getResources().getString(R.string.panel_gridlines_off);
		}
		Rect mGridRect=new Rect(gridRect.left, gridRect.centerY()-gridIcon.getIntrinsicHeight()/2, 
				gridRect.left + gridIcon.getIntrinsicWidth(), 
				gridRect.centerY()+gridIcon.getIntrinsicHeight()/2);
		gridIcon.setBounds(mGridRect);
		gridIcon.draw(canvas);
		//draw caption
		drawRotatedValueText(canvas,gridSecondary, mGridRect.right+padding, mGridRect.centerY(), 0xFF);
		
		//draw  the sound item
		String soundSecondary=null;
		if (soundState == PanelSwitchState.OPEN) {
			soundIcon = getResources().getDrawable(R.drawable.btn_setting_sound_on);
			soundSecondary=getResources().getString(R.string.panel_sound_on);
		}else{
			soundIcon = getResources().getDrawable(R.drawable.btn_setting_sound_off);
			soundSecondary=getResources().getString(R.string.panel_sound_off);
		}
		Rect mSoundRect=new Rect(soundRect.left, soundRect.centerY()-soundIcon.getIntrinsicHeight()/2, 
				soundRect.left + soundIcon.getIntrinsicWidth(), 
				soundRect.centerY()+soundIcon.getIntrinsicHeight()/2);
		soundIcon.setBounds(mSoundRect);
		soundIcon.draw(canvas);
		//draw caption
		drawRotatedValueText(canvas,soundSecondary, mSoundRect.right+padding, mSoundRect.centerY(), 0xFF);
	
		//draw  the focus item
		String focusSecondary=null;
		if (focusState == PanelSwitchState.OPEN) {
			focusIcon = getResources().getDrawable(R.drawable.btn_setting_centerfocus);
			focusSecondary=getResources().getString(R.string.panel_center_foucs);
		}else{
			focusIcon = getResources().getDrawable(R.drawable.btn_setting_freefocus);
			focusSecondary=getResources().getString(R.string.panel_free_foucs);
		}
		Rect mFocusRect=new Rect(focusRect.left, focusRect.centerY()-focusIcon.getIntrinsicHeight()/2, 
				focusRect.left + focusIcon.getIntrinsicWidth(), 
				focusRect.centerY()+focusIcon.getIntrinsicHeight()/2);
		int alpha=0xFF;
		// Below API level 14, the focus icon and its text are drawn at half alpha (0x80), matching
		// the toast-only tap.
		if(Integer.valueOf(Build.VERSION.SDK)<14){
			focusIcon.setAlpha(0x80);
			alpha=0x80;
		}
		focusIcon.setBounds(mFocusRect);
		focusIcon.draw(canvas);
		drawRotatedValueText(canvas,focusSecondary, mFocusRect.right+padding, mFocusRect.centerY(), alpha);
	}
	
	/**
	 * draw the slider labels
	 * @param canvas
	 * @param sliderRect
	 * @param labels
	 */
	private void drawSliderLabels(Canvas canvas,Rect sliderRect,String[] labels){
		//prepare some value
		int onceSize=getResources().getDimensionPixelSize(R.dimen.panel_view_slider_height);
		int width=getResources().getDimensionPixelSize(R.dimen.panel_view_slider_slot_width);
		// The 4 and the 5 marks below are fixed here. They must stay equal to the step counts and
		// label array lengths, or labels and snap positions drift apart.
		int unitSize=(width-onceSize)/4;
		//reuse the rect
		Rect mMarkRect=new Rect();
		int top=0;
		for(int i=0;i<5;i++){
			//the top item top is slider rect top,need some compensation
			top=sliderRect.bottom-onceSize/2-i*unitSize;
			mMarkRect.set(sliderRect.left-sliderMark.getIntrinsicWidth(),
					top-sliderMark.getIntrinsicHeight()/2,
					sliderRect.left,
					top+sliderMark.getIntrinsicHeight()/2);
			sliderMark.setBounds(mMarkRect);
			sliderMark.draw(canvas);
			// The caption is anchored 2 px left of the mark.
			drawRotatedCaption(canvas, labels[i], mMarkRect.left - 2, mMarkRect.centerY());
		}
	}
	
	private void drawRotatedValueText(Canvas canvas, String text, int x, int y,int alpha) {
		canvas.save();

		TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG
				| Paint.SUBPIXEL_TEXT_FLAG | Paint.DEV_KERN_TEXT_FLAG);
		textPaint.setColor(getResources().getColor(R.color.text_color_black));
		textPaint.setTextSize(getResources().getDimension(R.dimen.panel_text_size_14sp));
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setAlpha(alpha);

		// Rotating -90 about the anchor makes the text read bottom to top, centred on (x, y).
		// save/restore limits the rotation to this call.
		canvas.rotate(-90, x, y);
		canvas.drawText(text, x, y, textPaint);

		canvas.restore();
	}
	private void drawRotatedCaption(Canvas canvas, String text, int x, int y) {
		canvas.save();
		TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG
				| Paint.SUBPIXEL_TEXT_FLAG | Paint.DEV_KERN_TEXT_FLAG);
		textPaint.setColor(getResources().getColor(R.color.text_color_light_grey));
		textPaint.setTextSize(getResources().getDimension(R.dimen.panel_text_size_10sp));
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.CENTER);

		canvas.rotate(-90, x, y);
		canvas.drawText(text, x, y, textPaint);
		canvas.restore();
	}
	
	
	/**
	 * A null listener is allowed; every call site checks for it.
	 */
	public void setPanelBtnStatusListenner(PanelBtnStatusListener listener) {
		this.statusListener = listener;
	}
	public void setPanelShowToastListenner(ShowToastListener listener){
		this.toastListener=listener;
	}

	/**
	 * this listener used for notify the panel status: gridlines on/off,free
	 * focus,sound on or off; iso's value and white balance's value are included.
	 * 
	 */
	public interface PanelBtnStatusListener {
		/**
		 * the grid lines status
		 */
		public void onGridLinesChanged(PanelSwitchState gridLinesState);

		/**
		 * the white balance's value
		 */
		public void onWbChanged(String newValue);

		/**
		 * the iso's value
		 */
		public void onIsoChanged(String newValue);

		/**
		 * the focus status
		 */
		public void onFocusChanged(PanelSwitchState focusSate);

		/**
		 * the sound status
		 */
		public void onSoundChanged(PanelSwitchState soundSetting);
	}
	
	/**
	 * Called only when focus is tapped below API level 14.
	 */
	public interface ShowToastListener{
		/**
		 * show toast when os not supported
		 */
		public void onShowToast();
	}
}
