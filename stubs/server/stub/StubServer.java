// The replacement for the app's own backend, which can't be had here: one small HTTP server on 127.0.0.1 that
// answers every own host the app names (one PHPSESSID session and one bearer token serve them all), from the
// request and its in-memory State. The app reaches it through the "ownServer" setting (see OwnServer.kt): a
// request to https://<own host>/<path> arrives here as /<own host>/<path>. The endpoints live in the classes
// named in register(); each answers the way the app's code reads it.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {
    public final State state = new State();
    private final HttpServer server;
    private final List<Route> routes = new ArrayList<>();

    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern path;
        final String action;
        final Handler handler;

        Route(String method, String path, String action, Handler handler) {
            this.method = method;
            this.path = Pattern.compile(path);
            this.action = action;
            this.handler = handler;
        }
    }

    private StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        Accounts.register(this);
        Performer.register(this);
        Advertiser.register(this);
        Payments.register(this);
        Referrals.register(this);
        Support.register(this);
        Profiles.register(this);
        News.register(this);
        server.start();
    }

    /** Starts a server on a free port and points the app's "ownServer" setting at it. */
    public static StubServer start() throws IOException {
        StubServer stub = new StubServer();
        System.setProperty("ownServer", stub.address());
        return stub;
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * An endpoint: method ("GET", "POST", "PATCH" or null for any), the path after the host as a regular
     * expression (its groups reach the handler as request.pathParams), and the "action" parameter of legacy
     * all.php calls (null where there is none). A handler that returns null passes the request on to the
     * next endpoint that matches.
     */
    public void on(String method, String path, String action, Handler handler) {
        routes.add(new Route(method, path, action, handler));
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request(exchange);
            reply = route(request);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.text(500, "stub: " + e);
        }
        byte[] body = reply.data != null ? reply.data : reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().add(header.getKey(), header.getValue());
        }
        exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Reply route(Request request) throws Exception {
        synchronized (state) {
            for (Route route : routes) {
                if (route.method != null && !route.method.equals(request.method)) continue;
                Matcher matcher = route.path.matcher(request.path);
                if (!matcher.matches()) continue;
                if (route.action != null && !route.action.equals(request.param("action"))) continue;
                request.pathParams.clear();
                for (int i = 1; i <= matcher.groupCount(); i++) request.pathParams.add(matcher.group(i));
                Reply reply = route.handler.handle(request);
                if (reply != null) return reply;
            }
        }
        return Reply.text(404, "stub: no endpoint for " + request.method + " " + request.host + "/" + request.path
                + (request.param("action") != null ? " action=" + request.param("action") : ""));
    }

    /** One request as the endpoints see it: legacy parameters come from the query or the form, as PHP's $_REQUEST. */
    public static final class Request {
        public final String method;
        public final String host;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> form;
        public final Map<String, String> headers = new HashMap<>();
        public final Map<String, String> cookies = new HashMap<>();
        public final List<String> pathParams = new ArrayList<>();
        public final byte[] body;

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            String full = exchange.getRequestURI().getRawPath().replaceFirst("^/", "");
            int slash = full.indexOf('/');
            host = slash < 0 ? full : full.substring(0, slash);
            path = slash < 0 ? "" : full.substring(slash + 1);
            query = parse(exchange.getRequestURI().getRawQuery());
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                headers.put(header.getKey().toLowerCase(), header.getValue().get(0));
            }
            String cookie = headers.get("cookie");
            if (cookie != null) {
                for (String pair : cookie.split(";")) {
                    String[] kv = pair.trim().split("=", 2);
                    if (kv.length == 2) cookies.put(kv[0], kv[1]);
                }
            }
            body = readAll(exchange.getRequestBody());
            String type = headers.getOrDefault("content-type", "");
            form = type.startsWith("application/x-www-form-urlencoded")
                    ? parse(new String(body, StandardCharsets.UTF_8)) : new HashMap<>();
        }

        /** A legacy parameter, from the query first, then the form. */
        public String param(String name) {
            return query.containsKey(name) ? query.get(name) : form.get(name);
        }

        public String sessionId() {
            return cookies.get("PHPSESSID");
        }

        public String bearer() {
            String auth = headers.get("authorization");
            return auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
        }

        static Map<String, String> parse(String encoded) {
            Map<String, String> map = new LinkedHashMap<>();
            if (encoded == null || encoded.isEmpty()) return map;
            for (String pair : encoded.split("&")) {
                if (pair.isEmpty()) continue;
                String[] kv = pair.split("=", 2);
                map.put(decode(kv[0]), kv.length == 2 ? decode(kv[1]) : "");
            }
            return map;
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (Exception e) {
                return s;
            }
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    public static final class Reply {
        public final int status;
        public final String body;
        public final String contentType;
        public final Map<String, String> headers = new LinkedHashMap<>();
        /** Raw bytes answered instead of the body text (a stored file), or null. */
        public byte[] data;

        Reply(int status, String body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }

        public static Reply json(Object json) {
            return json(200, json);
        }

        public static Reply json(int status, Object json) {
            return new Reply(status, json.toString(), "application/json; charset=utf-8");
        }

        public static Reply text(int status, String text) {
            return new Reply(status, text, "text/html; charset=utf-8");
        }

        public static Reply file(byte[] data) {
            Reply reply = new Reply(200, "", "application/octet-stream");
            reply.data = data;
            return reply;
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    /** A plain data file of stubs/server, found from the working directory (the checkout or a module below it) up. */
    static Path dataFile(String name) {
        Path dir = Paths.get("").toAbsolutePath();
        while (!Files.exists(dir.resolve("stubs/server/" + name))) dir = dir.getParent();
        return dir.resolve("stubs/server/" + name);
    }

    /** A data file of stubs/server read as UTF-8 properties. */
    static Properties properties(String name) {
        Properties data = new Properties();
        try (Reader in = Files.newBufferedReader(dataFile(name), StandardCharsets.UTF_8)) {
            data.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("stub: can't read stubs/server/" + name, e);
        }
        return data;
    }
}
