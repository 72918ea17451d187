/*
 * Holds a zoom index in 0..zoomMax behind three image views (plus, thumb, minus) that every
 * constructor adds to this RelativeLayout. setZoomMax and setZoomIndex only store a value and ask
 * for a new layout or a redraw. performZoom maps a fraction of the track to an index, and it is
 * the only path that notifies the registered listener. The listener is told only when the index
 * actually changes.
 */
package com.dordador.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Zoom control: a zoom-in end, a zoom-out end and a thumb for the current index in 0..zoomMax.
 * Subclasses lay the parts out and turn touches into performZoom calls.
 */
public class ZoomControl extends RelativeLayout {
	/**
	 * Receives each new index from performZoom; setZoomIndex changes the index without calling it.
	 */
	public interface OnZoomChangeListener {
		public void onZoomValueChanged(int value);
	}

	protected ImageView zoomIn;
	protected ImageView zoomOut;
	protected ImageView thumb;
	protected int zoomMax;
	/**
	 * Current index, written by setZoomIndex from outside or by performZoom from a touch;
	 * performZoom compares against it to drop repeats.
	 */
	protected int zoomIndex;
	// Orientation in degrees; at 180 the ends swap places.
	protected int degree;
	// Thumb position along the track while dragged, -1 when it follows zoomIndex.
	protected int sliderPosition = -1;

	private OnZoomChangeListener zoomChangeListener;

	public ZoomControl(Context context) {
		super(context);
		initViews(context);
	}

	public ZoomControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public ZoomControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	/**
	 * All three constructors end here, so the children exist before any layout pass. The add order
	 * fixes their child indexes: zoom-in 0, thumb 1, zoom-out 2.
	 */
	private void initViews(Context context) {
		zoomIn = addImageView(context, android.R.drawable.btn_plus);
		thumb = addImageView(context, android.R.drawable.presence_online);
		zoomOut = addImageView(context, android.R.drawable.btn_minus);
	}

	private ImageView addImageView(Context context, int iconResId) {
		ImageView image = new ImageView(context);
		image.setImageResource(iconResId);
		addView(image);
		return image;
	}

	/**
	 * Only one listener is kept: a later call replaces it, and null stops notification.
	 */
	public void setOnZoomChangeListener(OnZoomChangeListener listener) {
		zoomChangeListener = listener;
	}

	public void setDegree(int degree) {
		this.degree = degree;
	}

	/**
	 * Asks for a new layout pass, unlike setZoomIndex, which only redraws.
	 */
	public void setZoomMax(int zoomMax) {
		this.zoomMax = zoomMax;
		requestLayout();
	}

	public void setZoomIndex(int index) {
		zoomIndex = index;
		invalidate();
	}

	/**
	 * Sets the index for a fraction 0.0..1.0 of the track, e.g. 0.5 of zoomMax 10 gives 5, and
	 * reports it when it changed.
	 */
	protected void performZoom(double zoomPercentage) {
		// The cast truncates toward zero, so 0.99 of zoomMax 10 is 9.9 and gives 9; only a
		// fraction of 1.0 reaches zoomMax. The fraction is not clamped here, so callers keep it in
		// range.
		int index = (int) (zoomMax * zoomPercentage);
		// Touches that land on the same index send nothing, so the listener hears each value once
		// per change.
		if (index == zoomIndex) {
			return;
		}
		zoomIndex = index;
		if (zoomChangeListener != null) {
			zoomChangeListener.onZoomValueChanged(index);
		}
	}

	/**
	 * Ends a drag: the thumb is no longer shown pressed.
	 */
	public void closeZoomControl() {
		thumb.setPressed(false);
	}
}
