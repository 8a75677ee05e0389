/*
 * Runs HTTP calls to the app's API off the main thread on a shared pool. Each call hands its
 * callback either the response text or a JSON failure text built from the exception. Both async
 * entry points go through request, which opens one connection, sends a body only for a POST and
 * returns the UTF-8 body of a 200 answer. Any other status becomes an exception and so a failure
 * text. extractValue is a separate string scan that pulls one raw value out of a JSON text without
 * parsing it.
 */
package com.fensario.toolbox;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Calls the app's API. Results come back on a worker thread; a failed call still hands back
 * JSON ({"success":false,"message":...}) since every caller parses the result.
 */
public class ApiHelper {
    private static final String API_URL = "https://app.example/assets/api/app/index.php";
    /**
     * A cached pool creates threads as needed and reuses idle ones, so concurrent calls do not
     * queue behind each other.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    /**
     * Called on the worker thread, so a caller that touches views must post back to the UI thread
     * itself.
     */
    public interface ApiCallback {
        void onResult(String result);
    }

    /** Form POST of params to the API, with the action in the query. */
    public static void asyncPostRequest(String action, Map<String, String> params, ApiCallback callback) {
        // Any exception from encoding or the network is caught, so the callback runs once per
        // request either way.
        EXECUTOR.execute(() -> {
            String result;
            try {
                StringBuilder body = new StringBuilder();
                for (Map.Entry<String, String> e : params.entrySet()) {
                    // Pairs are joined with '&' in the map's iteration order: {a=1, b=x y} gives
                    // "a=1&b=x+y", and a null value is sent as "k=".
                    if (body.length() > 0) body.append('&');
                    body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
                }
                // The action travels in the query string while the params go in the body.
                result = request(API_URL + "?action=" + URLEncoder.encode(action, "UTF-8"), body.toString());
            } catch (Exception e) {
                result = failure(e);
            }
            callback.onResult(result);
        });
    }

    public static void asyncGetRequest(String url, ApiCallback callback) {
        EXECUTOR.execute(() -> {
            String result;
            try {
                result = request(url, null);
            } catch (Exception e) {
                result = failure(e);
            }
            callback.onResult(result);
        });
    }

    /**
     * A null formBody means a GET, the default method; any non-null body, even an empty one, makes
     * a POST.
     */
    private static String request(String url, String formBody) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Ten seconds to connect and ten per read; a timeout throws and reaches the caller as
            // a failure text.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (formBody != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(formBody.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // Only 200 counts as success; any other code, other 2xx codes included, throws "HTTP
            // <code>".
            if (code != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int n;
                while ((n = in.read(chunk)) != -1) buffer.write(chunk, 0, n);
                // Decoding once at the end keeps multi-byte UTF-8 characters intact when they are
                // split across chunk boundaries.
                return buffer.toString("UTF-8");
            }
        } finally {
            // Runs on both the return and the throw paths.
            connection.disconnect();
        }
    }

    private static String failure(Exception e) {
        try {
            return new JSONObject().put("success", false).put("message", "网络错误: " + e.getMessage()).toString();
        } catch (Exception ignored) {
            // Used if building the JSON object throws, so the caller still gets parseable JSON.
            return "{\"success\":false,\"message\":\"网络错误\"}";
        }
    }

    /**
     * The raw value of key in a flat JSON text: a string's content with its escapes kept, or the
     * literal of a number or boolean; null when the key is missing.
     */
    public static String extractValue(String json, String key) {
        if (json == null) return null;
        String marker = "\"" + key + "\"";
        // Takes the first occurrence of the quoted key anywhere in the text, which may sit inside
        // a nested object or a string value.
        int i = json.indexOf(marker);
        if (i < 0) return null;
        i = json.indexOf(':', i + marker.length());
        if (i < 0) return null;
        i++;
        while (i < json.length() && Character.isWhitespace(json.charAt(i))) i++;
        if (i >= json.length()) return null;
        // For {"a": "x\"y"} and key a, i is at the opening quote; the loop jumps two characters at
        // each backslash, skipping the escaped quote, and returns x\"y.
        if (json.charAt(i) == '"') {
            int end = i + 1;
            while (end < json.length() && json.charAt(end) != '"') {
                end += json.charAt(end) == '\\' ? 2 : 1;
            }
            // Math.min covers an unclosed string, or a trailing backslash that pushes end past the
            // length; the rest of the text is then returned.
            return json.substring(i + 1, Math.min(end, json.length()));
        }
        // A non-string value runs up to the next ',', '}' or ']': for {"n": 42 } the trimmed
        // literal is "42", and a JSON null returns Java null.
        int end = i;
        while (end < json.length() && ",}]".indexOf(json.charAt(end)) < 0) end++;
        String literal = json.substring(i, end).trim();
        return literal.equals("null") ? null : literal;
    }
}
