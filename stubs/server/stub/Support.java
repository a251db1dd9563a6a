// The stub server's support endpoints (see StubServer): the user's tickets and their threads, the FAQ tree
// (the plain data file stubs/server/faq.json) and the image uploads that tickets and replies attach.
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Support {
    private Support() {
    }

    static void register(StubServer server) {
        State state = server.state;

        // The ticket list: the user's tickets, newest first, of one category or (0) of all.
        server.on("GET", "api/all\\.php", "get_tickets", request -> {
            State.User user = state.userOf(request);
            if (user == null) return authorizationFailed();
            String category = request.param("ticket_category");
            JSONArray tickets = new JSONArray();
            List<State.Ticket> all = new ArrayList<>(state.tickets.values());
            for (int i = all.size() - 1; i >= 0; i--) {
                State.Ticket ticket = all.get(i);
                if (ticket.userId != user.id) continue;
                if (category != null && !category.equals("0") && !category.equals(ticket.category)) continue;
                tickets.put(new JSONObject()
                        .put("id", String.valueOf(ticket.id))
                        .put("message", ticket.message)
                        .put("date", ticket.date)
                        .put("status", String.valueOf(ticket.status))
                        .put("category", ticket.category));
            }
            return StubServer.Reply.json(new JSONObject().put("tickets", tickets));
        });

        // The FAQ tree of the performer (type 1) or the advertiser (type 2).
        server.on("GET", "faq_subjects\\.php", null, request -> {
            JSONObject faq = new JSONObject(new String(Files.readAllBytes(StubServer.dataFile("faq.json")), StandardCharsets.UTF_8));
            JSONArray subjects = faq.optJSONArray(String.valueOf(request.param("type")));
            return StubServer.Reply.json(subjects != null ? subjects : new JSONArray());
        });

        // A new ticket: its text (as the app sends it), the FAQ answer's category and the uploaded image's URL.
        server.on("POST", "api/all\\.php", "add_ticket", request -> {
            State.User user = state.userOf(request);
            if (user == null) return authorizationFailed();
            String text = request.param("ticket_text");
            if (text == null || text.trim().isEmpty()) {
                return StubServer.Reply.json(new JSONObject().put("code", 400).put("desc", "Введите текст обращения"));
            }
            State.Ticket ticket = state.addTicket(user);
            ticket.message = text;
            ticket.category = request.param("ticket_category") != null ? request.param("ticket_category") : "";
            ticket.file = request.param("file") != null ? request.param("file") : "";
            return StubServer.Reply.json(new JSONObject().put("code", 200).put("desc", ticket.date));
        });

        // An image upload (multipart "userfile", sent without the session): stored, and answered with the URL
        // that serves it.
        server.on("POST", "api/dropfile\\.php", null, request -> {
            Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(request.headers.getOrDefault("content-type", ""));
            if (!boundary.find()) return StubServer.Reply.text(400, "no multipart body");
            String body = new String(request.body, StandardCharsets.ISO_8859_1);
            for (String part : body.split(Pattern.quote("--" + boundary.group(1)))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) continue;
                Matcher file = Pattern.compile("; name=\"userfile\"; filename=\"([^\"]*)\"").matcher(part.substring(0, split));
                if (!file.find()) continue;
                state.uploads.add(part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
                return StubServer.Reply.text(200, "https://" + request.host + "/uploads/" + (state.uploads.size() - 1)
                        + "/" + URLEncoder.encode(file.group(1), "UTF-8"));
            }
            return StubServer.Reply.text(400, "no userfile");
        });

        server.on("GET", "uploads/(\\d+)/.*", null, request -> {
            int id = Integer.parseInt(request.pathParams.get(0));
            return id < state.uploads.size() ? StubServer.Reply.file(state.uploads.get(id)) : null;
        });

        // A ticket's thread: the question, the support's last answer (null while there is none) and the replies.
        server.on("GET", "api/all\\.php", "get_ticket_messages", request -> {
            State.Ticket ticket = ticketOf(state, request, "id");
            if (ticket == null) return StubServer.Reply.json(new JSONObject().put("code", 404).put("desc", "Тикет не найден"));
            JSONObject reply = new JSONObject()
                    .put("status", String.valueOf(ticket.status))
                    .put("category", ticket.category)
                    .put("date", ticket.date)
                    .put("message", ticket.message)
                    .put("message_file", ticket.file)
                    .put("admin_message", JSONObject.NULL);
            JSONArray messages = new JSONArray();
            for (State.TicketMessage message : ticket.messages) {
                if (message.admin) {
                    reply.put("admin_message", message.message)
                            .put("admin_date", message.date)
                            .put("admin_username", message.username)
                            .put("admin_file", message.file);
                }
                messages.put(new JSONObject()
                        .put("admin", message.admin ? 1 : 0)
                        .put("date", message.date)
                        .put("file", message.file)
                        .put("id", String.valueOf(message.id))
                        .put("message", message.message)
                        .put("ticket_id", String.valueOf(ticket.id))
                        .put("uid", String.valueOf(message.uid))
                        .put("username", message.username));
            }
            return StubServer.Reply.json(reply.put("messages", messages));
        });

        // The user's reply in the thread, with its text and/or the uploaded image's URL; answered as an array.
        server.on("POST", "api/all\\.php", "send_ticket_message", request -> {
            State.Ticket ticket = ticketOf(state, request, "ticket_id");
            String message = request.param("message") != null ? request.param("message") : "";
            String file = request.param("file") != null ? request.param("file") : "";
            JSONObject reply;
            if (ticket == null) {
                reply = new JSONObject().put("code", 404).put("desc", "Тикет не найден");
            } else if (ticket.status == 3) {
                reply = new JSONObject().put("code", 400).put("desc", "Тикет закрыт");
            } else if (message.trim().isEmpty() && file.isEmpty()) {
                reply = new JSONObject().put("code", 400).put("desc", "Введите текст сообщения");
            } else {
                State.TicketMessage sent = state.addTicketMessage(ticket, state.userOf(request), message, file);
                reply = new JSONObject().put("code", 200).put("desc", sent.date);
            }
            return StubServer.Reply.json(new JSONArray().put(reply));
        });

        server.on("POST", "api/all\\.php", "close_ticket", request -> {
            State.Ticket ticket = ticketOf(state, request, "ticket_id");
            if (ticket == null) return StubServer.Reply.json(new JSONObject().put("code", 404).put("desc", "Тикет не найден"));
            ticket.status = 3;
            return StubServer.Reply.json(new JSONObject().put("code", 200).put("desc", "Тикет закрыт"));
        });
    }

    private static StubServer.Reply authorizationFailed() throws Exception {
        return StubServer.Reply.json(new JSONObject().put("code", 401).put("desc", "Authorization failed"));
    }

    /** The signed-in user's ticket named by the parameter, or null. */
    private static State.Ticket ticketOf(State state, StubServer.Request request, String param) {
        State.User user = state.userOf(request);
        String id = request.param(param);
        State.Ticket ticket = id != null && id.matches("\\d+") ? state.tickets.get(Integer.parseInt(id)) : null;
        return user != null && ticket != null && ticket.userId == user.id ? ticket : null;
    }
}
