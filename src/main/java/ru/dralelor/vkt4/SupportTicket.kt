/*
 * Holds one support ticket's number, message, date, status and category as mutable strings; all
 * fields except ticket_category are exposed to Java as fields.
 */
package ru.dralelor.vkt4

class SupportTicket (ticket_number: String, ticket_message: String, ticket_date: String, ticket_status: String, ticket_category: String) {
  @JvmField var ticket_number: String = ticket_number
  @JvmField var ticket_message: String = ticket_message
  @JvmField var ticket_date: String = ticket_date
  @JvmField var ticket_status: String = ticket_status
  var ticket_category: String = ticket_category
}
