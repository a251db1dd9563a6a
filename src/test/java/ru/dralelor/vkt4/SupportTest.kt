/*
 * Drives the support screens (ticket list, new-ticket form with its FAQ topics, and the ticket
 * thread) under Robolectric against the stub server, seeding users and tickets straight into
 * stub.state and then checking both what the views show and what the stub recorded. Each screen is
 * built, then the test waits until its content container turns visible before reading it. List
 * rows are read from laid-out ListView children, which is why opening the list also idles the main
 * looper. Images are attached through a faked gallery result, and the failure tests call
 * stub.stop() before a request so the screens' error toasts and dialogs are reached.
 */
package ru.dralelor.vkt4

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.BaseCursor
import org.robolectric.shadows.ShadowToast
import stub.State
import java.io.File
import java.io.RandomAccessFile
import java.net.URL

class SupportTest : AppTest() {
    /**
     * Creates the ticket directly in the stub for the given user. The default category "8" is also
     * the value the form is expected to store for the first performer topic's first answer.
     */
    private fun ticket(user: State.User, text: String, category: String = "8") =
        stub.state.addTicket(user).apply { message = text; this.category = category }

    /**
     * Waits for swipeRefreshLayout to become visible, then idles the main looper so the ListView
     * lays out children that row() can read.
     */
    private fun openList() = Robolectric.buildActivity(SupportTicketsList::class.java).setup().get().also { list ->
        waitFor("tickets") { list.findViewById<View>(R.id.swipeRefreshLayout).visibility == View.VISIBLE }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Reads from the laid-out child, not from the adapter, so getChildAt returns null and this
     * throws if that row has not been laid out.
     */
    private fun ListView.row(position: Int, id: Int) = getChildAt(position).findViewById<TextView>(id).text.toString()

    /**
     * The thread screen takes the ticket id as a String extra named "ticket_id". The Intent
     * overload lets a test reuse the intent the list itself started.
     */
    private fun openThread(ticket: State.Ticket) = openThread(
        Intent(RuntimeEnvironment.getApplication(), SupportTicketMessages::class.java).putExtra("ticket_id", ticket.id.toString()))

    private fun openThread(intent: Intent) =
        Robolectric.buildActivity(SupportTicketMessages::class.java, intent).setup().get().also { thread ->
            waitFor("thread") { thread.findViewById<View>(R.id.refreshLayout).visibility == View.VISIBLE }
        }

    /**
     * Idles first so the RecyclerView has bound its holders. findViewHolderForAdapterPosition
     * returns null for a row that is not laid out, and the !! turns that into a test failure
     * rather than a missed click.
     */
    private fun Activity.clickRow(list: Int, position: Int) {
        shadowOf(Looper.getMainLooper()).idle()
        findViewById<RecyclerView>(list).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /** A picture from the gallery, picked through the screen's attach button with the storage permission given. */
    private fun Activity.pickImage(button: Int, size: Long = 0): File {
        val file = File.createTempFile("photo", ".png")
        // With size > 0 the file is grown to exactly that many bytes by setLength, and its content
        // is zeros; otherwise it holds only a short fixed byte sequence.
        if (size > 0) RandomAccessFile(file, "rw").use { it.setLength(size) } else file.writeBytes(byteArrayOf(-119, 80, 78, 71, 13, 10))
        // Granted before the click, so the screen already holds the storage permission when the
        // attach button runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        findViewById<View>(button).performClick()
        // The button must have started an ACTION_PICK for a result. receiveResult then hands the
        // file URI back to the activity's result handling, as a gallery would.
        val pick = shadowOf(this).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        shadowOf(this).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Empties the started-activity queue, so a later nextStartedActivity in the test sees only
        // activities started after the pick.
        shadowOf(this).clearNextStartedActivities()
        return file
    }

    @Test
    fun ticketListShowsTheUsersTicketsAndOpensTheThread() {
        // A ticket owned by another user must not reach this user's list, hence the count of 1
        // below.
        ticket(stub.state.addUser("other@example.com", "secret", "0"), "Чужой тикет")
        val mine = ticket(signIn("0"), "Ticket из Android: Где мои деньги?", "1")

        val list = openList()
        val rows = list.findViewById<ListView>(R.id.ticketsList)
        assertEquals(1, rows.adapter.count)
        // The stored message carries the "Ticket из Android: " prefix, but the row is expected to
        // show the text without it.
        assertEquals("Где мои деньги?", rows.row(0, R.id.support_ticket_message))
        assertEquals(list.getString(R.string.tickets_list_waiting_answer), rows.row(0, R.id.support_ticket_status))

        rows.performItemClick(rows.getChildAt(0), 0, 0)
        val thread = openThread(shadowOf(list).nextStartedActivity)
        assertEquals(mine.id.toString(), thread.text(R.id.ticketNumber))
        assertEquals("Где мои деньги?", thread.text(R.id.userQuestionMessage))
        // A ticket stored with category "1" is expected to show the withdraws label on the thread
        // screen.
        assertEquals(list.getString(R.string.tickets_list_withdraws), thread.text(R.id.ticketCategory2))
    }

    @Test
    fun newTicketFromTheFaqAnswerShowsInTheList() {
        val user = signIn("0")
        val send = Robolectric.buildActivity(SupportSendTicket::class.java).setup().get()
        send.findViewById<View>(R.id.advertiserButton).performClick()
        // containerLayout2 turning visible marks the topic list as loaded; the idle then binds its
        // rows for the title check.
        waitFor("advertiser topics") { send.findViewById<View>(R.id.containerLayout2).visibility == View.VISIBLE }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Рекламные кампании", send.findViewById<RecyclerView>(R.id.answersRecyclerView1)
            .findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.title_1).text.toString())
        // Going back and choosing the performer side loads the other topic set into the same
        // recycler views.
        send.findViewById<View>(R.id.back_button_2).performClick()
        send.findViewById<View>(R.id.permormerButton).performClick()
        waitFor("performer topics") { send.findViewById<View>(R.id.containerLayout2).visibility == View.VISIBLE }
        send.clickRow(R.id.answersRecyclerView1, 0)
        send.clickRow(R.id.answersRecyclerView2, 0)
        val answer = send.findViewById<TextView>(R.id.ticket_answer_text)
        assertTrue(answer.text.toString().contains("списке заданий"))
        (answer.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).single().onClick(answer) }
        assertEquals(ListTasks::class.java.name, shadowOf(send).nextStartedActivity.component!!.className)

