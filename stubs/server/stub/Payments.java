// The stub server's payments endpoints (see StubServer): the balance history, cancelling a pending withdrawal
// and the withdrawal itself. The payout methods and status texts come from stubs/server/payments.properties.
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

final class Payments {
    private static final Properties DATA = StubServer.properties("payments.properties");

    private Payments() {
    }

    static void register(StubServer server) {
        // The history (History.kt): the balance and the count first, then a page of the user's payments, newest first.
        server.on("GET", "api/all\\.php", "history", request -> {
            if (!"taskservice.example".equals(request.host)) return null;
            State.User user = server.state.userOf(request);
            if (user == null) return authFailed();
            List<State.Payment> payments = paymentsOf(server.state, user);
            int offset = Integer.parseInt(request.param("offset"));
            int limit = Integer.parseInt(request.param("limit"));
            JSONArray reply = new JSONArray()
                    .put(new JSONObject().put("balance", money(user.balance)).put("all", payments.size()));
            for (State.Payment payment : payments.subList(Math.min(offset, payments.size()),
                    Math.min(offset + limit, payments.size()))) {
                reply.put(new JSONObject()
                        .put("id", String.valueOf(payment.id))
                        .put("type", payment.type)
                        .put("sum", money(payment.sum))
                        .put("method", payment.method)
                        .put("extra", payment.extra)
                        .put("date", payment.date)
                        .put("status", payment.status)
                        .put("status_id", payment.statusId)
                        .put("method_name", payment.methodName));
            }
            return StubServer.Reply.json(reply);
        });

        // Cancelling a withdrawal names it by its id: it must be the user's one pending withdrawal, whose sum returns.
        server.on("GET", "api/all\\.php", "cancel_withdraw", request -> {
            if (!"taskservice.example".equals(request.host)) return null;
            State.User user = server.state.userOf(request);
            if (user == null) return authFailed();
            State.Payment pending = pendingOf(server.state, user);
            if (pending == null || !String.valueOf(pending.id).equals(request.param("id"))) {
                return error(304, "Нет такой заявки на вывод, ожидающей выплаты");
            }
            pending.statusId = "0";
            pending.status = DATA.getProperty("status.0");
            user.balance += pending.sum;
            return StubServer.Reply.json(new JSONObject().put("code", 200));
        });

        // A withdrawal (WithdrawPageFragment.kt): checked in turn, then the sum leaves the balance and waits as
        // the user's one pending withdrawal.
        server.on("POST", "api/all\\.php", "withdraw", request -> {
            if (!"service.example".equals(request.host)) return null;
            State.User user = server.state.userOf(request);
            if (user == null) return authFailed();
            String type = request.param("type");
            String wallet = request.param("wallet");
            double sum;
            try {
                sum = Math.round(Double.parseDouble(request.param("sum")) * 100) / 100.0;
            } catch (RuntimeException e) {
                return error(301, "Укажите сумму вывода числом, например 150.50");
            }
            if (DATA.getProperty("method." + type) == null) return error(301, "Неизвестный способ вывода");
            if (sum <= 0) return error(301, "Сумма вывода должна быть больше нуля");
            if (wallet == null || wallet.trim().isEmpty()) return error(301, "Укажите номер кошелька");
            if (pendingOf(server.state, user) != null) {
                return error(301, "У вас уже есть заявка на вывод: дождитесь выплаты или отмените её");
            }
            if (sum > user.balance) return error(304, "Недостаточно средств: на балансе " + money(user.balance) + " ₽");
            if (!user.secretQuestion.isEmpty()) {
                String answer = request.param("answer");
                if (answer == null || answer.isEmpty()) {
                    return StubServer.Reply.json(new JSONObject().put("code", 305).put("question", user.secretQuestion));
                }
                if (!answer.trim().equalsIgnoreCase(user.secretAnswer.trim())) {
                    return error(306, "Неверный ответ на секретный вопрос");
                }
            }
            if (!user.secretKey.isEmpty()) {
                String code = request.param("code");
                if (code == null || code.isEmpty()) {
                    return error(401, "Введите секретный ключ из письма, отправленного на " + user.email);
                }
                if (!code.trim().equals(user.secretKey)) return error(402, "Неверный секретный ключ");
            }
            user.balance -= sum;
            State.Payment payment = server.state.addPayment(user);
            payment.type = "out";
            payment.sum = sum;
            payment.method = type;
            payment.methodName = DATA.getProperty("method." + type);
            payment.extra = wallet.trim();
            payment.statusId = "4";
            payment.status = DATA.getProperty("status.4");
            return StubServer.Reply.json(new JSONObject().put("code", 200));
        });
    }

    private static List<State.Payment> paymentsOf(State state, State.User user) {
        List<State.Payment> list = new ArrayList<>();
        for (State.Payment payment : state.payments) {
            if (payment.userId == user.id) list.add(payment);
        }
        Collections.reverse(list);
        return list;
    }

    private static State.Payment pendingOf(State state, State.User user) {
        for (State.Payment payment : paymentsOf(state, user)) {
            if ("out".equals(payment.type) && "4".equals(payment.statusId)) return payment;
        }
        return null;
    }

    private static String money(double sum) {
        return String.format(Locale.US, "%.2f", sum);
    }

    private static StubServer.Reply authFailed() throws Exception {
        return StubServer.Reply.json(new JSONObject().put("desc", "Authorization failed"));
    }

    private static StubServer.Reply error(int code, String desc) throws Exception {
        return StubServer.Reply.json(new JSONObject().put("code", code).put("desc", desc));
    }
}
