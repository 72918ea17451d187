/*
 * Turns locations and map-service results into Baidu points and readable address strings. Address
 * texts come from three sources: a Baidu reverse-geocode result, a platform Geocoder Address, or
 * the JSON address object from the location API. Each text builder falls back from a whole address
 * line to separate pieces joined by single spaces, leaving out empty pieces.
 */
package com.dordador.util;

import java.util.Locale;

import org.json.JSONObject;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.text.TextUtils;

import com.baidu.mapapi.CoordinateConvert;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKAddrInfo;

/**
 * Places and addresses: whether a point lies in China (where Baidu's map and coordinates are
 * used), Baidu points, and address texts from Baidu, the platform Geocoder and the location API.
 * An address text is the full address; a locality text is the address without its street.
 */
public final class GeoUtils {

	/**
	 * A box around mainland China, in WGS84 degrees.
	 */
	public static boolean isInChina(Context context, double latitude, double longitude) {
		// A plain box test on degrees: 39.9, 116.4 is inside, while 22.3, 72.0 is outside on
		// longitude; the context is not read.
		return latitude >= 18.0 && latitude <= 53.6 && longitude >= 73.5 && longitude <= 135.1;
	}

	/**
	 * The location as a Baidu point, shifted to Baidu's coordinates.
	 */
	public static GeoPoint toGeoPoint(Location location) {
		// Baidu points hold microdegrees, so 39.915 becomes 39915000; the cast drops any fraction
		// beyond that.
		GeoPoint point = new GeoPoint((int) (location.getLatitude() * 1e6),
				(int) (location.getLongitude() * 1e6));
		GeoPoint converted = CoordinateConvert.bundleDecode(CoordinateConvert
				.fromWgs84ToBaidu(point));
		// When conversion gives null, the unshifted WGS84 point is returned.
		return converted == null ? point : converted;
	}

	public static String getAddressText(MKAddrInfo info) {
		if (!TextUtils.isEmpty(info.strAddr)) {
			return info.strAddr;
		}
		// Without strAddr, the text is the locality followed by the street.
		return join(getLocalityText(info), getStreetText(info));
	}

	public static String getLocalityText(MKAddrInfo info) {
		if (info.addressComponents == null) {
			return "";
		}
		return join(info.addressComponents.province, info.addressComponents.city,
				info.addressComponents.district);
	}

	public static String getStreetText(MKAddrInfo info) {
		if (info.addressComponents == null) {
			return "";
		}
		// Street and number are joined to each other with no space between them; join adds spaces
		// only among the parts of one call.
		return join(info.addressComponents.street) + join(info.addressComponents.streetNumber);
	}

	public static String getAddressText(Address address) {
		StringBuilder sb = new StringBuilder();
		// getMaxAddressLineIndex is -1 when there are no lines, so the loop does not run and the
		// fallback is used.
		for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
			if (!TextUtils.isEmpty(address.getAddressLine(i))) {
				sb.append(sb.length() > 0 ? " " : "").append(address.getAddressLine(i));
			}
		}
		if (sb.length() > 0) {
			return sb.toString();
		}
		// The fallback joins country, admin areas, locality, street and house number, skipping
		// null parts.
		return join(getLocalityText(address), address.getThoroughfare(),
				address.getSubThoroughfare());
	}

	public static String getLocalityText(Address address) {
		return join(address.getCountryName(), address.getAdminArea(),
				address.getSubAdminArea(), address.getLocality());
	}

	/**
	 * Asks the location API (the one CellIdLocator uses) for the address at the location. Gives
	 * its address object (country_code, country, region, county, city, postal_code, street,
	 * street_number), or null.
	 */
	public static JSONObject queryLocationApi(Context context, Location location) {
		try {
			JSONObject point = new JSONObject();
			point.put("latitude", location.getLatitude());
			point.put("longitude", location.getLongitude());
			JSONObject json = new JSONObject();
			json.put("version", "1.1.0");
			json.put("host", "maps.google.com");
			json.put("address_language", Locale.getDefault().toString());
			// request_address asks for an address in the reply, in the language of the default
			// locale.
			json.put("request_address", true);
			json.put("location", point);
			JSONObject result = NetUtils.postJsonBody(context, "http://www.google.com/loc/json",
					null, json.toString(), false);
			if (result != null && result.optJSONObject("location") != null) {
				// A reply without a location object, a failed request or any exception gives null.
				return result.optJSONObject("location").optJSONObject("address");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Empty or null parts are dropped, so join(null, "A", "", "B") gives "A B" and all-empty input
	 * gives "".
	 */
	private static String join(String... parts) {
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			if (!TextUtils.isEmpty(part)) {
				sb.append(sb.length() > 0 ? " " : "").append(part);
			}
		}
		return sb.toString();
	}
}
