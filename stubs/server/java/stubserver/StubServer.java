// Stand-in for the app's servers (all *.example hosts): one local HTTP server; the original host is the first path segment.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A request the app sends to https://HOST/PATH?QUERY is served here as http://127.0.0.1:PORT/HOST/PATH?QUERY.
 * Answers are computed from the data files in the directory named by the system property
 * "stubserver.data" (default stubs/server/data) and from the request; times are relative to now,
 * in the zone named by "stubserver.tz" (default: the JVM's default zone, which is the device zone
 * when the server runs in the test process).
 */
public class StubServer {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final int requestedPort;
    private final Data data;
    private final Places places;
    private final Weather weather;
    private final Lightning lightning;
    private final Tiles tiles;
    private final Accounts accounts;
    private final Consent consent;
    private final WebPages webPages;
    private HttpServer server;
    private ExecutorService executor;

    public StubServer(int port) throws IOException {
        this(port, Paths.get(System.getProperty("stubserver.data", "stubs/server/data")));
    }

    public StubServer(int port, Path dataDir) throws IOException {
        this.requestedPort = port;
        String tz = System.getProperty("stubserver.tz");
        this.data = Data.load(dataDir, tz != null ? TimeZone.getTimeZone(tz) : TimeZone.getDefault());
        this.places = new Places(data);
        this.lightning = new Lightning(data);
        this.weather = new Weather(data, places, lightning);
        this.tiles = new Tiles(data);
        this.accounts = new Accounts(data, places);
        this.consent = new Consent(dataDir);
        this.webPages = new WebPages(data, places, weather);
    }

    /** Starts listening on 127.0.0.1; port 0 picks a free port (see {@link #getPort()}). */
    public synchronized StubServer start() throws IOException {
        if (server != null) return this;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:PORT, to which the original host and path are appended. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        StubServer s = new StubServer(port).start();
        System.out.println(s.getBaseUrl());
    }

    // ---------------------------------------------------------------- routing

