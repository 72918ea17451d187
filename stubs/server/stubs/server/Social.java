// Stand-in for the ImageTalk backend API, for local runs and tests; friends and requests, suggestions, SNS and mobile friends, notifications, private messages, guestbook.
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import stubs.server.ApiServer.ApiError;
import stubs.server.Store.Event;
import stubs.server.Store.GbMessage;
import stubs.server.Store.Message;
import stubs.server.Store.Note;
import stubs.server.Store.Obj;
import stubs.server.Store.Request;
import stubs.server.Store.Conversation;
import stubs.server.Store.User;

/**
 * Registers route handlers on an ApiServer for friendship, contacts and SNS friends,
 * notifications, private messages and the guestbook. Each handler reads a Req, changes Store
 * objects in place and returns a JSON reply, or throws ApiError with a status and code. Friendship
 * lives in friends maps on both users plus pending requests keyed by the asker's id, and follow()
 * turns a request already sent the other way into friendship through accept(). Binding a mobile
 * takes two steps: GET stores a six-digit code and its send time, checked against CODE_INTERVAL,
 * and POST checks it against CODE_LIFETIME, binds the pending number and reads contacts, which may
 * arrive RSA/RC4-encrypted. Sending a message requires friendship and reuses one Conversation per
 * pair of users through thread().
 */
