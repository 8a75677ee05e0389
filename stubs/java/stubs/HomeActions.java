package stubs;

import org.json.JSONObject;

/**
 * Stand-in for the API's get_notice action and the portal's announcement history. The current
 * notice is kept in www/announcement/notice.json (a test may change it with putJson); the history
 * is the plain file www/announcement/hislog.json that the server hands out as it is.
 */
class HomeActions {
    static final String NOTICE = "/announcement/notice.json";

    static void register(StubServer server) {
        server.action("get_notice", r -> {
            JSONObject current = server.json(NOTICE);
            return StubServer.ok().put("notice", current.optString("notice"));
        });
    }
}
