/*
 * Handles the Likee button on the profile screen. After a network check it tags the JavaScript
 * interface with "likee" and hides the error block. It then branches on the profile's cached JSON.
 * A linked account is refreshed through updateUserNetworkBackend, and an unlinked one is attached
 * with the typed nickname. If no attach instructions are shown yet, a dialog offers to fetch them
 * through LikeePositiveListener.
 */
package ru.dralelor.vkt4

import android.app.AlertDialog
import android.text.Html
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.view.ContextThemeWrapper

import org.json.JSONException

import ru.dralelor.vkt4.utils.isNetworkAvailable
import ru.dralelor.vkt4.utils.setGone
import ru.dralelor.vkt4.utils.setVisible
import ru.dralelor.vkt4.utils.styleDialogButtonsBnBp

class LikeeClickListener(val profile: Profile): View.OnClickListener {
    override fun onClick(v: View) {
        // Without a network nothing else runs, so the interface type and error block stay as they
        // were.
        if (!isNetworkAvailable(profile)) {
            profile.showNoInternetError()
            return
        }
        profile.setJavaScriptInterfaceUrlType("likee");
        profile.findViewById<LinearLayout>(R.id.profileErrorBlock).setGone();

        try {
            // The account counts as linked only when likee_info exists and is not the JSON literal
            // false. A missing key or false leads to the attach path.
            if (profile.fullDataJsonObj.has("likee_info") && profile.fullDataJsonObj.get("likee_info") != false) {
                profile.findViewById<ProgressBar>(R.id.littleProgressBar).bringToFront();
                profile.findViewById<ProgressBar>(R.id.littleProgressBar).setVisible();

                // The small spinner is raised above sibling views and shown before the update call
                // starts.
                profile.updateUserNetworkBackend(profile.wtype);
            } else {
                val attachTextView: TextView = profile.findViewById(R.id.profileAttachAccountLikeeTextTV);
                val attachText: String = attachTextView.getText().toString();

                // An empty instructions text opens a non-cancelable dialog. Its OK fetches the
                // Likee attach text, and its Cancel hides the main progress bar.
                if (attachText == "") {
                    val builder: AlertDialog.Builder = AlertDialog.Builder(ContextThemeWrapper(profile, profile.dialogTheme));
                    builder.setTitle(profile.getResources().getString(R.string.list_notification_title))
                        .setMessage(Html.fromHtml(profile.getResources().getString(R.string.profile_copy_likee_hash_explained)))
                        .setCancelable(false)
                        .setPositiveButton(profile.getResources().getString(R.string.error_ok), LikeePositiveListener(this))
                        .setNegativeButton(profile.getResources().getString(R.string.error_cancell), LikeeNegativeListener(this));

	                val dialog: AlertDialog = builder.create()
                    dialog.show();
                    dialog.styleDialogButtonsBnBp(profile);
                } else {
                    // With instructions already shown, the nickname field's raw text is passed
                    // together with wtype to attachUserNetworkBackend.
                    profile.attachUserNetworkBackend(profile.wtype, profile.findViewById<EditText>(R.id.profileAttachAccountLikeeNicknameEdittext).getText().toString());
                }
            }
        } catch (e: JSONException) {
        }
    }
}
