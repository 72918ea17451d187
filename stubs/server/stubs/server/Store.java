// Stand-in for the ImageTalk backend API, for local runs and tests; the in-memory state (objects by id, tokens, stored bytes).
package stubs.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

/** All state of the stand-in server. Every object has one id, unique across kinds. */
final class Store {

    /** Most friends a user may have (friend_count_reached_max beyond it). */
    static final int MAX_FRIENDS = 1000;

    private long lastId = 10000;
    /** Every object by id; the kind of an id is the class of its object. */
    final Map<Long, Obj> objects = new LinkedHashMap<>();
    final Map<String, Long> tokens = new HashMap<>();
    /** Stored image bytes by the id of the photo or cover that owns them. */
    final Map<Long, byte[]> images = new HashMap<>();

    static class Obj {
        long id;
        /** The author/owner (for a notification: its recipient). */
        long owner;
        long created;
        long updated;
        final Set<Long> likers = new LinkedHashSet<>();
        JSONObject client;
    }

    static final class User extends Obj {
        String email, password, name, gender, mobile, city, company, birthday, intro, school;
        /** Avatar photo id and cover (Splash) id. */
        Long picture, splash;
        boolean appActivated, emailVerified, emailSetByUser, mobileBound;
        String pendingMobile, mobileCode, renameTo, renameReason;
        long codeSentAt, lastActivity;
        final JSONObject prefs = new JSONObject();
        /** SNS type (sina|tencent) → {thirdparty_uid, name}. */
        final Map<String, String[]> sns = new HashMap<>();
        /** SNS type → mutual SNS friend ids uploaded by the client. */
        final Map<String, Set<String>> snsFriends = new HashMap<>();
        /** Uploaded phone contacts: {name, mobile}. */
        final List<String[]> contacts = new ArrayList<>();
        /** Friend id → friendship start. */
        final Map<Long, Long> friends = new LinkedHashMap<>();
        /** Incoming friend requests: requester id → request. */
        final Map<Long, Request> requests = new LinkedHashMap<>();
        final Set<Long> blacklist = new HashSet<>();
        final Set<Long> ignoredRecommendations = new HashSet<>();
        final Set<String> notInterested = new HashSet<>();
        final Set<String> ignoredJoined = new HashSet<>();
        /** Visitor id → {view count, last visit}. */
        final Map<Long, long[]> visitors = new LinkedHashMap<>();
        final Set<Long> followingPlaces = new LinkedHashSet<>();
    }

    static final class Request {
        long created;
        String message;
    }

    static final class Photo extends Obj {
        long album;
        String name, meta, extra, takenAt;
        Long place, audio;
        Double lat, lng, alt;
        long published;
    }

    static final class Album extends Obj {
        String name, description, type, privacy;
        Long cover;
    }

    static final class Comment extends Obj {
        long target;
        String content;
        Long replyTo;
        Double lat, lng;
    }

    static final class Status extends Obj {
        String content;
        final List<Long> mentions = new ArrayList<>();
    }

    static final class Checkin extends Obj {
        long place;
        String content, accuracy;
        Double lat, lng;
        final List<Long> mentions = new ArrayList<>();
    }

    static final class Place extends Obj {
        String name, address, description, poiId, accuracy, tel, city, postcode;
        double lat, lng;
        Double alt;
        boolean custom;
        final Set<Long> followers = new LinkedHashSet<>();
    }

    /** A profile cover; its image is in images under its own id. */
    static final class Splash extends Obj {
        Long photo;
    }

    /** A private-message thread between users a and b; its message ids, oldest first. */
    static final class Conversation extends Obj {
        long a, b;
        final List<Long> messages = new ArrayList<>();
    }

    static final class Message extends Obj {
        long thread, to;
        String content;
        int type;
        Long share;
        boolean read;
    }

    static final class GbMessage extends Obj {
        long to;
        String content;
        Long replyTo;
        boolean priv;
    }

    /** A notification (system or not); owner is the recipient. */
    static final class Note extends Obj {
        boolean system;
        String type, message;
        long actor, target;
        boolean read;
    }

    static final class Audio extends Obj {
        byte[] bytes;
        long object;
        String objectType;
        int length;
    }

