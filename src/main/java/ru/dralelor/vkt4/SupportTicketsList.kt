/*
 * Shows the signed-in user's support tickets in a list. onCreate applies the theme and checks the
 * session. It then wires up the toolbar, the back button, pull-to-refresh and a button that opens
 * the send-ticket screen, and starts a VktGetTickets task. That task sends a GET request carrying
 * the session cookie on a background thread. Failures are recorded in exceptionErrorText instead
 * of being thrown. onPostExecute then runs on the main thread and does one of three things: shows
 * an error dialog, recreates the session on an authorization failure, or parses the tickets into
 * SupportTicket rows, installs a fresh adapter, sizes the list and opens the chosen ticket on tap.
 */
package ru.dralelor.vkt4

import android.annotation.SuppressLint
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.io.PrintWriter
import java.io.StringWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject
import ru.dralelor.vkt4.rv_adapters.SupportTicketsListAdapter
import ru.dralelor.vkt4.utils.setGone
import ru.dralelor.vkt4.utils.setVisible

/**
 * The activity is also the swipe layout's refresh listener, so a pull gesture calls onRefresh on
 * it.
 */
class SupportTicketsList : AppCompatActivity(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set once the options menu is inflated and null before that.
     */
    private var menu: Menu? = null

    /**
     * Every VktGetTickets run sends this URL unchanged. The user's session reaches the server only
     * through the Cookie header set in doInBackground.
     */
    val apiUrl = "https://service.example/api/all.php?action=get_tickets&ticket_category=0&t_uid="
    /**
     * Written on the background thread and read in onPostExecute. It holds "404", "500",
     * "null_string_returned" or the stack trace of a failed request.
     */
    var exceptionErrorText: String = ""

    /**
     * Assigned in onCreate before the first task starts. It is also used by logout and by
     * onPostExecute to recreate the session.
     */
    private lateinit var vktSession: VktSessionManager
    /**
     * Session details. doInBackground reads the "PHPSESSID" entry from this map to build the
     * Cookie header.
     */
    private lateinit var user: HashMap<String, String>
    /**
     * Replaced by a new list on each parse attempt and handed to the adapter.
     */
    var supportTickets: ArrayList<SupportTicket> = ArrayList()

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.support_tickets_menu, menu)
        this.menu = menu
        return true
    }

    override fun onBackPressed() {
        finish()
    }

    @SuppressLint("RestrictedApi")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        var consumed = true
        // consumed stays true for the five handled items. Any other item goes to the superclass,
        // and its result is returned instead.
        when (id) {
            R.id.action_logout -> {
                // finishAffinity closes this activity and the ones below it in the task, and then
                // the session is logged out.
                finishAffinity()
                vktSession.logoutUser()
            }
            R.id.action_use_rules -> startActivity(Intent(this, UseRules::class.java))
            R.id.action_about_programm -> startActivity(Intent(this, LicenseAgreement::class.java))
            R.id.action_about_programm_info -> startActivity(Intent(this, AboutApp::class.java))
            R.id.action_contacts -> startActivity(Intent(this, Contacts::class.java))
            else -> consumed = super.onOptionsItemSelected(item)
        }
        return consumed
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate and setContentView so that the inflated
        // views pick up the dark or light style.
        if (MyApplication.getInstance().isNightModeEnabled) {
            setTheme(R.style.ListActivityThemeDark)
        } else {
            setTheme(R.style.ListActivityThemeLight)
        }
        super.onCreate(savedInstanceState)

        vktSession = VktSessionManager(applicationContext)
        // The login check runs before getUserDetails reads the stored user map.
        vktSession.checkLogin()

        user = vktSession.getUserDetails()

        setContentView(R.layout.activity_support_tickets_list)
        val toolbar = findViewById<Toolbar>(R.id.support1_toolbar)
        setSupportActionBar(toolbar)

        val backButton = findViewById<ImageView>(R.id.backButton)
        backButton.setOnClickListener {
            finish()
        }
        val swipeLayout = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        swipeLayout.setOnRefreshListener(this)

        // First load. An AsyncTask instance can run only once, so this call and each refresh build
        // a new task.
        VktGetTickets().execute(apiUrl)

        val fab = findViewById<FloatingActionButton>(R.id.fab)
        fab.setOnClickListener {
            startActivity(Intent(this@SupportTicketsList, SupportSendTicket::class.java))
        }
    }

    override fun onRefresh() {
        VktGetTickets().execute(apiUrl)
    }

    /**
     * The inner class keeps a reference to the activity for findViewById, resources and the shared
     * fields.
     */
    @SuppressLint("StaticFieldLeak")
    inner class VktGetTickets : AsyncTask<String, Void, String>() {

        /**
         * Set whenever doInBackground gives up. onPostExecute checks it first, so a non-null value
         * always ends with an error dialog.
         */
        private var exceptionToBeThrown: Exception? = null

        override fun onPreExecute() {
            super.onPreExecute()
            val progressBar = findViewById<ProgressBar>(R.id.progressBar)
            progressBar.setVisible()
        }

        /**
         * Returns the body text, or null on a 404, a 500, a null stream or any exception. In each
         * null case both exceptionToBeThrown and exceptionErrorText are set.
         */
        override fun doInBackground(vararg strings: String?): String? {
            var urlConnection: HttpURLConnection? = null
            try {
                val url = URL(strings[0])
                urlConnection = url.openConnection() as HttpURLConnection
                urlConnection.requestMethod = "GET"
                urlConnection.setRequestProperty("OS-HEADER", "android")
                // The session id from the stored user details is sent as a cookie, together with
                // an extra a=1 pair.
                urlConnection.setRequestProperty("Cookie", "PHPSESSID=" + user["PHPSESSID"] + "; a=1")
                urlConnection.connect()
                // Only 404 and 500 are singled out. For any other status of 400 or above, reading
                // inputStream throws an IOException, which the catch block records as a stack
                // trace.
                val responseCode = urlConnection.responseCode
                if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    exceptionToBeThrown = MyNewException()
                    exceptionErrorText = "404"
                    return null
                }
                if (responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    exceptionToBeThrown = MyNewException()
                    exceptionErrorText = "500"
                    return null
                }
                val inputStream = urlConnection.inputStream
                if (inputStream == null) {
                    exceptionToBeThrown = MyNewException()
                    exceptionErrorText = "null_string_returned"
                    return null
                }
                // use closes the reader after readText has read the whole body as one string.
                return inputStream.bufferedReader().use { it.readText() }
            } catch (e: Exception) {
                // Kept for onPostExecute, which shows the error on the main thread.
                val exceptionAsString = StringWriter()
                e.printStackTrace(PrintWriter(exceptionAsString))
                exceptionToBeThrown = e
                exceptionErrorText = exceptionAsString.toString()
            } finally {
                // Runs on every exit path, including the early returns, so the connection is
                // always released.
                urlConnection?.disconnect()
            }
            return null
        }

        /**
         * Checks run in this order: recorded error, empty body, the fixed database message,
         * authorization failure, then ticket parsing.
         */
        override fun onPostExecute(s: String?) {
            val swipeLayout = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
            // The refresh spinner is stopped first, so it also stops when an error branch returns
            // early.
            swipeLayout.isRefreshing = false

            super.onPostExecute(s)
            if (exceptionToBeThrown != null) {
                JSONExceptionHandler(this@SupportTicketsList, exceptionErrorText, resources.getString(R.string.error),
                    resources.getString(R.string.error_server_request),
                        resources.getString(R.string.error_ok))
                return
            }
            // An empty body gets its own error code, "empty_response", instead of failing in JSON
            // parsing.
            if (s == "") {
                JSONExceptionHandler(this@SupportTicketsList, "empty_response", resources.getString(R.string.error),
                    resources.getString(R.string.error_server_request),
                        resources.getString(R.string.error_ok))
                return
            }
            // An exact text match on a fixed server message, reported as "db_bad". Any other
            // wording goes on to the JSON parsing below.
            if (s == "Невмозожно установить соединение с базой данных, приносим свои извинения.") {
                JSONExceptionHandler(this@SupportTicketsList, "db_bad", resources.getString(R.string.error),
                    resources.getString(R.string.error_server_request),
                        resources.getString(R.string.error_ok))
                return
            }

            try {
                val jsonObject = JSONObject(s)
                // An authorization-failure reply recreates the session and shows nothing else. A
                // body that is not a JSON object throws here, is ignored, and fails again in the
                // next try.
                if (jsonObject.has("desc") && jsonObject.get("desc") == "Authorization failed") {
                    vktSession.recreateSession(this@SupportTicketsList)
                    return
                }

            } catch (ignored: JSONException) {
            }
            try {
                // A new list, so a refresh replaces the previous tickets instead of appending to
                // them, and the shown adapter keeps its rows when the reply cannot be read.
                supportTickets = ArrayList()
                val jsonObject = JSONObject(s)
                // A missing "tickets" array throws a JSONException, which the catch below shows
                // with its stack trace.
                val ticketsArray = jsonObject.getJSONArray("tickets")
                val scale = resources.displayMetrics.density
                // Row height in dp, later multiplied by the display density to get pixels.
                val rowHeight = 106
                // Each ticket row adds a fixed height (in dp) to the list
                var sumHeight = 0
                for (i in 0 until ticketsArray.length()) {
                    sumHeight += rowHeight
                    val json = ticketsArray.getJSONObject(i)
                    val id = json.getString("id")
                    val message = json.getString("message")
                    val date = json.getString("date")
                    val status = json.getString("status")
                    // Status "1", "2" and "3" map to waiting, answered and closed. Any other value
                    // gets the generic "another" label.
                    val status_text: String = when {
                        status=="1" -> {
                            resources.getString(R.string.tickets_list_waiting_answer)
                        }
                        status=="2" -> {
                            resources.getString(R.string.tickets_list_ticket_answered)
                        }
                        status=="3" -> {
                            resources.getString(R.string.tickets_list_ticket_closed)
                        }
                        else -> {
                            resources.getString(R.string.tickets_list_another)
                        }
                    }
                    val category = json.getString("category")
                    // Categories "1" to "9" each have their own label. Any other value shares the
                    // same generic label used for status.
                    val category_text: String = when {
                        category=="1" -> {
                            resources.getString(R.string.tickets_list_withdraws)
                        }
                        category=="2" -> {
                            resources.getString(R.string.tickets_list_tech_1)
                        }
                        category=="3" -> {
                            resources.getString(R.string.tickets_list_tech_2)
                        }
                        category=="4" -> {
                            resources.getString(R.string.tickets_list_change_networks)
                        }
                        category=="5" -> {
                            resources.getString(R.string.tickets_list_bans)
                        }
                        category=="6" -> {
                            resources.getString(R.string.tickets_list_returns)
                        }
                        category=="7" -> {
                            resources.getString(R.string.tickets_list_payments)
                        }
                        category=="8" -> {
                            resources.getString(R.string.tickets_list_questions_and_suggestions)
                        }
                        category=="9" -> {
                            resources.getString(R.string.tickets_list_common_questions)
                        }
                        else -> {
                            resources.getString(R.string.tickets_list_another)
                        }
                    }
                    // If any of the five fields is missing, getString throws a JSONException
                    // before this line. The whole new list is then dropped and the previous
                    // adapter stays in place.
                    supportTickets.add(SupportTicket(id, message, date, status_text, category_text))
                }
                val adapter = SupportTicketsListAdapter(this@SupportTicketsList, supportTickets)
                val lv = findViewById<ListView>(R.id.ticketsList)
                lv.adapter = null
                lv.adapter = adapter

                val params = lv.layoutParams
                // List height comes from the row count. For example, 3 tickets give sumHeight 318
                // dp, and at density 2.0 that is 636 px.
                params.height = (sumHeight * scale).toInt()

                lv.onItemClickListener = AdapterView.OnItemClickListener { _, view, _, _ ->
                    val ticketId = view.getTag(R.string.tickets_list_support) as String
                    val ticketIntent = Intent(this@SupportTicketsList, SupportTicketMessages::class.java)
                    // The id reaches the messages screen as the "ticket_id" extra.
                    ticketIntent.putExtra("ticket_id", ticketId)
                    startActivity(ticketIntent)
                }
            } catch (e: JSONException) {
                JSONExceptionHandler(this@SupportTicketsList, Log.getStackTraceString(e), resources.getString(R.string.error),
                    resources.getString(R.string.error_occurred_while_processing_data),
                        resources.getString(R.string.error_ok))
            }
            // Reached after both a successful parse and a shown parse error. The early-return
            // branches above skip these lines.
            val progressBar = findViewById<ProgressBar>(R.id.progressBar)
            progressBar.setGone()
            swipeLayout.setVisible()
        }
    }
}
