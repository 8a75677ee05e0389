package stubs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-in server's accounts, seeded from stubs/data/users.json (id, username, email,
 * password, qq, points, is_agent, ...) and kept in memory; tokens are issued at login.
 */
public class Users {
    private final List<JSONObject> all = new ArrayList<>();
    private final Map<String, JSONObject> byToken = new ConcurrentHashMap<>();

    Users(File seed) {
        try {
            JSONArray users = new JSONArray(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < users.length(); i++) all.add(users.getJSONObject(i));
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + seed, e);
        }
    }

    public synchronized List<JSONObject> all() {
        return new ArrayList<>(all);
    }

    /** The account whose username or email (any case) is this, or null. */
    public synchronized JSONObject find(String usernameOrEmail) {
        String key = usernameOrEmail == null ? "" : usernameOrEmail.trim();
        for (JSONObject u : all) {
            if (u.optString("username").equalsIgnoreCase(key) || u.optString("email").equalsIgnoreCase(key)) return u;
        }
        return null;
    }

    public synchronized JSONObject byId(int id) {
        for (JSONObject u : all) {
            if (u.optInt("id") == id) return u;
        }
        return null;
    }

    public String issueToken(JSONObject user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        byToken.put(token, user);
        return token;
    }

    /** The account signed in with the request's token; else the failure every action gives. */
    public JSONObject require(StubServer.Request request) throws StubServer.Failure {
        JSONObject user = byToken.get(request.get("token"));
        if (user == null) throw new StubServer.Failure("请先登录");
        return user;
    }
}
