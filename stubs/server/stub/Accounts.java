// The stub server's accounts endpoints (see StubServer): the version check that opens a session.
package stub;

import org.json.JSONObject;

import java.util.UUID;

final class Accounts {
    private Accounts() {
    }

    static void register(StubServer server) {
        // The login screen's version check: a new PHPSESSID and the app version the server offers.
        server.on("GET", "app_version\\.php", null, request -> {
            if (!"promoapp.example".equals(request.host)) return null;
            State state = server.state;
            String session = state.newSession();
            JSONObject reply = new JSONObject()
                    .put("code", "200")
                    .put("new_app_version", String.valueOf(state.appVersion))
                    .put("user_agent", request.headers.getOrDefault("user-agent", ""))
                    .put("vk_access_token", UUID.nameUUIDFromBytes(session.getBytes()).toString());
            return StubServer.Reply.json(reply).header("Set-Cookie", "PHPSESSID=" + session + "; path=/");
        });
    }
}
