/*
 * Sets the text color of an AlertDialog's negative and positive buttons to the dark or light
 * dialog color. The choice depends on the app-wide night mode flag. The buttons exist only once
 * the dialog has been shown, so these calls belong after show(). The extension form just forwards
 * to the plain function.
 */
package ru.dralelor.vkt4.utils

import android.app.AlertDialog
import android.content.Context

import androidx.core.content.ContextCompat

import ru.dralelor.vkt4.MyApplication
import ru.dralelor.vkt4.R

fun styleDialogButtonsBnBp(dialog: AlertDialog, context: Context) {
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                    if (MyApplication.instance.isNightModeEnabled()) {
                        ContextCompat.getColor(context, R.color.vkt_dialog_buttons_colors_dark)
                    } else {
                        ContextCompat.getColor(context, R.color.vkt_dialog_buttons_colors_light)
                    }
            )
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
            if (MyApplication.instance.isNightModeEnabled()) {
                ContextCompat.getColor(context, R.color.vkt_dialog_buttons_colors_dark)
            } else {
                ContextCompat.getColor(context, R.color.vkt_dialog_buttons_colors_light)
            }
    )
}

/**
 * Both forms would compile to the same static method taking (AlertDialog, Context), so the
 * extension needs its own JVM name.
 */
@JvmName("styleDialogButtonsOf")
fun AlertDialog.styleDialogButtonsBnBp(context: Context) = styleDialogButtonsBnBp(this, context)
