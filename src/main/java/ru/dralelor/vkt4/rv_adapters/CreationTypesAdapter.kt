/*
 * Lists the task types of one network with their name and price. It opens CreationNew for the
 * tapped type and passes the whole CreationType as the "type_item" extra.
 */
package ru.dralelor.vkt4.rv_adapters

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ru.dralelor.vkt4.CreationNew
import ru.dralelor.vkt4.R
import ru.dralelor.vkt4.data_classes.CreationType
import ru.dralelor.vkt4.utils.inflate

class CreationTypesAdapter(private val types: List<CreationType>) : RecyclerView.Adapter<CreationTypesAdapter.TypeHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TypeHolder {
        return TypeHolder(parent.inflate(R.layout.creation_type_item, false))
    }

    override fun getItemCount(): Int = types.size

    override fun onBindViewHolder(holder: TypeHolder, position: Int) {
        holder.bindTypeData(types.get(position))
    }

    class TypeHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        private var view: View = v
        /**
         * Replaced on every bind because holders are recycled, so a click acts on the type that
         * row currently shows.
         */
        private var typeItem: CreationType? = null

        init {
            v.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            val context = itemView.context
            val intent = Intent(context, CreationNew::class.java)
            // Passing the object through putExtra requires CreationType to be Parcelable or
            // Serializable; the value is the item from the most recent bind.
            intent.putExtra("type_item", typeItem)
            context.startActivity(intent)
        }

        fun bindTypeData(typeItem: CreationType) {
            this.typeItem = typeItem
            view.findViewById<TextView>(R.id.typeName).setText(typeItem.name)
            view.findViewById<TextView>(R.id.typePrice).setText(typeItem.price)
        }
    }

}
