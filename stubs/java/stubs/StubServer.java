package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONObject;

/**
 * Stand-in for the app's servers, which are not ours: the API (POST .../assets/api/app/index.php
 * with an action), the config hosts and the portal's files. One small in-process server on a free
 * loopback port; its files come from stubs/data/www (same paths as on the real hosts) and its
 * accounts from stubs/data/users.json, and every area of the API registers its actions below.
 * Every http and https URL that the app opens is routed here (see {@link #routeAllUrlsHere}).
 */
public class StubServer {
    public static final String API_PATH = "/assets/api/app/index.php";
    public static final String PORT_PROPERTY = "stub.server.port";

    /** An API action: takes the request's parameters, answers JSON. */
    public interface Action {
        JSONObject handle(Request request) throws Exception;
    }

    /** An answer {"success":false,"message":...} that an action gives by throwing this. */
    public static class Failure extends Exception {
        public Failure(String message) {
            super(message);
        }
    }

    public static class Request {
        public final Map<String, String> params;

        Request(Map<String, String> params) {
            this.params = params;
        }

        public String get(String key) {
            return params.getOrDefault(key, "");
        }

        public int getInt(String key, int fallback) {
            try {
                return Integer.parseInt(get(key).trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
    }

    private final HttpServer http;
    private final Map<String, Action> actions = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Actions and paths that answer HTTP 500, for the app's error states. */
    public final Set<String> failing = ConcurrentHashMap.newKeySet();
    /** Each request as "METHOD path action", oldest first. */
    public final List<String> log = new CopyOnWriteArrayList<>();
    /** The mail stand-in: the last code sent to each address (also written to the log). */
    public final Map<String, String> mailbox = new ConcurrentHashMap<>();
    public final Users users;

    private StubServer(File dataDir) throws IOException {
        Path www = new File(dataDir, "www").toPath();
        if (Files.isDirectory(www)) {
            try (Stream<Path> all = Files.walk(www)) {
                for (Path p : all.filter(Files::isRegularFile).collect(Collectors.toList())) {
                    files.put("/" + www.relativize(p).toString().replace(File.separatorChar, '/'), Files.readAllBytes(p));
                }
            }
        }
        users = new Users(new File(dataDir, "users.json"));
        StartupConfig.register(this);
        HomeActions.register(this);
        FeedbackActions.register(this);
        AccountActions.register(this);
        PointsActions.register(this);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::serve);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
    }

    /** Starts a fresh server (data as seeded) and routes the app's URLs to it. */
    public static StubServer start() throws IOException {
        StubServer server = new StubServer(new File(System.getProperty("stubs.dir", "stubs"), "data"));
        server.http.start();
        System.setProperty(PORT_PROPERTY, String.valueOf(server.http.getAddress().getPort()));
        routeAllUrlsHere();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    public void action(String name, Action action) {
        actions.put(name, action);
    }

    public void putFile(String path, byte[] content) {
        files.put(path, content);
    }

    public void putFile(String path, String text) {
        putFile(path, text.getBytes(StandardCharsets.UTF_8));
    }

    public void removeFile(String path) {
        files.remove(path);
    }

    /** A served JSON file, parsed: change it and put it back with {@link #putJson}. */
    public JSONObject json(String path) throws Exception {
        return new JSONObject(new String(files.get(path), StandardCharsets.UTF_8));
    }

    public void putJson(String path, JSONObject json) {
        putFile(path, compact(json));
    }

    /** Compact JSON with non-ASCII text as backslash-u escapes, as the real server writes it. */
    public static String compact(JSONObject json) {
        String text = json.toString().replace("\\/", "/");
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c < 128) sb.append(c);
            else sb.append(String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }

    public static JSONObject ok() throws Exception {
        return new JSONObject().put("success", true);
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            String queryAction = params.remove("action");
            parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), params);
            if (!params.containsKey("action") && queryAction != null) params.put("action", queryAction);
            String action = params.getOrDefault("action", "");
            log.add(ex.getRequestMethod() + " " + path + (API_PATH.equals(path) ? " " + action : ""));
            if (failing.contains(path) || failing.contains(action)) {
                send(ex, 500, "text/plain", "failure".getBytes(StandardCharsets.UTF_8));
            } else if (API_PATH.equals(path)) {
                Action handler = actions.get(action);
                JSONObject answer;
                if (handler == null) {
                    answer = new JSONObject().put("success", false).put("message", "未知操作: " + action);
                } else {
                    try {
                        answer = handler.handle(new Request(params));
                    } catch (Failure f) {
                        answer = new JSONObject().put("success", false).put("message", f.getMessage());
                    }
                }
                send(ex, 200, "application/json; charset=utf-8", compact(answer).getBytes(StandardCharsets.UTF_8));
            } else if (files.containsKey(path)) {
                send(ex, 200, path.endsWith(".json") ? "application/json; charset=utf-8" : "application/octet-stream", files.get(path));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) buffer.write(chunk, 0, n);
        return buffer.toByteArray();
    }

    private static void parseForm(String form, Map<String, String> into) throws IOException {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /**
     * The host's network: one URL stream handler for the whole JVM sends every http and https URL
     * to http://127.0.0.1:PORT with the same path and query (PORT from the system property that
     * {@link #start} sets).
     */
    static synchronized void routeAllUrlsHere() {
        if (System.getProperty("stub.url.routing") != null) return;
        final URL loopback;
        try {
            loopback = new URL("http://127.0.0.1/"); // made before the factory: the JDK's own handler
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        URL.setURLStreamHandlerFactory(protocol -> {
            if (!"http".equals(protocol) && !"https".equals(protocol)) return null;
            return new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    String port = System.getProperty(PORT_PROPERTY);
                    return new URL(loopback, "http://127.0.0.1:" + port + u.getFile()).openConnection();
                }
            };
        });
        System.setProperty("stub.url.routing", "installed");
    }
}
