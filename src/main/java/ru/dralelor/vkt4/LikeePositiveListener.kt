package ru.dralelor.vkt4

import android.content.DialogInterface

class LikeePositiveListener(private val listener: LikeeClickListener): DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, id: Int) {
        // OK fetches the Likee attach instructions rather than attaching anything.
        listener.profile.VktGetSocNetworksAttachAccountText().execute("https://api.example/api/all.php?action=get_likee_attach_account_text");
    }
}
