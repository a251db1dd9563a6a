/*
 * Drives the task screens (description, performing, and the way back to the task list) under
 * Robolectric against the stub server. Each test signs in a performer whose attached networks are
 * keyed by wtype and adds a campaign to stub.state. It then walks list → description → performing
 * by feeding each screen's started intent to the next activity, so every screen is built only from
 * what the previous one put into its intent. The checks cover view contents, the intents launched
 * for links and other apps, the dialogs shown for server replies, and what the stub recorded:
 * balance, done counts, complaints and hidden tasks. Package-manager shadows register fake
 * activities so that link and app intents have a target.
 */
package ru.dralelor.vkt4

import android.accounts.AccountManager
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.dralelor.vkt4.data_classes.list_data_classes.ListTaskPerformStatus
import ru.dralelor.vkt4.data_classes.list_data_classes.UserFullState
import stub.State
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView
import java.time.Duration

class TaskTest : AppTest() {
    /**
     * A getter, so each use reads the package-manager shadow of the current test's application.
     */
    private val packages get() = shadowOf(RuntimeEnvironment.getApplication().packageManager)

    /** A browser, so that links have an app to open them. */
    private fun installBrowser() {
        val browser = ComponentName("com.example.browser", "com.example.browser.Main")
        packages.addActivityIfNotPresent(browser)
        // ACTION_VIEW with the DEFAULT category and the https scheme matches the implicit intents
        // a screen starts for web links.
        packages.addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
        })
    }

    /**
     * Each wtype gets its own Network entry. With no arguments the user has none attached, and the
     * app-task test then expects network 5 to be filled in.
     */
    private fun performer(vararg wtypes: Int): State.User =
        signIn("0").also { user -> wtypes.forEach { user.networks[it] = State.Network("Аккаунт $it", "example.com/$it") } }

    private fun describe(task: State.Campaign): TaskDescription =
        Robolectric.buildActivity(TaskDescription::class.java, openList().tap(task)).setup().get()

    private fun perform(task: State.Campaign): TaskPerforming {
        val description = describe(task)
        description.findViewById<View>(R.id.performeTaskButton).performClick()
        // The performing screen is built from the intent the description's perform button started.
        return Robolectric.buildActivity(TaskPerforming::class.java, shadowOf(description).nextStartedActivity).setup().get()
    }

    private fun Activity.tip(): MaterialShowcaseView? {
        // Advancing the main looper by one second runs posted and delayed work so a pending tip
        // can attach. The tip is looked for only among the decor view's direct children.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val decor = window.decorView as ViewGroup
        return (0 until decor.childCount).map { decor.getChildAt(it) }.filterIsInstance<MaterialShowcaseView>().firstOrNull()
    }

    @Test
    fun descriptionShowsTheTaskAndOpensItsLink() {
        performer(1)
        installBrowser()
        val task = stub.state.task(1, 1, "vk.com/club1", 0.5)
        val description = describe(task)
        assertEquals("Вступить в группу", description.findViewById<TextView>(R.id.typeNameView).text.toString())
        assertEquals("Цель vk.com/club1", description.findViewById<TextView>(R.id.typeNameLinkView).text.toString())
        // A price of 0.5 is expected to be shown with two decimals as "0.50".
        assertEquals("0.50", description.findViewById<TextView>(R.id.taskPriceView).text.toString())
        assertEquals(R.drawable.socnetwork_1_icon,
            shadowOf(description.findViewById<ImageView>(R.id.taskWtypeIcon).drawable).createdFromResId)
        description.findViewById<View>(R.id.taskUrlView).performClick()
        val link = shadowOf(description).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals("https://vk.com/club1", link.dataString)
    }

    @Test
    fun tipsShowOnceEachOverItsTarget() {
        performer(1)
        val task = stub.state.task(1, 1, "vk.com/club1", 0.5)
        // commit() writes synchronously, so the flag is already set when the description reads it
        // during setup.
        RuntimeEnvironment.getApplication().getSharedPreferences("tipsSharedPref", Context.MODE_PRIVATE)
            .edit().putBoolean("showTips", true).commit()
        val description = describe(task)
        listOf(
            R.string.task_description_first_tip,
            R.string.task_description_second_tip,
            R.string.task_description_third_tip
        ).forEach { text ->
            val tip = description.tip()!!
            assertEquals(description.getString(text), tip.shownTexts().first())
            // An ACTION_UP at (10, 10) is sent to move past the current tip so the next one can
            // appear.
            tip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10f, 10f, 0))
        }
        assertNull(description.tip())
        // A new description built from the same intent shows no tip, so each tip appears only
        // once.
        assertNull(Robolectric.buildActivity(TaskDescription::class.java, description.intent).setup().get().tip())
    }

    @Test
    fun complaintSendsTheChosenReasonAndReturnsToTheList() {
        val user = performer(1)
        val task = stub.state.task(1, 1, "vk.com/club1", 0.5)
        val description = describe(task)
        description.findViewById<View>(R.id.complainTaskButton).performClick()
        val reasons = latestDialog()!!.listView
        // Picking the reason at index 2 is expected to store complaint 3 for the task, and to mark
        // it both invalid and hidden.
        reasons.performItemClick(reasons.adapter.getView(2, null, reasons), 2, 2)
        tapOk()
        waitFor("the confirmation") { dialogMessage() == description.getString(R.string.task_description_complain_sent) }
        assertEquals(3, user.complaints[task.id])
        assertTrue(task.id in user.invalidTasks && task.id in user.hiddenTasks)

        // The second OK returns to ListTasks with CLEAR_TOP and a UserFullState in which the first
        // task is already marked INVALID.
        tapOk()
        val back = shadowOf(description).nextStartedActivity
        assertEquals(ListTasks::class.java.name, back.component!!.className)
        assertTrue(back.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        val state = back.getParcelableExtra<UserFullState>("userFullState")!!
        assertEquals(ListTaskPerformStatus.INVALID, state.tasksData.tasks[0].performStatus)
    }

    @Test
    fun hiddenTaskLeavesTheList() {
        val user = performer(1)
        val task = stub.state.task(1, 1, "vk.com/club1", 0.5)
        val description = describe(task)
        description.findViewById<View>(R.id.hideTaskButton).performClick()
        waitFor("the confirmation") { dialogMessage() == description.getString(R.string.task_description_hide_sent) }
        assertTrue(task.id in user.hiddenTasks)
        tapOk()
        val list = openList(shadowOf(description).nextStartedActivity)
        val row = list.findViewById<ListView>(R.id.tasksList).let { it.adapter.getView(0, null, it) }
        // The hidden task stays in the list passed back, with its complaint mark shown, until the
        // list is reloaded.
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.vkt_list_task_complain_image).visibility)

        list.findViewById<View>(R.id.refreshTasksButton).performClick()
        // After a reload the stub no longer returns the hidden task, so the empty-list layout
        // appears.
        waitFor("the reloaded list") { list.findViewById<View>(R.id.noTasksLayout).visibility == View.VISIBLE }
    }

    @Test
    fun performingShowsTheTaskPageOrOpensTheNetworkApp() {
        performer(1, 5, 17)
        installBrowser()
        val page = perform(stub.state.task(1, 1, "vk.com/club1", 0.5))
        // A wtype 1 task loads its https link in the WebView.
        assertEquals("https://vk.com/club1", shadowOf(page.findViewById<WebView>(R.id.mWebview)).lastLoadedUrl)

        val video = perform(stub.state.task(5, 24, "youtube.com/watch?v=1", 0.4, "Поставить лайк"))
        // For wtypes 5 and 17 the WebView is hidden, and an open-app link starts the https URL
        // instead.
        assertEquals(View.GONE, video.findViewById<View>(R.id.mWebview).visibility)
        assertEquals(View.VISIBLE, video.findViewById<View>(R.id.youtubeOpenAppLayout).visibility)
        video.findViewById<View>(R.id.youtubeOpenAppLink).performClick()
        assertEquals("https://youtube.com/watch?v=1", shadowOf(video).nextStartedActivity.dataString)

        val likee = perform(stub.state.task(17, 1701, "likee.video/@star", 0.3, "Подписаться"))
        assertEquals(View.VISIBLE, likee.findViewById<View>(R.id.likeeOpenAppLayout).visibility)
        likee.findViewById<View>(R.id.likeeOpenAppLink).performClick()
        assertEquals("https://likee.video/@star", shadowOf(likee).nextStartedActivity.dataString)
    }

    @Test
    fun likeeTaskWithoutUrlOrStartStateOpens() {
        performer(17)
        val description = describe(stub.state.task(17, 1701, "", 0.3, "Подписаться"))
        description.findViewById<View>(R.id.performeTaskButton).performClick()
        val intent = shadowOf(description).nextStartedActivity
        val state = intent.getParcelableExtra<UserFullState>("userFullState")!!
        // The first task's startState is replaced with an empty string, and the screen must still
        // open and show its open-app layout.
        state.tasksData.tasks[0] = state.tasksData.tasks[0].copy(startState = "")
        val likee = Robolectric.buildActivity(TaskPerforming::class.java, intent.putExtra("userFullState", state)).setup().get()
        assertEquals(View.VISIBLE, likee.findViewById<View>(R.id.likeeOpenAppLayout).visibility)
    }

    @Test
    fun handlerPageErrorFromTheJavaScriptBridgeShows() {
        performer(1)
        val performing = perform(stub.state.task(1, 1, "vk.com/club1", 0.5))
        val page = performing.findViewById<WebView>(R.id.mWebview)
        // Finishing the handler page sets the screen up to take the page's HTML through the
        // bridge.
        shadowOf(page).webViewClient.onPageFinished(page, "https://service.example/app_handlers/handle_yt")
        // processHTML runs on its own thread, as JavaScript-interface calls do off the main
        // thread. join() ensures the call has returned before the test waits for the dialog.
        val bridge = Thread { performing.PageLoadListener().processHTML("""<html>{"show_error_desc":"1","desc":"Лайк не найден"}</html>""") }
        bridge.start()
        bridge.join()
        waitFor("the error") { dialogMessage() == "Лайк не найден" }
    }

    @Test
    fun appTaskAttachesTheGoogleAccountAndOpensTheApp() {
        val user = performer()
        val task = stub.state.task(9, 39, "play.google.com/store/apps/details?id=com.example.game", 1.0, "Установить приложение")
        val app = ComponentName("com.example.game", "com.example.game.Main")
        // The installed package, together with a launcher activity, lets the screen find and start
        // the app.
        packages.installPackage(PackageInfo().apply {
            packageName = app.packageName
            applicationInfo = ApplicationInfo().apply { packageName = app.packageName }
        })
        packages.addActivityIfNotPresent(app)
        packages.addIntentFilterForActivity(app, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val performing = perform(task)
        // The check button stays hidden until the app has been opened.
        assertEquals(View.GONE, performing.findViewById<View>(R.id.checkTaskButton).visibility)
        performing.findViewById<View>(R.id.checkTaskAppOpenButton).performClick()
        val choose = shadowOf(performing).nextStartedActivity
        // Returns an account chooser result whose KEY_ACCOUNT_NAME the screen is expected to store
        // as network 5.
        shadowOf(performing).receiveResult(choose, Activity.RESULT_OK,
            Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "performer@gmail.com"))
        waitFor("the account") { user.networks[5]?.name == "performer@gmail.com" }
        // After the account is saved, the next intent started targets the game's package.
        assertEquals(app.packageName, shadowOf(performing).nextStartedActivity.`package`)
        assertEquals(View.VISIBLE, performing.findViewById<View>(R.id.checkTaskButton).visibility)
    }

    @Test
    fun paidCheckCreditsThePriceOnceAndMarksTheTaskDone() {
        val user = performer(1)
        user.balance = 2.0
        val task = stub.state.task(1, 1, "vk.com/club1", 0.5)
        val performing = perform(task)
        performing.findViewById<View>(R.id.checkTaskButton).performClick()
        // The paid dialog must mention the task price "0.50".
        waitFor("the paid check") { latestDialog()?.isShowing == true && dialogMessage()!!.contains("0.50") }
        // The starting balance of 2.0 plus the 0.5 price gives 2.5, and the list toolbar then
        // shows "2.50".
        assertEquals(2.5, user.balance, 0.001)
        assertEquals(1, task.done)

        tapOk()
        val list = openList(shadowOf(performing).nextStartedActivity)
        assertEquals("2.50", list.findViewById<TextView>(R.id.toolbarBalance).text.toString())
        assertEquals("1", list.findViewById<TextView>(R.id.tasksCompletedCounter).text.toString())
        assertEquals(ListTaskPerformStatus.DONE, list.tasks[0].performStatus)
    }

    @Test
    fun repeatedOrUnknownCheckIsRefusedWithTheServerMessage() {
        val user = performer(1)
        val task = stub.state.task(1, 1, "vk.com/club1", 0.5)
        val performing = perform(task)
        // The task is marked done only after the performing screen has opened, so the refusal
        // comes from the check request itself.
        user.doneTasks.add(task.id)
        performing.findViewById<View>(R.id.checkTaskButton).performClick()
        waitFor("the refusal") { dialogMessage() == "Это задание уже выполнено и оплачено" }

        user.doneTasks.clear()
        // With status 2 the stub treats the task as inactive and sends a different refusal.
        task.status = 2
        performing.findViewById<View>(R.id.checkTaskButton).performClick()
        waitFor("the refusal") { dialogMessage() == "Задание не найдено или уже неактивно" }
        // Neither refusal credits the balance or counts the task as done.
        assertEquals(0.0, user.balance, 0.001)
        assertEquals(0, task.done)
    }

    @Test
    fun unattachedNetworkAsksToAttachItInTheProfile() {
        performer(1)
        // This task needs network 5, but the performer has only network 1 attached.
        val description = describe(stub.state.task(5, 24, "youtube.com/watch?v=1", 0.4, "Поставить лайк"))
        description.findViewById<View>(R.id.performeTaskButton).performClick()
        assertEquals(description.getString(R.string.list_one_account_not_attached) +
            description.getString(R.string.list_you_can_do_it_in_profile), dialogMessage())
        // The dialog's link opens Profile with wtype "5" and finishes the description.
        tapDialogLink()
        val profile = shadowOf(description).nextStartedActivity
        assertEquals(Profile::class.java.name, profile.component!!.className)
        assertEquals("5", profile.getStringExtra("wtype"))
        assertTrue(description.isFinishing)
    }
}
