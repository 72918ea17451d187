/*
 * Checks TimeParser.parseDateTime on EXIF date strings: a well-formed one gives that wall-clock
 * time in the default zone, and a malformed or empty one gives a time no earlier than the call.
 */
package com.dordador.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeParserTest {
	@Test
	public void exifDateTimeIsTheLocalTimeItNames() {
		Calendar c = Calendar.getInstance();
		// clear() also zeroes the milliseconds, which the parsed value doesn't have.
		c.clear();
		c.set(2012, Calendar.MARCH, 4, 5, 6, 7);
		assertEquals(c.getTimeInMillis(), TimeParser.parseDateTime("2012:03:04 05:06:07"));
	}

	@Test
	public void malformedDateFallsBackToNow() {
		long before = System.currentTimeMillis();
		assertTrue(TimeParser.parseDateTime("2012:03:xx 05:06:07") >= before);
		assertTrue(TimeParser.parseDateTime("") >= before);
	}
}
