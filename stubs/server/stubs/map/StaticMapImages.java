// Stand-in for the static map image services the app's code names (maps.google.com /maps/api/staticmap, api.map.baidu.com /staticimage), for local runs and tests: a renderer that answers any static-map request with a plain image of the requested size.
package stubs.map;

import com.sun.net.httpserver.HttpExchange;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Draws no map data: the answer is a PNG of one solid colour at the size the request names (Google's
 * size=WIDTHxHEIGHT, Baidu's width and height; 400x300 when it names none). The port-80 stand-in,
 * stubs.sns.SnsServer, hands it the requests for these hosts, which stubs/server/stubs/sns/hosts
 * points at 127.0.0.1.
 */
public final class StaticMapImages {

    public static final List<String> HOSTS = Arrays.asList("maps.google.com", "api.map.baidu.com");

    private StaticMapImages() {
    }

    /** Whether a request's Host header names one of the map hosts. */
    public static boolean serves(String host) {
        return host != null && HOSTS.contains(host.toLowerCase().replaceFirst(":80$", ""));
    }

    public static void serve(HttpExchange ex) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String[] size = query.getOrDefault("size",
                query.getOrDefault("width", "400") + "x" + query.getOrDefault("height", "300")).split("x");
        // Width and height are drawn as given, with no upper bound, whereas Google's Static Maps
        // API limits size to 640 pixels a side at scale 1.
        BufferedImage image = new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]),
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xe8e4d8));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, png.size());
        try (OutputStream out = ex.getResponseBody()) {
            png.writeTo(out);
        }
    }
}
