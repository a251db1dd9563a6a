// The stub server's advertiser endpoints (see StubServer): the campaign list and statistics, start, pause, delete
// and edit, and both ways of creating a campaign (the Retrofit API the new creation screens use, and new_task of the
// old form). Networks, task types, prices, settings, promo codes and cities come from stubs/server/advertiser.json.
// An order is paid from the advertiser's balance when it is placed (quantity x unit price); deleting a campaign, or
// lowering its quantity, returns what its performers have not used up.
package stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

final class Advertiser {
    private static JSONObject data;

    private Advertiser() {
    }

    static void register(StubServer server) {
        State state = server.state;

        // Camps: the advertiser's campaigns, newest first, after a header row of balance and counts.
        server.on("GET", "api/all\\.php", "get_tasks", request -> {
            State.User user = state.userOf(request);
            if (user == null) return authFailed();
            int active = 0, paused = 0;
            List<State.Campaign> shown = new ArrayList<>();
            for (State.Campaign campaign : campaigns(state, user)) {
                if (campaign.status == 1) active++;
                if (campaign.status == 2) paused++;
                String status = request.param("status");
                if (status == null || status.equals("0") || status.equals(String.valueOf(campaign.status))) {
                    shown.add(0, campaign);
                }
            }
            JSONArray reply = new JSONArray().put(new JSONObject()
                    .put("balance", money(user.balance))
                    .put("active", active)
                    .put("count", active + paused)
                    .put("paused", paused));
            int offset = Integer.parseInt(request.param("offset"));
            int limit = Integer.parseInt(request.param("limit"));
            for (State.Campaign campaign : shown.subList(Math.min(offset, shown.size()), Math.min(offset + limit, shown.size()))) {
                reply.put(new JSONObject()
                        .put("id", String.valueOf(campaign.id))
                        .put("url", campaign.url)
                        .put("task_name", campaign.name)
                        .put("type_name", campaign.typeName)
                        .put("status_name", statusName(campaign))
                        .put("wtype", String.valueOf(campaign.wtype)));
            }
            return StubServer.Reply.json(reply);
        });

        // CampStatistic: one campaign with what it has cost so far.
        server.on("GET", "api/all\\.php", "get_order_stat", request -> {
            State.User user = state.userOf(request);
            if (user == null) return authFailed();
            State.Campaign campaign = campaign(state, user, request.param("tid"));
            if (campaign == null) return notFound();
            List<String> towns = new ArrayList<>();
            for (int id : campaign.towns) towns.add(cityName(id).split(",")[0]);
            JSONObject info = new JSONObject()
                    .put("id", String.valueOf(campaign.id))
                    .put("type", String.valueOf(campaign.type))
                    .put("url", campaign.url)
                    .put("text", campaign.text)
                    .put("task_name", campaign.name)
                    .put("type_name", campaign.typeName)
                    .put("status_name", statusName(campaign))
                    .put("status", String.valueOf(campaign.status))
                    .put("moderated", "0")
                    .put("price", money(campaign.price))
                    .put("from_time", String.valueOf(campaign.fromTime))
                    .put("until_time", String.valueOf(campaign.untilTime))
                    .put("daily_limit", String.valueOf(campaign.dailyLimit))
                    .put("quantity", String.valueOf(campaign.quantity))
                    .put("people", String.valueOf(campaign.done))
                    .put("date", campaign.date)
                    .put("spent", money(campaign.done * campaign.price))
                    .put("town_names", String.join(", ", towns))
                    .put("min_age", String.valueOf(campaign.minAge))
                    .put("max_age", String.valueOf(campaign.maxAge))
                    .put("sex", String.valueOf(campaign.sex));
            return StubServer.Reply.json(new JSONObject().put("task", new JSONObject().put("task_info", info)));
        });

        // Start (1), pause (2) and delete (3); deleting returns the unused part of the order to the balance.
        server.on("GET", "api/all\\.php", "set_task_state", request -> {
            State.User user = state.userOf(request);
            if (user == null) return authFailed();
            State.Campaign campaign = campaign(state, user, request.param("task_id"));
            if (campaign == null) return notFound();
            switch (request.param("state")) {
                case "1":
                    if (completed(campaign)) return StubServer.Reply.json(new JSONObject().put("response", 0));
                    campaign.status = 1;
                    break;
                case "2":
                    campaign.status = 2;
                    break;
                case "3":
                    user.balance += (campaign.quantity - campaign.done) * campaign.price;
                    campaign.status = 3;
                    break;
                default:
                    return code(400, "Неизвестное состояние кампании");
            }
            return StubServer.Reply.json(new JSONObject().put("response", 1));
        });

        // CampStatistic's edit: name, quantity (the difference is paid or returned), hours and daily limit.
        server.on("GET", "api/all\\.php", "update_task", request -> {
            State.User user = state.userOf(request);
            if (user == null) return authFailed();
            State.Campaign campaign = campaign(state, user, request.param("tid"));
            if (campaign == null) return notFound();
            int quantity = number(request.param("limit"));
            int from = number(request.param("from_time"));
            int until = number(request.param("until_time"));
            int dailyLimit = number(request.param("daily_limit"));
            if (quantity < Math.max(campaign.done, 1)) {
                return code(301, "Количество выполнений не может быть меньше " + Math.max(campaign.done, 1));
            }
            if (from < 0 || until > 24 || from >= until) {
                return code(301, "Время показа задаётся часами от 0 до 24, начало раньше конца");
            }
            if (dailyLimit < 0) return code(301, "Дневной лимит не может быть отрицательным");
            double cost = (quantity - campaign.quantity) * campaign.price;
            if (cost > user.balance) return notEnoughMoney(cost, user);
            user.balance -= cost;
            campaign.name = request.param("task_name").isEmpty() ? "Без названия" : request.param("task_name");
            campaign.quantity = quantity;
            campaign.fromTime = from;
            campaign.untilTime = until;
            campaign.dailyLimit = dailyLimit;
            return StubServer.Reply.json(new JSONObject().put("code", 200));
        });

        // The new creation screens: networks with their task types, prices and form settings.
        server.on("GET", "api/types_prices", null, request -> {
            if (state.userOf(request) == null) return unauthenticated();
            return StubServer.Reply.json(new JSONObject().put("data",
                    new JSONObject().put("types_prices", data().getJSONObject("types_prices"))));
        });

        // A promo code for a task type: a valid one is kept for the advertiser's next order of that type.
        server.on("GET", "api/check_promocode", null, request -> {
            State.User user = state.userOf(request);
            if (user == null) return unauthenticated();
            int type = Integer.parseInt(request.param("type"));
            String code = request.param("promocode").trim();
            JSONObject promo = promo(code);
            if (promo == null) {
                return StubServer.Reply.json(new JSONObject().put("discount", 0).put("desc", "Промокод «" + code + "» не найден"));
            }
            if (!forType(promo, type)) {
                return StubServer.Reply.json(new JSONObject().put("discount", 0)
                        .put("desc", "Промокод «" + code + "» не действует для этого типа заданий"));
            }
            user.promoCodes.put(type, code);
            return StubServer.Reply.json(new JSONObject().put("discount", 1)
                    .put("desc", promo.getString("desc"))
                    .put("price", money(unitPrice(type, false, code))));
        });

        // The cities a VK campaign can target; get_vk_cities is the legacy twin the app asks for as well.
        server.on("GET", "api/cities", null, request -> {
            if (state.userOf(request) == null) return unauthenticated();
            return StubServer.Reply.json(new JSONObject().put("data", new JSONObject().put("cities", data().getJSONArray("cities"))));
        });
        server.on("GET", "api/all\\.php", "get_vk_cities", request -> {
            if (state.userOf(request) == null) return authFailed();
            return StubServer.Reply.json(new JSONObject().put("cities", data().getJSONArray("cities")));
        });

        // How many performers match the targeting: an account on the type's network whose profile fits.
        server.on("GET", "api/all\\.php", "check_expected_quantity", request -> {
            if (state.userOf(request) == null) return authFailed();
            JSONObject network = network(number(request.param("type")));
            if (network == null) return StubServer.Reply.text(200, "0");
            int count = 0;
            for (State.User performer : state.users.values()) {
                State.Network account = performer.networks.get(network.getInt("wtype"));
                if (!performer.agent.equals("1") && account != null
                        && within(account.age, request.param("min_age"), request.param("max_age"))
                        && within(account.friends, request.param("min_fr"), request.param("max_fr"))
                        && (number(request.param("sex")) <= 0 || account.sex == number(request.param("sex")))) {
                    count++;
                }
            }
            return StubServer.Reply.text(200, String.valueOf(count));
        });

        // CreationNew's order.
        server.on("POST", "api/tasks", null, request -> {
            State.User user = state.userOf(request);
            if (user == null) return unauthenticated();
            int type = number(request.form.get("type"));
            boolean quality = "true".equals(request.form.get("quality"));
            String error = orderError(type, request.form.get("url"), number(request.form.get("quantity")),
                    request.form.get("min_age"), request.form.get("max_age"), quality, user.promoCodes.get(type), user);
            if (error != null) {
                return StubServer.Reply.json(new JSONObject().put("success", 0).put("errors", new JSONArray().put(error)).put("msg", error));
            }
            State.Campaign campaign = order(state, user, type, request.form.get("url"), "Без названия",
                    number(request.form.get("quantity")), quality, user.promoCodes.remove(type));
            campaign.minAge = number(request.form.get("min_age"));
            campaign.maxAge = request.form.get("max_age").isEmpty() ? 99 : number(request.form.get("max_age"));
            campaign.sex = Math.max(number(request.form.get("sex")), 0);
            String towns = request.form.get("towns");
            if (towns != null) {
                for (String id : towns.split(",")) campaign.towns.add(Integer.parseInt(id));
            }
            return StubServer.Reply.json(new JSONObject().put("success", 1)
                    .put("msg", "Кампания №" + campaign.id + " создана и запущена. Списано " + money(campaign.quantity * campaign.price) + " руб."));
        });

        // The old creation chain: its network screen keeps this reply without reading it.
        server.on("GET", "api/all\\.php", "get_creation_info", request -> {
            State.User user = state.userOf(request);
            if (user == null) return authFailed();
            return StubServer.Reply.json(new JSONObject().put("balance", money(user.balance))
                    .put("types_prices", data().getJSONObject("types_prices")));
        });

        // The old order form: checked, then confirmed by the security answer (or an e-mailed code), then placed.
        server.on("POST", "api/all\\.php", "new_task", request -> {
            State.User user = state.userOf(request);
            if (user == null) return authFailed();
            int type = number(request.param("type"));
            int quantity = number(request.param("max"));
            boolean quality = "1".equals(request.param("quality_accounts"));
            String error = orderError(type, request.param("url"), quantity, request.param("min_age"), request.param("max_age"),
                    quality, null, user);
            if (error != null) return StubServer.Reply.json(new JSONObject().put("response", "0").put("errors", error));
            if (!user.secretQuestion.isEmpty()) {
                String answer = request.param("security_answer");
                if (answer.isEmpty()) {
                    return StubServer.Reply.json(new JSONObject().put("response", "12").put("question", user.secretQuestion));
                }
                if (!answer.trim().equalsIgnoreCase(user.secretAnswer)) {
                    return StubServer.Reply.json(new JSONObject().put("response", "0").put("desc", "Неверный ответ на секретный вопрос"));
                }
            } else {
                String code = request.param("check_code");
                if (user.orderCode == null || code.isEmpty()) {
                    user.orderCode = String.format(Locale.US, "%06d", new Random().nextInt(1000000));
                    return StubServer.Reply.json(new JSONObject().put("response", "14")
                            .put("desc", "Код подтверждения заказа отправлен на " + user.email + ". Введите его:"));
                }
                if (!code.trim().equals(user.orderCode)) {
                    return StubServer.Reply.json(new JSONObject().put("response", "15")
                            .put("desc", "Неверный код подтверждения. Введите код из письма на " + user.email + ":"));
                }
                user.orderCode = null;
            }
            State.Campaign campaign = order(state, user, type, request.param("url"),
                    request.param("task_name").isEmpty() ? "Без названия" : request.param("task_name"), quantity, quality, null);
            campaign.minAge = number(request.param("min_age"));
            campaign.maxAge = number(request.param("max_age"));
            campaign.sex = number(request.param("sex"));
            campaign.dailyLimit = number(request.param("daily_limit"));
            campaign.fromTime = number(request.param("from_time"));
            campaign.untilTime = number(request.param("until_time"));
            return StubServer.Reply.json(new JSONObject().put("response", "1"));
        });
    }

