/*
 * Click handler for the delete button. It marks the camps for update, stores 3 as the pending task
 * state, and opens a themed, non-cancelable confirmation dialog. The dialog's buttons are handled
 * by DeleteCampCancelListener and DeleteCampConfirmListener.
 */
package ru.dralelor.vkt4

import android.app.AlertDialog
import android.view.View
import androidx.appcompat.view.ContextThemeWrapper
import ru.dralelor.vkt4.utils.styleDialogButtonsBnBp

internal class DeleteCampListener(
    val statistic: CampStatistic
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Both values are set before the dialog opens, so they stay set even if the user then
        // cancels.
        statistic.shouldUpdateCamps = true
        // ResponseSuccessRunnable reads this value, and 3 makes it go back to Camps once the
        // request succeeds.
        statistic.updateTaskState = 3
        /** Обертываем текущую тему текущего Activity
         * кастомной темой, чтобы изменить стиль диалогового окна  */
        val contextThemeWrapper =
                ContextThemeWrapper(statistic , statistic.dialogTheme)

        val deleteDialogBuilder = AlertDialog.Builder(contextThemeWrapper)
        deleteDialogBuilder.setTitle(statistic.resources.getString(R.string.camps_stat_attention))
                .setMessage(statistic.resources.getString(R.string.camps_stat_shure_want_to_delete))
                .setCancelable(false)
                .setNegativeButton(statistic.resources.getString(R.string.camps_stat_cancel), DeleteCampCancelListener)
                .setPositiveButton(statistic.resources.getString(R.string.camp_stat_delete), DeleteCampConfirmListener(this))
        // With setCancelable(false), back or an outside tap cannot dismiss the dialog; only its
        // two buttons close it.
        val deleteDialog = deleteDialogBuilder.create()
        deleteDialog.show()
        // Styling comes after show(), because an AlertDialog's buttons only exist once it has been
        // shown.
        styleDialogButtonsBnBp(deleteDialog , statistic)
    }
}