final class Social {
    private Social() {
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    /** How long an SMS code lives, and the least time between two codes. */
    static final int CODE_LIFETIME = 600;
    static final int CODE_INTERVAL = 60;
    /** The stand-in's RSA private key (PKCS#8); src/main/assets/dordador_rsa_public_key.pem is its public half. */
    private static final String CONTACTS_KEY = "MIICeAIBADANBgkqhkiG9w0BAQEFAASCAmIwggJeAgCMViORFABn6vx3s7mR8eANm53kCMkA7p2Y4GCwp/hcgWGaeedjt4B/g38mS3tz7LW8uAYdoUpuVMK+3gKZf3E3ysGFgPQtV+qNbBHnCZGS956I1vG7p7m16naJlwAOGsCPzBp3uXFqTmA972X0rPuIe/B5I3ieHSVpXHUlhbn8J62EnjVmDhNMZVGOpEGK9dwz95rTtXnIrHFIB+Y3Js9o0WJsnpZQoct02qDsoF0nEYUEVKdspLWHM0ERlRaz6fYxXqhGTXVeL7p5dJdiWHNkiD08losEGk2ZShRNrguAZSlCoJXZ4HTIw9XyjGUTB016INjxS6TUNou4Gxvyjc7pQY3dyH6Q0Z9aGCPc+UOBIUK2VTMirnHRAP49KbRI4y8ZY5a9EWRbGnNTaeC6OkYvsdIwnJfbcOOTzfFWtor7RGnWo0tdPR8Eimh//TmFgiHeQbTR2dtpl4XdqV2+7Sv4GuHQg9OunKuWEYWT8zw5aYjbCfl1KLRUWSVE7QvKJv0om0HmhttYn6vHQWjfh5zN/sWURNBJX/F+sQg1hfy2OjsqJTFa5ybpFb3fPKHtNsGjGEpjOjykRueBNeJnIuVPHCKzXhJTApGVxfkh1yRUa/fawh8xiNUHQHbkH2+efK1rb0fq36LoakqOHNZqTI5/1Uue6KhCmJELCDeB9i3xVQRHhrEyakOnz76vnpX5XcbPAeWg/Szq0fKTVZOCemnWMjpEfiVbPk1EpiQHxdm1hh5+Ab0NmnzQYzDO67VXQ1bfeTRj77+42sO+WcLWlyLgqi487G+39p+qhDL0";

    static void register(ApiServer s) {
        // ---- friendship ----
        s.route("POST", "{uid}/following", Social::follow);
        s.route("DELETE", "{uid}/following/{targetId}", r -> {
            User u = r.self("uid");
            User t = r.user("targetId");
            u.friends.remove(t.id);
            t.friends.remove(u.id);
            t.requests.remove(u.id);
            return Req.status("removed").put("relationship", r.store.relationship(u.id, t.id));
        });
        s.route("GET", "{uid}/following/profiles", r -> {
            User u = r.user("uid");
            List<JSONObject> list = new ArrayList<>();
            for (long id : u.friends.keySet()) {
                list.add(0, Views.friend(r, u, id));
            }
            return r.page(list, 30);
        });
        s.route("GET", "{uid}/relationship", r -> {
            User u = r.user("uid");
            JSONArray data = new JSONArray();
            for (long id : r.ids("ids")) {
                data.put(new JSONObject().put("id", String.valueOf(id)).put("relationship", r.store.relationship(u.id, id)));
            }
            return new JSONObject().put("data", data);
        });
        s.route("GET", "{uid}/common_friends", r -> {
            User u = r.user("uid");
            JSONArray data = new JSONArray();
            for (long id : r.ids("ids")) {
                List<Long> common = common(r.store, u, id);
                data.put(new JSONObject().put("id", String.valueOf(id)).put("common_friends_count", common.size())
                        .put("common_friends", new JSONArray(Views.briefs(r, common))));
            }
            return new JSONObject().put("data", data);
        });
        s.route("GET", "{uid}/requests", r -> {
            User u = r.self("uid");
            List<JSONObject> list = new ArrayList<>();
            for (Map.Entry<Long, Request> e : u.requests.entrySet()) {
                JSONObject o = Views.brief(r, e.getKey()).put("created_at", e.getValue().created);
                list.add(0, Store.put(o, "message", e.getValue().message));
            }
            return r.page(list, 20);
        });
        s.route("POST", "{uid}/accept_request", r -> {
            User u = r.self("uid");
            User requester = r.store.user(r.ids("requester_id").stream().findFirst().orElse(0L));
            if (requester == null || !u.requests.containsKey(requester.id)) {
                throw new ApiError(404, "not_found");
            }
            accept(r, u, requester);
            return Req.status("ok").put("relationship", 2);
        });
        s.route("DELETE", "{uid}/ignore_request/{requesterId}", r -> {
            User u = r.self("uid");
            u.requests.remove(Store.parseId(r.var("requesterId")));
            return Req.status("ignored");
        });
        s.route("POST", "{uid}/ignore_request", r -> {
            r.self("uid").requests.clear();
            return Req.status("ignored");
        });
        s.route("POST", "{uid}/request_blacklist", r -> {
            User u = r.self("uid");
            for (long id : r.ids("ids")) {
                u.requests.remove(id);
                u.blacklist.add(id);
            }
            return Req.status("ok");
        });
        s.route("GET", "{uid}/joined_friends", r -> r.page(joined(r, r.self("uid")), 50));
        s.route("POST", "{uid}/joined_friends/ignored", r -> {
            User u = r.self("uid");
            List<String> ids = r.list("ids");
            if (ids.isEmpty()) {
                for (JSONObject o : joined(r, u)) {
                    ids.add(o.getJSONObject("actor").getString("id"));
                }
            }
            u.ignoredJoined.addAll(ids);
            return Req.status("ignored");
        });
        s.route("GET", "{uid}/recommendation_friends", r -> {
            User u = r.self("uid");
            List<JSONObject> list = new ArrayList<>();
            for (long id : friendsOfFriends(r.store, u)) {
                if (!u.ignoredRecommendations.contains(id)) {
                    List<Long> common = common(r.store, u, id);
                    list.add(new JSONObject().put("type", "common_friend").put("recommend_to", Views.brief(r, id))
                            .put("common_friends", new JSONArray(Views.briefs(r, common)))
                            .put("relationship", r.store.relationship(u.id, id)));
                }
            }
            return r.page(list, 10);
        });
        s.route("POST", "{uid}/ignore_recommendation_friends", r -> {
            r.self("uid").ignoredRecommendations.addAll(r.ids("ids"));
            return Req.status("ignored");
        });
        s.route("GET", "suggestions/users/may_interested", Social::suggestions);
        s.route("POST", "suggestions/users/not_interested", r -> {
            r.me().notInterested.addAll(r.list("ids"));
            return Req.status("ignored");
        });
        s.route("GET", "search/friends", r -> {
            User u = r.me();
            String name = r.arg("name", "").toLowerCase();
            List<JSONObject> list = new ArrayList<>();
            for (long id : u.friends.keySet()) {
                User f = r.store.user(id);
                if (f != null && f.name != null && f.name.toLowerCase().contains(name)) {
                    list.add(Views.friend(r, u, id));
                }
            }
            return r.page(list, 500);
        });

        // ---- SNS and mobile friends ----
        s.route("GET", "{uid}/thirdparty_friends", r -> {
            User u = r.self("uid");
            String type = r.arg("type", "sina");
            String wanted = r.arg("status");
            List<JSONObject> list = new ArrayList<>();
            for (String snsId : u.snsFriends.getOrDefault(type, new LinkedHashSet<>())) {
                User f = r.store.userBySns(type, snsId);
                int status = f == null ? 3 : r.store.friends(u.id, f.id) ? 1 : 2;
                if (f == u || (wanted != null && !wanted.equals(String.valueOf(status)))) {
                    continue;
                }
                JSONObject o = new JSONObject().put("id", snsId).put("type", type).put("status", status);
                if (f != null) {
                    o.put("profile", Views.brief(r, f.id));
                    Store.put(o, "sns_user_name", f.sns.get(type)[1]);
                    Store.put(o, "sns_screen_name", f.sns.get(type)[1]);
                    Store.put(o, "avatar", Views.portrait(r, f));
                }
                list.add(o);
            }
            return r.page(list, 20);
        });
        s.route("POST", "{uid}/thirdparty_friends", r -> {
            User u = r.self("uid");
            String type = r.arg("type");
            if (!"sina".equals(type) && !"tencent".equals(type)) {
                throw new ApiError(400, "invalid_request");
            }
            u.snsFriends.computeIfAbsent(type, k -> new LinkedHashSet<>()).addAll(r.list("ids"));
            return Req.status("ok");
        });
        s.route("GET", "{uid}/mobile_friends", r -> {
            User u = r.self("uid");
            List<JSONObject> list = new ArrayList<>();
            for (String[] c : u.contacts) {
                User f = userByMobile(r.store, c[1]);
                if (f != null && f != u) {
                    JSONObject o = Views.brief(r, f.id).put("status", new int[] {3, 4, 2}[r.store.relationship(u.id, f.id)])
                            .put("contact_name", c[0]).put("hash", ApiServer.md5((c[0] + c[1]).getBytes(
                                    java.nio.charset.StandardCharsets.UTF_8)))
                            .put("created_at", f.created).put("last_activity", f.lastActivity);
                    list.add(o);
                }
            }
            return r.page(list, 1000);
        });
        s.route("POST", "{uid}/bind_mobile", r -> bindMobile(r, r.self("uid")));
        s.route("GET", "{uid}/bind_mobile", r -> {
            User u = r.self("uid");
            String mobile = r.arg("mobile");
            if (mobile == null) {
                throw new ApiError(400, "invalid_request");
            }
            User other = userByMobile(r.store, mobile);
            if (other != null && other != u) {
                throw new ApiError(409, "mobile_bound");
            }
            if (u.mobileBound) {
                throw new ApiError(409, "account_bound");
            }
            if (mobile.equals(u.pendingMobile) && Store.now() - u.codeSentAt < CODE_INTERVAL) {
                throw new ApiError(429, "send_sms_frequently");
            }
            u.pendingMobile = mobile;
            u.mobileCode = String.format("%06d", RANDOM.nextInt(1000000));
            u.codeSentAt = Store.now();
            System.out.println("[api stand-in] SMS to " + mobile + ": " + u.mobileCode);
            return Req.status("ok");
        });
        s.route("DELETE", "{uid}/bind_mobile", r -> {
            User u = r.self("uid");
            if (!u.mobileBound) {
                throw new ApiError(404, "not_found");
            }
            u.mobileBound = false;
            u.mobile = null;
            return Req.status("unbind_mobile_success");
        });

        // ---- notifications ----
        for (String kind : new String[] {"notifications", "system_notifications"}) {
            boolean system = kind.startsWith("system");
            s.route("GET", "{uid}/" + kind, r -> {
                User u = r.self("uid");
                boolean unreadOnly = "1".equals(r.arg("unread"));
                List<JSONObject> list = new ArrayList<>();
                for (Note n : notes(r.store, u, system)) {
                    JSONObject o = unreadOnly && n.read ? null : Views.note(r, n);
                    if (o != null) {
                        list.add(o);
                    }
                }
                return r.page(list, 20);
            });
            s.route("POST", "{uid}/" + kind + "/markread", r -> {
                User u = r.self("uid");
                List<Long> ids = r.ids("ids");
                int marked = 0;
                for (Note n : notes(r.store, u, system)) {
                    if (!n.read && (ids.isEmpty() || ids.contains(n.id))) {
                        n.read = true;
                        marked++;
                    }
                }
                return Req.status("ok").put("count", marked);
            });
        }
        s.route("GET", "{uid}/notification/stats", r -> {
            User u = r.self("uid");
            int notes = 0;
            int system = 0;
            for (Note n : notes(r.store, u, false)) {
                notes += n.read ? 0 : 1;
            }
            for (Note n : notes(r.store, u, true)) {
                system += n.read ? 0 : 1;
            }
            int messages = 0;
            for (Message m : r.store.all(Message.class)) {
                messages += m.to == u.id && !m.read ? 1 : 0;
            }
            long lastModified = 0;
            for (Event e : Places.feedEvents(r.store, u, true)) {
                Obj o = r.store.get(e.object);
                lastModified = Math.max(lastModified, Math.max(e.updated, o != null ? o.updated : 0));
            }
            return new JSONObject().put("feeds_last_modified", lastModified).put("unread_notification_count", notes)
                    .put("unread_sys_notification_count", system).put("unread_message_count", messages)
                    .put("friendship_request_count", u.requests.size());
        });

        // ---- private messages ----
        s.route("POST", "{peerUid}/inbox", r -> {
            User me = r.me();
            User peer = r.user("peerUid");
            Message m = send(r, me, peer, r.intArg("type", 1), r.arg("content"), null);
            return Req.status("message_created").put("message_id", String.valueOf(m.id))
                    .put("thread_id", String.valueOf(m.thread));
        });
        s.route("POST", "messages/inbox", r -> {
            User me = r.me();
            int type = r.intArg("type", 1);
            Long share = Store.parseId(r.arg("share_id"));
            if (type != 1 && r.store.get(share) == null) {
                throw new ApiError(404, "not_found");
            }
            JSONArray threads = new JSONArray();
            for (long id : r.ids("ids")) {
                User peer = r.store.user(id);
                if (peer == null) {
                    throw new ApiError(404, "not_found");
                }
                threads.put(String.valueOf(send(r, me, peer, type, r.arg("content"), share).thread));
            }
            if (threads.length() == 0) {
                throw new ApiError(400, "invalid_request");
            }
            return Req.status("ok").put("thread_ids", threads);
        });
        s.route("GET", "{id}/messages", r -> {
            User me = r.me();
            Obj o = r.store.get(Store.parseId(r.var("id")));
            if ("me".equals(r.var("id")) || (o instanceof User && o.id == me.id)) {
                // the conversation list of the token's user
                List<JSONObject> list = new ArrayList<>();
                List<Conversation> threads = r.store.all(Conversation.class);
                threads.sort((x, y) -> Long.compare(y.updated, x.updated));
                for (Conversation t : threads) {
                    if ((t.a == me.id || t.b == me.id) && !t.messages.isEmpty()) {
                        list.add(Views.conversation(r, t));
                    }
                }
                return r.page(list, 20);
            }
            if (!(o instanceof Conversation) || (((Conversation) o).a != me.id && ((Conversation) o).b != me.id)) {
                throw new ApiError(404, "not_found");
            }
            Conversation t = (Conversation) o;
            List<JSONObject> list = new ArrayList<>();
            for (long id : t.messages) {
                Message m = (Message) r.store.get(id);
                list.add(0, Views.message(r, m));
                if (m.to == me.id) {
                    m.read = true;
                }
            }
            JSONObject conv = Views.conversation(r, t);
            conv.remove("title");
            return conv.put("messages", r.page(list, 20));
        });
        s.route("GET", "{uid}/thread_id/{peerUid}", r -> {
            User me = r.self("uid");
            User peer = r.user("peerUid");
            return new JSONObject().put("thread_id", String.valueOf(thread(r.store, me, peer).id));
        });

        // ---- guestbook ----
        s.route("GET", "{uid}/guestbook/messages", r -> {
            User owner = r.user("uid");
            List<JSONObject> list = new ArrayList<>();
            for (GbMessage g : r.store.newest(r.store.all(GbMessage.class))) {
                if (g.to == owner.id && g.replyTo == null && visible(r, g)) {
                    list.add(Views.gbMessage(r, g));
                }
            }
            return r.page(list, 20);
        });
        s.route("GET", "{uid}/guestbook/messages/{msgId}/replies", r -> {
            User owner = r.user("uid");
            GbMessage parent = r.find(GbMessage.class, r.var("msgId"));
            if (parent.to != owner.id || !visible(r, parent)) {
                throw new ApiError(404, "not_found");
            }
            List<JSONObject> list = new ArrayList<>();
            for (GbMessage g : r.store.all(GbMessage.class)) {
                if (g.replyTo != null && g.replyTo == parent.id) {
                    list.add(Views.gbMessage(r, g));
                }
            }
            return r.page(list, 100);
        });
        s.route("POST", "{uid}/guestbook/messages", Social::leaveMessage);
        s.route("POST", "{uid}/guestbook/messages/delete", r -> {
            User me = r.me();
            User owner = r.user("uid");
            for (long id : r.ids("ids")) {
                Obj o = r.store.get(id);
                if (o instanceof GbMessage && ((GbMessage) o).to == owner.id && (o.owner == me.id || owner == me)) {
                    for (GbMessage reply : r.store.all(GbMessage.class)) {
                        if (reply.replyTo != null && reply.replyTo == id) {
                            r.store.remove(reply.id);
                        }
                    }
                    r.store.remove(id);
                }
            }
            return Req.status("deleted");
        });
    }

    // ---- friendship ----

    private static JSONObject follow(Req r) throws JSONException {
        User u = r.self("uid");
        Long targetId = Store.parseId(r.arg("target_id"));
        User t = targetId == null ? null : r.store.user(targetId);
        if (t == null || t == u) {
            throw new ApiError(404, "not_found");
        }
        if (!r.store.friends(u.id, t.id)) {
            if (u.friends.size() >= Store.MAX_FRIENDS) {
                throw new ApiError(403, "friend_count_reached_max");
            }
            if (u.requests.containsKey(t.id)) {
                accept(r, u, t); // both asked: they are friends now
            } else if (!t.blacklist.contains(u.id) && !t.requests.containsKey(u.id)) {
                Request q = new Request();
                q.created = Store.now();
                q.message = r.arg("message");
                t.requests.put(u.id, q);
            }
        }
        return Req.status("ok").put("relationship", r.store.relationship(u.id, t.id));
    }

    /** u accepts requester: friends, a notification to the requester, a follow event in feeds. */
    static void accept(Req r, User u, User requester) {
        if (u.friends.size() >= Store.MAX_FRIENDS || requester.friends.size() >= Store.MAX_FRIENDS) {
            throw new ApiError(403, "friend_count_reached_max");
        }
        r.store.makeFriends(u, requester);
        r.store.notify(requester.id, u.id, "accept_request", u.id, false, null);
        Event e = r.store.event(requester.id, "follow", requester.id);
        e.target = u.id;
    }

    static List<Long> common(Store s, User u, long other) {
        List<Long> out = new ArrayList<>();
        User o = s.user(other);
        if (o != null) {
            for (long id : u.friends.keySet()) {
                if (o.friends.containsKey(id)) {
                    out.add(id);
                }
            }
        }
        return out;
    }

    /** Friends of u's friends who are not u's friends nor asked, most common friends first. */
    static List<Long> friendsOfFriends(Store s, User u) {
        List<Long> out = new ArrayList<>();
        for (long f : u.friends.keySet()) {
            for (long ff : s.user(f).friends.keySet()) {
                if (ff != u.id && !u.friends.containsKey(ff) && s.relationship(u.id, ff) == 0 && !out.contains(ff)) {
                    out.add(ff);
                }
            }
        }
        out.sort((a, b) -> common(s, u, b).size() - common(s, u, a).size());
        return out;
    }

    static User userByMobile(Store s, String mobile) {
        for (User u : s.all(User.class)) {
            if (u.mobileBound && mobile.equals(u.mobile)) {
                return u;
            }
        }
        return null;
    }

    /** Users u knows from contacts or SNS friends, as SocialActor {type, created_at, actor}. */
    static List<JSONObject> joined(Req r, User u) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        Map<Long, JSONObject> seen = new LinkedHashMap<>();
        for (String[] c : u.contacts) {
            User f = userByMobile(r.store, c[1]);
            if (f != null) {
                seen.putIfAbsent(f.id, new JSONObject().put("type", "mobile_contact").put("source", c[0]));
            }
        }
        for (Map.Entry<String, Set<String>> e : u.snsFriends.entrySet()) {
            for (String snsId : e.getValue()) {
                User f = r.store.userBySns(e.getKey(), snsId);
                if (f != null) {
                    seen.putIfAbsent(f.id, new JSONObject().put("type", e.getKey())
                            .put("source", f.sns.get(e.getKey())[1] != null ? f.sns.get(e.getKey())[1] : snsId));
                }
            }
        }
        for (Map.Entry<Long, JSONObject> e : seen.entrySet()) {
            User f = r.store.user(e.getKey());
            if (f == u || r.store.friends(u.id, f.id) || u.ignoredJoined.contains(String.valueOf(f.id))) {
                continue;
            }
            JSONObject actor = Views.brief(r, f.id).put("source_name", e.getValue().getString("source"));
            out.add(new JSONObject().put("type", e.getValue().getString("type")).put("created_at", f.created)
                    .put("actor", actor));
        }
        return out;
    }

