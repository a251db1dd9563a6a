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
    private fun launch() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    private fun LoginActivity.checked() =
        findViewById<RelativeLayout>(R.id.mainProgressBar).visibility == View.GONE

    @Test
    fun versionCheckOpensSessionAndOffersNewerVersion() {
        val same = launch()
        waitFor("version check") { same.checked() }
        assertTrue(stub.state.sessions.containsKey(same.PHPSession))
        assertEquals(View.GONE, same.findViewById<View>(R.id.loginOldVersion).visibility)

        stub.state.appVersion = 2
        val older = launch()
        waitFor("version check") { older.checked() }
        assertEquals(View.VISIBLE, older.findViewById<View>(R.id.loginOldVersion).visibility)
    }

    @Test
    fun replyWithoutSessionCookieClosesTheScreen() {
        val bare = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        bare.createContext("/") { exchange ->
            val body = """{"code":"200","new_app_version":"1"}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        bare.start()
        System.setProperty("ownServer", "http://127.0.0.1:" + bare.address.port)
        try {
            val activity = launch()
            waitFor("error dialog") { activity.checked() && latestDialog()?.isShowing == true }
            assertEquals(activity.getString(R.string.error_server_request), dialogMessage())
            latestDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(android.os.Looper.getMainLooper()).idle()
            assertTrue(activity.isFinishing)
        } finally {
            bare.stop(0)
        }
    }

    @Test
    fun withoutNetworkShowsOfflineDialog() {
        val connectivity = RuntimeEnvironment.getApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val activity = launch()
        assertEquals(activity.getString(R.string.error_not_connection), dialogMessage())
        assertFalse(activity.isFinishing)
        assertTrue(stub.state.sessions.isEmpty())
    }
}
