// Stand-in for the ImageTalk backend API, for local runs and tests; accounts, login, profiles, preferences, bare-id reads/deletes, app_update, feedbacks.
package stubs.server;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;
import stubs.server.ApiServer.ApiError;
import stubs.server.Store.Album;
import stubs.server.Store.Checkin;
import stubs.server.Store.Comment;
import stubs.server.Store.GbMessage;
import stubs.server.Store.Message;
import stubs.server.Store.Obj;
import stubs.server.Store.Photo;
import stubs.server.Store.Place;
import stubs.server.Store.Record;
import stubs.server.Store.Splash;
import stubs.server.Store.Status;
import stubs.server.Store.Conversation;
import stubs.server.Store.User;

/**
 * Handlers for sign-up, login, third-party binding, account status, profile edits, preferences,
 * app updates, feedback, and generic reads and deletes by id. register hands each one to an
 * ApiServer. ApiServer.serve runs every handler inside synchronized (store), so these methods
 * change Store objects with no locking of their own. Routes added with open run without a token,
 * so r.me may be null there. Routes added with route are turned away with 401 invalid_token before
 * the handler runs.
 */
final class Accounts {
    private Accounts() {
    }

    /**
     * 30 days in seconds (30 × 24 × 3600 = 2,592,000). login reports it to clients as expires_in.
     */
    static final int TOKEN_LIFETIME = 30 * 24 * 3600;

