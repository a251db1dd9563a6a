// The stub server's profiles endpoints (see StubServer): the user info and the role, the attached network accounts
// (State.User.networks, which the task list shows) and the security question with its e-mailed code.
package stub;

import org.json.JSONObject;

import java.util.Random;

final class Profiles {
    /** The profile screen's networks: wtype, the short name of its actions and "<name>_info" keys, an account's address. */
    private static final Object[][] NETWORKS = {
            {1, "vk", "https://vk.com/"}, {3, "tw", "https://twitter.com/"}, {5, "yt", "https://www.youtube.com/"},
            {8, "ok", "https://ok.ru/"}, {10, "quora", "https://www.quora.com/profile/"},
            {11, "tiktok", "https://www.tiktok.com/@"}, {13, "tumblr", "https://www.tumblr.com/"},
            {17, "likee", "https://likee.video/@"}};
    private static final Random RANDOM = new Random();

    private Profiles() {
    }

    static void register(StubServer server) {
        State state = server.state;

        // The user info, for the profile screen and MenuActivity (which reads first, nick as the avatar, and agent):
        // each network's "<name>_info" is the attached account, or false.
        server.on("GET", "api/all\\.php", "get_userinfo", request -> {
            State.User user = state.userOf(request);
            if (user == null) return legacy("301", "Authorization failed");
            JSONObject reply = new JSONObject().put("code", "200").put("first", user.first).put("nick", user.avatar)
                    .put("agent", user.agent);
            for (Object[] network : NETWORKS) {
                State.Network account = user.networks.get(network[0]);
                reply.put(network[1] + "_info", account == null ? (Object) false
                        : new JSONObject().put("network_name", account.name).put("link", account.link));
            }
            return StubServer.Reply.json(reply);
        });

        server.on("POST", "api/all\\.php", "change_agent", request -> {
            State.User user = state.userOf(request);
            if (user == null) return legacy("301", "Authorization failed");
            String agent = request.param("agent");
            if (!"0".equals(agent) && !"1".equals(agent)) return legacy("301", "Выберите роль");
            user.agent = agent;
            return legacy("200", "Роль изменена");
        });

        // The attach text of the networks attached by a code in the profile's description; the code stays the user's.
        for (String name : new String[] {"likee", "quora", "tiktok"}) {
            server.on("GET", "api/all\\.php", "get_" + name + "_attach_account_text", request -> {
                State.User user = state.userOf(request);
                if (user == null) return legacy("301", "Authorization failed");
                if (user.attachCode == null) user.attachCode = String.valueOf(100000 + RANDOM.nextInt(900000));
                return legacy("200", "Добавьте код " + user.attachCode
                        + " в описание своего профиля, затем укажите профиль ниже и нажмите «Привязать».");
            });
        }

        server.on("POST", "api/all\\.php", "attach_quora_account", request -> attachByLink(state, request, 10));
        server.on("POST", "api/all\\.php", "attach_tiktok_account", request -> attachByLink(state, request, 11));
        server.on("POST", "api/all\\.php", "list_update_quora", request -> update(state, request, 10));
        server.on("POST", "api/all\\.php", "update_tiktok_account", request -> update(state, request, 11));

        server.on("GET", "api/all\\.php", "remove_network", request -> {
            State.User user = state.userOf(request);
            if (user == null) return legacy("301", "Authorization failed");
            Object[] network = network(request.param("network"));
            if (network == null || user.networks.remove(network[0]) == null) return legacy("301", "Аккаунт не привязан");
            return legacy("200", "Аккаунт отвязан");
        });

        // The accounts attached by a sign-in token (ulogin) or a nickname (Likee). Neither answer can be had
        // here: the stand-in takes the token or nickname for a valid account of that name.
        server.on("POST", "api/user/networks", null, request -> {
            State.User user = state.userOf(request);
            if (user == null) return error(401, "Unauthenticated.");
            Object[] network = network(request.param("wtype"));
            String account = request.param("account");
            if (network == null) return error(422, "Неизвестная соцсеть");
            if (account == null || account.isEmpty()) return error(422, "Укажите аккаунт");
            String refused = attach(state, user, (Integer) network[0], account, network[2] + account);
            if (refused != null) return error(422, refused);
            return networkReply(user.networks.get(network[0]));
        });

        server.on("GET", "api/security/question", null, request -> {
            State.User user = state.userOf(request);
            if (user == null) return error(401, "Unauthenticated.");
            return StubServer.Reply.json(new JSONObject().put("data", new JSONObject().put("security_question_info",
                    new JSONObject().put("is_set_question", !user.secretQuestion.isEmpty()))));
        });

        // The question and answer: the first post e-mails a code, the post with that code sets them.
        server.on("POST", "api/security/question", null, request -> {
            State.User user = state.userOf(request);
            if (user == null) return error(401, "Unauthenticated.");
            String question = request.param("question");
            String answer = request.param("answer");
            String code = request.param("code");
            if (!user.secretQuestion.isEmpty()) return error(422, "Контрольный вопрос уже установлен");
            if (question == null || question.isEmpty() || answer == null || answer.isEmpty()) {
                return error(422, "Укажите вопрос и ответ");
            }
            if (code == null) {
                // The e-mail itself can't be sent here: the code waits in the state.
                user.securityCode = String.valueOf(100000 + RANDOM.nextInt(900000));
            } else if (!code.equals(user.securityCode)) {
                return error(422, "Неверный код подтверждения");
            } else {
                user.secretQuestion = question;
                user.secretAnswer = answer;
                user.securityCode = null;
            }
            return StubServer.Reply.json(new JSONObject().put("data", new JSONObject().put("stored_data", new JSONObject()
                    .put("is_code_sent", code == null).put("email", user.email)
                    .put("is_question_set", !user.secretQuestion.isEmpty()))));
        });
    }

