/*
 * Checked exception that toLunar throws when it is given no date.
 */
package com.dordador.calendar;

/**
 * A date that the lunar calendar lookups cannot convert.
 */
public class CalendarException extends Exception {
	private static final long serialVersionUID = 1L;

	public CalendarException(String message) {
		super(message);
	}
}
