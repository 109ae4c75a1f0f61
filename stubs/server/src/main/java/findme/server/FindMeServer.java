/*
 * A stand-in for the FindMe back-end (not the real server, which cannot be had). A small HTTP
 * server on 127.0.0.1 that answers what the FindMe MIDlet asks:
 *   /reg-gateway/gateway     the registration gateway (request 0)
 *   /fm-server/gateway       the fm-server (requests 1-5, 8-12, 17-20, 22-24)
 *   /gis-broker/gis-broker   the GIS broker (15 nearest address, 16 address -> "lat:lng")
 *   /staticmap               map tiles; the emulator's JVM runs with -Dhttp.proxyHost=127.0.0.1
 *                            -Dhttp.proxyPort=<port>, so the client's maps.google.com requests
 *                            arrive here as proxy requests and get a drawn 256x256 PNG.
 * State is kept in memory; seed users, the gazetteer and the server settings are resources
 * under findme/server/. Start: java -cp findme-server-1.0.jar findme.server.FindMeServer [port]
 * (default 18080).
 */
package findme.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** The stand-in back-end: start it, point the client at it, read what the client left in it. */
public final class FindMeServer {

    public static final int DEFAULT_PORT = 18080;

    private final HttpServer http;
    private final ExecutorService pool;
    private final Backend backend;
    private volatile boolean verbose;

    private FindMeServer(HttpServer http, ExecutorService pool, Backend backend) {
        this.http = http;
        this.pool = pool;
        this.backend = backend;
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port) with the seed data loaded. */
    public static FindMeServer start(int port) throws IOException {
        Properties settings = new Properties();
        InputStream in = resource("settings.properties");
        try {
            settings.load(in);
        } finally {
            in.close();
        }
        Gazetteer gazetteer;
        in = resource("places.txt");
        try {
            gazetteer = new Gazetteer(in);
        } finally {
            in.close();
        }
        Backend backend;
        in = resource("users.txt");
        try {
            backend = new Backend(settings, gazetteer, in);
        } finally {
            in.close();
        }

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "findme-server");
                t.setDaemon(true);
                return t;
            }
        });
        final FindMeServer server = new FindMeServer(http, pool, backend);
        http.createContext("/reg-gateway/gateway", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                server.reply(ex, server.backend.register(query(ex), base(ex)));
            }
        });
        http.createContext("/fm-server/gateway", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                server.reply(ex, server.backend.fmServer(query(ex), body(ex)));
            }
        });
        http.createContext("/gis-broker/gis-broker", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                server.reply(ex, server.backend.gisBroker(query(ex)));
            }
        });
        http.createContext("/staticmap", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                server.tile(ex);
            }
        });
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                server.log(ex, "404");
                send(ex, 404, "text/plain; charset=UTF-8", "not here\n".getBytes(StandardCharsets.UTF_8));
            }
        });
        http.setExecutor(pool);
        http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** http://127.0.0.1:<port>/reg-gateway/gateway, for AppSettings.setRegGatewayUrl. */
    public String getRegGatewayUrl() {
        return "http://127.0.0.1:" + getPort() + "/reg-gateway/gateway";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Changes one of the server's settings (settings.properties: version, accountDays, ...). */
    public void setSetting(String name, String value) {
        backend.setSetting(name, value);
    }

    /** All users, the seed users first. */
    public List<User> getUsers() {
        return backend.users();
    }

    /** The user with this id, or null. */
    public User getUser(long id) {
        return backend.user(id);
    }

    /** The user with this phone number (digits; a "+" is ignored), or null. */
    public User findUserByPhone(String phone) {
        return backend.userByPhone(phone);
    }

    /** The friends list of a user (empty for an unknown id). */
    public List<Friend> getFriends(long userId) {
        User u = backend.user(userId);
        return u == null ? java.util.Collections.<Friend>emptyList() : u.getFriends();
    }

    /** The messages a user has received and not deleted, newest first. */
    public List<Message> getMessages(long userId) {
        return backend.inbox(userId);
    }

    /** The places (request 17 with rl=NaN) a user has saved and not deleted, newest first. */
    public List<Message> getPlaces(long userId) {
        return backend.places(userId);
    }

    /** The tracking reports a user has started (request 4), oldest first. */
    public List<Report> getReports(long userId) {
        return backend.reports(userId);
    }

    public static void main(String[] args) throws IOException {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        FindMeServer server = start(port);
        server.verbose = true;
        System.out.println("FindMe stand-in server on http://127.0.0.1:" + server.getPort() + "/");
        System.out.println("  registration gateway " + server.getRegGatewayUrl());
        System.out.println("  map tiles: run the emulator with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="
                + server.getPort());
        for (User u : server.getUsers()) {
            System.out.println("  seed user " + u.getId() + " +" + u.getPhone() + " " + u.getFirstName());
        }
    }

    // ------------------------------------------------------------------ HTTP plumbing

    private void reply(HttpExchange ex, String text) throws IOException {
        log(ex, text);
        send(ex, 200, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private void tile(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        byte[] png = null;
        try {
            String center = q.get("center");
            int comma = center.indexOf(',');
            double lat = Double.parseDouble(center.substring(0, comma));
            double lon = Double.parseDouble(center.substring(comma + 1));
            int zoom = Integer.parseInt(q.get("zoom"));
            png = TileRenderer.render(lat, lon, zoom, q.get("maptype"));
        } catch (RuntimeException e) {
            log(ex, "400");
            send(ex, 400, "text/plain; charset=UTF-8", "bad tile request\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (png == null) {
            log(ex, "404 (no tile)");
            send(ex, 404, "text/plain; charset=UTF-8", "no tile\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        log(ex, "PNG " + png.length + " bytes");
        send(ex, 200, "image/png", png);
    }

    private void log(HttpExchange ex, String result) {
        if (verbose) {
            String r = result.length() > 160 ? result.substring(0, 160) + "..." : result;
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + r);
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }

    /**
     * The query as the client writes it: values are not URL-encoded (TextCodec hex, numbers, "$"
     * and "," lists), so only %XX escapes are undone and "+" stays "+".
     */
    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new LinkedHashMap<String, String>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) {
            return q;
        }
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq < 0) {
                q.put(unescape(part), "");
            } else {
                q.put(unescape(part.substring(0, eq)), unescape(part.substring(eq + 1)));
            }
        }
        return q;
    }

    private static String unescape(String s) {
        if (s.indexOf('%') < 0) {
            return s;
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()
                    && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                b.write(Character.digit(s.charAt(i + 1), 16) * 16 + Character.digit(s.charAt(i + 2), 16));
                i += 3;
            } else {
                int end = s.indexOf('%', i + 1);
                if (end < 0) {
                    end = s.length();
                }
                byte[] u = s.substring(i, end).getBytes(StandardCharsets.UTF_8);
                b.write(u, 0, u.length);
                i = end;
            }
        }
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    private static byte[] body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            b.write(buf, 0, n);
        }
        return b.toByteArray();
    }

    /** "http://<host the client used>", so the fm-server URL reaches this server the same way. */
    static String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null || host.length() == 0) {
            URI uri = ex.getRequestURI();
            host = uri.getAuthority() != null ? uri.getAuthority()
                    : "127.0.0.1:" + ex.getLocalAddress().getPort();
        }
        return "http://" + host;
    }

    private static InputStream resource(String name) throws IOException {
        InputStream in = FindMeServer.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("missing resource findme/server/" + name);
        }
        return in;
    }
}
