// Stand-in for the Sina Weibo and QQ Weibo services, for local runs and tests: one parsed request and the replies.
package stubs.sns;

import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

/**
 * A request as the services read it: query, urlencoded form or multipart body, and the OAuth
 * protocol parameters from the Authorization header or the query.
 */
final class Req {

    final HttpExchange ex;
    final String method;
    final String path;
    /** Host name the client asked for (Host header, without ":80"). */
    final String host;
    /** Query, form and multipart text fields; a later value of the same name wins. */
    final Map<String, String> params = new LinkedHashMap<>();
    /** oauth_* parameters from the header and the query. */
    final Map<String, String> oauth = new LinkedHashMap<>();
    /** Multipart file parts by field name. */
    final Map<String, byte[]> files = new HashMap<>();
    /** Query, header and form parameters but oauth_signature, as they enter the signature base string. */
    private final List<String[]> signed = new ArrayList<>();
    /** Multipart text fields, signed only by services that sign them. */
    private final List<String[]> multipartText = new ArrayList<>();

    Req(HttpExchange ex, String defaultHost) throws IOException {
        this.ex = ex;
        this.method = ex.getRequestMethod().toUpperCase();
        this.path = ex.getRequestURI().getPath();
        String h = ex.getRequestHeaders().getFirst("Host");
        if (h == null || h.isEmpty()) {
            h = defaultHost;
        }
        h = h.toLowerCase();
        if (h.endsWith(":80")) {
            h = h.substring(0, h.length() - 3);
        }
        this.host = h;
        parseForm(ex.getRequestURI().getRawQuery());
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("OAuth ")) {
            for (String item : auth.substring(6).split(",")) {
                int eq = item.indexOf('=');
                if (eq < 0) {
                    continue;
                }
                String name = item.substring(0, eq).trim();
                String value = item.substring(eq + 1).trim();
                if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) {
                    value = value.substring(1, value.length() - 1);
                }
                value = decode(value);
                if (name.startsWith("oauth_")) {
                    oauth.put(name, value);
                    if (!"oauth_signature".equals(name)) {
                        signed.add(new String[] {name, value});
                    }
                }
            }
        }
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            parseMultipart(body, type);
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8));
        }
    }

    String param(String name) {
        return params.get(name);
    }

    /** The parameters a signature covers; multipart text fields only when asked. */
    List<String[]> signedParams(boolean withMultipartText) {
        List<String[]> all = new ArrayList<>(signed);
        if (withMultipartText) {
            all.addAll(multipartText);
        }
        return all;
    }

    private void parseForm(String raw) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            if (name.startsWith("oauth_")) {
                oauth.put(name, value);
            } else {
                params.put(name, value);
            }
            if (!"oauth_signature".equals(name)) {
                signed.add(new String[] {name, value});
            }
        }
    }

    private void parseMultipart(byte[] body, String type) {
        int b = type.indexOf("boundary=");
        if (b < 0) {
            return;
        }
        String boundary = type.substring(b + 9).trim();
        int semi = boundary.indexOf(';');
        if (semi >= 0) {
            boundary = boundary.substring(0, semi).trim();
        }
        if (boundary.startsWith("\"") && boundary.endsWith("\"")) {
            boundary = boundary.substring(1, boundary.length() - 1);
        }
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF after the boundary line
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headEnd + 4);
            if (next < 0) {
                break;
            }
            byte[] content = new byte[next - (headEnd + 4)];
            System.arraycopy(body, headEnd + 4, content, 0, content.length);
            String name = headerAttr(head, "name");
            if (name != null) {
                if (headerAttr(head, "filename") != null) {
                    files.put(name, content);
                } else {
                    String value = new String(content, StandardCharsets.UTF_8);
                    params.put(name, value);
                    multipartText.add(new String[] {name, value});
                }
            }
            pos = next + 2;
        }
    }

    private static String headerAttr(String head, String attr) {
        for (String line : head.split("\r\n")) {
            if (!line.toLowerCase().startsWith("content-disposition:")) {
                continue;
            }
            for (String item : line.split(";")) {
                item = item.trim();
                if (item.startsWith(attr + "=")) {
                    String v = item.substring(attr.length() + 1);
                    if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2) {
                        v = v.substring(1, v.length() - 1);
                    }
                    return v;
                }
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** RFC 3986 encoding, as OAuth 1.0a signs parameters. */
    static String encode(String s) {
        if (s == null) {
            return "";
        }
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A")
                .replace("%7E", "~");
    }

    void json(int status, JSONObject body) throws IOException {
        send(status, "application/json; charset=UTF-8", body.toString());
    }

    void text(int status, String body) throws IOException {
        send(status, "text/plain; charset=UTF-8", body);
    }

    void html(int status, String body) throws IOException {
        send(status, "text/html; charset=UTF-8", body);
    }

    void redirect(String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    private void send(int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
