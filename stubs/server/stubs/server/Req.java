// Stand-in for the ImageTalk backend API, for local runs and tests; one parsed request: path, query, form/multipart/JSON body, token, paging.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses one HTTP exchange when constructed. It decodes the path into segments, with a literal
 * plus kept as a plus. It reads the query string. By Content-Type it either splits a multipart
 * body into text fields (form) and file bytes (files), or keeps the raw body as a string and
 * parses it as a urlencoded form when the type says so. It takes the token from the Authorization
 * header and builds the base URL from Host. Nothing in this class fills vars or sets me, so var(),
 * user(), self() and me() depend on whoever does. The argument helpers look in form before query
 * and treat blank values as absent. page() slices a list by start/count into a count/data/paging
 * envelope, and lookups fail with ApiServer.ApiError 400, 401, 403 or 404.
 */
final class Req {
    private static final Pattern TOKEN = Pattern.compile("Token\\s+token=\"([^\"]*)\"");
    private static final Pattern PARAM = Pattern.compile("(\\w+)=\"?([^\";]*)\"?");

    final ApiServer server;
    final Store store;
    final String method;
    final List<String> segs = new ArrayList<>();
    final Map<String, String> vars = new HashMap<>();
    final Map<String, String> query = new HashMap<>();
    final Map<String, String> form = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final String token;
    final String base;
    final String photoSize;
    String body;
    /** The token's user id, or null. */
    Long me;

