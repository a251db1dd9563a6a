/*
 * Turns on the swipe-to-refresh spinner in the activity referenced by the given VktGetDoneContr
 * before its work runs.
 */
package ru.dralelor.vkt4

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class VktGetDoneContrPreExecuteRunnable(private val contr: ListTasks.VktGetDoneContr) : Runnable {
    override fun run() {
        val mSwipeRefreshLayout = contr.listTasks.findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout)
        mSwipeRefreshLayout.setRefreshing(true)
    }
}
