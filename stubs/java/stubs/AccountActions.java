package stubs;

import org.json.JSONObject;

/** Stand-in for the API's account actions (login, user info, check-in, email, QQ and username changes). */
class AccountActions {
    static void register(StubServer server) {
        Users users = server.users;
        server.action("login", r -> {
            JSONObject user = users.find(r.get("username"));
            if (r.get("username").trim().isEmpty() || r.get("password").isEmpty()) {
                throw new StubServer.Failure("请输入用户名和密码");
            }
            if (user == null || !user.getString("password").equals(r.get("password"))) {
                throw new StubServer.Failure("用户名或密码错误");
            }
            JSONObject data = info(user).put("token", users.issueToken(user));
            return StubServer.ok().put("message", "登录成功").put("data", data);
        });
        server.action("get_user_info", r -> StubServer.ok().put("data", info(users.require(r))));
    }

    /** What the app may see of an account. */
    static JSONObject info(JSONObject user) throws Exception {
        synchronized (user) {
            return new JSONObject()
                    .put("user_id", user.getInt("id"))
                    .put("username", user.getString("username"))
                    .put("email", user.getString("email"))
                    .put("qq", user.optString("qq"))
                    .put("points", user.getInt("points"))
                    .put("is_agent", user.optInt("is_agent"))
                    .put("checkin_days", user.optInt("checkin_days"));
        }
    }
}
