/*
 * Launches the login screen and follows its version check. The check counts as done once the main
 * progress overlay is hidden. Results are read from the stub's session table, the old-version
 * block, dialogs and started intents. answering replaces the stub for the steps it runs: it points
 * the ownServer system property at a bare local HTTP server that gives one fixed status, body and
 * header set to every request.
 */
package ru.dralelor.vkt4

import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.view.View
import android.widget.RelativeLayout
import org.robolectric.RuntimeEnvironment
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

class LauncherTest : AppTest() {
    /**
     * Builds a fresh login screen through create, start and resume, so each call runs its own
     * version check.
     */
    private fun launch() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    /**
     * A hidden overlay is taken as the version check having ended.
     */
    private fun LoginActivity.checked() =
        findViewById<RelativeLayout>(R.id.mainProgressBar).visibility == View.GONE

    @Test
    fun versionCheckOpensSessionAndOffersNewerVersion() {
        val same = launch()
        waitFor("version check") { same.checked() }
        // The session id the screen keeps must be one that the stub issued.
        assertTrue(stub.state.sessions.containsKey(same.PHPSession))
        assertEquals(View.GONE, same.findViewById<View>(R.id.loginOldVersion).visibility)

        // With the stub reporting version 2, a new launch shows the old-version block that the
        // first launch kept hidden.
        stub.state.appVersion = 2
        val older = launch()
        waitFor("version check") { older.checked() }
        assertEquals(View.VISIBLE, older.findViewById<View>(R.id.loginOldVersion).visibility)
    }

    @Test
    fun updateOfferedUnderTheOtherVersionKeyDownloadsThatVersion() {
        // The version is sent under app_version rather than new_app_version, together with a
        // session cookie, so the update offer must come from that key.
        answering(200, """{"code":"200","app_version":"2"}""", "Set-Cookie" to "PHPSESSID=s1; path=/") {
            val older = launch()
            waitFor("version check") { older.checked() }
            assertEquals(View.VISIBLE, older.findViewById<View>(R.id.loginOldVersion).visibility)
            older.findViewById<View>(R.id.updateContinueButton).performClick()
            // The offered number 2 ends up in the download file name, app2.apk.
            assertEquals("https://api.promoapp.example/storage/app2.apk", shadowOf(older).nextStartedActivity.dataString)
        }
    }

    @Test
    fun replyWithoutSessionCookieClosesTheScreen() {
        // A success body with no Set-Cookie header. The screen answers the missing session with
        // the server-request error.
        answering(200, """{"code":"200","new_app_version":"1"}""") {
            val activity = launch()
            // Waits for the overlay to be hidden and the dialog to be showing, so the message is
            // read only after both have happened.
            waitFor("error dialog") { activity.checked() && latestDialog()?.isShowing == true }
            assertEquals(activity.getString(R.string.error_server_request), dialogMessage())
            latestDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // Runs the work the click posted to the main thread, so the finish it leads to has
            // happened before the check.
            shadowOf(android.os.Looper.getMainLooper()).idle()
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun withoutNetworkShowsOfflineDialog() {
        val connectivity = RuntimeEnvironment.getApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network info, so the device appears offline to the screen.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val activity = launch()
        // Read without waiting: the offline dialog is already up when setup returns.
        assertEquals(activity.getString(R.string.error_not_connection), dialogMessage())
        assertFalse(activity.isFinishing)
        // An empty session table shows that no version request reached the stub.
        assertTrue(stub.state.sessions.isEmpty())
    }
}

/** Runs the steps with every own-server request answered by one fixed reply, one the stub doesn't give. */
fun answering(status: Int, body: String, vararg headers: Pair<String, String>, steps: () -> Unit) {
    // Port 0 lets the system pick a free port; the real port is read back from address.port below.
    val bare = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    // The root context matches every path, so every request gets the same reply.
    bare.createContext("/") { exchange ->
        headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        // The length sent is the byte count, not the character count. toByteArray encodes UTF-8,
        // where each Cyrillic letter takes two bytes.
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
    bare.start()
    System.setProperty("ownServer", "http://127.0.0.1:" + bare.address.port)
    try {
        steps()
    } finally {
        // Stopped even when a step throws, so the port is released before the next test.
        bare.stop(0)
    }
}