    private void handle(HttpExchange ex) throws IOException {
        Req req;
        try {
            req = new Req(ex);
        } catch (RuntimeException e) {
            send(ex, Answer.error(400, "bad request: " + e.getMessage()));
            return;
        }
        Answer answer;
        try {
            answer = route(req);
        } catch (HttpError e) {
            answer = Answer.error(e.status, e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            answer = Answer.error(500, e.toString());
        }
        send(ex, answer);
    }

    private Answer route(Req r) {
        List<String> p = r.path;
        switch (r.host) {
            case "api.forecast-provider.example":
                if (r.is("GET", "v1", "flash", "live")) return Answer.json(lightning.live(r));
                if (r.is("GET", "v1", "geodata", "search")) return Answer.json(places.byLatLon(r));
                if (r.is("GET", "v1", "maps", "*")) return Answer.json(tiles.frames(p.get(2)));
                break;
            case "api.weather-service.example":
                if (r.is("GET", "v2", "geo", "search")) return Answer.json(places.search(r));
                if (r.is("GET", "v2", "meteo", "complete", "*")) return Answer.json(weather.complete(p.get(3), r));
                if (r.is("GET", "v2", "news", "forecast")) return Answer.json(weather.meteoBlock(r));
                if (r.is("GET", "v2", "news", "thumb", "*")) return Answer.png(tiles.thumb(p.get(3)));
                if (r.is("GET", "v2", "splash", "*", "snowforecast")) return Answer.json(weather.splash(p.get(2), r));
                if (r.is("GET", "v2", "splash", "*", "obs")) return Answer.json(weather.lastHour(p.get(2), r));
                if (r.is("GET", "v2", "kvs", "*")) return Answer.json(places.position(p.get(2), r));
                break;
            case "app.weather-service.example":
                if (r.is("POST", "subscriber")) return Answer.json(accounts.register(r));
                if (r.is("GET", "subscriber", "*")) return Answer.json(accounts.registration(p.get(1)));
                if (r.is("POST", "subscriber", "*", "subscriptions")) return Answer.json(accounts.subscribe(p.get(1), r));
                if (r.is("GET", "subscriber", "*", "subscriptions")) return Answer.json(accounts.subscriptions(p.get(1)));
                break;
            case "alerts.weather-service.example":
            case "alerts.forecast.example":
                if (r.is("POST", "api", "user")) return Answer.json(accounts.newUser(r));
                if (r.is("POST", "api", "user", "*", "service")) return Answer.json(accounts.subscribeService(p.get(2), r));
                if (r.is("GET", "api", "user", "*", "location")) return Answer.json(accounts.locations(p.get(2)));
                if (r.is("POST", "api", "user", "*", "location")) return Answer.json(accounts.saveLocations(p.get(2), r));
                if (r.is("GET", "api", "service", "*", "topic")) return Answer.json(accounts.topics(p.get(2)));
                if (r.is("GET", "api", "user", "*", "service", "*", "topic")) return Answer.json(accounts.userTopics(p.get(2), p.get(4)));
                if (r.is("POST", "api", "user", "*", "service", "*", "topic")) return Answer.json(accounts.subscribeTopics(p.get(2), p.get(4), r));
                break;
            case "app.example":
                if (r.is("GET", "files", "app.subscriptions.json")) return Answer.json(accounts.skuList());
                break;
            case "api.tiles.example":
                // v1/maps/{mapName}/{variant|0}/{z}/{x}/{y}.png
                if (r.is("GET", "v1", "maps", "*", "*", "*", "*", "*")) {
                    return Answer.png(tiles.baseTile(p.get(2), intSeg(p.get(4)), intSeg(p.get(5)), intSeg(png(p.get(6)))));
                }
                break;
            case "tileserver.example":
                // tiles/{prod}/{layerName}/{z}/{x}/{y}.png
                if (r.is("GET", "tiles", "*", "*", "*", "*", "*")) {
                    return Answer.png(tiles.overlayTile(p.get(1), p.get(2), intSeg(p.get(3)), intSeg(p.get(4)), intSeg(png(p.get(5)))));
                }
                // hd/{layerName}.png: one image over the HD area of the rain forecast
                if (r.is("GET", "hd", "*")) return Answer.png(tiles.hdImage(png(p.get(1))));
                break;
            // The consent SDK's servers (ApiServices base URLs; the SDK reads only these paths).
            case "config.consent-platform.example":
                if (r.is("GET", "gdpr", "*", "gdpr-mobile-selmemex.json")) return Answer.json(consent.configuration(p.get(1)));
                break;
            case "vendors.consent-platform.example":
                if (r.is("GET", "vendor-list.json")) return Answer.json(consent.vendorList());
                if (r.is("GET", "*")) return Answer.json(consent.purposes(p.get(0)));
                break;
            case "geo.consent-platform.example":
                if (r.is("GET")) return Answer.json(consent.geolocation(r));
                break;
            case "dau.consent-platform.example":
                if (r.is("POST", "kinesis", "streams", Consent.DAU_STREAM, "records")) return Answer.json(consent.putRecord(r.host, Consent.DAU_STREAM, r));
                if (r.is("GET", "kinesis", "streams", Consent.DAU_STREAM, "records")) return consent.listRecords(Consent.DAU_STREAM);
                break;
            case "logs.example":
            case "telemetry.example":
                // The audit stream has two hosts in the SDK; both share one store.
                if (r.is("POST", "kinesis", "streams", Consent.AUDIT_STREAM, "records")) return Answer.json(consent.putRecord(r.host, Consent.AUDIT_STREAM, r));
                if (r.is("GET", "kinesis", "streams", Consent.AUDIT_STREAM, "records")) return consent.listRecords(Consent.AUDIT_STREAM);
                break;
            case "assets.example":
                if (r.is("GET", "*")) return Answer.png(consent.logo(p.get(0)));
                break;
            case "webapp.weather-app.example":
                if (r.is("GET", "waarschuwing")) return Answer.html(webPages.warnings(r));
                if (r.is("GET", "weerbericht")) return Answer.html(webPages.forecast(r));
                break;
            default:
                throw new HttpError(404, "unknown host " + r.host);
        }
        if (r.pathMatchesAnyMethod()) throw new HttpError(405, r.method + " not allowed on /" + r.host + "/" + String.join("/", p));
        throw new HttpError(404, "no route for /" + r.host + "/" + String.join("/", p));
    }

    private static String png(String seg) {
        if (!seg.endsWith(".png")) throw new HttpError(404, "not a .png: " + seg);
        return seg.substring(0, seg.length() - 4);
    }

    private static int intSeg(String seg) {
        try {
            return Integer.parseInt(seg);
        } catch (NumberFormatException e) {
            throw new HttpError(400, "not a number: " + seg);
        }
    }

    private static void send(HttpExchange ex, Answer a) throws IOException {
        ex.getResponseHeaders().set("Content-Type", a.contentType);
        // Not "no-cache": Volley keeps no cache entry at all then (LocationByLatLonSearchRequest's
        // minimum lifetime needs one). JSON is relative to now, so it is stale at once; a tile
        // of one frame stays valid a while.
        ex.getResponseHeaders().set("Cache-Control", a.contentType.startsWith("image/") ? "max-age=300" : "max-age=0");
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(a.status, -1);
        } else {
            ex.sendResponseHeaders(a.status, a.body.length == 0 ? -1 : a.body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(a.body);
            }
        }
        ex.close();
    }

