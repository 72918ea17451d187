/*
 * Holds app-wide constants and switches: two brand colors, the build type, logging flags, storage
 * paths under external storage, and API-level checks. The static block derives both logging flags
 * from buildType once, when the class loads, so changing buildType at runtime afterwards leaves
 * them as they were. Logger copies verboseLogging into its own final field, so that value is fixed
 * for the process.
 */
package com.dordador.util;

import android.graphics.Color;
import android.os.Build;
import android.os.Environment;

public final class AppConfig {

	public static final int primaryColor = Color.parseColor("#1479ad");
	public static final int secondaryColor = Color.parseColor("#A4CC6E");

	public enum BuildType {
		RELEASE, STAGING, DEV;
	}

	public static BuildType buildType = BuildType.RELEASE;

	public static boolean verboseLogging = false;
	public static boolean debugLogging = false;

	/** Sends the XDEBUG_SESSION cookie with every request, for debugging the server. */
	public static boolean debugSession = false;

	static {
		// DEV and STAGING turn both flags on; RELEASE and the default branch turn them off.
		switch (buildType) {
		case DEV:
			verboseLogging = true;
			debugLogging = true;
			break;
		case STAGING:
			verboseLogging = true;
			debugLogging = true;
			break;
		case RELEASE:
			verboseLogging = false;
			debugLogging = false;
			break;
		default:
			verboseLogging = false;
			debugLogging = false;
			break;
		}
	}

	/**
	 * These paths are computed once at class load from the external storage root; nothing here
	 * creates the directories.
	 */
	public static final String audioDirectory = Environment
			.getExternalStorageDirectory().toString()
			+ "/dordador/imagetalk/audio";

	public static final String tmpDirectory = Environment
			.getExternalStorageDirectory().toString()
			+ "/dordador/imagetalk/.tmp";

	public static final String cacheDirectory = Environment
			.getExternalStorageDirectory().toString()
			+ "/dordador/imagetalk/.cache";

	public static final String huashuoDirectory = Environment
			.getExternalStorageDirectory().toString()
			+ "/dordador/imagetalk/huashuo";

	/**
	 * Each flag is true when the running API level is at or above the given number.
	 */
	public static boolean hasGingerbread = Build.VERSION.SDK_INT >= 9;

	public static boolean hasHoneycomb = Build.VERSION.SDK_INT >= 11;

	public static boolean hasFroyo = Build.VERSION.SDK_INT >= 8;

	public static boolean hasEclair = Build.VERSION.SDK_INT >= 5;

}
