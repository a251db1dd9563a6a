/*
 * Runnable for a successful request. It hides the success indicator, then updates the statistic
 * screen according to updateTaskState. State 1 shows the stop and delete buttons with the active
 * icon, and state 2 shows start and delete with the pause icon. State 3 returns to Camps, and any
 * other value, such as the -1 set before update_task, changes nothing further.
 */
package ru.dralelor.vkt4

import android.content.Intent
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import ru.dralelor.vkt4.utils.setGone
import ru.dralelor.vkt4.utils.setInvisible
import ru.dralelor.vkt4.utils.setVisible

internal class ResponseSuccessRunnable(
    private val request: CampStatistic.VktGetRequest
) : Runnable {
    override fun run() {
        request.statistic.findViewById<RelativeLayout>(R.id.littleProgressBarSuccess).setInvisible()
        // The state is read when the reply arrives, not when the request was sent, so it must be
        // set before execute is called.
        when (request.statistic.updateTaskState) {
            1 -> {
                request.statistic.findViewById<LinearLayout>(R.id.startCampButton).setGone()
                request.statistic.findViewById<LinearLayout>(R.id.stopCampButton).setVisible()
                request.statistic.findViewById<LinearLayout>(R.id.deleteCampButton).setVisible()
                request.statistic.findViewById<ImageView>(R.id.taskActivityIcon).setImageResource(R.drawable.task_status_active)
                request.statistic.shouldUpdateCamps = true
            }
            2 -> {
                request.statistic.findViewById<LinearLayout>(R.id.startCampButton).setVisible()
                request.statistic.findViewById<LinearLayout>(R.id.stopCampButton).setGone()
                request.statistic.findViewById<LinearLayout>(R.id.deleteCampButton).setVisible()
                request.statistic.findViewById<ImageView>(R.id.taskActivityIcon).setImageResource(R.drawable.task_status_pause)
                request.statistic.shouldUpdateCamps = true
            }
            3 -> {
                val intent = Intent(request.statistic ,
                        Camps::class.java)
                // FLAG_ACTIVITY_CLEAR_TOP reuses a Camps instance already in the task and finishes
                // the activities above it, so this screen is not left on the back stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                request.statistic.startActivity(intent)
            }
        }
    }
}
