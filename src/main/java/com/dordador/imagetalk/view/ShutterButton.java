package com.dordador.imagetalk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A button designed to be used for the on-screen shutter button of the camera.
 */
public class ShutterButton extends ImageView {
	private boolean wasPressed;
	private ShutterButtonListener listener;

	public ShutterButton(Context context) {
		super(context);
	}

	public ShutterButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ShutterButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public interface ShutterButtonListener {
	}

	/**
	 * Sets a listener for shutter button events.
	 * 
	 * @param aListener
	 *            the listener.
	 */
	public void setOnShutterButtonListener(ShutterButtonListener aListener) {
		listener = aListener;
	}

	/**
	 * Fires on every pressed-state change. Press is reported at once; release is posted so it
	 * arrives after the click is processed.
	 */
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Notify the listener whenever the pressed state changes; a release is
		// posted.
		boolean isPressed = isPressed();
		if (isPressed != wasPressed) {
			if (!isPressed) {
				post(new Runnable() {
					@Override
					public void run() {
						notifyListener();
					}
				});
			} else {
				notifyListener();
			}
			// Updated after notifying, so pressed-state changes that repeat the same value are
			// ignored.
			wasPressed = isPressed;
		}
	}

	private void notifyListener() {
		if (listener != null) {
			// the listener interface declares no callbacks
		}
	}

	@Override
	public boolean performClick() {
		boolean result = super.performClick();
		if (listener != null) {
			// the listener interface declares no callbacks
		}
		return result;
	}
}
