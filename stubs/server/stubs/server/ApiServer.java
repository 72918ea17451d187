// Stand-in for the ImageTalk backend API, for local runs and tests; core: HTTP server, routing, token check, replies (see /work/shared/gaps/api.md).
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import org.json.JSONObject;
import stubs.sns.SnsServer;
import stubs.sns.WeiboService;

/**
 * A small in-memory replacement for the app's backend. Paths are relative to the root
 * ("http://127.0.0.1:PORT/{uid}/feeds"). Every answer is built from the state in {@link Store}.
 */
public class ApiServer {

    /** A route handler; returns a JSONObject, or a {@link Binary} for image/audio downloads. */
    interface Handler {
        Object handle(Req r) throws Exception;
    }

    /** A failure answered as {"error": code} with the given HTTP status. */
    static final class ApiError extends RuntimeException {
        final int status;
        final String code;

        ApiError(int status, String code) {
            super(code);
            this.status = status;
            this.code = code;
        }
    }

    /** Raw bytes answered with their content type (and an ETag of their md5). */
    static final class Binary {
        final byte[] bytes;
        final String type;

        Binary(byte[] bytes, String type) {
            this.bytes = bytes;
            this.type = type;
        }
    }

    private static final class Route {
        String method;
        String[] segs;
        boolean open;
        Handler handler;
        int rank;
    }

    final Store store = new Store();
    /** The UpdateInfo app_update offers when its version_code is higher; null: none published. */
    volatile JSONObject release;
    /** The Weibo stand-in bound accounts belong to; null: none known. */
    private volatile SnsServer weibo;
    private final List<Route> routes = new ArrayList<>();
    private HttpServer http;

    ApiServer() {
        Accounts.register(this);
        Social.register(this);
        Media.register(this);
        Places.register(this);
        Places.hotPlaces(store);
    }

    /** Starts a server on 127.0.0.1; port 0 takes a free port. */
    public static ApiServer start(int port) throws IOException {
        ApiServer s = new ApiServer();
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.http.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread t = new Thread(runnable, "api-server");
            t.setDaemon(true);
            return t;
        }));
        s.http.createContext("/", s::serve);
        s.http.start();
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public static void main(String[] args) throws IOException {
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("ImageTalk API stand-in listening on " + s.baseUrl());
    }

    /** Publishes an UpdateInfo JSON (display_name, version_code, download_url...) for app_update. */
    public void publishRelease(JSONObject updateInfo) {
        release = updateInfo;
    }

    /** The operator sends a user a system notification: type "text", or "photo" about a photo (photoId). */
    public void postSystemNotification(String uid, String type, String message, String photoId) {
        synchronized (store) {
            store.notify(Long.parseLong(uid), 0, type, photoId != null ? Long.parseLong(photoId) : 0, true, message);
        }
    }

    /**
     * The other client records a user's "wake" or "sleep" event with its extra {location, weather}
     * (Region and Weather JSON, either may be left out); returns the event's id.
     */
    public String recordUserEvent(String uid, String type, JSONObject extra) {
        synchronized (store) {
            Store.Event e = store.event(Long.parseLong(uid), type, 0);
            e.object = e.id; // the event is its own object: comments and likes hang on it
            e.extra = extra;
            return String.valueOf(e.id);
        }
    }

    /** Lets account_status read the names of bound Sina/QQ accounts from this Weibo stand-in. */
    public void useWeibo(SnsServer sns) {
        weibo = sns;
    }

    /** The account name the Weibo stand-in holds for a bound uid, or null. */
    String weiboName(String type, String snsUid) {
        SnsServer sns = weibo;
        WeiboService.User u = sns == null ? null : ("sina".equals(type) ? sns.sina : sns.qq).findUser(snsUid);
        return u != null && u.id.equals(snsUid) ? u.name : null;
    }

    /** The fields of the stored records of a kind ("feedback", "report", "rename"), oldest first. */
    public List<JSONObject> records(String kind) {
        synchronized (store) {
            List<JSONObject> list = new ArrayList<>();
            for (Store.Record r : store.all(Store.Record.class)) {
                if (kind.equals(r.kind)) {
                    list.add(r.fields);
                }
            }
            return list;
        }
    }

    /** The last verification code "sent by SMS" to a mobile number (bind_mobile), or null. */
    public String lastSmsCode(String mobile) {
        synchronized (store) {
            for (Store.User u : store.all(Store.User.class)) {
                if (mobile.equals(u.pendingMobile)) {
                    return u.mobileCode;
                }
            }
            return null;
        }
    }

    /** Registers a route that needs a valid token. `{name}` segments are variables. */
    void route(String method, String pattern, Handler h) {
        add(method, pattern, h, false);
    }

    /** Registers a route that works without a token (T0 in api.md, and the downloads). */
    void open(String method, String pattern, Handler h) {
        add(method, pattern, h, true);
    }

    private void add(String method, String pattern, Handler h, boolean open) {
        Route r = new Route();
        r.method = method;
        r.segs = pattern.split("/");
        r.open = open;
        r.handler = h;
        // A literal segment beats a variable, earlier positions weigh more:
        // "messages/inbox" wins over "{peerUid}/inbox", "photos/latest" over "photos/{id}".
        for (int i = 0; i < r.segs.length; i++) {
            if (!r.segs[i].startsWith("{")) {
                r.rank |= 1 << (15 - i);
            }
        }
        routes.add(r);
    }

    private void serve(HttpExchange ex) throws IOException {
        int status = 200;
        Object out;
        try {
            Req r = new Req(this, ex);
            Route best = null;
            Map<String, String> vars = null;
            for (Route route : routes) {
                if (!route.method.equals(r.method) || route.segs.length != r.segs.size()
                        || (best != null && best.rank >= route.rank)) {
                    continue;
                }
                Map<String, String> v = match(route, r.segs);
                if (v != null) {
                    best = route;
                    vars = v;
                }
            }
            if (best == null) {
                throw new ApiError(404, "not_found");
            }
            r.vars.putAll(vars);
            synchronized (store) {
                r.me = store.tokens.get(r.token);
                if (!best.open && r.me == null) {
                    throw new ApiError(401, "invalid_token");
                }
                if (r.me != null) {
                    store.user(r.me).lastActivity = Store.now();
                }
                out = best.handler.handle(r);
            }
        } catch (ApiError e) {
            status = e.status;
            out = "{\"error\":" + JSONObject.quote(e.code) + "}";
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = "{\"error\":\"server_error\"}";
        }
        if (out instanceof Binary) {
            sendBinary(ex, (Binary) out);
        } else {
            byte[] body = String.valueOf(out).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    private static Map<String, String> match(Route route, List<String> segs) {
        Map<String, String> vars = new HashMap<>();
        for (int i = 0; i < route.segs.length; i++) {
            String p = route.segs[i];
            if (p.startsWith("{")) {
                vars.put(p.substring(1, p.length() - 1), segs.get(i));
            } else if (!p.equals(segs.get(i))) {
                return null;
            }
        }
        return vars;
    }

    /** Sends bytes with an md5 ETag; answers 304 when If-None-Match names the same md5. */
    private static void sendBinary(HttpExchange ex, Binary b) throws IOException {
        String etag = "\"" + md5(b.bytes) + "\"";
        ex.getResponseHeaders().set("Content-Type", b.type);
        ex.getResponseHeaders().set("ETag", etag);
        if (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
            ex.sendResponseHeaders(304, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(200, b.bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b.bytes);
        }
    }

    static String md5(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(bytes)) {
                sb.append(String.format("%02x", x));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }
}
