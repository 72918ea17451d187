package com.dordador.widget;

import android.text.Layout;
import android.text.NoCopySpan;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ReplacementSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * A movement method that moves the selection between replacement spans in the text buffer and scrolls if necessary.
 */
public class MentionMovementMethod extends ScrollingMovementMethod
{
	/**
	 * A zero-width span set when focus arrives backward. While it is present, an empty selection
	 * is treated as sitting at the end of the text.
	 */
	private static Object noCopyMarker = new NoCopySpan.Concrete();

	public boolean onKeyDown(final TextView widget, final Spannable buffer, final int keyCode, final KeyEvent event)
	{
		boolean consumed = true;

		switch (keyCode)	{
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				// Only the first press counts. moveSelection never reports Enter as handled, so
				// Enter always reaches the default handling.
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

	public boolean onKeyUp(final TextView widget, final Spannable buffer, final int keyCode, final KeyEvent event)
	{
		// Key-ups are never consumed.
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
		if (moveSelection(KeyEvent.KEYCODE_DPAD_LEFT, widget, buffer))
		{
			return true;
		}

		return super.left(widget, buffer);
	}

	@Override
	protected boolean right(final TextView widget, final Spannable buffer)
	{
		if (moveSelection(KeyEvent.KEYCODE_DPAD_RIGHT, widget, buffer))
		{
			return true;
		}

		return super.right(widget, buffer);
	}

	/**
	 * Works only on the visible lines. first and last are the text offsets where they begin and
	 * end, and left or right only look at spans inside that range.
	 */
	private static boolean moveSelection(final int keyCode, final TextView widget, final Spannable buffer)
	{
		boolean handled = false;

		Layout layout = widget.getLayout();

		// The visible area in layout coordinates runs from the scroll offset through the height
		// minus the vertical padding.
		int padding = widget.getTotalPaddingTop() + widget.getTotalPaddingBottom();
		int areaTop = widget.getScrollY();
		int areaBot = areaTop + widget.getHeight() - padding;
		int lineTop = layout.getLineForVertical(areaTop);
		int lineBot = layout.getLineForVertical(areaBot);
		int first = layout.getLineStart(lineTop);
		int last = layout.getLineEnd(lineBot);

		ReplacementSpan[] spans = buffer.getSpans(first, last, ReplacementSpan.class);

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

		// A selection below the visible area is set to MAX_VALUE and one above it to -1, so the
		// search starts from the matching edge.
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
				if (selectionStart != selectionEnd && buffer.getSpans(selectionStart, selectionEnd, ReplacementSpan.class).length != 1)
				{
					// activating a selected span from the keyboard is not handled here
				}
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
			{
				// move to the nearest point one line down, selecting the span found there.
				// on the last line, stay put unless the visible content ends there.

				int selectionLine = layout.getLineForOffset(selectionStart);
				// Clamped to the last line. There the selection only moves when selectionEnd has
				// reached the end of the visible text.
				int targetLine = Math.min(selectionLine + 1, layout.getLineCount() - 1);

				// get the horizontal primary edge.
				float selectionX = layout.getPrimaryHorizontal(selectionStart);

				// get the corresponding offset on the target line.
				int targetOffset = layout.getOffsetForHorizontal(targetLine, selectionX);

				// just jump to the new target offset.
				spans = buffer.getSpans(targetOffset, targetOffset, ReplacementSpan.class);
				if (targetLine != selectionLine || selectionEnd >= last)
				{
					if (spans == null || spans.length == 0)
					{
						Selection.setSelection(buffer, targetOffset, targetOffset);
					}
					else
					{
						// If the target offset lies inside a span, the whole span is selected.
						Selection.setSelection(buffer, buffer.getSpanStart(spans[0]), buffer.getSpanEnd(spans[0]));
					}
				}

				handled = true;
				break;
			}
			case KeyEvent.KEYCODE_DPAD_UP:

				// move to the nearest point one line up, selecting the span found there.
				// on the first line, stay put unless the visible content starts there.

			{
				int selectionLine = layout.getLineForOffset(selectionStart);
				int targetLine = Math.max(selectionLine - 1, 0);

				// get the horizontal primary edge.
				float selectionX = layout.getPrimaryHorizontal(selectionStart);

				// get the corresponding offset on the target line.
				int targetOffset = layout.getOffsetForHorizontal(targetLine, selectionX);

				// just jump to the new target offset.
				spans = buffer.getSpans(targetOffset, targetOffset, ReplacementSpan.class);
				if (targetLine != selectionLine || selectionStart <= first)
				{
					if (spans == null || spans.length == 0)
					{
						Selection.setSelection(buffer, targetOffset, targetOffset);
					}
					else
					{
						Selection.setSelection(buffer, buffer.getSpanStart(spans[0]), buffer.getSpanEnd(spans[0]));
					}
				}

				handled = true;
				break;
			}

			case KeyEvent.KEYCODE_DPAD_LEFT:
			{
				// find the closest span ending at or before the selection end.
				// if the selection ends where that span ends, select the span
				// (or collapse to its start when it is already selected);
				// otherwise step the cursor back by one.

				int bestLinkStart = -1;
				int bestLinkEnd = -1;

				for (int i = 0; i < spans.length; i++)
				{
					int linkEnd = buffer.getSpanEnd(spans[i]);

					// Only spans ending at or before the selection end count, and the one ending
					// latest wins.
					if (linkEnd <= selectionEnd)
					{
						if (linkEnd > bestLinkEnd)
						{
							bestLinkStart = buffer.getSpanStart(spans[i]);
							bestLinkEnd = linkEnd;
						}
					}
				}

				if (bestLinkStart >= 0)
				{
					if (selectionEnd == bestLinkEnd)
					{
						if (selectionStart != bestLinkStart)
						{
							// if the cursor is at the end of the target, then select it.

							Selection.setSelection(buffer, bestLinkEnd, bestLinkStart);
						}
						else
						{
							Selection.setSelection(buffer, bestLinkStart);
						}

						handled = true;
						break;
					}

					// Steps back one from selectionStart, and at offset 0 nothing moves. With no
					// span before the selection, nothing is handled here and the default left
					// movement runs.
					int targetOffset = selectionStart - 1;
					if (targetOffset >= 0 && targetOffset <= buffer.length())
					{
						Selection.setSelection(buffer, targetOffset);
						handled = true;
					}
				}
				break;
			}

			case KeyEvent.KEYCODE_DPAD_RIGHT:
			{
				// find the closest span starting at or after the selection start.
				// if the selection starts where that span starts, select the span
				// (or collapse to its end when it is already selected);
				// otherwise step the cursor forward by one.

				int bestLinkStart = Integer.MAX_VALUE;
				int bestLinkEnd = Integer.MAX_VALUE;

				for (int i = 0; i < spans.length; i++)
				{
					int linkStart = buffer.getSpanStart(spans[i]);

					if (linkStart >= selectionStart)
					{
						if (linkStart < bestLinkStart)
						{
							bestLinkStart = linkStart;
							bestLinkEnd = buffer.getSpanEnd(spans[i]);
						}
					}
				}

				if (bestLinkStart < Integer.MAX_VALUE)
				{
					if (selectionStart == bestLinkStart)
					{
						if (selectionEnd != bestLinkEnd)
						{
							// if the cursor is at the start of the target, then select it.

							Selection.setSelection(buffer, bestLinkStart, bestLinkEnd);
						}
						else
						{
							Selection.setSelection(buffer, bestLinkEnd);
						}

						handled = true;
						break;
					}

					// Steps one character forward, never past the buffer length.
					if (selectionStart < bestLinkStart)
					{
						int targetOffset = selectionStart + 1;
						if (targetOffset <= buffer.length())
						{
							Selection.setSelection(buffer, targetOffset);
							handled = true;
						}
					}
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

		// Only down and up are inspected here, and moves go straight to scrolling.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN)
		{
			// Converts to layout coordinates by removing padding and adding scroll.
			int x = (int)event.getX();
			int y = (int)event.getY();

			x -= widget.getTotalPaddingLeft();
			y -= widget.getTotalPaddingTop();

			x += widget.getScrollX();
			y += widget.getScrollY();

			Layout layout = widget.getLayout();

			int line = layout.getLineForVertical(y);
			int off = layout.getOffsetForHorizontal(line, x);

			ReplacementSpan[] spans = buffer.getSpans(off, off, ReplacementSpan.class);

			if (spans.length != 0)
			{
				// getSpans at a point also returns a span ending exactly at off. Requiring end >
				// off keeps a tap just after a mention from selecting it.
				if (buffer.getSpanEnd(spans[0]) > off)
				{
					if (action == MotionEvent.ACTION_DOWN)
					{
						Selection.setSelection(buffer, buffer.getSpanStart(spans[0]), buffer.getSpanEnd(spans[0]));
					}
					// A touch on a span is consumed without scrolling, and the selection is set on
					// down only.
					return true;
				}
			}

			// Anywhere else the cursor moves to the touched offset and the event goes on to
			// scrolling.
			Selection.removeSelection(buffer);

			Selection.setSelection(buffer, off);
		}
		return super.onTouchEvent(widget, buffer, event);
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
			// Focus arriving from below places the marker, so the next key starts from the end of
			// the text.
			text.setSpan(noCopyMarker, 0, 0, Spannable.SPAN_POINT_POINT);
		}
		else
		{
			text.removeSpan(noCopyMarker);
		}
	}

	@Override
	public boolean canSelectArbitrarily()
	{
		return true;
	}
}