    /**
     * The routes do not need a set order. ApiServer keeps the matching route with the highest
     * rank, and a literal segment at position i adds 1 << (15 − i). "GET search/profile" scores
     * 32768 + 16384, so it beats "{uid}/visitors" at 16384. "GET app_update" scores 32768, so it
     * beats "{id}" at 0. Only when two equal-rank routes both match does the one registered first
     * win. ApiServer registers Accounts before Social, Media and Places.
     */
    static void register(ApiServer s) {
        // Login, sign-up and bind are open, because they are how a client without a token gets
        // one.
        s.open("POST", "oauth/token", Accounts::token);
        s.open("POST", "account/users", Accounts::signUp);
        s.open("POST", "account/bind", Accounts::bind);
        s.route("POST", "account/unbind", Accounts::unbind);
        s.route("POST", "account/update_account_email", Accounts::updateEmail);
        // The same handler answers all three verbs.
        for (String verb : new String[] {"POST", "GET", "PUT"}) {
            s.route(verb, "account/users/{uid}/reactivate", r -> {
                // The user is marked verified only if an email is on file. org.json drops a key
                // whose put value is null, so "email" is absent from the reply when there is none.
                User u = r.self("uid");
                // The stand-in has no mailbox: the verification mail counts as followed.
                u.emailVerified = u.email != null;
                return Req.status("ok").put("email", u.email);
            });
        }
        s.route("GET", "{uid}/account_status", Accounts::accountStatus);
        s.route("PUT", "{uid}", Accounts::updateProfile);
        s.route("POST", "{uid}/rename", r -> {
            User u = r.self("uid");
            u.renameTo = r.arg("new_name");
            u.renameReason = r.arg("reason");
            if (u.renameTo == null) {
                throw new ApiError(400, "invalid_request");
            }
            // The request is kept as a "rename" Record owned by the user. The operator can list
            // these through ApiServer.records("rename"). The reply gives the record's id, not the
            // user's.
            Record rec = r.store.add(new Record(), u.id);
            rec.kind = "rename";
            rec.fields.put("new_name", u.renameTo);
            Store.put(rec.fields, "reason", u.renameReason);
            return Req.status("application_created").put("id", String.valueOf(rec.id));
        });
        s.route("POST", "{uid}/picture", r -> {
            // The upload goes into the user's avatar album and becomes the profile picture. It
            // also logs an "avatar" event. One URL under /photos/{id} is returned under both "url"
            // and "picture".
            User u = r.self("uid");
            Photo p = Media.savePhoto(r, u, Media.avatarAlbum(r.store, u).id);
            u.picture = p.id;
            r.store.event(u.id, "avatar", p.id);
            String url = r.base + "/photos/" + p.id;
            return new JSONObject().put("id", String.valueOf(p.id)).put("url", url).put("picture", url);
        });
        s.open("GET", "{uid}/picture", r -> {
            User u = r.user("uid");
            // The default portrait is used both when no picture is set and when the store has no
            // bytes under the picture's id.
            byte[] img = u.picture != null ? r.store.images.get(u.picture) : null;
            return img != null ? Media.binary(img, r.intArg("size", 0)) : Media.defaultPortrait(u.id);
        });
        s.route("POST", "profiles", Accounts::createProfile);
        s.open("GET", "search/profile", Accounts::searchProfile);
        s.route("GET", "{uid}/visitors", r -> {
            // Views.visitors returns {data:[...]}. The entries are copied into a List because that
            // is what r.page takes.
            JSONObject v = Views.visitors(r, r.user("uid"));
            List<JSONObject> list = new ArrayList<>();
            for (int i = 0; i < v.getJSONArray("data").length(); i++) {
                list.add(v.getJSONArray("data").getJSONObject(i));
            }
            return r.page(list, 20);
        });
        s.route("GET", "{uid}/preferences", r -> new JSONObject().put("preferences", prefs(r.user("uid"))));
        s.route("PUT", "{uid}/preferences", r -> {
            User u = r.self("uid");
            // The body is read as JSON only when it starts with "{". Otherwise the form fields are
            // wrapped in a JSONObject, so both encodings reach the same loop.
            JSONObject in = r.body != null && r.body.trim().startsWith("{") ? r.jsonBody() : new JSONObject(r.form);
            for (String k : new String[] {"profile_privacy", "guestbook_privacy", "feed_privacy"}) {
                String v = in.optString(k, null);
                // Only "public" or "friends" is stored. Any other value, or a missing key, leaves
                // the old setting. For example, feed_privacy=everyone changes nothing.
                if ("public".equals(v) || "friends".equals(v)) {
                    u.prefs.put(k, v);
                }
            }
            return Req.status("updated").put("preferences", prefs(u));
        });
        // These single-variable patterns have rank 0, so any one-segment literal route wins over
        // them, such as GET app_update.
        s.route("GET", "{id}", Accounts::getObject);
        s.route("DELETE", "{id}", Accounts::deleteObject);
        s.open("GET", "app_update", r -> {
            JSONObject release = r.server.release;
            // The published release is offered only when all three conditions hold. It must exist,
            // its version_code must be greater than the client's, and its platform must equal the
            // client's, both defaulting to "android". With release 5 and client 4 the release is
            // sent. With client 5 the reply is "up-to-dated".
            if (release == null || release.optInt("version_code") <= r.intArg("version_code", 0)
                    || !release.optString("platform", "android").equals(r.arg("platform", "android"))) {
                return Req.status("up-to-dated");
            }
            // A new JSONObject is parsed from the text, so the reply is a separate object from the
            // published release.
            return new JSONObject(release.toString());
        });
        s.open("POST", "feedbacks", r -> {
            // Feedback is accepted without a token. The record's owner is then 0, and otherwise it
            // is the caller.
            Record rec = r.store.add(new Record(), r.me != null ? r.me : 0);
            rec.kind = "feedback";
            for (String k : new String[] {"content", "app_name", "email", "user_id"}) {
                Store.put(rec.fields, k, r.arg(k));
            }
            rec.client = r.clientInfo();
            if (r.arg("content") == null) {
                throw new ApiError(400, "invalid_request");
            }
            return Req.status("ok").put("id", String.valueOf(rec.id));
        });
    }

    static JSONObject prefs(User u) throws JSONException {
        // These are the defaults for settings a user never changed: profile "friends", guestbook
        // "public", feed "public". The GET and PUT preferences routes both reply through this
        // method.
        return new JSONObject().put("profile_privacy", u.prefs.optString("profile_privacy", "friends"))
                .put("guestbook_privacy", u.prefs.optString("guestbook_privacy", "public"))
                .put("feed_privacy", u.prefs.optString("feed_privacy", "public"));
    }

    /** The login answer: a new token for the user. */
    static JSONObject login(Req r, User u) throws JSONException {
        // Each login asks the store for a new token. "activated" mirrors email verification.
        // "app_activated" turns true only once createProfile has run.
        return new JSONObject().put("access_token", r.store.newToken(u.id)).put("token_type", "token")
                .put("expires_in", TOKEN_LIFETIME).put("user_id", String.valueOf(u.id))
                .put("activated", u.emailVerified).put("app_activated", u.appActivated);
    }

