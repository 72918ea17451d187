/*
 * Lets a TextView's keys and touches move between visible LinkSpan mentions and open them, while
 * still scrolling. Arrow keys go through moveSelection, which looks only at links on the visible
 * lines and selects the next or previous one; when none qualifies, the inherited scrolling handles
 * the key. A tap highlights a link on press and opens it on release. A shared zero-width marker
 * set in onTakeFocus makes moveSelection start from the end of the text after backward focus.
 */
package com.dordador.widget;

import android.text.Layout;
import android.text.NoCopySpan;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.MovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.method.Touch;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * A movement method that traverses links in the text buffer and scrolls if necessary. Supports clicking on links with DPAD CENTER or ENTER.
 */
public class LinkMovementHelper extends ScrollingMovementMethod
{
	/**
	 * Zero-width span placed at offset 0 after backward focus; while it is present, a missing
	 * selection is treated as sitting at the end of the text.
	 */
	private static Object noCopyMarker = new NoCopySpan.Concrete();

	@Override
	public boolean onKeyDown(final TextView widget, final Spannable buffer, final int keyCode, final KeyEvent event)
	{
		boolean consumed = true;

		switch (keyCode)
		{
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				// Only the first press counts, so holding the key does not act again; anything not
				// handled here falls through to the default scrolling keys.
				if (event.getRepeatCount() == 0 && moveSelection(KeyEvent.KEYCODE_ENTER, widget, buffer))
				{
					break;
				}
				// not handled here, fall back to the default handling
			default:
				consumed = super.onKeyDown(widget, buffer, keyCode, event);
				break;
		}

		return consumed;
	}

	@Override
	public boolean onKeyUp(final TextView widget, final Spannable buffer, final int keyCode, final KeyEvent event)
	{
		// Key releases are never consumed.
		return false;
	}

	@Override
	protected boolean up(final TextView widget, final Spannable buffer)
	{
		if (moveSelection(KeyEvent.KEYCODE_DPAD_UP, widget, buffer))
		{
			return true;
		}

		return super.up(widget, buffer);
	}

	@Override
	protected boolean down(final TextView widget, final Spannable buffer)
	{
		if (moveSelection(KeyEvent.KEYCODE_DPAD_DOWN, widget, buffer))
		{
			return true;
		}

		return super.down(widget, buffer);
	}

	@Override
	protected boolean left(final TextView widget, final Spannable buffer)
	{
		// Left reuses the upward link search and right reuses the downward one, so both step
		// between visible links before falling back to scrolling.
		if (moveSelection(KeyEvent.KEYCODE_DPAD_UP, widget, buffer))
		{
			return true;
		}

		return super.left(widget, buffer);
	}

	@Override
	protected boolean right(final TextView widget, final Spannable buffer)
	{
		if (moveSelection(KeyEvent.KEYCODE_DPAD_DOWN, widget, buffer))
		{
			return true;
		}

		return super.right(widget, buffer);
	}

