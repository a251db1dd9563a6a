/*
 * Stateless listener that cancels whichever dialog its button belongs to.
 */
package ru.dralelor.vkt4

import android.content.DialogInterface

internal object OkDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface,
                         which: Int) {
        dialog.cancel()
    }
}
