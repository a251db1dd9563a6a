/*
 * Drives the payment history screen, and the withdraw screen it opens, against the stub's user and
 * payment records. History is opened with the balance as a string extra and read through its list,
 * spinner and toolbar sum. Withdraw pages are reached through the History FAB and a tab, filled in
 * with type, and submitted with send, which waits for the reply. Each test sets balances and
 * payments directly in the stub's state, then checks what the screens show and what the stub holds
 * afterwards. The cases are paging, cancelling, the secret question and key steps, refusals, and
 * leaving the screen during a request.
 */
package ru.dralelor.vkt4

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.AsyncTask
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stub.State
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class PaymentsTest : AppTest() {
    /**
     * Returns a resumed History screen with the given balance passed as its userBalance string
     * extra.
     */
    private fun openHistory(balance: String): History = Robolectric.buildActivity(History::class.java,
        Intent().putExtra("userBalance", balance)).setup().get()

    private fun History.rows() = findViewById<RecyclerView>(R.id.recyclerView)

    /**
     * A hidden progress bar is taken as the history load having finished.
     */
    private fun History.loaded() = findViewById<View>(R.id.progressBar).visibility == View.GONE

    private fun History.toolbarMoney() = findViewById<TextView>(R.id.toolbarMoney).text.toString()

    /**
     * findViewHolderForAdapterPosition returns null for a position with no bound holder, so the
     * row must already be laid out when this is called.
     */
    private fun History.row(position: Int) = rows().findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * Two decimals through Float. For example, 12.5 gives 12.50 where the locale uses a dot
     * separator.
     */
    private fun money(sum: Double) = String.format("%.2f", sum.toFloat())

    /** A withdrawal the user ordered earlier, its sum already off the balance. */
    private fun withdrawal(user: State.User, sum: Double, statusId: String) = stub.state.addPayment(user).apply {
        type = "out"; this.sum = sum; method = "qiwi_n"; methodName = "QIWI"; extra = "+79001234567"
        this.statusId = statusId; status = if (statusId == "4") "Ожидает выплаты" else "Выполнена"
    }

    /** The last withdraw screen opened, to close it as a user leaving it does. */
    private lateinit var withdrawScreen: ActivityController<WithdrawNew>

    /** The withdraw screen as the History FAB opens it, showing the page of the given tab. */
    private fun openWithdraw(history: History, tab: Int): Pair<WithdrawNew, View> {
        history.findViewById<View>(R.id.withdrawMoneyFab).performClick()
        // This is the intent History started, so the withdraw screen receives whatever the FAB put
        // into it.
        val intent = shadowOf(history).nextStartedActivity
        withdrawScreen = Robolectric.buildActivity(WithdrawNew::class.java, intent).setup()
        val withdraw = withdrawScreen.get()
        withdraw.findViewById<TabLayout>(R.id.tabLayout).getTabAt(tab)!!.select()
        // Lets the tab change take effect on the main thread before the page fragments are
        // searched.
        shadowOf(Looper.getMainLooper()).idle()
        // The page is chosen by its pageNumber rather than its place in the fragment list, so it
        // matches the selected tab.
        val page = withdraw.supportFragmentManager.fragments
            .first { it is WithdrawPageFragment && it.pageNumber == tab }.view!!
        return withdraw to page
    }

    private fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /** Taps "withdraw" and waits for the reply: the screen's spinner is shown until it has been handled. */
    private fun View.send() {
        findViewById<Button>(R.id.withdraw_request).performClick()
        // Looked up through rootView, so the spinner is found anywhere in the window, not only
        // inside the page.
        waitFor("withdraw reply") { rootView.findViewById<View>(R.id.little_progressbar).visibility == View.GONE }
    }

    @Test
    fun historyShowsBalancePagesAndRefreshes() {
        val user = signIn("0")
        user.balance = 40.0
        val history = openHistory("40")
        waitFor("history") { history.loaded() }
        // With no payments yet, the empty-history block is shown.
        assertEquals(View.VISIBLE, history.findViewById<View>(R.id.NoHistoryLayout).visibility)

        // Adds sums 1 to 12, in that order.
        for (i in 1..12) withdrawal(user, i.toDouble(), "1")
        user.balance = 12.5
        history.onRefresh()
        // A page holds ten rows, so the first page is full with 12 payments.
        waitFor("history") { history.rows().adapter?.itemCount == 10 }
        assertEquals(money(12.5), history.toolbarMoney())
        // Rows are newest first, so the last payment added, sum 12, heads page one.
        assertEquals("-12.00", history.row(0).findViewById<TextView>(R.id.sumNumber).text.toString())

        history.findViewById<Button>(R.id.pagingRight).performClick()
        waitFor("second page") { history.rows().adapter?.itemCount == 2 }
        // The second page covers 10 - 20 and holds the two oldest payments, sums 2 and 1.
        assertEquals("10 - 20", history.findViewById<TextView>(R.id.pagingNumber).text.toString())
        assertEquals("-2.00", history.row(0).findViewById<TextView>(R.id.sumNumber).text.toString())
    }

    @Test
    fun cancellingPendingWithdrawalRestoresBalance() {
        val user = signIn("0")
        user.balance = 50.0
        withdrawal(user, 20.0, "1")
        val pending = withdrawal(user, 30.0, "4")
        val history = openHistory("50")
        // Newest first: row 0 is the pending 30 and row 1 is the completed 20, which offers no
        // cancel block.
        waitFor("history") { history.rows().adapter?.itemCount == 2 }
        assertEquals(View.GONE, history.row(1).findViewById<View>(R.id.block4).visibility)

        history.row(0).findViewById<View>(R.id.block4).performClick()
        assertEquals(history.getString(R.string.history_sure_about_decline), dialogMessage())
        latestDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Cancelling returns the 30 to the balance: 50 + 30 = 80.
        waitFor("reloaded history") { history.toolbarMoney() == money(80.0) }
        // The stub gives the cancelled payment status 0.
        assertEquals("0", pending.statusId)
        assertEquals(80.0, user.balance, 0.001)
        // After the reload, the cancelled row no longer offers the cancel block.
        assertEquals(View.GONE, history.row(0).findViewById<View>(R.id.block4).visibility)
    }

    @Test
    fun withdrawAsksSecretQuestionAndKeyThenHistoryShowsPending() {
        val user = signIn("0")
        user.balance = 100.0
        user.secretQuestion = "Кличка первого питомца?"
        user.secretAnswer = "Барсик"
        user.secretKey = "K-2024"
        val history = openHistory("100")
        waitFor("history") { history.loaded() }
        val (withdraw, page) = openWithdraw(history, 0)
        // The sum field starts filled with the whole balance, shown with two decimals.
        assertEquals("100.00", page.findViewById<EditText>(R.id.withdrawSumEdittext).text.toString())
        page.type(R.id.withdrawSumEdittext, "60")
        page.type(R.id.withdrawYandexWalletEdittext, "410011234567890")

        // The first send brings up the secret question step.
        page.send()
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.secretQuestionLayout).visibility)
        assertEquals(user.secretQuestion, page.findViewById<TextView>(R.id.secretQuestionTextView).text.toString())
        // Answered in lower case while the stored answer is capitalised; the test expects this
        // answer to be accepted.
        page.type(R.id.secretQuestionEdittext, "барсик")
        page.send()
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.secretKeyLayout).visibility)
        // The key step's text includes the user's email.
        assertTrue(page.findViewById<TextView>(R.id.secretKeyTextView).text.contains(user.email))
        page.type(R.id.secretKeyEdittext, "K-2024")
        page.send()
        assertEquals(withdraw.getString(R.string.withdraw_application_accepted), dialogMessage())
        latestDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(withdraw.isFinishing)
        // History reacts to this RESULT_OK below.
        assertEquals(Activity.RESULT_OK, shadowOf(withdraw).resultCode)

        // Robolectric matches this intent to the FAB's start by its component and delivers the
        // result to History.
        shadowOf(history).receiveResult(Intent(history, WithdrawNew::class.java), Activity.RESULT_OK, null)
        waitFor("reloaded history") { history.rows().adapter?.itemCount == 1 }
        // The balance after the reload is 100 - 60 = 40.
        assertEquals(money(40.0), history.toolbarMoney())
        val row = history.row(0)
        assertEquals("-60.00", row.findViewById<TextView>(R.id.sumNumber).text.toString())
        assertEquals("Яндекс.Деньги", row.findViewById<TextView>(R.id.paymentMethodName).text.toString())
        // A pending row shows its cancel block.
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.block4).visibility)
    }

    @Test
    fun eachPageWithdrawsByItsMethodAndWallet() {
        val user = signIn("0")
        user.balance = 10.0
        val history = openHistory("10")
        waitFor("history") { history.loaded() }
        val wallets = listOf(R.id.withdrawYandexWalletEdittext, R.id.withdrawWebmoneyWalletEdittext,
            R.id.withdrawQiwiWalletEdittext, R.id.withdrawPayeerNumberEdittext, R.id.withdrawAdvcashEdittext)
        // The method codes the stub must record, by tab index, in the same order as the wallet
        // fields above.
        val types = listOf("yandex", "webmoney", "qiwi_n", "payeer", "advcash")
        for (tab in 0..4) {
            val (withdraw, page) = openWithdraw(history, tab)
            page.type(R.id.withdrawSumEdittext, "1.5")
            page.type(wallets[tab], "wallet$tab")
            page.send()
            assertEquals(withdraw.getString(R.string.withdraw_application_accepted), dialogMessage())
            val payment = stub.state.payments.last()
            // Each new withdrawal is stored with status 4.
            assertEquals(listOf(types[tab], "wallet$tab", "4"), listOf(payment.method, payment.extra, payment.statusId))
            // Marked done so the next page is not refused for an open withdrawal; the refusal test
            // below shows that rule.
            payment.statusId = "1"
        }
        // Five sends of 1.5 each: 10 - 7.5 = 2.5.
        assertEquals(2.5, user.balance, 0.001)
    }

    @Test
    fun refusedWithdrawalShowsServerTextAndKeepsBalance() {
        val user = signIn("0")
        user.balance = 20.0
        user.secretQuestion = "Любимая книга?"
        user.secretAnswer = "Мастер и Маргарита"
        val pending = withdrawal(user, 5.0, "4")
        val history = openHistory("20")
        waitFor("history") { history.loaded() }
        val (withdraw, page) = openWithdraw(history, 2)
        page.type(R.id.withdrawSumEdittext, "1")
        page.type(R.id.withdrawQiwiWalletEdittext, "+79001234567")
        page.send()
        // Refused because the earlier withdrawal still has status 4.
        assertEquals("У вас уже есть заявка на вывод: дождитесь выплаты или отмените её", dialogMessage())

        pending.statusId = "1"
        page.type(R.id.withdrawSumEdittext, "25")
        page.send()
        // 25 is more than the 20 on the balance.
        assertEquals("Недостаточно средств: на балансе 20.00 ₽", dialogMessage())

        page.type(R.id.withdrawSumEdittext, "15")
        // 15 passes the balance check and brings up the secret question step.
        page.send()
        page.type(R.id.secretQuestionEdittext, "Война и мир")
        page.send()
        assertEquals("Неверный ответ на секретный вопрос", dialogMessage())
        // After a refusal, the button is enabled again and the screen stays open.
        assertTrue(page.findViewById<View>(R.id.withdraw_request).isEnabled)
        assertFalse(withdraw.isFinishing)
        assertEquals(20.0, user.balance, 0.001)
        // None of the three refused sends added a payment.
        assertEquals(listOf(pending), stub.state.payments)
    }

    @Test
    fun withdrawButtonIsOffUntilTheReplyAndALeftScreenDropsIt() {
        val user = signIn("0")
        user.balance = 10.0
        val history = openHistory("10")
        waitFor("history") { history.loaded() }
        val (_, page) = openWithdraw(history, 2)
        page.type(R.id.withdrawSumEdittext, "4")
        page.type(R.id.withdrawQiwiWalletEdittext, "+79001234567")
        val button = page.findViewById<Button>(R.id.withdraw_request)
        button.performClick()
        // The button stays disabled from the click until the reply is handled.
        assertFalse(button.isEnabled)

        // The user leaves the screen before the reply, which then reaches the page.
        withdrawScreen.pause().stop().destroy()
        val replied = CountDownLatch(1)
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so this countdown runs only after
        // every task queued on it before this one has finished.
        AsyncTask.SERIAL_EXECUTOR.execute { replied.countDown() }
        replied.await(15, TimeUnit.SECONDS)
        // Delivers the main-thread part of the reply after the screen is gone.
        shadowOf(Looper.getMainLooper()).idle()
        // The request still went through: 10 - 4 = 6.
        assertEquals(6.0, user.balance, 0.001)
    }
}
