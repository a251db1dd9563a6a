/*
 * OK handler for the Quora dialog. It starts the profile's task that loads the Quora
 * attach-account text from the API.
 */
package ru.dralelor.vkt4

import android.content.DialogInterface

class QuoraPositiveListener(private val listener: QuoraClickListener): DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, id: Int) {
        listener.profile.VktGetSocNetworksAttachAccountText().execute("https://api.example/api/all.php?action=get_quora_attach_account_text");
    }
}
