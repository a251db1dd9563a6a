/*
 * A link span that closes the profile dialog owned by ListTasks and opens a profile screen chosen
 * by the handler's task type. Links drawn with it have no underline.
 */
package ru.dralelor.vkt4

import android.content.Intent
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

class ProfileIntentClickableSpan(private val handler: ListTasks.ProfileIntentHandler) : ClickableSpan(){
    override fun onClick(textView: View) {
        val intent: Intent
        // A nonzero type such as 2 opens Profile with wtype "2" as a string extra. A type of 0
        // opens ProfileList with no extra.
        if (handler.tType != 0) {
            intent = Intent(handler.listTasks, Profile::class.java)
            intent.putExtra("wtype", handler.tType.toString())
        } else {
            intent = Intent(handler.listTasks, ProfileList::class.java)
        }
        // The dialog is dismissed before navigating so it is not left attached when the next
        // activity starts.
        val profileIntentAlertDialog = handler.listTasks.profileIntentAlertDialog
        if (profileIntentAlertDialog != null) {
            profileIntentAlertDialog.dismiss()
        }
        handler.listTasks.startActivity(intent)
    }

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.isUnderlineText = false
    }
}
