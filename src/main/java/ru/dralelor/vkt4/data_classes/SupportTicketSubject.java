package ru.dralelor.vkt4.data_classes;

import org.json.JSONArray;

/**
 * One entry shown by SupportSendTicketSubjectsAdapter; sub stays a raw JSONArray.
 */
public class SupportTicketSubject {

    public String id;
    public String title_1;
    public JSONArray sub;

    public SupportTicketSubject(String id, String title_1, JSONArray sub) {
        this.id = id;
        this.title_1 = title_1;
        this.sub = sub;
    }
}
