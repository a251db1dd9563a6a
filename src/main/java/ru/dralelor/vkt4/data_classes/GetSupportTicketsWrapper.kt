/*
 * Maps the JSON key tickets to a TicketsPaginator of SupportTicket.
 */
package ru.dralelor.vkt4.data_classes

import com.google.gson.annotations.SerializedName

data class GetSupportTicketsWrapper(
    @SerializedName("tickets")
    var tickets: TicketsPaginator<SupportTicket>
)
