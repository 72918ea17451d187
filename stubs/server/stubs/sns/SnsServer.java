// Stand-in for the Sina Weibo and QQ Weibo services, for local runs and tests: the HTTP server for both hosts.
package stubs.sns;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import stubs.map.LocationApi;
import stubs.map.StaticMapImages;

/**
 * Serves the two Weibo hosts the app's code names, api.t.sina.com.cn and open.t.qq.com, over
 * plain http on 127.0.0.1. The code's URLs stay as they are (http, port 80): the run and the tests
 * point those host names at 127.0.0.1 with the JVM setting
 * -Djdk.net.hosts.file=FILE, and this server listens on port 80. A request goes to the service
 * named by its Host header, or else by its path (/cgi-bin/ and /api/ are QQ's).
 */
public final class SnsServer {

    public final SinaWeibo sina = new SinaWeibo();
    public final QQWeibo qq = new QQWeibo();
    /** The location API (www.google.com/loc/json), served on this port too. */
    public final LocationApi location = new LocationApi();
    private HttpServer http;

    /** Starts both services on 127.0.0.1; the app's URLs need port 80 (0 takes a free port). */
    public static SnsServer start(int port) throws IOException {
        SnsServer s = new SnsServer();
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.http.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread t = new Thread(runnable, "sns-server");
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

    private void serve(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            String path = ex.getRequestURI().getPath();
            if (StaticMapImages.serves(host)) { // the static map images, served on this port too
                StaticMapImages.serve(ex);
                return;
            }
            if (LocationApi.serves(host)) {
                location.serve(ex);
                return;
            }
            WeiboService service;
            if (host != null && host.toLowerCase().startsWith(QQWeibo.HOST)) {
                service = qq;
            } else if (host != null && host.toLowerCase().startsWith(SinaWeibo.HOST)) {
                service = sina;
            } else {
                service = path.startsWith("/cgi-bin/") || path.startsWith("/api/") ? qq : sina;
            }
            service.handle(new Req(ex, service.host));
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (IOException alreadySent) {
                // the reply had started
            }
        } finally {
            ex.close();
        }
    }

    /**
     * Local run: java stubs.sns.SnsServer [port] (port 80 by default, which needs root). Seeds
     * two users on each service who follow each other, so the authorize page can be approved
     * as "demo1" or "demo2".
     */
    public static void main(String[] args) throws IOException {
        SnsServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
        s.sina.addUser("1000001", "demo1", "演示一");
        s.sina.addUser("1000002", "demo2", "演示二");
        s.sina.befriend("1000001", "1000002");
        s.qq.addUser("0000000000000000000000000000a001", "demo1", "演示一");
        s.qq.addUser("0000000000000000000000000000a002", "demo2", "演示二");
        s.qq.befriend("0000000000000000000000000000a001", "0000000000000000000000000000a002");
        System.out.println("Sina/QQ Weibo stand-in listening on 127.0.0.1:" + s.port()
                + " for " + SinaWeibo.HOST + " and " + QQWeibo.HOST);
    }
}
