/*
 * Shows the signed-in user's list of available tasks, with their balance, task counters and any
 * account problems, inside a themed screen with a navigation drawer. On a fresh start onCreate
 * wires up the views, then either takes a UserFullState handed over in the launching intent or
 * calls getListTasks, whose Retrofit response goes through parseGetTasksResponse into
 * userFullState and is then drawn by renderUi. userFullState is the state the whole activity
 * shares: it is saved and restored with the instance state, partly replaced by the settings
 * screen's result, and read by the share, settings and list-click handlers, so it must be loaded
 * before any of them runs. The paging buttons and a startup check use AsyncTask classes that send
 * raw HttpURLConnection requests carrying the session cookie, and the startup check reports back
 * through one further POST per entry.
 */
package ru.dralelor.vkt4

import android.app.AlertDialog
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Point
import android.net.ConnectivityManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.navigation.NavigationView
import com.squareup.picasso.Picasso

import java.io.DataOutputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap

import jp.wasabeef.picasso.transformations.CropCircleTransformation

import kotlin.text.Charsets

import okhttp3.ResponseBody

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import ru.dralelor.vkt4.data_classes.list_data_classes.CountersData
import ru.dralelor.vkt4.data_classes.list_data_classes.CurrentActiveTab
import ru.dralelor.vkt4.data_classes.list_data_classes.ListTask
import ru.dralelor.vkt4.data_classes.list_data_classes.ListTaskPerformStatus
import ru.dralelor.vkt4.data_classes.list_data_classes.PermissionUnit
import ru.dralelor.vkt4.data_classes.list_data_classes.PermissionsData
import ru.dralelor.vkt4.data_classes.list_data_classes.SocNetwork
import ru.dralelor.vkt4.data_classes.list_data_classes.SocNetworkInfo
import ru.dralelor.vkt4.data_classes.list_data_classes.SocNetworksData
import ru.dralelor.vkt4.data_classes.list_data_classes.TasksData
import ru.dralelor.vkt4.data_classes.list_data_classes.UserFullState
import ru.dralelor.vkt4.data_classes.list_data_classes.UserInfoData
import ru.dralelor.vkt4.data_classes.list_data_classes.UserProblem
import ru.dralelor.vkt4.network_utils.ApiClient
import ru.dralelor.vkt4.utils.isNetworkAvailable
import ru.dralelor.vkt4.utils.setGone
import ru.dralelor.vkt4.utils.setVisible
import ru.dralelor.vkt4.utils.styleDialogButtonsBnBp

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig

/**
 * The activity is its own pull-to-refresh listener and its own drawer item listener; onCreate and
 * setupHamburgerMenu register it for both.
 */