    private static JSONObject suggestions(Req r) throws JSONException {
        User u = r.me();
        Map<Long, JSONObject> found = new LinkedHashMap<>();
        for (String src : r.list("src").isEmpty() ? List.of("mobile", "sina", "tencent", "common") : r.list("src")) {
            if (src.equals("common")) {
                for (long id : friendsOfFriends(r.store, u)) {
                    found.putIfAbsent(id, Views.brief(r, id).put("source", "common")
                            .put("contact", String.valueOf(common(r.store, u, id).size())));
                }
                continue;
            }
            for (JSONObject j : joined(r, u)) {
                String type = j.getString("type").equals("mobile_contact") ? "mobile" : j.getString("type");
                if (type.equals(src)) {
                    JSONObject a = j.getJSONObject("actor");
                    found.putIfAbsent(Long.valueOf(a.getString("id")), Views.brief(r, Long.parseLong(a.getString("id")))
                            .put("source", src).put("contact", a.getString("source_name")));
                }
            }
        }
        List<JSONObject> list = new ArrayList<>();
        for (Map.Entry<Long, JSONObject> e : found.entrySet()) {
            if (e.getKey() != u.id && !u.notInterested.contains(String.valueOf(e.getKey()))
                    && !r.store.friends(u.id, e.getKey())) {
                list.add(e.getValue());
            }
        }
        return r.page(list, 20);
    }