    static User checkPassword(Req r) {
        // The login name is read from "username", and from "email" when username is not sent.
        User u = r.store.userByEmail(r.arg("username", r.arg("email")));
        // Users created through a third-party sign-up have no password, so they always fail here
        // with invalid_grant. The comparison is exact and case-sensitive.
        if (u == null || u.password == null || !u.password.equals(r.arg("password"))) {
            throw new ApiError(400, "invalid_grant");
        }
        return u;
    }

    private static JSONObject token(Req r) throws JSONException {
        // A missing grant_type counts as "password". Any other grant is refused.
        if (!"password".equals(r.arg("grant_type", "password"))) {
            throw new ApiError(400, "unsupported_grant_type");
        }
        return login(r, checkPassword(r));
    }

    private static JSONObject signUp(Req r) throws JSONException {
        Store s = r.store;
        String type = r.arg("type");
        // With a type, the request is a third-party sign-up. It reuses the user already bound to
        // that uid or creates one, and it logs in at once, returning a token. Without a type, it
        // is an email sign-up that returns no token, so the client must call oauth/token next.
        if (type != null) {
            String snsUid = r.arg("thirdparty_uid");
            if (snsUid == null || !(type.equals("sina") || type.equals("tencent"))) {
                throw new ApiError(400, "invalid_request");
            }
            User u = s.userBySns(type, snsUid);
            if (u == null) {
                // The id only exists after add, so the owner is added as 0 and then set to the
                // user's own id.
                u = s.add(new User(), 0);
                u.owner = u.id;
                // Each binding is stored as {third-party uid, display name}.
                u.sns.put(type, new String[] {snsUid, r.arg("thirdparty_name")});
            }
            return login(r, u);
        }
        String email = r.arg("email");
        String password = r.arg("password");
        if (email == null || password == null || !email.contains("@")) {
            throw new ApiError(400, "invalid_request");
        }
        // confirm is checked only when the client sends it.
        if (r.arg("confirm") != null && !password.equals(r.arg("confirm"))) {
            throw new ApiError(400, "password_mismatch");
        }
        if (s.userByEmail(email) != null) {
            throw new ApiError(409, "email_duplicate");
        }
        User u = s.add(new User(), 0);
        u.owner = u.id;
        u.email = email;
        u.password = password;
        u.emailSetByUser = true;
        return new JSONObject().put("user_id", String.valueOf(u.id)).put("email", email);
    }

    /** Binds a Sina/QQ account: to the token's user, or (no token) after an email/password login. */
    private static JSONObject bind(Req r) throws JSONException {
        // Without a token, the caller must prove an email and password. The reply is then a full
        // login answer instead of just the status.
        boolean withLogin = r.me == null;
        User u = withLogin ? checkPassword(r) : r.me();
        String type = r.arg("type");
        String snsUid = r.arg("thirdparty_uid");
        if (snsUid == null || !("sina".equals(type) || "tencent".equals(type))) {
            throw new ApiError(400, "invalid_request");
        }
        User other = r.store.userBySns(type, snsUid);
        // One third-party uid can belong to a single user. Binding it again to the same user is
        // allowed.
        if (other != null && other != u) {
            throw new ApiError(409, "thirdparty_account_bound");
        }
        String[] has = u.sns.get(type);
        if (has != null && !has[0].equals(snsUid)) {
            // A user holds at most one account per type, so a different uid of the same type is
            // refused with this code as it stands.
            throw new ApiError(409, "dordador_account_bound");
        }
        // On a rebind without thirdparty_name, the name stored earlier is kept.
        u.sns.put(type, new String[] {snsUid, r.arg("thirdparty_name", has != null ? has[1] : null)});
        return withLogin ? login(r, u) : new JSONObject().put("user_id", String.valueOf(u.id)).put("status", "ok");
    }

    private static JSONObject unbind(Req r) throws JSONException {
        User u = r.me();
        String email = r.arg("email");
        // A sent email (plus an optional new password) is stored first, so the user is left with a
        // way to log in. The password is kept when not sent.
        if (email != null) {
            User other = r.store.userByEmail(email);
            if (other != null && other != u) {
                throw new ApiError(409, "email_duplicate");
            }
            u.email = email;
            u.password = r.arg("password", u.password);
            u.emailSetByUser = true;
        }
        String type = r.arg("type");
        if (type != null) {
            // type removes only that binding, and gives 404 if there was none. With no type, an
            // email clears every binding. With neither, the request changes nothing and still
            // answers "ok".
            if (u.sns.remove(type) == null) {
                throw new ApiError(404, "not_found");
            }
        } else if (email != null) {
            u.sns.clear();
        }
        return Req.status("ok");
    }

