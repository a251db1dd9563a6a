/*
 * Checks that the overflow menus and the drawer open the info screens. Each screen is built and
 * resumed, and its toolbar menu is found by walking the window's views. An item is then performed,
 * and the next started activity is compared with the expected class. startedScreens empties the
 * application's queue of started activities, so pick and the overflow test call it before each
 * tap; the read after the tap then sees only what that tap started. The overflow test tries every
 * item of every listed screen against the opens map.
 */
package ru.dralelor.vkt4

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.dralelor.vkt4.data_classes.CreationType
import ru.dralelor.vkt4.data_classes.list_data_classes.PermissionsData

class InfoTest : AppTest() {
    /**
     * Read on each use, so it is always the application of the test now running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** What each overflow item names, by the screen it opens: sign-out leads to the login screen. */
    private val opens = mapOf(
        R.id.action_about_programm to LicenseAgreement::class.java, R.id.action_about_programm_info to AboutApp::class.java,
        R.id.action_contacts to Contacts::class.java, R.id.action_use_rules to UseRules::class.java,
        R.id.action_logout to LoginActivity::class.java
    )

    /**
     * Depth-first search. A Toolbar is returned as it is; otherwise each child of a ViewGroup is
     * searched in order and the first Toolbar found wins. Any other view yields null.
     */
    private fun View.toolbar(): Toolbar? =
        this as? Toolbar ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).toolbar() } }

    /** The options menu as the screen's action bar shows it. */
    private fun Activity.optionsMenu(): Menu {
        // Runs work already posted to the main thread, so a menu the screen fills after setup is
        // in place before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        return window.decorView.toolbar()?.menu ?: throw AssertionError("${javaClass.simpleName} has no action bar")
    }

    /**
     * generateSequence stops at the first null, so this pops every queued start. For example, it
     * gives [LoginActivity, AboutApp], and a second call right after it returns an empty list.
     */
    private fun startedScreens(): List<String> =
        generateSequence { shadowOf(app).nextStartedActivity }.map { it.component!!.className }.toList()

    /** Picks the item in the screen's menu; returns the screen that opens. */
    private fun <T : Activity> Activity.pick(item: Int, screen: Class<T>): T {
        // The queue is emptied first so the read below is the start caused by this tap, not one
        // left over from setup or from an earlier pick.
        startedScreens()
        optionsMenu().performIdentifierAction(item, 0)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(screen.name, intent.component!!.className)
        // Built from the started intent, so any extras the tap put in reach the new screen.
        return Robolectric.buildActivity(screen, intent).setup().get()
    }

    private fun Activity.shows(text: String) =
        assertTrue("${javaClass.simpleName} shows \"$text\"", window.decorView.shownTexts().any { text in it })

    @Test
    fun infoScreensOpenFromTheMenusAndDrawerAndShowTheirText() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The login screen needs no sign-in, so the info items are reached from it before signIn
        // is called.
        val about = login.pick(R.id.action_about_programm_info, AboutApp::class.java)
        assertEquals("1.0", about.findViewById<TextView>(R.id.app_version).text.toString())
        assertEquals("1", about.findViewById<TextView>(R.id.app_code_version).text.toString())

        val license = login.pick(R.id.action_about_programm, LicenseAgreement::class.java)
        license.shows("Настоящее соглашение определяет условия использования приложения")
        // Rules are opened from the license screen's own menu, so the overflow menus of both
        // screens are exercised.
        val rules = license.pick(R.id.action_use_rules, UseRules::class.java)
        rules.shows("Выполняйте задания честно")

        signIn("0")
        val list = openList()
        // Performs the drawer item on the navigation menu directly, without opening the drawer.
        list.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.list_nav_replenishment, 0)
        // The recharge screen is built from the intent that the list started.
        val recharge = Robolectric.buildActivity(RechargeActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        recharge.shows("Чтобы пополнить баланс, войдите в свой аккаунт на сайте сервиса")
    }

    @Test
    fun everyOverflowItemOfEveryScreenOpensWhatItNames() {
        fun open(screen: Class<out Activity>) = Intent(app, screen)
        // Screens that read extras get them here: a permissions list, a creation type, a balance
        // string or a news id.
        val screens = listOf(
            open(LoginActivity::class.java), open(Registration::class.java), open(PassRestore::class.java),
            open(Contacts::class.java), open(LicenseAgreement::class.java), open(UseRules::class.java),
            open(ListTasks::class.java), open(ListSettings::class.java).putExtra("permissionsData", PermissionsData(arrayListOf())),
            open(TaskDescription::class.java), open(TaskPerforming::class.java), open(Camps::class.java),
            open(CampStatistic::class.java), open(Creation::class.java), open(CreationNetworks::class.java),
            open(CreationTypes::class.java).putExtra("wtype", "1"), open(CreationNetworksNew::class.java),
            open(CreationTypesNew::class.java).putParcelableArrayListExtra("types_array", arrayListOf<CreationType>()),
            open(CreationNew::class.java).putExtra("type_item", CreationType(1, 1, "Лайк", "1.00", "", listOf(), null)),
            open(CreationVkSearchCities::class.java), open(History::class.java).putExtra("userBalance", "0"),
            open(WithdrawNew::class.java).putExtra("userBalance", "0"), open(Referals::class.java),
            open(SupportTicketsList::class.java), open(SupportSendTicket::class.java), open(SupportTicketMessages::class.java),
            open(ServerNewsActivity::class.java).putExtra("news_id", "1"), open(ProfileList::class.java), open(Profile::class.java)
        )
        // The cities picker's own action buttons, which its creation job covers.
        val actionButtons = setOf(R.id.action_cart, R.id.action_done)
        screens.forEachIndexed { i, intent ->
            if (i > 0) signIn("0", "user$i@example.com")
            // The class is recovered from the intent's component so that one loop can build any
            // screen. The unchecked cast holds because every entry was built from an Activity
            // class.
            val screen = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<out Activity>, intent).setup().get()
            val menu = screen.optionsMenu()
            // Only overflow items count; the two action ids are dropped. A screen left with no
            // items fails the check below.
            val items = (0 until menu.size()).map { menu.getItem(it) }.filterNot { it.itemId in actionButtons }
            assertTrue("${screen.javaClass.simpleName} shows no menu", items.isNotEmpty())
            // false sorts before true and the sort is stable, so the other items keep their menu
            // order and sign-out runs last, while the user is still signed in for the rest.
            items.sortedBy { it.itemId == R.id.action_logout }.forEach { item ->
                startedScreens()
                menu.performIdentifierAction(item.itemId, 0)
                // An item id missing from opens fails the test, so every new menu item needs an
                // entry in that map.
                val named = opens[item.itemId] ?: throw AssertionError("${screen.javaClass.simpleName}: unknown item ${item.title}")
                // The emptied list may hold more than one start; the named screen only has to be
                // among them.
                assertTrue("${screen.javaClass.simpleName}: ${item.title}", named.name in startedScreens())
            }
        }
    }
}
