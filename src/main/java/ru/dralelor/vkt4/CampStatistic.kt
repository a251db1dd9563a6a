/*
 * Shows one campaign's statistics screen. onCreate reads the campaign id from the launching intent
 * and starts VktGetCampStatRequest, and renderTaskInfoData then fills the views and the edit form
 * from the "task" → "task_info" object of the JSON reply. The start and stop buttons send a state
 * change through VktGetRequest, whose onPostExecute chooses a success overlay, an error overlay or
 * a dialog from the reply's "code" or "response" field. Both AsyncTasks build their session cookie
 * from the user map, record failures in the shared exceptionErrorText on the worker thread, and
 * report them from onPostExecute on the main thread. Once a state change has been sent,
 * shouldUpdateCamps makes both back paths relaunch Camps instead of just finishing.
 */
package ru.dralelor.vkt4

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.io.PrintWriter
import java.io.StringWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.HashMap
import java.util.Locale
import kotlin.math.roundToInt
import org.json.JSONException
import org.json.JSONObject
import ru.dralelor.vkt4.utils.setGone
import ru.dralelor.vkt4.utils.setVisible

/**
 * Implements OnRefreshListener so that a pull on the SwipeRefreshLayout calls onRefresh, which
 * reloads the same campaign's statistics.
 */
