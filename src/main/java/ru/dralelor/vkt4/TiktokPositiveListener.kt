/*
 * OK handler for the TikTok dialog. It starts the profile's task that loads the TikTok
 * attach-account text from the API.
 */
package ru.dralelor.vkt4

import android.content.DialogInterface

class TiktokPositiveListener(private val listener: TiktokClickListener): DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, id: Int) {
        listener.profile.VktGetSocNetworksAttachAccountText().execute("https://api.example/api/all.php?action=get_tiktok_attach_account_text");
    }
}
