package com.dordador.util;

import android.util.Log;

public final class Logger {

	/**
	 * Copied when Logger loads. debugLogging is never read here; every method, including logDebug
	 * and logError, is gated by verboseLogging.
	 */
	static final boolean enabled = AppConfig.verboseLogging;

	static final String LOGTAG = "imagetalk";

	public static final void logVerbose(final String msg) {
		if (enabled) {

			// Get the classname
			String s = Thread.currentThread().getStackTrace()[3].getClassName();
			// Keeps the simple class name. For "a.b.Foo", lastIndexOf returns 3 and the substring
			// is "Foo"; with no dot it returns -1, so the full name is kept.
			final String className = s.substring(s.lastIndexOf(".") + 1);

			// Get the methodname
			final String methodName = Thread.currentThread().getStackTrace()[3]
					.getMethodName();

			// Get the line number
			final int lineNum = Thread.currentThread().getStackTrace()[3]
					.getLineNumber();

			String m = className + "." + methodName + "(): " + "LineNum: "
					+ lineNum + ", " + "Message: ";

			Log.v(LOGTAG, m + msg);
		}
	}

	/*
	 * Debug based logging Logger.logDebug("Here is some debug info!");
	 */
	public static final void logDebug(final String msg) {
		if (enabled) {
			// Get the classname
			String s = Thread.currentThread().getStackTrace()[3].getClassName();
			final String className = s.substring(s.lastIndexOf(".") + 1);

			// Get the methodname
			final String methodName = Thread.currentThread().getStackTrace()[3]
					.getMethodName();

			// Get the line number
			final int lineNum = Thread.currentThread().getStackTrace()[3]
					.getLineNumber();

			// The tag carries the caller, for example "Foo.bar():42", so tags vary per call site.
			Log.d(className + "." + methodName + "():" + lineNum, msg);
		}
	}

	/*
	 * Debug based logging with Tag
	 */
	public static final void logDebugTagged(final String tag, final String msg) {
		if (enabled) {
			Log.d(tag, msg);
		}

	}

	/*
	 * Debug based logging with Tag
	 */
	public static void logDebugTaggedAlt(final String tag, final String s) {
		if (enabled) {
			Log.d(tag, s);
		}
	}

	public static final void logError(final String msg) {
		if (enabled) {

			// Get the classname
			String s = Thread.currentThread().getStackTrace()[3].getClassName();
			final String className = s.substring(s.lastIndexOf(".") + 1);

			// Get the methodname
			final String methodName = Thread.currentThread().getStackTrace()[3]
					.getMethodName();

			// Get the line number
			final int lineNum = Thread.currentThread().getStackTrace()[3]
					.getLineNumber();

			String m = className + "." + methodName + "(): " + "LineNum: "
					+ lineNum + ", " + "Message: ";

			Log.e(LOGTAG, m + msg);
		}
	}
}
