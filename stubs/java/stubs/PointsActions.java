package stubs;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the API's points actions: the lottery (draws by the probabilities of the served
 * lottery.json), the points mall's exchanges (prices from the served shop.json) and transfers
 * between accounts (rules below, fee rounded up, daily limit) with their paged history.
 */
class PointsActions {
    static final String LOTTERY_CONFIG = "/app/config/lottery.json";
    static final String SHOP_CONFIG = "/app/config/shop.json";
    static final DateTimeFormatter SECONDS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter MINUTES = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    static void register(StubServer server) {
        Users users = server.users;
        Random random = new Random();
        Map<Integer, List<JSONObject>> draws = new HashMap<>();   // user id -> draws, newest first
        List<Transfer> transfers = new ArrayList<>();              // oldest first
        JSONObject rules;
        try {
            rules = new JSONObject().put("min_transfer", 10).put("max_transfer", 800)
                    .put("transfer_fee_rate", 2).put("daily_limit", 1000).put("transfer_enabled", 1);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }

        server.action("lottery", r -> {
            JSONObject user = users.require(r);
            int id = user.getInt("id");
            String sub = r.get("sub_action");
            if (sub.equals("history")) {
                synchronized (draws) {
                    List<JSONObject> mine = draws.getOrDefault(id, new ArrayList<>());
                    JSONArray history = new JSONArray(mine.subList(0, Math.min(50, mine.size())));
                    return StubServer.ok().put("data", new JSONObject().put("history", history));
                }
            }
            int times = sub.equals("draw_once") ? 1 : sub.equals("draw_ten") ? 10 : 0;
            if (times == 0) throw new StubServer.Failure("未知操作: " + sub);
            JSONObject config = server.json(LOTTERY_CONFIG);
            if (!config.optBoolean("enabled", true)) {
                throw new StubServer.Failure(config.optString("message", "抽奖系统维护中"));
            }
            int cost = config.getInt("cost_per_draw") * times;
            JSONArray won = new JSONArray();
            int total = 0;
            boolean gotAgent = false;
            int points;
            synchronized (user) {
                if (user.getInt("points") < cost) throw new StubServer.Failure("积分不足，需要 " + cost + " 积分");
                String now = LocalDateTime.now().format(SECONDS);
                for (int i = 0; i < times; i++) {
                    JSONObject prize = draw(config.getJSONArray("prizes"), random);
                    boolean agent = prize.optBoolean("is_agent");
                    won.put(new JSONObject().put("name", prize.getString("name"))
                            .put("value", prize.getInt("value")).put("is_agent", agent));
                    total += prize.getInt("value");
                    gotAgent |= agent;
                    synchronized (draws) {
                        draws.computeIfAbsent(id, k -> new ArrayList<>()).add(0, new JSONObject()
                                .put("prize_name", prize.getString("name")).put("prize_value", prize.getInt("value"))
                                .put("draw_time", now).put("is_agent_win", agent ? 1 : 0));
                    }
                }
                points = user.getInt("points") - cost + total;
                user.put("points", points);
            }
            JSONObject data = new JSONObject().put("got_agent", gotAgent).put("current_points", points);
            if (times == 1) {
                JSONObject prize = won.getJSONObject(0);
                data.put("prize_name", prize.getString("name")).put("prize_value", prize.getInt("value"));
            } else {
                data.put("prizes", won).put("total_points", total);
            }
            return StubServer.ok().put("data", data);
        });

        server.action("exchange_agent", r -> {
            JSONObject user = users.require(r);
            JSONObject product = product(server, "agent", r.get("agent_type"));
            synchronized (user) {
                charge(user, product.getInt("points"));
                user.put("is_agent", 1);
            }
            return StubServer.ok().put("message", "已扣除 " + product.getInt("points") + " 积分");
        });

        server.action("unbindDevice", r -> {
            JSONObject user = users.require(r);
            JSONObject product = product(server, "unbind", null);
            synchronized (user) {
                charge(user, product.getInt("points"));
            }
            return StubServer.ok().put("message", "已扣除 " + product.getInt("points") + " 积分，设备绑定已清除");
        });

        server.action("get_transfer_settings", r -> {
            JSONObject user = users.require(r);
            synchronized (user) {
                return StubServer.ok().put("data", new JSONObject().put("config", rules)
                        .put("current_points", user.getInt("points")));
            }
        });

        server.action("check_user_exists", r -> {
            users.require(r);
            JSONObject found = users.find(r.get("keyword"));
            if (found == null) throw new StubServer.Failure("用户不存在");
            return StubServer.ok().put("data", new JSONObject()
                    .put("user_id", found.getInt("id")).put("username", found.getString("username")));
        });

        server.action("transfer_points", r -> {
            JSONObject from = users.require(r);
            JSONObject to = users.find(r.get("to_username"));
            int points = r.getInt("points", 0);
            if (rules.getInt("transfer_enabled") != 1) throw new StubServer.Failure("转账功能暂时关闭");
            if (!"true".equals(r.get("agreed"))) throw new StubServer.Failure("请先同意转账协议");
            if (to == null) throw new StubServer.Failure("接收用户不存在");
            if (to == from) throw new StubServer.Failure("不能给自己转账");
            if (points < rules.getInt("min_transfer")) throw new StubServer.Failure("最少转账 " + rules.getInt("min_transfer") + " 积分");
            if (points > rules.getInt("max_transfer")) throw new StubServer.Failure("最多转账 " + rules.getInt("max_transfer") + " 积分");
            int fee = (int) Math.ceil(rules.getInt("transfer_fee_rate") * points / 100.0);
            JSONObject first = from.getInt("id") < to.getInt("id") ? from : to;
            synchronized (transfers) {
                int sentToday = 0;
                for (Transfer t : transfers) {
                    if (t.from == from && t.time.toLocalDate().equals(LocalDate.now())) sentToday += t.points;
                }
                int left = rules.getInt("daily_limit") - sentToday;
                if (points > left) throw new StubServer.Failure("超出每日转账限额，今日还可转 " + Math.max(0, left) + " 积分");
                synchronized (first) {
                    synchronized (first == from ? to : from) {
                        if (from.getInt("points") < points + fee) {
                            throw new StubServer.Failure("积分不足，需要 " + (points + fee) + " 积分（含手续费 " + fee + "）");
                        }
                        from.put("points", from.getInt("points") - points - fee);
                        to.put("points", to.getInt("points") + points);
                        transfers.add(new Transfer(transfers.size() + 1, from, to, points, fee, r.get("remark")));
                        return StubServer.ok().put("message", "转账成功").put("data", new JSONObject()
                                .put("current_points", from.getInt("points")).put("fee", fee)
                                .put("total_deducted", points + fee));
                    }
                }
            }
        });

        server.action("get_transfer_history", r -> {
            JSONObject me = users.require(r);
            String type = r.get("type");
            int page = Math.max(1, r.getInt("page", 1));
            int limit = Math.max(1, r.getInt("limit", 20));
            List<Transfer> mine = new ArrayList<>();
            synchronized (transfers) {
                for (int i = transfers.size() - 1; i >= 0; i--) {
                    Transfer t = transfers.get(i);
                    boolean sent = t.from == me, received = t.to == me;
                    if (type.equals("sent") ? sent : type.equals("received") ? received : sent || received) mine.add(t);
                }
            }
            JSONArray records = new JSONArray();
            for (int i = (page - 1) * limit; i < Math.min(mine.size(), page * limit); i++) {
                records.put(mine.get(i).seenBy(me));
            }
            return StubServer.ok().put("data", new JSONObject().put("records", records)
                    .put("total_pages", (mine.size() + limit - 1) / limit));
        });
    }