    /** Why an order can't be placed, or null: the type, link, quantity, ages and the balance are checked. */
    private static String orderError(int type, String url, int quantity, String minAge, String maxAge, boolean quality,
                                     String promo, State.User user) throws JSONException {
        if (type(type) == null) return "Неизвестный тип задания";
        if (url == null || url.trim().isEmpty()) return "Укажите ссылку";
        if (quantity <= 0) return "Укажите количество выполнений больше нуля";
        if (!minAge.isEmpty() && !maxAge.isEmpty() && number(minAge) > number(maxAge)) {
            return "Минимальный возраст больше максимального";
        }
        double cost = quantity * unitPrice(type, quality, promo);
        if (cost > user.balance) return "Недостаточно средств: заказ стоит " + money(cost) + " руб., на балансе " + money(user.balance) + " руб.";
        return null;
    }

    /** Places a checked order: a new active campaign, paid from the balance. */
    private static State.Campaign order(State state, State.User user, int type, String url, String name, int quantity,
                                        boolean quality, String promo) throws JSONException {
        State.Campaign campaign = state.addCampaign(user);
        campaign.type = type;
        campaign.wtype = network(type).getInt("wtype");
        campaign.typeName = type(type).getString("name");
        campaign.url = url.trim().replaceFirst("^https?://", "");
        campaign.name = name;
        campaign.quantity = quantity;
        campaign.price = unitPrice(type, quality, promo);
        user.balance -= quantity * campaign.price;
        return campaign;
    }

