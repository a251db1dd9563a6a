/*
 * Feeds push messages straight to the app's messaging service, then checks the notifications it
 * posts and where tapping them leads. Each message is a map of string data whose "type" key picks
 * the behaviour. The test then reads the notification manager and unwraps the intent saved in a
 * notification's content intent. It starts that activity against the stub server and checks the
 * screen it opens.
 */
package ru.dralelor.vkt4

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class PushTest : AppTest() {
    /**
     * The Robolectric application's notification manager, whose shadow lists what was posted.
     */
    private val notifications = RuntimeEnvironment.getApplication()
        .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** The push service's part: Android creates the app's messaging service and hands it the message. */
    private fun push(vararg data: Pair<String, String>) =
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(mapOf(*data)))

    /**
     * The intent a tap would send, read from the PendingIntent's shadow.
     */
    private fun Notification.opens(): Intent = shadowOf(contentIntent).savedIntent

    @Test
    fun theLatestTicketAnsweredOpensThatTicketsThread() {
        val user = signIn("0")
        // The first ticket has no messages, and its notification must be replaced by the second
        // ticket's.
        push("type" to "ticket_answered", "ticket_id" to stub.state.addTicket(user).id.toString())
        val ticket = stub.state.addTicket(user).apply { message = "Вопрос"; category = "2" }
        stub.state.addTicketMessage(ticket, null, "Ответ поддержки", "")
        push("type" to "ticket_answered", "ticket_id" to ticket.id.toString())

        // single proves that the two pushes left one notification: the second ticket's.
        val shown = shadowOf(notifications).allNotifications.single()
        assertEquals("my_channel_id_01", shown.channelId)
        val thread = Robolectric.buildActivity(SupportTicketMessages::class.java, shown.opens()).setup().get()
        waitFor("thread") { thread.findViewById<View>(R.id.refreshLayout).visibility == View.VISIBLE }
        assertEquals(ticket.id.toString(), thread.findViewById<TextView>(R.id.ticketNumber).text.toString())
        assertEquals("Ответ поддержки", thread.findViewById<TextView>(R.id.lastAdminAnswerMessage).text.toString())
    }

    @Test
    fun tasksPushOpensTheListCancelRemovesItAndLoadingTheListClearsIt() {
        signIn("0")
        push("type" to "tasks_push")
        // Looked up by its fixed id, then removed by the cancel push.
        val shown = shadowOf(notifications).getNotification(MyFirebaseMessagingService.TASKS_NOTIFY_ID)
        assertEquals(ListTasks::class.java.name, shown.opens().component!!.className)
        push("type" to "tasks_cancel")
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())

        // Posted again, and this time loading the list itself must clear it.
        push("type" to "tasks_push")
        Robolectric.buildActivity(ListTasks::class.java, shown.opens()).setup()
        waitFor("list loaded") { shadowOf(notifications).allNotifications.isEmpty() }
    }

    @Test
    fun theLatestServerNewsOpensThatNewsAndAnUnknownIdOrAFailedRequestShowsTheError() {
        // As with tickets, a second news push replaces the first.
        push("type" to "server_news", "news_id" to stub.state.addNews("Старая", "<p>Раньше</p>").id.toString())
        val news = stub.state.addNews("Обновление", "<p>Новые <b>задания</b></p>")
        push("type" to "server_news", "news_id" to news.id.toString())
        val shown = shadowOf(notifications).allNotifications.single()
        assertEquals("my_channel_id_03", shown.channelId)
        val screen = Robolectric.buildActivity(ServerNewsActivity::class.java, shown.opens()).setup().get()
        waitFor("news") { screen.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        assertEquals("Обновление", screen.findViewById<TextView>(R.id.newsTitle).text.toString())
        // The HTML is shown as plain text with the bold markup dropped, and trim strips any
        // whitespace left around it.
        assertEquals("Новые задания", screen.findViewById<TextView>(R.id.newsContent).text.toString().trim())

        // An id the stub has no news for ends in a toast rather than a dialog.
        val unknown = Intent(screen, ServerNewsActivity::class.java).putExtra("news_id", "99")
        val missing = Robolectric.buildActivity(ServerNewsActivity::class.java, unknown).setup().get()
        waitFor("error") { missing.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        assertEquals("Такой новости не существует", ShadowToast.getTextOfLatestToast())

        // With the stub stopped, the same request fails outright and the screen shows the generic
        // server-request error in a dialog.
        stub.stop()
        val failed = Robolectric.buildActivity(ServerNewsActivity::class.java, unknown).setup().get()
        waitFor("failure") { failed.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        assertEquals(failed.getString(R.string.error_server_request), dialogMessage())
    }
}
