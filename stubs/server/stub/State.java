// The stub server's in-memory state (see StubServer): users, their sessions and tokens, the advertisers'
// campaigns (which are the performers' tasks) and the payments, with what the endpoints keep for them.
package stub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class State {
    /** The newest app version the server offers; the login screen asks to update when it is above the app's. */
    public int appVersion = 1;
    public final Map<Integer, User> users = new LinkedHashMap<>();
    /** PHPSESSID -> the signed-in user's id, 0 while nobody has signed in with it. */
    public final Map<String, Integer> sessions = new HashMap<>();
    /** Bearer token -> user id. */
    public final Map<String, Integer> tokens = new HashMap<>();
    /** VK/OK sign-in: the social account ("vk:<id>", "ok:<id>") -> the user it signs in. */
    public final Map<String, Integer> socialLogins = new HashMap<>();
    public final Map<Integer, Campaign> campaigns = new LinkedHashMap<>();
    public final List<Payment> payments = new ArrayList<>();
    /** Support tickets by id, each with its thread (see Support). */
    public final Map<Integer, Ticket> tickets = new LinkedHashMap<>();
    /** Files uploaded through dropfile.php; a file's index is its id in the URL that serves it. */
    public final List<byte[]> uploads = new ArrayList<>();
    /** Server news by id (see News). */
    public final Map<Integer, News> news = new LinkedHashMap<>();
    private int nextUserId = 1;
    private int nextCampaignId = 1;
    private int nextPaymentId = 1;
    private int nextTicketId = 1;
    private int nextTicketMessageId = 1;
    private int nextNewsId = 1;

    public static final class User {
        public final int id;
        public String email;
        public String password;
        /** "1" advertiser, "0" performer. */
        public String agent;
        public String first = "";
        public String last = "";
        /** The avatar's URL. */
        public String avatar = "";
        public double balance;
        /** The user whose referral link brought this one, or null. */
        public Integer referrerId;
        public String regDate = now();
        /** Where the user registered from (a referral row's "from"). */
        public String source = "Сайт";
        public String lastLogin = now();
        /** The secure key sign-in asks for (codes 302/303), or null where sign-in needs none. */
        public String secureKey;
        /** The push token the app last sent (save_fire_base_token). */
        public String pushToken;
        /** Attached social-network accounts by wtype. */
        public final Map<Integer, Network> networks = new LinkedHashMap<>();
        /** Task-feed settings by permission type (1 notifications, 11.. networks, 30/31 prices). */
        public final Map<Integer, Integer> settings = new LinkedHashMap<>();
        /** Campaign ids this performer has done, hidden or complained about. */
        public final Set<Integer> doneTasks = new HashSet<>();
        public final Set<Integer> hiddenTasks = new HashSet<>();
        public final Set<Integer> invalidTasks = new HashSet<>();
        /** The secret question and its answer ("" while unset), set in the profile: a withdrawal and an order
         *  (new_task) ask for the answer. */
        public String secretQuestion = "";
        public String secretAnswer = "";
        /** The secret key a withdrawal must carry ("" for none); the server tells where to find it. */
        public String secretKey = "";
        /** The code last e-mailed to confirm an order (new_task) when there is no secret question. */
        public String orderCode;
        /** Promo codes this advertiser checked, by task type: the next order of that type gets the discount. */
        public final Map<Integer, String> promoCodes = new HashMap<>();
        /** The reason (1-4) of each complaint this performer made: campaign id -> reason. */
        public final Map<Integer, Integer> complaints = new HashMap<>();
        /** Problems with the account that the task list shows: fix link -> text (HTML). */
        public final Map<String, String> problems = new LinkedHashMap<>();
        /** The code e-mailed to confirm the secret question (set in the profile), null when none is waiting. */
        public String securityCode;
        /** The code this user puts in a Likee, Quora or TikTok profile to attach it, null until asked for. */
        public String attachCode;

        User(int id, String email, String password, String agent) {
            this.id = id;
            this.email = email;
            this.password = password;
            this.agent = agent;
        }
    }

    public static final class Network {
        public String name;
        public String link;
        public String photo = "";
        /** What the account's profile says, for campaign targeting: age, sex (1 female, 2 male, 0 unknown), friends. */
        public int age;
        public int sex;
        public int friends;

        public Network(String name, String link) {
            this.name = name;
            this.link = link;
        }
    }

    /** An advertiser's campaign; while active, performers see it as a task. */
    public static final class Campaign {
        public final int id;
        public final int ownerId;
        public int wtype;
        public int type;
        public String typeName = "";
        public String name = "";
        public String url = "";
        public String text = "";
        /** What a performer earns for doing it once. */
        public double price;
        /** How many performers are wanted; 0 is unlimited. */
        public int quantity;
        public int done;
        /** 1 active, 2 paused, 3 deleted. */
        public int status = 1;
        public String date = now();
        /** The advertiser's limits and targeting: performances a day (0 no limit), the hours it runs, ages, sex
         *  (0 any, 1 female, 2 male), the town ids (empty: all towns). */
        public int dailyLimit;
        public int fromTime = 0;
        public int untilTime = 24;
        public int minAge = 0;
        public int maxAge = 99;
        public int sex;
        public final List<Integer> towns = new ArrayList<>();

        Campaign(int id, int ownerId) {
            this.id = id;
            this.ownerId = ownerId;
        }
    }

    /** A line of a user's balance history. */
    public static final class Payment {
        public final int id;
        public final int userId;
        /** "in" or "out". */
        public String type;
        public double sum;
        public String method = "";
        public String methodName = "";
        public String extra = "";
        public String date = now();
        /** "0" cancelled, "1"/"2" done, "3" exchange, "4" waiting. */
        public String statusId;
        public String status = "";

        Payment(int id, int userId) {
            this.id = id;
            this.userId = userId;
        }
    }

    /** A user's support ticket: its first message (the question) and the replies after it. */
    public static final class Ticket {
        public final int id;
        public final int userId;
        /** The FAQ answer's category, "1".."9". */
        public String category = "";
        public String message = "";
        /** The URL of the attached image, or "". */
        public String file = "";
        public String date = now();
        /** 1 waiting for an answer, 2 answered, 3 closed. */
        public int status = 1;
        public final List<TicketMessage> messages = new ArrayList<>();

        Ticket(int id, int userId) {
            this.id = id;
            this.userId = userId;
        }
    }

    /** A reply in a ticket's thread, by its user or by the support (admin). */
    public static final class TicketMessage {
        public final int id;
        public final int uid;
        public final boolean admin;
        public final String username;
        public final String message;
        public final String file;
        public final String date = now();

        TicketMessage(int id, int uid, boolean admin, String username, String message, String file) {
            this.id = id;
            this.uid = uid;
            this.admin = admin;
            this.username = username;
            this.message = message;
            this.file = file;
        }
    }

    public static final class News {
        public final int id;
        public String title;
        public String text;

        News(int id, String title, String text) {
            this.id = id;
            this.title = title;
            this.text = text;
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

    public Campaign addCampaign(User owner) {
        Campaign campaign = new Campaign(nextCampaignId++, owner.id);
        campaigns.put(campaign.id, campaign);
        return campaign;
    }

    public Payment addPayment(User user) {
        Payment payment = new Payment(nextPaymentId++, user.id);
        payments.add(payment);
        return payment;
    }

    public Ticket addTicket(User user) {
        Ticket ticket = new Ticket(nextTicketId++, user.id);
        tickets.put(ticket.id, ticket);
        return ticket;
    }

    /** The user's reply (the ticket waits for an answer again) or, with user null, the support's answer. */
    public TicketMessage addTicketMessage(Ticket ticket, User user, String message, String file) {
        TicketMessage reply = user == null
                ? new TicketMessage(nextTicketMessageId++, 0, true, "Поддержка", message, file)
                : new TicketMessage(nextTicketMessageId++, user.id, false, user.email, message, file);
        ticket.messages.add(reply);
        ticket.status = user == null ? 2 : 1;
        return reply;
    }

    public News addNews(String title, String text) {
        News item = new News(nextNewsId++, title, text);
        news.put(item.id, item);
        return item;
    }

    public String newSession() {
        String id = UUID.randomUUID().toString().replace("-", "");
        sessions.put(id, 0);
        return id;
    }

    public String newToken(User user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.id);
        return token;
    }

    /** The user a request speaks for: by its bearer token, else by its PHPSESSID cookie. */
    public User userOf(StubServer.Request request) {
        Integer id = request.bearer() != null ? tokens.get(request.bearer()) : sessions.get(request.sessionId());
        return id == null ? null : users.get(id);
    }

    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
