package ru.dralelor.vkt4.data_classes

/**
 * One page of a list (tickets: SupportTicket); data holds that page's entries, numbered from through
 * to.
 */
data class TicketsPaginator<T>(val current_page: Int,
                   val data: List<T>,
                   val first_page_url: String,
                   val from: Int,
                   val last_page: Int,
                   val last_page_url: String,
                   val next_page_url: String,
                   val path: String,
                   val per_page: String,
                   val prev_page_url: Any,
                   val to: Int,
                   val total: Int)
