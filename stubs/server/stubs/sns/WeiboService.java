// Stand-in for the Sina Weibo and QQ Weibo services, for local runs and tests: users, follows, OAuth 1.0a and posts of one service.
package stubs.sns;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONException;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * One Weibo service kept in memory: its users and who follows whom, the apps registered with it,
 * the OAuth 1.0a request and access tokens it has handed out, and the posts and private messages
 * sent through it. Every request but the request-token step and the authorize page must carry an
 * access token this service issued, signed with HMAC-SHA1 by the app's consumer secret and the
 * token secret.
 */
public abstract class WeiboService {

    /** A user of the service. Fields may be changed by tests after {@link #addUser}. */
    public static final class User {
        public final String id;
        /** Account name (QQ "name"; Sina "name"). */
        public String name;
        /** Display name (QQ "nick"; Sina "screen_name"). */
        public String nick;
        /** "m", "f" or "n". */
        public String gender = "n";
        public String location = "";
        public String country = "";
        public String province = "";
        public String city = "";
        /** Head picture address; empty when the user has none. */
        public String avatar = "";

        User(String id, String name, String nick) {
            this.id = id;
            this.name = name;
            this.nick = nick;
        }
    }

    /** A status (weibo) posted through the service. */
    public static final class Post {
        public final long id;
        public final String userId;
        public final String text;
        /** Uploaded picture bytes, or null. */
        public final byte[] picture;
        /** Picture address posted by URL, or null. */
        public final String pictureUrl;
        public final long time;

        Post(long id, String userId, String text, byte[] picture, String pictureUrl) {
            this.id = id;
            this.userId = userId;
            this.text = text;
            this.picture = picture;
            this.pictureUrl = pictureUrl;
            this.time = System.currentTimeMillis() / 1000;
        }
    }

    /** A private message sent through the service. */
    public static final class Message {
        public final long id;
        public final String fromId;
        public final String toId;
        public final String text;
        public final long time;

        Message(long id, String fromId, String toId, String text) {
            this.id = id;
            this.fromId = fromId;
            this.toId = toId;
            this.text = text;
            this.time = System.currentTimeMillis() / 1000;
        }
    }

    /** A request token between the request-token step and the access-token step. */
    static final class RequestToken {
        final String token;
        final String secret;
        final String consumerKey;
        final String callback;
        String userId;
        String verifier;

        RequestToken(String token, String secret, String consumerKey, String callback) {
            this.token = token;
            this.secret = secret;
            this.consumerKey = consumerKey;
            this.callback = callback;
        }
    }

    /** An access token: the app it was issued to and the user who approved it. */
    static final class Grant {
        final String token;
        final String secret;
        final String consumerKey;
        final String userId;

        Grant(String token, String secret, String consumerKey, String userId) {
            this.token = token;
            this.secret = secret;
            this.consumerKey = consumerKey;
            this.userId = userId;
        }
    }

    /** Host name the service's URLs name. */
    final String host;
    /** Consumer key to consumer secret of the apps registered with the service. */
    final Map<String, String> consumers = new HashMap<>();
    final Map<String, User> users = new LinkedHashMap<>();
    /** User id to the ids of the users that user follows. */
    final Map<String, Set<String>> follows = new HashMap<>();
    final Map<String, RequestToken> requestTokens = new HashMap<>();
    final Map<String, Grant> grants = new HashMap<>();
    final List<Post> posts = new ArrayList<>();
    final List<Message> messages = new ArrayList<>();
    private long nextId = 1000;
    private final SecureRandom random = new SecureRandom();

    WeiboService(String host, String consumerKey, String consumerSecret) {
        this.host = host;
        consumers.put(consumerKey, consumerSecret);
    }

    // ---- seeding and reading state, for tests and local runs ----

    /** Adds a user (or returns the one with that id). */
    public synchronized User addUser(String id, String name, String nick) {
        User user = users.get(id);
        if (user == null) {
            user = new User(id, name, nick);
            users.put(id, user);
            follows.put(id, new LinkedHashSet<>());
        }
        return user;
    }

    /** The user with this id, or else with this account name; null when none. */
    public synchronized User findUser(String idOrName) {
        User user = users.get(idOrName);
        if (user == null) {
            for (User u : users.values()) {
                if (u.name.equals(idOrName)) {
                    return u;
                }
            }
        }
        return user;
    }

    /** followerId follows friendId (friendId becomes one of followerId's friends). */
    public synchronized void follow(String followerId, String friendId) {
        follows.get(followerId).add(friendId);
    }

    /** Both follow each other. */
    public synchronized void befriend(String a, String b) {
        follow(a, b);
        follow(b, a);
    }

