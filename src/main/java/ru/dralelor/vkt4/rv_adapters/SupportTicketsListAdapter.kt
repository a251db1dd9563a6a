/*
 * Adapts a mutable list of SupportTicket to a ListView-style widget by filling
 * support_tickets_list_item rows. getView reuses a recycled row when one is offered and inflates
 * one otherwise. It tags the row with the ticket number, strips the app's prefix from the message,
 * and fills the number, message, status and date fields.
 */
package ru.dralelor.vkt4.rv_adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import ru.dralelor.vkt4.R
import ru.dralelor.vkt4.SupportTicket

class SupportTicketsListAdapter(
        var ctx: Context,
        var objects: ArrayList<SupportTicket>
): BaseAdapter() {

    /**
     * Obtained once from ctx at construction and reused for every row.
     */
    var lInflater: LayoutInflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getCount(): Int {
        return objects.count()
    }

    override fun getItem(position: Int): Any {
        return objects[position]
    }

    /**
     * The id is just the position, so ids shift when the list changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {

        var view = convertView

        // attachToRoot is false: the row gets the parent's layout params, and the ListView adds it
        // itself.
        if (view == null) {
            view = lInflater.inflate(R.layout.support_tickets_list_item, parent, false)
        }
        val ticket = getTicket(position)
        // The tag is keyed by a resource id, as keyed view tags require.
        view?.setTag(R.string.tickets_list_support,ticket.ticket_number)
        view!!.findViewById<TextView>(R.id.support_ticket_number).text = ticket.ticket_number

        // Strip the prefix added to tickets created from the Android app
        if (ticket.ticket_message.startsWith("Ticket из Android: ")) {
            // "Ticket из Android: hello" keeps "hello", all the text after the prefix. Writing it
            // back means later binds of the same ticket skip this branch.
            ticket.ticket_message = ticket.ticket_message.removePrefix("Ticket из Android: ")
        }

        view.findViewById<TextView>(R.id.support_ticket_message).text = ticket.ticket_message
        view.findViewById<TextView>(R.id.support_ticket_status).text = ticket.ticket_status
        view.findViewById<TextView>(R.id.support_ticket_date).text = ticket.ticket_date


        return view
    }

    fun getTicket(position: Int): SupportTicket {
        // getItem returns Any, so the cast restores the ticket type.
        return getItem(position) as SupportTicket
    }

}
