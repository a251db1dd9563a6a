/*
 * One message in a support ticket; only message can change after creation.
 */
package ru.dralelor.vkt4.data_classes

data class SupportTicketMessagesMessageItem(
    val admin: Int,
    val date: String,
    val file: String,
    val id: String,
    var message: String,
    val ticket_id: String,
    val uid: String,
    val username: String
)
