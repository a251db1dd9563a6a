/*
 * Click handler for saving edits to a task. It copies the edit fields into fields of
 * CampStatistic, URL-encodes the name, and compares the stored daily limit with the new one. A
 * lower or unchanged limit is sent at once. A raise or a removal opens a confirmation dialog, and
 * its OK button lets UpdateTaskConfirmListener send the same stored values. Without network it
 * hides the loading view and shows an error, and no field is read.
 */
package ru.dralelor.vkt4

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.appcompat.view.ContextThemeWrapper
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import ru.dralelor.vkt4.utils.setGone
import ru.dralelor.vkt4.utils.setVisible
import ru.dralelor.vkt4.utils.styleDialogButtonsBnBp

internal class UpdateTaskListener(
        val statistic: CampStatistic
) : View.OnClickListener {
    override fun onClick(view: View) {
        val updateApiLink: String
        if (statistic.isNetworkAvailable()) {
            // The flag is set before the branch, so it stays set even if the user then cancels the
            // limit dialog.
            statistic.shouldUpdateCamps = true
            // Values are kept on statistic so UpdateTaskConfirmListener can send the same
            // values after confirmation.
            statistic.taskName = statistic.findViewById<EditText>(R.id.taskNameEdittext).text.toString()
            statistic.quantity = statistic.findViewById<EditText>(R.id.taskQuantity).text.toString()
            statistic.fromTime = statistic.findViewById<EditText>(R.id.taskBeginTime).text.toString()
            statistic.untilTime = statistic.findViewById<EditText>(R.id.taskFinishTime).text.toString()
            // A cleared field counts as 0, no daily limit.
            statistic.newDailyLimit = statistic.findViewById<EditText>(R.id.taskDailyLimit).text.toString().ifEmpty { "0" }
            try {
                statistic.encodedTaskName = URLEncoder.encode(statistic.taskName, "UTF-8")
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }

            // Raising the daily limit (or lifting it to 0) from a nonzero limit needs confirmation
            if ((statistic.dailyLimit ?: "0").toInt() >= (statistic.newDailyLimit ?: "0").toInt() &&
                (statistic.newDailyLimit ?: "0").toInt() != 0 ||
                (statistic.dailyLimit ?: "0").toInt() == 0) {
                updateApiLink = ("https://tasks-portal.example/api/all.php?action=update_task&task_name=" +
                                 statistic.encodedTaskName + "&tid=" + statistic.campId + "&limit=" +
                                 statistic.quantity + "&from_time=" + statistic
                                         .fromTime + "&until_time=" + statistic.untilTime + "&daily_limit=" +
                                 statistic.newDailyLimit + "&added_cities_count=0&added_cities_ids=NaN")
                // These are the same reset and progress steps as in UpdateTaskConfirmListener, so
                // both paths reach the same response handling.
                statistic.updateTaskState = -1
                statistic.findViewById<ProgressBar>(R.id.littleProgressBar).bringToFront()
                statistic.findViewById<ProgressBar>(R.id.littleProgressBar).setVisible()
                // UpdateTaskConfirmListener builds the same URL, so any change to a parameter has
                // to be made in both places.
                statistic.VktGetRequest().execute(updateApiLink)
            } else {
                /** Обертываем текущую тему текущего Activity
                 * кастомной темой, чтобы изменить стиль диалогового окна  */
                val contextThemeWrapper =
                        ContextThemeWrapper(statistic , statistic.dialogTheme)

                // Cancelable, unlike the delete dialog. OK resends the stored values through
                // UpdateTaskConfirmListener.
                val limitDialogBuilder = AlertDialog.Builder(contextThemeWrapper)
                limitDialogBuilder.setTitle(statistic.resources.getString(R.string.attention))
                        .setIcon(R.drawable.customdialog_error_icon)
                        .setMessage(statistic.resources.getString(R.string.profile_daily_limit_increase))
                        .setCancelable(true)
                        .setNegativeButton(statistic.resources.getString(R.string.error_cancell), UpdateTaskCancelListener)
                        .setPositiveButton(statistic.resources.getString(R.string.error_ok), UpdateTaskConfirmListener(this))
                val limitDialog = limitDialogBuilder.create()
                limitDialog.show()
                // Styling comes after show(), because the buttons only exist once the dialog has
                // been shown.
                styleDialogButtonsBnBp(limitDialog , statistic)
            }
        } else {
            // Hidden before the error dialog, so no loading overlay stays behind it.
            statistic.findViewById<RelativeLayout>(R.id.loadingImage).setGone()
            NotClosingActivityExceptionHandler(statistic, "",
                    statistic.resources.getString(R.string.error),
                    statistic.resources.getString(R.string.error_not_connection),
                    statistic.resources.getString(R.string.error_ok))
        }
    }
}
