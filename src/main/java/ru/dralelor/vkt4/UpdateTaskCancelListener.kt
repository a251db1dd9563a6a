/*
 * Stateless listener that cancels the daily-limit confirmation dialog when its negative button is
 * pressed.
 */
package ru.dralelor.vkt4

import android.content.DialogInterface

internal object UpdateTaskCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface,
                         which: Int) {
        dialog.cancel()
    }
}
