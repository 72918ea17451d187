/*
 * Decides from the sticky battery broadcast whether background network work may run now.
 */
package com.dordador.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Whether the battery allows background network work such as retrying a download.
 */
public final class BatteryGate {

	/**
	 * True while charging or above 15 percent, and when the battery state is unknown.
	 */
	public static boolean isBatteryOkForSync(Context context) {
		// Registering a null receiver only returns the last sticky battery intent without
		// subscribing, so there is nothing to unregister.
		Intent battery = context.getApplicationContext().registerReceiver(null,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (battery == null) {
			return true;
		}
		int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		if (status == BatteryManager.BATTERY_STATUS_CHARGING
				|| status == BatteryManager.BATTERY_STATUS_FULL) {
			return true;
		}
		int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		// Missing extras read as -1 and count as allowed; otherwise the percent is rounded down,
		// so a level of 30 on a scale of 200 gives 15 and fails.
		return level < 0 || scale <= 0 || level * 100 / scale > 15;
	}
}