    private static JSONObject updateEmail(Req r) throws JSONException {
        User u = r.me();
        String email = r.arg("email");
        if (email == null || !email.contains("@")) {
            throw new ApiError(400, "invalid_request");
        }
        // The old password is demanded only from users who have one. Users who signed up through a
        // third party can set an email without it.
        if (u.password != null && !u.password.equals(r.arg("password"))) {
            throw new ApiError(400, "invalid_grant");
        }
        User other = r.store.userByEmail(email);
        if (other != null && other != u) {
            throw new ApiError(409, "email_duplicate");
        }
        if (!email.equalsIgnoreCase(u.email)) {
            u.emailVerified = false;
        }
        u.email = email;
        u.password = r.arg("password", u.password);
        u.emailSetByUser = true;
        return Req.status("updated").put("email", email);
    }

    private static JSONObject accountStatus(Req r) throws JSONException {
        User u = r.self("uid");
        JSONObject sns = new JSONObject();
        for (String type : u.sns.keySet()) {
            String[] acc = u.sns.get(type);
            String name = r.server.weiboName(type, acc[0]);
            sns.put(type, Store.put(new JSONObject().put("thirdparty_uid", acc[0]), "thirdparty_name",
                    name != null ? name : acc[1]));
        }
        JSONObject mobile = new JSONObject().put("status", u.mobileBound);
        Store.put(mobile, "mobile", u.mobileBound ? u.mobile : null);
        return new JSONObject().put("email_verified", u.emailVerified).put("email_set_by_user", u.emailSetByUser)
                .put("mobile_bound", mobile).put("thirdparty_bound", sns);
    }

    private static JSONObject updateProfile(Req r) throws JSONException {
        User u = r.self("uid");
        String gender = r.arg("gender");
        // Both checks run before any field is assigned, so a bad value leaves the whole profile
        // untouched. Gender must be exactly one of m, f or x. For birthday, "1990-1-5" passes and
        // "90-01-05" does not.
        if (gender != null && !gender.matches("[mfx]")) {
            throw new ApiError(400, "invalid_request");
        }
        String birthday = r.arg("birthday");
        if (birthday != null && !birthday.matches("\\d{4}-\\d{1,2}-\\d{1,2}")) {
            throw new ApiError(400, "invalid_request");
        }
        u.gender = gender != null ? gender : u.gender;
        u.birthday = birthday != null ? birthday : u.birthday;
        // These fields are read only from form fields. A key that is present replaces the old
        // value. A key that is absent keeps it.
        u.intro = r.form.containsKey("intro") ? r.arg("intro") : u.intro;
        u.school = r.form.containsKey("school") ? r.arg("school") : u.school;
        u.company = r.form.containsKey("company") ? r.arg("company") : u.company;
        u.city = r.form.containsKey("city") ? r.arg("city") : u.city;
        u.updated = Store.now();
        JSONObject p = Views.profile(r, u);
        JSONObject data = new JSONObject();
        // The reply repeats only these fields of the full profile view.
        for (String k : new String[] {"name", "mobile", "gender", "city", "company", "intro", "picture", "school",
                "birthday", "current_status"}) {
            Store.put(data, k, p.opt(k));
        }
        return Req.status("updated").put("data", data);
    }

    private static JSONObject createProfile(Req r) throws JSONException {
        User u = r.me();
        String name = r.arg("name");
        if (name == null) {
            throw new ApiError(400, "invalid_request");
        }
        u.name = name;
        // Fields that are not sent keep their current values. Only name is required.
        u.gender = r.arg("gender", u.gender);
        u.city = r.arg("city", u.city);
        u.company = r.arg("company", u.company);
        u.intro = r.arg("intro", u.intro);
        u.school = r.arg("school", u.school);
        u.birthday = r.arg("birthday", u.birthday);
        if (r.files.containsKey("picture")) {
            Photo p = Media.savePhoto(r, u, Media.avatarAlbum(r.store, u).id);
            u.picture = p.id;
            r.store.event(u.id, "avatar", p.id);
        }
        // This flag is what login reports as app_activated.
        u.appActivated = true;
        return Views.profile(r, u);
    }

