/*
 * Carries out a confirmed unlink. With no network it shows the profile's no-internet error and
 * stops; otherwise it starts the profile's dissociate task against the remove_network endpoint.
 */
package ru.dralelor.vkt4

import android.content.DialogInterface

import ru.dralelor.vkt4.utils.isNetworkAvailable

class DissociateConfirmListener(private val listener: DissociateClickListener): DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, id: Int) {
        if (!isNetworkAvailable(listener.profile)) {
            listener.profile.showNoInternetError()
            return
        }
        // The network query value is the profile's shortWtypeName, appended as it is.
        val destroyNetURL: String = "https://api.example/api/all.php?action=remove_network&network=" + listener.profile.shortWtypeName;
        listener.profile.VktDissociateAccount().execute(destroyNetURL);
    }
}
