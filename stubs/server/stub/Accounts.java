// The stub server's accounts endpoints (see StubServer): the version check that opens a session, sign-in
// (e-mail and password with the secure-key step, VK/OK through ulogin), registration, the bearer token for
// a signed-in session, password restore and sign-out.
package stub;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.UUID;

final class Accounts {
    private Accounts() {
    }

    static void register(StubServer server) {
        // Every call of the new API needs a known bearer token, or the session cookie (GET bearer): else 401.
        server.on(null, "api/.*", null, request -> {
            if (!"api.taskservice.example".equals(request.host) || server.state.userOf(request) != null) return null;
            return StubServer.Reply.json(401, new JSONObject().put("error", new JSONObject().put("message", "Unauthenticated.")));
        });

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

        // Sign-in with e-mail and password: success has no "code" (numeric where present) and marks the session.
        server.on("POST", "api/all\\.php", "auth", request -> {
            State.User user = server.state.userByEmail(request.param("email"));
            if (user == null || !user.password.equals(request.param("password"))) {
                return StubServer.Reply.json(new JSONObject().put("code", 300).put("desc", "Неверный e-mail или пароль"));
            }
            String key = request.param("answer_code");
            if (user.secureKey != null && (key == null || key.isEmpty())) {
                return StubServer.Reply.json(new JSONObject().put("code", 302)
                        .put("desc", "Введите ключ безопасности, который мы отправили на ваш e-mail"));
            }
            if (user.secureKey != null && !user.secureKey.equals(key)) {
                return StubServer.Reply.json(new JSONObject().put("code", 303).put("desc", "Неверный ключ безопасности"));
            }
            signIn(server.state, request, user);
            return StubServer.Reply.json(new JSONObject().put("uid", String.valueOf(user.id)));
        });

        // Registration: e-mail, password and role, the referrer from the "ref" cookie; marks the session.
        server.on("POST", "api/all\\.php", "reg", request -> {
            State state = server.state;
            String email = request.param("email");
            if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                return StubServer.Reply.json(new JSONObject().put("code", "550"));
            }
            if (state.userByEmail(email) != null) {
                return StubServer.Reply.json(new JSONObject().put("code", "300")
                        .put("desc", "Пользователь с таким e-mail уже зарегистрирован"));
            }
            State.User user = state.addUser(email, request.param("pass"), "1".equals(request.param("agent")) ? "1" : "0");
            if ("android".equals(request.headers.get("os-header"))) user.source = "Приложение для Android";
            String ref = request.cookies.get("ref");
            if (ref != null && ref.matches("\\d{1,9}") && state.users.containsKey(Integer.parseInt(ref))) {
                user.referrerId = Integer.parseInt(ref);
            }
            signIn(state, request, user);
            return StubServer.Reply.json(new JSONObject().put("code", "200").put("uid", String.valueOf(user.id)));
        });

        // VK/OK sign-in with the ulogin token. ulogin's own answer can't be had: the stand-in takes the token as
        // the social account's id. A known account signs in; an unknown one gets the link that continues
        // registration, and after it (loginpage=1) the account is joined to the newly registered user.
        server.on(null, "app_handlers/(update_vk|handle_ok)\\.php", null, request -> {
            State state = server.state;
            String handler = request.pathParams.get(0);
            String token = request.param("token");
            if (token == null || token.isEmpty()) {
                return StubServer.Reply.json(new JSONObject().put("code", "500").put("desc", "Unable to get info by token"));
            }
            String account = (handler.equals("update_vk") ? "vk:" : "ok:") + token;
            if ("1".equals(request.param("loginpage"))) {
                State.User user = state.userOf(request);
                if (user == null) return StubServer.Reply.json(new JSONObject().put("code", "301").put("desc", "Authorization failed"));
                state.socialLogins.put(account, user.id);
                return StubServer.Reply.json(new JSONObject().put("code", "200"));
            }
            Integer id = state.socialLogins.get(account);
            if (id == null) {
                String name = handler.equals("update_vk") ? "Пользователь ВКонтакте" : "Пользователь Одноклассников";
                String link = "https://promoapp.example/login?name=" + URLEncoder.encode(name, "UTF-8")
                        + "&token=" + URLEncoder.encode("token=" + token, "UTF-8") + "&handler=" + handler;
                return StubServer.Reply.json(new JSONObject().put("code", "302").put("desc", link.replace("&", "&amp;")));
            }
            signIn(state, request, state.users.get(id));
            return StubServer.Reply.json(new JSONObject().put("code", "200"));
        });

        // The signed-in session's API token (the cookie passed the check above).
        server.on("GET", "api/bearer", null, request -> {
            State state = server.state;
            return StubServer.Reply.json(new JSONObject().put("data", new JSONObject().put("token", state.newToken(state.userOf(request)))));
        });

        // The device's push token, sent by the menu.
        server.on("POST", "api/all\\.php", "save_fire_base_token", request -> {
            State.User user = server.state.userOf(request);
            if (user == null) return StubServer.Reply.json(new JSONObject().put("code", "301").put("desc", "Authorization failed"));
            user.pushToken = request.param("token");
            return StubServer.Reply.json(new JSONObject().put("code", "200"));
        });

        // Password restore: the instructions would go to a known e-mail.
        server.on("POST", "api/all\\.php", "forget_pass", request -> {
            if (server.state.userByEmail(request.param("email")) == null) {
                return StubServer.Reply.json(new JSONObject().put("code", "404").put("desc", "Пользователь с таким e-mail не найден"));
            }
            return StubServer.Reply.json(new JSONObject().put("code", "200"));
        });

        // Sign-out ends the session.
        server.on("POST", "ajax\\.php", null, request -> {
            if (!"logout".equals(request.param("type"))) return null;
            server.state.sessions.remove(request.sessionId());
            return StubServer.Reply.json(new JSONObject().put("code", "200"));
        });
    }

    private static void signIn(State state, StubServer.Request request, State.User user) {
        if (request.sessionId() != null) state.sessions.put(request.sessionId(), user.id);
        user.lastLogin = State.now();
    }
}
