/*
 * Drives the advertiser's campaign list (Camps) and a campaign's statistics screen (CampStatistic)
 * through Robolectric, against the stub server that AppTest starts for each test. Every test first
 * calls advertiser() to sign in an owner holding 50, then seeds campaigns straight into stub.state
 * with campaign(). The test and the stub therefore share one in-memory state, which the assertions
 * read back after each request. Screens are built with camps() or stats(), which block until
 * loading ends, and clicks go through click() or settle(), which wait for the reply before any
 * assertion runs.
 */
package ru.dralelor.vkt4

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.State
import java.time.Duration

class CampsTest : AppTest() {
    /**
     * Set by advertiser(); campaign() reads it, so advertiser() must run first in every test.
     */
    private lateinit var owner: State.User

    private fun advertiser() {
        owner = signIn("1")
        owner.balance = 50.0
    }

    /**
     * The tests treat status 1 as active and 2 as paused, and a deleted campaign ends at 3. Each
     * seeded campaign costs 1.0 per execution for 100 executions, and the balance checks further
     * down are worked out from those two numbers.
     */
    private fun campaign(name: String, status: Int = 1) = stub.state.addCampaign(owner).apply {
        this.name = name; type = 1; wtype = 1; typeName = "Вступить в сообщество"; url = "vk.com/club$id"
        price = 1.0; quantity = 100; this.status = status
    }

    /**
     * setup() runs the lifecycle up to resume, which sends the first list request. waitLoaded()
     * then spins the main looper until the progress bar is GONE, so callers see either the filled
     * list or the error dialog.
     */
    private fun camps(intent: Intent? = null) =
        Robolectric.buildActivity(Camps::class.java, intent).setup().get().also { it.waitLoaded() }

    private fun Camps.waitLoaded() =
        waitFor("campaigns") { findViewById<View>(R.id.mainProgressbar).visibility == View.GONE }

    /**
     * A click starts a new request, so the second wait keeps names() from reading the rows of the
     * previous tab or page.
     */
    private fun Camps.click(id: Int) {
        findViewById<View>(id).performClick()
        waitLoaded()
    }

    private fun Camps.names() = camps.map { it.task_name }

    /**
     * Loading ends in one of two ways: the loading image is hidden, or a dialog shows because the
     * request failed or was refused. The wait accepts either.
     */
    private fun stats(campaign: State.Campaign) = Robolectric.buildActivity(
        CampStatistic::class.java, Intent().putExtra("camp_id", campaign.id)
    ).setup().get().also { s ->
        waitFor("statistics") { s.findViewById<View>(R.id.loadingImage).visibility == View.GONE || latestDialog()?.isShowing == true }
    }

    /** Waits for the reply to a button's request, then lets the 2 s success or error overlay run its course. */
    private fun CampStatistic.settle() {
        // littleProgressBar is the spinner for a single button's request; GONE means the reply has
        // been handled.
        waitFor("reply") { findViewById<ProgressBar>(R.id.littleProgressBar).visibility == View.GONE }
        // Moves the paused main-looper clock on by 2 s, so the overlay's delayed work runs before
        // the next assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    @Test
    fun listPagesThroughTabsRefreshesAndOpensACampaign() {
        advertiser()
        val all = (1..12).map { campaign("Кампания $it", if (it > 9) 2 else 1) }
        val activity = camps()
        // Campaigns 1–9 are active and 10–12 paused. The unfiltered first page lists ten of them,
        // newest first (12 down to 3), so ten rows make a page and the paging bar shows.
        assertEquals((12 downTo 3).map { "Кампания $it" }, activity.names())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.campsPagingLayout).visibility)

        // The second page holds the two campaigns left over. Its label reads "10 - 20", and the
        // right arrow stops being clickable because no page follows.
        activity.click(R.id.pagingRight)
        assertEquals(listOf("Кампания 2", "Кампания 1"), activity.names())
        assertEquals("10 - 20", activity.findViewById<TextView>(R.id.pagingCurrentOffset).text.toString())
        assertFalse(activity.findViewById<Button>(R.id.pagingRight).isClickable)

