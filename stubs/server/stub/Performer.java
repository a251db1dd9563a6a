// The stub server's performer endpoints (see StubServer): the task list with its counters and settings, the
// task-feed settings, the done and invalid pages, the installed-app control, hiding and complaining about a
// task, the paid check and the account a task is done with. The settings come from
// stubs/server/performer.properties.
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

final class Performer {
    /** The task-feed settings by permission type: {default, name} for common ones, {wtype, default, name, account} for networks. */
    private static final Map<Integer, String[]> COMMON = new TreeMap<>();
    private static final Map<Integer, String[]> NETWORKS = new TreeMap<>();

    static {
        Properties data = StubServer.properties("performer.properties");
        for (String key : data.stringPropertyNames()) {
            String[] value = data.getProperty(key).split(";");
            if (key.startsWith("common.")) COMMON.put(Integer.parseInt(key.substring(7)), value);
            if (key.startsWith("network.")) NETWORKS.put(Integer.parseInt(key.substring(8)), value);
        }
    }

    private Performer() {
    }

    static void register(StubServer server) {
        State state = server.state;

        // The performer's home (ListTasks): the user, the settings, the tasks the user may do, the balance, the
        // attached networks (and, as null, the networks that need no account) and the counters.
        server.on("GET", "api/list", null, request -> {
            State.User user = state.userOf(request);
            if (user == null) return unauthenticated();
            JSONArray problems = new JSONArray();
            for (Map.Entry<String, String> problem : user.problems.entrySet()) {
                problems.put(new JSONObject().put("fix_link", problem.getKey()).put("error_text_mobile", problem.getValue()));
            }
            JSONArray common = new JSONArray();
            for (Map.Entry<Integer, String[]> setting : COMMON.entrySet()) {
                common.put(setting(user, setting.getKey(), setting.getValue()[0], setting.getValue()[1]));
            }
            JSONArray wtypeSettings = new JSONArray();
            JSONObject networks = new JSONObject();
            for (Map.Entry<Integer, String[]> setting : NETWORKS.entrySet()) {
                String[] network = setting.getValue();
                wtypeSettings.put(setting(user, setting.getKey(), network[1], network[2]));
                if ("0".equals(network[3])) networks.put(network[0], JSONObject.NULL);
            }
            for (Map.Entry<Integer, State.Network> network : user.networks.entrySet()) {
                networks.put(String.valueOf(network.getKey()), new JSONObject()
                        .put("network_name", network.getValue().name)
                        .put("link", network.getValue().link)
                        .put("photo", network.getValue().photo)
                        .put("problems", new JSONArray()));
            }
            JSONArray tasks = new JSONArray();
            for (State.Campaign campaign : tasksOf(state, user)) {
                tasks.put(new JSONObject().put("task", new JSONObject()
                        .put("id", campaign.id)
                        .put("type", campaign.type)
                        .put("wtype", campaign.wtype)
                        .put("url", campaign.url)
                        .put("price", money(campaign.price))
                        .put("start_state", campaign.type == 1701 || campaign.type == 1702
                                ? new JSONObject().put("deeplink_url", "https://" + campaign.url).toString() : "")
                        .put("type_name_first", campaign.typeName)
                        .put("type_name_last", campaign.name)
                        .put("instruction", campaign.text)));
            }
            return StubServer.Reply.json(new JSONObject().put("data", new JSONObject()
                    .put("user", new JSONObject()
                            .put("id", user.id)
                            .put("email", user.email)
                            .put("first", user.first)
                            .put("last", user.last)
                            .put("avatar", user.avatar)
                            .put("problems", problems))
                    .put("settings", new JSONObject().put("common_settings", common).put("wtype_settings", wtypeSettings))
                    .put("tasks", tasks)
                    .put("balance", user.balance)
                    .put("networks", networks)
                    .put("counters", new JSONObject()
                            .put("done_tasks", user.doneTasks.size())
                            .put("invalid_tasks", user.invalidTasks.size()))));
        });

        // The task-feed settings (ListSettings), one group per call: {"types":[..],"value":0|1} the networks,
        // {"notifications":0|1}, {"prices":[min,max]}.
        server.on("PATCH", "api/user/settings", null, request -> {
            State.User user = state.userOf(request);
            if (user == null) return unauthenticated();
            JSONObject body = new JSONObject(new String(request.body, StandardCharsets.UTF_8));
            Map<Integer, Integer> changes = new TreeMap<>();
            if (body.has("types")) {
                for (int i = 0; i < body.getJSONArray("types").length(); i++) {
                    int type = body.getJSONArray("types").getInt(i);
                    if (!NETWORKS.containsKey(type)) return error(422, "Неизвестная настройка " + type);
                    changes.put(type, body.getInt("value"));
                }
            }
            if (body.has("notifications")) changes.put(1, body.getInt("notifications"));
            if (body.has("prices")) {
                int min = body.getJSONArray("prices").getInt(0);
                int max = body.getJSONArray("prices").getInt(1);
                if (min > max) return error(422, "Минимальная цена больше максимальной");
                changes.put(30, min);
                changes.put(31, max);
            }
            if (changes.isEmpty()) return error(422, "Нет настроек для изменения");
            user.settings.putAll(changes);
            JSONObject settings = new JSONObject();
            for (Map.Entry<Integer, Integer> setting : user.settings.entrySet()) {
                settings.put(String.valueOf(setting.getKey()), setting.getValue());
            }
            return StubServer.Reply.json(new JSONObject().put("data", new JSONObject().put("settings", settings)));
        });

        // The done and invalid tasks of the ListTasks paging: a page of them, or an empty body when the page is empty.
        StubServer.Handler donePage = request -> {
            State.User user = state.userOf(request);
            if (user == null) return authFailed();
            List<Integer> ids = new ArrayList<>("get_done".equals(request.param("action")) ? user.doneTasks : user.invalidTasks);
            ids.sort(null);
            int offset = Integer.parseInt(request.param("offset"));
            int limit = Integer.parseInt(request.param("limit"));
            JSONArray page = new JSONArray();
            for (Integer id : ids.subList(Math.min(offset, ids.size()), Math.min(offset + limit, ids.size()))) {
                State.Campaign campaign = state.campaigns.get(id);
                page.put(new JSONObject().put("id", id).put("type_name", campaign.typeName).put("url", campaign.url)
                        .put("price", money(campaign.price)));
            }
            return page.length() == 0 ? StubServer.Reply.text(200, "") : StubServer.Reply.json(page);
        };
        server.on("GET", "api/all\\.php", "get_done", donePage);
        server.on("GET", "api/all\\.php", "get_invalid", donePage);

        // The installed-app control (ListTasks): the app-install tasks (type 39) the user has done, whose apps
        // must still be installed.
        server.on("GET", "app_version\\.php", null, request -> {
            if (!"dralelor.ru".equals(request.host)) return null;
            State.User user = state.userOf(request);
            if (user == null) return authFailed();
            JSONArray apps = new JSONArray();
            for (State.Campaign campaign : state.campaigns.values()) {
                if (campaign.type == 39 && user.doneTasks.contains(campaign.id)) {
                    apps.put(new JSONObject().put("url", URLEncoder.encode("https://" + campaign.url, "UTF-8"))
                            .put("id", String.valueOf(campaign.id)));
                }
            }
            return StubServer.Reply.json(apps);
        });

        // Its answer for one task: result 0, the app is gone, makes the done task invalid.
        server.on("POST", "api/all\\.php", "contr_check", request -> {
            State.User user = state.userOf(request);
            if (user == null) return authFailed();
            int id = Integer.parseInt(request.param("cid"));
            if (!user.doneTasks.contains(id)) return code("404", "Задание не найдено");
            if ("0".equals(request.param("result"))) {
                user.doneTasks.remove(id);
                user.invalidTasks.add(id);
            }
            return code("200", "");
        });

        // A complaint about a task (TaskDescription): the reason 1-4; the task then counts as invalid for the user.
        server.on("POST", "api/all\\.php", "invalid_task", request -> {
            State.User user = state.userOf(request);
            if (user == null) return authFailed();
            State.Campaign campaign = state.campaigns.get(Integer.parseInt(request.param("tid")));
            if (campaign == null) return code("404", "Задание не найдено");
            int reason = Integer.parseInt(request.param("complain_reason"));
            if (reason < 1 || reason > 4) return code("300", "Неизвестная причина жалобы");
            user.complaints.put(campaign.id, reason);
            user.invalidTasks.add(campaign.id);
            return code("200", "");
        });

        // Hiding a task (TaskDescription): it leaves the user's list.
        server.on("POST", "api/all\\.php", "hide_task", request -> {
            State.User user = state.userOf(request);
            if (user == null) return authFailed();
            State.Campaign campaign = state.campaigns.get(Integer.parseInt(request.param("tid")));
            if (campaign == null) return code("404", "Задание не найдено");
            user.hiddenTasks.add(campaign.id);
            return code("200", "");
        });

        // The paid check (TaskPerforming): a task of the user's list, done once, credits its price.
        server.on("POST", "api/tasks/(\\d+)/check", null, request -> {
            State.User user = state.userOf(request);
            if (user == null) return unauthenticated();
            State.Campaign campaign = state.campaigns.get(Integer.parseInt(request.pathParams.get(0)));
            if (campaign != null && user.doneTasks.contains(campaign.id)) {
                return StubServer.Reply.json(new JSONObject().put("data", new JSONObject()
                        .put("is_checked", false).put("message", "Это задание уже выполнено и оплачено")));
            }
            if (campaign == null || !tasksOf(state, user).contains(campaign)) return error(404, "Задание не найдено или уже неактивно");
            // Whether the performer really acted on the social network is that network's answer, which can't
            // be had here: the stand-in says yes.
            user.balance += campaign.price;
            user.doneTasks.add(campaign.id);
            campaign.done++;
            return StubServer.Reply.json(new JSONObject().put("data", new JSONObject()
                    .put("is_checked", true).put("balance", money(user.balance))));
        });

        // The account a network's tasks are done with: TaskPerforming attaches the Google account (wtype 5,
        // email) of an app-install task; without an email (the profile's refresh) the attached account is kept as
        // it is.
        server.on("PATCH", "api/user/networks", null, request -> {
            State.User user = state.userOf(request);
            if (user == null) return unauthenticated();
            String wtype = request.param("wtype");
            if (wtype == null || !isNetwork(Integer.parseInt(wtype))) return error(422, "Неизвестная сеть");
            String email = request.param("email");
            State.Network network = user.networks.get(Integer.parseInt(wtype));
            if (email != null && !email.isEmpty()) {
                network = new State.Network(email, "");
                user.networks.put(Integer.parseInt(wtype), network);
            }
            if (network == null) return error(422, "Аккаунт этой сети не привязан");
            return StubServer.Reply.json(new JSONObject().put("data", new JSONObject()
                    .put("wtype", Integer.parseInt(wtype)).put("network_name", network.name).put("link", network.link)));
        });
    }

