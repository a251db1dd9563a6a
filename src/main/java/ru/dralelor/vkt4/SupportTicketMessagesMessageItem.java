/*
 * Plain holder for one support ticket message. The constructor stores its arguments unchanged: an
 * int admin value, plus string fields for the date, file, id, message text, ticket id, user id and
 * user name.
 */
package ru.dralelor.vkt4;

public class SupportTicketMessagesMessageItem {
    int admin;

    String date, file, id, message, ticket_id, uid, username;

    public SupportTicketMessagesMessageItem(int new_admin,
                                            String new_date,
                                            String new_file,
                                            String new_id,
                                            String new_message,
                                            String new_ticket_id,
                                            String new_uid,
                                            String new_username) {
        admin = new_admin;
        date = new_date;
        file = new_file;
        id = new_id;
        message = new_message;
        ticket_id = new_ticket_id;
        uid = new_uid;
        username = new_username;
    }
}