    /** One prize of the config's list, picked by the prizes' probabilities (weights). */
    static JSONObject draw(JSONArray prizes, Random random) throws Exception {
        double sum = 0;
        for (int i = 0; i < prizes.length(); i++) sum += prizes.getJSONObject(i).getDouble("probability");
        double roll = random.nextDouble() * sum;
        JSONObject last = null;
        for (int i = 0; i < prizes.length(); i++) {
            JSONObject prize = prizes.getJSONObject(i);
            if (prize.getDouble("probability") <= 0) continue;
            last = prize;
            roll -= prize.getDouble("probability");
            if (roll < 0) break;
        }
        if (last == null) throw new StubServer.Failure("奖品配置错误");
        return last;
    }

    /** The served shop's active product of this type (and name, when given). */
    static JSONObject product(StubServer server, String type, String name) throws Exception {
        JSONArray products = server.json(SHOP_CONFIG).getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            JSONObject p = products.getJSONObject(i);
            if (p.getString("type").equals(type) && p.optInt("status", 1) != 0
                    && (name == null || p.getString("name").equals(name))) return p;
        }
        throw new StubServer.Failure("商品不存在或已下架");
    }

    /** Takes the points from the account (caller holds its lock), or refuses. */
    static void charge(JSONObject user, int points) throws Exception {
        if (user.getInt("points") < points) throw new StubServer.Failure("积分不足，需要 " + points + " 积分");
        user.put("points", user.getInt("points") - points);
    }

    static class Transfer {
        final int id, points, fee;
        final JSONObject from, to;
        final String remark;
        final LocalDateTime time = LocalDateTime.now();

        Transfer(int id, JSONObject from, JSONObject to, int points, int fee, String remark) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.points = points;
            this.fee = fee;
            this.remark = remark;
        }

        /** The record as the given account sees it: direction and the other side's name. */
        JSONObject seenBy(JSONObject me) throws Exception {
            boolean sent = from == me;
            return new JSONObject().put("id", id)
                    .put("from_user_id", from.getInt("id")).put("to_user_id", to.getInt("id"))
                    .put("from_username", from.getString("username")).put("to_username", to.getString("username"))
                    .put("points", points).put("fee", fee).put("total_deducted", points + fee)
                    .put("remark", remark).put("transfer_time_formatted", time.format(MINUTES))
                    .put("direction", sent ? "sent" : "received")
                    .put("peer_name", (sent ? to : from).getString("username"));
        }
    }
}
