/*
 * Reads and writes user and location values in the app's default SharedPreferences, fetching them
 * afresh on each call with no caching. Defaults differ by key: most strings fall back to "", while
 * the token, user id, mobile and camera package fall back to null. The location is split across
 * six keys: altitude, latitude and longitude as strings, the time as a long and accuracy as a
 * float. getSavedLocation rebuilds it, and clearSavedLocation removes the same keys. Writes use
 * commit, which saves synchronously and returns whether it succeeded.
 */
package com.dordador.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public final class UserPrefs {

	public static final String getSinaUserId(Context context) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Returns "" when no account is bound.
		return pref.getString("bind_sina_user_id", "");
	}

	public static final String getQqUserId(Context context) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		return pref.getString("bind_qq_user_id", "");
	}

	/**
	 * Counts as bound only when both name and id are non-empty; a stored id without a name is
	 * unbound.
	 */
	public static final boolean isSinaBound(Context context) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		String userName = pref.getString("bind_sina_user_name", "");
		String userId = pref.getString("bind_sina_user_id", "");
		return !TextUtils.isEmpty(userName) && !TextUtils.isEmpty(userId);
	}

	public static final boolean isQqBound(Context context) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		String userName = pref.getString("bind_qq_user_name", "");
		String userId = pref.getString("bind_qq_user_id", "");
		return !TextUtils.isEmpty(userName) && !TextUtils.isEmpty(userId);
	}

	public static final boolean isEmailSetByUser(Context context) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		return pref.getBoolean("email_set_by_user", false);
	}

	public static final String getOauthToken(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Null when absent, unlike the "" defaults of most string getters here.
		return prefs.getString("oauth_token", null);
	}

	public static boolean isActivated(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getBoolean("activated", false);
	}

	/**
	 * Reads "app_activated", a different key from the "activated" read by isActivated.
	 */
	public static boolean isAppActivated(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getBoolean("app_activated", false);
	}

	public static final String getUserId(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getString("user_id", null);
	}

	public static final String getUserName(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getString("name", "");
	}

	public static final String getEmail(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getString("email", "");
	}

	public static final String getMobile(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getString("mobile", null);
	}

	public static final boolean isMobileBound(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getBoolean("mobile_bind_state", false);
	}

	public static final boolean hasBoundMobile(Context context) {
		// Needs both a non-empty number and the bind flag set to true.
		if (!TextUtils.isEmpty(getMobile(context)) && isMobileBound(context)) {
			return true;
		}

		return false;
	}

	public static final String getAddress(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getString("address", "");
	}

	public static final boolean saveAddress(Context context, String address) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// commit saves synchronously and returns false if the write failed.
		return prefs.edit().putString("address", address).commit();
	}

	/**
	 * These defaults fill in absent values; the time default also marks a location that was never
	 * saved.
	 */
	private static final double CSI_DEFAULT_ALTITUDE = 0.0;
	private static final float CSI_DEFAULT_ACCURACY = Float.MAX_VALUE;
	private static final long CSI_DEFAULT_TIME = Long.MIN_VALUE;
	private static final String CSI_LOCATION_PROVIDER = "constructed_location_provider";

	public static final Location getSavedLocation(final Context context) {
		Location savedLoc = null;
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		try {
			// Falls back to the constructed provider name when none was stored.
			String provider = prefs.getString("provider", CSI_LOCATION_PROVIDER);
			Location location = new Location(provider);

			double altitude = CSI_DEFAULT_ALTITUDE;
			// Altitude is optional and defaults to 0.0; latitude and longitude below are required.
			String altitudeStr = prefs.getString("altitude", "");
			if (!TextUtils.isEmpty(altitudeStr)) {
				// A malformed string makes parseDouble throw NumberFormatException, which the
				// catch below turns into a null result.
				altitude = Double.parseDouble(altitudeStr);
			}

			double latitude = 0.0;
			String latitudeStr = prefs.getString("latitude", "");
			if (TextUtils.isEmpty(latitudeStr)) {
				return null;
			} else {
				latitude = Double.parseDouble(latitudeStr);
			}

			double longitude = 0.0;
			String longitudeStr = prefs.getString("longitude", "");
			if (TextUtils.isEmpty(longitudeStr)) {
				return null;
			} else {
				longitude = Double.parseDouble(longitudeStr);
			}

			float accuracy = CSI_DEFAULT_ACCURACY;
			long time = CSI_DEFAULT_TIME;

			// A missing time returns null; a stored time equal to Long.MIN_VALUE is treated the
			// same way.
			time = prefs.getLong("last_update_location_time", CSI_DEFAULT_TIME);
			if (time == CSI_DEFAULT_TIME) {
				return null;
			}

			// Accuracy defaults to Float.MAX_VALUE when absent.
			accuracy = prefs.getFloat("accuracy", CSI_DEFAULT_ACCURACY);

			location.setAccuracy(accuracy);
			location.setAltitude(altitude);
			location.setLatitude(latitude);
			location.setLongitude(longitude);
			location.setTime(time);
			savedLoc = location;
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return savedLoc;
	}

	public static final boolean saveLocation(final Context context,
			final Location location) {
		boolean isSaved = false;
		// A null location, or one ImageUtils.isValidLocation rejects, writes nothing and returns
		// false.
		if (location != null && ImageUtils.isValidLocation(location)) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();

			editor.putString("provider", location.getProvider());
			// SharedPreferences has no double type; Double.toString output parses back exactly
			// with Double.parseDouble.
			editor.putString("altitude", Double.toString(location.getAltitude()));
			editor.putString("longitude", Double.toString(location.getLongitude()));
			editor.putString("latitude", Double.toString(location.getLatitude()));

			editor.putLong("last_update_location_time", location.getTime());
			editor.putFloat("accuracy", location.getAccuracy());

			isSaved = editor.commit();
		}
		return isSaved;
	}

	public static final boolean clearSavedLocation(final Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		// Removes the six keys saveLocation writes, so getSavedLocation returns null afterwards.
		editor.remove("provider");
		editor.remove("altitude");
		editor.remove("longitude");
		editor.remove("latitude");
		editor.remove("last_update_location_time");
		editor.remove("accuracy");
		return editor.commit();
	}

	public static String getDefaultCameraPackage(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Null when no package was stored.
		return prefs.getString("default_carema_app_package_name", null);
	}

	public static boolean requestFriendshipRefresh(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		// Only sets the flag to true; nothing in this class clears it.
		editor.putBoolean("refresh_friendship_request_flag", true);
		return editor.commit();
	}
}
