/*
 * Swaps the profile's loading state for its security section. It hides the main progress bar, then
 * shows profileSecurityLayout, reaching both through the callback's profile.
 */
package ru.dralelor.vkt4

import android.widget.LinearLayout
import android.widget.RelativeLayout

import ru.dralelor.vkt4.utils.setGone
import ru.dralelor.vkt4.utils.setVisible

class SecurityInfoRunnable(private val listener: SecurityInfoCallback): Runnable {
    override fun run() {
        listener.profile.findViewById<RelativeLayout>(R.id.mainProgressBar).setGone();
        listener.profile.findViewById<LinearLayout>(R.id.profileSecurityLayout).setVisible();
    }
}
