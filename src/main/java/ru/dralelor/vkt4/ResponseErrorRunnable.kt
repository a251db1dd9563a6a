/*
 * Runnable for a failed request that hides the error indicator on the statistic screen owning the
 * request.
 */
package ru.dralelor.vkt4

import android.widget.RelativeLayout
import ru.dralelor.vkt4.utils.setInvisible

internal class ResponseErrorRunnable(
    private val request: CampStatistic.VktGetRequest
) : Runnable {
    override fun run() {
        request.statistic.findViewById<RelativeLayout>(R.id.littleProgressBarError).setInvisible()
    }
}
