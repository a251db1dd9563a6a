/*
 * Shared stateless listener that cancels the delete confirmation dialog when its negative button
 * is pressed.
 */
package ru.dralelor.vkt4

import android.content.DialogInterface

internal object DeleteCampCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface,
                         which: Int) {
        dialog.cancel()
    }
}