class CampStatistic : AppCompatActivity(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Holds the latest statistics task. onCreate and onRefresh assign a fresh instance each time
     * because an AsyncTask instance can be executed only once.
     */
    private var getCampStatAsyncTask: VktGetCampStatRequest? = null
    /**
     * The whole parsed reply of the last statistics request, kept after rendering. Only its
     * task.task_info object is passed on to renderTaskInfoData.
     */
    var taskInfoFullObj: JSONObject? = null
    /**
     * Style for every AlertDialog built through ContextThemeWrapper. It is chosen in onCreate
     * together with the activity theme, before any dialog can appear.
     */
    var dialogTheme: Int = 0
    /**
     * Starts as the "camp_id" intent extra, or 0 when the extra is absent, and is used to build
     * every request URL. renderTaskInfoData later overwrites it with the server's "id".
     */
    var campId: Int = 0
    /**
     * Pending state change: the start button sets 1 and the stop button sets 2.
     * VktGetRequest.onPostExecute handles the value -1 on its own path and every other value on a
     * second path.
     */
    var updateTaskState: Int = 0
    /**
     * Set to true as soon as start or stop is pressed. After that, onBackPressed and the back icon
     * reopen Camps instead of only finishing this screen.
     */
    var shouldUpdateCamps: Boolean = false
    var taskName: String? = null
    var taskType: String? = null
    var taskStatus: String? = null
    /**
     * Numeric "status" from the server. renderTaskInfoData picks the icon and the hidden buttons
     * for 1, for 2, or for any other value.
     */
    var taskStatusNumber: Int = 0
    /**
     * Numeric "type" from the server. Codes 3, 10 and 21 show the post-text row, and every other
     * code shows the URL row.
     */
    var taskIntType: Int = 0
    /**
     * Performer progress as a whole percent, computed with integer division in renderTaskInfoData.
     */
    var pbPercentage: Int = 0
    /**
     * Filled from the "sex" codes 0, 1 or 2. Any other code leaves whatever this field held
     * before.
     */
    var taskPerformersSexString: String? = null
    var taskUrl: String? = null
    var taskText: String? = null
    var fromTime: String? = null
    var untilTime: String? = null
    var dailyLimit: String? = null
    var newDailyLimit: String? = null
    var quantity: String? = null
    var encodedTaskName: String? = null
    private lateinit var user: HashMap<String, String>
    private lateinit var vktSession : VktSessionManager
    /**
     * Shared by both AsyncTasks. It is written on the worker thread when a request fails, holding
     * a status text, a marker word or a stack trace, and onPostExecute hands it to
     * JSONExceptionHandler.
     */
    var exceptionErrorText: String = ""

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.camp_stat_menu, menu)
        return true
    }

    override fun onBackPressed() {
        // NEW_TASK together with CLEAR_TASK removes this activity and every other activity in the
        // task. Camps therefore starts as the only screen after a start or stop request has been
        // sent.
        if (shouldUpdateCamps){
            val campsIntent = Intent(this@CampStatistic, Camps::class.java)
            campsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(campsIntent)
        }else{
            // No state change was sent from this screen, so the activity below it in the back
            // stack is shown again unchanged.
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        when (item.itemId) {
            R.id.action_logout -> {
                // finishAffinity closes this activity and those below it with the same affinity
                // before logoutUser runs.
                finishAffinity()
                vktSession.logoutUser()
            }
            R.id.action_about_programm_info -> {
                val intent = Intent(this, AboutApp::class.java)
                startActivity(intent)
            }
            R.id.action_about_programm -> {
                val intent = Intent(this, LicenseAgreement::class.java)
                startActivity(intent)
            }
            R.id.action_use_rules -> {
                val intent = Intent(this, UseRules::class.java)
                startActivity(intent)
            }
            R.id.action_contacts -> {
                val intent = Intent(this, Contacts::class.java)
                startActivity(intent)
            }
            else -> return super.onOptionsItemSelected(item)
        }

        // Returning true marks the click as consumed for every id handled above. Unknown ids go to
        // the superclass instead.
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The theme must be set before setContentView so that the inflated views use it.
        // dialogTheme is chosen in the same branch so dialogs match the activity.
        if (MyApplication.getInstance().isNightModeEnabled()) {
            setTheme(R.style.ListActivityThemeDark)
            dialogTheme = R.style.AlertDialogDarkTheme
        } else {
            setTheme(R.style.ListActivityThemeLight)
            dialogTheme = R.style.AlertDialogLightTheme
        }
        setContentView(R.layout.activity_camp_statistic)
        val toolbar: Toolbar = findViewById(R.id.campstat_toolbar)
        setSupportActionBar(toolbar)

        // session manager
        vktSession = VktSessionManager(applicationContext)
        // checkLogin is called before getUserDetails. user must be assigned before any request
        // task runs, because both tasks build their Cookie header from user["PHPSESSID"].
        vktSession.checkLogin()

        // get user data from session
        user = vktSession.getUserDetails()


        // Defaults to 0 when the extra is missing, and the first request then goes out with tid=0.
        campId = intent.getIntExtra("camp_id", 0)
        findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout).setOnRefreshListener(this)

        // Lifts the loading overlay above its sibling views. It is hidden at the end of a
        // successful render, or right away in the offline branch.
        findViewById<RelativeLayout>(R.id.loadingImage).bringToFront()
        val apiGetTaskInfoUrl = "https://dralelor.ru/api/all.php?action=get_order_stat&tid=" + campId

        // When offline, the method returns early. The back, delete, start, stop and update
        // listeners below are therefore attached only when the first request was started.
        if (isNetworkAvailable()) {
            getCampStatAsyncTask = VktGetCampStatRequest()
            getCampStatAsyncTask!!.execute(apiGetTaskInfoUrl)
        } else {
            findViewById<RelativeLayout>(R.id.loadingImage).setGone()
            // The handler is constructed only for its effect, which is an error dialog. It gets an
            // empty detail text and the no-connection strings.
            NotClosingActivityExceptionHandler(this@CampStatistic, "", resources.getString(R.string.error), resources.getString(R.string.error_not_connection), resources.getString(R.string.error_ok))
            return
        }

        findViewById<ImageView>(R.id.backToCampsButton).setOnClickListener {
            if (shouldUpdateCamps) {
                val campsIntent = Intent(this@CampStatistic, Camps::class.java)
                // CLEAR_TOP pops the activities above an existing Camps instance in the task,
                // rather than clearing the whole task as onBackPressed does.
                campsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(campsIntent)
            } else {
                finish()
            }
        }

        // Deleting the campaign and updating it are handled by listener objects that receive this
        // activity.
        findViewById<LinearLayout>(R.id.deleteCampButton).setOnClickListener(DeleteCampListener(this))

        // Both flags are set before the request starts, because onPostExecute reads
        // updateTaskState only when the reply arrives.
        findViewById<LinearLayout>(R.id.startCampButton).setOnClickListener {
            shouldUpdateCamps = true
            updateTaskState = 1
            // The small spinner stays visible while the request runs. VktGetRequest.onPostExecute
            // hides it as its first step.
            findViewById<ProgressBar>(R.id.littleProgressBar).bringToFront()
            findViewById<ProgressBar>(R.id.littleProgressBar).setVisible()
            val apiUrl = "https://dralelor.ru/api/all.php?action=set_task_state&task_id=" + campId + "&state=" + 1

            if (isNetworkAvailable()) {
                // A new VktGetRequest is built on every tap, because an AsyncTask instance
                // executes only once.
                VktGetRequest().execute(apiUrl)
            } else {
                findViewById<RelativeLayout>(R.id.loadingImage).setGone()
                findViewById<ProgressBar>(R.id.littleProgressBar).setGone()
                NotClosingActivityExceptionHandler(this@CampStatistic, "", resources.getString(R.string.error), resources.getString(R.string.error_not_connection), resources.getString(R.string.error_ok))
                // Offline: both spinners are hidden and an error dialog is shown. The flags set
                // above stay set, so back navigation still reopens Camps.
                return@setOnClickListener
            }
        }

        // Same flow as the start button, but with state 2.
        findViewById<LinearLayout>(R.id.stopCampButton).setOnClickListener {
            shouldUpdateCamps = true
            updateTaskState = 2
            findViewById<ProgressBar>(R.id.littleProgressBar).bringToFront()
            findViewById<ProgressBar>(R.id.littleProgressBar).setVisible()
            val apiUrl = "https://dralelor.ru/api/all.php?action=set_task_state&task_id=" + campId + "&state=" + 2
            if (isNetworkAvailable()) {
                VktGetRequest().execute(apiUrl)
            } else {
                findViewById<RelativeLayout>(R.id.loadingImage).setGone()
                findViewById<ProgressBar>(R.id.littleProgressBar).setGone()
                NotClosingActivityExceptionHandler(this@CampStatistic, "", resources.getString(R.string.error), resources.getString(R.string.error_not_connection), resources.getString(R.string.error_ok))
                return@setOnClickListener
            }
        }

        findViewById<Button>(R.id.updateTaskButton).setOnClickListener(UpdateTaskListener(this))

    }

    /**
     * Called by SwipeRefreshLayout. Unlike onCreate, it does not call isNetworkAvailable, so an
     * offline pull ends in onPostExecute through exceptionToBeThrown, which also clears the
     * refresh indicator.
     */
    override fun onRefresh() {
        val apiGetTaskInfoUrl = "https://dralelor.ru/api/all.php?action=get_order_stat&tid=" + campId
        getCampStatAsyncTask = VktGetCampStatRequest()
        getCampStatAsyncTask!!.execute(apiGetTaskInfoUrl)
    }

    /**
     * Returns true only when an active network exists and reports that it is connected. A null
     * active network yields false.
     */
    fun isNetworkAvailable(): Boolean {
        val connectivityManager = this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }

    /**
     * Reads task_info fields with getString, converting many of them with toInt. Any missing key
     * throws JSONException and jumps to the catch, before the loading overlay is hidden at the end
     * of the try.
     */
    private fun renderTaskInfoData(camp_stat: JSONObject) {
        try {
            // Replaces the intent-supplied id with the server's id, so later start and stop
            // requests use the value the server returned.
            campId = camp_stat.getString("id").toInt()
            taskIntType = camp_stat.getString("type").toInt()
            taskUrl = camp_stat.getString("url")
            taskText = camp_stat.getString("text")
            taskName = camp_stat.getString("task_name")
            // Compares the default locale's display-language name with two spellings. Only the
            // server's exact default task-name text is swapped for "empty name".
            if ((Locale.getDefault().displayLanguage == "English" || Locale.getDefault().displayLanguage == "english") && taskName == "Без названия"){
                taskName = "empty name"
            }
            taskType = camp_stat.getString("type_name")
            taskStatus = camp_stat.getString("status_name")
            taskStatusNumber = camp_stat.getString("status").toInt()
            // Rounds the price to two decimals. For example, 1.006 times 100 is 100.6, which
            // rounds to 101, and 101 divided by 100 gives 1.01.
            val price = ((camp_stat.getString("price").toDouble()*100).roundToInt()).toDouble()/100
            fromTime = camp_stat.getString("from_time")
            untilTime = camp_stat.getString("until_time")

            dailyLimit = camp_stat.getString("daily_limit")
            quantity = camp_stat.getString("quantity")

            val creationDate = camp_stat.getString("date")
            val spent = camp_stat.getString("spent")
            var townNames = camp_stat.getString("town_names")
            // An empty town list is shown as the all-towns resource text instead of a blank view.
            if (townNames == "") {
                townNames = getResources().getString(R.string.camps_stat_all_towns)
            }
            val minAge = camp_stat.getString("min_age")
            val maxAge = camp_stat.getString("max_age")
            val people = camp_stat.getString("people")
            val sex = camp_stat.getString("sex").toInt()

            // Maps 0, 1 and 2 to the all, female and male resource texts. Other codes match no
            // branch.
            if (sex == 0) {
                taskPerformersSexString = getResources().getString(R.string.camps_stat_all_sex)
            } else if (sex == 1) {
                taskPerformersSexString = getResources().getString(R.string.camps_stat_woman_sex)
            } else if (sex == 2) {
                taskPerformersSexString = getResources().getString(R.string.camps_stat_man_sex)
            }


            val intPeople = people.toInt()
            val intQuantity = camp_stat.getString("quantity").toInt()
            // The raw string "0" shows as 100 percent, which avoids dividing by zero. Otherwise
            // integer division truncates: 30 people of 120 gives 3000 / 120 = 25, and 1 of 3 gives
            // 33.
            pbPercentage = if (camp_stat.getString("quantity") == "0") 100 else intPeople * 100 / intQuantity
            findViewById<ProgressBar>(R.id.taskPerfProgressBar).progress = pbPercentage

            // Status 1 hides the start button and status 2 hides the stop button. Any other value
            // hides start, and also hides stop when "moderated" is 1.
            when (taskStatusNumber) {
                1 -> {
                    findViewById<ImageView>(R.id.taskActivityIcon).setImageResource(R.drawable.task_status_active)
                    findViewById<LinearLayout>(R.id.startCampButton).setGone()
                }
                2 -> {
                    findViewById<ImageView>(R.id.taskActivityIcon).setImageResource(R.drawable.task_status_pause)
                    findViewById<LinearLayout>(R.id.stopCampButton).setGone()
                }
                else -> {

                    // "moderated" is read only on this path, so replies with status 1 or 2 need
                    // not carry it.
                    if (camp_stat.getString("moderated").toInt() == 1) {
                        findViewById<ImageView>(R.id.taskActivityIcon).setImageResource(R.drawable.task_status_moderated)
                        findViewById<LinearLayout>(R.id.startCampButton).setGone()
                        findViewById<LinearLayout>(R.id.stopCampButton).setGone()
                    } else {
                        findViewById<ImageView>(R.id.taskActivityIcon).setImageResource(R.drawable.history_cancel)
                        findViewById<LinearLayout>(R.id.startCampButton).setGone()
                    }
                }
            }
            findViewById<TextView>(R.id.taskNameView).text = "$taskName"
            findViewById<TextView>(R.id.taskTypeView).text = "$taskType"
            // Only one of the two rows is made visible. Each row gets its resource label, a colon
            // and the value, with a bold span at the start.
            if (taskIntType == 3 || taskIntType == 10 || taskIntType == 21){
                findViewById<TextView>(R.id.taskTextView).setVisible()

                val mutableString = resources.getString(R.string.camp_stat_post_text) + ": " + taskText

                val boldSpan = StyleSpan(Typeface.BOLD)
                val mutableSpannableString = SpannableStringBuilder(mutableString)
                // Bolds characters 0 to 10 of the combined text, counted from the start of the
                // post-text label.
                mutableSpannableString.setSpan(boldSpan, 0, 11, Spanned.SPAN_INCLUSIVE_INCLUSIVE)

                findViewById<TextView>(R.id.taskTextView).text = mutableSpannableString
            }else{
                findViewById<TextView>(R.id.taskUrlView).setVisible()

                val mutableString = resources.getString(R.string.camp_stat_url) + ": " + taskUrl

                val boldSpan = StyleSpan(Typeface.BOLD)
                val mutableSpannableString = SpannableStringBuilder(mutableString)
                // Bolds characters 0 to 5 of the combined text, counted from the start of the URL
                // label.
                mutableSpannableString.setSpan(boldSpan, 0, 6, Spanned.SPAN_INCLUSIVE_INCLUSIVE)

                findViewById<TextView>(R.id.taskUrlView).text = mutableSpannableString
            }
            // The rounded Double is printed with toString, so a whole price such as 5 appears as
            // "5.0".
            findViewById<TextView>(R.id.taskPriceView).text = price.toString()
            findViewById<TextView>(R.id.creationDateView).text = creationDate
            findViewById<TextView>(R.id.moneySpentView).text = spent
            // Shows people as the raw server string and quantity as the parsed integer, joined by
            // the resource word.
            findViewById<TextView>(R.id.performersCountView).text =
                people + " " + getResources().getString(R.string.camps_stat_fromiz) + "  " + intQuantity
            findViewById<TextView>(R.id.townNamesView).text = townNames
            findViewById<TextView>(R.id.performersParamsView).text = taskPerformersSexString + " " + getResources().getString(
                R.string.camps_stat_from
            ) + " " + minAge + " " + getResources().getString(R.string.camps_stat_to) + " " + maxAge

            // Prefills the edit fields with the current server values, so the update form starts
            // from what the server holds.
            findViewById<EditText>(R.id.taskNameEdittext).setText(taskName)
            findViewById<EditText>(R.id.taskBeginTime).setText(fromTime)
            findViewById<EditText>(R.id.taskFinishTime).setText(untilTime)
            findViewById<EditText>(R.id.taskDailyLimit).setText(dailyLimit)
            findViewById<EditText>(R.id.taskQuantity).setText(quantity)

            // The overlay is hidden only after every view has been filled, so a parse error leaves
            // it in place behind the error dialog.
            findViewById<RelativeLayout>(R.id.loadingImage).setGone()
        } catch (e: JSONException) {
            // Turns the stack trace into text, which JSONExceptionHandler receives as its detail
            // string.
            val sw = StringWriter()
            e.printStackTrace(PrintWriter(sw))
            val exceptionAsString = sw.toString()
            JSONExceptionHandler(this@CampStatistic, exceptionAsString, resources.getString(R.string.error), resources.getString(R.string.error_occurred_while_processing_data), resources.getString(R.string.error_ok))
        }

    }

    // start or pause campaign
    inner class VktGetRequest : AsyncTask<String, Void, String>() {
        val statistic = this@CampStatistic
        /**
         * Set on the worker thread and checked first in onPostExecute. When it is non-null,
         * doInBackground returned null.
         */
        private var exceptionToBeThrown: Exception? = null

        /**
         * Sends a GET to urls[0] with OS-HEADER and the session cookie. Status 404 or 500 becomes
         * a MyNewException with exceptionErrorText "404" or "500"; otherwise the body is read as
         * text.
         */
        override fun doInBackground(vararg urls: String): String? {
            var urlConnection: HttpURLConnection? = null
            try {
                val apiUrl = urls[0]
                val url = URL(apiUrl)
                urlConnection = url.openConnection() as HttpURLConnection
                urlConnection.requestMethod = "GET"
                urlConnection.setRequestProperty("OS-HEADER", "android")
                // String concatenation turns a missing PHPSESSID entry into the literal text
                // "null" inside the cookie.
                urlConnection.setRequestProperty(
                    "Cookie",
                    "PHPSESSID=" + user["PHPSESSID"] + "; a=1"
                )
                urlConnection.connect()

                val status = urlConnection.responseCode
                // Only 404 and 500 are checked here. For other statuses of 400 and above,
                // HttpURLConnection's inputStream throws, and the catch records the stack trace
                // instead.
                if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                    exceptionToBeThrown = MyNewException()
                    exceptionErrorText = "404"
                    return null
                }
                if (status == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    exceptionToBeThrown = MyNewException()
                    exceptionErrorText = "500"
                    return null
                }

                val bufferedReader = urlConnection.inputStream?.bufferedReader()
                if (bufferedReader != null) {
                    // use closes the reader after readText, even when reading throws.
                    return bufferedReader.use { it.readText() }
                } else {
                    exceptionToBeThrown = MyNewException()
                    exceptionErrorText = "null_string_returned"
                    return null
                }

            } catch (e: Exception) {

                val sw = StringWriter()
                e.printStackTrace(PrintWriter(sw))
                // Recorded for onPostExecute, which shows the error on the main thread.
                exceptionToBeThrown = e
                exceptionErrorText = sw.toString()
                return null
            } finally {
                // disconnect runs on every path, including the early returns above.
                urlConnection?.disconnect()
            }
        }

        /**
         * Runs on the main thread in this order: hide the spinner, report a recorded failure,
         * reject an empty body, reject the fixed database-error text, then parse the JSON.
         */
        override fun onPostExecute(api_response: String?) {
            findViewById<ProgressBar>(R.id.littleProgressBar).visibility = View.GONE

            if (exceptionToBeThrown != null) {
                JSONExceptionHandler(
                    this@CampStatistic,
                    exceptionErrorText,
                    resources.getString(R.string.error),
                    resources.getString(R.string.error_server_request),
                    resources.getString(R.string.error_ok)
                )
                return
            }
            if (api_response == "") {
                JSONExceptionHandler(
                    this@CampStatistic,
                    "empty_response",
                    resources.getString(R.string.error),
                    resources.getString(R.string.error_server_request),
                    resources.getString(R.string.error_ok)
                )
                return
            }
            // Matches the server's fixed plain-text database error message verbatim, so it is
            // reported as "db_bad" instead of as a JSON parse failure.
            if (api_response == "Невмозожно установить соединение с базой данных, приносим свои извинения."){
                JSONExceptionHandler(
                    this@CampStatistic,
                    "db_bad",
                    resources.getString(R.string.error),
                    resources.getString(R.string.error_server_request),
                    resources.getString(R.string.error_ok)
                )
                return
            }

            try {
                // The !! holds because every null return from doInBackground also sets
                // exceptionToBeThrown, which was handled above.
                val jsonObj = JSONObject(api_response!!)
                // For state -1, only "code" matters. 200 shows the success overlay and posts
                // StopSuccessRunnable after 2000 ms, any other code opens a dialog with "desc",
                // and a reply without "code" does nothing visible.
                if (updateTaskState == -1) {
                    if (jsonObj.has("code")) {
                        if (jsonObj.getInt("code") == 200) {
                            findViewById<RelativeLayout>(R.id.littleProgressBarSuccess).bringToFront()
                            findViewById<RelativeLayout>(R.id.littleProgressBarSuccess).visibility =
                                View.VISIBLE
                            findViewById<RelativeLayout>(R.id.littleProgressBarSuccess)
                                .postDelayed(StopSuccessRunnable(this), 2000)
                        } else {
                            // The dialog is wrapped in dialogTheme. The button colour is set after
                            // show(), because AlertDialog.getButton returns null until the dialog
                            // has been created.
                            val alertDialogBuilder = AlertDialog.Builder(
                                ContextThemeWrapper(
                                    this@CampStatistic,
                                    dialogTheme
                                )
                            )

                            alertDialogBuilder.setTitle(getResources().getString(R.string.camps_stat_error_occured))
                                .setIcon(R.drawable.customdialog_error_icon)
                                .setMessage(jsonObj.getString("desc"))
                                .setCancelable(true).setPositiveButton(
                                    "Ок",
                                    OkDialogListener
                                )
                            val alert = alertDialogBuilder.create()
                            alert.show()
                            alert.getButton(AlertDialog.BUTTON_POSITIVE)
                                .setTextColor(
                                    ContextCompat.getColor(
                                        this@CampStatistic,
                                        if (MyApplication.getInstance()
                                                .isNightModeEnabled()
                                        ) R.color.vkt_dialog_buttons_colors_dark else R.color.vkt_dialog_buttons_colors_light
                                    )
                                )
                        }
                    }
                } else {
                    // For other states, "code" is checked first and "response" second. A reply
                    // with neither key only clears the spinner.
                    if (jsonObj.has("code")) {
                        if (jsonObj.getInt("code") == 200) {
                            findViewById<RelativeLayout>(R.id.littleProgressBarSuccess).bringToFront()
                            findViewById<RelativeLayout>(R.id.littleProgressBarSuccess).visibility =
                                View.VISIBLE
                            findViewById<RelativeLayout>(R.id.littleProgressBarSuccess)
                                .postDelayed(StartSuccessRunnable(this), 2000)
                        } else {
                            val alertDialogBuilder = AlertDialog.Builder(
                                ContextThemeWrapper(
                                    this@CampStatistic,
                                    dialogTheme
                                )
                            )

                            alertDialogBuilder.setTitle(getResources().getString(R.string.camps_stat_error_occured))
                                .setIcon(R.drawable.customdialog_error_icon)
                                .setMessage(jsonObj.getString("desc"))
                                .setCancelable(true).setPositiveButton(
                                    "Ок",
                                    OkDialogListener
                                )
                            val alert = alertDialogBuilder.create()
                            alert.show()
                            alert.getButton(AlertDialog.BUTTON_POSITIVE)
                                .setTextColor(
                                    ContextCompat.getColor(
                                        this@CampStatistic,
                                        if (MyApplication.getInstance()
                                                .isNightModeEnabled()
                                        ) R.color.vkt_dialog_buttons_colors_dark else R.color.vkt_dialog_buttons_colors_light
                                    )
                                )
                        }
                    } else if (jsonObj.has("response")) {
                        // response 1 shows the success overlay with ResponseSuccessRunnable. Any
                        // other integer shows the error overlay and posts ResponseErrorRunnable,
                        // both after 2000 ms.
                        if (jsonObj.getInt("response") == 1) {
                            findViewById<RelativeLayout>(R.id.littleProgressBarSuccess).bringToFront()
                            findViewById<RelativeLayout>(R.id.littleProgressBarSuccess).setVisible()
                            findViewById<RelativeLayout>(R.id.littleProgressBarSuccess)
                                .postDelayed(ResponseSuccessRunnable(this), 2000)
                        } else {
                            findViewById<RelativeLayout>(R.id.littleProgressBarError).bringToFront()
                            findViewById<RelativeLayout>(R.id.littleProgressBarError).setVisible()
                            findViewById<RelativeLayout>(R.id.littleProgressBarError)
                                .postDelayed(ResponseErrorRunnable(this), 2000)
                        }
                    }
                }
            } catch (e: JSONException) {
                // Covers unparsable text and missing or mistyped "code", "desc" or "response"
                // values, and reports them as a data-processing error.
                val sw = StringWriter()
                e.printStackTrace(PrintWriter(sw))
                val exceptionAsString = sw.toString()
                JSONExceptionHandler(
                    this@CampStatistic,
                    exceptionAsString,
                    resources.getString(R.string.error),
                    resources.getString(R.string.error_occurred_while_processing_data),
                    resources.getString(R.string.error_ok)
                )
            }
        }
    }

    /**
     * Fetches the campaign statistics with the same request and failure recording as
     * VktGetRequest. Its onPostExecute also stops the swipe indicator and checks for an
     * authorization failure before rendering.
     */
    private inner class VktGetCampStatRequest : AsyncTask<String, Void, String>() {
        private var exceptionToBeThrown: Exception? = null

        override fun doInBackground(vararg urls: String): String? {
            var urlConnection: HttpURLConnection? = null
            try {
                val apiUrl = urls[0]
                val url = URL(apiUrl)
                urlConnection = url.openConnection() as HttpURLConnection
                urlConnection.requestMethod = "GET"
                urlConnection.setRequestProperty("OS-HEADER", "android")
                // Builds the same cookie as VktGetRequest, with "null" in it when the map has no
                // PHPSESSID.
                urlConnection.setRequestProperty("Cookie","PHPSESSID=" + user.get("PHPSESSID") + "; a=1")
                urlConnection.connect()

                // Status 404 and 500 are recorded as text. Other error statuses throw from
                // inputStream and are recorded as stack traces.
                val status = urlConnection.responseCode
                if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                    exceptionToBeThrown = MyNewException()
                    exceptionErrorText = "404"
                    return null
                }
                if (status == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    exceptionToBeThrown = MyNewException()
                    exceptionErrorText = "500"
                    return null
                }
                val bufferedReader = urlConnection.inputStream?.bufferedReader()
                if (bufferedReader != null){
                    // returning json string
                    return bufferedReader.use { it.readText() }
                }else{
                    exceptionToBeThrown = MyNewException()
                    exceptionErrorText = "null_string_returned"
                    return null
                }

            } catch (e: Exception) {
                val sw = StringWriter()
                e.printStackTrace(PrintWriter(sw))
                exceptionToBeThrown = e
                exceptionErrorText = sw.toString()
                return null
            } finally {
                // The connection is released on every path, including the early returns.
                urlConnection?.disconnect()
            }
        }

        /**
         * Both spinners are reset first, so the refresh indicator stops on every outcome,
         * including errors.
         */
        override fun onPostExecute(api_response: String?) {

            findViewById<ProgressBar>(R.id.littleProgressBar).visibility = View.GONE
            findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout).isRefreshing = false
            if (exceptionToBeThrown != null) {
                JSONExceptionHandler(
                    this@CampStatistic,
                    exceptionErrorText,
                    resources.getString(R.string.error),
                    resources.getString(R.string.error_server_request),
                    resources.getString(R.string.error_ok)
                )
                return
            }
            if (api_response == "") {
                JSONExceptionHandler(
                    this@CampStatistic,
                    "empty_response",
                    resources.getString(R.string.error),
                    resources.getString(R.string.error_server_request),
                    resources.getString(R.string.error_ok)
                )
                return
            }
            if (api_response == "Невмозожно установить соединение с базой данных, приносим свои извинения."){
                JSONExceptionHandler(
                    this@CampStatistic,
                    "db_bad",
                    resources.getString(R.string.error),
                    resources.getString(R.string.error_server_request),
                    resources.getString(R.string.error_ok)
                )
                return
            }

            try {
                val jsonObj = JSONObject(api_response!!)
                // The first parse only looks for an authorization failure, then hands the activity
                // to recreateSession and stops. A parse error here is swallowed because the next
                // try parses the same text again and reports it.
                if (jsonObj.has("desc") && jsonObj.get("desc") == "Authorization failed"){
                    vktSession.recreateSession(this@CampStatistic)
                    return
                }
            }catch (e: JSONException){}

            try {
                // Expects the statistics under task.task_info. A missing level throws
                // JSONException here, while renderTaskInfoData catches its own field errors.
                taskInfoFullObj = JSONObject(api_response!!)
                renderTaskInfoData(taskInfoFullObj!!.getJSONObject("task").getJSONObject("task_info"))
            } catch (e: JSONException) {
                val sw = StringWriter()
                e.printStackTrace(PrintWriter(sw))
                val exceptionAsString = sw.toString()
                JSONExceptionHandler(
                    this@CampStatistic,
                    exceptionAsString,
                    resources.getString(R.string.error),
                    resources.getString(
                        R.string.error_occurred_while_processing_data
                    ),
                    resources.getString(R.string.error_ok)
                )
            }

        }
    }
}
