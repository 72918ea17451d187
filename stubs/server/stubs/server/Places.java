// Stand-in for the ImageTalk backend API, for local runs and tests; places and POIs, searches by distance, statuses, check-ins, feeds.
package stubs.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import stubs.server.ApiServer.ApiError;
import stubs.server.Store.Checkin;
import stubs.server.Store.Event;
import stubs.server.Store.Obj;
import stubs.server.Store.Photo;
import stubs.server.Store.Place;
import stubs.server.Store.Status;
import stubs.server.Store.User;

final class Places {
    private Places() {
    }

    static void register(ApiServer s) {
        // ---- statuses and check-ins ----
        s.route("POST", "{uid}/statuses", r -> {
            User u = r.self("uid");
            Status st = new Status();
            st.content = r.arg("content");
            if (st.content == null) {
                throw new ApiError(400, "invalid_request");
            }
            r.store.add(st, u.id);
            st.client = r.clientInfo();
            mention(r, st.mentions, st.id);
            r.store.event(u.id, "status", st.id);
            return new JSONObject().put("id", String.valueOf(st.id)).put("created_at", st.created);
        });
        s.route("GET", "{uid}/statuses", r -> {
            User u = r.user("uid");
            List<JSONObject> list = new ArrayList<>();
            for (Status st : r.store.newest(r.store.all(Status.class))) {
                if (st.owner == u.id) {
                    list.add(Views.status(r, st));
                }
            }
            return r.page(list, 10);
        });
        s.route("POST", "checkins", r -> {
            User u = r.me();
            Place place = r.find(Place.class, r.arg("place_id"));
            Checkin c = r.store.add(new Checkin(), u.id);
            c.place = place.id;
            c.content = r.arg("content");
            c.lat = r.num("lat");
            c.lng = r.num("long");
            c.accuracy = r.arg("loc_accuracy");
            c.client = r.clientInfo();
            place.updated = c.created;
            mention(r, c.mentions, c.id);
            r.store.event(u.id, "check_in", c.id);
            return new JSONObject().put("id", String.valueOf(c.id));
        });
        s.route("GET", "checkins/{id}", r -> Views.checkin(r, r.find(Checkin.class, r.var("id"))));
        s.route("POST", "checkins/{id}/comments", r -> Media.comment(r, r.find(Checkin.class, r.var("id"))));
        s.route("GET", "users/{uid}/events/{eventId}", r -> {
            User u = r.user("uid");
            Event e = r.find(Event.class, r.var("eventId"));
            if (e.owner != u.id || !("sleep".equals(e.type) || "wake".equals(e.type))) {
                throw new ApiError(404, "not_found");
            }
            return Store.put(new JSONObject().put("id", String.valueOf(e.id)).put("type", e.type)
                    .put("author", Views.brief(r, u.id)).put("created_at", e.created), "extra", e.extra);
        });

        // ---- places and POIs ----
        s.route("POST", "places", r -> {
            Place p = newPlace(r, r.arg("name"), r.arg("address"));
            Double lng = r.num("long");
            Double lat = r.num("lat");
            if (lng == null || lat == null) {
                double[] ll = point(jsonArg(r, "point_formats"));
                if (ll == null) {
                    throw new ApiError(400, "invalid_request");
                }
                lng = ll[0];
                lat = ll[1];
            }
            p.lng = lng;
            p.lat = lat;
            p.custom = true;
            return new JSONObject().put("id", String.valueOf(p.id)).put("place", Views.place(r, p, null, null));
        });
        s.route("POST", "pois", r -> {
            JSONObject pois = jsonArg(r, "pois");
            String poiId = r.arg("poi_id");
            JSONObject poi = null;
            for (Iterator<String> it = pois.keys(); it.hasNext(); ) {
                String key = it.next();
                JSONObject o = pois.optJSONObject(key);
                if (o != null && (poi == null || key.equals(poiId) || o.optString("poi_id").equals(poiId))) {
                    poi = o;
                }
            }
            if (poi == null) {
                throw new ApiError(400, "invalid_request");
            }
            String id = poi.optString("poi_id", poiId);
            for (Place p : r.store.all(Place.class)) {
                if (id != null && id.equals(p.poiId)) {
                    return new JSONObject().put("place_id", String.valueOf(p.id));
                }
            }
            double[] ll = point(poi.optJSONObject("point_formats"));
            if (ll == null) {
                throw new ApiError(400, "invalid_request");
            }
            Place p = newPlace(r, poi.optString("name", null), poi.optString("address", poi.optString("alt_address", null)));
            p.poiId = id;
            p.lng = ll[0];
            p.lat = ll[1];
            p.tel = poi.optString("tel", null);
            p.city = poi.optString("city_name", null);
            p.postcode = poi.optString("postcode", null);
            return new JSONObject().put("place_id", String.valueOf(p.id));
        });
        s.route("GET", "search/around", r -> {
            double lng = need(r, "long");
            double lat = need(r, "lat");
            List<JSONObject> list = new ArrayList<>();
            for (Place p : byDistance(r.store, lng, lat)) {
                List<Photo> photos = Views.placePhotos(r, p.id);
                if (!photos.isEmpty()) {
                    JSONObject g = Views.placeRef(r.store, p.id)
                            .put("distance", Math.round(Views.distance(lng, lat, p.lng, p.lat)))
                            .put("updated_at", p.updated).put("coordinates", Views.coords(p.lng, p.lat, null));
                    List<JSONObject> items = new ArrayList<>();
                    for (Photo ph : photos) {
                        items.add(Views.photo(r, ph, false));
                    }
                    list.add(g.put("photos", Req.coll(items)));
                }
            }
            return r.page(list, 20);
        });
        s.route("GET", "search/place", r -> {
            double lng = need(r, "long");
            double lat = need(r, "lat");
            String name = r.arg("name", "").toLowerCase();
            List<JSONObject> list = new ArrayList<>();
            for (Place p : byDistance(r.store, lng, lat)) {
                if (p.name != null && p.name.toLowerCase().contains(name)) {
                    list.add(Views.place(r, p, lng, lat));
                }
            }
            return r.page(list, 50);
        });
        s.route("GET", "search/place_name", r -> {
            String name = r.arg("name");
            if (name == null) {
                throw new ApiError(400, "invalid_request");
            }
            List<JSONObject> list = new ArrayList<>();
            for (Place p : r.store.newest(r.store.all(Place.class))) {
                if (p.name != null && p.name.toLowerCase().contains(name.toLowerCase())) {
                    list.add(Views.place(r, p, r.num("long"), r.num("lat")));
                }
            }
            return r.page(list, 20);
        });
        s.route("GET", "{uid}/following/places", r -> {
            User u = r.user("uid");
            List<JSONObject> list = new ArrayList<>();
            for (long id : u.followingPlaces) {
                Obj p = r.store.get(id);
                if (p instanceof Place) {
                    list.add(0, Views.place(r, (Place) p, r.num("long"), r.num("lat")));
                }
            }
            return r.page(list, 20);
        });
        s.route("POST", "{uid}/following_objects", r -> {
            User u = r.self("uid");
            int added = 0;
            for (long id : r.ids("ids")) {
                Obj p = r.store.get(id);
                if (p instanceof Place && u.followingPlaces.add(id)) {
                    ((Place) p).followers.add(u.id);
                    r.store.event(u.id, "follow_place", id);
                    added++;
                }
            }
            return Req.status("ok").put("count", added);
        });
        s.route("GET", "random_places", r -> {
            List<JSONObject> list = new ArrayList<>();
            for (Place p : r.store.all(Place.class)) {
                List<Photo> photos = Views.placePhotos(r, p.id);
                if (!photos.isEmpty()) {
                    JSONObject images = Views.images(r, photos.get(0).id);
                    JSONObject pic = new JSONObject().put("small", images.getJSONObject("small").getString("picture"))
                            .put("origin", images.getJSONObject("origin").getString("picture"))
                            .put("photo_count", photos.size());
                    list.add(Views.placeRef(r.store, p.id).put("picture", pic));
                }
            }
            Collections.shuffle(list);
            return r.page(list, 20);
        });
        s.route("GET", "places/{placeId}/photos", r -> {
            Place p = r.find(Place.class, r.var("placeId"));
            List<JSONObject> list = new ArrayList<>();
            for (Photo ph : Views.placePhotos(r, p.id)) {
                list.add(Views.photo(r, ph, true));
            }
            return r.page(list, 6).put("place", Views.place(r, p, r.num("long"), r.num("lat")));
        });
        s.route("POST", "places/{placeId}/comments", r -> Media.comment(r, r.find(Place.class, r.var("placeId"))));

        // ---- feeds ----
        s.route("GET", "{uid}/feeds", r -> feed(r, feedEvents(r.store, r.self("uid"), true)));
        s.route("GET", "{uid}/own_feeds", r -> {
            User u = r.user("uid");
            boolean hidden = "friends".equals(u.prefs.optString("feed_privacy"))
                    || "friends".equals(u.prefs.optString("profile_privacy", "friends"));
            if (hidden && u.id != r.me && !r.store.friends(u.id, r.me)) {
                return new JSONObject().put("feed_privacy", "friends");
            }
            return feed(r, feedEvents(r.store, u, false));
        });
    }

