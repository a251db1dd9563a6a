/*
 * Shows the user's campaigns in a paged list with three filter tabs (all, active, paused), a swipe
 * refresh, a navigation drawer and an options menu. onCreate applies the theme, loads the session,
 * wires the views and starts the first GET request. Every tab tap, paging tap and refresh then
 * builds a URL from the shared offset and taskStatus fields and runs a new VktGetCamps task. That
 * task downloads the response off the main thread. Its onPostExecute either shows an error dialog,
 * recreates the session when authorization fails, or parses a JSON array whose first object holds
 * the balance and counts and whose other objects become Camp rows. Those counts decide whether the
 * paging bar is shown and whether each paging button can be clicked.
 */
package ru.dralelor.vkt4

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.google.android.material.navigation.NavigationView.OnNavigationItemSelectedListener
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import jp.wasabeef.picasso.transformations.CropCircleTransformation
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import ru.dralelor.vkt4.data_classes.Camp
import ru.dralelor.vkt4.rv_adapters.CampsListAdapter
import ru.dralelor.vkt4.utils.getNewApiToken
import ru.dralelor.vkt4.utils.setGone
import ru.dralelor.vkt4.utils.setVisible
import ru.dralelor.vkt4.utils.styleDialogButtonsBnBp
import java.io.PrintWriter
import java.io.StringWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

/**
 * The activity is its own swipe-refresh listener and navigation-item listener, so onCreate
 * registers this for both. Paging and filter state live in plain fields that the click handlers,
 * onRefresh and the inner VktGetCamps task all read and write.
 */
class Camps : AppCompatActivity(), OnRefreshListener, OnNavigationItemSelectedListener {
    /**
     * Index of the first campaign on the current page. It moves in steps of 10 to match limit=10
     * in every URL, and the left paging button keeps it from going below 0. The label shows it as
     * a range, e.g. offset 20 shows "20 - 30".
     */
    var offset: Int = 0
    /**
     * 0 for the all tab, 1 for active, 2 for paused. Only 1 and 2 go into the status query
     * parameter. onPostExecute uses this value to choose which summary count (count, active or
     * paused) controls the paging buttons.
     */
    var taskStatus: Int = 0

