/*
 * Shows a list of camps in a RecyclerView, one row per Camp, and opens CampStatistic for the
 * tapped row. Each holder picks a status icon from the status name and a network icon from wtype,
 * then fills the row's text and image views. The holder keeps the last bound camp so that its
 * click handler knows which camp_id to send.
 */
package ru.dralelor.vkt4.rv_adapters

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ru.dralelor.vkt4.CampStatistic
import ru.dralelor.vkt4.R
import ru.dralelor.vkt4.data_classes.Camp
import ru.dralelor.vkt4.utils.inflate

class CampsListAdapter(private val camps: List<Camp>) : RecyclerView.Adapter<CampsListAdapter.ItemHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
        return ItemHolder(parent.inflate(R.layout.camp_item, false))
    }

    override fun getItemCount(): Int = camps.size

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        holder.bindItemData(camps.get(position))
    }

    class ItemHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        private var view: View = v
        /**
         * Overwritten on each bind because views are recycled. It is null only before the first
         * bind, and a click then sends a null camp_id.
         */
        private var camp: Camp? = null

        init {
            // The listener is attached once per holder, not once per bind, and it reads the camp
            // field at click time.
            v.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            val context = itemView.context
            val intent = Intent(context, CampStatistic::class.java)
            intent.putExtra("camp_id", camp?.camp_id)
            context.startActivity(intent)
        }

        fun bindItemData(camp: Camp) {
            this.camp = camp
            // Default icon when the status name matches no branch. Names are matched in both
            // Russian and English, so "Paused" and "Пауза" both give camp_status_pause.
            var campImage = R.drawable.task_status_moderated
            when (camp.task_status_name) {
                "Активен" -> campImage = R.drawable.camp_status_play
                "Пауза" -> campImage = R.drawable.camp_status_pause
                "Declined" -> campImage = R.drawable.camp_status_cancel
                "Active" -> campImage = R.drawable.camp_status_play
                "Paused" -> campImage = R.drawable.camp_status_pause
                "Completed" -> campImage = R.drawable.camp_done_icon
                "Выполнен" -> campImage = R.drawable.camp_done_icon
                "Отклонено" -> campImage = R.drawable.camp_status_cancel
                "Запущено" -> campImage = R.drawable.camp_status_play
                "На модерации" -> camp.task_status_name.equals("На модерации")
            }
            // Any wtype not listed below, such as 1, 6 or 12, keeps the socnetwork_1 icon; wtype
            // 9, for example, gives socnetwork_9_icon.
            var wtypeIconResource = R.drawable.socnetwork_1_icon
            when (camp.wtype) {
                2 -> wtypeIconResource = R.drawable.socnetwork_2_icon
                3 -> wtypeIconResource = R.drawable.socnetwork_3_icon
                4 -> wtypeIconResource = R.drawable.socnetwork_4_icon
                5 -> wtypeIconResource = R.drawable.socnetwork_5_icon
                7 -> wtypeIconResource = R.drawable.socnetwork_7_icon
                8 -> wtypeIconResource = R.drawable.socnetwork_8_icon
                9 -> wtypeIconResource = R.drawable.socnetwork_9_icon
                10 -> wtypeIconResource = R.drawable.socnetwork_10_icon
                11 -> wtypeIconResource = R.drawable.socnetwork_11_icon
                13 -> wtypeIconResource = R.drawable.socnetwork_13_icon
                14 -> wtypeIconResource = R.drawable.socnetwork_14_icon
                16 -> wtypeIconResource = R.drawable.socnetwork_16_icon
                17 -> wtypeIconResource = R.drawable.socnetwork_17_icon
            }

            view.findViewById<TextView>(R.id.task_name).setText(camp.task_name)
            // Concatenating with "" turns the field into a String for setText.
            view.findViewById<TextView>(R.id.task_type).setText("" + camp.type_name)
            view.findViewById<TextView>(R.id.task_url).setText("" + camp.task_url)
            view.findViewById<ImageView>(R.id.statusImage).setImageResource(campImage)
            view.findViewById<ImageView>(R.id.wtypeImage).setImageResource(wtypeIconResource)
        }
    }
}
