package stubs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the API's feedback actions: get_feedback_list (the signed-in user's entries, newest
 * first) and get_feedback_detail (one entry with its attachments and replies), over the feedback
 * seeded in stubs/data/feedback.json. Only its owner sees an entry.
 */
class FeedbackActions {
    private static final String[] STATUS_TEXT = {"待处理", "处理中", "已解决", "已关闭"};

    static void register(StubServer server) {
        JSONObject types;
        JSONArray all;
        try {
            File file = new File(System.getProperty("stubs.dir", "stubs"), "data/feedback.json");
            JSONObject seed = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            types = seed.getJSONObject("types");
            all = seed.getJSONArray("feedback");
        } catch (Exception e) {
            throw new IllegalStateException("cannot read feedback.json", e);
        }

        server.action("get_feedback_list", r -> {
            int userId = server.users.require(r).getInt("id");
            JSONArray list = new JSONArray();
            for (int i = all.length() - 1; i >= 0; i--) {
                JSONObject f = all.getJSONObject(i);
                if (f.getInt("user_id") == userId) list.put(summary(f, types));
            }
            return StubServer.ok().put("data", list);
        });

        server.action("get_feedback_detail", r -> {
            int userId = server.users.require(r).getInt("id");
            int id = r.getInt("id", 0);
            for (int i = 0; i < all.length(); i++) {
                JSONObject f = all.getJSONObject(i);
                if (f.getInt("id") == id && f.getInt("user_id") == userId) {
                    return StubServer.ok().put("data", summary(f, types)
                            .put("description", f.getString("description"))
                            .put("screenshot_url", f.optString("screenshot_url"))
                            .put("screenrecording_url", f.optString("screenrecording_url"))
                            .put("log_url", f.optString("log_url"))
                            .put("replies", f.getJSONArray("replies")));
                }
            }
            throw new StubServer.Failure("反馈不存在或无权查看");
        });
    }

    /** What both actions tell of an entry: type and status as text, time without seconds. */
    private static JSONObject summary(JSONObject f, JSONObject types) throws Exception {
        return new JSONObject()
                .put("id", f.getInt("id"))
                .put("title", f.getString("title"))
                .put("feedback_type_text", types.getString(f.getString("feedback_type")))
                .put("status", f.getInt("status"))
                .put("status_text", STATUS_TEXT[f.getInt("status")])
                .put("created_at_formatted", f.getString("created_at").substring(0, 16));
    }
}
