package ru.dralelor.vkt4

import android.content.Intent
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import ru.dralelor.vkt4.utils.setGone
import ru.dralelor.vkt4.utils.setInvisible
import ru.dralelor.vkt4.utils.setVisible

/**
 * Applies a finished task request to the screen, using the updateTaskState set before the request
 * was sent.
 */
internal class ResponseSuccessRunnable(
    private val request: CampStatistic.VktGetRequest
) : Runnable {
    override fun run() {
        val littleProgressBarSuccess = request.statistic
                .findViewById<RelativeLayout>(R.id.littleProgressBarSuccess)
        littleProgressBarSuccess.setInvisible()
        // 1 shows the active layout and 2 the paused one. 3 leaves for Camps. -1 matches no
        // branch, so only the spinner is hidden.
        when (request.statistic.updateTaskState) {
            1 -> {
                val startCampLayout = request.statistic.findViewById<LinearLayout>(R.id.startCampButton)
                startCampLayout.setGone()
                val stopCampLayout = request.statistic.findViewById<LinearLayout>(R.id.stopCampButton)
                stopCampLayout.setVisible()
                val deleteCampLayout = request.statistic.findViewById<LinearLayout>(R.id.deleteCampButton)
                deleteCampLayout.setVisible()
                val statusIcon = request.statistic.findViewById<ImageView>(R.id.taskActivityIcon)
                statusIcon.setImageResource(R.drawable.task_status_active)
                // Marks the camps list as needing a refresh after the state change.
                request.statistic.shouldUpdateCamps = true
            }
            2 -> {
                val startCampLayout = request.statistic.findViewById<LinearLayout>(R.id.startCampButton)
                startCampLayout.setVisible()
                val stopCampLayout = request.statistic.findViewById<LinearLayout>(R.id.stopCampButton)
                stopCampLayout.setGone()
                val deleteCampLayout = request.statistic.findViewById<LinearLayout>(R.id.deleteCampButton)
                deleteCampLayout.setVisible()
                val statusIcon = request.statistic.findViewById<ImageView>(R.id.taskActivityIcon)
                statusIcon.setImageResource(R.drawable.task_status_pause)
                request.statistic.shouldUpdateCamps = true
            }
            3 -> {
                val intent = Intent(request.statistic ,
                        Camps::class.java)
                // If Camps is already in the back stack, the activities above it are finished,
                // including this statistic screen, instead of stacking a new Camps.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                request.statistic.startActivity(intent)
            }
        }
    }
}
