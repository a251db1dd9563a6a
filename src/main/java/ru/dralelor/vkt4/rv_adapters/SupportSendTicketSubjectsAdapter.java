/*
 * Shows SupportTicketSubject entries in a RecyclerView, one support_send_ticket_item_1 row each,
 * with the subject's title_1. onCreateViewHolder inflates each row and caches its text view.
 * onBindViewHolder then sets the text and wires a tap to pass the whole item, including its raw
 * sub array, to the caller's OnItemClickListener. The adapter matches
 * SupportSendTicketAnswersAdapter except for the item type, the layout and the text field.
 */
package ru.dralelor.vkt4.rv_adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ru.dralelor.vkt4.R;
import ru.dralelor.vkt4.data_classes.SupportTicketSubject;

public class SupportSendTicketSubjectsAdapter extends RecyclerView.Adapter<SupportSendTicketSubjectsAdapter.MyViewHolder> {

    private final ArrayList<SupportTicketSubject> subjectsList;
    private final OnItemClickListener listener;
    private final Context context;
    private final int itemsCount;

    public interface OnItemClickListener {
        void onItemClick(SupportTicketSubject item);
    }

    /**
     * itemsCount, not subjectsList.size(), sets the row count, so it must not exceed the list size
     * or binding throws IndexOutOfBoundsException. The list is kept by reference, not copied.
     */
    public SupportSendTicketSubjectsAdapter(int itemsCount, ArrayList<SupportTicketSubject> subjectsList, OnItemClickListener listener, Context context) {
        this.subjectsList = subjectsList;
        this.context = context;
        this.itemsCount = itemsCount;
        this.listener = listener;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        TextView title_1;

        public MyViewHolder(View view) {
            super(view);
            title_1 = view.findViewById(R.id.title_1);
        }

        /**
         * A new listener is set on each bind and overwrites the one from the row's previous item,
         * so after recycling a tap reports the subject now on screen.
         */
        public void bind(final SupportTicketSubject item, final OnItemClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item);
                }
            });
        }
    }

    @Override
    public SupportSendTicketSubjectsAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false: RecyclerView attaches the row, and the parent only
        // provides layout params.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.support_send_ticket_item_1, parent, false);
        return new SupportSendTicketSubjectsAdapter.MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(SupportSendTicketSubjectsAdapter.MyViewHolder holder, int position) {
        holder.title_1.setText(subjectsList.get(position).title_1);
        holder.bind(subjectsList.get(position), listener);
    }

    @Override
    public int getItemCount() {
        // Returns the count fixed at construction, so subjects added later to the shared
        // subjectsList do not appear as new rows.
        return itemsCount;
    }
}
