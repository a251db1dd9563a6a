/*
 * Lists the networks a task can be created for and, on tap, opens CreationTypesNew with that
 * network's types list. Each row shows the network name and an icon. The icon comes from a bundled
 * drawable named after wtype when one exists; otherwise Picasso loads it from the network's image
 * URL.
 */
package ru.dralelor.vkt4.rv_adapters

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import ru.dralelor.vkt4.CreationTypesNew
import ru.dralelor.vkt4.R
import ru.dralelor.vkt4.data_classes.CreationNetwork
import ru.dralelor.vkt4.utils.inflate

class CreationNetworksAdapter(private val networks: List<CreationNetwork>) : RecyclerView.Adapter<CreationNetworksAdapter.NetworkHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NetworkHolder {
        return NetworkHolder(parent.inflate(R.layout.creation_network_item, false))
    }

    override fun getItemCount(): Int = networks.size

    override fun onBindViewHolder(holder: NetworkHolder, position: Int) {
        holder.bindNetworkData(networks.get(position))
    }

    class NetworkHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        private var view: View = v
        private var networkItem: CreationNetwork? = null

        init {
            v.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            val context = itemView.context
            val intent = Intent(context, CreationTypesNew::class.java)
            // Before any bind networkItem is null, so the extra is null; after a bind it carries
            // the types of the last bound network.
            intent.putParcelableArrayListExtra("types_array", networkItem?.types)
            context.startActivity(intent)
        }

        fun bindNetworkData(networkItem: CreationNetwork) {
            this.networkItem = networkItem
            val context = itemView.context
            val res = context.getResources()
            // Use a bundled icon when one exists, otherwise load the remote image
            val resourceId = res.getIdentifier("wtype_" + networkItem.wtype.toString() + "_icon", "drawable", context.getPackageName())
            if (resourceId != 0) {
                view.findViewById<ImageView>(R.id.soc_image).setImageResource(resourceId)
            } else {
                // If the remote load fails, the error drawable is shown instead.
                Picasso.with(view.context).load(networkItem.image).error(R.drawable.customdialog_error_icon).into(view.findViewById<ImageView>(R.id.soc_image))
            }
            view.findViewById<TextView>(R.id.soc_name).setText(networkItem.name)
        }
    }

}
