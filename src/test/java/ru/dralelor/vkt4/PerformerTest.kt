/*
 * Tests the performer's task list screen, and the settings screen it opens, against campaigns and
 * users placed in the stub's state. The top-level helpers are shared. task adds an active campaign
 * owned by one advertiser user, and openList waits until the toolbar balance is filled. tasks
 * reads the list adapter's items, and tap clicks a row and returns the intent it started.
 * tapDialogLink, tapOk and signedOut act on the latest dialog and on the session. Each test signs
 * in, shapes the stub, opens the list, and checks counters, dialogs, started screens and what the
 * stub holds once the screen has acted.
 */
package ru.dralelor.vkt4

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.CheckBox
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.dralelor.vkt4.data_classes.list_data_classes.ListTask
import stub.State

/** An advertiser's active campaign, which performers see as a task. */
fun State.task(wtype: Int, type: Int, url: String, price: Double, typeName: String = "Вступить в группу"): State.Campaign {
    // The advertiser is reused when present, so every task in a test shares one owner.
    val owner = userByEmail("advertiser@example.com") ?: addUser("advertiser@example.com", "secret", "1")
    // Fields are set after addCampaign. The name is the url after a fixed prefix.
    return addCampaign(owner).also {
        it.wtype = wtype
        it.type = type
        it.url = url
        it.price = price
        it.typeName = typeName
        it.name = "Цель $url"
    }
}

/** ListTasks as the performer opens it, once its list has loaded. */
fun AppTest.openList(intent: Intent? = null): ListTasks {
    // A null intent builds the screen with a default intent.
    val list = Robolectric.buildActivity(ListTasks::class.java, intent).setup().get()
    // A filled toolbar balance is taken as the list having loaded.
    waitFor("the task list") { list.findViewById<TextView>(R.id.toolbarBalance).text.isNotEmpty() }
    return list
}

/**
 * Empty while the list has no adapter. Each item is cast to ListTask, so the cast throws if the
 * adapter holds anything else.
 */
val ListTasks.tasks: List<ListTask>
    get() = findViewById<ListView>(R.id.tasksList).adapter?.let { a -> (0 until a.count).map { a.getItem(it) as ListTask } }.orEmpty()

/** Taps the task's row; returns the screen it starts. */
fun ListTasks.tap(campaign: State.Campaign): Intent {
    val listView = findViewById<ListView>(R.id.tasksList)
    // The campaign must be in the list; its adapter position is the one tapped.
    val position = tasks.indexOfFirst { it.id == campaign.id }
    // getView builds a row view for that position. performItemClick hands that view to the item
    // listener with the same position as its id.
    listView.performItemClick(listView.adapter.getView(position, null, listView), position, position.toLong())
    return shadowOf(this).nextStartedActivity
}

/** Taps the first link of the latest dialog's message. */
fun AppTest.tapDialogLink() {
    // android.R.id.message is the platform dialog's message view. Its text must be Spanned and
    // hold at least one ClickableSpan, or the cast or the index throws.
    val message = latestDialog()!!.findViewById<TextView>(android.R.id.message)
    (message.text as Spanned).getSpans(0, message.text.length, ClickableSpan::class.java)[0].onClick(message)
}

