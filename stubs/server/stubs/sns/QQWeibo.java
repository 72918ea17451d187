// Stand-in for the QQ Weibo service (open.t.qq.com, OAuth 1.0a API), for local runs and tests.
package stubs.sns;

import java.io.IOException;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The QQ Weibo paths the app calls: /cgi-bin/request_token, /cgi-bin/authorize,
 * /cgi-bin/access_token, /api/user/info, /api/user/other_info, /api/friends/mutual_list,
 * /api/t/add_pic, /api/t/add_pic_url and /api/private/add. API answers are HTTP 200 with
 * {"ret", "errcode", "msg", "data"}; ret 0 is success, 3 a failed signature or token, 1 a bad
 * parameter.
 */
public final class QQWeibo extends WeiboService {

    public static final String HOST = "open.t.qq.com";

    QQWeibo() {
        // The app key and secret the app's code signs with.
        super(HOST, "YOUR_QQWEIBO_APP_KEY", "YOUR_QQWEIBO_APP_SECRET");
    }

    @Override
    boolean signsMultipartText() {
        return true;
    }

    @Override
    String accessTokenExtra(Grant g) {
        return "&name=" + Req.encode(findUser(g.userId).name);
    }

    @Override
    void handle(Req r) throws IOException, JSONException {
        if (oauthStep(r, "/cgi-bin/", "腾讯微博")) {
            return;
        }
        if (!r.path.startsWith("/api/")) {
            r.text(404, "");
            return;
        }
        Grant g = authorize(r);
        if (g == null) {
            reply(r, 3, 1, "check sign error", null);
            return;
        }
        switch (r.path) {
            case "/api/user/info":
                reply(r, 0, 0, "ok", userJson(findUser(g.userId)));
                return;
            case "/api/user/other_info": {
                String id = r.param("fopenid") != null ? r.param("fopenid") : r.param("name");
                User u = id == null ? null : findUser(id);
                if (u == null) {
                    reply(r, 1, 0, "user not exist", null);
                } else {
                    reply(r, 0, 0, "ok", userJson(u));
                }
                return;
            }
            case "/api/friends/mutual_list": {
                String id = r.param("fopenid") != null ? r.param("fopenid") : g.userId;
                if (findUser(id) == null) {
                    reply(r, 1, 0, "user not exist", null);
                    return;
                }
                List<String> ids = mutualIds(id);
                int start = Math.max(parse(r.param("startindex"), 0), 0);
                int reqnum = Math.max(parse(r.param("reqnum"), 30), 1);
                int end = Math.min(start + reqnum, ids.size());
                if (start >= end) {
                    // No (more) mutual friends: data is null.
                    reply(r, 0, 0, "ok", null);
                    return;
                }
                JSONArray info = new JSONArray();
                for (int i = start; i < end; i++) {
                    User u = findUser(ids.get(i));
                    JSONObject item = new JSONObject();
                    item.put("openid", u.id);
                    item.put("name", u.name);
                    item.put("nick", u.nick);
                    item.put("headurl", u.avatar);
                    item.put("sex", sex(u));
                    item.put("location", u.location);
                    info.put(item);
                }
                JSONObject data = new JSONObject();
                data.put("info", info);
                // 0: there is a next page; 1: there is not.
                data.put("hasnext", end < ids.size() ? 0 : 1);
                data.put("timestamp", System.currentTimeMillis() / 1000);
                reply(r, 0, 0, "ok", data);
                return;
            }
            case "/api/t/add_pic":
            case "/api/t/add_pic_url": {
                if (!"POST".equals(r.method)) {
                    reply(r, 1, 0, "method not allowed", null);
                    return;
                }
                String content = r.param("content") == null ? "" : r.param("content");
                byte[] pic = r.files.get("pic");
                String picUrl = r.param("pic_url");
                boolean upload = r.path.endsWith("add_pic");
                if (upload ? pic == null : (picUrl == null || picUrl.isEmpty())) {
                    reply(r, 1, 0, "pic is empty", null);
                    return;
                }
                Post p = addPost(g.userId, content, upload ? pic : null, upload ? null : picUrl);
                reply(r, 0, 0, "ok", created(p.id, p.time));
                return;
            }
            case "/api/private/add": {
                if (!"POST".equals(r.method)) {
                    reply(r, 1, 0, "method not allowed", null);
                    return;
                }
                String to = r.param("fopenid") != null ? r.param("fopenid") : r.param("name");
                User receiver = to == null ? null : findUser(to);
                String content = r.param("content");
                if (receiver == null || content == null || content.isEmpty()) {
                    reply(r, 1, 0, "param error", null);
                    return;
                }
                Message m = addMessage(g.userId, receiver.id, content);
                reply(r, 0, 0, "ok", created(m.id, m.time));
                return;
            }
            default:
                reply(r, 1, 0, "api not found", null);
        }
    }

    private static JSONObject userJson(User u) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("openid", u.id);
        json.put("name", u.name);
        json.put("nick", u.nick);
        json.put("head", u.avatar);
        json.put("sex", sex(u));
        json.put("location", u.location);
        json.put("country_code", u.country);
        json.put("province_code", u.province);
        json.put("city_code", u.city);
        json.put("email", "");
        return json;
    }

    /** 1 male, 2 female, 0 unknown. */
    private static int sex(User u) {
        return "m".equals(u.gender) ? 1 : "f".equals(u.gender) ? 2 : 0;
    }

    private static JSONObject created(long id, long time) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("id", String.valueOf(id));
        data.put("time", time);
        return data;
    }

    private static void reply(Req r, int ret, int errcode, String msg, JSONObject data) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        json.put("ret", ret);
        json.put("errcode", errcode);
        json.put("msg", msg);
        json.put("data", data == null ? JSONObject.NULL : data);
        r.json(200, json);
    }

    private static int parse(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