    /**
     * The authorize page's approval: the named user (id or account name) approves the request
     * token. Returns the address the page redirects to (the app's callback with oauth_token and
     * oauth_verifier), or null when the token or the user is unknown.
     */
    public synchronized String approve(String requestToken, String user) {
        RequestToken rt = requestTokens.get(requestToken);
        User u = findUser(user);
        if (rt == null || u == null) {
            return null;
        }
        rt.userId = u.id;
        rt.verifier = newSecret().substring(0, 8);
        return withParams(rt.callback, "oauth_token=" + Req.encode(rt.token) + "&oauth_verifier="
                + Req.encode(rt.verifier));
    }

    /** The authorize page's refusal: drops the token; returns the callback address without a verifier. */
    public synchronized String deny(String requestToken) {
        RequestToken rt = requestTokens.remove(requestToken);
        if (rt == null) {
            return null;
        }
        return withParams(rt.callback, "oauth_token=" + Req.encode(rt.token) + "&error=access_denied");
    }

    /** An access token and secret for the user, as if the app had gone through the OAuth steps. */
    public synchronized String[] issueAccessToken(String userId) {
        Grant g = newGrant(consumers.keySet().iterator().next(), userId);
        return new String[] {g.token, g.secret};
    }

    public synchronized List<Post> posts() {
        return new ArrayList<>(posts);
    }

    public synchronized List<Message> messages() {
        return new ArrayList<>(messages);
    }

    // ---- for the services ----

    /** Answers a request for this service. */
    abstract void handle(Req r) throws IOException, JSONException;

    /** Whether the signature covers multipart text fields (QQ signs them, Sina does not). */
    abstract boolean signsMultipartText();

    /** What the access-token reply carries after the token and its secret (Sina: user_id, QQ: name). */
    abstract String accessTokenExtra(Grant g);

    /**
     * Answers the three OAuth steps under prefix (request_token, authorize, access_token); false
     * for any other path.
     */
    boolean oauthStep(Req r, String prefix, String serviceName) throws IOException {
        if (r.path.equals(prefix + "request_token")) {
            String reply = requestToken(r);
            if (reply == null) {
                r.text(401, "oauth_problem=signature_invalid");
            } else {
                r.text(200, reply);
            }
        } else if (r.path.equals(prefix + "authorize")) {
            authorizePage(r, serviceName);
        } else if (r.path.equals(prefix + "access_token")) {
            Grant g = accessToken(r);
            if (g == null) {
                r.text(401, "oauth_problem=token_rejected");
            } else {
                r.text(200, "oauth_token=" + Req.encode(g.token) + "&oauth_token_secret="
                        + Req.encode(g.secret) + accessTokenExtra(g));
            }
        } else {
            return false;
        }
        return true;
    }

    /** Friends of the user: those the user follows. */
    synchronized List<String> friendIds(String userId) {
        Set<String> ids = follows.get(userId);
        return ids == null ? new ArrayList<>() : new ArrayList<>(ids);
    }

    /** Followers of the user: those who follow the user. */
    synchronized List<String> followerIds(String userId) {
        List<String> ids = new ArrayList<>();
        for (Map.Entry<String, Set<String>> e : follows.entrySet()) {
            if (e.getValue().contains(userId)) {
                ids.add(e.getKey());
            }
        }
        return ids;
    }

    /** Those the user follows who follow the user back. */
    synchronized List<String> mutualIds(String userId) {
        List<String> ids = friendIds(userId);
        ids.retainAll(followerIds(userId));
        return ids;
    }

    synchronized Post addPost(String userId, String text, byte[] picture, String pictureUrl) {
        Post p = new Post(nextId++, userId, text, picture, pictureUrl);
        posts.add(p);
        return p;
    }

    synchronized Message addMessage(String fromId, String toId, String text) {
        Message m = new Message(nextId++, fromId, toId, text);
        messages.add(m);
        return m;
    }

    /** The request-token step: "oauth_token=..&oauth_token_secret=..", or null when refused. */
    synchronized String requestToken(Req r) {
        String consumerKey = r.oauth.get("oauth_consumer_key");
        String secret = consumers.get(consumerKey);
        String callback = r.oauth.get("oauth_callback");
        if (secret == null || callback == null || !signatureValid(r, secret, "")) {
            return null;
        }
        RequestToken rt = new RequestToken(newSecret(), newSecret(), consumerKey, callback);
        requestTokens.put(rt.token, rt);
        return "oauth_token=" + Req.encode(rt.token) + "&oauth_token_secret=" + Req.encode(rt.secret)
                + "&oauth_callback_confirmed=true";
    }

