/*
 * Shows a themed alert dialog as soon as the class is constructed, without closing the hosting
 * activity. The night-mode flag picks both the dialog theme and the positive button colour, and
 * the links in the message are made tappable.
 */
package ru.dralelor.vkt4

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.ContextCompat

/**
 * ctx must be an Activity, because init casts it to one and the cast throws for any other Context.
 */
class NotClosingActivityExceptionHandler (var ctx: Context, error_text: String?, title: String, message: String, button_text: String) {
    var dialogTheme: Int

    var VktSession: VktSessionManager? = null
    var user: HashMap<String, String>? = null
    var balance: String? = null
    var title: String
    var message: String
    var button_text: String

    init {

        this.title=title
        this.message=message
        this.button_text=button_text

        // The theme is fixed once here, while the button colour below reads the night-mode flag
        // again.
        dialogTheme = if (MyApplication.getInstance().isNightModeEnabled) {
            R.style.AlertDialogDarkTheme
        } else {
            R.style.AlertDialogLightTheme
        }


        val linkedMessage = SpannableString(this.message)
        // Linkify.ALL turns web addresses, email addresses and phone numbers in the message into
        // link spans.
        Linkify.addLinks(linkedMessage, Linkify.ALL)

        // The dialog is shown only while the hosting activity is still alive
        if (!(ctx as Activity).isFinishing()) {
            val builder = AlertDialog.Builder(ContextThemeWrapper(ctx, dialogTheme))
            builder.setTitle(this.title)
                    .setMessage(linkedMessage)
                    .setCancelable(true)
                    .setPositiveButton(this.button_text, null)

            val dialog = builder.create()
            // show() must come first, because the message view and the button are looked up
            // afterwards.
            dialog.show()
            // The movement method makes the linked spans respond to taps.
            dialog.findViewById<TextView>(android.R.id.message)?.movementMethod = LinkMovementMethod.getInstance()

            val buttonPositive: Button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            buttonPositive.setTextColor(ContextCompat.getColor(ctx,
                    if (MyApplication.getInstance().isNightModeEnabled) R.color.vkt_dialog_buttons_colors_dark else R.color.vkt_dialog_buttons_colors_light))
        }
    }
}
