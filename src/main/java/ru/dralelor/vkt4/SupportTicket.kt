package ru.dralelor.vkt4

/**
 * Plain holder: every field, including date and status, is a mutable String.
 */
class SupportTicket (ticket_number: String, ticket_message: String, ticket_date: String, ticket_status: String, ticket_category: String) {
  var ticket_number: String = ticket_number
  var ticket_message: String = ticket_message
  var ticket_date: String = ticket_date
  var ticket_status: String = ticket_status
  var ticket_category: String = ticket_category
}
