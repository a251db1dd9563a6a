/*
 * Constructing this class shows an error dialog; nothing else needs to be called. init picks a
 * dark or light dialog theme from night mode, then builds a dialog with the given title, message
 * and button text that cannot be cancelled, and its one button finishes the activity passed as
 * ctx. No dialog appears if that activity is already finishing.
 */
package ru.dralelor.vkt4

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.ContextCompat

class JSONExceptionHandler(var ctx: Context, var trace_error:String, var title:String, var message:String, var button_text:String) {

    var dialogTheme: Int
    var user: HashMap<String, String>? = null

    init {
        if(MyApplication.instance.isNightModeEnabled()) {
            dialogTheme = R.style.AlertDialogDarkTheme
        } else {
            dialogTheme = R.style.AlertDialogLightTheme
        }

        try {
            // ctx must be an Activity. A ClassCastException here, like any RuntimeException in
            // this block, is caught below, and then no dialog appears.
            if (!(this.ctx as Activity).isFinishing) {
                val builder = AlertDialog.Builder(
                    ContextThemeWrapper(
                        this.ctx,
                        dialogTheme
                    )
                )
                builder.setTitle(this.title)
                    .setMessage(this.message)
                    .setCancelable(false)
                    .setPositiveButton(this.button_text,
                        DialogInterface.OnClickListener { di, i ->
                            (this.ctx as Activity).finish()
                        })
                val alert = builder.create()
                alert.show()
                // The button is read after show(), because AlertDialog creates its buttons only
                // when shown. Its text colour follows night mode, as the theme does.
                val b = alert.getButton(AlertDialog.BUTTON_POSITIVE)
                if (MyApplication.instance.isNightModeEnabled()) {
                    b.setTextColor(ContextCompat.getColor(this.ctx, R.color.vkt_dialog_buttons_colors_dark))
                } else {
                    b.setTextColor(ContextCompat.getColor(this.ctx, R.color.vkt_dialog_buttons_colors_light))
                }
            }
        } catch(ex: RuntimeException){

        }


    }


}
