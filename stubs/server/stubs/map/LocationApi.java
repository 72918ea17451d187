// Stand-in for the location API the app's code names (POST http://www.google.com/loc/json), for local runs and tests: it locates by cell towers and Wi-Fi access points, and gives addresses, from the places its operator gives it.
package stubs.map;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Knows only the places handed to addPlace. A request whose cell_towers or wifi_towers (one list
 * may stand under both keys, holding cells and access points) name a tower or access point heard
 * at a place is answered with that place's location{latitude, longitude, accuracy}; a request that
 * gives a location, with the place whose accuracy circle holds that point. The address goes with
 * it only when request_address is true. Any other request gets a reply without a location. The
 * port-80 stand-in, stubs.sns.SnsServer, hands it the requests for www.google.com.
 */
public final class LocationApi {

    public static final String HOST = "www.google.com";
    private static final String[] CELL_KEYS = {"cell_id", "location_area_code", "mobile_country_code", "mobile_network_code"};
    private final List<JSONObject> places = new CopyOnWriteArrayList<>();

    /** Whether a request's Host header names the location API's host. */
    public static boolean serves(String host) {
        return host != null && HOST.equals(host.toLowerCase().replaceFirst(":80$", ""));
    }

    /**
     * The operator gives a place: {latitude, longitude, accuracy (metres), address{country_code,
     * country, region, county, city, postal_code, street, street_number}, cell_towers[{cell_id,
     * location_area_code, mobile_country_code, mobile_network_code}], wifi_towers[{mac_address}]};
     * the country and network codes may be left out.
     */
    public void addPlace(JSONObject place) {
        places.add(place);
    }

    public void serve(HttpExchange ex) throws IOException {
        JSONObject reply = new JSONObject();
        try {
            JSONObject request = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject place = find(request);
            if (place != null) {
                JSONObject location = new JSONObject().put("latitude", place.getDouble("latitude"))
                        .put("longitude", place.getDouble("longitude")).put("accuracy", place.getDouble("accuracy"));
                if (request.optBoolean("request_address")) {
                    location.put("address", place.optJSONObject("address"));
                }
                reply.put("location", location);
            }
        } catch (JSONException e) {
            // a body it can't read locates nothing
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject find(JSONObject request) throws JSONException {
        JSONObject point = request.optJSONObject("location");
        for (JSONObject place : places) {
            if (point != null ? metres(point, place) <= place.getDouble("accuracy") : hears(place, request)) {
                return place;
            }
        }
        return null;
    }

    private static boolean hears(JSONObject place, JSONObject request) {
        for (JSONObject heard : entries(request)) {
            for (JSONObject known : entries(place)) {
                if (same(known, heard)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static List<JSONObject> entries(JSONObject json) {
        List<JSONObject> list = new ArrayList<>();
        for (String key : new String[] {"cell_towers", "wifi_towers"}) {
            JSONArray array = json.optJSONArray(key);
            for (int i = 0; array != null && i < array.length(); i++) {
                if (array.optJSONObject(i) != null) {
                    list.add(array.optJSONObject(i));
                }
            }
        }
        return list;
    }

    /** An access point by its MAC address; a cell by its id and area, and by the codes both sides give. */
    private static boolean same(JSONObject known, JSONObject heard) {
        if (known.has("mac_address")) {
            return known.optString("mac_address").equalsIgnoreCase(heard.optString("mac_address"));
        }
        for (int i = 0; i < CELL_KEYS.length; i++) {
            String key = CELL_KEYS[i];
            if ((i < 2 || known.has(key) && heard.has(key)) && (!heard.has(key) || known.optLong(key) != heard.optLong(key))) {
                return false;
            }
        }
        return true;
    }

    /** Great-circle distance in metres between two {latitude, longitude} objects. */
    private static double metres(JSONObject a, JSONObject b) {
        double lat1 = Math.toRadians(a.optDouble("latitude"));
        double lat2 = Math.toRadians(b.optDouble("latitude"));
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(b.optDouble("longitude") - a.optDouble("longitude"));
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }
}
