// Stand-in for the ImageTalk backend API, for local runs and tests; JSON shapes of stored objects as the client parses them (api.md §1.5, §1.6).
package stubs.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import stubs.server.Store.Album;
import stubs.server.Store.Audio;
import stubs.server.Store.Checkin;
import stubs.server.Store.Comment;
import stubs.server.Store.Event;
import stubs.server.Store.GbMessage;
import stubs.server.Store.Message;
import stubs.server.Store.Note;
import stubs.server.Store.Obj;
import stubs.server.Store.Photo;
import stubs.server.Store.Place;
import stubs.server.Store.Splash;
import stubs.server.Store.Status;
import stubs.server.Store.Conversation;
import stubs.server.Store.User;

final class Views {
    private Views() {
    }

    // ---- users ----

    static String portrait(Req r, User u) {
        return u.picture != null && r.store.images.containsKey(u.picture) ? r.base + "/photos/" + u.picture : null;
    }

    /** UserBrief {id, name, portrait_url?}. */
    static JSONObject brief(Req r, long uid) throws JSONException {
        User u = r.store.user(uid);
        JSONObject o = new JSONObject().put("id", String.valueOf(uid));
        if (u != null) {
            Store.put(o, "name", u.name != null ? u.name : "");
            Store.put(o, "portrait_url", portrait(r, u));
        }
        return o;
    }

