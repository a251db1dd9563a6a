/*
 * Shows a non-cancelable themed alert whose single button returns to the ListTasks screen,
 * optionally carrying the user's full state. All work happens in the init block, so constructing
 * an instance is what displays the dialog. The secondary constructor accepts a balance string but
 * forwards a null state, so that path sends no state with the intent.
 */
package ru.dralelor.vkt4

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent

import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.ContextCompat

import ru.dralelor.vkt4.data_classes.list_data_classes.UserFullState

/**
 * The ctx passed in must be an Activity. Otherwise the cast in init throws ClassCastException,
 * which the catch below absorbs.
 */
class ListDialogIntent(var ctx:Context, var title:String, var message:String,
                                            var button_text:String, var userFullState: UserFullState?, var taskActType:Int) {
    var dialogTheme: Int

    // The older task screens (CheckTask, DeclinedTask) pass their balance string: ListTasks then loads its list itself.
    constructor(ctx: Context, title: String, message: String, button_text: String, balance: String?, taskActType: Int) :
            this(ctx, title, message, button_text, null as UserFullState?, taskActType)

    init {
        // The night-mode flag is read once here, so a theme switch after construction does not
        // restyle this dialog.
        dialogTheme = if (MyApplication.getInstance().isNightModeEnabled) R.style.AlertDialogDarkTheme else R.style.AlertDialogLightTheme
        try {
            // Skipping a finishing Activity avoids showing a window on a screen that is being torn
            // down.
            if (!(ctx as Activity).isFinishing) {

                val builder = AlertDialog.Builder(ContextThemeWrapper(ctx, dialogTheme))
                builder.setTitle(title)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(button_text) { di, i ->
                            val intent = Intent(
                                ctx,
                                ListTasks::class.java
                            )
                            intent.putExtra("userFullState", userFullState)
                            // The marker extra is added only when there is a state to send, so
                            // ListTasks receives both extras together or neither.
                            if (userFullState != null) intent.putExtra("is_request_from_task_performing", "yepyepyep")
                            // If ListTasks is already in the task's back stack, the activities
                            // above it are cleared instead of stacking a second copy on top.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            ctx.startActivity(intent)
                        }
                val dialog = builder.create()
                dialog.show()
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(if (MyApplication.getInstance().isNightModeEnabled) ContextCompat.getColor(ctx, R.color.vkt_dialog_buttons_colors_dark) else ContextCompat.getColor(ctx, R.color.vkt_dialog_buttons_colors_light))
            }
        } catch (e: RuntimeException) {
            // the dialog is simply not shown
        }
    }
}
