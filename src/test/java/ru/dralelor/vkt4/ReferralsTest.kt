/*
 * Checks the referrals screen: its count, earnings and referral link, the paged and sorted list,
 * the detail dialog, sharing, and the error paths. Test data come from referral, which adds users
 * registered through the signed-in user's link and dated by their number n, so each sort order is
 * predictable. open waits for the main progress bar to hide. rows reads the list as the names its
 * adapter holds, and sortBy and share drive the spinner and the share button. Assertions compare
 * the visible values with figures worked out from that data.
 */
package ru.dralelor.vkt4

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.AsyncTask
import android.view.View
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.State
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class ReferralsTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    /** A user who registered with the referrer's link, and earned [earned] on a task. */
    private fun referral(referrer: State.User, n: Int, earned: Double = 0.0): State.User {
        // Users are named by n with two digits, so n from 1 to 12 gives names 01 to 12 in order.
        val user = stub.state.addUser("r%02d@example.com".format(n), "secret1", "0")
        user.referrerId = referrer.id
        // The registration day is n and the last login day is 20 - n, so a higher n registered
        // later but was last active earlier: referral 12 is the newest registration, and referral
        // 1 logged in most recently.
        user.regDate = "2024-01-%02d 10:00:00".format(n)
        user.lastLogin = "2024-03-%02d 10:00:00".format(20 - n)
        // Earnings come as one done task at that price, owned by a shared shop user created the
        // first time one is needed.
        if (earned > 0) {
            val task = stub.state.addCampaign(stub.state.userByEmail("shop@example.com") ?: stub.state.addUser("shop@example.com", "secret1", "1"))
            task.price = earned
            user.doneTasks.add(task.id)
        }
        return user
    }

    private fun open(): Referals {
        val screen = Robolectric.buildActivity(Referals::class.java).setup().get()
        waitFor("referrals") { screen.findViewById<View>(R.id.mainProgressbar).visibility == View.GONE }
        return screen
    }

    /**
     * The names of all items in the adapter, in list order; the tests compare them with the
     * referrals' emails.
     */
    private fun Referals.rows() = findViewById<ListView>(R.id.lvReferals).adapter
        .let { list -> (0 until list.count).map { (list.getItem(it) as ReferalsItem).ref_name } }

    private fun Referals.sortBy(position: Int) {
        // onUserInteraction is called before the selection changes, as a touch would precede it,
        // and the selection is set without animation.
        onUserInteraction()
        findViewById<Spinner>(R.id.referals_sorting_spinner).setSelection(position, false)
    }

    /** Shares the link through the one messenger installed and gives the text it is handed, or null if none. */
    private fun Referals.share(): String? {
        // A single resolver for plain-text sends, so the chooser has exactly one target.
        val messenger = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "org.telegram.messenger"; name = "org.telegram.ui.LaunchActivity" }
        }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType("text/plain"), messenger)
        findViewById<View>(R.id.shareRefLinkButton).performClick()
        // Null when the tap started nothing, e.g. before the link has loaded.
        val chooser = shadowOf(app).nextStartedActivity ?: return null
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The shared text is read from the intent wrapped inside the chooser.
        @Suppress("DEPRECATION")
        return (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    @Test
    fun showsCountIncomeAndFirstPage() {
        val user = signIn("0")
        // Referrals 5 and 2 earned 30.0 and 10.0, and the screen is expected to show 4.00 as
        // partnership profit.
        for (n in 1..12) referral(user, n, earned = if (n == 5) 30.0 else if (n == 2) 10.0 else 0.0)
        // A referral of another user must not count, so the count is 12, not 13.
        referral(stub.state.addUser("other@example.com", "secret1", "0"), 13)
        val screen = open()
        assertEquals("12", screen.text(R.id.referalsRefCount))
        assertEquals("4.00", screen.text(R.id.referalsPartnershipProfit))
        assertEquals(" https://service.example/?ref=${user.id}", screen.text(R.id.referalsRefLink))
        // The first page holds ten rows, newest registration first: 12 down to 3.
        assertEquals((12 downTo 3).map { "r%02d@example.com".format(it) }, screen.rows())
        // Two rows remain after the first page, so paging right must be enabled.
        assertTrue(screen.findViewById<View>(R.id.pagingRight).isClickable)
    }

    @Test
    fun pagesAndSortsByRegistrationIncomeAndActivity() {
        val user = signIn("0")
        for (n in 1..12) referral(user, n, earned = if (n == 5) 30.0 else if (n == 2) 10.0 else 0.0)
        val screen = open()
        screen.findViewById<View>(R.id.pagingRight).performClick()
        // The second page holds only the last two rows, and paging right is then disabled.
        waitFor("second page") { screen.rows() == listOf("r02@example.com", "r01@example.com") }
        assertEquals("10 - 20", screen.text(R.id.pagingNumber))
        assertFalse(screen.findViewById<View>(R.id.pagingRight).isClickable)
        screen.sortBy(1)
        // Sorting by income puts 5 (30.0) before 2 (10.0) and returns the list to the first page.
        waitFor("by income") { screen.rows().take(2) == listOf("r05@example.com", "r02@example.com") }
        assertEquals("0 - 10", screen.text(R.id.pagingNumber))
        screen.sortBy(2)
        // By activity, referral 1 comes first, since its last login day, 19, is the latest.
        waitFor("by activity") { screen.rows().first() == "r01@example.com" }
        screen.sortBy(0)
        // Back to registration order, newest first.
        waitFor("by registration") { screen.rows().first() == "r12@example.com" }
    }

    @Test
    fun rowOpensDialogWithDatesAndSource() {
        val referral = referral(signIn("0"), 1)
        referral.source = "Приложение для Android"
        val screen = open()
        // Tapping the first row opens a dialog that must show the record's dates and source
        // exactly.
        shadowOf(screen.findViewById<ListView>(R.id.lvReferals)).performItemClick(0)
        val dialog = latestDialog()!!
        assertEquals(referral.regDate, dialog.findViewById<TextView>(R.id.referals_reg_date).text.toString())
        assertEquals(referral.lastLogin, dialog.findViewById<TextView>(R.id.referals_last_activity).text.toString())
        assertEquals("Приложение для Android", dialog.findViewById<TextView>(R.id.referals_came_from).text.toString())
    }

    @Test
    fun sharesTheReferralLinkOnceLoaded() {
        val user = signIn("0")
        referral(user, 1)
        // The user-info request waits behind this gate, so the first tap comes before its reply.
        val gate = CountDownLatch(1)
        AsyncTask.SERIAL_EXECUTOR.execute { gate.await(15, TimeUnit.SECONDS) }
        val screen = Robolectric.buildActivity(Referals::class.java).setup().get()
        // While the reply is held back, tapping share starts no chooser.
        assertNull(screen.share())
        gate.countDown()
        // Once the gate opens, the load finishes, and sharing hands over text that ends with the
        // user's referral link.
        waitFor("referrals") { screen.findViewById<View>(R.id.mainProgressbar).visibility == View.GONE }
        assertTrue(screen.share()!!.endsWith("https://service.example/?ref=${user.id}"))
    }

    @Test
    fun anExpiredSessionSignsInAgainOnLoadAndOnPaging() {
        val user = signIn("0")
        for (n in 1..12) referral(user, n)
        val screen = open()
        // Clearing the stub's sessions makes the next request come from an expired session.
        stub.state.sessions.clear()
        screen.findViewById<View>(R.id.pagingRight).performClick()
        waitFor("sign-in after paging") { shadowOf(app).nextStartedActivity?.component?.className == LoginActivity::class.java.name }
        // The list keeps what it showed: the adapter and the ListView still agree on the row
        // count.
        assertEquals(screen.rows().size, screen.findViewById<ListView>(R.id.lvReferals).count)

        // A second user, whose expired session must also lead to sign-in when the screen first
        // loads.
        signIn("0", "second@example.com")
        stub.state.sessions.clear()
        Robolectric.buildActivity(Referals::class.java).setup()
        waitFor("sign-in on load") { shadowOf(app).nextStartedActivity?.component?.className == LoginActivity::class.java.name }
    }

    @Test
    fun aMalformedPageShowsTheError() {
        val user = signIn("0")
        for (n in 1..12) referral(user, n)
        val screen = open()
        // A null source on referral 1, which sits on page two, breaks that page's data.
        stub.state.userByEmail("r01@example.com")!!.source = null
        screen.findViewById<View>(R.id.pagingRight).performClick()
        waitFor("error") { dialogMessage() == screen.getString(R.string.error_occurred_while_processing_data) }
        // The error leaves the list as it was: the adapter and the ListView still agree on the row
        // count.
        assertEquals(screen.rows().size, screen.findViewById<ListView>(R.id.lvReferals).count)
    }

    @Test
    fun noReferralsShowsTheEmptyStateAndStillShares() {
        val user = signIn("0")
        val screen = open()
        // With no referrals the empty text shows instead of the list block and the count reads 0,
        // yet the link can still be shared.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.noReferalsTextView).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.referalsBlock).visibility)
        assertEquals("0", screen.text(R.id.referalsRefCount))
        assertTrue(screen.share()!!.endsWith("https://service.example/?ref=${user.id}"))
    }
}