    static List<JSONObject> briefs(Req r, Iterable<Long> ids) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (long id : ids) {
            out.add(brief(r, id));
        }
        return out;
    }

    /** Friend: UserBrief + friendship_created_at, last_activity (and the UserDetail fields). */
    static JSONObject friend(Req r, User of, long uid) throws JSONException {
        JSONObject o = brief(r, uid);
        User u = r.store.user(uid);
        Store.put(o, "friendship_created_at", of.friends.get(uid));
        if (u != null) {
            o.put("last_activity", u.lastActivity);
            Store.put(o, "gender", u.gender);
            Store.put(o, "city", u.city);
        }
        return o;
    }

    static JSONObject visitors(Req r, User u) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (Map.Entry<Long, long[]> e : u.visitors.entrySet()) {
            JSONObject v = brief(r, e.getKey());
            v.put("view_count", e.getValue()[0]).put("created_at", e.getValue()[1]);
            list.add(0, v);
        }
        return Req.coll(list);
    }

    /** UserProfile2, the answer of GET {uid}. */
    static JSONObject profile(Req r, User u) throws JSONException {
        Store s = r.store;
        JSONObject o = brief(r, u.id);
        for (String[] kv : new String[][] {{"gender", u.gender}, {"mobile", u.mobile}, {"city", u.city},
                {"company", u.company}, {"birthday", u.birthday}, {"intro", u.intro}, {"school", u.school}}) {
            Store.put(o, kv[0], kv[1]);
        }
        if (r.me != null && r.me == u.id) {
            Store.put(o, "email", u.email);
        }
        o.put("picture", portrait(r, u) != null ? portrait(r, u) : r.base + "/" + u.id + "/picture");
        if (u.splash != null && s.images.containsKey(u.splash)) {
            o.put("splash", r.base + "/photos/" + u.splash);
        }
        int likes = 0;
        int photos = 0;
        for (Photo p : s.all(Photo.class)) {
            if (p.owner == u.id) {
                likes += p.likers.size();
                photos++;
            }
        }
        o.put("is_following", r.me != null && s.friends(r.me, u.id));
        o.put("like_count", likes);
        o.put("following_place_count", u.followingPlaces.size());
        o.put("following_profile_count", u.friends.size());
        o.put("follower_count", u.friends.size());
        o.put("photo_count", photos);
        o.put("request_count", u.requests.size());
        o.put("relationship", r.me == null ? 0 : s.relationship(r.me, u.id));
        o.put("visitors", visitors(r, u));
        Status st = currentStatus(s, u.id);
        if (st != null) {
            o.put("current_status", new JSONObject().put("id", String.valueOf(st.id)).put("content", st.content));
        }
        o.put("profile_privacy", u.prefs.optString("profile_privacy", "friends"));
        o.put("created_at", u.created);
        return o;
    }

    static Status currentStatus(Store s, long uid) {
        for (Status st : s.newest(s.all(Status.class))) {
            if (st.owner == uid) {
                return st;
            }
        }
        return null;
    }

    /** UserProfile / ProfileStats (share payloads). */
    static JSONObject profileStats(Req r, User u) throws JSONException {
        JSONObject o = profile(r, u);
        Status st = currentStatus(r.store, u.id);
        o.put("current_status", st != null ? st.content : "");
        return o;
    }

    // ---- photos ----

    static JSONObject pic(Req r, String displayId, int size) throws JSONException {
        return new JSONObject().put("id", displayId).put("picture", r.base + "/photos/" + displayId + "?size=" + size);
    }

    /** images {normal, origin, small}; display ids are "<id>_n" and "<id>_s", sizes from X-PHOTO-SIZE. */
    static JSONObject images(Req r, long id) throws JSONException {
        int normal = r.photoSize("normal", 640);
        return new JSONObject().put("normal", pic(r, id + "_n", normal))
                .put("origin", new JSONObject().put("id", String.valueOf(id)).put("picture", r.base + "/photos/" + id))
                .put("small", pic(r, id + "_s", r.photoSize("small", 120)));
    }

    static JSONObject audio(Req r, Long audioId) throws JSONException {
        Obj o = r.store.get(audioId);
        if (!(o instanceof Audio)) {
            return null;
        }
        Audio a = (Audio) o;
        return new JSONObject().put("id", String.valueOf(a.id)).put("url", r.base + "/audioes/" + a.id)
                .put("spx", r.base + "/audioes/" + a.id).put("record_length", a.length).put("created_at", a.created);
    }

    static JSONObject coords(Double lng, Double lat, Double alt) throws JSONException {
        if (lng == null || lat == null) {
            return null;
        }
        JSONObject c = new JSONObject().put("long", lng).put("lat", lat);
        return Store.put(c, "alt", alt);
    }

    /** Photo3, the album/grid item; Photo2 adds comments, likers and visitors. */
    static JSONObject photo(Req r, Photo p, boolean detail) throws JSONException {
        Store s = r.store;
        JSONObject o = new JSONObject().put("id", String.valueOf(p.id));
        Store.put(o, "name", p.name);
        o.put("created_at", p.created).put("updated_at", p.updated);
        if (p.published > 0) {
            o.put("published_at", p.published);
        }
        o.put("picture", r.base + "/photos/" + p.id);
        o.put("author", brief(r, p.owner));
        Store.put(o, "place", placeRef(s, p.place));
        Store.put(o, "coordinates", coords(p.lng, p.lat, p.alt));
        o.put("images", images(r, p.id));
        Store.put(o, "client_info", p.client);
        Store.put(o, "audio", audio(r, p.audio));
        o.put("liked", r.me != null && p.likers.contains(r.me));
        o.put("like_count", p.likers.size());
        List<Comment> cs = s.comments(p.id);
        o.put("comment_count", cs.size());
        Obj album = s.get(p.album);
        if (album instanceof Album) {
            o.put("album", album(r, (Album) album));
        }
        if (detail) {
            o.put("comments", comments(r, p.id));
            o.put("likers", Req.coll(briefs(r, p.likers)));
            o.put("visitors", Req.coll(new ArrayList<>()));
        }
        return o;
    }

    static JSONObject album(Req r, Album a) throws JSONException {
        Store s = r.store;
        List<Photo> photos = albumPhotos(s, a.id);
        JSONObject o = new JSONObject().put("id", String.valueOf(a.id)).put("owner", brief(r, a.owner))
                .put("name", a.name).put("photo_count", photos.size()).put("created_at", a.created)
                .put("updated_at", a.updated).put("type", a.type).put("privacy", a.privacy);
        Store.put(o, "description", a.description);
        Long cover = a.cover != null && s.get(a.cover) instanceof Photo ? a.cover
                : photos.isEmpty() ? null : photos.get(0).id;
        if (cover != null) {
            o.put("cover_photo_id", String.valueOf(cover)).put("picture", r.base + "/photos/" + cover);
        }
        return o;
    }

    static List<Photo> albumPhotos(Store s, long albumId) {
        List<Photo> out = new ArrayList<>();
        for (Photo p : s.newest(s.all(Photo.class))) {
            if (p.album == albumId) {
                out.add(p);
            }
        }
        return out;
    }

    // ---- comments ----

    static JSONObject comment(Req r, Comment c) throws JSONException {
        JSONObject o = new JSONObject().put("id", String.valueOf(c.id)).put("author", brief(r, c.owner))
                .put("content", c.content).put("created_at", c.created);
        o.put("reply_to", c.replyTo != null ? (Object) String.valueOf(c.replyTo) : JSONObject.NULL);
        int replies = 0;
        for (Comment x : r.store.comments(c.target)) {
            if (x.replyTo != null && x.replyTo == c.id) {
                replies++;
            }
        }
        return o.put("reply_count", replies);
    }

    static JSONObject comments(Req r, long target) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (Comment c : r.store.comments(target)) {
            list.add(comment(r, c));
        }
        return Req.coll(list);
    }

    // ---- places, statuses, check-ins ----

    static JSONObject placeRef(Store s, Long id) throws JSONException {
        Obj o = s.get(id);
        if (!(o instanceof Place)) {
            return null;
        }
        Place p = (Place) o;
        JSONObject j = new JSONObject().put("id", String.valueOf(p.id)).put("name", p.name);
        return Store.put(j, "address", p.address);
    }

    static List<Photo> placePhotos(Req r, long placeId) {
        List<Photo> out = new ArrayList<>();
        for (Photo p : r.store.newest(r.store.all(Photo.class))) {
            if (p.place != null && p.place == placeId && r.store.canSee(r.me, p)) {
                out.add(p);
            }
        }
        return out;
    }

    /** Place2 (Place/Place3 keys included); distance in metres from lng/lat when given. */
    static JSONObject place(Req r, Place p, Double lng, Double lat) throws JSONException {
        JSONObject o = placeRef(r.store, p.id);
        Store.put(o, "description", p.description);
        o.put("created_at", p.created).put("updated_at", p.updated);
        o.put("author", brief(r, p.owner));
        o.put("coordinates", coords(p.lng, p.lat, p.alt));
        if (lng != null && lat != null) {
            o.put("distance", Math.round(distance(lng, lat, p.lng, p.lat)));
        }
        List<Photo> photos = placePhotos(r, p.id);
        o.put("photo_count", photos.size());
        if (!photos.isEmpty()) {
            o.put("picture", r.base + "/photos/" + photos.get(0).id);
        }
        o.put("is_following", r.me != null && p.followers.contains(r.me));
        o.put("is_custom", p.custom);
        Store.put(o, "loc_accuracy", p.accuracy);
        o.put("follower_count", p.followers.size());
        o.put("followers", Req.coll(briefs(r, p.followers)));
        List<Long> people = new ArrayList<>();
        for (Photo ph : photos) {
            if (!people.contains(ph.owner)) {
                people.add(ph.owner);
            }
        }
        o.put("participants", Req.coll(briefs(r, people)));
        o.put("visitors", Req.coll(briefs(r, people)));
        return o;
    }

    /** Great-circle distance in metres. */
    static double distance(double lng1, double lat1, double lng2, double lat2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Post3 (status), also read as Status (id, content/text, created_at, comment count). */
    static JSONObject status(Req r, Status st) throws JSONException {
        JSONObject o = new JSONObject().put("id", String.valueOf(st.id)).put("content", st.content)
                .put("text", st.content).put("created_at", st.created).put("updated_at", st.updated)
                .put("author", brief(r, st.owner));
        Store.put(o, "client_info", st.client);
        JSONObject cs = comments(r, st.id);
        o.put("comments", cs).put("comment_count", cs.getInt("count"));
        o.put("mentions", new JSONArray(briefs(r, st.mentions)));
        return o;
    }

    /** Post4 (check-in). */
    static JSONObject checkin(Req r, Checkin c) throws JSONException {
        JSONObject o = new JSONObject().put("id", String.valueOf(c.id)).put("created_at", c.created)
                .put("updated_at", c.updated).put("author", brief(r, c.owner));
        Store.put(o, "content", c.content);
        Store.put(o, "place", placeRef(r.store, c.place));
        Store.put(o, "client_info", c.client);
        o.put("comments", comments(r, c.id));
        o.put("mentions", new JSONArray(briefs(r, c.mentions)));
        Store.put(o, "coordinates", coords(c.lng, c.lat, null));
        Obj p = r.store.get(c.place);
        if (p instanceof Place && ((Place) p).city != null) {
            String city = ((Place) p).city;
            o.put("extra", new JSONObject().put("location", new JSONObject().put("city_name", city)
                    .put("short_city_name", city)));
        }
        return o;
    }

    /** Feed (profile cover, GET {id} of a splash). */
    static JSONObject splash(Req r, Splash sp) throws JSONException {
        JSONObject o = new JSONObject().put("id", String.valueOf(sp.id)).put("picture", r.base + "/photos/" + sp.id)
                .put("created_at", sp.created).put("updated_at", sp.updated)
                .put("liked", r.me != null && sp.likers.contains(r.me)).put("author", brief(r, sp.owner))
                .put("images", images(r, sp.id));
        Store.put(o, "client_info", sp.client);
        o.put("likers", Req.coll(briefs(r, sp.likers)));
        o.put("visitors", Req.coll(new ArrayList<>()));
        o.put("comments", comments(r, sp.id));
        return o;
    }

    // ---- messages ----

    /** Message3. */
    static JSONObject message(Req r, Message m) throws JSONException {
        JSONObject o = new JSONObject().put("id", String.valueOf(m.id)).put("sender", brief(r, m.owner))
                .put("receiver", brief(r, m.to)).put("content", m.content != null ? m.content : "")
                .put("created_at", m.created).put("read", m.read).put("type", m.type);
        Obj share = r.store.get(m.share);
        if (share instanceof Photo) {
            o.put("share", photo(r, (Photo) share, false));
        } else if (share instanceof Place) {
            o.put("share", place(r, (Place) share, null, null));
        } else if (share instanceof User) {
            o.put("share", profileStats(r, (User) share));
        }
        return o;
    }

    /** Conversation (a thread in the list), seen from the token's user. */
    static JSONObject conversation(Req r, Conversation t) throws JSONException {
        int unread = 0;
        Message last = null;
        for (long id : t.messages) {
            Message m = (Message) r.store.get(id);
            unread += m.to == r.me && !m.read ? 1 : 0;
            last = m;
        }
        JSONObject o = new JSONObject().put("id", String.valueOf(t.id)).put("sender", brief(r, t.a))
                .put("receiver", brief(r, t.b)).put("created_at", t.created).put("updated_at", t.updated)
                .put("unread_count", unread).put("message_count", t.messages.size()).put("type", 1);
        return Store.put(o, "title", last != null ? last.content : null);
    }

    /** Message2 (guestbook). */
    static JSONObject gbMessage(Req r, GbMessage g) throws JSONException {
        int replies = 0;
        for (GbMessage x : r.store.all(GbMessage.class)) {
            if (x.replyTo != null && x.replyTo == g.id) {
                replies++;
            }
        }
        JSONObject o = new JSONObject().put("id", String.valueOf(g.id)).put("private", g.priv)
                .put("content", g.content).put("sender", brief(r, g.owner)).put("recipient", brief(r, g.to))
                .put("created_at", g.created).put("reply_count", replies);
        o.put("reply_to", g.replyTo != null ? (Object) String.valueOf(g.replyTo) : JSONObject.NULL);
        return o;
    }

    /** GuestbookEntry, the target of gb_message / gb_reply notifications. */
    static JSONObject gbEntry(Req r, GbMessage g) throws JSONException {
        JSONObject o = new JSONObject().put("id", String.valueOf(g.id))
                .put("type", g.replyTo == null ? "gb_message" : "gb_reply").put("created_at", g.created)
                .put("sender", brief(r, g.owner)).put("recipient", brief(r, g.to)).put("content", g.content);
        Obj parent = r.store.get(g.replyTo);
        if (parent instanceof GbMessage) {
            o.put("reply_to", gbMessage(r, (GbMessage) parent));
        }
        return o;
    }

    // ---- notifications and feeds ----

    /** Item {id, name, type, created_at, author, content}, the target of a notification. */
    static JSONObject item(Req r, long id) throws JSONException {
        Obj o = r.store.get(id);
        if (o == null) {
            return null;
        }
        JSONObject j = new JSONObject().put("id", String.valueOf(id)).put("created_at", o.created)
                .put("author", brief(r, o.owner));
        if (o instanceof Photo) {
            User u = r.store.user(o.owner);
            boolean avatar = u != null && u.picture != null && u.picture == id;
            Store.put(j.put("type", avatar ? "avatar" : "photo"), "name", ((Photo) o).name);
            j.put("picture", r.base + "/photos/" + id);
        } else if (o instanceof Status) {
            j.put("type", "status").put("content", ((Status) o).content);
        } else if (o instanceof Checkin) {
            Store.put(j.put("type", "check_in"), "content", ((Checkin) o).content);
        } else if (o instanceof Splash) {
            j.put("type", "splash").put("picture", r.base + "/photos/" + id);
        } else if (o instanceof Comment) {
            j.put("type", "comment").put("content", ((Comment) o).content);
        } else if (o instanceof User) {
            j.put("type", "profile").put("name", ((User) o).name).put("author", brief(r, id));
        } else if (o instanceof GbMessage) {
            return gbEntry(r, (GbMessage) o);
        } else if (o instanceof Event && ((Event) o).object == id) {
            j.put("type", "user_event");
        } else {
            return null;
        }
        return j;
    }

    /** Notification2 / Notification3. */
    static JSONObject note(Req r, Note n) throws JSONException {
        JSONObject target = item(r, n.target);
        if (target == null && !n.system) {
            return null;
        }
        JSONObject o = new JSONObject().put("id", String.valueOf(n.id)).put("type", n.type).put("read", n.read)
                .put("actor", brief(r, n.actor)).put("actors", new JSONArray().put(brief(r, n.actor)))
                .put("created_at", n.created);
        return Store.put(Store.put(o, "target", target), "message", n.message);
    }

    /** A feed item (§1.6) for an event, or null when its object is gone. */
    static JSONObject feedItem(Req r, Event e) throws JSONException {
        Store s = r.store;
        Obj obj = s.get(e.object);
        if (obj == null) {
            return null;
        }
        JSONObject object = new JSONObject().put("id", String.valueOf(obj.id)).put("created_at", e.created);
        object.put("message", e.message != null ? e.message : "");
        switch (e.type) {
            case "photo":
            case "place":
            case "avatar": {
                Photo p = (Photo) obj;
                if (!s.canSee(r.me, p)) {
                    return null;
                }
                object.put("picture", r.base + "/photos/" + p.id).put("images", images(r, p.id));
                object.put("name", p.name != null ? (Object) p.name : JSONObject.NULL);
                Store.put(object, "place", placeRef(s, p.place));
                Store.put(object, "client_info", p.client);
                if (p.name != null && e.message == null) {
                    object.put("message", p.name);
                }
                break;
            }
            case "splash":
                object.put("picture", r.base + "/photos/" + obj.id).put("images", images(r, obj.id));
                Store.put(object, "client_info", obj.client);
                break;
            case "status":
                object.put("message", ((Status) obj).content);
                break;
            case "check_in": {
                JSONObject c = checkin(r, (Checkin) obj);
                c.put("id", String.valueOf(obj.id));
                object = c;
                break;
            }
            case "follow": {
                User target = s.user(e.target);
                if (target == null) {
                    return null;
                }
                object.put("id", String.valueOf(e.id)).put("requester", brief(r, obj.id));
                object.put("target", brief(r, target.id).put("type", "profile"));
                break;
            }
            case "forward": {
                Obj t = s.get(e.target);
                if (t instanceof Photo) {
                    object.put("type", 1).put("target", photo(r, (Photo) t, false));
                } else if (t instanceof Place) {
                    object.put("type", 2).put("target", place(r, (Place) t, null, null));
                } else if (t instanceof User) {
                    object.put("type", 3).put("target", profileStats(r, (User) t));
                } else {
                    return null;
                }
                object.put("id", String.valueOf(e.id));
                break;
            }
            case "follow_place":
                object.put("actor", brief(r, e.owner)).put("target", placeRef(s, obj.id));
                break;
            case "wake":
            case "sleep":
                Store.put(Store.put(object, "location", e.extra == null ? null : e.extra.opt("location")),
                        "weather", e.extra == null ? null : e.extra.opt("weather"));
                break;
            default:
                return null;
        }
        JSONObject o = new JSONObject().put("id", String.valueOf(e.id)).put("type", e.type)
                .put("created_at", e.created).put("updated_at", Math.max(e.updated, obj.updated))
                .put("from", brief(r, e.owner)).put("object", object);
        Obj liked = "forward".equals(e.type) || "follow".equals(e.type) || "follow_place".equals(e.type) ? e : obj;
        o.put("liked", r.me != null && liked.likers.contains(r.me));
        o.put("likers", Req.coll(briefs(r, liked.likers)));
        o.put("comments", comments(r, liked.id));
        JSONObject client = obj.client != null ? obj.client : e.client;
        if (client != null && client.has("platform")) {
            o.put("application", new JSONObject().put("id", client.optString("platform"))
                    .put("name", client.optString("model", client.optString("platform"))));
        }
        if ("follow_place".equals(e.type)) {
            o.put("items", new JSONArray().put(placeRef(s, obj.id))).put("items_count", 1);
        }
        return o;
    }
}
