/*
 * Stateless handler shared by dialogs; it simply cancels the dialog whose button was pressed.
 */
package ru.dralelor.vkt4

import android.content.DialogInterface

object DissociateCancelListener: DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, id: Int) {
        dialog.cancel();
    }
}