    /** Creates the places that the app's shipped hot-place list names, under its ids and names. */
    static void hotPlaces(Store s) {
        try {
            JSONArray groups = new JSONArray(Files.readString(Path.of("src/main/assets/hot_place.txt")));
            for (int i = 0; i < groups.length(); i++) {
                JSONArray data = groups.getJSONObject(i).getJSONArray("data");
                for (int j = 0; j < data.length(); j++) {
                    Place p = s.add(new Place(), 0);
                    s.objects.remove(p.id);
                    p.id = Long.parseLong(data.getJSONObject(j).getString("place_id"));
                    p.name = data.getJSONObject(j).getString("name");
                    s.objects.put(p.id, p);
                }
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("src/main/assets/hot_place.txt: " + e);
        }
    }

    /** Events by u (and by u's friends when withFriends), newest first. */
    static List<Event> feedEvents(Store s, User u, boolean withFriends) {
        List<Event> out = new ArrayList<>();
        for (Event e : s.newest(s.all(Event.class))) {
            if (e.owner == u.id || (withFriends && u.friends.containsKey(e.owner))) {
                out.add(e);
            }
        }
        return out;
    }

    static JSONObject feed(Req r, List<Event> events) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (Event e : events) {
            JSONObject item = Views.feedItem(r, e);
            if (item != null) {
                list.add(item);
            }
        }
        return r.page(list, 20);
    }

