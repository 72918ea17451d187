/*
 * Shows toasts while keeping one static reference to the latest, cancelling the previous one
 * first, so rapid calls replace each other instead of stacking.
 */
package com.dordador.util;

import android.content.Context;
import android.widget.Toast;

public final class ToastUtils {

	private static Toast currentToast = null;

	/**
	 * Called before show, so the old toast is cancelled before the new one appears.
	 */
	private static void setCurrentToast(Toast toast) {
		if (currentToast != null) {
			currentToast.cancel();
		}
		currentToast = toast;
	}

	public static void showLong(Context context, String text) {
		Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
		setCurrentToast(toast);
		toast.show();
	}

	public static void showShort(Context context, String text) {
		Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		setCurrentToast(toast);
		toast.show();
	}

	public static void showShortResource(Context context, int resId) {
		// The text is resolved through context.getString, which throws for an unknown resource id.
		Toast toast = Toast.makeText(context, context.getString(resId),
				Toast.LENGTH_SHORT);
		setCurrentToast(toast);
		toast.show();
	}

}