    private static JSONObject searchProfile(Req r) throws JSONException {
        String id = r.arg("id");
        String name = r.arg("name");
        String email = r.arg("email");
        boolean exactly = "1".equals(r.arg("exactly"));
        // Without a token, only an email lookup or an exact search is allowed.
        if (r.me == null && email == null && !exactly) {
            throw new ApiError(401, "invalid_token");
        }
        List<JSONObject> found = new ArrayList<>();
        for (User u : r.store.all(User.class)) {
            // One criterion applies, in this order: id, then email, then name. Email matching
            // ignores case. Name matching is a case-insensitive substring unless exactly=1. For
            // example, "ann" matches "Joanna" but not with exactly=1.
            boolean hit = id != null ? String.valueOf(u.id).equals(id)
                    : email != null ? email.equalsIgnoreCase(u.email)
                    : name != null && u.name != null
                            && (exactly ? u.name.equals(name) : u.name.toLowerCase().contains(name.toLowerCase()));
            if (hit) {
                found.add(Views.brief(r, u.id));
            }
        }
        return r.page(found, 20);
    }

    /** GET {id}: whatever kind of object the id names. */
    private static JSONObject getObject(Req r) throws JSONException {
        Obj o = r.store.get(Store.parseId(r.var("id")));
        // "me" stands for the token's own user.
        if ("me".equals(r.var("id"))) {
            o = r.me();
        }
        if (o instanceof User) {
            User u = (User) o;
            // A view by anyone but the user adds one to that viewer's count and stamps the time,
            // stored as {count, time}. A first visit starts at 1.
            if (r.me != u.id) {
                long[] v = u.visitors.remove(r.me);
                u.visitors.put(r.me, new long[] {v == null ? 1 : v[0] + 1, Store.now()});
            }
            return Views.profile(r, u);
        } else if (o instanceof Photo && r.store.canSee(r.me, (Photo) o)) {
            return Views.photo(r, (Photo) o, true);
        } else if (o instanceof Status) {
            return Views.status(r, (Status) o);
        } else if (o instanceof Checkin) {
            return Views.checkin(r, (Checkin) o);
        } else if (o instanceof Splash) {
            return Views.splash(r, (Splash) o);
        } else if (o instanceof Place) {
            return Views.place(r, (Place) o, r.num("long"), r.num("lat"));
        } else if (o instanceof Album) {
            return Views.album(r, (Album) o);
        } else if (o instanceof Comment) {
            return Views.comment(r, (Comment) o);
        } else if (o instanceof GbMessage) {
            return Views.gbMessage(r, (GbMessage) o);
        } else if (o instanceof Message && (o.owner == r.me || ((Message) o).to == r.me)) {
            return Views.message(r, (Message) o);
        } else if (o instanceof Conversation && (((Conversation) o).a == r.me || ((Conversation) o).b == r.me)) {
            return Views.conversation(r, (Conversation) o);
        }
        throw new ApiError(404, "not_found");
    }

    /** DELETE {id}: photos, statuses, check-ins, comments, messages, guestbook messages, covers. */
    private static JSONObject deleteObject(Req r) throws JSONException {
        Store s = r.store;
        long me = r.me().id;
        Obj o = s.get(Store.parseId(r.var("id")));
        // Users, places and conversations cannot be deleted through this route.
        if (o == null || o instanceof User || o instanceof Place || o instanceof Conversation) {
            throw new ApiError(404, "not_found");
        }
        // Besides the owner, the recipient of a message or guestbook message may delete it. So may
        // the owner of the object a comment is on.
        boolean allowed = o.owner == me
                || (o instanceof Message && ((Message) o).to == me)
                || (o instanceof GbMessage && ((GbMessage) o).to == me)
                || (o instanceof Comment && s.get(((Comment) o).target) != null && s.get(((Comment) o).target).owner == me);
        if (!allowed) {
            throw new ApiError(403, "access_denied");
        }
        if (o instanceof Message) {
            // A deleted message is also taken out of its conversation's list.
            Conversation t = (Conversation) s.get(((Message) o).thread);
            if (t != null) {
                t.messages.remove(o.id);
            }
        }
        if (o instanceof Photo) {
            // Any user whose profile picture is the deleted photo is left with no picture.
            for (User u : s.all(User.class)) {
                u.picture = u.picture != null && u.picture == o.id ? null : u.picture;
            }
        }
        if (o instanceof Splash) {
            User u = s.user(o.owner);
            // The owner's splash pointer is cleared only if it named this splash.
            u.splash = u.splash != null && u.splash == o.id ? null : u.splash;
        }
        s.remove(o.id);
        return Req.status("deleted").put("id", String.valueOf(o.id));
    }
}
