/*
 * Runnable that only hides the success indicator on the statistic screen of the given request.
 */
package ru.dralelor.vkt4

import android.view.View
import android.widget.RelativeLayout

internal class StopSuccessRunnable(
    private val request: CampStatistic.VktGetRequest
) : Runnable {
    override fun run() {
        request.statistic.findViewById<RelativeLayout>(R.id.littleProgressBarSuccess).visibility = View.INVISIBLE
    }
}
