/*
 * One support ticket: numeric ids, codes and counts, plus date, message and file text.
 */
package ru.dralelor.vkt4.data_classes

data class SupportTicket(
    val category: Int,
    val date: String,
    val file: String,
    val id: Int,
    val label: Int,
    val message: String,
    val status: Int,
    val ticket_messages_count: Int,
    val uid: Int
)