class ListTasks : AppCompatActivity(), SwipeRefreshLayout.OnRefreshListener,
    NavigationView.OnNavigationItemSelectedListener {
    /**
     * Created in onCreate before any handler can run; the network code calls logoutUser on a
     * failed or non-successful task list response.
     */
    private lateinit var vktSession: VktSessionManager
    /**
     * Session details taken once in onCreate; only the "PHPSESSID" entry is read, to build the
     * Cookie header of every raw HttpURLConnection request.
     */
    private lateinit var user: HashMap<String, String>
    /**
     * Set by parseGetTasksResponse, by the launching intent's "userFullState" extra, or by
     * onRestoreInstanceState. Saving, refresh, the withdraw item and onResponse check
     * isInitialized first, but the settings button, sharing and renderUi read it directly.
     */
    internal lateinit var userFullState: UserFullState


    /**
     * Rebuilt from userFullState.tasksData on every renderUi call.
     */
    var listAdapter: ListListAdapter? = null
    /**
     * Set to "available" when the available-tasks counter is tapped; the paging buttons compare it
     * with "notChecked" to choose between the get_invalid and get_done actions.
     */
    var countersClickedType: String? = null
    var apiUrl: String? = null
    /**
     * First row of the current page for the paging requests, moved in steps of 10. The
     * pagingCounter label shows offset to offset + 10, so offset 20 reads "20 - 30".
     */
    var offset = 0
    /**
     * Display density read in onCreate; it scales the 40-unit paging icons and the 90-unit list
     * rows into pixels.
     */
    var density: Float = 0f

    /**
     * Kept from onCreateOptionsMenu.
     */
    private var menu: Menu? = null
    /**
     * Chosen in onCreate to match night mode; every AlertDialog here wraps its context in a
     * ContextThemeWrapper with this style.
     */
    var dialogTheme= 0
    /**
     * Error detail shown by the paging error dialog. It is a single field of the activity, and
     * each of the three AsyncTask classes writes into it: "404", "500", "null_string_returned" or
     * a full stack trace.
     */
    var exceptionErrorText = ""

    /**
     * The dialog most recently built by the tab-unavailable handlers or ProfileIntentHandler; each
     * new one replaces the reference.
     */
    var profileIntentAlertDialog: AlertDialog? = null
    /**
     * The bundle onCreate received, kept as it was passed in.
     */
    var globalSavedInstanceState: Bundle? = null


    /**
     * Inflates the toolbar menu and keeps a reference to it; returning true lets the menu be
     * shown.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.camps_menu, menu)
        this.menu = menu
        return true
    }

    /**
     * When another screen has set the application's theme-changed flag, the activity restarts
     * itself with the same intent so onCreate applies the new theme.
     */
    override fun onResume() {
        super.onResume()
        if (MyApplication.instance.isThemeChangedShouldRestartList) {
            // The flag is cleared before restarting; left set, the new instance's onResume would
            // restart it again and again.
            MyApplication.instance.isThemeChangedShouldRestartList = false
            val i = this.intent
            finish()
            startActivity(i)
        }
    }

    /**
     * When userListCampsAgent is "0" the user confirms before leaving; any other value finishes at
     * once. The superclass method is not called, so finish() is the only exit on both paths.
     */
    override fun onBackPressed() {
        if (MyApplication.instance.userListCampsAgent == "0") {
            val listTasks = this
            AlertDialog.Builder(ContextThemeWrapper(this, dialogTheme)).apply {
                this.setTitle(resources.getString(R.string.attention))
                    .setIcon(R.drawable.customdialog_error_icon)
                    .setMessage(resources.getString(R.string.camps_want_to_exit))
                    .setCancelable(true)
                    .setNegativeButton(resources.getString(R.string.error_cancell),
                        DialogInterface.OnClickListener { dialog, _ -> dialog.cancel() })
                    .setPositiveButton(resources.getString(R.string.error_ok), object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            this@ListTasks.finish()
                        }
                    })
            }.create().apply {
                // The buttons are styled only after show(), because an AlertDialog creates its
                // buttons when it is first shown.
                show()
                styleDialogButtonsBnBp(listTasks)
            }

        } else {
            finish()
        }
    }



    /**
     * Each known item opens its screen and reports the event as handled by returning true; unknown
     * items go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.action_about_programm -> {
                startActivity(Intent(this@ListTasks, LicenseAgreement::class.java))
                return true
            }
            R.id.action_about_programm_info -> {
                startActivity(Intent(this@ListTasks, AboutApp::class.java))
                return true
            }
            R.id.action_contacts -> {
                startActivity(Intent(this@ListTasks, Contacts::class.java))
                return true
            }
            R.id.action_logout -> {
                // Every activity in this task is closed before the session is logged out, so
                // nothing can go back to a screen of the old session.
                this.finishAffinity()
                vktSession.logoutUser()
                return true
            }
            R.id.action_use_rules -> {
                startActivity(Intent(this@ListTasks, UseRules::class.java))
                return true
            }

            else -> return super.onOptionsItemSelected(item)

        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result without data is ignored. A SETTINGS_REQUEST_CODE result's extras must carry
        // "permissionsData".
        if (data == null) {
            return
        }
        if (requestCode == SETTINGS_REQUEST_CODE) {
            val permissionsData = data.extras!!.getParcelable<PermissionsData>("permissionsData")
            // Only the permissions part of the state is replaced; nothing is redrawn here, and the
            // new value goes out with the next launch of the settings screen.
            userFullState.permissionsData = permissionsData!!
        }

    }

    /**
     * The state is saved only once it has been loaded. The key "userFillState" is the same one
     * onRestoreInstanceState and onCreate read, so the three must stay equal.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        if (::userFullState.isInitialized) outState.putParcelable("userFillState", userFullState)
        super.onSaveInstanceState(outState)

    }

    /**
     * Runs after onCreate on recreation. onCreate skips its own loading when the bundle holds a
     * state, so this call is what draws the screen; a bundle without one leaves the screen
     * undrawn.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        val userState = savedInstanceState.getParcelable<UserFullState>("userFillState") ?: return
        this.userFullState = userState
        renderUi()

    }

    /**
     * Each drawer item starts its screen or logs out; the drawer is then closed, and true is
     * returned for every item, so the tapped item is shown as selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.list_nav_profile -> {
                val intent = Intent(this@ListTasks, ProfileList::class.java)
                startActivity(intent)
            }
            R.id.list_nav_logout -> {
                this.finishAffinity()
                vktSession.logoutUser()
            }
            R.id.list_nav_creation -> {
                val intent = Intent(this@ListTasks, CreationNetworksNew::class.java)
                startActivity(intent)
            }
            R.id.list_nav_my_camps -> {
                val intent = Intent(this@ListTasks, Camps::class.java)
                if (MyApplication.instance.userListCampsAgent == "1") {
                    // Bring an already running instance to the top instead of starting a new one
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }
                startActivity(intent)
            }

            R.id.list_nav_support -> {
                val intent = Intent(this@ListTasks, SupportTicketsList::class.java)
                startActivity(intent)
            }
            R.id.list_nav_refferals -> {
                val intent = Intent(this@ListTasks, Referals::class.java)
                startActivity(intent)
            }
            R.id.list_nav_replenishment -> {
                val intent = Intent(this@ListTasks, RechargeActivity::class.java)
                startActivity(intent)
            }
            R.id.list_nav_withdraw -> {
                val intent = Intent(this@ListTasks, History::class.java)
                // The balance goes along as a string only when the state is loaded; otherwise
                // History starts without a "userBalance" extra.
                if (::userFullState.isInitialized) intent.putExtra("userBalance", userFullState.balance.toString())
                startActivity(intent)

            }
        }
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.closeDrawer(GravityCompat.START)
        return true

    }


    /**
     * Sets up views and handlers, then decides where the first state comes from: the saved bundle,
     * an intent extra, or the network.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        // The theme has to be set before super.onCreate and setContentView so the inflated layout
        // picks it up; the matching dialog style is stored for later dialogs.
        if (MyApplication.instance.isNightModeEnabled) {
            setTheme(R.style.ListActivityThemeDark)
            dialogTheme = R.style.AlertDialogDarkTheme
        } else {
            setTheme(R.style.ListActivityThemeLight)
            dialogTheme = R.style.AlertDialogLightTheme
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)

        val toolbar = this.findViewById<Toolbar>(R.id.listToolbar)
        setSupportActionBar(toolbar)
        setupHamburgerMenu()

        vktSession = VktSessionManager(applicationContext)
        // The login check runs before userDetails is read, so the session map is taken after
        // checkLogin has run.
        vktSession.checkLogin()
        this.user = vktSession.userDetails
        this.globalSavedInstanceState = savedInstanceState

        // Pulling down the list calls onRefresh, the same method the refresh button uses.
        findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout).setOnRefreshListener(this@ListTasks)
        val size = Point()
        this@ListTasks.windowManager.defaultDisplay.getSize(size)
        // Read before the paging icons below are sized, since they use it.
        density = resources.displayMetrics.density
        // Draws the refresh button above the views that share its parent.
        findViewById<LinearLayout>(R.id.refreshTasksButton).bringToFront()

        findViewById<ImageView>(R.id.shareRefLinkButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                shareRefLinkIntent()
            }
        })

        // Opens the settings screen with the current balance and permissions. It reads
        // userFullState without a check, so the button stays unclickable from onCreate until the
        // first list response arrives. The result comes back through onActivityResult under
        // SETTINGS_REQUEST_CODE.
        findViewById<LinearLayout>(R.id.listSettingsButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val listSettingsIntent = Intent(this@ListTasks, ListSettings::class.java)
                listSettingsIntent.putExtra("balance", userFullState.balance)
                listSettingsIntent.putExtra("permissionsData", userFullState.permissionsData)
                startActivityForResult(listSettingsIntent, SETTINGS_REQUEST_CODE)
            }
        })

        // Tapping the available counter highlights it, dims the other counter, and reloads the
        // task list if a network is present. With no network only the error dialog is shown and no
        // reload starts.
        findViewById<LinearLayout>(R.id.tasksAvailableLayout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                countersClickedType = "available"

                if (MyApplication.instance.isNightModeEnabled) {
                    findViewById<TextView>(R.id.tasksAvailableCounter)
                        .setBackgroundResource(R.drawable.list_tasks_counter_active_dark)
                    findViewById<TextView>(R.id.tasksContrCounter)
                        .setBackgroundResource(R.drawable.list_tasks_counter_inactive_dark)
                } else {
                    findViewById<TextView>(R.id.tasksAvailableCounter)
                        .setBackgroundResource(R.drawable.list_tasks_counter_active)
                    findViewById<TextView>(R.id.tasksContrCounter)
                        .setBackgroundResource(R.drawable.list_tasks_counter_inactive)
                }

                if (!isNetworkAvailable(this@ListTasks)) {
                    NotClosingActivityExceptionHandler(
                        this@ListTasks,
                        "",
                        resources.getString(R.string.error),
                        resources.getString(R.string.error_not_connection),
                        resources.getString(R.string.error_ok)
                    )
                    return
                } else {
                    findViewById<RelativeLayout>(R.id.mainProgressBar).setVisible()
                    // The refresh button stays unclickable until getListTasks' response re-enables
                    // it.
                    findViewById<LinearLayout>(R.id.refreshTasksButton).isClickable = false
                }
                getListTasks()

            }
        })

        // The completed-tasks counter only tells the user this tab is not available, then resets
        // the paging to its first page, so the label reads "0 - 10".
        findViewById<LinearLayout>(R.id.tasksCompletedLayout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val builder = AlertDialog.Builder(ContextThemeWrapper(this@ListTasks, dialogTheme))
                builder.setTitle(resources.getString(R.string.list_attention))
                    .setMessage(resources.getString(R.string.list_this_tab_not_available))
                    .setCancelable(true)
                    .setPositiveButton(resources.getString(R.string.list_ok),
                        DialogInterface.OnClickListener { dialog, _ -> dialog.cancel() })
                profileIntentAlertDialog = builder.create()
                profileIntentAlertDialog?.show()

                // getButton is called after show(), because the dialog has no buttons before it is
                // shown; the colour follows night mode.
                profileIntentAlertDialog?.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(
                    ContextCompat.getColor(
                        this@ListTasks,
                        if (MyApplication.instance.isNightModeEnabled) R.color.vkt_dialog_buttons_colors_dark
                        else R.color.vkt_dialog_buttons_colors_light
                    )
                )

                offset = 0
                findViewById<TextView>(R.id.pagingCounter).text = (offset).toString() + " - " + (offset + 10)

            }
        })

        // The invalid-tasks counter shows the same not-available dialog but leaves the paging
        // offset unchanged.
        findViewById<LinearLayout>(R.id.tasksContrLayout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val builder = AlertDialog.Builder(ContextThemeWrapper(this@ListTasks, dialogTheme))
                builder.setTitle(resources.getString(R.string.list_attention))
                    .setMessage(resources.getString(R.string.list_this_tab_not_available))
                    .setCancelable(true)
                    .setPositiveButton(resources.getString(R.string.list_ok),
                        DialogInterface.OnClickListener { dialog, _ -> dialog.cancel() })
                profileIntentAlertDialog = builder.create()
                profileIntentAlertDialog?.show()

                profileIntentAlertDialog?.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(
                    ContextCompat.getColor(
                        this@ListTasks,
                        if (MyApplication.instance.isNightModeEnabled) R.color.vkt_dialog_buttons_colors_dark
                        else R.color.vkt_dialog_buttons_colors_light
                    )
                )


            }
        })



        // The paging icons are sized by hand because setCompoundDrawables uses a drawable's bounds
        // as they are. 40 units at density 2.75 give 40 * 2.75 + 0.5 = 110.5, truncated to 110 px.
        val drawableLeft = ResourcesCompat.getDrawable(
            resources,
            R.drawable.paging_left,
            null
        )
        drawableLeft?.setBounds(
            0,
            0,
            (40 * density + 0.5f).toInt(),
            (40 * density + 0.5f).toInt()
        )
        findViewById<Button>(R.id.pagingLeftButton)
            .setCompoundDrawables(drawableLeft, null, null, null)
        // Moves back one page of 10, never below 0: from 20 to 10, and from 0 to -10, which is
        // clamped back to 0. The label is updated before the network check, so it changes even
        // when no request is sent.
        findViewById<Button>(R.id.pagingLeftButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                offset -= 10
                if (offset < 0) {
                    offset = 0
                }
                findViewById<TextView>(R.id.pagingCounter).text = (offset).toString() + " - " + (offset + 10)

                if (!isNetworkAvailable(this@ListTasks)) {
                    NotClosingActivityExceptionHandler(
                        this@ListTasks,
                        "",
                        resources.getString(R.string.error),
                        resources.getString(R.string.error_not_connection),
                        resources.getString(R.string.error_ok)
                    )
                    return
                } else {
                    findViewById<RelativeLayout>(R.id.mainProgressBar).setVisible()
                }
                // Both requests ask for 10 rows from offset and also send the current year as
                // js_on and the Wi-Fi state as is_on_wifi.
                if (countersClickedType == "notChecked") {
                    VktGetDoneContr().execute("https://dralelor.ru/api/all.php?action=get_invalid&offset=" + offset + "&limit=10&js_on=" + getCurrentYear()  + "&is_on_wifi=" + isOnWiFi())
                } else {
                    VktGetDoneContr().execute("https://dralelor.ru/api/all.php?action=get_done&offset=" + offset + "&limit=10&js_on=" + getCurrentYear()  + "&is_on_wifi=" + isOnWiFi())
                }

            }
        })

        val drawableRight = ResourcesCompat.getDrawable(
            resources,
            R.drawable.paging_right,
            null
        )
        drawableRight?.setBounds(
            0,
            0,
            (40 * density + 0.5f).toInt(),
            (40 * density + 0.5f).toInt()
        )
        findViewById<Button>(R.id.pagingRightButton)
            .setCompoundDrawables(drawableRight, null, null, null)
        // Moves forward one page with no upper limit, for example from 0 to 10, so the label reads
        // "10 - 20". It then fetches the same way the left button does.
        findViewById<Button>(R.id.pagingRightButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                offset += 10
                findViewById<TextView>(R.id.pagingCounter).text = (offset).toString() + " - " + (offset + 10)
                apiUrl = "https://dralelor.ru/api/all.php?action=history&offset=" + offset + "&limit=" + 10
                if (!isNetworkAvailable(this@ListTasks)) {
                    NotClosingActivityExceptionHandler(
                        this@ListTasks,
                        "",
                        resources.getString(R.string.error),
                        resources.getString(R.string.error_not_connection),
                        resources.getString(R.string.error_ok)
                    )
                    return
                } else {
                    findViewById<RelativeLayout>(R.id.mainProgressBar).setVisible()
                }
                if (countersClickedType == "notChecked") {
                    VktGetDoneContr().execute("https://dralelor.ru/api/all.php?action=get_invalid&offset=" + offset + "&limit=10&js_on=" + getCurrentYear()  + "&is_on_wifi=" + isOnWiFi())
                } else {
                    VktGetDoneContr().execute("https://dralelor.ru/api/all.php?action=get_done&offset=" + offset + "&limit=10&js_on=" + getCurrentYear()  + "&is_on_wifi=" + isOnWiFi())
                }

            }
        })
        // Initial label; offset is still 0 here, so it reads "0 - 10".
        findViewById<TextView>(R.id.pagingCounter).text = (offset).toString() + " - " + (offset + 10)

        // The button goes through onRefresh, so it asks for the same confirmation as a swipe when
        // tasks are still not done.
        findViewById<LinearLayout>(R.id.refreshTasksButton).setOnClickListener(View.OnClickListener { onRefresh() })


        val intent = intent
        // On a fresh start, or a recreation before any state was loaded, the state comes from the
        // intent or from the network. On recreation with a saved state, onRestoreInstanceState
        // renders it instead.
        if (savedInstanceState?.getParcelable<UserFullState>("userFillState") == null) {
            // Returning from task performing: the intent carries the updated state, which is drawn
            // without a network request. If the extra is missing, nothing is drawn and nothing is
            // fetched.
            if (intent.getStringExtra("is_request_from_task_performing") != null) {
                val retrievedUserFullState = intent.getParcelableExtra<UserFullState>("userFullState")
                if (retrievedUserFullState != null) {
                    userFullState = retrievedUserFullState
                    renderUi()
                }

            } else {
                // Fresh start: highlight the available counter, and keep the settings button
                // unclickable because it needs userFullState, which is not loaded yet.
                if (MyApplication.instance.isNightModeEnabled) {
                    findViewById<TextView>(R.id.tasksAvailableCounter)
                        .setBackgroundResource(R.drawable.list_tasks_counter_active_dark)
                    findViewById<TextView>(R.id.tasksContrCounter)
                        .setBackgroundResource(R.drawable.list_tasks_counter_inactive_dark)
                } else {
                    findViewById<TextView>(R.id.tasksAvailableCounter)
                        .setBackgroundResource(R.drawable.list_tasks_counter_active)
                    findViewById<TextView>(R.id.tasksContrCounter)
                        .setBackgroundResource(R.drawable.list_tasks_counter_inactive)
                }
                findViewById<LinearLayout>(R.id.listSettingsButton).isClickable = false
                if (!isNetworkAvailable(this@ListTasks)) {
                    NotClosingActivityExceptionHandler(
                        this@ListTasks,
                        "",
                        resources.getString(R.string.error),
                        resources.getString(R.string.error_not_connection),
                        resources.getString(R.string.error_ok)
                    )
                    // Without a network connection the first load is skipped entirely, and
                    // userFullState stays unset until a refresh loads it.
                    return
                }
                // getListTasks only queues the request, so the installed-app check below starts at
                // once without waiting for the list.
                getListTasks()
                // The installed-app check runs only on a fresh start, not on a refresh or a
                // recreation with saved state.
                VktCheckLongTasks().execute("https://dralelor.ru/app_version.php")
            }
        }

    }

    /**
     * Read at call time; the paging requests send it as js_on.
     */
    private fun getCurrentYear(): Int {
        val calendar: Calendar = Calendar.getInstance()
        return calendar.get(Calendar.YEAR)
    }

    /**
     * Offers the user's referral link to every activity that accepts plain-text ACTION_SEND. Each
     * one gets its own explicit intent, and those whose package name contains one of five listed
     * identifiers come first in the chooser. Reads userFullState.userData.id, so the state must be
     * loaded. If no activity resolves, nothing happens.
     */
    private fun shareRefLinkIntent() {
        val intentsTop = ArrayList<Intent>()
        val intentsBottom = ArrayList<Intent>()
        val chooserTitle = "Choose app to share"
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.type = "text/plain"

        val resInfo = packageManager.queryIntentActivities(shareIntent, 0)

        if (!resInfo.isEmpty()) {
            for (info in resInfo) {

                // The test is a substring match on the lowercased package name, so any package
                // containing one of these identifiers is put first.
                if (info.activityInfo.packageName.lowercase().contains("com.vkontakte.android") ||
                    info.activityInfo.packageName.lowercase().contains("com.whatsapp") ||
                    info.activityInfo.packageName.lowercase().contains("com.viber") ||
                    info.activityInfo.packageName.lowercase().contains("org.telegram") ||
                    info.activityInfo.packageName.lowercase().contains("ru.ok.android")
                ) {
                    val intent = Intent()
                    intent.setComponent(ComponentName(info.activityInfo.packageName, info.activityInfo.name))
                    intent.action = Intent.ACTION_SEND
                    intent.type = "text/plain"
                    // The text is a fixed invitation followed by a referral link ending in the
                    // user's id; the same text goes to both groups.
                    intent.putExtra(
                        Intent.EXTRA_TEXT,
                        "Присоединяйся к DraleLor: https://dralelor.ru/?ref=" + userFullState.userData.id
                    )

                    intent.setPackage(info.activityInfo.packageName)
                    intentsTop.add(intent)

                } else {
                    val intent = Intent()
                    intent.setComponent(ComponentName(info.activityInfo.packageName, info.activityInfo.name))
                    intent.action = Intent.ACTION_SEND
                    intent.type = "text/plain"
                    intent.putExtra(
                        Intent.EXTRA_TEXT,
                        "Присоединяйся к DraleLor: https://dralelor.ru/?ref=" + userFullState.userData.id
                    )
                    intent.setPackage(info.activityInfo.packageName)
                    intentsBottom.add(intent)
                }
            }
            // convert intentList to array
            if (!intentsTop.isEmpty() || !intentsBottom.isEmpty()) {
                val finalIntentsTop: MutableList<Intent> = ArrayList<Intent>(intentsTop)
                finalIntentsTop.addAll(intentsBottom)
                // The first intent of the merged list becomes the chooser's main target, and the
                // rest go in as EXTRA_INITIAL_INTENTS. With 2 preferred and 3 other apps, the
                // first preferred one is the target and the other 4 are listed. The guard above
                // makes sure the list holds at least one intent.
                val chooserIntent = Intent.createChooser(finalIntentsTop.removeAt(0), chooserTitle)
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, finalIntentsTop.toTypedArray<Parcelable>())
                startActivity(chooserIntent)
            }
        }
    }

    /**
     * A reload replaces the task list, and parseGetTasksResponse marks every new task NOT_DONE, so
     * when a loaded task is still NOT_DONE the user must confirm first. Otherwise the network is
     * checked, the counters are highlighted and the list is reloaded.
     */
    override fun onRefresh() {
        val tasks = if (::userFullState.isInitialized) userFullState.tasksData.tasks else emptyList<ListTask>()
        val firstNotDoneTask = tasks.find { it.performStatus == ListTaskPerformStatus.NOT_DONE }
        if (firstNotDoneTask != null) {
            // The swipe spinner stops at once; from here the dialog decides whether a reload
            // happens.
            findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout).isRefreshing = false
            val builder = AlertDialog.Builder(ContextThemeWrapper(this@ListTasks, dialogTheme))
            builder.setTitle(resources.getString(R.string.attention))
                .setIcon(R.drawable.customdialog_error_icon)
                .setMessage(resources.getString(R.string.list_you_have_tasks))
                .setCancelable(true)
                .setNegativeButton(resources.getString(R.string.error_cancell),
                    DialogInterface.OnClickListener { dialog, _ -> dialog.cancel() })
                .setPositiveButton(resources.getString(R.string.error_ok),
                    DialogInterface.OnClickListener { _, _ -> getListTasks() })

            val dialog = builder.create()
            dialog.show()
            dialog.styleDialogButtonsBnBp(this@ListTasks)
        } else {
            if (!isNetworkAvailable(this@ListTasks)) {
                NotClosingActivityExceptionHandler(
                    this@ListTasks,
                    "",
                    resources.getString(R.string.error),
                    resources.getString(R.string.error_not_connection),
                    resources.getString(R.string.error_ok)
                )
                // Hides a progress bar the available-counter handler may have shown.
                findViewById<RelativeLayout>(R.id.mainProgressBar).setGone()
                return
            }
            if (MyApplication.instance.isNightModeEnabled) {
                findViewById<TextView>(R.id.tasksAvailableCounter)
                    .setBackgroundResource(R.drawable.list_tasks_counter_active_dark)
                findViewById<TextView>(R.id.tasksContrCounter)
                    .setBackgroundResource(R.drawable.list_tasks_counter_inactive_dark)
            } else {
                findViewById<TextView>(R.id.tasksAvailableCounter)
                    .setBackgroundResource(R.drawable.list_tasks_counter_active)
                findViewById<TextView>(R.id.tasksContrCounter)
                    .setBackgroundResource(R.drawable.list_tasks_counter_inactive)
            }
            getListTasks()

        }

    }

    /**
     * Answers true only when the active network's type is Wi-Fi; with no active network it answers
     * false. The paging requests send it as is_on_wifi.
     */
    private fun isOnWiFi(): Boolean {
        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetworkInfo
        return activeNetwork != null && activeNetwork.type == ConnectivityManager.TYPE_WIFI
    }

    /**
     * Hides the category view, the error banner, the task list, the paging bar and the progress
     * bar before each load. noTasksLayout is not among them; renderUi and VktGetDoneContr set it
     * themselves.
     */
    private fun hideAllLayouts() {
        findViewById<ScrollView>(R.id.catsLayout).setGone()
        findViewById<LinearLayout>(R.id.listErrorBlock).setGone()
        findViewById<ListView>(R.id.tasksList).setGone()
        findViewById<LinearLayout>(R.id.contrTasksPaging).setGone()
        findViewById<RelativeLayout>(R.id.mainProgressBar).setGone()
    }

    /**
     * Sets the counter backgrounds by mode: 1 highlights available tasks, 2 dims both, 3
     * highlights the invalid-tasks counter. Any other value changes nothing. Each mode has a dark
     * and a light drawable.
     */
    internal fun setCountersActive(param: Int) {
        if (param == 1) {
            if (MyApplication.instance.isNightModeEnabled) {
                findViewById<TextView>(R.id.tasksAvailableCounter)
                    .setBackgroundResource(R.drawable.list_tasks_counter_active_dark)
                findViewById<TextView>(R.id.tasksContrCounter)
                    .setBackgroundResource(R.drawable.list_tasks_counter_inactive_dark)
            } else {
                findViewById<TextView>(R.id.tasksAvailableCounter)
                    .setBackgroundResource(R.drawable.list_tasks_counter_active)
                findViewById<TextView>(R.id.tasksContrCounter)
                    .setBackgroundResource(R.drawable.list_tasks_counter_inactive)
            }

        } else if (param == 2) {
            if (MyApplication.instance.isNightModeEnabled) {
                findViewById<TextView>(R.id.tasksAvailableCounter)
                    .setBackgroundResource(R.drawable.list_tasks_counter_inactive_dark)
                findViewById<TextView>(R.id.tasksContrCounter)
                    .setBackgroundResource(R.drawable.list_tasks_counter_inactive_dark)
            } else {
                findViewById<TextView>(R.id.tasksAvailableCounter)
                    .setBackgroundResource(R.drawable.list_tasks_counter_inactive)
                findViewById<TextView>(R.id.tasksContrCounter)
                    .setBackgroundResource(R.drawable.list_tasks_counter_inactive)
            }

        } else if (param == 3) {
            if (MyApplication.instance.isNightModeEnabled) {
                findViewById<TextView>(R.id.tasksAvailableCounter)
                    .setBackgroundResource(R.drawable.list_tasks_counter_inactive_dark)
                findViewById<TextView>(R.id.tasksContrCounter)
                    .setBackgroundResource(R.drawable.list_tasks_counter_active_dark)
            } else {
                findViewById<TextView>(R.id.tasksAvailableCounter)
                    .setBackgroundResource(R.drawable.list_tasks_counter_inactive)
                findViewById<TextView>(R.id.tasksContrCounter)
                    .setBackgroundResource(R.drawable.list_tasks_counter_active)
            }
        }

    }

    /**
     * Reloads the whole user state from the API. The screen is cleared and the three controls are
     * locked until the response comes back, so the user cannot send a second request or open
     * settings with the old state.
     */
    internal fun getListTasks()  {

        hideAllLayouts()
        findViewById<LinearLayout>(R.id.listSettingsButton).isClickable = false
        findViewById<LinearLayout>(R.id.refreshTasksButton).isClickable = false
        findViewById<HorizontalScrollView>(R.id.tasksCountLayout).isClickable = false
        // The spinner is switched on through post(), so it is set from the view's message queue
        // and not during this method's own changes to the layout.
        findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout).post(object : Runnable {
            override fun run() {
                findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout).isRefreshing = true

            }
        })




        // The call is made through safe calls: when getAuthRetrofitClient returns null, nothing is
        // queued.
        val call: Call<ResponseBody>? = ApiClient.getAuthRetrofitClient(this)?.getListTasks()

        call?.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {


                // Every HTTP response, successful or not, unlocks the controls, stops the spinner
                // and clears the tasks notification with NOTIFY_ID.
                findViewById<LinearLayout>(R.id.listSettingsButton).isClickable = true
                findViewById<LinearLayout>(R.id.refreshTasksButton).isClickable = true
                findViewById<HorizontalScrollView>(R.id.tasksCountLayout).isClickable = true
                findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout).isRefreshing = false
                val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.cancel(NOTIFY_ID)



                // A non-2xx status and a transport failure in onFailure both log the user out.
                if (response.isSuccessful) {
                    val getTasksResponse = response.body()?.string()

                    // A successful response is expected to carry a body. One that fails to parse
                    // shows the data error; before a first list has loaded, nothing is rendered.
                    parseGetTasksResponse(getTasksResponse!!)
                    if (::userFullState.isInitialized) renderUi()
                } else {
                    vktSession.logoutUser()

                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                vktSession.logoutUser()
            }

        })
    }


    /**
     * Turns the response JSON into a new UserFullState and assigns it only after every part has
     * parsed. The data object is expected to hold user, settings, tasks, balance, networks and
     * counters. A missing key or a wrong type throws JSONException, and the handler then reports
     * the error while leaving the previous state as it was.
     */
    private fun parseGetTasksResponse(getTasksResponse: String) {

        try {
            val rootJsonObj = JSONObject(getTasksResponse)

            //parsing user data
            val userDataJsonObj = rootJsonObj.getJSONObject("data").getJSONObject("user")

            // Each problem is kept as its fix_link and error_text_mobile strings, in server order;
            // renderUi shows only the first one's text.
            val problemsJsonArray = userDataJsonObj.getJSONArray("problems")

            val problemsList = ArrayList<UserProblem>()

            if (problemsJsonArray.length() > 0) {
                for (i in 0 until problemsJsonArray.length()) {

                    val problemJsonObj = problemsJsonArray.getJSONObject(i)
                    problemsList.add(
                        UserProblem(
                            problemJsonObj.getString("fix_link"),
                            problemJsonObj.getString("error_text_mobile")
                        )
                    )
                }
            }

            val userInfoData = UserInfoData(
                userDataJsonObj.getInt("id"),
                userDataJsonObj.getString("email"),
                userDataJsonObj.getString("first"),
                userDataJsonObj.getString("last"),
                userDataJsonObj.getString("avatar"),
                problemsList
            )


            //parsing permissions data
            val settingsJsonObj = rootJsonObj.getJSONObject("data").getJSONObject("settings")
            val wtypeSettingsJsonArray = settingsJsonObj.getJSONArray("wtype_settings")
            val commonSettingsJsonArray = settingsJsonObj.getJSONArray("common_settings")

            val permissionsList = ArrayList<PermissionUnit>()

            // Common settings are added before the wtype settings, so the permissions list holds
            // them in that order. Each unit takes type, value and name, with 0 as its fourth
            // argument.
            for (i in 0 until commonSettingsJsonArray.length()) {

                val permJsonObj = commonSettingsJsonArray.getJSONObject(i)
                permissionsList.add(
                    PermissionUnit(
                        permJsonObj.getInt("type"),
                        permJsonObj.getInt("value"),
                        permJsonObj.getString("name"),
                        0
                    )
                )

            }

            for (i in 0 until wtypeSettingsJsonArray.length()) {

                val permJsonObj = wtypeSettingsJsonArray.getJSONObject(i)
                permissionsList.add(
                    PermissionUnit(
                        permJsonObj.getInt("type"),
                        permJsonObj.getInt("value"),
                        permJsonObj.getString("name"),
                        0
                    )
                )

            }

            val permissionsData = PermissionsData(permissionsList)


            //parsing tasks data
            val tasksJsonArray = rootJsonObj.getJSONObject("data").getJSONArray("tasks")

            val tasksList = ArrayList<ListTask>()

            if (tasksJsonArray.length() > 0) {
                for (i in 0 until tasksJsonArray.length()) {

                    // Each element wraps its fields in a "task" object. Every parsed task starts
                    // as NOT_DONE with null in the slot before its status, which is what onRefresh
                    // tests for.
                    val taskJsonObj = tasksJsonArray.getJSONObject(i).getJSONObject("task")
                    tasksList.add(
                        ListTask(
                            taskJsonObj.getInt("id"),
                            taskJsonObj.getInt("type"),
                            taskJsonObj.getInt("wtype"),
                            taskJsonObj.getString("url"),
                            taskJsonObj.getString("price"),
                            taskJsonObj.getString("start_state"),
                            taskJsonObj.getString("type_name_first"),
                            taskJsonObj.getString("type_name_last"),
                            taskJsonObj.getString("instruction"),
                            null,
                            ListTaskPerformStatus.NOT_DONE
                        )
                    )
                }
            }

            val tasksData = TasksData(tasksList)

            //parsing user balance
            val balance = rootJsonObj.getJSONObject("data").getDouble("balance")

            //parsing soc networks data
            val socNetworksList = ArrayList<SocNetwork>()
            val socNetworksJsonObj = rootJsonObj.getJSONObject("data").getJSONObject("networks")
            // The networks object is keyed by type code as a decimal string, so key "3" becomes
            // type code 3; entries come in the order keys() returns them.
            val iterator: Iterator<String> = socNetworksJsonObj.keys()

            while (iterator.hasNext()) {

                val currentKey = iterator.next()
                val networkTypecode = currentKey.toInt()

                // A JSON null value means the network is not attached. It is kept as a SocNetwork
                // with null info, which renderUi counts as not added.
                if (socNetworksJsonObj.isNull(currentKey)) {
                    val socNetwork = SocNetwork(networkTypecode, null)
                    socNetworksList.add(socNetwork)
                    continue
                }

                val networkJsonObj = socNetworksJsonObj.getJSONObject(currentKey)
                val networkName = networkJsonObj.getString("network_name")
                val link = networkJsonObj.getString("link")
                val photo = networkJsonObj.getString("photo")
                val problemsJsonArray = networkJsonObj.getJSONArray("problems")
                val problemsList = ArrayList<UserProblem>()

                if (problemsJsonArray.length() > 0) {
                    for (i in 0 until problemsJsonArray.length()) {

                        val problemJsonObj = problemsJsonArray.getJSONObject(i)
                        problemsList.add(
                            UserProblem(
                                problemJsonObj.getString("fix_link"),
                                problemJsonObj.getString("error_text_mobile")
                            )
                        )
                    }
                }

                val networkData = SocNetworkInfo(networkName, link, photo, problemsList)
                val socNetwork = SocNetwork(networkTypecode, networkData)
                socNetworksList.add(socNetwork)
            }
            val socNetworksData = SocNetworksData(socNetworksList)


            val countersJsonObj = rootJsonObj.getJSONObject("data").getJSONObject("counters")

            // The available count is the number of tasks parsed here, so 4 tasks give 4 whatever
            // the server's counters say; the done and invalid counts come from the server.
            val counterData = CountersData(
                tasksData.tasks.size,
                countersJsonObj.getInt("done_tasks"),
                countersJsonObj.getInt("invalid_tasks")
            )

            // Every fresh parse opens on the available-tasks tab, the only tab renderUi draws
            // beyond the counters.
            userFullState = UserFullState(
                userInfoData,
                balance,
                counterData,
                tasksData,
                socNetworksData,
                permissionsData,
                CurrentActiveTab.AVAILABLE_TASKS
            )
        } catch (e: JSONException) {
            // The progress bar is hidden and the full stack trace goes to JSONExceptionHandler
            // with the generic data error text.
            findViewById<RelativeLayout>(R.id.mainProgressBar).setGone()
            val sw = StringWriter()
            val pw = PrintWriter(sw)
            e.printStackTrace(pw)
            val fullStack = sw.toString()
            JSONExceptionHandler(
                this,
                fullStack,
                resources.getString(R.string.error),
                resources.getString(R.string.error_occurred_while_processing_data),
                resources.getString(R.string.error_ok)
            )
        }

    }


    /**
     * Draws userFullState. The balance and all three counters are always written, in the default
     * locale, so 12.5 shows as "12.50". Everything else is drawn only for the AVAILABLE_TASKS tab:
     * the problem banner, the no-networks dialog, the empty view, or the list with its click
     * handler.
     */
    private fun renderUi() {


        findViewById<TextView>(R.id.toolbarBalance).text = String.format("%.2f", userFullState.balance)

        findViewById<TextView>(R.id.tasksAvailableCounter).text = userFullState.countersData.availableTasksCount.toString()
        findViewById<TextView>(R.id.tasksCompletedCounter).text = userFullState.countersData.doneTasksCount.toString()
        findViewById<TextView>(R.id.tasksContrCounter).text = userFullState.countersData.invalidTasksCount.toString()

        if (userFullState.activeTab == CurrentActiveTab.AVAILABLE_TASKS) {


            // The account's own problem comes first: only the first user problem is shown, and
            // network problems are checked only when the user has none.
            if (userFullState.userData.problems.size > 0) {
                val userProblemDesc = userFullState.userData.problems[0].problemDesc

                // From Android N the compact HTML mode is used, and before it the one-argument
                // call. LinkMovementMethod makes the links in the problem text respond to taps.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    findViewById<TextView>(R.id.listErrorText).text = Html.fromHtml(userProblemDesc, Html.FROM_HTML_MODE_COMPACT)
                    findViewById<TextView>(R.id.listErrorText).movementMethod = LinkMovementMethod.getInstance()
                } else {
                    findViewById<TextView>(R.id.listErrorText).text = Html.fromHtml(userProblemDesc)
                    findViewById<TextView>(R.id.listErrorText).movementMethod = LinkMovementMethod.getInstance()
                }
                findViewById<LinearLayout>(R.id.listErrorBlock).setVisible()
            } else {

                val socNetworkWithProblem = userFullState.socNetworksData.socNetworks.find {(it.networkData?.problems?.size ?: 0) > 0}
                if (socNetworkWithProblem != null) {
                    // first() uses the same predicate as the find() above, so it returns the same
                    // network, and networkData is not null for it.
                    val socNetworkProblem = userFullState.socNetworksData.socNetworks.first {(it.networkData?.problems?.size ?: 0) > 0 }.networkData!!.problems[0].problemDesc

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        findViewById<TextView>(R.id.listErrorText).text = Html.fromHtml(socNetworkProblem, Html.FROM_HTML_MODE_COMPACT)
                        findViewById<TextView>(R.id.listErrorText).movementMethod = LinkMovementMethod.getInstance()
                    } else {
                        findViewById<TextView>(R.id.listErrorText).text = Html.fromHtml(socNetworkProblem)
                        findViewById<TextView>(R.id.listErrorText).movementMethod = LinkMovementMethod.getInstance()
                    }
                    findViewById<LinearLayout>(R.id.listErrorBlock).setVisible()
                } else {
                    findViewById<LinearLayout>(R.id.listErrorBlock).setGone()
                }
            }
            val atLeastOneAddedSocNetwork = userFullState.socNetworksData.socNetworks.find { it.networkData != null }
            // When no network has data, the profile dialog opens on every call, including each
            // refresh and each restore.
            if (atLeastOneAddedSocNetwork == null) {
                ProfileIntentHandler(0, "")
            }
            // With no tasks, the referral link and the empty view are shown and the method ends
            // here, so the list, its click handler and the showcase are not set up.
            if (userFullState.tasksData.tasks.size == 0) {
                findViewById<TextView>(R.id.listRefLink).text = ("https://dralelor.ru/?ref=" + userFullState.userData.id)
                findViewById<LinearLayout>(R.id.noTasksLayout).setVisible()
                findViewById<RelativeLayout>(R.id.mainProgressBar).setGone()
                return
            } else {
                findViewById<LinearLayout>(R.id.noTasksLayout).setGone()
            }

            listAdapter = ListListAdapter(this@ListTasks, userFullState.tasksData)
            // Clearing the adapter before setting the new one makes the list drop its old rows.
            findViewById<ListView>(R.id.tasksList).adapter = null
            findViewById<ListView>(R.id.tasksList).adapter = listAdapter

            val layoutParams = findViewById<ListView>(R.id.tasksList).layoutParams
            val listItemHeightSp = 90
            // The height is fixed at 90 density-scaled units per row: 3 tasks at density 2 give 3
            // * 90 * 2 = 540 px.
            layoutParams.height = (userFullState.tasksData.tasks.size * listItemHeightSp * density).toInt()

            // The showcase is posted so it runs after the list has laid out its rows, since it
            // targets the first child view.
            findViewById<ListView>(R.id.tasksList).post(object : Runnable {
                override fun run() {
                    this@ListTasks.showCaseList()
                }
            })

            findViewById<ListView>(R.id.tasksList).onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {

                    // Tasks already DONE or INVALID ignore taps; any other task opens
                    // TaskDescription with its id and the whole current state.
                    if (userFullState.tasksData.tasks[position].performStatus != ListTaskPerformStatus.INVALID && userFullState.tasksData.tasks[position].performStatus != ListTaskPerformStatus.DONE) {

                        val taskIntent = Intent(this@ListTasks, TaskDescription::class.java)

                        taskIntent.putExtra("taskId", userFullState.tasksData.tasks[position].id)
                        taskIntent.putExtra("userFullState", userFullState)
                        this@ListTasks.startActivity(taskIntent)
                    }

                }

            }
            // Posted so the scroll to the top and the hiding of the progress bar happen after the
            // new list height has been laid out.
            findViewById<ScrollView>(R.id.listScroll).post(object : Runnable {
                override fun run() {
                    findViewById<ScrollView>(R.id.listScroll).smoothScrollTo(0, 0)
                    findViewById<RelativeLayout>(R.id.mainProgressBar).setGone()
                }
            })

            findViewById<ListView>(R.id.tasksList).setVisible()

        }
    }

    /**
     * Fills the drawer header from MyApplication's stored name and avatar, ties the drawer to the
     * toolbar's menu icon, and routes item taps to onNavigationItemSelected.
     */
    private fun setupHamburgerMenu() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        // A null tint list keeps the drawer icons in their own colours.
        findViewById<NavigationView>(R.id.navigationView).itemIconTintList = null
        val navHeader = findViewById<NavigationView>(R.id.navigationView).getHeaderView(0)
        val headerNickname = navHeader.findViewById<TextView>(R.id.nav_header_nickname)
        headerNickname.text = MyApplication.instance.userNavFirstName

        val headerAvatar = navHeader.findViewById<ImageView>(R.id.nav_list_imageView)
        // The avatar is loaded only when a URL is stored, that is, when it is not the empty
        // string. It is cropped to a circle, and the default avatar drawable is shown if loading
        // fails.
        if (MyApplication.instance.userNavAvatarUrl != "") {
            Picasso.with(this)
                .load(MyApplication.instance.userNavAvatarUrl)
                .transform(
                    CropCircleTransformation()
                )
                .error(R.drawable.ic_nav_menu_avatar)
                .into(headerAvatar, object : com.squareup.picasso.Callback {
                    override fun onSuccess() {
                    }

                    override fun onError() {
                    }
                })
        }
        val toolbar = findViewById<Toolbar>(R.id.listToolbar)
        val toggle = ActionBarDrawerToggle(
            this,
            drawer,
            toolbar,
            R.string.list_navigation_drawer_open,
            R.string.list_navigation_drawer_close
        )
        drawer.addDrawerListener(toggle)
        // syncState makes the toolbar icon match whether the drawer is open or closed.
        toggle.syncState()
        findViewById<NavigationView>(R.id.navigationView).setNavigationItemSelectedListener(this)
    }

    /**
     * Shows a sequence of tips only when the "showTips" preference is true, which it is not by
     * default, and the activity is not finishing. The tips point at the refresh button, then the
     * settings button, then the first task row.
     */
    private fun showCaseList() {
        val settings = getSharedPreferences("tipsSharedPref", Context.MODE_PRIVATE)
        if (settings.getBoolean("showTips", false) && !isFinishing) {
            val config = ShowcaseConfig()
            val sequence = MaterialShowcaseSequence(this, "ListTasks")
            sequence.setConfig(config)
            sequence.addSequenceItem(
                MaterialShowcaseView.Builder(this)
                    .setTarget(findViewById<LinearLayout>(R.id.refreshTasksButton))
                    .setDismissText(resources.getString(R.string.list_ok))
                    .setContentText(resources.getString(R.string.list_first_tip))
                    .withRectangleShape()
                    .setDismissOnTouch(true)
                    .setShapePadding(10)
                    .setDelay(1000)
                    .build()
            )
            sequence.addSequenceItem(
                MaterialShowcaseView.Builder(this)
                    .setTarget(findViewById<LinearLayout>(R.id.listSettingsButton))
                    .setDismissText(resources.getString(R.string.list_ok))
                    .setContentText(resources.getString(R.string.list_second_tip))
                    .setDismissOnTouch(true)
                    .withRectangleShape()
                    .setShapePadding(10)
                    .setDelay(300)
                    .build()
            )
            // The third tip is added only when the list has laid out at least one row.
            if (findViewById<ListView>(R.id.tasksList).getChildAt(0) != null) {
                sequence.addSequenceItem(
                    MaterialShowcaseView.Builder(this)
                        .setTarget(
                            findViewById<ListView>(R.id.tasksList).getChildAt(0)
                        )
                        .setDismissText(resources.getString(R.string.list_ok))
                        .setContentText(resources.getString(R.string.list_third_tip))
                        .withRectangleShape()
                        .setDismissOnTouch(true)
                        .setShapePadding(15)
                        .setDelay(300)
                        .build()
                )
            }
            // The first tip waits 1000 ms and each later one 300 ms.
            sequence.start()
        }

    }


    /**
     * Fetches one page of done or invalid tasks. onPreExecute locks the screen on the main thread,
     * doInBackground sends a GET with the session cookie, and onPostExecute unlocks the screen and
     * reports errors. A successful non-empty body shows the paging bar, and one that reports
     * failed authorization recreates the session.
     */
    inner class VktGetDoneContr : AsyncTask<String?, Void?, String?>() {
        val listTasks = this@ListTasks
        private var httpURLConnection: HttpURLConnection? = null
        /**
         * Set when doInBackground fails, including on a 404 or 500 status; onPostExecute tests it
         * before it looks at the body.
         */
        private var exceptionToBeThrown: Exception? = null
        override fun onPreExecute() {
            super.onPreExecute()
            hideAllLayouts()
            findViewById<LinearLayout>(R.id.listSettingsButton).isClickable = false
            findViewById<LinearLayout>(R.id.refreshTasksButton).isClickable = false
            findViewById<HorizontalScrollView>(R.id.tasksCountLayout).isClickable = false
            findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout).post(object : Runnable {
                override fun run() {
                    findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout).isRefreshing = true
                }
            })
        }

        override fun doInBackground(vararg urls: String?): String? {
            try {
                val url = URL(urls[0])
                httpURLConnection = url.openConnection() as HttpURLConnection
                httpURLConnection!!.requestMethod = "GET"
                httpURLConnection!!.setRequestProperty("OS-HEADER", "android")

                httpURLConnection!!.setRequestProperty("Cookie", "PHPSESSID=" + user["PHPSESSID"] + "; a=1")
                httpURLConnection!!.connect()
                // Reading responseCode sends the request if it has not gone out yet. Only 404 and
                // 500 are turned into recorded errors; for other error codes, reading inputStream
                // throws, and the catch below records that.
                val statusCode = httpURLConnection!!.responseCode
                if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    exceptionToBeThrown = MyNewException()
                    exceptionErrorText = "404"
                    return null
                } else if (statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    exceptionToBeThrown = MyNewException()
                    exceptionErrorText = "500"
                    return null
                }
                val inputStream = httpURLConnection!!.inputStream
                return if (inputStream != null) {
                    // use closes the reader after the whole body has been read as UTF-8 text.
                    inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                } else {
                    exceptionToBeThrown = MyNewException()
                    exceptionErrorText = "null_string_returned"
                    null
                }

            } catch (e: Exception) {
                val sw = StringWriter()
                val pw = PrintWriter(sw)
                e.printStackTrace(pw)
                val fullStack = sw.toString()
                // Recorded for onPostExecute, which reports it on the main thread.
                exceptionToBeThrown = e
                exceptionErrorText = fullStack
                return null
            } finally {
                // Runs on every path, including the early returns, so the connection is always
                // disconnected.
                httpURLConnection?.disconnect()
            }
        }

        override fun onPostExecute(apiResponse: String?) {
            // Runs on the main thread; the two buttons are unlocked before any error check, so
            // they can be used again even after a failed request.
            findViewById<LinearLayout>(R.id.refreshTasksButton).isClickable = true
            findViewById<LinearLayout>(R.id.listSettingsButton).isClickable = true
            super.onPostExecute(apiResponse)
            findViewById<RelativeLayout>(R.id.mainProgressBar).setGone()
            findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout).isRefreshing = false
            // A recorded failure takes precedence over the body: the dialog shows
            // exceptionErrorText, which is the status code or the stack trace.
            if (exceptionToBeThrown != null) {
                JSONExceptionHandler(
                    this@ListTasks,
                    exceptionErrorText,
                    resources.getString(R.string.error),
                    resources.getString(R.string.error_server_request),
                    resources.getString(R.string.error_ok)
                )
                return
            }
            // A null or empty body shows the empty view with no error dialog.
            if (apiResponse == null || apiResponse == "") {
                findViewById<LinearLayout>(R.id.noTasksLayout).setVisible()
                findViewById<RelativeLayout>(R.id.mainProgressBar).setGone()
                return
            } else if (apiResponse == "Невможно установить соединение с базой данных, приносим свои извинения.") {
                // The server's fixed database-failure message is reported with "db_bad" as its
                // detail.
                JSONExceptionHandler(
                    this@ListTasks,
                    "db_bad",
                    resources.getString(R.string.error),
                    resources.getString(R.string.error_server_request),
                    resources.getString(R.string.error_ok)
                )
                return
            }
            findViewById<LinearLayout>(R.id.contrTasksPaging).setVisible()
            try {
                val jsonObject = JSONObject(apiResponse)
                // Only a JSON object whose "desc" is exactly "Authorization failed" recreates the
                // session; a body that is not a JSON object is ignored by the empty catch.
                if (jsonObject.has("desc") && jsonObject["desc"] == "Authorization failed") {

                    vktSession.recreateSession(this@ListTasks)

                }
            } catch (e: JSONException) {
            }
        }

    }

    /**
     * Fetches a JSON array of entries, each holding a store url and an id. For every entry it
     * reports to the API whether the app named in the url is installed on the device. Failures,
     * empty bodies and the database-failure message end the check quietly.
     */
    private inner class VktCheckLongTasks : AsyncTask<String?, Void?, String?>() {
        private var httpURLConnection: HttpURLConnection? = null
        private var exceptionToBeThrown: Exception? = null

        /**
         * Same GET with the session cookie as VktGetDoneContr, and it also writes the activity's
         * exceptionErrorText on failure.
         */
        override fun doInBackground(vararg urls: String?): String? {
            try {
                val url = URL(urls[0])
                httpURLConnection = url.openConnection() as HttpURLConnection
                httpURLConnection!!.requestMethod = "GET"
                httpURLConnection!!.setRequestProperty("OS-HEADER", "android")
                httpURLConnection!!.setRequestProperty("Cookie", "PHPSESSID=" + user["PHPSESSID"] + "; a=1")
                httpURLConnection!!.connect()
                val statusCode = httpURLConnection!!.responseCode
                if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    exceptionToBeThrown = MyNewException()
                    exceptionErrorText = "404"
                    return null
                } else if (statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    exceptionToBeThrown = MyNewException()
                    exceptionErrorText = "500"
                    return null
                }
                val inputStream = httpURLConnection!!.inputStream
                return if (inputStream != null) {
                    inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                } else {
                    exceptionToBeThrown = MyNewException()
                    exceptionErrorText = "null_string_returned"
                    null
                }

            } catch (e: Exception) {

                val sw = StringWriter()
                val pw = PrintWriter(sw)
                e.printStackTrace(pw)
                val fullStack = sw.toString()
                // Recorded for onPostExecute, which ends this check silently.
                exceptionToBeThrown = e
                exceptionErrorText = fullStack

                return null
            } finally {
                httpURLConnection?.disconnect()
            }
        }

        override fun onPostExecute(api_response: String?) {
            super.onPostExecute(api_response)
            if (exceptionToBeThrown != null) {
                return
            }
            if (api_response == null) {
                return
            } else if (api_response == "") {
                return
            } else if (api_response == "Невможно установить соединение с базой данных, приносим свои извинения.") {
                return
            }
            try {
                val jsonArray = JSONArray(api_response)
                val size = jsonArray.length()
                var result_from_app_do = 0
                var url: String
                var id: String
                // Every entry sends one VktContrCheck request. Starting several AsyncTasks with
                // execute() puts them in a queue that runs them one after another.
                for (i in 0 until size) {
                    val jsonObject = jsonArray.getJSONObject(i)
                    url = jsonObject.getString("url")
                    id = jsonObject.getString("id")
                    val pm: PackageManager = this@ListTasks.packageManager
                    // The url is URL-decoded and its "id" query parameter is taken as the package
                    // name: a url whose query holds id=com.example.app gives "com.example.app".
                    // Without that parameter the empty string is used, which no installed package
                    // name matches.
                    val packageID_from_url = Uri.parse(URLDecoder.decode(url, "UTF-8")).getQueryParameter("id")
                        ?: ""
                    // Return a List of all packages that are installed on the device.
                    val packages: MutableList<ApplicationInfo> =
                        pm.getInstalledApplications(PackageManager.GET_META_DATA)
                    for (packageInfo in packages) {
                        // A match reports result=1 with the entry's id as cid; package names are
                        // unique on a device, so at most one match per entry is possible.
                        if (packageInfo.packageName == packageID_from_url) {
                            result_from_app_do = 1
                            val apiUrl = "https://dralelor.ru/api/all.php"
                            VktContrCheck().execute(apiUrl, "action=contr_check&result=1&cid=$id")
                        }
                    }
                    // Only when no installed package matched is result=0 sent, so each entry gets
                    // exactly one report.
                    if (result_from_app_do == 0) {
                        val apiUrl = "https://dralelor.ru/api/all.php"
                        VktContrCheck().execute(apiUrl, "action=contr_check&result=0&cid=$id")
                    }
                    // Cleared so the next entry starts with no match.
                    result_from_app_do = 0
                }
            } catch (e: JSONException) {
            }
        }
    }


    /**
     * Sends one form-encoded POST: the first argument is the endpoint and the second the body,
     * which VktCheckLongTasks builds. The response text is returned, and no onPostExecute handles
     * it.
     */
    private inner class VktContrCheck : AsyncTask<String?, Void?, String?>() {
        private var httpURLConnection: HttpURLConnection? = null
        private var exceptionToBeThrown: Exception? = null

        override fun doInBackground(vararg urls: String?): String? {
            try {
                val url = URL(urls[0])
                val params = urls[1]
                httpURLConnection = url.openConnection() as HttpURLConnection
                // The second argument must be present. Content-Length is its UTF-8 byte count:
                // "action=contr_check&result=1&cid=42" is 34 bytes.
                val postData: ByteArray = params!!.toByteArray(StandardCharsets.UTF_8)
                val postDataLength = postData.size
                httpURLConnection!!.requestMethod = "POST"
                httpURLConnection!!.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                httpURLConnection!!.setRequestProperty("charset", "utf-8")
                httpURLConnection!!.setRequestProperty("OS-HEADER", "android")
                httpURLConnection!!.setRequestProperty("Cookie", "PHPSESSID=" + user["PHPSESSID"] + "; a=1")
                httpURLConnection!!.setRequestProperty("Content-Length", postDataLength.toString())
                httpURLConnection!!.useCaches = false
                httpURLConnection!!.doOutput = true
                // Getting the output stream opens the connection; use closes the stream once the
                // body is written, so the connect() call that follows has nothing left to open.
                DataOutputStream(httpURLConnection!!.outputStream).use { outputStream ->
                    outputStream.write(postData)
                }
                httpURLConnection!!.connect()
                // As in the GET tasks, 404 and 500 record an error in the shared
                // exceptionErrorText; other failures end in the catch, which returns null without
                // recording anything.
                val statusCode = httpURLConnection!!.responseCode
                if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    exceptionToBeThrown = MyNewException()
                    exceptionErrorText = "404"
                    return null
                } else if (statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    exceptionToBeThrown = MyNewException()
                    exceptionErrorText = "500"
                    return null
                }
                val inputStream = httpURLConnection!!.inputStream
                return if (inputStream != null) {
                    inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                } else {
                    exceptionToBeThrown = MyNewException()
                    exceptionErrorText = "null_string_returned"
                    null
                }


            } catch (e: Exception) {
                val sw = StringWriter()
                val pw = PrintWriter(sw)
                e.printStackTrace(pw)
                return null
            } finally {
                httpURLConnection?.disconnect()
            }
        }
    }


    /**
     * Building an instance shows the dialog at once. tType 0 says that no account is attached; any
     * other value names networkName as the one missing account. The word matching the list_profile
     * string is made clickable through ProfileIntentClickableSpan, which receives this handler.
     */
    inner class ProfileIntentHandler(tType: Int, networkName: String) {
        val listTasks = this@ListTasks
        /**
         * Set in init from the constructor argument; 0 selects the all-accounts text.
         */
        var tType = 0
        var networkName: String

        init {
            this.tType = tType
            this.networkName = networkName
            val dialogText: String
            if (tType == 0) {
                dialogText = resources.getString(R.string.list_all_accounts_not_attached)
            } else {
                dialogText = resources.getString(R.string.list_one_account_not_attached) +
                        this.networkName + resources.getString(R.string.list_you_can_do_it_in_profile)
            }
            val spanString = SpannableString(dialogText)
            val profileString = resources.getString(R.string.list_profile)
            val mClick: ClickableSpan = ProfileIntentClickableSpan(this)
            // The span starts at the first occurrence of the profile word in the dialog text and
            // covers seven characters from there.
            spanString.setSpan(
                mClick,
                dialogText.indexOf(profileString),
                dialogText.indexOf(profileString) + 7,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            val builder = AlertDialog.Builder(ContextThemeWrapper(this@ListTasks, dialogTheme))
            builder.setTitle(resources.getString(R.string.list_attention))
                .setMessage(spanString)
                .setCancelable(true)
                .setPositiveButton(resources.getString(R.string.list_ok),
                    DialogInterface.OnClickListener { dialog, _ -> dialog.cancel() })
            profileIntentAlertDialog = builder.create()
            profileIntentAlertDialog?.show()
            // The message view is looked up after show(), when it exists; LinkMovementMethod lets
            // the clickable span receive taps.
            val alerttextview = profileIntentAlertDialog?.findViewById<TextView>(android.R.id.message)
            alerttextview!!.movementMethod = LinkMovementMethod.getInstance()

            profileIntentAlertDialog?.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(
                ContextCompat.getColor(
                    this@ListTasks,
                    if (MyApplication.instance.isNightModeEnabled) R.color.vkt_dialog_buttons_colors_dark
                    else R.color.vkt_dialog_buttons_colors_light
                )
            )
        }
    }


    /**
     * Constants shared by the activity's request and notification handling.
     */
    companion object {
        /**
         * The settings screen's request code, which onActivityResult checks.
         */
        private const val SETTINGS_REQUEST_CODE = 1
        /**
         * The same id as the tasks notification constant in MyFirebaseMessagingService, so every
         * list response cancels the notification posted under that id.
         */
        private const val NOTIFY_ID = MyFirebaseMessagingService.TASKS_NOTIFY_ID
    }
}