    /** A feed event; owner is the actor, object what it is about. */
    static final class Event extends Obj {
        String type, message;
        long object;
        Long target;
        /** A wake/sleep event's {location, weather}, or null. */
        JSONObject extra;
    }

    /** Stored reports, feedbacks and rename requests (kept, never shown). */
    static final class Record extends Obj {
        String kind;
        Long target;
        final JSONObject fields = new JSONObject();
    }

    // ---- ids and lookups ----

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static Long parseId(String s) {
        try {
            return s == null ? null : Long.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Puts a value unless it is null (an absent key rather than JSON null). */
    static JSONObject put(JSONObject o, String k, Object v) throws JSONException {
        if (v != null) {
            o.put(k, v);
        }
        return o;
    }

    <T extends Obj> T add(T o, long owner) {
        o.id = ++lastId;
        o.owner = owner;
        o.created = now();
        o.updated = o.created;
        objects.put(o.id, o);
        return o;
    }

    Obj get(Long id) {
        return id == null ? null : objects.get(id);
    }

    User user(long id) {
        Obj o = objects.get(id);
        return o instanceof User ? (User) o : null;
    }

    <T extends Obj> List<T> all(Class<T> kind) {
        List<T> out = new ArrayList<>();
        for (Obj o : objects.values()) {
            if (kind.isInstance(o)) {
                out.add(kind.cast(o));
            }
        }
        return out;
    }

    /** Newest first. */
    <T extends Obj> List<T> newest(List<T> list) {
        list.sort((x, y) -> x.created != y.created ? Long.compare(y.created, x.created) : Long.compare(y.id, x.id));
        return list;
    }

    User userByEmail(String email) {
        for (User u : all(User.class)) {
            if (email != null && email.equalsIgnoreCase(u.email)) {
                return u;
            }
        }
        return null;
    }

    User userBySns(String type, String snsUid) {
        for (User u : all(User.class)) {
            String[] acc = u.sns.get(type);
            if (acc != null && acc[0].equals(snsUid)) {
                return u;
            }
        }
        return null;
    }

    String newToken(long uid) {
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, uid);
        return t;
    }

    // ---- graph ----

    boolean friends(long a, long b) {
        User u = user(a);
        return u != null && u.friends.containsKey(b);
    }

    /** 2 friends, 1 a request pending either way, 0 none. */
    int relationship(long a, long b) {
        if (friends(a, b)) {
            return 2;
        }
        User ua = user(a);
        User ub = user(b);
        return (ub != null && ub.requests.containsKey(a)) || (ua != null && ua.requests.containsKey(b)) ? 1 : 0;
    }

    void makeFriends(User a, User b) {
        long t = now();
        a.friends.put(b.id, t);
        b.friends.put(a.id, t);
        a.requests.remove(b.id);
        b.requests.remove(a.id);
    }

    /** Whether viewer may see a photo: its album is public, or viewer is the owner or a friend. */
    boolean canSee(Long viewer, Photo p) {
        Obj a = objects.get(p.album);
        boolean open = !(a instanceof Album) || !"friends".equals(((Album) a).privacy);
        return open || (viewer != null && (viewer == p.owner || friends(viewer, p.owner)));
    }

    /** Records a notification to `to` unless the actor is `to`. */
    void notify(long to, long actor, String type, long target, boolean system, String message) {
        if (to == actor || user(to) == null) {
            return;
        }
        Note n = add(new Note(), to);
        n.actor = actor;
        n.type = type;
        n.target = target;
        n.system = system;
        n.message = message;
    }

    Event event(long actor, String type, long object) {
        Event e = add(new Event(), actor);
        e.type = type;
        e.object = object;
        return e;
    }

    /** Comments on an object, oldest first. */
    List<Comment> comments(long target) {
        List<Comment> out = new ArrayList<>();
        for (Comment c : all(Comment.class)) {
            if (c.target == target) {
                out.add(c);
            }
        }
        return out;
    }

    /** Removes an object with what hangs on it (comments, notifications, feed events). */
    void remove(long id) {
        objects.remove(id);
        images.remove(id);
        objects.values().removeIf(o -> (o instanceof Comment && ((Comment) o).target == id)
                || (o instanceof Note && ((Note) o).target == id)
                || (o instanceof Event && ((Event) o).object == id));
    }
}
