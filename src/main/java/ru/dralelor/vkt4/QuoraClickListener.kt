/*
 * Handles the Quora button on the profile screen. After a network check it sets the JavaScript
 * interface type to "quora" and hides the error block. It then picks a request from the profile's
 * cached JSON. A linked account gets a list_update_quora POST. An unlinked one gets an attach POST
 * built from the typed profile link. If the instructions text is empty, a dialog offers to load it
 * through QuoraPositiveListener. Every request goes through VktHandlerPostRequest with the same
 * API endpoint and a form-encoded body.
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

import java.net.URLEncoder

import ru.dralelor.vkt4.utils.isNetworkAvailable
import ru.dralelor.vkt4.utils.setGone
import ru.dralelor.vkt4.utils.setVisible
import ru.dralelor.vkt4.utils.styleDialogButtonsBnBp

class QuoraClickListener(val profile: Profile): View.OnClickListener {
    override fun onClick(v: View) {
        // Without a network the method stops before changing any state.
        if (!isNetworkAvailable(profile)) {
            profile.showNoInternetError()
            return
        }
        profile.setJavaScriptInterfaceUrlType("quora");
        profile.findViewById<LinearLayout>(R.id.profileErrorBlock).setGone();

        try {
            // The account counts as linked only when quora_info is present and not the JSON
            // literal false; otherwise the attach branch runs.
            if (profile.fullDataJsonObj.has("quora_info") && profile.fullDataJsonObj.get("quora_info") != false) {
                profile.findViewById<ProgressBar>(R.id.littleProgressBar).bringToFront();
                profile.findViewById<ProgressBar>(R.id.littleProgressBar).setVisible();

                // Updating sends only the action field; no account data goes in the body.
                profile.VktHandlerPostRequest().execute("https://api.example/api/all.php", "action=list_update_quora");
            } else {
                val attachTextView: TextView = profile.findViewById(R.id.profileAttachAccountQuoraTextTV);
                val attachText: String = attachTextView.getText().toString();

                // An empty instructions text opens a non-cancelable dialog. OK fetches the Quora
                // attach text, and Cancel hides the main progress bar.
                if (attachText == "") {
                    val builder: AlertDialog.Builder = AlertDialog.Builder(ContextThemeWrapper(profile, profile.dialogTheme));
                    builder.setTitle(profile.getResources().getString(R.string.list_notification_title))
                        .setMessage(Html.fromHtml(profile.getResources().getString(R.string.profile_copy_quora_hash_explained)))
                        .setCancelable(false)
                        .setPositiveButton(profile.getResources().getString(R.string.error_ok), QuoraPositiveListener(this))
                        .setNegativeButton(profile.getResources().getString(R.string.error_cancell), QuoraNegativeListener(this));

	                val dialog: AlertDialog = builder.create()
                    dialog.show();
                    dialog.styleDialogButtonsBnBp(profile);
                } else {
                    // The spinner is brought to the front and shown before the attach POST starts,
                    // just as in the linked branch.
                    profile.findViewById<ProgressBar>(R.id.littleProgressBar).bringToFront();
                    profile.findViewById<ProgressBar>(R.id.littleProgressBar).setVisible();

	                val nickLink: EditText = profile.findViewById(R.id.profileAttachAccountQuoraNicknameEdittext);
	                // URL-encoding keeps the typed link as a single form value; for example "a
	                // b/c" becomes "a+b%2Fc".
	                val formBody = "action=attach_quora_account&profile_link=" + URLEncoder.encode(nickLink.getText().toString(), "UTF-8");
                    profile.VktHandlerPostRequest().execute("https://api.example/api/all.php", formBody);
                }
            }
        } catch (e: JSONException) {
        }
    }
}
