// The stub server's in-memory state (see StubServer): users, their sessions and tokens, and what the
// endpoints keep for them.
package stub;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class State {
    /** The newest app version the server offers; the login screen asks to update when it is above the app's. */
    public int appVersion = 1;
    public final Map<Integer, User> users = new LinkedHashMap<>();
    /** PHPSESSID -> the signed-in user's id, 0 while nobody has signed in with it. */
    public final Map<String, Integer> sessions = new HashMap<>();
    /** Bearer token -> user id. */
    public final Map<String, Integer> tokens = new HashMap<>();
    private int nextUserId = 1;

    public static final class User {
        public final int id;
        public String email;
        public String password;
        /** "1" advertiser, "0" performer. */
        public String agent;
        public String first = "";
        public String last = "";
        public double balance;

        User(int id, String email, String password, String agent) {
            this.id = id;
            this.email = email;
            this.password = password;
            this.agent = agent;
        }
    }

    public User addUser(String email, String password, String agent) {
        User user = new User(nextUserId++, email, password, agent);
        users.put(user.id, user);
        return user;
    }

    public User userByEmail(String email) {
        for (User user : users.values()) {
            if (user.email.equalsIgnoreCase(email)) return user;
        }
        return null;
    }

    public String newSession() {
        String id = UUID.randomUUID().toString().replace("-", "");
        sessions.put(id, 0);
        return id;
    }

    /** The user a request speaks for: by its bearer token, else by its PHPSESSID cookie. */
    public User userOf(StubServer.Request request) {
        Integer id = request.bearer() != null ? tokens.get(request.bearer()) : sessions.get(request.sessionId());
        return id == null ? null : users.get(id);
    }
}
