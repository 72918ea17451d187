/*
 * Draws a user mention as "@" plus the user name in place of the characters the span covers. It
 * also keeps the activity and user id for subclasses that act on the mention.
 */
package com.dordador.widget;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

import com.dordador.util.AppConfig;

public class AltLinkSpan extends ReplacementSpan {
	public Activity activity;
	public String userId, userName;

	private String label;

	public AltLinkSpan(final Activity activity, final String userId, final String userName) {
		super();
		this.activity = activity;
		this.userId = userId;
		this.userName = userName;
		label = "@" + userName;
	}

	public int getSize(final Paint paint, final CharSequence text, final int start, final int end,
			final android.graphics.Paint.FontMetricsInt fm) {
		if (fm != null) {
			// Filling fm with the paint's own metrics keeps the line as tall as ordinary text.
			paint.getFontMetricsInt(fm);
		}
		// The width is that of the label, not that of the covered characters.
		return (int) paint.measureText(label);
	}

	public void draw(final Canvas canvas, final CharSequence text, final int start, final int end,
			final float x, final int top, final int y, final int bottom, final Paint paint) {
		paint.setColor(AppConfig.primaryColor);
		canvas.save();
		canvas.drawText(label, x, y, paint);
		canvas.restore();
	}
}