        // The text mixes %, + and &, and the later row check requires the list to show it
        // unchanged after the round trip through the stub.
        send.findViewById<EditText>(R.id.newMessageEditText).setText("Остаток 50% + бонус & скидка не вернулись")
        send.findViewById<View>(R.id.send_message_button).performClick()
        // peekNextStartedActivity does not consume the intent, so the nextStartedActivity call
        // below still receives it.
        waitFor("ticket sent") { shadowOf(send).peekNextStartedActivity() != null }
        assertEquals(SupportTicketsList::class.java.name, shadowOf(send).nextStartedActivity.component!!.className)
        val sent = stub.state.tickets.values.single()
        assertEquals(user.id, sent.userId)
        assertEquals("8", sent.category)

        val rows = openList().findViewById<ListView>(R.id.ticketsList)
        assertEquals("Остаток 50% + бонус & скидка не вернулись", rows.row(0, R.id.support_ticket_message))
    }

    @Test
    fun newTicketWithAnImageUploadsItFirst() {
        signIn("1")
        val send = Robolectric.buildActivity(SupportSendTicket::class.java).setup().get()
        send.findViewById<View>(R.id.advertiserButton).performClick()
        waitFor("advertiser topics") { send.findViewById<View>(R.id.containerLayout2).visibility == View.VISIBLE }
        send.clickRow(R.id.answersRecyclerView1, 0)
        // The second answer of the first advertiser topic; the stored ticket is expected to carry
        // category "6".
        send.clickRow(R.id.answersRecyclerView2, 1)
        val image = send.pickImage(R.id.add_image_button)
        assertEquals(image.path, send.text(R.id.file_path_tv))
        send.findViewById<EditText>(R.id.newMessageEditText).setText("Кампания не остановилась: 50% + бонус & скидка")
        send.findViewById<View>(R.id.send_message_button).performClick()
        waitFor("ticket sent") { shadowOf(send).peekNextStartedActivity() != null }

        val sent = stub.state.tickets.values.single()
        assertEquals("Кампания не остановилась: 50% + бонус & скидка", sent.message)
        assertEquals("6", sent.category)
        assertArrayEquals(image.readBytes(), URL(sent.file.replace("https://", stub.address() + "/")).readBytes())
    }

    @Test
    fun threadReplyWithImageAndClose() {
        val user = signIn("0")
        val ticket = ticket(user, "Ticket из Android: Задание не засчитано, как в Ticket из Android: 12", "2")
        // The author is null here, and the thread is expected to show this message as the admin's
        // last answer with the HTML tags stripped and to mark the ticket as answered.
        stub.state.addTicketMessage(ticket, null, "Пришлите <b>скриншот</b>", "")

        val thread = openThread(ticket)
        // Only the leading prefix is removed from the question; the same words later in the text
        // stay.
        assertEquals("Задание не засчитано, как в Ticket из Android: 12", thread.text(R.id.userQuestionMessage))
        assertEquals(thread.getString(R.string.tickets_list_ticket_answered), thread.text(R.id.ticketCategory1))
        assertEquals(View.VISIBLE, thread.findViewById<View>(R.id.adminMessageTemplate).visibility)
        assertEquals("Пришлите скриншот", thread.text(R.id.lastAdminAnswerMessage))

        thread.findViewById<EditText>(R.id.newMessageEditText).setText("Вот он & ещё")
        thread.findViewById<View>(R.id.sendTicketButton).performClick()
        // Both the stub's message list and the screen's adapter must reach 2, so the wait covers
        // the send and the reload of the thread.
        waitFor("reply") { ticket.messages.size == 2 && thread.findViewById<RecyclerView>(R.id.messagesRecyclerView).adapter?.itemCount == 2 }
        assertEquals("Вот он & ещё", ticket.messages[1].message)
        assertEquals("", thread.text(R.id.newMessageEditText))
        // After the user's reply the status label goes back to waiting for an answer, and the
        // input is cleared.
        assertEquals(thread.getString(R.string.tickets_list_waiting_answer), thread.text(R.id.ticketCategory1))

        val image = thread.pickImage(R.id.addImageButton)
        thread.findViewById<View>(R.id.sendTicketButton).performClick()
        waitFor("reply with image") { ticket.messages.size == 3 && thread.findViewById<RecyclerView>(R.id.messagesRecyclerView).adapter?.itemCount == 3 }
        // The same https-to-stub rewrite as in the form test, applied to the third message's file.
        assertArrayEquals(image.readBytes(), URL(ticket.messages[2].file.replace("https://", stub.address() + "/")).readBytes())
        thread.type(R.id.newMessageEditText, "Спасибо")
        thread.findViewById<View>(R.id.sendTicketButton).performClick()
        waitFor("reply after the image") { ticket.messages.size == 4 && thread.findViewById<RecyclerView>(R.id.messagesRecyclerView).adapter?.itemCount == 4 }
        // A text-only reply sent after the image must carry an empty file, and the stub must hold
        // just one upload, so the image is not attached again.
        assertEquals("", ticket.messages[3].file)
        assertEquals(1, stub.state.uploads.size)

        thread.findViewById<View>(R.id.closeTicketButton).performClick()
        waitFor("closed") { shadowOf(thread).peekNextStartedActivity() != null }
        assertEquals(SupportTicketsList::class.java.name, shadowOf(thread).nextStartedActivity.component!!.className)
        // Closing is expected to leave the ticket with status 3 in the stub and to return to the
        // list, which then shows the closed label.
        assertEquals(3, ticket.status)
        val rows = openList().findViewById<ListView>(R.id.ticketsList)
        assertEquals(thread.getString(R.string.tickets_list_ticket_closed), rows.row(0, R.id.support_ticket_status))
    }

    @Test
    fun contactsAskAQuestionOpensSupportAndWarnsWhenSignedOut() {
        val contacts = Robolectric.buildActivity(Contacts::class.java).setup().get()
        contacts.findViewById<View>(R.id.sendQuestionButton).performClick()
        // When signed out, the button shows the must-log-in toast and still opens the ticket list.
        assertEquals(contacts.getString(R.string.contacts_should_login), ShadowToast.getTextOfLatestToast())
        assertEquals(SupportTicketsList::class.java.name, shadowOf(contacts).nextStartedActivity.component!!.className)

        ShadowToast.reset()
        ticket(signIn("0"), "Вопрос")
        contacts.findViewById<View>(R.id.sendQuestionButton).performClick()
        // ShadowToast.reset() above makes this null unless a new toast has appeared since, so
        // signed in, no toast is shown.
        assertNull(ShadowToast.getTextOfLatestToast())
        val list = Robolectric.buildActivity(SupportTicketsList::class.java, shadowOf(contacts).nextStartedActivity).setup().get()
        waitFor("tickets") { list.findViewById<ListView>(R.id.ticketsList).adapter?.count == 1 }
    }

    @Test
    fun emptyTextAndTooLargeImageSendNothing() {
        signIn("0")
        val send = Robolectric.buildActivity(SupportSendTicket::class.java).setup().get()
        send.findViewById<View>(R.id.permormerButton).performClick()
        waitFor("performer topics") { send.findViewById<View>(R.id.containerLayout2).visibility == View.VISIBLE }
        send.clickRow(R.id.answersRecyclerView1, 0)
        send.clickRow(R.id.answersRecyclerView2, 0)
        // No text typed yet: the send is refused with the empty-ticket toast.
        send.findViewById<View>(R.id.send_message_button).performClick()
        assertEquals(send.getString(R.string.support_empty_ticket_text), ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        // An attached image alone still counts as an empty ticket, and the progress bar must stay
        // hidden.
        send.pickImage(R.id.add_image_button)
        send.findViewById<View>(R.id.send_message_button).performClick()
        assertEquals(send.getString(R.string.support_empty_ticket_text), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, send.findViewById<View>(R.id.mainProgressBar).visibility)

        // A 2000001-byte file together with text is refused with the file-size toast before any
        // request is made.
        send.pickImage(R.id.add_image_button, 2000001)
        send.findViewById<EditText>(R.id.newMessageEditText).setText("Скриншот")
        send.findViewById<View>(R.id.send_message_button).performClick()
        assertEquals(send.getString(R.string.support_bif_file_size), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, send.findViewById<View>(R.id.mainProgressBar).visibility)
        // Sleeps and idles so that any request that had been started would have reached the stub
        // before the check that no ticket and no upload were stored.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(stub.state.tickets.isEmpty() && stub.state.uploads.isEmpty())
    }

    @Test
    fun failedRequestsOnTheTicketFormAreReported() {
        signIn("0")
        val send = Robolectric.buildActivity(SupportSendTicket::class.java).setup().get()
        send.findViewById<View>(R.id.permormerButton).performClick()
        waitFor("performer topics") { send.shown(R.id.containerLayout2) }
        send.clickRow(R.id.answersRecyclerView1, 0)
        send.clickRow(R.id.answersRecyclerView2, 0)
        // From here every request the screen makes fails, since the stub no longer answers.
        stub.stop()
        send.type(R.id.newMessageEditText, "Нет новых заданий")
        send.findViewById<View>(R.id.send_message_button).performClick()
        waitFor("send failure") { ShadowToast.getTextOfLatestToast() == send.getString(R.string.error_server_request) }
        assertFalse(send.shown(R.id.mainProgressBar))
        // After the failed send, the progress bar is hidden and the typed text stays in the input.
        assertEquals("Нет новых заданий", send.text(R.id.newMessageEditText))

        // A gallery whose rows hold no file path: the picked URI's own path is used.
        shadowOf(send.contentResolver).setCursor(object : BaseCursor() {
            // moveToFirst reports a row, and -1 is what getColumnIndex returns for a column that
            // does not exist.
            override fun moveToFirst() = true
            override fun getColumnIndex(columnName: String?) = -1
        })
        val image = send.pickImage(R.id.add_image_button)
        assertEquals(image.path, send.text(R.id.file_path_tv))
        send.findViewById<View>(R.id.send_message_button).performClick()
        // With an image attached, the upload runs first, and its failure shows the image-response
        // toast rather than the generic request error.
        waitFor("upload failure") { ShadowToast.getTextOfLatestToast() == send.getString(R.string.support_image_null_response) }
        assertFalse(send.shown(R.id.mainProgressBar))

        send.findViewById<View>(R.id.back_button_2).performClick()
        send.findViewById<View>(R.id.advertiserButton).performClick()
        // A failure while loading topics is reported in a dialog, not a toast.
        waitFor("topics failure") { dialogMessage() == send.getString(R.string.error_server_request) }
        assertFalse(send.shown(R.id.mainProgressBar))
    }

    @Test
    fun failedRequestsOnTheThreadAreReported() {
        val ticket = ticket(signIn("0"), "Ticket из Android: Задание не засчитано", "2")
        val thread = openThread(ticket)
        stub.stop()
        thread.type(R.id.newMessageEditText, "Вот скриншот")
        thread.findViewById<View>(R.id.sendTicketButton).performClick()
        waitFor("reply failure") { ShadowToast.getTextOfLatestToast() == thread.getString(R.string.error_server_request) }
        // A failed reply leaves the thread content shown, the progress bar hidden and the text in
        // the input.
        assertTrue(thread.shown(R.id.refreshLayout) && !thread.shown(R.id.progressBar))
        assertEquals("Вот скриншот", thread.text(R.id.newMessageEditText))

        ShadowToast.reset()
        thread.pickImage(R.id.addImageButton)
        thread.findViewById<View>(R.id.sendTicketButton).performClick()
        waitFor("upload failure") { ShadowToast.getTextOfLatestToast() == thread.getString(R.string.support_image_null_response) }

        ShadowToast.reset()
        thread.findViewById<View>(R.id.closeTicketButton).performClick()
        waitFor("close failure") { ShadowToast.getTextOfLatestToast() == thread.getString(R.string.error_server_request) }
        assertTrue(thread.shown(R.id.refreshLayout))

        // Calls the refresh handler directly, as a swipe would; its failure is reported in a
        // dialog.
        thread.onRefresh()
        waitFor("refresh failure") { dialogMessage() == thread.getString(R.string.error_server_request) }
    }

    @Test
    fun ticketListReportsAnUnreadableReplyAndAFailedRequest() {
        val broken = ticket(signIn("0"), "Где мои деньги?")
        val list = openList()
        // Blanking the stored message makes the next reply one the list cannot process. The rows
        // from the first load must stay as they were.
        broken.message = null
        list.onRefresh()
        waitFor("unreadable reply") { dialogMessage() == list.getString(R.string.error_occurred_while_processing_data) }
        assertEquals("Где мои деньги?", list.findViewById<ListView>(R.id.ticketsList).row(0, R.id.support_ticket_message))

        // After the stub stops, a refresh gives the request-failure dialog instead of the
        // processing-error one.
        stub.stop()
        list.onRefresh()
        waitFor("request failure") { dialogMessage() == list.getString(R.string.error_server_request) }
    }
}
