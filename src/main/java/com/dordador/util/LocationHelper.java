/*
 * Stores each incoming location in UserPrefs and starts the address lookup. One-shot locations are
 * always taken; background ones are taken only when they beat the saved one.
 */
package com.dordador.util;

import android.content.Context;
import android.location.Location;

/**
 * Takes the fixes that the location receiver gets: keeps the location and has its address
 * looked up.
 */
public final class LocationHelper {

	/**
	 * A fix asked for once (the app is in front): the place screens wait for its address.
	 */
	public static void onOneshotLocation(Context context, Location location) {
		UserPrefs.saveLocation(context, location);
		ActivityLauncher.startOneShotLocationUpdate(context, location);
	}

	/**
	 * A periodic fix: kept only when it is better than the saved one.
	 */
	public static void onBackgroundLocation(Context context, Location location) {
		Location better = ImageUtils.pickBetterLocation(location, UserPrefs.getSavedLocation(context));
		// Compared by reference: the new location is kept only when pickBetterLocation hands back
		// this very object, not the saved one.
		if (better == location) {
			UserPrefs.saveLocation(context, location);
			ActivityLauncher.startLocationUpdate(context, location);
		}
	}
}
