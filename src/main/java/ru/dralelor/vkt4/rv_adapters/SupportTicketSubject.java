/*
 * Plain holder for a support ticket subject: id and title strings plus a JSONArray reference
 * stored as passed, unchecked.
 */
package ru.dralelor.vkt4.rv_adapters;

import org.json.JSONArray;

public class SupportTicketSubject {
    public String id, title_1;
    public JSONArray sub;


    public SupportTicketSubject(String id, String title_1, JSONArray sub) {
        this.id = id;
        this.title_1 = title_1;
        this.sub = sub;
    }
}
