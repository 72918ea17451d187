/*
 * Turns a location fix into address text stored in the default shared preferences, then broadcasts
 * that the place or location changed. Each intent carries a location and a one-shot flag.
 * onHandleIntent hands them to updateLocationAddress on a new thread, which checks background
 * fixes against the saved one before calling reverseGeocodeLocation. Points that GeoUtils places
 * in China are posted to the main-thread handler and resolved by the Baidu map search, whose
 * onGetAddrResult callback stores the result and starts the next request in the application-wide
 * queue. Other points use the platform Geocoder and the GeoUtils location API query, in at most
 * two passes.
 */
package com.dordador.imagetalk.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKLocationManager;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.dordador.imagetalk.ImageTalkApplication;
import com.dordador.util.FileLogger;
import com.dordador.util.GeoUtils;
import com.dordador.util.ImageUtils;
import com.dordador.util.Logger;
import com.dordador.util.NetUtils;
import com.dordador.util.UserPrefs;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class PlaceAddressUpdateService extends IntentService {

	private Geocoder geocoder;
	private MKSearch mapSearch;
	private MKSearchListener searchListener;

	private SharedPreferences preferences;
	private SharedPreferences.Editor preferencesEditor;

	/**
	 * These hold the values from the latest intent and are overwritten by each one;
	 * onGetAddrResult uses them only when the pending lists are empty.
	 */
	private Location lastLocation;
	/**
	 * This counts passes of the geocoding loop and is reset to 0 at the start of each lookup that
	 * passes the checks; the loop stops after two passes.
	 */
	private int retryCount = 0;
	private boolean oneShot = false;
	/**
	 * Android constructs services on the main thread, so this handler is bound to it and posted
	 * tasks run there.
	 */
	private Handler handler = new Handler();
	/**
	 * ReverseGeocodeTask appends to both lists in the same order and onGetAddrResult takes from
	 * their heads, so the n-th Baidu result is paired with the n-th search's location and flag.
	 */
	private final LinkedList<Location> pendingLocations = new LinkedList<Location>();
	private final LinkedList<Boolean> pendingOneShots = new LinkedList<Boolean>();

	public PlaceAddressUpdateService() {
		super("PlaceAddressUpdateService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Logger.logDebugTagged("PlaceAddressUpdateService", "onCreate in PlaceAddressUpdateService");
		this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
		this.preferencesEditor = preferences.edit();
		geocoder = new Geocoder(this);

		ImageTalkApplication app = (ImageTalkApplication) getApplication();
		// The map manager lives on the application object, so it is built and initialized here
		// only when the application holds none yet; start() below runs on every onCreate.
		if (app.mapManager == null) {
			app.mapManager = new BMapManager(getApplication());
			app.mapManager.init("YOUR_BAIDU_MAP_API_KEY",
					new ImageTalkApplication.GeneralErrorListener());
			final MKLocationManager mkLocationManager = app.mapManager.getLocationManager();
			if (mkLocationManager != null) {
				// Turn off the map SDK's own location providers
				mkLocationManager.disableProvider(0);
				mkLocationManager.disableProvider(1);
			}
		}
		app.mapManager.start();
		mapSearch = new MKSearch();
		// Only onGetAddrResult does work; every other callback just logs.
		searchListener = new MKSearchListener() {
			@Override
			public final void onGetWalkingRouteResult(MKWalkingRouteResult result, int error) {
				Logger.logDebugTagged("PlaceAddressUpdateService", "onGetWalkingRouteResult in PlaceAddressUpdateService");
			}

			@Override
			public final void onGetTransitRouteResult(MKTransitRouteResult result, int error) {
				Logger.logDebugTagged("PlaceAddressUpdateService", "onGetTransitRouteResult in PlaceAddressUpdateService");
			}

			@Override
			public final void onGetPoiResult(MKPoiResult result, int type, int error) {
				Logger.logDebugTagged("PlaceAddressUpdateService", "onGetPoiResult in PlaceAddressUpdateService");
			}

			@Override
			public final void onGetDrivingRouteResult(MKDrivingRouteResult result, int error) {
				Logger.logDebugTagged("PlaceAddressUpdateService", "onGetDrivingRouteResult in PlaceAddressUpdateService");
			}

			@Override
			public final void onGetAddrResult(MKAddrInfo result, int error) {
				Logger.logDebugTagged("PlaceAddressUpdateService", "onGetAddrResult in PlaceAddressUpdateService");
				FileLogger.writeLog("onGetAddrResult in PlaceAddressUpdateService");

				// A null result skips storage but still broadcasts and advances the queue, so one
				// failed search does not hold up the requests behind it.
				if (result != null) {
					String addressLocality = GeoUtils.getLocalityText(result);
					String address = GeoUtils.getAddressText(result);
					String streetRoad = GeoUtils.getStreetText(result);
					preferencesEditor.putString("address_locality", addressLocality);
					// A null or empty address or street is stored as an empty string, while the
					// locality is stored as returned.
					preferencesEditor.putString("address", TextUtils.isEmpty(address) ? "" : address);
					preferencesEditor.putString("street_road", TextUtils.isEmpty(streetRoad) ? "" : streetRoad);
					preferencesEditor.commit();
					FileLogger.writeLog("Baidu Map API ReverseGeoCode in PlaceAddressUpdateService, Address: "
							+ address + ", AddressLocality: " + addressLocality);
				}

				// Uses the location and flag recorded when this search was started, in start order.
				Location searchedLocation = pendingLocations.isEmpty() ? lastLocation : pendingLocations.poll();
				boolean searchedOneShot = pendingOneShots.isEmpty() ? oneShot : pendingOneShots.poll();
				if (searchedOneShot) {
					broadcastPlaceUpdated(searchedLocation);
					FileLogger.writeLog("=============================OneShot Reverse GeoCode End================= in PlaceAddressUpdateService");
				} else {
					broadcastLocationChanged(searchedLocation);
					FileLogger.writeLog("=============================Background Reverse GeoCode End================= in PlaceAddressUpdateService");
				}
				// The finished request is taken off the head and only logged. The next one is
				// executed but stays at the head until its own result arrives.
				ImageTalkApplication.SearchRequest request = ImageTalkApplication.dequeue();
				if (request != null) {
					Logger.logDebugTagged("PlaceAddressUpdateService", "Poll request " + request + " in PlaceAddressUpdateService");
				}
				request = ImageTalkApplication.requests.peek();
				if (request != null) {
					request.execute();
				}
			}

			@Override
			public final void onGetBusDetailResult(MKBusLineResult result, int error) {
				Logger.logDebugTagged("PlaceAddressUpdateService", "onGetBusDetailResult in PlaceAddressUpdateService");
			}
		};
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Logger.logDebugTagged("PlaceAddressUpdateService", "onHandleIntent in PlaceAddressUpdateService");
		// Each intent overwrites the shared fields. The finals below copy them, so the new thread
		// uses this intent's values even if another intent arrives first.
		lastLocation = (Location) intent.getParcelableExtra("extrac_key_location");
		oneShot = intent.getBooleanExtra("extra_key_update_oneshot", false);
		final Location intentLocation = lastLocation;
		final boolean intentOneShot = oneShot;
		// The work runs on its own thread, so onHandleIntent returns at once and several lookups
		// can run at the same time.
		new Thread(new Runnable() {
			@Override
			public final void run() {
				PlaceAddressUpdateService.updateLocationAddress(PlaceAddressUpdateService.this,
						intentLocation, intentOneShot);
			}
		}).start();
	}

	@Override
	public void onDestroy() {
		Logger.logDebugTagged("PlaceAddressUpdateService", "onDestroy in PlaceAddressUpdateService");
		super.onDestroy();
	}

	/**
	 * This runs only with a non-null location, a network connection and app_active set; otherwise
	 * nothing is stored or broadcast.
	 */
	private void reverseGeocodeLocation(Location location, boolean oneShot) {
		if (location != null && NetUtils.isConnected(this)
				&& PreferenceManager.getDefaultSharedPreferences(this).getBoolean("app_active", false)) {
			retryCount = 0;
			String address = null;
			String streetRoad = null;
			String addressLocality = null;

			// Clearing the keys first means a lookup that finds nothing leaves them absent or
			// empty, rather than holding the previous place's text.
			preferencesEditor.remove("address_locality");
			preferencesEditor.remove("address");
			preferencesEditor.remove("street_road");
			preferencesEditor.commit();

			// These coordinates are resolved through the Baidu map search on the main thread
			if (GeoUtils.isInChina(this, location.getLatitude(), location.getLongitude())) {
				ReverseGeocodeTask task = new ReverseGeocodeTask(location);
				task.oneShot = oneShot;
				// The Baidu path returns here; its broadcast is sent later by onGetAddrResult
				// instead of at the end of this method.
				handler.post(task);
				return;
			}

			// tryPreviousGeocoder ends the loop once the location API answers;
			// tryPreviousGeocoderEnabled makes later passes skip the platform Geocoder after it
			// reports the service unavailable.
			boolean tryPreviousGeocoder = true;
			boolean tryPreviousGeocoderEnabled = true;
			// The loop runs at most two passes. Example: if pass 1 gets an address from the
			// Geocoder, streetRoad is set to that address below, both are non-empty, and the loop
			// ends after one pass.
			while ((TextUtils.isEmpty(address) || TextUtils.isEmpty(streetRoad)) && retryCount < 2
					&& tryPreviousGeocoder) {
				if (tryPreviousGeocoderEnabled) {
					try {
						FileLogger.writeLog("ReverseGeoCode use Google GeoCoder in PlaceAddressUpdateService");
						// Up to 20 matches are requested, but only the first one is read.
						List<Address> addressList = geocoder.getFromLocation(location.getLatitude(),
								location.getLongitude(), 20);
						if (addressList != null && addressList.size() > 0) {
							Address addr = addressList.get(0);
							if (addr != null) {
								address = GeoUtils.getAddressText(addr);
								addressLocality = GeoUtils.getLocalityText(addr);
							}

							preferencesEditor.putString("address_locality", addressLocality);
							preferencesEditor.putString("address", TextUtils.isEmpty(address) ? "" : address);
							preferencesEditor.commit();
							FileLogger.writeLog("Google GeoCoder in PlaceAddressUpdateService succeed, Address: "
									+ address + ", AddressLocality: " + addressLocality);
						} else {
							FileLogger.writeLog("Google GeoCoder in PlaceAddressUpdateService failed.");
						}
					} catch (IOException e) {
						String message = e.getMessage();
						// Only this message, compared ignoring case, turns the Geocoder off for
						// the next pass; any other IO error lets it be tried again.
						if ("Service not Available".equalsIgnoreCase(message)) {
							tryPreviousGeocoderEnabled = false;
							FileLogger.writeLog("Google GeoCoder not Available in PlaceAddressUpdateService");
						}
						e.printStackTrace();
					}
				}

				try {
					// The location API is queried only when the Geocoder gave no address in this
					// pass.
					if (TextUtils.isEmpty(address)) {
						FileLogger.writeLog("Use Google Loc API in PlaceAddressUpdateService");
						JSONObject jsonObject = GeoUtils.queryLocationApi(this, location);
						if (jsonObject != null) {
							// optString returns an empty string for a missing key, so absent parts
							// become empty segments rather than null.
							String countryCode = jsonObject.optString("country_code");
							String country = jsonObject.optString("country");
							String region = jsonObject.optString("region");
							String county = jsonObject.optString("county");
							String city = jsonObject.optString("city");
							String postalCode = jsonObject.optString("postal_code");
							String street = jsonObject.optString("street");
							String streetNumber = jsonObject.optString("street_number");
							// Example: country A, region B, county C, city D, street E and number
							// 5 give address "A B C DE5" and locality "A B C D". The spaces keep
							// the address non-empty even when every part is missing.
							address = country + " " + region + " " + county + " " + city + street + streetNumber;
							addressLocality = country + " " + region + " " + county + " " + city;
							preferencesEditor.putString("address_locality", addressLocality);
							preferencesEditor.putString("address", TextUtils.isEmpty(address) ? "" : address);
							// Any non-null answer ends the loop after this pass, even while the
							// Geocoder is still enabled.
							tryPreviousGeocoder = false;
							FileLogger.writeLog("Geocode use Google Loc API in PlaceAddressUpdateService succeed, Address: "
									+ address + ", AddressLocality: " + addressLocality);
						} else {
							FileLogger.writeLog("Geocode use Google Loc API in PlaceAddressUpdateService failed");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The street text is never looked up on its own; it takes this pass's address,
				// which is what lets the loop condition end once any address is found.
				if (TextUtils.isEmpty(streetRoad)) {
					preferencesEditor.putString("street_road", TextUtils.isEmpty(address) ? "" : address);
					streetRoad = address;
				}

				// This commit also saves the location API values, which above were only put.
				preferencesEditor.commit();
				retryCount += 1;
			}

			// The broadcast is sent even when both sources failed, and it carries the location
			// that was looked up.
			if (oneShot) {
				broadcastPlaceUpdated(location);
				FileLogger.writeLog("==========================OneShot Reverse GeoCode End=================  in PlaceAddressUpdateService");
			} else {
				FileLogger.writeLog("==========================Background Reverse GeoCode End=================  in PlaceAddressUpdateService");
				broadcastLocationChanged(location);
			}
		}
	}

	/**
	 * This runs on the thread started by onHandleIntent. A one-shot request, or an empty stored
	 * address, always triggers a lookup; otherwise the fix must beat the saved one.
	 */
	static void updateLocationAddress(PlaceAddressUpdateService service, Location location,
			boolean oneShot) {
		if (location != null && ImageUtils.isValidLocation(location)) {
			String address = UserPrefs.getAddress(service);
			if (oneShot || TextUtils.isEmpty(address)) {
				FileLogger.writeLog("OneShot Reverse GeoCode");
				// Saving before the lookup makes this fix the reference for the next background
				// comparison.
				UserPrefs.saveLocation(service, location);
				service.reverseGeocodeLocation(location, oneShot);
			} else {
				FileLogger.writeLog("Background Reverse GeoCode");
				Location savedLocation = UserPrefs.getSavedLocation(service);
				// With no saved location, the fix is accepted without any checks.
				if (savedLocation != null) {
					Location newLocation = location;
					float distance = location.distanceTo(savedLocation);
					long timeDelta = location.getTime() - savedLocation.getTime();
					FileLogger.writeLog("Distance: " + distance + ", DeltaTime : " + timeDelta);
					boolean bLocation = isBetterLocation(newLocation, savedLocation);
					if (bLocation) {
						// Skip small moves and implausibly fast jumps
						float speed = timeDelta != 0 ? distance / (timeDelta / 1000) : 0;
						if (distance < 150 || speed > 30)
							location = null;
					} else {
						location = null;
					}
				}
				if (location != null) {
					FileLogger.writeLog("Location is not null, update address");
					UserPrefs.saveLocation(service, location);
					service.reverseGeocodeLocation(location, oneShot);
				} else {
					FileLogger.writeLog("Location is null");
				}
			}
		}
	}

	// Compares a new fix with the saved one by age, accuracy and provider
	private static boolean isBetterLocation(Location location, Location currentBestLocation) {
		if (location == null) {
			return false;
		}
		if (currentBestLocation == null) {
			return true;
		}
		// Fixes more than 180000 ms (three minutes) apart are decided by age alone: the newer one
		// wins and the older one loses.
		long timeDelta = location.getTime() - currentBestLocation.getTime();
		boolean isSignificantlyNewer = timeDelta > 180000L;
		boolean isSignificantlyOlder = timeDelta < -180000L;
		boolean isNewer = timeDelta > 0L;
		if (isSignificantlyNewer) {
			return true;
		} else if (isSignificantlyOlder) {
			return false;
		}
		// Accuracy is in meters, where a larger value is worse, and the difference is truncated to
		// int. Example: new 20 against saved 50 gives -30, so the result is true; a newer fix at
		// 300 against 50 gives 250, past 200, so the result is false even from the same provider.
		int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;
		String provider = location.getProvider();
		String bestProvider = currentBestLocation.getProvider();
		// Two null providers count as the same provider.
		boolean isFromSameProvider = provider == null ? bestProvider == null : provider.equals(bestProvider);
		if (isMoreAccurate) {
			return true;
		} else if (isNewer && !isLessAccurate) {
			return true;
		} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
			return true;
		}
		return false;
	}

	/**
	 * This broadcast is sent only while app_active is set, unlike broadcastPlaceUpdated.
	 */
	private void broadcastLocationChanged(Location location) {
		boolean isActive = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("app_active",
				false);
		if (isActive) {
			Intent intent = new Intent("com.dordador.imagetalk.LocationChanged");
			intent.putExtra("extrac_key_location", location);
			sendBroadcast(intent);
		}
	}

	private void broadcastPlaceUpdated(Location location) {
		Intent intent = new Intent("com.dordador.imagetalk.PlaceUpdated");
		intent.putExtra("extrac_key_location", location);
		sendBroadcast(intent);
	}

	/**
	 * This runs on the main thread via the handler. When isQueueEmpty holds, it starts the search
	 * itself; otherwise the request waits in the queue until onGetAddrResult executes it.
	 */
	private final class ReverseGeocodeTask implements Runnable {
		private Location location;
		/**
		 * reverseGeocodeLocation sets this after construction and before posting the task.
		 */
		private boolean oneShot;

		public ReverseGeocodeTask(Location location) { this.location = location; }

		@Override
		public final void run() {
			pendingLocations.add(location);
			pendingOneShots.add(oneShot);
			GeoPoint geoPoint = GeoUtils.toGeoPoint(location);
			ImageTalkApplication app = (ImageTalkApplication) getApplication();
			if (ImageTalkApplication.isQueueEmpty()) {
				ImageTalkApplication.enqueue(new ImageTalkApplication.ReverseGeocodeRequest(
						app.mapManager, searchListener, mapSearch, geoPoint));
				// init binds the search to the shared manager and listener before each search
				// started here.
				mapSearch.init(app.mapManager, searchListener);
				mapSearch.reverseGeocode(geoPoint);
				FileLogger.writeLog("ReverseGeocode use Baidu Map API in PlaceAddressUpdateService");
			} else {
				ImageTalkApplication.enqueue(new ImageTalkApplication.ReverseGeocodeRequest(
						app.mapManager, searchListener, mapSearch, geoPoint));
				FileLogger.writeLog("Put Baidu Map API ReverseGeoCodeRequest to queue in PlaceAddressUpdateService");
			}
		}
	};
}
