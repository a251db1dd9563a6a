/*
 * Constructing an instance shows a modal alert that a back press or outside tap cannot dismiss, so
 * its single button, which finishes the calling activity, is the only way out. The dialog style
 * and button colour follow the app-wide night-mode flag, and the colour is set once the dialog is
 * shown. Nothing is shown if the activity is already finishing.
 */
package ru.dralelor.vkt4

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.ContextCompat

/**
 * ctx is cast to Activity without a check, so passing any other context throws ClassCastException.
 */
class ClosingActivityNotCancellableExceptionHandler(var ctx: Context, var trace_error: String, var title: String, var message: String, var button_text: String) {
    var dialogTheme: Int

    init {
        dialogTheme = if (MyApplication.instance.isNightModeEnabled) {
            R.style.AlertDialogDarkTheme
        } else {
            R.style.AlertDialogLightTheme
        }

        if (!(ctx as Activity).isFinishing) {
            val builder  = AlertDialog.Builder(ContextThemeWrapper(ctx, dialogTheme))
            // With setCancelable(false), the user must press the button, so dismissal always ends
            // in finish().
            builder.
                    setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(button_text,object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface, i: Int) {
                            (ctx as Activity).finish()
                        }
                    })

            val dialog = builder.create()
            dialog.show();
            // Recolouring comes after show(), since the positive button exists only once the
            // dialog has been shown.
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