    /** The price of one performance: the type's price, doubled for quality accounts, less a promo code's discount. */
    private static double unitPrice(int type, boolean quality, String promo) throws JSONException {
        double price = Double.parseDouble(type(type).getString("final_price")) * (quality ? 2 : 1);
        JSONObject discount = promo == null ? null : promo(promo);
        if (discount != null) price = price * (100 - discount.getInt("percent")) / 100;
        return Math.round(price * 100) / 100.0;
    }

    private static List<State.Campaign> campaigns(State state, State.User user) {
        List<State.Campaign> own = new ArrayList<>();
        for (State.Campaign campaign : state.campaigns.values()) {
            if (campaign.ownerId == user.id && campaign.status != 3) own.add(campaign);
        }
        return own;
    }

    /** The user's campaign of that id, or null when it isn't theirs or is deleted. */
    private static State.Campaign campaign(State state, State.User user, String id) {
        State.Campaign campaign = state.campaigns.get(number(id));
        return campaign == null || campaign.ownerId != user.id || campaign.status == 3 ? null : campaign;
    }

    private static boolean completed(State.Campaign campaign) {
        return campaign.quantity > 0 && campaign.done >= campaign.quantity;
    }

    private static String statusName(State.Campaign campaign) {
        if (completed(campaign)) return "Выполнен";
        return campaign.status == 1 ? "Активен" : "Пауза";
    }

