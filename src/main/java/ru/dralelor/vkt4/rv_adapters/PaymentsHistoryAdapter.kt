/*
 * Binds a fixed list of HistoryItem records to RecyclerView rows built from the history_item
 * layout. onBindViewHolder attaches a click handler to the row's block4 area and passes the item
 * to ItemHolder.bindItemData, which sets the signed amount and its color, the status background
 * and icon, and the payment-method icon. The click handler calls whatever function was last given
 * to setOnItemClickListener, so that can be set before or after binding.
 */
package ru.dralelor.vkt4.rv_adapters

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import ru.dralelor.vkt4.R
import ru.dralelor.vkt4.data_classes.HistoryItem
import ru.dralelor.vkt4.utils.inflate

class PaymentsHistoryAdapter(
        private val items: List<HistoryItem>

) : RecyclerView.Adapter<PaymentsHistoryAdapter.ItemHolder>() {

    /**
     * Null until setOnItemClickListener is called, so taps before then do nothing.
     */
    private var listener: ((HistoryItem) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
        return ItemHolder(parent.inflate(R.layout.history_item, false))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        val item = items[position]

        // Replaces the previous handler on each rebind. block4 is GONE for every status except
        // "4", so in practice only waiting payments can be tapped.
        holder.itemView.findViewById<ConstraintLayout>(R.id.block4).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                // Uses the position captured at bind time, not the holder's current adapter
                // position.
                listener?.invoke(items[position])
            }
        })

        holder.bindItemData(item)
    }

    /**
     * Stores one listener; a later call replaces the earlier one.
     */
    fun setOnItemClickListener(listener: (HistoryItem) -> Unit) {
        this.listener = listener
    }


    class ItemHolder(v: View) : RecyclerView.ViewHolder(v) {
        private var historyItem: HistoryItem? = null
        private var view = v

        fun bindItemData(historyItem: HistoryItem) {
            this.historyItem = historyItem
            val context = itemView.context

            var sum = historyItem.sum
            // For example, a raw sum "150" becomes "-150" for "out" and "+150" for "in". Any other
            // type keeps the raw text.
            if (historyItem.type == "out") {
                sum = "-$sum"
            }
            if (historyItem.type == "in") {
                sum = "+$sum"
            }
            view.findViewById<TextView>(R.id.sumNumber).text = sum

            // The sign added above decides the color, so "-150" is red and "+150" is green. For
            // untyped items, the raw value's own sign decides.
            val sumColor = if (sum.toDouble() < 0){
                ContextCompat.getColor(context, R.color.vkt_error_red)
            } else {
                ContextCompat.getColor(context, R.color.vkt_success_green)
            }

            view.findViewById<TextView>(R.id.sumNumber).setTextColor(sumColor)
            view.findViewById<TextView>(R.id.roubleIcon).setTextColor(sumColor)

            // The extra block is shown only for payments that are still waiting
            if (historyItem.status_id == "4") {
                view.findViewById<ConstraintLayout>(R.id.block4).visibility = View.VISIBLE
            } else {
                view.findViewById<ConstraintLayout>(R.id.block4).visibility = View.GONE
            }

            // Statuses "2" and "1" share the success color. Any other status yields 0, a fully
            // transparent color.
            val colorBackground = when (historyItem.status_id) {
                "4" -> ContextCompat.getColor(context, R.color.background_block2_waiting_bg_color)
                "3" -> ContextCompat.getColor(context, R.color.background_block2_exchange_bg_color)
                "2" -> ContextCompat.getColor(context, R.color.background_block2_success_bg_color)
                "1" -> ContextCompat.getColor(context, R.color.background_block2_success_bg_color)
                "0" -> ContextCompat.getColor(context, R.color.background_block2_error_bg_color)
                else -> 0
            }

            view.findViewById<ConstraintLayout>(R.id.block2).setBackgroundColor(colorBackground)

            // "1" and "2" share the done icon.
            var drawable = when (historyItem.status_id) {
                "4" -> "ic_history_waiting"
                "3" -> "ic_history_exchange"
                "2" -> "ic_history_done"
                "1" -> "ic_history_done"
                "0" -> "ic_history_cancel"
                else -> ""
            }
            // The drawable is looked up by name at runtime; getIdentifier returns 0 when no
            // drawable has that name.
            val resourceId: Int = context.resources.getIdentifier(drawable, "drawable",
                    context.packageName)
            view.findViewById<ImageView>(R.id.paymentStatusImage).setImageResource(resourceId)

            view.findViewById<TextView>(R.id.paymentStatusText).text = historyItem.status
            view.findViewById<TextView>(R.id.paymentMethodName).text = historyItem.method_name
            view.findViewById<TextView>(R.id.paymentDate).text = historyItem.date
            // The icon name comes from the method field, e.g. method "card" looks up
            // "ic_payment_card".
            drawable = "ic_payment_${historyItem.method}"
            val drawableId = context.resources.getIdentifier(drawable, "drawable",
                    context.packageName)
            view.findViewById<ImageView>(R.id.walletImage).setImageResource(drawableId)

        }
    }



}
