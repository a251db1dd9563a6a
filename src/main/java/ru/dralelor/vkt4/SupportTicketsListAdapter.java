package ru.dralelor.vkt4;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Binds SupportTicket rows. ticket_number also becomes the row tag under the tickets_list_support
 * key.
 */
public class SupportTicketsListAdapter extends BaseAdapter {

    Context ctx;
    LayoutInflater lInflater;
    ArrayList<SupportTicket> objects;

    SupportTicketsListAdapter(Context context, ArrayList<SupportTicket> supportTicketArrayList) {
        ctx = context;
        objects = supportTicketArrayList;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return objects.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // используем созданные, но не используемые view
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.support_tickets_list_item, parent, false);
        }

        SupportTicket s = getTicket(position);
        view.setTag(R.string.tickets_list_support, s.ticket_number);

        ((TextView) view.findViewById(R.id.support_ticket_number)).setText(s.ticket_number);

        // This strips the prefix from the stored item itself, so later binds of the same row find
        // it already gone. All the text after the prefix is kept, even when it is empty.
        if (s.ticket_message.startsWith("Ticket из Android: "))
            s.ticket_message = s.ticket_message.substring("Ticket из Android: ".length());

        ((TextView) view.findViewById(R.id.support_ticket_message)).setText(s.ticket_message);
        ((TextView) view.findViewById(R.id.support_ticket_status)).setText(s.ticket_status);
        ((TextView) view.findViewById(R.id.support_ticket_date)).setText(s.ticket_date);

        return view;
    }

    // тикет по позиции
    SupportTicket getTicket(int position) {
        return ((SupportTicket) getItem(position));
    }
}