        // The paused tab holds only 10–12. Three rows fit on one page, so the paging bar is
        // hidden; the active tab then shows all nine active campaigns.
        activity.click(R.id.pauseTasksButton)
        assertEquals(listOf("Кампания 12", "Кампания 11", "Кампания 10"), activity.names())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.campsPagingLayout).visibility)
        activity.click(R.id.activeTasksButton)
        assertEquals((9 downTo 1).map { "Кампания $it" }, activity.names())

        // Pausing campaign 1 in the stub and pulling to refresh drops it from the active tab,
        // which leaves 9 down to 2.
        all[0].status = 2
        activity.onRefresh()
        activity.waitLoaded()
        assertEquals((9 downTo 2).map { "Кампания $it" }, activity.names())

        // Robolectric does not lay views out by itself, so the list is measured and laid out by
        // hand before it has child rows. Child 1 is the second row, "Кампания 8", which is all[7],
        // and that campaign's id must reach CampStatistic as camp_id.
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        list.getChildAt(1).performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(CampStatistic::class.java.name, opened.component!!.className)
        assertEquals(all[7].id, opened.getIntExtra("camp_id", 0))
    }

    @Test
    fun aListOpenedOfflineFillsOnceOnlineAndAnEmptyTabClearsIt() {
        advertiser()
        campaign("Активная")
        // The active network is removed before the screen opens. The first load then ends with the
        // no-connection dialog and an empty list.
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val online = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val activity = camps()
        assertEquals(activity.getString(R.string.error_not_connection), dialogMessage())
        shadowOf(connectivity).setActiveNetworkInfo(online)
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Counts the rows that exist after a manual layout. The active tab must fill in the one
        // campaign, and the paused tab, which has none, must clear that row rather than keep it.
        fun rows(): Int {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 4000)
            return list.childCount
        }
        activity.click(R.id.activeTasksButton)
        assertEquals(1, rows())
        activity.click(R.id.pauseTasksButton)
        assertEquals(0, rows())
    }

    @Test
    fun noCampaignsShowsTheEmptyTextAndAStaleSessionSignsOut() {
        advertiser()
        val activity = camps()
        assertTrue(activity.names().isEmpty())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.noCampsTextView).visibility)

        // Clearing the stub's sessions makes the saved PHPSESSID stale. The refresh must then
        // start LoginActivity and wipe the session from VktSessionManager.
        stub.state.sessions.clear()
        activity.onRefresh()
        waitFor("sign-out") { shadowOf(activity).nextStartedActivity?.component?.className == LoginActivity::class.java.name }
        assertTrue(VktSessionManager(activity).userDetails["PHPSESSID"].isNullOrEmpty())
    }

    @Test
    fun statisticsShowEveryFieldOfTheCampaign() {
        advertiser()
        // 50 of 200 done at 0.5 each gives 25.00 spent and 25 percent progress. The test expects
        // sex 1 to read "Женщины" and town ids 1 and 2 to read as the two city names, in that
        // order.
        val campaign = campaign("Летняя акция").apply {
            price = 0.5; quantity = 200; done = 50; dailyLimit = 20; fromTime = 8; untilTime = 22
            minAge = 18; maxAge = 35; sex = 1; towns.addAll(listOf(1, 2))
        }
        val s = stats(campaign)
        assertEquals("Летняя акция", s.text(R.id.taskNameView))
        assertEquals("Вступить в сообщество", s.text(R.id.taskTypeView))
        assertEquals("Ссылка: vk.com/club${campaign.id}", s.text(R.id.taskUrlView))
        assertEquals("0.5", s.text(R.id.taskPriceView))
        assertEquals(campaign.date, s.text(R.id.creationDateView))
        assertEquals("25.00", s.text(R.id.moneySpentView))
        assertEquals("50 из  200", s.text(R.id.performersCountView))
        assertEquals(25, s.findViewById<ProgressBar>(R.id.taskPerfProgressBar).progress)
        assertEquals("Москва, Санкт-Петербург", s.text(R.id.townNamesView))
        assertEquals("Женщины от 18 до 35", s.text(R.id.performersParamsView))
        // Status 1 shows only the stop button. The edit fields start filled with the name,
        // quantity, hours and daily limit.
        assertFalse(s.shown(R.id.startCampButton))
        assertTrue(s.shown(R.id.stopCampButton))
        assertEquals(listOf("Летняя акция", "200", "8", "22", "20"),
            listOf(R.id.taskNameEdittext, R.id.taskQuantity, R.id.taskBeginTime, R.id.taskFinishTime, R.id.taskDailyLimit)
                .map { s.findViewById<EditText>(it).text.toString() })
    }

    @Test
    fun startAndPauseChangeTheStateAndTheButtons() {
        advertiser()
        // A paused campaign shows only the start button. Each click must change the status held by
        // the stub and swap which button is visible.
        val campaign = campaign("Пауза", 2)
        val s = stats(campaign)
        assertTrue(s.shown(R.id.startCampButton))
        assertFalse(s.shown(R.id.stopCampButton))

        s.findViewById<View>(R.id.startCampButton).performClick()
        s.settle()
        assertEquals(1, campaign.status)
        assertFalse(s.shown(R.id.startCampButton))
        assertTrue(s.shown(R.id.stopCampButton))

        s.findViewById<View>(R.id.stopCampButton).performClick()
        s.settle()
        assertEquals(2, campaign.status)
        assertTrue(s.shown(R.id.startCampButton))
        assertFalse(s.shown(R.id.stopCampButton))
    }

    @Test
    fun refusedStartAndAMissingCampaignShowTheServersAnswer() {
        advertiser()
        // With done equal to quantity nothing is left to perform, so the stub refuses the start.
        // The error overlay shows and the status stays 2.
        val done = campaign("Выполненная", 2).apply { done = quantity }
        val s = stats(done)
        s.findViewById<View>(R.id.startCampButton).performClick()
        waitFor("error overlay") { s.shown(R.id.littleProgressBarError) }
        s.settle()
        assertEquals(2, done.status)
        assertTrue(s.shown(R.id.startCampButton))

        // At status 3 the stub answers that the campaign is missing, and its text appears in a
        // dialog. Reopening the statistics then shows the generic processing error, and confirming
        // that dialog finishes the screen.
        done.status = 3
        s.findViewById<View>(R.id.startCampButton).performClick()
        s.settle()
        assertEquals("Кампания не найдена", dialogMessage())
        latestDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        val gone = stats(done)
        assertEquals(gone.getString(R.string.error_occurred_while_processing_data), dialogMessage())
        latestDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(gone.isFinishing)
    }

    @Test
    fun failedRequestsShowTheRequestError() {
        advertiser()
        val campaign = campaign("Кампания", 2)
        val s = stats(campaign)
        // A stopped stub makes every request fail on connecting. The button, the statistics load
        // and the list load must each show the same request-error dialog.
        stub.stop()
        s.findViewById<View>(R.id.startCampButton).performClick()
        s.settle()
        assertEquals(s.getString(R.string.error_server_request), dialogMessage())
        latestDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        stats(campaign)
        assertEquals(s.getString(R.string.error_server_request), dialogMessage())
        latestDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        camps()
        assertEquals(s.getString(R.string.error_server_request), dialogMessage())
    }

    @Test
    fun deleteAfterConfirmationReturnsToTheListWithoutIt() {
        advertiser()
        val keep = campaign("Остаётся")
        // The balance of 140 is the 50 it started with plus 90, which matches the 90 of 100
        // executions not yet done at 1.0 each.
        val delete = campaign("Удаляемая").apply { done = 10 }
        val s = stats(delete)
        s.findViewById<View>(R.id.deleteCampButton).performClick()
        assertEquals(s.getString(R.string.camps_stat_shure_want_to_delete), dialogMessage())
        latestDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        s.settle()
        assertEquals(3, delete.status)
        assertEquals(140.0, owner.balance, 0.001)

        // After a deletion the screen starts Camps. Building Camps from that Intent shows only the
        // campaign that was kept.
        val back = shadowOf(s).nextStartedActivity
        assertEquals(Camps::class.java.name, back.component!!.className)
        assertEquals(listOf(keep.name), camps(back).names())
    }

    @Test
    fun editSavesAtOnceAndAsksBeforeRaisingTheDailyLimit() {
        advertiser()
        // Raising quantity from 100 to 120 at price 1.0 costs 20, so the balance goes from 50 to
        // 30. Lowering the daily limit from 100 to 50 saves with no dialog.
        val campaign = campaign("Старое имя").apply { dailyLimit = 100; done = 30 }
        val s = stats(campaign)
        fun edit(id: Int, value: String) = s.findViewById<EditText>(id).setText(value)
        fun save() = s.findViewById<View>(R.id.updateTaskButton).performClick()
        edit(R.id.taskNameEdittext, "Новое имя")
        edit(R.id.taskQuantity, "120")
        edit(R.id.taskBeginTime, "9")
        edit(R.id.taskFinishTime, "21")
        edit(R.id.taskDailyLimit, "50")
        save()
        assertNull(latestDialog())
        s.settle()
        assertEquals(listOf("Новое имя", "120", "9", "21", "50"),
            with(campaign) { listOf(name, "$quantity", "$fromTime", "$untilTime", "$dailyLimit") })
        assertEquals(30.0, owner.balance, 0.001)

        // Raising the limit from 50 to 200 asks first. The negative button saves nothing, and a
        // second save confirmed with the positive button stores 200.
        edit(R.id.taskDailyLimit, "200")
        save()
        assertEquals(s.getString(R.string.profile_daily_limit_increase), dialogMessage())
        latestDialog()!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        save()
        latestDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        s.settle()
        assertEquals(200, campaign.dailyLimit)

        // A quantity of 20 is below the 30 already done, so the stub refuses it with its own text
        // and the quantity stays 120. The limit of 10 is a drop, so no question is asked.
        edit(R.id.taskQuantity, "20")
        edit(R.id.taskDailyLimit, "10")
        save()
        s.settle()
        assertEquals("Количество выполнений не может быть меньше 30", dialogMessage())
        assertEquals(120, campaign.quantity)

        edit(R.id.taskQuantity, "120")
        // An empty limit goes through the same confirmation and reaches the stub as 0.
        edit(R.id.taskDailyLimit, "")
        save()
        latestDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        s.settle()
        assertEquals(0, campaign.dailyLimit)
    }

    @Test
    fun drawerAndNewCampaignButtonOpenTheirScreens() {
        advertiser()
        campaign("Кампания")
        val activity = camps()
        // Drawer items are passed straight to onNavigationItemSelected, and each must start its
        // own screen. The withdrawal screen also gets the balance of 50, written with two
        // decimals, as userBalance.
        activity.findViewById<View>(R.id.newCampButton).performClick()
        assertEquals(CreationNetworksNew::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        val menu = activity.findViewById<NavigationView>(R.id.navigationView).menu
        mapOf(
            R.id.camps_nav_creation to CreationNetworksNew::class.java, R.id.camps_nav_profile to ProfileList::class.java,
            R.id.camps_nav_list to ListTasks::class.java, R.id.camps_nav_replenishment to RechargeActivity::class.java,
            R.id.camps_nav_withdraw to History::class.java, R.id.camps_nav_refferals to Referals::class.java,
            R.id.camps_nav_support to SupportTicketsList::class.java
        ).forEach { (item, screen) ->
            activity.onNavigationItemSelected(menu.findItem(item))
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(screen.name, started.component!!.className)
            if (item == R.id.camps_nav_withdraw) assertEquals("50.00", started.getStringExtra("userBalance"))
        }
    }
}
