/*
 * Runs when a refresh is confirmed in a dialog, deferring the work through the swipe layout's
 * message queue. Without a network it shows a non-closing error and hides the main progress bar.
 * With a network it sets the counters with setCountersActive(1) and then reloads the task list.
 */
package ru.dralelor.vkt4

import android.content.DialogInterface
import android.widget.RelativeLayout

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import ru.dralelor.vkt4.utils.isNetworkAvailable
import ru.dralelor.vkt4.utils.setGone

class RefreshTasksConfirmListener(private val listTasks: ListTasks) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        val mSwipeRefreshLayout = listTasks.findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout)
        mSwipeRefreshLayout.post {
            if (!isNetworkAvailable(listTasks)) {
                NotClosingActivityExceptionHandler(listTasks, "", listTasks.resources.getString(R.string.error), listTasks.resources.getString(R.string.error_not_connection), listTasks.resources.getString(R.string.error_ok))
                val refreshProgressBar = listTasks.findViewById<RelativeLayout>(R.id.mainProgressBar)
                // The progress bar is hidden here because no load will follow to hide it.
                refreshProgressBar.setGone()
            } else {
                // The counters are updated before the load begins, so the UI reflects the selected
                // counter while data is fetched.
                listTasks.setCountersActive(1)
                listTasks.getListTasks()
            }
        }
    }
}