/** Taps the latest dialog's positive button; its listener runs from the main looper. */
fun AppTest.tapOk() {
    latestDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * A new session manager on the application context, so the check does not go through any screen.
 */
fun AppTest.signedOut() = !VktSessionManager(RuntimeEnvironment.getApplication()).isSessionSet

class PerformerTest : AppTest() {

    @Test
    fun listShowsBalanceCountersAndTasksAndOpensOne() {
        val user = signIn("0")
        user.balance = 12.5
        user.networks[1] = State.Network("Иван", "vk.com/id1")
        // Already done by this user, so it is left out of the list but counted as completed.
        val done = stub.state.task(1, 1, "vk.com/club0", 0.3)
        user.doneTasks.add(done.id)
        val task = stub.state.task(1, 1, "vk.com/club1", 0.5)
        // Status 2 keeps this campaign out of the list.
        stub.state.task(1, 1, "vk.com/paused", 0.5).status = 2
        val list = openList()
        assertEquals("12.50", list.text(R.id.toolbarBalance))
        assertEquals(listOf("1", "1", "0"), listOf(R.id.tasksAvailableCounter, R.id.tasksCompletedCounter,
            R.id.tasksContrCounter).map { list.text(it) })
        // Only the open task remains once the done campaign and the status-2 campaign are left
        // out.
        assertEquals(listOf(task.id), list.tasks.map { it.id })
        // The price is shown with two decimals: 0.5 gives 0.50.
        assertEquals("0.50", list.tasks[0].price)
        // No dialog appears here, unlike the case with no attached network.
        assertFalse(latestDialog()?.isShowing == true)

        val open = list.tap(task)
        assertEquals(TaskDescription::class.java.name, open.component!!.className)
        // The task id travels as an int extra.
        assertEquals(task.id, open.getIntExtra("taskId", 0))
    }

    @Test
    fun refreshByButtonOrSwipeAsksFirstWhileTasksAreLeft() {
        signIn("0").networks[1] = State.Network("Иван", "vk.com/id1")
        stub.state.task(1, 1, "vk.com/club1", 0.5)
        val list = openList()
        // Added after the list loaded, so only a reload shows it.
        val added = stub.state.task(1, 1, "vk.com/club2", 0.7)
        list.findViewById<View>(R.id.refreshTasksButton).performClick()
        // Tasks are still listed, so the refresh asks before reloading.
        assertEquals(list.getString(R.string.list_you_have_tasks), dialogMessage())
        tapOk()
        waitFor("the reloaded list") { list.tasks.size == 2 }
        // The new task comes second, after the one loaded first.
        assertEquals(added.id, list.tasks[1].id)

        // The swipe listener is private, so it is read by reflection and then called as a swipe
        // would call it.
        val swipe = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (swipe.get(list.findViewById(R.id.mSwipeRefreshLayout)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertTrue(latestDialog()!!.isShowing)
        assertEquals(list.getString(R.string.list_you_have_tasks), dialogMessage())
    }

    @Test
    fun firstAccountProblemShowsAndNoAttachedAccountAsksToAttach() {
        val user = signIn("0")
        // Two problems are set. Only the first is shown, with its HTML tags dropped.
        user.problems["https://dralelor.ru/profile"] = "Аккаунт <b>на проверке</b>"
        user.problems["https://dralelor.ru/rules"] = "Второе"
        val list = openList()
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.listErrorBlock).visibility)
        assertEquals("Аккаунт на проверке", list.text(R.id.listErrorText))
        // With no network attached, the list also asks the user to attach an account.
        assertEquals(list.getString(R.string.list_all_accounts_not_attached), dialogMessage())

        // The link in the dialog opens the profile list and closes the dialog.
        tapDialogLink()
        assertEquals(ProfileList::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
        assertFalse(latestDialog()!!.isShowing)
    }

    @Test
    fun noTasksShowsAndSharesTheReferralLink() {
        val user = signIn("0")
        val list = openList()
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.noTasksLayout).visibility)
        // The referral link ends with the signed-in user's id.
        assertEquals("https://dralelor.ru/?ref=${user.id}", list.text(R.id.listRefLink))

        val share = Intent(Intent.ACTION_SEND).setType("text/plain")
        // Registers one app that handles text sharing, so the chooser has a target that carries a
        // package.
        shadowOf(list.packageManager).addResolveInfoForIntent(share, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "org.telegram.messenger"; name = "ShareActivity" }
        })
        list.findViewById<View>(R.id.shareRefLinkButton).performClick()
        val chooser = shadowOf(list).nextStartedActivity
        // The share goes through a chooser. It wraps an intent aimed at that package, with a fixed
        // phrase followed by the referral link.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val target = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("org.telegram.messenger", target.`package`)
        assertEquals("Присоединяйся к DraleLor: https://dralelor.ru/?ref=${user.id}", target.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun unsuccessfulListReplySignsOutWithoutACrash() {
        signIn("0")
        // With the stub's tokens gone, the list request is refused.
        stub.state.tokens.clear()
        val crashes = mutableListOf<Throwable>()
        // The default handler is swapped so that crashes from any thread are collected; the old
        // handler is put back in finally.
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            Robolectric.buildActivity(ListTasks::class.java).setup()
            val started = mutableListOf<String>()
            // Starts are consumed as they are read, so they are gathered across polls until two
            // have arrived.
            waitFor("sign-out by the 401 and by the list") {
                generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
                    .forEach { started.add(it.component!!.className) }
                started.size == 2
            }
            // Both starts are the login screen.
            assertEquals(listOf(LoginActivity::class.java.name, LoginActivity::class.java.name), started)
            assertTrue(signedOut())
            assertEquals(listOf<Throwable>(), crashes)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }

    @Test
    fun incompleteListReplyShowsTheDataError() {
        // The attached network's photo is set to null, and the list reply carrying it ends in the
        // data-processing error.
        signIn("0").networks[1] = State.Network("Иван", "vk.com/id1").apply { photo = null }
        val list = Robolectric.buildActivity(ListTasks::class.java).setup().get()
        waitFor("the data error") { dialogMessage() == list.getString(R.string.error_occurred_while_processing_data) }
    }

    @Test
    fun listStartedOfflineSurvivesRecreationAndLoadsOnRefresh() {
        signIn("0").networks[1] = State.Network("Иван", "vk.com/id1")
        val task = stub.state.task(1, 1, "vk.com/club1", 0.5)
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // Saved so the connection can be brought back below.
        val network = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        // recreate takes the offline screen through teardown and creation again before the checks.
        val list = Robolectric.buildActivity(ListTasks::class.java).setup().recreate().get()
        assertEquals(list.getString(R.string.error_not_connection), dialogMessage())
        // The settings button is not clickable until a list has loaded.
        assertFalse(list.findViewById<View>(R.id.listSettingsButton).isClickable)

        shadowOf(connectivity).setActiveNetworkInfo(network)
        // A refresh with the network back loads the task.
        list.onRefresh()
        waitFor("the list") { list.tasks.map { it.id } == listOf(task.id) }
        assertTrue(list.findViewById<View>(R.id.listSettingsButton).isClickable)
    }

    @Test
    fun installedAppControlInvalidatesDoneTasksWhoseAppIsGone() {
        val user = signIn("0")
        // Both tasks are of the same kind and differ only in the package id inside their url.
        val kept = stub.state.task(9, 39, "play.google.com/store/apps/details?id=com.example.kept", 1.0)
        val gone = stub.state.task(9, 39, "play.google.com/store/apps/details?id=com.example.gone", 1.0)
        user.doneTasks.addAll(listOf(kept.id, gone.id))
        // Only the kept package is installed on the shadow package manager.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.kept"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.kept" }
        })
        openList()
        waitFor("the control") { gone.id in user.invalidTasks }
        // The gone task moves from done to the stub's invalid set, while the kept one stays done.
        assertEquals(setOf(kept.id), user.doneTasks)
    }

    @Test
    fun doneAndContrTabsAreNotAvailableYet() {
        signIn("0").networks[1] = State.Network("Иван", "vk.com/id1")
        val list = openList()
        list.findViewById<View>(R.id.tasksCompletedLayout).performClick()
        assertEquals(list.getString(R.string.list_this_tab_not_available), dialogMessage())
        // The paging counter stays at the first range.
        assertEquals("0 - 10", list.text(R.id.pagingCounter))
        latestDialog()!!.dismiss()
        list.findViewById<View>(R.id.tasksContrLayout).performClick()
        // The other tab shows the same dialog after the first dialog is dismissed.
        assertTrue(latestDialog()!!.isShowing)
        assertEquals(list.getString(R.string.list_this_tab_not_available), dialogMessage())
    }

    @Test
    fun settingsSaveTheFeedOnTheServerAndComeBackToTheList() {
        val user = signIn("0")
        user.networks[1] = State.Network("Иван", "vk.com/id1")
        val vk = stub.state.task(1, 1, "vk.com/club1", 0.5)
        stub.state.task(5, 24, "youtube.com/watch?v=1", 0.4)
        val list = openList()
        assertEquals(2, list.tasks.size)
        list.findViewById<View>(R.id.listSettingsButton).performClick()
        val open = shadowOf(list).nextStartedActivity
        val settings = Robolectric.buildActivity(ListSettings::class.java, open).setup().get()
        val youtube = settings.findViewById<CheckBox>(R.id.showYtTasksCheckbox)
        // The box starts checked.
        assertTrue(youtube.isChecked)
        youtube.performClick()
        settings.findViewById<View>(R.id.showInTasksCheckbox).performClick()
        settings.findViewById<View>(R.id.showNotificationsCheckbox).performClick()
        // Waits for the stub's settings entries 15, 14 and 1 to become 0, 0 and 1 after the three
        // clicks.
        waitFor("the saved settings") { user.settings[15] == 0 && user.settings[14] == 0 && user.settings[1] == 1 }
        // The notifications toggle is also kept in local preferences.
        assertTrue(settings.getSharedPreferences("tasksNotificationsPrefs", Context.MODE_PRIVATE)
            .getBoolean("isTaskNotificationsPermitted", false))

        settings.onBackPressed()
        // Back sets the result, which is then handed to the list the way its onActivityResult
        // would receive it.
        shadowOf(list).receiveResult(open, shadowOf(settings).resultCode, shadowOf(settings).resultIntent)
        list.findViewById<View>(R.id.listSettingsButton).performClick()
        val again = Robolectric.buildActivity(ListSettings::class.java, shadowOf(list).nextStartedActivity).setup().get()
        // A second settings screen opened from the list starts with the box unchecked, so the list
        // kept the change.
        assertFalse(again.findViewById<CheckBox>(R.id.showYtTasksCheckbox).isChecked)

        list.findViewById<View>(R.id.refreshTasksButton).performClick()
        tapOk()
        // After the reload, only the first campaign remains.
        waitFor("the reloaded list") { list.tasks.size == 1 }
        assertEquals(vk.id, list.tasks[0].id)
    }

    @Test
    fun darkThemeRestartsTheSettingsAndThenTheList() {
        signIn("0")
        val controller = Robolectric.buildActivity(ListTasks::class.java).setup()
        val list = controller.get()
        waitFor("the task list") { list.findViewById<TextView>(R.id.toolbarBalance).text.isNotEmpty() }
        list.findViewById<View>(R.id.listSettingsButton).performClick()
        val settings = Robolectric.buildActivity(ListSettings::class.java, shadowOf(list).nextStartedActivity).setup().get()
        // The switch turns night mode on, and the settings screen finishes and starts itself again
        // with its permissions extra.
        settings.findViewById<Switch>(R.id.darkThemeSwitch).performClick()
        assertTrue(MyApplication.instance.isNightModeEnabled)
        assertTrue(settings.isFinishing)
        val restarted = shadowOf(settings).nextStartedActivity
        assertEquals(ListSettings::class.java.name, restarted.component!!.className)
        assertTrue(restarted.hasExtra("permissionsData"))

        // Pausing and resuming the list makes it finish and start itself again.
        controller.pause().resume()
        assertTrue(list.isFinishing)
        assertEquals(ListTasks::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
        // The choice is stored in the global settings preferences.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("AppGlobalSettingsPrefs", Context.MODE_PRIVATE)
            .getBoolean("nightMode", false))
    }

    @Test
    fun failedSettingsUpdateSignsOut() {
        signIn("0")
        val list = openList()
        list.findViewById<View>(R.id.listSettingsButton).performClick()
        val settings = Robolectric.buildActivity(ListSettings::class.java, shadowOf(list).nextStartedActivity).setup().get()
        // Points requests at port 1 on localhost, where the test expects nothing to answer, so the
        // settings update fails.
        System.setProperty("ownServer", "http://127.0.0.1:1")
        settings.findViewById<View>(R.id.showVkTasksCheckbox).performClick()
        waitFor("sign-out") { signedOut() }
        // The sign-out starts the login screen from the settings screen.
        assertEquals(LoginActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
    }

    @Test
    fun drawerOpensEachScreenAndBackAsksBeforeLeaving() {
        signIn("0").balance = 3.0
        val list = openList()
        val menu = list.findViewById<NavigationView>(R.id.navigationView).menu
        // Each drawer item must start its screen; History also receives the balance as text.
        mapOf(
            R.id.list_nav_profile to ProfileList::class.java, R.id.list_nav_creation to CreationNetworksNew::class.java,
            R.id.list_nav_my_camps to Camps::class.java, R.id.list_nav_support to SupportTicketsList::class.java,
            R.id.list_nav_refferals to Referals::class.java, R.id.list_nav_replenishment to RechargeActivity::class.java,
            R.id.list_nav_withdraw to History::class.java
        ).forEach { (item, screen) ->
            menu.performIdentifierAction(item, 0)
            val started = shadowOf(list).nextStartedActivity
            assertEquals(screen.name, started.component!!.className)
            // 3.0 is the Double balance written as a string.
            if (screen == History::class.java) assertEquals("3.0", started.getStringExtra("userBalance"))
        }

        // Back asks before leaving, and the list stays open until OK is tapped.
        list.onBackPressed()
        assertEquals(list.getString(R.string.camps_want_to_exit), dialogMessage())
        assertFalse(list.isFinishing)
        tapOk()
        assertTrue(list.isFinishing)

        // With this flag set, back leaves without asking, and the logout item then signs out.
        MyApplication.instance.userListCampsAgent = "1"
        val advertiser = openList()
        advertiser.onBackPressed()
        assertTrue(advertiser.isFinishing)
        advertiser.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.list_nav_logout, 0)
        assertTrue(signedOut())
    }
}