    /**
     * Kept from onCreateOptionsMenu, which the system calls after onCreate, so it is null during
     * onCreate.
     */
    private var menu: Menu? = null
    private lateinit var linearLayoutManager: LinearLayoutManager
    var handler: Handler? = null
    /**
     * Holds the load started most recently. Each request creates a new VktGetCamps, because an
     * AsyncTask instance can be executed only once.
     */
    private var getCampsAsyncTask: VktGetCamps? = null
    /**
     * Chosen in onCreate to match night mode, and used later to wrap the exit dialog's context.
     */
    var dialogTheme = 0
    /**
     * Filled from the summary object of the last response that parsed. It stays null until then,
     * so the withdraw drawer item can pass null as userBalance.
     */
    var balance: String? = null

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflates the toolbar menu whose item ids onOptionsItemSelected handles.
        menuInflater.inflate(R.menu.camps_menu, menu)
        this.menu = menu
        return true
    }

    /**
     * Asks for confirmation before leaving only when the user's agent flag is exactly "1". Any
     * other value finishes the activity at once.
     */
    override fun onBackPressed() {
        if (MyApplication.getInstance().userListCampsAgent == "1") {
            val context = this@Camps
            // The ContextThemeWrapper with dialogTheme makes the dialog follow the light or dark
            // choice made in onCreate.
            val exitDialogBuilder = AlertDialog.Builder(ContextThemeWrapper(context, dialogTheme))
            exitDialogBuilder.setTitle(this.resources.getString(R.string.attention))
                .setIcon(R.drawable.customdialog_error_icon)
                .setMessage(this.resources.getString(R.string.camps_want_to_exit))
                .setCancelable(true)
                .setNegativeButton(this.resources.getString(R.string.error_cancell),
                    object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface, id: Int) {
                            // Cancelling only closes the dialog, so the user stays on this screen.
                            di.cancel()
                        }
                    })
                .setPositiveButton(this.resources.getString(R.string.error_ok),
                    object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface, id: Int) {
                            this@Camps.finish()
                        }
                    })
            val alert = exitDialogBuilder.create()
            alert.show()
            // Styling runs after show(), when the dialog's buttons exist.
            styleDialogButtonsBnBp(alert, context)
        } else {
            this@Camps.finish()
        }
    }

    /**
     * Restarts the screen when another screen has flagged a theme change, so onCreate runs again
     * and applies the new theme.
     */
    override fun onResume() {
        super.onResume()
        if (MyApplication.getInstance().isThemeChangedShouldRestartCamps) {
            // The flag is cleared before the restart. Otherwise the new instance would see it in
            // its own onResume and restart again.
            MyApplication.getInstance().isThemeChangedShouldRestartCamps = false
            // The intent that started this activity is reused, so the new instance gets the same
            // extras.
            val intent = this@Camps.intent
            this@Camps.finish()
            this@Camps.startActivity(intent)
        }
    }

    /**
     * Items that are not handled here go to the superclass. Every item that is handled returns
     * true to mark the click as consumed.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_use_rules -> {
                val rules_intent = Intent(this@Camps, UseRules::class.java)
                this@Camps.startActivity(rules_intent)
            }
            R.id.action_about_programm_info -> {
                val abouttheapp_intent = Intent(this@Camps, AboutApp::class.java)
                this@Camps.startActivity(abouttheapp_intent)
            }
            R.id.action_contacts -> {
                val contacts_intent = Intent(this@Camps, Contacts::class.java)
                this@Camps.startActivity(contacts_intent)
            }
            R.id.action_about_programm -> {
                val license_intent = Intent(this@Camps, LicenseAgreement::class.java)
                this@Camps.startActivity(license_intent)
            }
            R.id.action_logout -> {
                // finishAffinity closes this activity and the ones below it in the same affinity
                // before the session is logged out.
                this@Camps.finishAffinity()
                vktSession.logoutUser()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Opens the screen for the chosen drawer item, then closes the drawer whatever the item was.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.camps_nav_profile -> {
                val profileActivity = Intent(this@Camps, ProfileList::class.java)
                this@Camps.startActivity(profileActivity)
            }
            R.id.camps_nav_list -> {
                val listTasksActivity = Intent(this@Camps, ListTasks::class.java)
                // FLAG_ACTIVITY_CLEAR_TOP is added only when the agent flag is "0". An existing
                // ListTasks instance then comes to the front and the activities above it are
                // removed, instead of stacking a new copy.
                if (MyApplication.getInstance().userListCampsAgent == "0") listTasksActivity.addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
                this@Camps.startActivity(listTasksActivity)
            }
            R.id.camps_nav_creation -> {
                val createActivity = Intent(this@Camps, CreationNetworksNew::class.java)
                this@Camps.startActivity(createActivity)
            }
            R.id.camps_nav_replenishment -> {
                val replenishmentActivity = Intent(this@Camps, RechargeActivity::class.java)
                this@Camps.startActivity(replenishmentActivity)
            }
            R.id.camps_nav_withdraw -> {
                val withdrawActivity = Intent(this@Camps, History::class.java)
                // Passes the balance from the last parsed response. It is null if no load has
                // succeeded yet.
                withdrawActivity.putExtra("userBalance", this@Camps.balance)
                this@Camps.startActivity(withdrawActivity)
            }
            R.id.camps_nav_refferals -> {
                val refferalsActivity = Intent(this@Camps, Referals::class.java)
                this@Camps.startActivity(refferalsActivity)
            }
            R.id.camps_nav_support -> {
                val supportActivity = Intent(this@Camps, SupportTicketsList::class.java)
                this@Camps.startActivity(supportActivity)
            }
            R.id.camps_nav_logout -> {
                this@Camps.finishAffinity()
                vktSession.logoutUser()
            }
        }
        // Runs for every item, including those that match no branch.
        this@Camps.findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * The order matters here. The theme is set before super.onCreate, and the session and user map
     * are loaded before the first request, which reads the cookie value from user.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        // setTheme must come before super.onCreate and setContentView, so that the views are
        // inflated with the chosen theme.
        if (MyApplication.getInstance().isNightModeEnabled) {
            setTheme(R.style.ListActivityThemeDark)
            dialogTheme = R.style.AlertDialogDarkTheme
        } else {
            setTheme(R.style.ListActivityThemeLight)
            dialogTheme = R.style.AlertDialogLightTheme
        }

        super.onCreate(savedInstanceState)

        // Создание экземпляра сессии
        vktSession = VktSessionManager(applicationContext)
        // Проверка залогирован или нет
        vktSession.checkLogin()
        // Получение данных пользователя
        user = vktSession.getUserDetails()
        setContentView(R.layout.activity_camps)

        val toolbar = this@Camps.findViewById<Toolbar>(R.id.campsToolbar)
        setSupportActionBar(toolbar)

        // Создание NavigationDrawer
        val dLayout = this@Camps.findViewById<DrawerLayout>(R.id.drawer_layout)
        // The toggle ties the toolbar's drawer icon to the DrawerLayout. syncState then shows that
        // icon in the drawer's current open or closed state.
        val toggle = ActionBarDrawerToggle(this@Camps, dLayout, toolbar, R.string.list_navigation_drawer_open, R.string.list_navigation_drawer_close)
        dLayout.addDrawerListener(toggle)
        toggle.syncState()

        this@Camps.findViewById<NavigationView>(R.id.navigationView).setNavigationItemSelectedListener(this)

        // Header view 0 is the drawer header that holds the nickname and avatar views.
        val navLayout = this@Camps.findViewById<NavigationView>(R.id.navigationView).getHeaderView(0)

        // Remove default item icon tinting
        this@Camps.findViewById<NavigationView>(R.id.navigationView).setItemIconTintList(null)
        val navHeaderNicknameText = navLayout.findViewById<TextView>(R.id.nav_header_nickname)
        navHeaderNicknameText.text = MyApplication.getInstance().userNavFirstName
        val navListImageView = navLayout.findViewById<ImageView>(R.id.nav_list_imageView)
        // The avatar loads only when a URL is stored. Picasso crops it to a circle and shows the
        // default drawable if loading fails.
        if (MyApplication.getInstance().userNavAvatarUrl != ""
        ) {
            Picasso.with(this@Camps)
                .load(MyApplication.getInstance().userNavAvatarUrl)
                .transform(CropCircleTransformation())
                .error(R.drawable.ic_nav_menu_avatar)
                .into(navListImageView, object : Callback {
                    // Both callbacks are empty, so a load failure has no effect beyond the error
                    // drawable.
                    override fun onSuccess() {}
                    override fun onError() {}
                })
        }

        /// Set num of ScreenWidth
        val display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        // The width in pixels is used to split the tab row among the three filter buttons.
        val screenWidth = size.x

        this@Camps.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
            .setOnRefreshListener(this)

        this@Camps.findViewById<TextView>(R.id.noCampsTextView).setGone()
        // Устанавливаем ширину кнопок
        this@Camps.findViewById<TextView>(R.id.allTasksButton).layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        // The three widths are 25%, 30% and 45%, which sum to 100% of the screen. For example, a
        // 1080-pixel screen gives widths of 270, 324 and 486.
        this@Camps.findViewById<TextView>(R.id.allTasksButton).layoutParams.width = (screenWidth * 0.25).toInt()
        this@Camps.findViewById<TextView>(R.id.activeTasksButton).layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        this@Camps.findViewById<TextView>(R.id.activeTasksButton).layoutParams.width = (screenWidth * 0.30).toInt()
        this@Camps.findViewById<TextView>(R.id.pauseTasksButton).layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        this@Camps.findViewById<TextView>(R.id.pauseTasksButton).layoutParams.width = (screenWidth * 0.45).toInt()
        // The all tab underlines itself, clears the other two tabs, resets to the first page with
        // taskStatus 0 and reloads.
        this@Camps.findViewById<TextView>(R.id.allTasksButton)
            .setOnClickListener(object : OnClickListener {
                override fun onClick(view: View) {

                    // When offline, this shows an error and returns before any state changes. The
                    // highlighted tab, offset and taskStatus stay as they were.
                    if (!this@Camps.isNetworkAvailable) {
                        NotClosingActivityExceptionHandler(
                            this@Camps,
                            "",
                            this@Camps.resources.getString(R.string.error),
                            this@Camps.resources.getString(R.string.error_not_connection),
                            this@Camps.resources.getString(R.string.error_ok)
                        )
                        this@Camps.findViewById<RelativeLayout>(R.id.mainProgressbar).setGone()
                        return
                    }

                    // Only the selected tab gets the bordered background. The drawable set follows
                    // night mode.
                    if (MyApplication.getInstance().isNightModeEnabled) {
                        this@Camps.findViewById<TextView>(R.id.allTasksButton)
                            .setBackgroundResource(R.drawable.vkt_camps_bottom_border_dark)
                        this@Camps.findViewById<TextView>(R.id.activeTasksButton)
                            .setBackgroundResource(R.drawable.vkt_camps_empty_bottom_border_dark)
                        this@Camps.findViewById<TextView>(R.id.pauseTasksButton)
                            .setBackgroundResource(R.drawable.vkt_camps_empty_bottom_border_dark)
                    } else {
                        this@Camps.findViewById<TextView>(R.id.allTasksButton)
                            .setBackgroundResource(R.drawable.vkt_camps_bottom_border)
                        this@Camps.findViewById<TextView>(R.id.activeTasksButton)
                            .setBackgroundResource(R.drawable.vkt_camps_empty_bottom_border)
                        this@Camps.findViewById<TextView>(R.id.pauseTasksButton)
                            .setBackgroundResource(R.drawable.vkt_camps_empty_bottom_border)
                    }

                    // offset and taskStatus must be set before getApiUrl is called, because the
                    // URL is built from these fields.
                    this@Camps.offset = 0
                    this@Camps.findViewById<TextView>(R.id.pagingCurrentOffset).text = this@Camps.offset.toString() + " - " + (offset + 10)
                    this@Camps.taskStatus = 0
                    // currentFragment is stored so that onRefresh later reloads this same tab.
                    this@Camps.currentFragment = "all"
                    val api_url = getApiUrl(this@Camps.currentFragment)
                    this@Camps.findViewById<RelativeLayout>(R.id.mainProgressbar).setVisible()
                    // New HTTP Request
                    this@Camps.getCampsAsyncTask = VktGetCamps()
                    this@Camps.getCampsAsyncTask!!.execute(api_url)
                }
            })

        // The active tab works like the all tab but uses taskStatus 1. It also hides the
        // empty-list text before loading.
        this@Camps.findViewById<TextView>(R.id.activeTasksButton).setOnClickListener(object : OnClickListener {
                override fun onClick(view: View) {
                    if (!this@Camps.isNetworkAvailable) {
                        NotClosingActivityExceptionHandler(
                            this@Camps,
                            "",
                            this@Camps.resources.getString(R.string.error),
                            this@Camps.resources.getString(R.string.error_not_connection),
                            this@Camps.resources.getString(R.string.error_ok)
                        )
                        this@Camps.findViewById<RelativeLayout>(R.id.mainProgressbar).setGone()
                        return
                    }

                    if (MyApplication.getInstance().isNightModeEnabled) {
                        this@Camps.findViewById<TextView>(R.id.activeTasksButton)
                            .setBackgroundResource(R.drawable.vkt_camps_bottom_border_dark)
                        this@Camps.findViewById<TextView>(R.id.allTasksButton)
                            .setBackgroundResource(R.drawable.vkt_camps_empty_bottom_border_dark)
                        this@Camps.findViewById<TextView>(R.id.pauseTasksButton)
                            .setBackgroundResource(R.drawable.vkt_camps_empty_bottom_border_dark)
                    } else {
                        this@Camps.findViewById<TextView>(R.id.activeTasksButton)
                            .setBackgroundResource(R.drawable.vkt_camps_bottom_border)
                        this@Camps.findViewById<TextView>(R.id.allTasksButton)
                            .setBackgroundResource(R.drawable.vkt_camps_empty_bottom_border)
                        this@Camps.findViewById<TextView>(R.id.pauseTasksButton)
                            .setBackgroundResource(R.drawable.vkt_camps_empty_bottom_border)
                    }

                    this@Camps.offset = 0
                    this@Camps.findViewById<TextView>(R.id.pagingCurrentOffset).text = this@Camps.offset.toString() + " - " + (offset + 10)
                    this@Camps.taskStatus = 1
                    this@Camps.currentFragment = "active"
                    // For "active", getApiUrl adds moderation=0 as well as status=1.
                    val api_url = getApiUrl(this@Camps.currentFragment)
                    this@Camps.findViewById<TextView>(R.id.noCampsTextView).setGone()
                    this@Camps.findViewById<RelativeLayout>(R.id.mainProgressbar).setVisible()
                    // New HTTP Request
                    this@Camps.getCampsAsyncTask = VktGetCamps()
                    this@Camps.getCampsAsyncTask!!.execute(api_url)
                }
            })
        // The paused tab works like the active tab but uses taskStatus 2, so the URL carries
        // status=2 and no moderation parameter.
        this@Camps.findViewById<TextView>(R.id.pauseTasksButton).setOnClickListener(object : OnClickListener {
                override fun onClick(view: View) {
                    if (!this@Camps.isNetworkAvailable) {
                        NotClosingActivityExceptionHandler(
                            this@Camps,
                            "",
                            this@Camps.resources.getString(R.string.error),
                            this@Camps.resources.getString(R.string.error_not_connection),
                            this@Camps.resources.getString(R.string.error_ok)
                        )
                        this@Camps.findViewById<RelativeLayout>(R.id.mainProgressbar).setGone()
                        return
                    }

                    if (MyApplication.getInstance().isNightModeEnabled) {
                        this@Camps.findViewById<TextView>(R.id.pauseTasksButton)
                            .setBackgroundResource(R.drawable.vkt_camps_bottom_border_dark)
                        this@Camps.findViewById<TextView>(R.id.allTasksButton)
                            .setBackgroundResource(R.drawable.vkt_camps_empty_bottom_border_dark)
                        this@Camps.findViewById<TextView>(R.id.activeTasksButton)
                            .setBackgroundResource(R.drawable.vkt_camps_empty_bottom_border_dark)
                    } else {
                        this@Camps.findViewById<TextView>(R.id.pauseTasksButton)
                            .setBackgroundResource(R.drawable.vkt_camps_bottom_border)
                        this@Camps.findViewById<TextView>(R.id.allTasksButton)
                            .setBackgroundResource(R.drawable.vkt_camps_empty_bottom_border)
                        this@Camps.findViewById<TextView>(R.id.activeTasksButton)
                            .setBackgroundResource(R.drawable.vkt_camps_empty_bottom_border)
                    }

                    this@Camps.offset = 0
                    this@Camps.findViewById<TextView>(R.id.pagingCurrentOffset).text = this@Camps.offset.toString() + " - " + (offset + 10)
                    this@Camps.taskStatus = 2
                    this@Camps.currentFragment = "pause"
                    val api_url = getApiUrl(this@Camps.currentFragment)
                    this@Camps.findViewById<TextView>(R.id.noCampsTextView).setGone()
                    this@Camps.findViewById<RelativeLayout>(R.id.mainProgressbar).setVisible()
                    // New HTTP Request
                    this@Camps.getCampsAsyncTask = VktGetCamps()
                    this@Camps.getCampsAsyncTask!!.execute(api_url)
                }
            })

        // The left paging button steps back one page in the current tab and reloads.
        this@Camps.findViewById<Button>(R.id.pagingLeft).setOnClickListener(object : OnClickListener {
            override fun onClick(view: View) {
                if (!this@Camps.isNetworkAvailable) {
                    NotClosingActivityExceptionHandler(
                        this@Camps,
                        "",
                        this@Camps.resources.getString(R.string.error),
                        this@Camps.resources.getString(R.string.error_not_connection),
                        this@Camps.resources.getString(R.string.error_ok)
                    )
                    this@Camps.findViewById<RelativeLayout>(R.id.mainProgressbar).setGone()
                    return
                }
                // The value is clamped at 0. For example, offset 0 becomes -10 and then 0, which
                // reloads the first page. onPostExecute also makes this button unclickable at
                // offset 0.
                this@Camps.offset = this@Camps.offset - 10
                if (this@Camps.offset < 0) this@Camps.offset = 0
                var pagingCurrentOffset = this@Camps.findViewById<TextView>(R.id.pagingCurrentOffset)
                pagingCurrentOffset.text = this@Camps.offset.toString() + " - " + (offset + 10)
                var api_url: String?
                if (this@Camps.taskStatus == 1 || this@Camps.taskStatus == 2) {
                    // This URL is built inline rather than through getApiUrl. For status 1 it
                    // therefore has no moderation parameter, unlike the active tab's own request.
                    api_url = "https://service.example/api/all.php?action=get_tasks&offset=" + this@Camps.offset + "&status=" + this@Camps.taskStatus + "&limit=10&taskType=0&v=1.1"
                } else {
                    // taskStatus 0 sends no status parameter, which gives the same URL as
                    // getApiUrl("all").
                    api_url = "https://service.example/api/all.php?action=get_tasks&offset=" + this@Camps.offset + "&limit=10&taskType=0&v=1.1"
                }
                this@Camps.findViewById<TextView>(R.id.noCampsTextView).setGone()
                this@Camps.findViewById<RelativeLayout>(R.id.mainProgressbar).setVisible()
                // New HTTP Request
                this@Camps.getCampsAsyncTask = VktGetCamps()
                this@Camps.getCampsAsyncTask!!.execute(api_url)
                handler = Handler()
            }
        })

        // The right paging button steps forward one page. There is no upper bound here;
        // onPostExecute makes the button unclickable once offset + 10 reaches the count for the
        // current tab.
        this@Camps.findViewById<Button>(R.id.pagingRight).setOnClickListener(object : OnClickListener {
            override fun onClick(view: View) {
                if (!this@Camps.isNetworkAvailable) {
                    NotClosingActivityExceptionHandler(
                        this@Camps,
                        "",
                        this@Camps.resources.getString(R.string.error),
                        this@Camps.resources.getString(R.string.error_not_connection),
                        this@Camps.resources.getString(R.string.error_ok)
                    )
                    this@Camps.findViewById<RelativeLayout>(R.id.mainProgressbar).setGone()
                    return
                }
                this@Camps.offset = this@Camps.offset + 10
                this@Camps.findViewById<TextView>(R.id.pagingCurrentOffset).text = this@Camps.offset.toString() + " - " + (offset + 10)
                var api_url: String?
                if (this@Camps.taskStatus == 1 || this@Camps.taskStatus == 2) {
                    api_url = "https://service.example/api/all.php?action=get_tasks&offset=" + this@Camps.offset + "&status=" + this@Camps.taskStatus + "&limit=10&taskType=0&v=1.1"
                } else {
                    api_url = "https://service.example/api/all.php?action=get_tasks&offset=" + this@Camps.offset + "&limit=10&taskType=0&v=1.1"
                }
                this@Camps.findViewById<TextView>(R.id.noCampsTextView).setGone()
                this@Camps.findViewById<RelativeLayout>(R.id.mainProgressbar).setVisible()
                // New HTTP Request
                this@Camps.getCampsAsyncTask = VktGetCamps()
                this@Camps.getCampsAsyncTask!!.execute(api_url)
            }
        })

        // The floating button opens the same creation screen as the drawer's creation item.
        this@Camps.findViewById<FloatingActionButton>(R.id.newCampButton).setOnClickListener(object : OnClickListener {
            override fun onClick(view: View) {
                val creation_networks = Intent(this@Camps, CreationNetworksNew::class.java)
                this@Camps.startActivity(creation_networks)
            }
        })

        // Highlights the all tab at start, to match the initial taskStatus of 0.
        if (MyApplication.getInstance().isNightModeEnabled) {
            this@Camps.findViewById<TextView>(R.id.allTasksButton).setBackgroundResource(R.drawable.vkt_camps_bottom_border_dark)
        } else {
            this@Camps.findViewById<TextView>(R.id.allTasksButton).setBackgroundResource(R.drawable.vkt_camps_bottom_border)
        }

        // This is the starting state: the first page of the all tab. The label reads "0 - 10".
        this@Camps.offset = 0
        this@Camps.taskStatus = 0
        this@Camps.findViewById<TextView>(R.id.pagingCurrentOffset).text = this@Camps.offset.toString() + " - " + (offset + 10)
        // This gives the same URL that getApiUrl("all") builds for offset 0.
        val url = "https://service.example/api/all.php?action=get_tasks&offset=" + this@Camps.offset + "&limit=10&taskType=0&v=1.1"

        // The progress bar is shown before the network check. The offline branch below hides it
        // again.
        this@Camps.findViewById<RelativeLayout>(R.id.mainProgressbar).setVisible()

        // The list is set up before the network check, so a tab or refresh tapped once the network
        // is back shows what it loads.
        this@Camps.linearLayoutManager = LinearLayoutManager(this@Camps)
        this@Camps.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = this@Camps.linearLayoutManager
        // The divider follows the layout manager's orientation, so it draws lines between the
        // vertical rows.
        val dividerItemDecoration = DividerItemDecoration(
            this@Camps.findViewById<RecyclerView>(R.id.recyclerView).context,
            linearLayoutManager.orientation
        )
        this@Camps.findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(dividerItemDecoration)

        // HTTP REQUEST
        if (!this@Camps.isNetworkAvailable) {
            // Shows the no-connection error and skips the first request.
            NotClosingActivityExceptionHandler(
                this@Camps,
                "",
                this@Camps.resources.getString(R.string.error),
                this@Camps.resources.getString(R.string.error_not_connection),
                this@Camps.resources.getString(R.string.error_ok)
            )
            this@Camps.findViewById<RelativeLayout>(R.id.mainProgressbar).setGone()
            // This early return also skips the API token check below. When offline, that check
            // waits for a later onCreate.
            return
        }

        // New HTTP Request
        this@Camps.getCampsAsyncTask = VktGetCamps()
        // The first page is requested here, after the list has been set up.
        this@Camps.getCampsAsyncTask!!.execute(url)

        // Если NEW API не выдан
        if (user["NEW_API_TOKEN"] == "") {
            // A new token is requested only when the stored one is an empty string.
            getNewApiToken(this@Camps, vktSession)
        }

    }

    /**
     * Holds "all", "active" or "pause". It is set by the tab clicks and read by onRefresh, through
     * getApiUrl, to rebuild the URL of the current tab.
     */
    var currentFragment = "all"
    /**
     * One list is reused across loads. Each parsed response clears it, refills it and hands it to
     * a new adapter.
     */
    var camps: ArrayList<Camp>
    private lateinit var adapter: CampsListAdapter
    /**
     * Holds the whole parsed response, summary object included.
     */
    private lateinit var campsJsonArray: JSONArray
    /**
     * Written by doInBackground on the worker thread and read by onPostExecute on the main thread.
     * It carries "404", "500", "null_string_returned" or a stack trace into the error dialog.
     */
    var exceptionErrorText = ""
    private lateinit var vktSession: VktSessionManager
    /**
     * The session details loaded in onCreate. The request cookie takes its PHPSESSID value from
     * here, and onCreate checks NEW_API_TOKEN.
     */
    private lateinit var user: HashMap<String, String>

    /**
     * Fills camps during construction, so the list exists before any load can run.
     */
    init {
        camps = ArrayList()
    }

    /**
     * The class is inner so that it can read user and vktSession and write the activity's fields
     * and views. A new instance is created for each request.
     */
    private inner class VktGetCamps : AsyncTask<String, Void, String>() {
        /**
         * Marks this task's request as failed. It is not thrown anywhere; onPostExecute only
         * checks whether it is null.
         */
        private var exceptionToBeThrown: Exception? = null

        /**
         * Runs off the main thread. It returns the raw response body, or null after recording why
         * the request failed.
         */
        override fun doInBackground(vararg params: String): String? {
            var urlConnection: HttpURLConnection? = null
            try {
                val api_url = params[0]
                val url = URL(api_url)
                urlConnection = url.openConnection() as HttpURLConnection
                urlConnection.requestMethod = "GET"
                urlConnection.setRequestProperty("OS-HEADER", "android")
                // The session is sent as a cookie made from the stored PHPSESSID value plus a
                // fixed a=1 pair.
                urlConnection.setRequestProperty("Cookie", "PHPSESSID=" + user["PHPSESSID"] + "; a=1")
                urlConnection.connect()
                // Only 404 and 500 are matched here. For other error statuses, reading inputStream
                // throws an IOException, which the catch block records instead.
                when (urlConnection.responseCode) {
                    HttpURLConnection.HTTP_NOT_FOUND -> {
                        exceptionToBeThrown = MyNewException()
                        this@Camps.exceptionErrorText = "404"
                        return null
                    }
                    HttpURLConnection.HTTP_INTERNAL_ERROR -> {
                        exceptionToBeThrown = MyNewException()
                        this@Camps.exceptionErrorText = "500"
                        return null
                    }
                }

                // This guards against a null stream from the platform type and records it as its
                // own error code.
                val inputStream = urlConnection.inputStream ?: run {
                    exceptionToBeThrown = MyNewException()
                    this@Camps.exceptionErrorText = "null_string_returned"
                    return null
                }

                // use closes the reader after the whole body has been read into one string.
                return inputStream.bufferedReader().use { it.readText() }

            } catch (e: Exception) {
                // The full stack trace is turned into text so that the error dialog can include
                // it.
                val sw = StringWriter()
                e.printStackTrace(PrintWriter(sw))
                // Recorded for onPostExecute, which shows the error on the main thread.
                exceptionToBeThrown = e
                this@Camps.exceptionErrorText = sw.toString()
                return null
            } finally {
                // finally disconnects on every exit path, including the early null returns.
                if (urlConnection != null) {
                    urlConnection.disconnect()
                }
            }
        }

        /**
         * Runs on the main thread with doInBackground's result. The checks run in order: transport
         * failure, empty body, the fixed database message, authorization failure, then array
         * parsing.
         */
        override fun onPostExecute(api_response: String?) {
            // Stopping the swipe spinner here ends it for tab loads, paging and pull-to-refresh
            // alike.
            this@Camps.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
            this@Camps.findViewById<RelativeLayout>(R.id.mainProgressbar).setGone()
            super.onPostExecute(api_response)

            val mainProgressbar = this@Camps.findViewById<RelativeLayout>(R.id.mainProgressbar)
            // exceptionToBeThrown is set for 404, 500, a null stream and a failed request in
            // doInBackground. exceptionErrorText then carries that code or the stack trace into
            // the error dialog.
            if (exceptionToBeThrown != null) {
                mainProgressbar.setGone()
                JSONExceptionHandler(
                    this@Camps, exceptionErrorText,
                    this@Camps.resources.getString(R.string.error),
                    this@Camps.resources.getString(R.string.error_server_request),
                    this@Camps.resources.getString(R.string.error_ok)
                )
                return
            }

            // An empty body is shown as its own error code and the list is left as it was.
            if (api_response == "") {
                JSONExceptionHandler(
                    this@Camps, "empty_response",
                    this@Camps.resources.getString(R.string.error),
                    this@Camps.resources.getString(R.string.error_server_request),
                    this@Camps.resources.getString(R.string.error_ok)
                )
                return
            } else if (api_response == "Невмозожно установить соединение с базой данных, приносим свои извинения.") {
                // An exact match on one fixed server text is reported as db_bad rather than being
                // parsed.
                JSONExceptionHandler(
                    this@Camps, "db_bad",
                    this@Camps.resources.getString(R.string.error),
                    this@Camps.resources.getString(R.string.error_server_request),
                    this@Camps.resources.getString(R.string.error_ok)
                )
                return
            }
            // This tries the body as a JSON object first. A normal array response throws
            // JSONException here; it is ignored, and control moves on to the array parse.
            try {
                // api_response is not null here. Every path in doInBackground that returns null
                // also sets exceptionToBeThrown, which has already returned above.
                val authJsonObject = JSONObject(api_response!!)
                if (authJsonObject.has("desc")) {
                    // An authorization failure recreates the session and returns without touching
                    // the list.
                    if (authJsonObject["desc"] == "Authorization failed") {
                        // Recreate session
                        vktSession.recreateSession(this@Camps)
                        return
                    }
                }
            } catch (e:JSONException){
                // Do nothing
            }
            // The expected shape is an array whose first element is a summary object, followed by
            // one object per campaign.
            try {
                campsJsonArray = JSONArray(api_response)
                // The list is cleared before any branch, so both the empty case and the filled
                // case start from nothing.
                camps.clear()
                // Only the summary object is present - no campaigns
                if (campsJsonArray.length() == 1) {
                    // Notifying the existing adapter removes the old rows, because it shares the
                    // list that was just cleared.
                    this@Camps.findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
                    this@Camps.findViewById<TextView>(R.id.noCampsTextView).setVisible()
                    this@Camps.findViewById<RelativeLayout>(R.id.mainProgressbar).setGone()
                    this@Camps.findViewById<LinearLayout>(R.id.campsPagingLayout).setGone()
                } else {
                    // The summary object gives the balance plus the total, active and paused
                    // counts used for paging.
                    val firstArrayObject = campsJsonArray.getJSONObject(0)
                    this@Camps.balance = firstArrayObject.getString("balance")
                    val active_camps = firstArrayObject.getInt("active")
                    val allCampsCount = firstArrayObject.getInt("count")
                    val suspend_camps = firstArrayObject.getInt("paused")


                    // Set userNavBalance
                    if (this@Camps.findViewById<TextView>(R.id.navHeaderBalance) != null) {
                        this@Camps.findViewById<TextView>(R.id.navHeaderBalance).text = (balance?:"")
                    }
                    // The paging bar is hidden when the current tab's count is under 10. For
                    // example, the active tab with active=7 hides it. A count of exactly 10 shows
                    // the bar, but the right button is then unclickable at offset 0.
                    if (this@Camps.taskStatus == 0 && allCampsCount < 10) {
                        this@Camps.findViewById<LinearLayout>(R.id.campsPagingLayout).setGone()
                    } else if (this@Camps.taskStatus == 1 && active_camps < 10) {
                        this@Camps.findViewById<LinearLayout>(R.id.campsPagingLayout).setGone()
                    } else if (this@Camps.taskStatus == 2 && suspend_camps < 10) {
                        this@Camps.findViewById<LinearLayout>(R.id.campsPagingLayout).setGone()
                    } else {
                        this@Camps.findViewById<LinearLayout>(R.id.campsPagingLayout).setVisible()
                    }

                    // At offset 0 there is no previous page, so the left button is made
                    // unclickable and recoloured. Any other offset enables it.
                    if (this@Camps.offset == 0) {
                        this@Camps.findViewById<Button>(R.id.pagingLeft).isClickable = false
                        this@Camps.findViewById<Button>(R.id.pagingLeft).setTextColor(Color.parseColor("#6c6c70"))
                    } else {
                        this@Camps.findViewById<Button>(R.id.pagingLeft).isClickable = true
                        this@Camps.findViewById<Button>(R.id.pagingLeft).setTextColor(Color.parseColor("#4d8ff9"))
                    }
                    // Each pair of conditions is complementary for one status, so exactly one of
                    // them applies. For example, with count 25, offset 10 gives 20 < 25 and the
                    // button stays enabled; offset 20 gives 30 >= 25 and it is disabled.
                    if (this@Camps.taskStatus == 0 && this@Camps.offset + 10 >= allCampsCount) {
                        this@Camps.findViewById<Button>(R.id.pagingRight).isClickable = false
                        this@Camps.findViewById<Button>(R.id.pagingRight).setTextColor(Color.parseColor("#6c6c70"))
                    }
                    if (this@Camps.taskStatus == 0 && this@Camps.offset + 10 < allCampsCount) {
                        this@Camps.findViewById<Button>(R.id.pagingRight).isClickable = true
                        this@Camps.findViewById<Button>(R.id.pagingRight).setTextColor(Color.parseColor("#4d8ff9"))
                    }
                    if (this@Camps.taskStatus == 1 && this@Camps.offset + 10 >= active_camps) {
                        this@Camps.findViewById<Button>(R.id.pagingRight).isClickable = false
                        this@Camps.findViewById<Button>(R.id.pagingRight).setTextColor(Color.parseColor("#6c6c70"))
                    }
                    if (this@Camps.taskStatus == 1 && this@Camps.offset + 10 < active_camps) {
                        this@Camps.findViewById<Button>(R.id.pagingRight).isClickable = true
                        this@Camps.findViewById<Button>(R.id.pagingRight).setTextColor(Color.parseColor("#4d8ff9"))
                    }
                    if (this@Camps.taskStatus == 2 && this@Camps.offset + 10 >= suspend_camps) {
                        this@Camps.findViewById<Button>(R.id.pagingRight).isClickable = false
                        this@Camps.findViewById<Button>(R.id.pagingRight).setTextColor(Color.parseColor("#6c6c70"))
                    }
                    if (this@Camps.taskStatus == 2 && this@Camps.offset + 10 < suspend_camps) {
                        this@Camps.findViewById<Button>(R.id.pagingRight).isClickable = true
                        this@Camps.findViewById<Button>(R.id.pagingRight).setTextColor(Color.parseColor("#4d8ff9"))
                    }

                    val camp_item_size = campsJsonArray.length()
                    // Starts at 1 to skip the summary object at index 0.
                    for (i in 1 until camp_item_size) {
                        val object_item = campsJsonArray.getJSONObject(i)
                        val camps_url = object_item.getString("url")
                        var camp_name = object_item.getString("task_name")
                        val camp_type = object_item.getString("type_name")

                        // The fixed placeholder task name is swapped for "empty name" only when
                        // the default locale's display language is English. Other names and
                        // locales are kept as they are.
                        if ((Locale.getDefault().displayLanguage == "English"
                                    || Locale.getDefault().displayLanguage == "english")
                            && camp_name == "Без названия") {
                            camp_name = "empty name"
                        }
                        val camps_id_str = object_item.getString("id")
                        // id and wtype arrive as strings and are converted to Int for Camp.
                        val camps_id = Integer.parseInt(camps_id_str)
                        val camp_status = object_item.getString("status_name")
                        val camps_wtype = object_item.getString("wtype")
                        val camps_wtype_int = camps_wtype.toInt()

                        camps.add(
                            Camp(
                                camps_id,
                                camps_wtype_int,
                                camp_status,
                                camp_name,
                                camp_type,
                                camps_url
                            )
                        )
                    }
                    // A new adapter is built on the refilled list for every successful load, which
                    // replaces whatever the RecyclerView showed before.
                    adapter = CampsListAdapter(camps)
                    this@Camps.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
                }

            } catch (e: JSONException) {
            }

        }
    }

    /**
     * Builds the request URL for a tab from the current offset and taskStatus, so callers must set
     * those fields first. Unknown names fall back to the all-tab URL. Only "active" adds
     * moderation=0.
     */
    private fun getApiUrl(currentFragment: String): String {
        return when (currentFragment) {
            "all" ->
                "https://service.example/api/all.php?action=get_tasks&offset=${this@Camps.offset}&limit=10&taskType=0&v=1.1"
            "active" ->
                "https://service.example/api/all.php?action=get_tasks&offset=${this@Camps.offset}&status=${this@Camps.taskStatus}&moderation=0&limit=10&taskType=0&v=1.1"
            "pause" ->
                "https://service.example/api/all.php?action=get_tasks&offset=${this@Camps.offset}&status=${this@Camps.taskStatus}&limit=10&taskType=0&v=1.1"
            else ->
                "https://service.example/api/all.php?action=get_tasks&offset=${this@Camps.offset}&limit=10&taskType=0&v=1.1"
        }
    }

    /**
     * Reloads the current tab at the current offset, so a refresh keeps the page the user is on.
     * There is no connectivity check here; an offline request fails in doInBackground, and
     * onPostExecute then stops the spinner and shows the server error dialog.
     */
    override fun onRefresh() {

        // Get actual request URL
        val apiUrl = getApiUrl(this@Camps.currentFragment)

        this@Camps.findViewById<TextView>(R.id.noCampsTextView).setGone()
        this@Camps.findViewById<RelativeLayout>(R.id.mainProgressbar).setVisible()
        // Execute new api request
        this@Camps.getCampsAsyncTask = VktGetCamps()
        this@Camps.getCampsAsyncTask!!.execute(apiUrl)
    }

    //get the current status (online/offline)
    private val isNetworkAvailable: Boolean
        get() {
            // activeNetworkInfo is null when there is no default network, which counts as offline.
            // It also counts as offline when that network exists but is not connected.
            val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            return activeNetworkInfo != null && activeNetworkInfo.isConnected
        }
}
