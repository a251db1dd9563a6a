package ru.dralelor.vkt4

import android.content.DialogInterface
import android.widget.RelativeLayout

import ru.dralelor.vkt4.utils.setGone

class LikeeNegativeListener(private val listener: LikeeClickListener): DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, id: Int) {
        // Hides mainProgressBar; with setCancelable(false), this button is the only way to
        // dismiss.
        listener.profile.findViewById<RelativeLayout>(R.id.mainProgressBar).setGone();
        dialog.cancel();
    }
}
