/*
 * Asks the user to confirm unlinking the profile's account with a themed, cancelable alert dialog.
 * Cancel goes to the shared DissociateCancelListener. OK goes to DissociateConfirmListener, which
 * keeps a reference back to this listener so it can reach the profile.
 */
package ru.dralelor.vkt4

import android.app.AlertDialog
import android.view.View

import androidx.appcompat.view.ContextThemeWrapper

import ru.dralelor.vkt4.utils.styleDialogButtonsBnBp

class DissociateClickListener(val profile: Profile): View.OnClickListener {
    override fun onClick(v: View) {
	    val builder: AlertDialog.Builder = AlertDialog.Builder(ContextThemeWrapper(profile, profile.dialogTheme));
        builder.setTitle(profile.getResources().getString(R.string.attention))
            .setIcon(R.drawable.customdialog_error_icon)
            .setMessage(profile.getResources().getString(R.string.profile_now_we_will_unlink_your_acc))
            .setCancelable(true)
            .setNegativeButton(profile.getResources().getString(R.string.error_cancell), DissociateCancelListener)
	        .setPositiveButton(profile.getResources().getString(R.string.error_ok), DissociateConfirmListener(this));

	    val dialog: AlertDialog = builder.create()
        dialog.show();
        // Styling is applied after show(), because AlertDialog buttons exist only once the dialog
        // has been shown.
        dialog.styleDialogButtonsBnBp(profile);
    }
}
