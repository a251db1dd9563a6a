/*
 * Switches the login screen to an error state when a message arrives on the given looper. It hides
 * the web view and the progress overlay, shows the error block with the message's "desc" text,
 * then scrolls to the bottom.
 */
package ru.dralelor.vkt4

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import ru.dralelor.vkt4.utils.setGone
import ru.dralelor.vkt4.utils.setVisible

class LoginHandler(
    private val activity: LoginActivity,
    looper: Looper
) : Handler(looper) {

    override fun handleMessage(msg: Message) {
        // A missing "desc" key yields null, which leaves the error text empty.
        val desc = msg.data.getString("desc")

        val webView = activity.findViewById<WebView>(R.id.mWebview)
        webView.setGone()

        val errorText = activity.findViewById<TextView>(R.id.loginErrorText)
        errorText.text = desc
        val errorBlock = activity.findViewById<LinearLayout>(R.id.loginErrorBlock)
        errorBlock.setVisible()

        val progressBar = activity.findViewById<RelativeLayout>(R.id.mainProgressBar)
        progressBar.setGone()

        // The scroll is posted rather than run directly, so it runs after this message, once the
        // newly visible error block can be laid out.
        activity.findViewById<ScrollView>(R.id.scrollView).post { activity.findViewById<ScrollView>(R.id.scrollView).fullScroll(View.FOCUS_DOWN) }

    }
}
