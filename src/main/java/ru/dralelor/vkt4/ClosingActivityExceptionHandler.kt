/*
 * Constructing an instance immediately shows a modal alert whose single button closes the calling
 * activity. The constructor picks a light or dark dialog style from the app-wide night-mode flag
 * and builds the dialog through a themed context. It then shows the dialog and recolours its
 * button to match. Nothing happens if the activity is already finishing.
 */
package ru.dralelor.vkt4

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.ContextCompat

/**
 * ctx must be an Activity: init casts it directly, so any other context throws ClassCastException
 * before a dialog is built.
 */
class ClosingActivityExceptionHandler(var ctx: Context, var trace_error: String, var title: String, var message: String, var button_text: String) {
    var dialogTheme: Int
    var balance: String? = null
    var user: HashMap<String, String>? = null
    var VktSession: VktSessionManager? = null

    init {
        dialogTheme = if (MyApplication.instance.isNightModeEnabled) {
            R.style.AlertDialogDarkTheme
        } else {
            R.style.AlertDialogLightTheme
        }

        if (!(ctx as Activity).isFinishing) {
            val builder  = AlertDialog.Builder(ContextThemeWrapper(ctx, dialogTheme))
            // Because the dialog is cancelable, a back press or an outside tap only dismisses it;
            // finish() runs solely from the positive button.
            builder.
                    setTitle(title)
                    .setMessage(message)
                    .setCancelable(true)
                    .setPositiveButton(button_text,object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface, i: Int) {
                            (ctx as Activity).finish()
                        }
                    })
            
            val dialog = builder.create()
            dialog.show();
            // The colour is applied after show() because the dialog creates its buttons on show,
            // and getButton returns null before then.
            if (MyApplication.instance.isNightModeEnabled) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setTextColor(ContextCompat.getColor(ctx, R.color.vkt_dialog_buttons_colors_dark))
            } else {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setTextColor(ContextCompat.getColor(ctx, R.color.vkt_dialog_buttons_colors_light))            
            }
        }
    }
}