    /** The task type of that code, or null. */
    private static JSONObject type(int type) throws JSONException {
        JSONObject network = network(type);
        if (network == null) return null;
        JSONArray types = network.getJSONArray("types");
        for (int i = 0; i < types.length(); i++) {
            if (types.getJSONObject(i).getInt("type") == type) return types.getJSONObject(i);
        }
        return null;
    }

    /** The network a task type belongs to, or null. */
    private static JSONObject network(int type) throws JSONException {
        JSONObject networks = data().getJSONObject("types_prices");
        for (Iterator<String> keys = networks.keys(); keys.hasNext(); ) {
            JSONObject network = networks.getJSONObject(keys.next());
            JSONArray types = network.getJSONArray("types");
            for (int i = 0; i < types.length(); i++) {
                if (types.getJSONObject(i).getInt("type") == type) return network;
            }
        }
        return null;
    }

    private static JSONObject promo(String code) throws JSONException {
        JSONArray promos = data().getJSONArray("promocodes");
        for (int i = 0; i < promos.length(); i++) {
            if (promos.getJSONObject(i).getString("code").equalsIgnoreCase(code)) return promos.getJSONObject(i);
        }
        return null;
    }

    private static boolean forType(JSONObject promo, int type) throws JSONException {
        JSONArray types = promo.getJSONArray("types");
        for (int i = 0; i < types.length(); i++) {
            if (types.getInt(i) == type) return true;
        }
        return types.length() == 0;
    }

    private static String cityName(int id) throws JSONException {
        JSONArray cities = data().getJSONArray("cities");
        for (int i = 0; i < cities.length(); i++) {
            if (cities.getJSONObject(i).getInt("id") == id) return cities.getJSONObject(i).getString("name");
        }
        return String.valueOf(id);
    }

    /** A form or query number, 0 when it is empty or not a number. */
    private static int number(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Whether the value lies within the bounds given as text; an empty bound doesn't limit. */
    private static boolean within(int value, String min, String max) {
        return (min == null || min.isEmpty() || value >= number(min)) && (max == null || max.isEmpty() || value <= number(max));
    }

    private static String money(double sum) {
        return String.format(Locale.US, "%.2f", sum);
    }

    private static StubServer.Reply code(int code, String desc) throws JSONException {
        return StubServer.Reply.json(new JSONObject().put("code", code).put("desc", desc));
    }

    private static StubServer.Reply notFound() throws JSONException {
        return code(404, "Кампания не найдена");
    }

    private static StubServer.Reply notEnoughMoney(double cost, State.User user) throws JSONException {
        return code(402, "Недостаточно средств: нужно " + money(cost) + " руб., на балансе " + money(user.balance) + " руб.");
    }

    private static StubServer.Reply authFailed() throws JSONException {
        return StubServer.Reply.json(new JSONObject().put("desc", "Authorization failed"));
    }

    private static StubServer.Reply unauthenticated() throws JSONException {
        return StubServer.Reply.json(401, new JSONObject().put("error", new JSONObject().put("message", "Unauthenticated.")));
    }

    /** stubs/server/advertiser.json. */
    private static synchronized JSONObject data() {
        if (data == null) {
            try {
                data = new JSONObject(new String(Files.readAllBytes(StubServer.dataFile("advertiser.json")), StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IllegalStateException("stubs/server/advertiser.json", e);
            }
        }
        return data;
    }
}