    /** The access-token step: the grant for an approved request token and its verifier, or null. */
    synchronized Grant accessToken(Req r) {
        RequestToken rt = requestTokens.get(r.oauth.get("oauth_token"));
        if (rt == null || rt.verifier == null || !rt.verifier.equals(r.oauth.get("oauth_verifier"))
                || !rt.consumerKey.equals(r.oauth.get("oauth_consumer_key"))
                || !signatureValid(r, consumers.get(rt.consumerKey), rt.secret)) {
            return null;
        }
        requestTokens.remove(rt.token);
        return newGrant(rt.consumerKey, rt.userId);
    }

    /** The grant of a signed API request, or null when the token is unknown or the signature wrong. */
    synchronized Grant authorize(Req r) {
        Grant g = grants.get(r.oauth.get("oauth_token"));
        if (g == null || !g.consumerKey.equals(r.oauth.get("oauth_consumer_key"))
                || !signatureValid(r, consumers.get(g.consumerKey), g.secret)) {
            return null;
        }
        return g;
    }

    /** The request token named by the authorize page's oauth_token, or null. */
    synchronized RequestToken pendingToken(String token) {
        return token == null ? null : requestTokens.get(token);
    }

    /** The authorize page: GET shows it, POST approves (action=allow) or refuses it. */
    void authorizePage(Req r, String serviceName) throws IOException {
        String token = r.param("oauth_token");
        if (token == null) {
            token = r.oauth.get("oauth_token");
        }
        if (pendingToken(token) == null) {
            r.html(400, "<html><body><p>授权请求无效或已过期</p></body></html>");
            return;
        }
        // Approval needs only an existing user id or account name typed into the form, with no
        // password, unlike the real authorize page, where the user signs in to the account before
        // granting access.
        if ("POST".equals(r.method)) {
            if (!"allow".equals(r.param("action"))) {
                r.redirect(deny(token));
                return;
            }
            String location = approve(token, r.param("userId") == null ? "" : r.param("userId"));
            if (location != null) {
                r.redirect(location);
                return;
            }
        }
        boolean failed = "POST".equals(r.method);
        r.html(200, "<html><head><meta charset=\"UTF-8\"><title>" + serviceName + "授权</title></head><body>"
                + "<p>ImageTalk 请求访问你的" + serviceName + "帐号</p>"
                + (failed ? "<p>帐号不存在</p>" : "")
                + "<form method=\"post\" action=\"" + r.path + "\">"
                + "<input type=\"hidden\" name=\"oauth_token\" value=\"" + Req.encode(token) + "\">"
                + "帐号：<input type=\"text\" name=\"userId\">"
                + "<button type=\"submit\" name=\"action\" value=\"allow\">授权</button>"
                + "<button type=\"submit\" name=\"action\" value=\"deny\">取消</button>"
                + "</form></body></html>");
    }

    private Grant newGrant(String consumerKey, String userId) {
        Grant g = new Grant(newSecret(), newSecret(), consumerKey, userId);
        grants.put(g.token, g);
        return g;
    }

    /** HMAC-SHA1 over method, http://host/path and the sorted encoded parameters (OAuth 1.0a 3.4). */
    private boolean signatureValid(Req r, String consumerSecret, String tokenSecret) {
        // The signature is the only check here: oauth_timestamp, oauth_nonce and
        // oauth_signature_method are never read, so the same signed request is accepted any number
        // of times and a non-HMAC-SHA1 method is not refused by name. Under OAuth 1.0a, a provider
        // checks the timestamp and refuses a nonce it has already seen with that timestamp and
        // token.
        String given = r.oauth.get("oauth_signature");
        if (given == null || consumerSecret == null) {
            return false;
        }
        List<String[]> params = new ArrayList<>();
        for (String[] p : r.signedParams(signsMultipartText())) {
            params.add(new String[] {Req.encode(p[0]), Req.encode(p[1])});
        }
        params.sort((a, b) -> a[0].equals(b[0]) ? a[1].compareTo(b[1]) : a[0].compareTo(b[0]));
        StringBuilder normalized = new StringBuilder();
        for (String[] p : params) {
            if (normalized.length() > 0) {
                normalized.append('&');
            }
            normalized.append(p[0]).append('=').append(p[1]);
        }
        String base = r.method + "&" + Req.encode("http://" + r.host + r.path) + "&"
                + Req.encode(normalized.toString());
        String key = Req.encode(consumerSecret) + "&" + Req.encode(tokenSecret);
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String expected = Base64.getEncoder().encodeToString(
                    mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
            return expected.equals(given);
        } catch (Exception e) {
            return false;
        }
    }

    private String newSecret() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    private static String withParams(String url, String query) {
        return url + (url.indexOf('?') < 0 ? "?" : "&") + query;
    }
}
