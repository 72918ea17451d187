/*
 * Builds a JSON location request from the phone's SIM operator codes, its serving cell, any
 * neighbouring cells and the connected Wi-Fi access point, then posts it with
 * NetUtils.postJsonBody. It turns the reply's latitude, longitude and accuracy into an android
 * Location. locate is one static pass with no shared state. Failures are logged through
 * FileLogger, and locate returns null when the post fails or the reply has no location.
 */
package com.dordador.util;

import android.content.Context;
import android.location.Location;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CellIdLocator {
	public static final Location locate(Context context) {
		try {
			FileLogger.writeLog("Use Google Loc to get location with cell id");
			JSONObject json = new JSONObject();
			json.put("version", "1.1.0");
			json.put("host", "maps.google.com");
			json.put("address_language", Locale.getDefault().toString());
			json.put("request_address", true);

			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);

			// radio_type is set only for GSM and CDMA phones; any other phone type sends no
			// radio_type.
			switch (tm.getPhoneType()) {
			case TelephonyManager.PHONE_TYPE_GSM:
				json.put("radio_type", "gsm");
				break;
			case TelephonyManager.PHONE_TYPE_CDMA:
				json.put("radio_type", "cdma");
				break;
			}

			String operator = tm.getSimOperator();
			JSONArray jArry = new JSONArray();
			int mcc = -1;
			int mnc = -1;

			try {
				// The operator string is split into a 3-digit country code and the rest as network
				// code, e.g. "31026" gives mcc 310 and mnc 26. Shorter strings leave both at -1,
				// and a parse failure resets mcc, so the home codes below are skipped.
				if (!TextUtils.isEmpty(operator) && operator.length() >= 5) {
					mcc = Integer.valueOf(operator.substring(0, 3));
					mnc = Integer.valueOf(operator.substring(3));
				}
			} catch (Exception e) {
				mcc = -1;
			}

			String carrier = "";
			// The SIM operator name wins; the network operator name is only the fallback when it
			// is empty.
			if (!TextUtils.isEmpty(tm.getSimOperatorName()))
				carrier = tm.getSimOperatorName();
			else
				carrier = tm.getNetworkOperatorName();

			if (!TextUtils.isEmpty(carrier)) {
				json.put("carrier", carrier);
			}

			if (mcc != -1 && mnc != -1) {
				json.put("home_mobile_country_code", mcc);
				json.put("home_mobile_network_code", mnc);
			}

			int cid = -1;
			int lac = -1;

			CellLocation cellLoc = tm.getCellLocation();
			// instanceof is false for null, so a missing cell location takes the last branch and
			// clears both operator codes.
			if (cellLoc instanceof GsmCellLocation) {
				GsmCellLocation gsmLoc = (GsmCellLocation) cellLoc;
				if (gsmLoc != null) {
					cid = gsmLoc.getCid();
					lac = gsmLoc.getLac();
				}

			} else if (cellLoc instanceof CdmaCellLocation) {
				CdmaCellLocation cdmaLoc = (CdmaCellLocation) cellLoc;
				if (cdmaLoc != null) {
					// For CDMA, the base station id and network id fill cell_id and
					// location_area_code, and the system id overwrites the SIM-derived mnc, so
					// mobile_network_code below carries it.
					cid = cdmaLoc.getBaseStationId();
					lac = cdmaLoc.getNetworkId();
					mnc = cdmaLoc.getSystemId();
				} else {
					mnc = -1;
				}
			} else {
				// Unknown cell type: drop the operator codes as well
				mnc = -1;
				mcc = -1;
			}

			JSONObject cellInfo = new JSONObject();

			// -1 means the value was not read; each field is added only when known, and the
			// serving-cell entry is kept only if at least one field was set.
			if (cid != -1) {
				cellInfo.put("cell_id", cid);
			}

			if (lac != -1) {
				cellInfo.put("location_area_code", lac);
			}

			if (mcc != -1 && mnc != -1) {
				cellInfo.put("mobile_country_code", mcc);
				cellInfo.put("mobile_network_code", mnc);
			}

			if (cellInfo.length() > 0)
				jArry.put(cellInfo);

			// Neighbour entries are sent as reported, without the -1 checks used for the serving
			// cell, and each also carries its signal strength.
			List<NeighboringCellInfo> neighList = tm.getNeighboringCellInfo();
			if (neighList != null) {
				int size = neighList.size();
				for (int i = 0; i < size; i++) {
					JSONObject ncellInfo = new JSONObject();

					NeighboringCellInfo ncell = neighList.get(i);
					int ncid = ncell.getCid();
					int nlac = ncell.getLac();
					int rssi = ncell.getRssi();

					ncellInfo.put("cell_id", ncid);
					ncellInfo.put("location_area_code", nlac);
					ncellInfo.put("signal_strength", rssi);

					jArry.put(ncellInfo);
				}
			}

			// cell_towers holds the serving cell and any neighbours; it is left out when neither
			// is known.
			if (jArry.length() > 0)
				json.put("cell_towers", jArry);

			WifiManager wifiMan = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			// Only the currently connected access point is sent, and only while Wi-Fi is enabled.
			if (wifiMan.isWifiEnabled()) {
				WifiInfo wifiInfo = wifiMan.getConnectionInfo();
				String mac = wifiInfo.getMacAddress();
				int rssi = wifiInfo.getRssi();

				JSONObject wifiObj = new JSONObject();
				wifiObj.put("mac_address", mac);
				wifiObj.put("signal_strength", rssi);
				// The Wi-Fi entry goes into its own array under wifi_towers, apart from the
				// cell towers.
				JSONArray wifiArry = new JSONArray();
				wifiArry.put(wifiObj);

				json.put("wifi_towers", wifiArry);
			}

			try {

				JSONObject jObj = NetUtils.postJsonBody(
						context,
						"http://www.google.com/loc/json",
						null, json.toString(), false);
				// A null reply, or one without a location object, falls through to the final
				// return null.
				if (jObj != null) {
					FileLogger.writeLog(jObj.toString());

					JSONObject jLoc = jObj.optJSONObject("location");

					if (jLoc != null) {
						if (jLoc.has("address")) {
							JSONObject jAddr = jLoc.optJSONObject("address");

							if (jAddr != null) {
								String countryCode = jAddr
										.optString("country_code");
								String country = jAddr.optString("country");
								String region = jAddr.optString("region");
								String county = jAddr.optString("county");
								String city = jAddr.optString("city");
								String post = jAddr.optString("postal_code");
								String road = jAddr.optString("street");
								String roadNo = jAddr
										.optString("street_number");

								String rawStr = country + " " + region + " "
										+ county + city + road + roadNo + post;
							}
						}

						// optDouble yields NaN for a missing key, so absent coordinates reach the
						// Location as NaN. The accuracy is narrowed to float.
						double lat = jLoc.optDouble("latitude");
						double lng = jLoc.optDouble("longitude");
						double accuracy = jLoc.optDouble("accuracy");
						double altitudeAccuracy = jLoc
								.optDouble("altitude_accuracy");

						Location loc = new Location(
								"constructed_location_provider");
						loc.setAccuracy((float) accuracy);
						loc.setLatitude(lat);
						loc.setLongitude(lng);
						// The fix time is when the reply is parsed, not a time given by the
						// server.
						loc.setTime(System.currentTimeMillis());

						return loc;
					}

				}
			} catch (NetUtils.NetworkException e) {
				e.printStackTrace();
				FileLogger.writeLog("Get Cell ID Info Err: " + e.getMessage());
			}

		} catch (Exception e) {
			e.printStackTrace();
			FileLogger.writeLog("Get Cell ID Info Err: " + e.getMessage());
		}

		return null;
	}
}
