/*
 * Handles the TikTok button on the profile screen. After a network check it sets the JavaScript
 * interface type to "tiktok" and hides the error block. It then chooses a request from the
 * profile's cached JSON. A linked account gets an update_tiktok_account POST. An unlinked one gets
 * an attach POST built from the typed profile link. If the instructions text is empty, a dialog
 * offers to load it through TiktokPositiveListener. All requests go through VktHandlerPostRequest
 * to the same endpoint with form-encoded bodies.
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

class TiktokClickListener(val profile: Profile): View.OnClickListener {
    override fun onClick(v: View) {
        // Without a network the method returns before touching the interface type or any views.
        if (!isNetworkAvailable(profile)) {
            profile.showNoInternetError()
            return
        }
        profile.setJavaScriptInterfaceUrlType("tiktok");
        profile.findViewById<LinearLayout>(R.id.profileErrorBlock).setGone();

        try {
            // The account counts as linked only when tiktok_info exists and is not the JSON
            // literal false; a missing key or false takes the attach branch.
            if (profile.fullDataJsonObj.has("tiktok_info") && profile.fullDataJsonObj.get("tiktok_info") != false) {
                profile.findViewById<ProgressBar>(R.id.littleProgressBar).bringToFront();
                profile.findViewById<ProgressBar>(R.id.littleProgressBar).setVisible();

                // The update request carries only the action field.
                profile.VktHandlerPostRequest().execute("https://api.example/api/all.php", "action=update_tiktok_account");
            } else {
                val attachTextView: TextView = profile.findViewById(R.id.profileAttachAccountTiktokTextTV);
                val attachText: String = attachTextView.getText().toString();

                // An empty instructions text opens a non-cancelable dialog. OK loads the TikTok
                // attach text, and Cancel hides the main progress bar.
                if (attachText == "") {
                    val builder: AlertDialog.Builder = AlertDialog.Builder(ContextThemeWrapper(profile, profile.dialogTheme));
                    builder.setTitle(profile.getResources().getString(R.string.list_notification_title))
                        .setMessage(Html.fromHtml(profile.getResources().getString(R.string.profile_copy_tiktok_hash_explained)))
                        .setCancelable(false)
                        .setPositiveButton(profile.getResources().getString(R.string.error_ok), TiktokPositiveListener(this))
                        .setNegativeButton(profile.getResources().getString(R.string.error_cancell), TiktokNegativeListener(this));

	                val dialog: AlertDialog = builder.create()
                    dialog.show();
                    dialog.styleDialogButtonsBnBp(profile);
                } else {
                    // The spinner is shown before the attach POST starts, matching the linked
                    // branch.
                    profile.findViewById<ProgressBar>(R.id.littleProgressBar).bringToFront();
                    profile.findViewById<ProgressBar>(R.id.littleProgressBar).setVisible();

	                val nickLink: EditText = profile.findViewById(R.id.profileAttachAccountTikTokNicknameEdittext);
	                // Encoding keeps the typed link as one form value; for example "a b/c" is sent
	                // as "a+b%2Fc".
	                val formBody = "action=attach_tiktok_account&profile_link=" + URLEncoder.encode(nickLink.getText().toString(), "UTF-8");
                    profile.VktHandlerPostRequest().execute("https://api.example/api/all.php", formBody);
                }
            }
        } catch (e: JSONException) {
        }
    }
}
