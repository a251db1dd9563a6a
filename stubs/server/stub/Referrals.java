// The stub server's referrals endpoints (see StubServer): a user's referrals are the users who registered with
// their referral link (State.User.referrerId), and the referrer earns a share of what each of them earns on tasks.
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class Referrals {
    /** The referrer's share of what a referral earns on tasks. */
    static final double SHARE = 0.1;

    private Referrals() {
    }

    static void register(StubServer server) {
        // The referrals screen's first load: the id for the link, the count, the income and the first page in the
        // screen's first order (registration date).
        server.on("GET", "api/all\\.php", "get_userinfo_full", request -> {
            State state = server.state;
            State.User user = state.userOf(request);
            if (user == null) return StubServer.Reply.json(new JSONObject().put("desc", "Authorization failed"));
            List<State.User> referrals = referrals(state, user, 1);
            double income = 0;
            for (State.User referral : referrals) income += income(state, referral);
            return StubServer.Reply.json(new JSONObject()
                    .put("id", String.valueOf(user.id))
                    .put("ref_income", money(income))
                    .put("ref_count", new JSONArray().put(String.valueOf(referrals.size())))
                    .put("refs", new JSONObject().put("firstRefTable", rows(state, referrals, 0, 10))));
        });

        // A page of referrals in the order asked: sorted_by 1 registration date, 3 income, 5 last activity.
        server.on("GET", "api/all\\.php", "get_refs", request -> {
            State state = server.state;
            State.User user = state.userOf(request);
            if (user == null) return StubServer.Reply.json(new JSONObject().put("desc", "Authorization failed"));
            List<State.User> referrals = referrals(state, user, Integer.parseInt(request.param("sorted_by")));
            JSONArray rows = rows(state, referrals, Integer.parseInt(request.param("offset")), Integer.parseInt(request.param("limit")));
            return StubServer.Reply.json(new JSONObject().put("refs", new JSONObject().put("firstRefTable", rows)));
        });
    }

    /** The user's referrals, newest, highest-earning or most recently active first. */
    private static List<State.User> referrals(State state, State.User user, int sortedBy) {
        List<State.User> referrals = new ArrayList<>();
        for (State.User other : state.users.values()) {
            if (Integer.valueOf(user.id).equals(other.referrerId)) referrals.add(other);
        }
        Comparator<State.User> order;
        if (sortedBy == 3) order = Comparator.comparingDouble(referral -> income(state, referral));
        else if (sortedBy == 5) order = Comparator.comparing(referral -> referral.lastLogin);
        else order = Comparator.comparing(referral -> referral.regDate);
        referrals.sort(order.thenComparingInt(referral -> referral.id).reversed());
        return referrals;
    }

    /** What a referral has brought the referrer: the share of the prices of the tasks they have done. */
    private static double income(State state, State.User referral) {
        double earned = 0;
        for (int task : referral.doneTasks) {
            State.Campaign campaign = state.campaigns.get(task);
            if (campaign != null) earned += campaign.price;
        }
        return earned * SHARE;
    }

    private static JSONArray rows(State state, List<State.User> referrals, int offset, int limit) throws Exception {
        JSONArray rows = new JSONArray();
        for (int i = offset; i < Math.min(referrals.size(), offset + limit); i++) {
            State.User referral = referrals.get(i);
            rows.put(new JSONObject()
                    .put("from", referral.source)
                    .put("income", money(income(state, referral)))
                    .put("last_login", referral.lastLogin)
                    .put("ref_name", referral.email)
                    .put("ref_uid", String.valueOf(referral.id))
                    .put("reg_date", referral.regDate));
        }
        return rows;
    }

    private static String money(double sum) {
        return String.format(Locale.US, "%.2f", sum);
    }
}