    Req(ApiServer server, HttpExchange ex) throws IOException {
        this.server = server;
        this.store = server.store;
        method = ex.getRequestMethod();
        for (String s : ex.getRequestURI().getRawPath().split("/")) {
            if (!s.isEmpty()) {
                segs.add(URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8));
            }
        }
        parseForm(ex.getRequestURI().getRawQuery(), query);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Matcher m = auth == null ? null : TOKEN.matcher(auth);
        token = m != null && m.find() ? m.group(1) : null;
        String host = ex.getRequestHeaders().getFirst("Host");
        base = "http://" + (host != null ? host : "127.0.0.1:" + server.port());
        photoSize = ex.getRequestHeaders().getFirst("X-PHOTO-SIZE");
        byte[] raw = ApiServer.readAll(ex.getRequestBody());
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data")) {
            parseMultipart(raw, param(type, "boundary"));
        } else if (raw.length > 0) {
            body = new String(raw, charset(type));
            if (type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(body, form);
            }
        }
    }

    /** Fills map from a k=v&k=v string, keys as sent; the last value of a repeated key wins; `+` and %20 are spaces. */
    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            into.put(k, v);
        }
    }

    private static String param(String header, String name) {
        Matcher m = PARAM.matcher(header);
        while (m.find()) {
            if (m.group(1).equalsIgnoreCase(name)) {
                return m.group(2);
            }
        }
        return null;
    }

    private static Charset charset(String contentType) {
        String cs = param(contentType, "charset");
        return cs != null && Charset.isSupported(cs) ? Charset.forName(cs) : StandardCharsets.UTF_8;
    }

    /** multipart/form-data: parts with a filename go to files, the others to form. */
    private void parseMultipart(byte[] raw, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(raw, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < raw.length && raw[start] == '-' && raw[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF after the delimiter
            int next = indexOf(raw, delim, start);
            if (next < 0) {
                break;
            }
            int headEnd = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || headEnd > next) {
                break;
            }
            String head = new String(raw, start, headEnd - start, StandardCharsets.UTF_8);
            int dataStart = headEnd + 4;
            int dataEnd = Math.max(dataStart, next - 2); // CRLF before the next delimiter
            String name = null;
            String fileName = null;
            String partType = "text/plain";
            for (String line : head.split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    name = param(line, "name");
                    fileName = param(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    partType = line.substring(line.indexOf(':') + 1).trim();
                }
            }
            if (name != null) {
                byte[] data = Arrays.copyOfRange(raw, dataStart, dataEnd);
                if (fileName != null) {
                    files.put(name, data);
                } else {
                    form.put(name, new String(data, charset(partType)));
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- arguments ----

    String var(String name) {
        return vars.get(name);
    }

    /** A form field (form or multipart), else a query parameter; null or blank gives null. */
    String arg(String name) {
        String v = form.containsKey(name) ? form.get(name) : query.get(name);
        return v == null || v.trim().isEmpty() ? null : v.trim();
    }

    String arg(String name, String def) {
        String v = arg(name);
        return v != null ? v : def;
    }

    Double num(String name) {
        String v = arg(name);
        try {
            return v == null ? null : Double.valueOf(v);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    int intArg(String name, int def) {
        Double d = num(name);
        return d == null ? def : d.intValue();
    }

    /** A comma list (`ids=1,2, 3`), items trimmed, blanks dropped. */
    List<String> list(String name) {
        List<String> out = new ArrayList<>();
        String v = arg(name);
        if (v != null) {
            for (String s : v.split(",")) {
                if (!s.trim().isEmpty()) {
                    out.add(s.trim());
                }
            }
        }
        return out;
    }

    List<Long> ids(String name) {
        List<Long> out = new ArrayList<>();
        for (String s : list(name)) {
            Long id = Store.parseId(s);
            if (id != null) {
                out.add(id);
            }
        }
        return out;
    }

    JSONObject jsonBody() {
        try {
            return body == null ? new JSONObject() : new JSONObject(body);
        } catch (Exception e) {
            throw new ApiServer.ApiError(400, "invalid_request");
        }
    }

    /** The device fields sent with posts, kept as client_info. */
    JSONObject clientInfo() throws JSONException {
        JSONObject c = new JSONObject();
        for (String k : new String[] {"manufacturer", "model", "platform", "platform_version", "client_version"}) {
            Store.put(c, k, arg(k));
        }
        return c.length() == 0 ? null : c;
    }

    // ---- users ----

    /** The token's user; 401 invalid_token without one. */
    Store.User me() {
        if (me == null) {
            throw new ApiServer.ApiError(401, "invalid_token");
        }
        return store.user(me);
    }

    /** The user named by a path variable ("me" is the token's user); 404 not_found when unknown. */
    Store.User user(String varName) {
        String v = var(varName);
        if ("me".equals(v)) {
            return me();
        }
        Object o = store.get(Store.parseId(v));
        if (!(o instanceof Store.User)) {
            throw new ApiServer.ApiError(404, "not_found");
        }
        return (Store.User) o;
    }

    /** Like user(), but it must be the token's own user; 403 access_denied otherwise. */
    Store.User self(String varName) {
        Store.User u = user(varName);
        if (me == null || u.id != me) {
            throw new ApiServer.ApiError(403, "access_denied");
        }
        return u;
    }

    /** The object with this id, of the given kind; 404 not_found otherwise. */
    <T> T find(Class<T> kind, String id) {
        Object o = store.get(Store.parseId(id));
        if (!kind.isInstance(o)) {
            throw new ApiServer.ApiError(404, "not_found");
        }
        return kind.cast(o);
    }

    // ---- replies ----

    static JSONObject status(String s) throws JSONException {
        return new JSONObject().put("status", s);
    }

    /** The pixel size asked for by X-PHOTO-SIZE (`normal=640;small=120`), or def. */
    int photoSize(String kind, int def) {
        if (photoSize != null) {
            for (String part : photoSize.split(";")) {
                String[] kv = part.split("=");
                if (kv.length == 2 && kv[0].trim().equals(kind)) {
                    try {
                        return Integer.parseInt(kv[1].trim());
                    } catch (NumberFormatException e) {
                        return def;
                    }
                }
            }
        }
        return def;
    }

    /**
     * The list envelope {count, data, paging{prev?, next?}} over the whole list, using the last
     * start/count of the query; next is there only when more remain.
     */
    JSONObject page(List<JSONObject> all, int defCount) throws JSONException {
        int start = Math.max(0, intArg("start", 0));
        int count = intArg("count", defCount);
        if (count <= 0) {
            count = defCount;
        }
        JSONArray data = new JSONArray();
        for (int i = start; i < Math.min(all.size(), start + count); i++) {
            data.put(all.get(i));
        }
        JSONObject paging = new JSONObject();
        if (start + count < all.size()) {
            paging.put("next", new JSONObject().put("start", start + count).put("count", count));
        }
        if (start > 0) {
            paging.put("prev", new JSONObject().put("start", Math.max(0, start - count)).put("count", count));
        }
        return new JSONObject().put("count", all.size()).put("data", data).put("paging", paging);
    }

    /** {count, data} for an embedded collection. */
    static JSONObject coll(List<JSONObject> items) throws JSONException {
        return new JSONObject().put("count", items.size()).put("data", new JSONArray(items));
    }
}
