/*
 * Binds each task of a TasksData list to a list_item row for a ListView. The count and items come
 * straight from tasksData.tasks, and each item's position doubles as its id. getView fills the
 * name, the status icons, the done-time block, the price and a network icon chosen by the task's
 * wtype.
 */
package ru.dralelor.vkt4

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import ru.dralelor.vkt4.data_classes.list_data_classes.ListTask
import ru.dralelor.vkt4.data_classes.list_data_classes.ListTaskPerformStatus
import ru.dralelor.vkt4.data_classes.list_data_classes.TasksData

class ListListAdapter(
    var ctx: Context,
    var tasksData: TasksData
) : BaseAdapter() {
    /**
     * Obtained once in init from the context's system service and reused for every row inflation.
     */
    var lInflater: LayoutInflater

    init {
        lInflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    override fun getCount(): Int {
        return tasksData.tasks.size
    }

    override fun getItem(position: Int): Any {
        return tasksData.tasks[position]
    }

    override fun getItemId(position: Int): Long {
        // The id is the position itself, so ids are stable only while the task list is not
        // reordered.
        return position.toLong()
    }

    /**
     * A linear scan that returns true on the first match, or false when the array is empty.
     */
    fun contains(array: IntArray, key: Int): Boolean {
        for (i in array) {
            if (i == key) {
                return true
            }
        }
        return false
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // используем созданные, но не используемые view
        val v = convertView ?: lInflater.inflate(R.layout.list_item, parent, false)
        val t = getItem(position) as ListTask

        // Stores the task id on the row under this resource key, so code holding the view can read
        // the task's id back.
        v.setTag(R.string.login_restore_password, t.id)

        v.findViewById<TextView>(R.id.task_name).text = t.typeNameFirst

        v.findViewById<TextView>(R.id.task_name_link).text = t.typeNameLast

        // The done icon and the complaint icon depend on different statuses, so at most one of
        // them is visible at a time.
        v.findViewById<View>(R.id.vkt_list_task_success_image).visibility = if (t.performStatus === ListTaskPerformStatus.DONE) View.VISIBLE else View.GONE

        v.findViewById<View>(R.id.vkt_list_task_complain_image).visibility = if (t.performStatus === ListTaskPerformStatus.INVALID) View.VISIBLE else View.GONE

        v.findViewById<View>(R.id.listDoneTimeLayout).visibility = if (t.doneDate != null) View.VISIBLE else View.GONE

        // The price appears only for NOT_DONE tasks and is hidden for every other status.
        v.findViewById<View>(R.id.vkt_list_task_price_form).visibility = if (t.performStatus !== ListTaskPerformStatus.NOT_DONE) View.GONE else View.VISIBLE
        // Concatenating with "" turns price into text, so setText does not take the number as a
        // string resource id.
        v.findViewById<TextView>(R.id.vkt_list_task_price).text = "" + t.price
        // For example, wtype 3 looks up the drawable named socnetwork_3_icon.
        v.findViewById<ImageView>(R.id.ivImage).setImageResource(
            getImageId(ctx, "socnetwork_" + t.wtype + "_icon")
        )
        return v
    }

    /**
     * Resolves a drawable by name at runtime, and getIdentifier returns 0 when no resource has
     * that name.
     */
    private fun getImageId(context: Context, imageName: String): Int {
        return context.resources.getIdentifier(
            "drawable/$imageName", null, context
                .packageName
        )
    }
}
