/*
 * Runnable that fills in the activity's city, locality and street names for a location. It clears
 * all three names first. Inside China it posts a reverse-geocode task to the UI handler and
 * returns. Elsewhere it runs up to two rounds that try the platform Geocoder and then, when no
 * city came back, a JSON location lookup. At the end of each round it copies the city text into
 * the street name if that is still empty.
 */
package com.dordador.imagetalk;

import android.location.Address;
import android.location.Location;
import android.text.TextUtils;

import com.dordador.util.GeoUtils;
import com.dordador.util.NetUtils;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

final class PlaceChooserActivity$6 implements Runnable {

	PlaceChooserActivity$6(PlaceChooserActivity placeChooserActivity,
			Location location) {
		this.activity = placeChooserActivity;
		this.location = location;
	}

	private final PlaceChooserActivity activity;

	private final Location location;

	public final void run() {
		activity.cityName = null;
		activity.localityName = null;
		activity.streetName = null;

		if (GeoUtils.isInChina(activity,
				location.getLatitude(), location.getLongitude())) {
			// The posted task is given activity.currentLocation, not the location held by this
			// runnable.
			activity.uiHandler.post(activity.new ReverseGeocodeTask(
					activity.currentLocation));
			return;
		}
		// 最多尝试两次:系统 Geocoder 不可用后只用 JSON 反查
		int k = 0;
		boolean flag1 = false;
		// The loop ends once city and street are both non-empty, after two rounds, or after a
		// round in which the JSON lookup returned an object. A non-empty city always ends it,
		// because street is filled from city at the end of the round.
		for (boolean flag = true; (TextUtils.isEmpty(activity.cityName)
				|| TextUtils.isEmpty(activity.streetName))
				&& k < 2
				&& flag; k++) {
			if (!flag1) {
				try {
					final double latitude = location.getLatitude();
					final double longitude = location.getLongitude();
					// Up to 20 results are requested, but only the first address is used.
					final List<Address> addresses = activity.geocoder.getFromLocation(
							latitude, longitude, 20);
					if (addresses != null && addresses.size() > 0) {
						Address address = addresses.get(0);
						if (address != null) {
							activity.cityName = GeoUtils.getAddressText(address);
							activity.localityName = GeoUtils.getLocalityText(address);
						}
					}
				} catch (IOException ioexception) {
					// This exact message, matched case-insensitively, sets flag1 so the next round
					// skips the Geocoder. Any other IO error lets the next round try it again.
					if ("Service not Available".equalsIgnoreCase(ioexception
							.getMessage())) {
						flag1 = true;
					}
					ioexception.printStackTrace();
				}
			}
			try {
				// The JSON lookup runs only when the Geocoder produced no city.
				if (TextUtils.isEmpty(activity.cityName)) {
					JSONObject jsonobject = GeoUtils.queryLocationApi(
							activity, location);
					if (jsonobject != null) {
						jsonobject.optString("country_code");
						String s2 = jsonobject.optString("country");
						String s3 = jsonobject.optString("region");
						String s4 = jsonobject.optString("county");
						String s5 = jsonobject.optString("city");
						jsonobject.optString("postal_code");
						String s6 = jsonobject.optString("street");
						String s7 = jsonobject.optString("street_number");
						// City text joins country, region, county and city with spaces, then
						// appends street and street number with no separator. For example, country
						// A, region B, county C, city D, street E and number 7 give "A B C DE7".
						activity.cityName = (new StringBuilder(String.valueOf(s2)))
								.append(" ").append(s3).append(" ").append(
										s4).append(" ").append(s5).append(
								s6).append(s7).toString();
						StringBuilder stringbuilder = new StringBuilder(
								String.valueOf(s2));
						// Locality is the same text without street and number, so the example
						// gives "A B C D".
						activity.localityName = stringbuilder.append(
								" ").append(s3).append(" ").append(s4)
								.append(" ").append(s5).toString();
						// Any non-null JSON result ends the loop after this round.
						flag = false;
					}
				}
			} catch (Exception networkexception) {
				// Any failure in the lookup is printed, and the loop may still run another round.
				networkexception.printStackTrace();
			}
			// Street falls back to the full city text, so a found city also fills the street name.
			if (TextUtils.isEmpty(activity.streetName)) {
				activity.streetName = activity.cityName;
			}
		}
	}
}
