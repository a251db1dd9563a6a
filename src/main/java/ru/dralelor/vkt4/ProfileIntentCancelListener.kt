/*
 * Dismisses the dialog it belongs to by cancelling it, for any button.
 */
package ru.dralelor.vkt4

import android.content.DialogInterface

object ProfileIntentCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, id: Int){
        dialog.cancel()
    }
}
