/*
 * Scrolls the profile's scrollview to its bottom, reaching the profile through an attach-text
 * request.
 */
package ru.dralelor.vkt4

import android.widget.ScrollView

class ScrollDownRunnable(private val request: Profile.VktGetSocNetworksAttachAccountText): Runnable {
    override fun run() {
        val scrollView = request.profile.findViewById<ScrollView>(R.id.scrollview)
        scrollView.fullScroll(ScrollView.FOCUS_DOWN)
    }
}
