/*
 * Dismisses the dialog it belongs to by cancelling it, for any button.
 */
package ru.dralelor.vkt4

import android.content.DialogInterface

object CancelDialogListener: DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.cancel()
    }
}