    /** A network of NETWORKS by its wtype or short name, or null. */
    private static Object[] network(String key) {
        for (Object[] network : NETWORKS) {
            if (String.valueOf(network[0]).equals(key) || network[1].equals(key)) return network;
        }
        return null;
    }

    /**
     * Quora and TikTok: the profile link must lead to a profile of the network. Whether its description holds the
     * user's code can't be had here: the stand-in says it does.
     */
    private static StubServer.Reply attachByLink(State state, StubServer.Request request, int wtype) throws Exception {
        State.User user = state.userOf(request);
        if (user == null) return legacy("301", "Authorization failed");
        String link = request.param("profile_link") == null ? "" : request.param("profile_link").trim();
        String address = (String) network(String.valueOf(wtype))[2];
        String site = address.replaceFirst("^https://(www\\.)?", "");
        String bare = link.replaceFirst("^(https?://)?(www\\.)?", "");
        String name = bare.startsWith(site) ? bare.substring(site.length()).replaceFirst("/.*", "") : "";
        if (name.isEmpty()) return legacy("301", "Ссылка не ведёт на профиль в этой соцсети");
        String refused = attach(state, user, wtype, name, address + name);
        return refused != null ? legacy("301", refused) : legacy("200", "Аккаунт привязан");
    }

    /** Attaches the account unless another user has it attached; the refusal, or null. */
    private static String attach(State state, State.User user, int wtype, String name, String link) {
        for (State.User other : state.users.values()) {
            State.Network account = other.networks.get(wtype);
            if (other != user && account != null && account.link.equalsIgnoreCase(link)) {
                return "Этот аккаунт уже привязан к другому профилю";
            }
        }
        user.networks.put(wtype, new State.Network(name, link));
        return null;
    }

    /** Quora and TikTok: the network's fresh data can't be had here; the stand-in finds the account as it was. */
    private static StubServer.Reply update(State state, StubServer.Request request, int wtype) throws Exception {
        State.User user = state.userOf(request);
        if (user == null) return legacy("301", "Authorization failed");
        if (!user.networks.containsKey(wtype)) return legacy("301", "Аккаунт не привязан");
        return legacy("200", "Данные аккаунта обновлены");
    }

    private static StubServer.Reply networkReply(State.Network account) throws Exception {
        return StubServer.Reply.json(new JSONObject().put("data", new JSONObject()
                .put("network", new JSONObject().put("network_name", account.name).put("link", account.link))));
    }

    /** The legacy all.php reply. */
    private static StubServer.Reply legacy(String code, String desc) throws Exception {
        return StubServer.Reply.json(new JSONObject().put("code", code).put("desc", desc));
    }

    /** The API's error reply. */
    private static StubServer.Reply error(int status, String message) throws Exception {
        return StubServer.Reply.json(status, new JSONObject().put("error", new JSONObject().put("message", message)));
    }
}
