/*
 * A Picasso load callback that ignores both success and failure.
 */
package ru.dralelor.vkt4

import com.squareup.picasso.Callback

class SetupHamburgerMenuCallback: Callback {
    override fun onError() {}

    override fun onSuccess() {}
}
