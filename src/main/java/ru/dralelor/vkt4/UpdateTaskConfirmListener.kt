/*
 * Handles OK in the daily-limit dialog opened by UpdateTaskListener. With network it sets the
 * state to -1, shows the progress bar and sends the update. Without network it reports the
 * connection error and hides the loading view.
 */
package ru.dralelor.vkt4

import android.content.DialogInterface
import android.widget.ProgressBar
import android.widget.RelativeLayout
import ru.dralelor.vkt4.utils.setGone
import ru.dralelor.vkt4.utils.setVisible

/**
 * Sends update_task with the values UpdateTaskListener stored on statistic, not with the
 * current text of the edit fields.
 */
internal class UpdateTaskConfirmListener(
        private val listener: UpdateTaskListener
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface,
                         which: Int) {
        if (listener.statistic.isNetworkAvailable()) {
            // -1 matches no case in ResponseSuccessRunnable, so a successful update leaves the
            // buttons and the icon as they are.
            listener.statistic.updateTaskState = -1
            listener.statistic.findViewById<ProgressBar>(R.id.littleProgressBar).bringToFront()
            listener.statistic.findViewById<ProgressBar>(R.id.littleProgressBar).setVisible()
            // The name goes out as encodedTaskName, so spaces and non-ASCII letters arrive
            // URL-encoded, while the other values are appended as typed. Cities are always sent as
            // a count of 0.
            listener.statistic.VktGetRequest().execute(
                    "https://tasks-portal.example/api/all.php?action=update_task&task_name=" + listener.statistic.encodedTaskName +
                    "&tid=" + listener.statistic.campId + "&limit=" + listener.statistic.quantity + "&from_time=" +
                    listener.statistic.fromTime + "&until_time=" + listener.statistic.untilTime + "&daily_limit=" +
                    listener.statistic.newDailyLimit + "&added_cities_count=0&added_cities_ids=NaN")
        } else {
            NotClosingActivityExceptionHandler(listener.statistic, "",
                    listener.statistic.resources.getString(R.string.error),
                    listener.statistic.resources.getString(R.string.error_not_connection),
                    listener.statistic.resources.getString(R.string.error_ok))
            listener.statistic.findViewById<RelativeLayout>(R.id.loadingImage).setGone()
        }
    }
}
