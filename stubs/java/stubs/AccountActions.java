package stubs;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Stand-in for the API's account actions (login, user info, check-in, email, QQ and username changes). */
class AccountActions {
    static final int CHECKIN_REWARD = 10;
    static final int USERNAME_COST = 299;
    static final long USERNAME_INTERVAL = 7L * 24 * 60 * 60 * 1000;
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(StubServer server) {
        Users users = server.users;
        // Codes the server has mailed, by "purpose:address"; each one is good for one use.
        Map<String, String> codes = new ConcurrentHashMap<>();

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

        // Once a day (the server's date); each check-in adds CHECKIN_REWARD points.
        server.action("checkin", r -> {
            JSONObject user = users.require(r);
            synchronized (user) {
                String today = LocalDate.now().toString();
                if (today.equals(user.optString("last_checkin"))) throw new StubServer.Failure("今天已经签到过了，明天再来吧");
                user.put("last_checkin", today);
                user.put("points", user.getInt("points") + CHECKIN_REWARD);
                user.put("checkin_days", user.optInt("checkin_days") + 1);
                return StubServer.ok().put("message", "签到成功，获得" + CHECKIN_REWARD + "积分")
                        .put("data", new JSONObject().put("points_earned", CHECKIN_REWARD)
                                .put("current_points", user.getInt("points"))
                                .put("checkin_days", user.getInt("checkin_days")));
            }
        });

        // Changing the email: a code to the account's own address, then one to the new address.
        server.action("send_verify_code", r -> {
            JSONObject user = users.require(r);
            String email = r.get("email").trim();
            if (!email.equalsIgnoreCase(user.getString("email"))) throw new StubServer.Failure("邮箱与账号不符");
            mail(server, codes, "verify:" + user.getInt("id"), email);
            return StubServer.ok().put("message", "验证码已发送");
        });
        server.action("verify_email_code", r -> {
            JSONObject user = users.require(r);
            take(codes, "verify:" + user.getInt("id"), r.get("email").trim(), r.get("code"));
            synchronized (user) {
                user.put("email_verified_at", System.currentTimeMillis());
            }
            return StubServer.ok().put("message", "验证成功");
        });
        server.action("send_update_email_code", r -> {
            JSONObject user = users.require(r);
            requireVerified(user);
            String email = r.get("new_email").trim();
            if (!EMAIL.matcher(email).matches()) throw new StubServer.Failure("邮箱格式不正确");
            JSONObject owner = users.find(email);
            if (owner != null && owner != user) throw new StubServer.Failure("该邮箱已被其他账号使用");
            mail(server, codes, "update:" + user.getInt("id"), email);
            return StubServer.ok().put("message", "验证码已发送");
        });
        server.action("update_email", r -> {
            JSONObject user = users.require(r);
            requireVerified(user);
            String email = r.get("new_email").trim();
            take(codes, "update:" + user.getInt("id"), email, r.get("code"));
            synchronized (user) {
                user.put("email", email);
                user.remove("email_verified_at");
            }
            return StubServer.ok().put("message", "邮箱修改成功");
        });

        server.action("update_qq", r -> {
            JSONObject user = users.require(r);
            String qq = r.get("qq").trim();
            if (!qq.matches("[0-9]{5,12}")) throw new StubServer.Failure("QQ号格式不正确");
            synchronized (user) {
                user.put("qq", qq);
            }
            return StubServer.ok().put("message", "QQ号修改成功");
        });

        // Free once in USERNAME_INTERVAL; use_points pays USERNAME_COST points for a change at any time.
        server.action("update_username", r -> {
            JSONObject user = users.require(r);
            String name = r.get("username").trim();
            if (!name.matches("[\\u4e00-\\u9fa5a-zA-Z0-9_]{2,20}")) throw new StubServer.Failure("用户名格式不正确");
            JSONObject owner = users.find(name);
            if (owner != null && owner != user) throw new StubServer.Failure("用户名已被使用");
            synchronized (user) {
                boolean pay = !r.get("use_points").isEmpty();
                long last = user.optLong("username_changed_at");
                if (!pay && last > 0 && System.currentTimeMillis() - last < USERNAME_INTERVAL) {
                    throw new StubServer.Failure("7天内只能免费修改一次用户名，可使用" + USERNAME_COST + "积分修改");
                }
                if (pay && user.getInt("points") < USERNAME_COST) throw new StubServer.Failure("积分不足");
                if (pay) user.put("points", user.getInt("points") - USERNAME_COST);
                user.put("username", name);
                user.put("username_changed_at", System.currentTimeMillis());
                return StubServer.ok().put("message", "用户名修改成功")
                        .put("data", new JSONObject().put("username", name).put("points", user.getInt("points")));
            }
        });
    }

    /** The mail stand-in: a new code to the address, kept in the mailbox and written to the log. */
    private static void mail(StubServer server, Map<String, String> codes, String purpose, String address) {
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        codes.put(purpose + ":" + address.toLowerCase(), code);
        server.mailbox.put(address, code);
        server.log.add("MAIL " + address + " " + code);
    }

    private static void take(Map<String, String> codes, String purpose, String address, String code) throws StubServer.Failure {
        String key = purpose + ":" + address.toLowerCase();
        if (code.isEmpty() || !code.trim().equals(codes.get(key))) throw new StubServer.Failure("验证码错误或已过期");
        codes.remove(key);
    }

    private static void requireVerified(JSONObject user) throws StubServer.Failure {
        long at = user.optLong("email_verified_at");
        if (at == 0 || System.currentTimeMillis() - at > 30 * 60 * 1000) throw new StubServer.Failure("请先验证原邮箱");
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
