// The stub server's news endpoints (see StubServer): a news item by its id, from the news in state.
package stub;

import org.json.JSONObject;

final class News {
    private News() {
    }

    static void register(StubServer server) {
        // Asked for without the session (the push's news screen sends only "a=1").
        server.on("GET", "api/all\\.php", "get_news_by_id", request -> {
            String id = request.param("ns_id");
            State.News news = id != null && id.matches("\\d+") ? server.state.news.get(Integer.parseInt(id)) : null;
            if (news == null) return StubServer.Reply.json(new JSONObject().put("code", 404).put("desc", "Новость не найдена"));
            return StubServer.Reply.json(new JSONObject().put("code", 200).put("title", news.title).put("text", news.text));
        });
    }
}