    static void mention(Req r, List<Long> into, long target) {
        for (long id : r.ids("mention_ids")) {
            if (r.store.user(id) != null && !into.contains(id)) {
                into.add(id);
                r.store.notify(id, r.me, "mention", target, false, null);
            }
        }
    }

    static Place newPlace(Req r, String name, String address) {
        if (name == null) {
            throw new ApiError(400, "invalid_request");
        }
        Place p = r.store.add(new Place(), r.me().id);
        p.name = name;
        p.address = address;
        p.accuracy = r.arg("loc_accuracy");
        p.description = r.arg("description");
        return p;
    }

    static JSONObject jsonArg(Req r, String name) {
        try {
            return new JSONObject(r.arg(name, "{}"));
        } catch (JSONException e) {
            throw new ApiError(400, "invalid_request");
        }
    }

    /** {lng, lat} from point_formats {raw:{latitude,longitude}, baidu:{...}}; raw preferred. */
    static double[] point(JSONObject formats) {
        if (formats == null) {
            return null;
        }
        for (String k : new String[] {"raw", "baidu"}) {
            JSONObject p = formats.optJSONObject(k);
            if (p != null && p.has("latitude") && p.has("longitude")) {
                return new double[] {p.optDouble("longitude"), p.optDouble("latitude")};
            }
        }
        return null;
    }

    static double need(Req r, String name) {
        Double d = r.num(name);
        if (d == null) {
            throw new ApiError(400, "invalid_request");
        }
        return d;
    }

    static List<Place> byDistance(Store s, double lng, double lat) {
        List<Place> list = s.all(Place.class);
        list.sort(Comparator.comparingDouble(p -> Views.distance(lng, lat, p.lng, p.lat)));
        return list;
    }
}