	private static boolean moveSelection(final int keyCode, final TextView widget, final Spannable buffer)
	{
		boolean handled = false;

		Layout layout = widget.getLayout();

		// Visible band from the scroll offset down by the inner height: scrollY 100, height 500
		// and padding 40 give 100 to 560, and first and last are the text offsets at the start and
		// end of the lines under those edges.
		int padding = widget.getTotalPaddingTop() + widget.getTotalPaddingBottom();
		int areaTop = widget.getScrollY();
		int areaBot = areaTop + widget.getHeight() - padding;
		int lineTop = layout.getLineForVertical(areaTop);
		int lineBot = layout.getLineForVertical(areaBot);
		int first = layout.getLineStart(lineTop);
		int last = layout.getLineEnd(lineBot);

		// Only links on the visible lines can be moved to.
		LinkSpan[] links = buffer.getSpans(first, last, LinkSpan.class);

		int selStart = Selection.getSelectionStart(buffer);
		int selEnd = Selection.getSelectionEnd(buffer);

		int selectionStart = Math.min(selStart, selEnd);
		int selectionEnd = Math.max(selStart, selEnd);

		if (selectionStart < 0)
		{
			if (buffer.getSpanStart(noCopyMarker) >= 0)
			{
				selectionStart = buffer.length();
				selectionEnd = buffer.length();
			}
		}

		// A selection past the visible range becomes MAX_VALUE so UP picks the last visible link;
		// one before it becomes -1 so DOWN picks the first.
		if (selectionStart > last)
		{
			selectionStart = selectionEnd = Integer.MAX_VALUE;
		}
		if (selectionEnd < first)
		{
			selectionStart = selectionEnd = -1;
		}

		switch (keyCode)
		{
			case KeyEvent.KEYCODE_ENTER:
				if (selectionStart != selectionEnd)
				{
					LinkSpan[] route = buffer.getSpans(selectionStart, selectionEnd, LinkSpan.class);

					// A link is opened only when exactly one link overlaps the selection.
					if (route.length == 1)
					{
						route[0].openProfile();
					}
				}

				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:

				// tab to the next link below the selection.

			{
				int bestStart = Integer.MAX_VALUE;
				int bestEnd = Integer.MAX_VALUE;

				for (int i = 0; i < links.length; i++)
				{
					int linkStart = buffer.getSpanStart(links[i]);

					// A collapsed selection lets every visible link qualify, so the one with the
					// lowest start is taken.
					if (linkStart > selectionStart || selectionStart == selectionEnd)
					{
						if (linkStart < bestStart)
						{
							bestStart = linkStart;
							bestEnd = buffer.getSpanEnd(links[i]);
						}
					}
				}

				if (bestEnd < Integer.MAX_VALUE)
				{
					Selection.setSelection(buffer, bestStart, bestEnd);
					handled = true;
				}

				break;
			}
			case KeyEvent.KEYCODE_DPAD_UP:

				// tab to the closest link above the selection.

			{
				int bestStart = -1;
				int bestEnd = -1;

				for (int i = 0; i < links.length; i++)
				{
					int linkEnd = buffer.getSpanEnd(links[i]);

					if (linkEnd < selectionEnd || selectionStart == selectionEnd)
					{
						if (linkEnd > bestEnd)
						{
							bestStart = buffer.getSpanStart(links[i]);
							bestEnd = linkEnd;
						}
					}
				}

				if (bestStart >= 0)
				{
					// Anchors at the link end with the cursor at its start, matching upward
					// movement.
					Selection.setSelection(buffer, bestEnd, bestStart);
					handled = true;
				}

				break;
			}

		}

		return handled;
	}

	@Override
	public boolean onTouchEvent(final TextView widget, final Spannable buffer, final MotionEvent event)
	{
		int action = event.getAction();

		// Touch handles drag scrolling first; its result is returned unless a link is hit.
		boolean first = Touch.onTouchEvent(widget, buffer, event);

		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN)
		{
			int x = (int)event.getX();
			int y = (int)event.getY();

			// Converts view coordinates to layout coordinates: x 50 with left padding 10 and
			// scrollX 0 becomes 40.
			x -= widget.getTotalPaddingLeft();
			y -= widget.getTotalPaddingTop();

			x += widget.getScrollX();
			y += widget.getScrollY();

			Layout layout = widget.getLayout();

			int line = layout.getLineForVertical(y);
			int off = layout.getOffsetForHorizontal(line, x);

			LinkSpan[] links = buffer.getSpans(off, off, LinkSpan.class);

			if (links.length != 0)
			{
				// Press highlights the link and release opens the first link at that offset; both
				// report the event as consumed.
				if (action == MotionEvent.ACTION_UP)
				{
					links[0].openProfile();
				}
				else if (action == MotionEvent.ACTION_DOWN)
				{
					Selection.setSelection(buffer, buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0]));
				}
				return true;
			}
			Selection.removeSelection(buffer);
		}

		return first;
	}

	@Override
	public void initialize(final TextView widget, final Spannable text)
	{
		Selection.removeSelection(text);
		text.removeSpan(noCopyMarker);
	}

	@Override
	public void onTakeFocus(final TextView view, final Spannable text, final int dir)
	{
		Selection.removeSelection(text);

		if ((dir & View.FOCUS_BACKWARD) != 0)
		{
			// Marks backward focus so the next key move starts from the end of the text.
			text.setSpan(noCopyMarker, 0, 0, Spannable.SPAN_POINT_POINT);
		}
		else
		{
			text.removeSpan(noCopyMarker);
		}
	}

	public boolean canSelectArbitrarily()
	{
		return true;
	}

	private static LinkMovementHelper sInstance;

	/**
	 * Returns one shared instance, created on the first call.
	 */
	public static MovementMethod getInstance()
	{
		if (sInstance == null)
		{
			sInstance = new LinkMovementHelper();
		}

		return sInstance;
	}
}