    /** POST bind_mobile: with a code (after GET bind_mobile) or, from the contacts screen, directly. */
    private static JSONObject bindMobile(Req r, User u) throws JSONException {
        String code = r.arg(" mobile_verify_code");
        String mobile = r.arg(" mobile");
        if (code != null || mobile == null) {
            if (u.pendingMobile == null || Store.now() - u.codeSentAt > CODE_LIFETIME) {
                throw new ApiError(400, "verify_code_not_exists_or_expired");
            }
            if (!u.mobileCode.equals(code)) {
                throw new ApiError(400, "verify_code_invalid");
            }
            mobile = u.pendingMobile;
        }
        User other = userByMobile(r.store, mobile);
        if (other != null && other != u) {
            throw new ApiError(409, "mobile_bound");
        }
        if (u.mobileBound && !mobile.equals(u.mobile)) {
            throw new ApiError(409, "account_bound_mobil");
        }
        u.mobile = mobile;
        u.mobileBound = true;
        u.pendingMobile = null;
        u.mobileCode = null;
        readContacts(u, r.arg("contacts"));
        return Req.status("bind_mobile_success").put("mobile", mobile);
    }

    /**
     * Keeps contacts sent as plain JSON: [{name, mobile}] or {"contacts": [...]}, or as the app
     * sends them, encrypted: {key: RSA of an RC4 key, data: RC4 of that JSON}, both Base64.
     */
    static void readContacts(User u, String json) {
        if (json == null) {
            return;
        }
        try {
            Object parsed = new JSONTokener(json).nextValue();
            if (parsed instanceof JSONObject && ((JSONObject) parsed).has("key")) {
                parsed = new JSONTokener(decrypt((JSONObject) parsed)).nextValue();
            }
            JSONArray list = parsed instanceof JSONArray ? (JSONArray) parsed
                    : parsed instanceof JSONObject ? ((JSONObject) parsed).optJSONArray("contacts") : null;
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject c = list.optJSONObject(i);
                if (c != null && c.has("mobile")) {
                    u.contacts.add(new String[] {c.optString("name", c.optString("mobile")), c.getString("mobile")});
                }
            }
        } catch (JSONException e) {
            // not JSON: nothing to keep
        }
    }

    private static String decrypt(JSONObject payload) {
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(java.util.Base64.getDecoder().decode(CONTACTS_KEY))));
            byte[] key = rsa.doFinal(java.util.Base64.getMimeDecoder().decode(payload.getString("key")));
            Cipher rc4 = Cipher.getInstance("ARCFOUR");
            rc4.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
            return new String(rc4.doFinal(java.util.Base64.getMimeDecoder().decode(payload.getString("data"))),
                    StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "[]"; // not our key: nothing to keep
        }
    }

    // ---- notifications and messages ----

    static List<Note> notes(Store s, User u, boolean system) {
        List<Note> out = new ArrayList<>();
        for (Note n : s.newest(s.all(Note.class))) {
            if (n.owner == u.id && n.system == system) {
                out.add(n);
            }
        }
        return out;
    }

    static Conversation thread(Store s, User a, User b) {
        for (Conversation t : s.all(Conversation.class)) {
            if ((t.a == a.id && t.b == b.id) || (t.a == b.id && t.b == a.id)) {
                return t;
            }
        }
        Conversation t = s.add(new Conversation(), a.id);
        t.a = a.id;
        t.b = b.id;
        return t;
    }

    static Message send(Req r, User from, User to, int type, String content, Long share) throws JSONException {
        if (!r.store.friends(from.id, to.id)) {
            throw new ApiError(403, "not_your_friends");
        }
        if (type == 1 && content == null) {
            throw new ApiError(400, "invalid_request");
        }
        Conversation t = thread(r.store, from, to);
        Message m = r.store.add(new Message(), from.id);
        m.thread = t.id;
        m.to = to.id;
        m.type = type;
        m.content = content;
        m.share = share;
        m.client = r.clientInfo();
        t.messages.add(m.id);
        t.updated = m.created;
        return m;
    }

    static boolean visible(Req r, GbMessage g) {
        return !g.priv || g.owner == r.me || g.to == r.me;
    }

    private static JSONObject leaveMessage(Req r) throws JSONException {
        User me = r.me();
        User owner = r.user("uid");
        String content = r.arg("content");
        if (content == null) {
            throw new ApiError(400, "invalid_request");
        }
        if ("friends".equals(owner.prefs.optString("guestbook_privacy")) && owner != me
                && !r.store.friends(me.id, owner.id)) {
            throw new ApiError(403, "not_your_friends");
        }
        GbMessage parent = null;
        if (r.arg("reply_to") != null) {
            parent = r.find(GbMessage.class, r.arg("reply_to"));
        }
        GbMessage g = r.store.add(new GbMessage(), me.id);
        g.to = owner.id;
        g.content = content;
        g.priv = "1".equals(r.arg("private")) || "true".equals(r.arg("private"));
        g.replyTo = parent != null ? parent.id : null;
        if (parent == null) {
            r.store.notify(owner.id, me.id, "gb_message", g.id, false, content);
        } else {
            r.store.notify(parent.owner, me.id, "gb_reply", g.id, false, content);
            if (parent.owner != owner.id) {
                r.store.notify(owner.id, me.id, "gb_reply", g.id, false, content);
            }
        }
        return new JSONObject().put("id", String.valueOf(g.id)).put("message", Views.gbMessage(r, g));
    }
}