    // ---------------------------------------------------------------- request / answer

    /** An error answer with its HTTP status; the message becomes {"error": message}. */
    static class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static class Answer {
        final int status;
        final String contentType;
        final byte[] body;

        Answer(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Answer json(Object o) {
            return new Answer(200, "application/json; charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
        }

        static Answer html(String page) {
            return new Answer(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        }

        static Answer png(byte[] png) {
            return new Answer(200, "image/png", png);
        }

        static Answer error(int status, String message) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("error", message);
            return new Answer(status, "application/json; charset=utf-8", GSON.toJson(m).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** One request: original host, remaining path segments, decoded query, body, own base URL. */
    static class Req {
        final String method;
        final String host;
        final List<String> path;
        final Map<String, String> query = new LinkedHashMap<>();
        final byte[] body;
        /** The base URL the client used to reach this server, e.g. http://127.0.0.1:8765. */
        final String selfBase;
        private final List<String[]> tried = new ArrayList<>();

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod().equals("HEAD") ? "GET" : ex.getRequestMethod();
            String rawPath = ex.getRequestURI().getRawPath();
            List<String> segs = new ArrayList<>();
            for (String s : rawPath.split("/")) {
                if (!s.isEmpty()) segs.add(decode(s, false));
            }
            if (segs.isEmpty()) throw new IllegalArgumentException("no host segment");
            host = segs.get(0).toLowerCase();
            path = segs.subList(1, segs.size());
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String kv : raw.split("&")) {
                    if (kv.isEmpty()) continue;
                    int eq = kv.indexOf('=');
                    String k = eq < 0 ? kv : kv.substring(0, eq);
                    String v = eq < 0 ? "" : kv.substring(eq + 1);
                    query.putIfAbsent(decode(k, true), decode(v, true));
                }
            }
            try (InputStream in = ex.getRequestBody()) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                in.transferTo(bos);
                body = bos.toByteArray();
            }
            String hostHeader = ex.getRequestHeaders().getFirst("Host");
            selfBase = "http://" + (hostHeader != null ? hostHeader : "127.0.0.1:" + ex.getLocalAddress().getPort());
        }

        private static String decode(String s, boolean plusIsSpace) {
            try {
                return URLDecoder.decode(plusIsSpace ? s : s.replace("+", "%2B"), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return s; // the name search leaves a '%' in its text as it is; a stray '%' stays
            }
        }

        /** True when method and path match; "*" matches any one segment. */
        boolean is(String m, String... pattern) {
            tried.add(pattern);
            if (!m.equals(method)) return false;
            return matches(pattern);
        }

        private boolean matches(String[] pattern) {
            if (pattern.length != path.size()) return false;
            for (int i = 0; i < pattern.length; i++) {
                if (!pattern[i].equals("*") && !pattern[i].equals(path.get(i))) return false;
            }
            return true;
        }

        boolean pathMatchesAnyMethod() {
            for (String[] p : tried) if (matches(p)) return true;
            return false;
        }

        /** A required query parameter; missing or empty answers 400. */
        String need(String name) {
            String v = query.get(name);
            if (v == null || v.isEmpty()) throw new HttpError(400, "missing parameter " + name);
            return v;
        }

        double needDouble(String name) {
            String v = need(name);
            try {
                return Double.parseDouble(v.trim());
            } catch (NumberFormatException e) {
                throw new HttpError(400, "parameter " + name + " is not a number: " + v);
            }
        }

        String opt(String name, String def) {
            String v = query.get(name);
            return v == null || v.isEmpty() ? def : v;
        }

        /** The body parsed as JSON; an empty or malformed body answers 400. */
        JsonElement json() {
            String s = new String(body, StandardCharsets.UTF_8).trim();
            if (s.isEmpty()) throw new HttpError(400, "missing JSON body");
            try {
                return JsonParser.parseString(s);
            } catch (JsonSyntaxException e) {
                throw new HttpError(400, "malformed JSON body: " + e.getMessage());
            }
        }

        @Override
        public String toString() {
            return method + " /" + host + "/" + String.join("/", path) + " " + query + " " + Arrays.toString(new int[]{body.length});
        }
    }
}
