/*
 * Shows a status message on the Profile screen on the looper it was given. Each message carries
 * "message" and "status" strings in its data bundle. "good" fills the success block, "so-so" fills
 * the so-so block, and any other status, including a missing one, fills the error block.
 * Afterwards the web view and main progress bar are hidden, and the scroll view is scrolled to the
 * bottom so the shown block is in view.
 */
package ru.dralelor.vkt4

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import ru.dralelor.vkt4.utils.setGone
import ru.dralelor.vkt4.utils.setVisible

class ProfileHandler(private val profile: Profile, looper: Looper) : Handler(looper) {
    override fun handleMessage(msg: Message) {
        val bundle = msg.data
        val message = bundle.getString("message")
        val status = bundle.getString("status")

        if (status == "good") {
            profile.findViewById<TextView>(R.id.profileSuccessText).text = message

            // show success
            profile.findViewById<LinearLayout>(R.id.profileSuccessBlock).setVisible()
        } else if (status == "so-so") {
            profile.findViewById<TextView>(R.id.profileSoSOText).text = message

            // show so-so
            profile.findViewById<LinearLayout>(R.id.profileSoSoBlock).setVisible()
        } else {
            // This branch catches every status except "good" and "so-so", such as "bad" or null.
            profile.findViewById<TextView>(R.id.profileErrorText).text = message

            // show error
            profile.findViewById<LinearLayout>(R.id.profileErrorBlock).setVisible()
        }

        profile.findViewById<WebView>(R.id.mWebview).setGone()
        profile.findViewById<RelativeLayout>(R.id.mainProgressBar).setGone()

        // The scroll is posted rather than called directly, so it runs on a later pass of the
        // message queue, after the visibility changes above have been handled.
        profile.findViewById<ScrollView>(R.id.scrollview).post(object : Runnable {
            override fun run() {
                profile.findViewById<ScrollView>(R.id.scrollview)
                    .fullScroll(android.view.View.FOCUS_DOWN)
            }
        })
    }
}
