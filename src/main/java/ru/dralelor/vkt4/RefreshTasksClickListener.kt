/*
 * Handles a tap on the tasks refresh button. When no task is still NOT_DONE, it reloads the list
 * at once if the network is up. Otherwise it asks for confirmation, and on OK it switches the
 * counter backgrounds to the "available" look and posts the reload through the swipe layout. Both
 * paths show a non-closing error dialog instead of loading when there is no connection.
 */
package ru.dralelor.vkt4

import android.app.AlertDialog
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.view.ContextThemeWrapper
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import ru.dralelor.vkt4.data_classes.list_data_classes.ListTaskPerformStatus
import ru.dralelor.vkt4.utils.isNetworkAvailable
import ru.dralelor.vkt4.utils.styleDialogButtonsBnBp

class RefreshTasksClickListener(private val listTasks: ListTasks) : View.OnClickListener {
    override fun onClick(view: View) {
        // The first NOT_DONE task is enough to decide; an empty task list counts as "nothing
        // pending" and goes to the direct reload.
        val taskInListNotPerformed = listTasks.userFullState.tasksData.tasks.firstOrNull { it.performStatus == ListTaskPerformStatus.NOT_DONE }
        if (taskInListNotPerformed == null) {
            if (!isNetworkAvailable(listTasks)) {
                NotClosingActivityExceptionHandler(listTasks, "", listTasks.resources.getString(R.string.error), listTasks.resources.getString(R.string.error_not_connection), listTasks.resources.getString(R.string.error_ok))
            } else {
                val refreshButton = listTasks.findViewById<LinearLayout>(R.id.refreshTasksButton)
                // The button stops accepting taps before getListTasks starts, so quick repeated
                // taps cannot queue extra loads from this path.
                refreshButton.isClickable = false
                listTasks.getListTasks()
            }
        } else {
            // The warning dialog can be cancelled with back or outside taps, and Cancel simply
            // closes it via CancelDialogListener.
            val builder = AlertDialog.Builder(ContextThemeWrapper(listTasks, listTasks.dialogTheme))
                    .setTitle(listTasks.resources.getString(R.string.attention))
                    .setIcon(R.drawable.customdialog_error_icon)
                    .setMessage(listTasks.resources.getString(R.string.list_you_have_tasks))
                    .setCancelable(true)
                    .setNegativeButton(listTasks.resources.getString(R.string.error_cancell), CancelDialogListener)
                    .setPositiveButton(listTasks.resources.getString(R.string.error_ok)) { _, _ ->
                        if (MyApplication.getInstance().isNightModeEnabled) {
                            listTasks.findViewById<TextView>(R.id.tasksAvailableCounter).setBackgroundResource(R.drawable.list_tasks_counter_active_dark)
                            listTasks.findViewById<TextView>(R.id.tasksContrCounter).setBackgroundResource(R.drawable.list_tasks_counter_inactive_dark)
                        } else {
                            listTasks.findViewById<TextView>(R.id.tasksAvailableCounter).setBackgroundResource(R.drawable.list_tasks_counter_active)
                            listTasks.findViewById<TextView>(R.id.tasksContrCounter).setBackgroundResource(R.drawable.list_tasks_counter_inactive)
                        }
                        val mSwipeRefreshLayout = listTasks.findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout)
                        // Posting defers the network check and the load until the view's message
                        // queue runs the block, after the click callback has returned.
                        // Connectivity is checked at that moment rather than when the dialog
                        // opened.
                        mSwipeRefreshLayout.post {
                            if (!isNetworkAvailable(listTasks)) {
                                NotClosingActivityExceptionHandler(listTasks, "", listTasks.resources.getString(R.string.error), listTasks.resources.getString(R.string.error_not_connection), listTasks.resources.getString(R.string.error_ok))
                            } else {
                                listTasks.getListTasks()
                            }
                        }
                    }
            val dialog = builder.create()
            dialog.show()
            // The buttons are styled after show(), because they do not exist before it.
            styleDialogButtonsBnBp(dialog, listTasks)
        }
    }
}
