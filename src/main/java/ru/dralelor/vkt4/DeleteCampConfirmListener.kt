/*
 * Handles the positive button of the delete dialog. It brings up the small progress bar on the
 * statistic screen, then sends a request that sets the task state to 3. With no network it instead
 * hides the loading views and reports a connection error. ResponseSuccessRunnable handles a
 * successful reply by reading the updateTaskState that DeleteCampListener stored earlier.
 */
package ru.dralelor.vkt4

import android.content.DialogInterface
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import ru.dralelor.vkt4.utils.setVisible

internal class DeleteCampConfirmListener(
        private val listener: DeleteCampListener
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface,
                         which: Int) {
        // Bringing the bar to the front keeps it drawn above its sibling views before it is made
        // visible.
        listener.statistic.findViewById<ProgressBar>(R.id.littleProgressBar).bringToFront()
        val littleProgressBar = listener.statistic.findViewById<ProgressBar>(R.id.littleProgressBar)
        littleProgressBar.setVisible()
        if (listener.statistic.isNetworkAvailable()) {
            listener.statistic.VktGetRequest().execute("https://tasks-portal.example/api/all.php?action=set_task_state&task_id=" + listener.statistic.campId + "&state=3")
        } else {
            // Both indicators are hidden so that no spinner stays on screen while the error is
            // shown.
            listener.statistic.findViewById<RelativeLayout>(R.id.loadingImage).visibility = View.GONE
            littleProgressBar.visibility = View.GONE
            NotClosingActivityExceptionHandler(listener.statistic, "",
                    listener.statistic.resources.getString(R.string.error),
                    listener.statistic.resources.getString(R.string.error_not_connection),
                    listener.statistic.resources.getString(R.string.error_ok))
        }
    }
}