    /**
     * The tasks a performer may do: the active campaigns of others, not yet done to their quantity, that the
     * performer hasn't done, hidden or complained about, of the networks the performer's settings show.
     */
    private static List<State.Campaign> tasksOf(State state, State.User user) {
        List<State.Campaign> tasks = new ArrayList<>();
        for (State.Campaign campaign : state.campaigns.values()) {
            if (campaign.status != 1 || campaign.ownerId == user.id) continue;
            if (campaign.quantity > 0 && campaign.done >= campaign.quantity) continue;
            if (user.doneTasks.contains(campaign.id) || user.hiddenTasks.contains(campaign.id)
                    || user.invalidTasks.contains(campaign.id)) continue;
            if (!shown(user, campaign.wtype)) continue;
            tasks.add(campaign);
        }
        return tasks;
    }

    /** Whether the performer's settings show the tasks of a network; a network without a setting is shown. */
    private static boolean shown(State.User user, int wtype) {
        for (Map.Entry<Integer, String[]> setting : NETWORKS.entrySet()) {
            if (Integer.parseInt(setting.getValue()[0]) == wtype) {
                return user.settings.getOrDefault(setting.getKey(), Integer.parseInt(setting.getValue()[1])) == 1;
            }
        }
        return true;
    }

    private static boolean isNetwork(int wtype) {
        for (String[] network : NETWORKS.values()) {
            if (Integer.parseInt(network[0]) == wtype) return true;
        }
        return false;
    }

    private static JSONObject setting(State.User user, int type, String byDefault, String name) throws Exception {
        return new JSONObject().put("type", type)
                .put("value", user.settings.getOrDefault(type, Integer.parseInt(byDefault))).put("name", name);
    }

    private static String money(double sum) {
        return String.format(Locale.US, "%.2f", sum);
    }

    private static StubServer.Reply unauthenticated() throws Exception {
        return error(401, "Unauthenticated.");
    }

    private static StubServer.Reply error(int status, String message) throws Exception {
        return StubServer.Reply.json(status, new JSONObject().put("error", new JSONObject().put("message", message)));
    }

    private static StubServer.Reply authFailed() throws Exception {
        return StubServer.Reply.json(new JSONObject().put("desc", "Authorization failed"));
    }

    private static StubServer.Reply code(String code, String desc) throws Exception {
        return StubServer.Reply.json(new JSONObject().put("code", code).put("desc", desc));
    }
}
