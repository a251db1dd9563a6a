/*
 * Runnable that hides the profile's mWebview, reaching the profile through a page-load listener.
 */
package ru.dralelor.vkt4

import android.webkit.WebView

import ru.dralelor.vkt4.utils.setGone

class HideWebViewRunnable(private val listener: Profile.PageLoadListener): Runnable {
    override fun run() {
        val webView: WebView = listener.profile.findViewById(R.id.mWebview)
        webView.setGone()
    }
}
