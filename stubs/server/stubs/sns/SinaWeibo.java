// Stand-in for the Sina Weibo service (api.t.sina.com.cn, OAuth 1.0a API), for local runs and tests.
package stubs.sns;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Sina Weibo paths the app calls: /oauth/request_token, /oauth/authorize, /oauth/access_token,
 * /users/show.json, /friends/ids.json, /followers/ids.json, /statuses/update.json and
 * /statuses/upload.json. Errors are answered as Sina does: an HTTP error status with
 * {"request", "error_code", "error"}.
 */
public final class SinaWeibo extends WeiboService {

    public static final String HOST = "api.t.sina.com.cn";

    SinaWeibo() {
        // The consumer key and secret the app's code signs with.
        super(HOST, "YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
    }

    @Override
    boolean signsMultipartText() {
        return false;
    }

    @Override
    String accessTokenExtra(Grant g) {
        return "&user_id=" + Req.encode(g.userId);
    }

    @Override
    void handle(Req r) throws IOException, JSONException {
        if (oauthStep(r, "/oauth/", "新浪微博")) {
            return;
        }
        Grant g = authorize(r);
        if (g == null) {
            error(r, 401, "40107", "Oauth Error: signature_invalid or token_rejected");
            return;
        }
        switch (r.path) {
            case "/users/show.json": {
                String id = r.param("user_id") != null ? r.param("user_id") : r.param("uid");
                User u = id != null ? findUser(id) : findByScreenName(r.param("screen_name"));
                if (u == null) {
                    error(r, 400, "20003", "User does not exists!");
                } else {
                    r.json(200, userJson(u));
                }
                return;
            }
            case "/friends/ids.json":
            case "/followers/ids.json": {
                String id = r.param("user_id") != null ? r.param("user_id") : g.userId;
                if (findUser(id) == null) {
                    error(r, 400, "20003", "User does not exists!");
                    return;
                }
                List<String> ids = r.path.startsWith("/friends") ? friendIds(id) : followerIds(id);
                idsPage(r, ids);
                return;
            }
            case "/statuses/update.json":
            case "/statuses/upload.json": {
                if (!"POST".equals(r.method)) {
                    error(r, 405, "10021", "HTTP method is not suported for this request!");
                    return;
                }
                String text = r.param("status");
                byte[] pic = r.files.get("pic");
                boolean upload = r.path.endsWith("upload.json");
                // Only a null or empty status is refused; the real service also rejects statuses
                // longer than 140 characters, which this stub accepts at any length.
                if (text == null || text.isEmpty()) {
                    error(r, 400, "40025", "Error: content is null!");
                    return;
                }
                if (upload && pic == null) {
                    error(r, 400, "40045", "Error: pic is null!");
                    return;
                }
                Post p = addPost(g.userId, text, upload ? pic : null, null);
                JSONObject json = new JSONObject();
                json.put("created_at", date(p.time));
                json.put("id", p.id);
                json.put("text", p.text);
                // The source field is always the fixed string ImageTalk here, whatever consumer
                // key signed the request, whereas the real service fills it from the app the
                // access token was issued to.
                json.put("source", "ImageTalk");
                json.put("user", userJson(findUser(g.userId)));
                r.json(200, json);
                return;
            }
            default:
                error(r, 404, "10001", "Not found");
        }
    }

    /** One page of ids: cursor -1 or 0 starts at the beginning; next_cursor 0 means no more. */
    private void idsPage(Req r, List<String> ids) throws IOException, JSONException {
        int cursor = parse(r.param("cursor"), -1);
        int count = Math.min(parse(r.param("count"), 500), 5000);
        int start = Math.max(cursor, 0);
        int end = Math.min(start + Math.max(count, 1), ids.size());
        JSONArray page = new JSONArray();
        for (int i = start; i < end; i++) {
            page.put(idValue(ids.get(i)));
        }
        JSONObject json = new JSONObject();
        json.put("ids", page);
        json.put("next_cursor", end < ids.size() ? end : 0);
        json.put("previous_cursor", start > 0 ? Math.max(start - count, 0) : 0);
        r.json(200, json);
    }

    private synchronized User findByScreenName(String screenName) {
        for (User u : users.values()) {
            if (u.nick.equals(screenName)) {
                return u;
            }
        }
        return null;
    }

    /**
     * The user object carries only these ten fields; the real service's user object also has
     * counts such as followers_count, friends_count and statuses_count, which are absent here.
     */
    private static JSONObject userJson(User u) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", idValue(u.id));
        json.put("screen_name", u.nick);
        json.put("name", u.name);
        json.put("province", u.province);
        json.put("city", u.city);
        json.put("location", u.location);
        json.put("country", u.country);
        json.put("gender", u.gender);
        json.put("profile_image_url", u.avatar);
        json.put("avatar_large", u.avatar);
        return json;
    }

    /** Sina ids are numbers; other ids are kept as strings. */
    private static Object idValue(String id) {
        try {
            return Long.parseLong(id);
        } catch (NumberFormatException e) {
            return id;
        }
    }

    private static void error(Req r, int status, String code, String message) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        json.put("request", r.path);
        json.put("error_code", code);
        json.put("error", code + ":" + message);
        r.json(status, json);
    }

    private static String date(long seconds) {
        return new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date(seconds * 1000));
    }

    private static int parse(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
