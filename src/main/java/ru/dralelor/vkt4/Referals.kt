/*
 * Shows the signed-in user's referral list, referral link, partnership income and referral count,
 * and lets the user page through and re-sort that list. onCreate applies the day or night theme,
 * wires the back, share, paging and sorting controls, and starts VktGetUserinfo, which loads the
 * first page together with the link and totals. Paging and sorting change referalsOffset or
 * referals_sorted_by and start VktGetRefs, which refetches only the list. Both tasks fetch on a
 * background thread. Then, on the main thread, they clear and refill the shared referalsItems,
 * resize the list, toggle the paging buttons and hide the progress overlay. The share button works
 * only after the user-info response has set refLink.
 */
package ru.dralelor.vkt4

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.Toolbar
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject
import ru.dralelor.vkt4.utils.setGone
import ru.dralelor.vkt4.utils.setVisible

/**
 * These fields are shared between the click handlers and both background tasks. They are touched
 * on the main thread, except user, which doInBackground reads to build the session cookie.
 */
class Referals : AppCompatActivity() {
    /**
     * Created in onCreate from the application context. It is used for the login check, for logout
     * and for session recreation after a failed authorization.
     */
    private lateinit var vktSession: VktSessionManager
    /**
     * Read once in onCreate. Its PHPSESSID entry becomes the Cookie header of every request made
     * by both tasks.
     */
    private lateinit var user: HashMap<String, String>
    /**
     * Holds the one user-info task started at the end of onCreate.
     */
    private var getUserinfoAsyncTask: VktGetUserinfo? = null
    /**
     * Built from the response id by VktGetUserinfo. It is lateinit, so shareRefLinkIntent checks
     * isInitialized before reading it.
     */
    private lateinit var refLink:String
    /**
     * Server sort code sent as sorted_by. It is 1, 3 or 5 for spinner positions 0, 1 and 2, and
     * starts at 1 to match the first spinner entry.
     */
    var referals_sorted_by = 1
    /**
     * Row offset of the current page. The paging buttons move it in steps of 10, and a sort change
     * resets it to 0.
     */
    var referalsOffset = 0
    /**
     * Page size sent as limit. The paging steps and the row cap in both tasks use a literal 10 of
     * their own.
     */
    var referals_limit = 10
    /**
     * Total referral count, taken from the first element of ref_count in the user-info response.
     */
    var referals_total_count: Int = 0
    /**
     * Rows of the page on screen. Each response clears and refills it, and the row dialogs read it
     * by position.
     */
    var referalsItems = ArrayList<ReferalsItem>()
    /**
     * Rebuilt over referalsItems after each successful parse. It stays null until the first one,
     * which is why the finally blocks call it with ?.
     */
    var referalsAdapter: ReferalsListAdapter? = null
    /**
     * Becomes true on the first touch or key event and is never reset. It keeps the Spinner's
     * automatic first selection from triggering a reload.
     */
    var userIsInteracting = false
    /**
     * Dialog style chosen alongside the activity theme in onCreate and used for the referral
     * detail dialogs.
     */
    var dialogTheme = 0

    override fun onBackPressed() {
        // Closes only this activity.
        finish()
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        userIsInteracting = true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.referals_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_about_programm -> {startActivity(Intent(this, LicenseAgreement::class.java)); true}
            R.id.action_about_programm_info -> {startActivity(Intent(this, AboutApp::class.java)); true}
            R.id.action_contacts -> {startActivity(Intent(this, Contacts::class.java));true}
            // finishAffinity closes this activity and those below it in the task before the
            // session is logged out.
            R.id.action_logout -> {finishAffinity();vktSession.logoutUser();true}
            else -> super.onOptionsItemSelected(item)
        }
    }

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {

        // The theme is set before super.onCreate and setContentView so the toolbar and list
        // inflate with it. The matching dialog style is stored for later dialogs.
        if (MyApplication.getInstance().isNightModeEnabled()) {
            setTheme(R.style.ListActivityThemeDark)
            dialogTheme = R.style.AlertDialogDarkTheme
        }
        else {
            setTheme(R.style.ListActivityThemeLight)
            dialogTheme = R.style.AlertDialogLightTheme
        }

        super.onCreate(savedInstanceState)
        vktSession = VktSessionManager(applicationContext)
        // Runs the session's login check before user details are read for the request cookies.
        vktSession.checkLogin()
        user = vktSession.getUserDetails()
        setContentView(R.layout.activity_referals)
        setSupportActionBar(findViewById<Toolbar>(R.id.referals_toolbar))
        findViewById<ImageView>(R.id.backButton).setOnClickListener {
            finish()
        }

        findViewById<ImageView>(R.id.shareRefLinkButton).setOnClickListener {
           shareRefLinkIntent()
        }

        // Starting label is 0 - 10. Every label shows offset to offset + 10.
        findViewById<TextView>(R.id.pagingNumber).text = referalsOffset.toString() + " - " + (referalsOffset + 10).toString()
        findViewById<Button>(R.id.pagingLeft).setOnClickListener {
            // Moves back one page and clamps at zero. From offset 20 the label becomes 10 - 20,
            // and from 0 it stays 0 - 10.
            referalsOffset -= 10
            if (referalsOffset < 0) referalsOffset = 0
            // Without a connection only an error dialog appears. The offset has already changed,
            // but no request is sent and the label keeps its old text.
            if (!isNetworkAvailable()) {
                NotClosingActivityExceptionHandler(this@Referals, "", resources.getString(R.string.error), resources.getString(R.string.error_not_connection), resources.getString(R.string.error_ok))
            }
            else {
                findViewById<TextView>(R.id.pagingNumber).text = referalsOffset.toString() + " - " + (referalsOffset + 10).toString()
                // The query carries limit, sort code and offset. With offset 10 and the default
                // sort it asks for limit=10, sorted_by=1, offset=10.
                val addr = "https://service.example/api/all.php?action=get_refs&limit=" + referals_limit.toString() + "&sorted_by=" + referals_sorted_by.toString() + "&offset=" + referalsOffset.toString()
                // The overlay shown here is hidden again in VktGetRefs.onPostExecute.
                findViewById<RelativeLayout>(R.id.mainProgressbar).setVisible()
                VktGetRefs().execute(addr)
            }
        }

        findViewById<Button>(R.id.pagingRight).setOnClickListener {
            // Moves forward one page with no upper bound here. After a page comes back with fewer
            // than 10 rows, the task disables this button.
            referalsOffset += 10
            // Unlike the left button, the label here is updated before the connection check.
            findViewById<TextView>(R.id.pagingNumber).text = referalsOffset.toString() + " - " + (referalsOffset + 10).toString()
            if (!isNetworkAvailable()) {
                NotClosingActivityExceptionHandler(this@Referals, "", resources.getString(R.string.error), resources.getString(R.string.error_not_connection), resources.getString(R.string.error_ok))
            }
            else {
                val addr = "https://service.example/api/all.php?action=get_refs&limit=" + referals_limit.toString() + "&sorted_by=" + referals_sorted_by.toString() + "&offset=" + referalsOffset.toString()
                findViewById<RelativeLayout>(R.id.mainProgressbar).setVisible()
                VktGetRefs().execute(addr)
            }
        }

        val spinner = findViewById<Spinner>(R.id.referals_sorting_spinner)
        // Entry order matches the position mapping in onItemSelected: registration date, total
        // income, last activity.
        val items = arrayOf(resources.getString(R.string.referals_sorted_by_reg_date),resources.getString(R.string.referals_sorted_by_income), resources.getString(R.string.referals_sorted_by_last_active))
        val adapter = ArrayAdapter(this@Referals, R.layout.spinner_layout, items)
        adapter.setDropDownViewResource(R.layout.spinner_layout)
        spinner.adapter = adapter
        spinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener{
            override fun onItemSelected(
                parentView: AdapterView<*>?,
                selectedItemView: View,
                position: Int,
                id: Long
            ) {
                // Ignores selections made before the user has touched the screen, such as the one
                // the Spinner reports when first laid out.
                if(userIsInteracting) {
                     // Maps position to server sort code, so position 1 sends sorted_by=3. Any
                     // other position keeps the current code.
                     referals_sorted_by = when(position){
                        0 -> 1 //Дата регистрации
                        1 -> 3 //Cуммарный доход
                        2 -> 5 //Дата последней активности
                        else -> referals_sorted_by
                     }
                    if (!isNetworkAvailable()) {
                        NotClosingActivityExceptionHandler(this@Referals, "", resources.getString(R.string.error), resources.getString(R.string.error_not_connection), resources.getString(R.string.error_ok))
                    }
                    else {
                        // A new sort order starts again from the first page.
                        referalsOffset = 0
                        findViewById<TextView>(R.id.pagingNumber).text = referalsOffset.toString() + " - " + (referalsOffset + 10).toString()
                        val addr = "https://service.example/api/all.php?action=get_refs&limit=" + referals_limit.toString() + "&sorted_by=" + referals_sorted_by.toString() + "&offset=" + referalsOffset.toString()
                        findViewById<RelativeLayout>(R.id.mainProgressbar).setVisible()
                        VktGetRefs().execute(addr)
                    }
                }
            }
            override fun onNothingSelected(parentView: AdapterView<*>?) {
            }
        }

        // The initial load goes through user info rather than VktGetRefs, so the first page, link,
        // income and count all arrive in one response.
        getUserinfoAsyncTask = VktGetUserinfo()
        getUserinfoAsyncTask!!.execute("https://service.example/api/all.php?action=get_userinfo_full&sorted=0")
    }

    /**
     * Builds a share chooser for the referral link over every activity that accepts ACTION_SEND
     * with text/plain. It reads refLink, which is assigned when the user-info response arrives;
     * until then a tap does nothing.
     */
    private fun shareRefLinkIntent(){
        // A tap before the user-info response, or after one that failed, does nothing.
        if (!::refLink.isInitialized) return
        val targetedShare = ArrayList<Intent>()
        val blockedShare= ArrayList<Intent>()


        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND

        sendIntent.type = "text/plain"
        // Lists every activity able to take a plain-text send. If there are none, nothing happens
        // and no toast is shown.
        val resInfo = packageManager.queryIntentActivities(sendIntent, 0)

        if (!resInfo.isEmpty()) {
            for (resolver in resInfo) {
                val packageName = resolver.activityInfo.packageName

                // Packages whose lowercased name contains one of five fixed fragments go to
                // targetedShare, and every other package goes to blockedShare. Both kinds get the
                // same explicit-component intent carrying the same text.
                if (packageName.lowercase().contains("com.vkontakte.android") || packageName.lowercase().contains("com.whatsapp") || packageName.lowercase().contains(
                        "com.viber") || packageName.lowercase().contains("org.telegram") || packageName.lowercase().contains("ru.ok.android")
                ) {

                    val intent = Intent()
                    intent.component = ComponentName(packageName, resolver.activityInfo.name)

                    intent.action = Intent.ACTION_SEND
                    intent.type = "text/plain"

                    // The shared text is a fixed phrase followed by refLink.
                    intent.putExtra(Intent.EXTRA_TEXT, "Присоединяйся к ExampleService: $refLink")
                    intent.setPackage(packageName)
                    targetedShare.add(intent)
                    continue
                }
                else{
                    val intent = Intent()
                    intent.component = ComponentName(packageName, resolver.activityInfo.name)

                    intent.action = Intent.ACTION_SEND
                    intent.type = "text/plain"

                    intent.putExtra(Intent.EXTRA_TEXT, "Присоединяйся к ExampleService: $refLink")
                    intent.setPackage(packageName)
                    blockedShare.add(intent)
                    continue
                }

            }
            if(targetedShare.isEmpty() && blockedShare.isEmpty()){
                Toast.makeText(applicationContext,"Не можем найти приложение для обработки данной ссылки",Toast.LENGTH_SHORT).show()
            }
            else {
                // Preferred messengers come first, the rest are added after them
                val chooserIntent = targetedShare.clone() as ArrayList<Intent?>
                chooserIntent.addAll(blockedShare)
                // The first intent becomes the chooser's main target, and the rest are passed as
                // initial intents. With two preferred and three other apps, the chooser gets one
                // main target and four extra entries.
                val openInChooser = Intent.createChooser(chooserIntent.removeAt(0), "Choose app to share")
                openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, chooserIntent.toTypedArray())

                startActivity(openInChooser)
            }
        }
    }

    private fun isNetworkAvailable(): Boolean {
        // Uses the older active-network API. It returns true only when an active network exists
        // and reports connected; no request is made to test it.
        val connectivityManager = this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }

    /**
     * Fetches the full user-info response. On the main thread it fills the first page and the
     * link, income and count views, or shows the empty state.
     */
    private inner class VktGetUserinfo : AsyncTask<String?, Void?, String?>() {
        /**
         * Set in doInBackground and read in onPostExecute, which AsyncTask runs after
         * doInBackground has returned.
         */
        var exceptionToBeThrown: Exception? = null
        override fun doInBackground(vararg params: String?): String? {
            var data: String? = null
            var urlConnection: HttpURLConnection? = null

            try {
                // params[0] is the full address built by the caller.
                val url = URL(params[0])

                urlConnection = url.openConnection() as HttpURLConnection

                urlConnection.requestMethod = "GET"

                // Both headers are set before connect. The cookie text is PHPSESSID= followed by
                // the stored value and then ; a=1.
                urlConnection.setRequestProperty(
                    "OS-HEADER",
                    "android"
                )
                urlConnection.setRequestProperty(
                    "Cookie",
                    "PHPSESSID=" + user["PHPSESSID"] + "; a=1"
                )

                urlConnection.connect()
                // 404 and 500 become an error without the body being read. Other error codes fall
                // through to inputStream, which throws for them, and the catch below records it.
                if (urlConnection.responseCode== HttpURLConnection.HTTP_NOT_FOUND || urlConnection.responseCode== HttpURLConnection.HTTP_INTERNAL_ERROR){
                    exceptionToBeThrown = MyNewException()
                    return null
                }
                val inputStream = urlConnection.inputStream ?: run {
                    exceptionToBeThrown = MyNewException()
                    return null
                }

                // The whole body is read as text, and use closes the reader.
                data = inputStream.bufferedReader().use { it.readText() }
            } catch (e: Exception) {
                // Any failure, including a malformed address or an I/O error, is recorded instead
                // of thrown, so onPostExecute can show a dialog.
                exceptionToBeThrown = e
            } finally {
                // Runs on every path, including the early returns above.
                urlConnection?.disconnect()
            }
            // Null after any failure; onPostExecute tells failure apart by exceptionToBeThrown.
            return data
        }

        override fun onPostExecute(api_response: String?) {
            super.onPostExecute(api_response)
            // Any recorded failure is reported with the code 500, whatever its cause.
            if (exceptionToBeThrown != null) {
                findViewById<RelativeLayout>(R.id.mainProgressbar).setGone()
                JSONExceptionHandler(
                    this@Referals,
                    "500",
                    resources.getString(R.string.error),
                    resources.getString(R.string.error_server_request),
                    resources.getString(R.string.error_ok)
                )
            }
            else if (api_response == "") {
                // An empty body is reported with its own code.
                JSONExceptionHandler(
                    this@Referals,
                    "empty_response",
                    resources.getString(R.string.error),
                    resources.getString(R.string.error_server_request),
                    resources.getString(R.string.error_ok)
                )
            }
            else if (api_response == "Невмозожно установить соединение с базой данных, приносим свои извинения.") {
                // One fixed plain-text server reply is matched exactly and reported as a database
                // error instead of being parsed.
                JSONExceptionHandler(
                    this@Referals,
                    "db_bad",
                    resources.getString(R.string.error),
                    resources.getString(R.string.error_server_request),
                    resources.getString(R.string.error_ok)
                )
            }
            else {
                try {
                    // From here on, any missing key or wrong type throws JSONException, which the
                    // catch below handles.
                    val response = JSONObject(api_response)
                    // Cleared before any branch, so a failed authorization or an empty result
                    // leaves the list empty.
                    referalsItems.clear()

                    // ref_count is an array whose first element is the count. It is compared here
                    // against the string 0 to choose between the filled and empty layouts.
                    if (response.has("ref_count") && response.getJSONArray("ref_count")[0] != "0"){
                        referals_total_count = response.getJSONArray("ref_count").getInt(0)
                        // An authorization failure inside a counted response recreates the session
                        // and fills nothing.
                        if (response.has("desc") && response["desc"] == "Authorization failed") {
                            vktSession.recreateSession(this@Referals)
                        }
                        else {
                            val referals = response.getJSONObject("refs").getJSONArray("firstRefTable")

                            val scale = resources.displayMetrics.density
                            var dpAsPixels: Int

                            var totalHeight = 0

                            // At most 10 rows are used: 14 entries give 10, and 7 give 7.
                            val maxElements: Int = if (referals.length() >= 10) 10 else referals.length()
                            // Previous is disabled and greyed on the first page and enabled
                            // otherwise.
                            if (referalsOffset == 0){
                                findViewById<Button>(R.id.pagingLeft).isClickable = false
                                findViewById<Button>(R.id.pagingLeft).setTextColor(Color.parseColor("#6c6c70"))
                            }
                            else{
                                findViewById<Button>(R.id.pagingLeft).isClickable = true
                                findViewById<Button>(R.id.pagingLeft).setTextColor(Color.parseColor("#4d8ff9"))
                            }
                            // A short page means nothing follows, so Next is disabled. A full page
                            // of 10 keeps Next enabled even when it is the last one.
                            if (maxElements < 10){
                                findViewById<Button>(R.id.pagingRight).isClickable = false
                                findViewById<Button>(R.id.pagingRight).setTextColor(Color.parseColor("#6c6c70"))
                            }
                            else{
                                findViewById<Button>(R.id.pagingRight).isClickable = true
                                findViewById<Button>(R.id.pagingRight).setTextColor(Color.parseColor("#4d8ff9"))
                            }


                            for (i in 0 until maxElements) {
                                val referal = referals.getJSONObject(i)
                                val from = referal.getString("from")
                                val income = referal.getString("income")
                                val last_login = referal.getString("last_login")
                                val ref_name = referal.getString("ref_name")
                                val ref_uid = referal.getString("ref_uid")
                                val reg_date = referal.getString("reg_date")
                                // The index within the page is stored as the item's first value,
                                // not offset plus index.
                                referalsItems.add(ReferalsItem(i, from, income, last_login, ref_name, ref_uid, reg_date))
                                // Each row counts as 60 dp toward the list height.
                                dpAsPixels = 60
                                totalHeight += dpAsPixels
                            }

                            val params = findViewById<ListView>(R.id.lvReferals).layoutParams
                            // The dp total times density gives pixels: 7 rows make 420 dp, which
                            // is 840 px at density 2.0. The fixed height lets every row show
                            // inside the ScrollView.
                            dpAsPixels  = (totalHeight * scale).toInt()
                            params.height = dpAsPixels

                            findViewById<ListView>(R.id.lvReferals).layoutParams = params
                            referalsAdapter = ReferalsListAdapter(this@Referals, referalsItems)
                            // The adapter is cleared and then replaced by the new one built over
                            // the same referalsItems.
                            findViewById<ListView>(R.id.lvReferals).adapter = null
                            findViewById<ListView>(R.id.lvReferals).adapter = referalsAdapter
                            // Tapping a row opens a themed dialog with that row's registration
                            // date, last activity and source, read from referalsItems by position.
                            findViewById<ListView>(R.id.lvReferals)
                                .setOnItemClickListener { _, _, position, _ ->

                                    val dialogBuilder = AlertDialog.Builder(ContextThemeWrapper(this@Referals, dialogTheme))
                                    dialogBuilder.setTitle(resources.getString(R.string.referals_user_info))
                                        .setCancelable(true)
                                    val layout = layoutInflater.inflate(
                                        R.layout.referals_alertdialog,
                                        null
                                    )
                                    dialogBuilder.setView(layout)
                                    layout.findViewById<TextView>(R.id.referals_reg_date).text = referalsItems[position].reg_date
                                    layout.findViewById<TextView>(R.id.referals_last_activity).text = referalsItems[position].last_login
                                    layout.findViewById<TextView>(R.id.referals_came_from).text = referalsItems[position].from
                                    // A long press on the source field shows its text in a toast.
                                    layout.findViewById<TextView>(R.id.referals_came_from)
                                        .setOnLongClickListener { v ->
                                            Toast.makeText(
                                                v.context,
                                                referalsItems[position].from,
                                                Toast.LENGTH_SHORT
                                            )
                                                .show()
                                            true
                                        }

                                    dialogBuilder.create().show()

                                }
                            // The link is built from the response id and is reused by the share
                            // button.
                            refLink = " https://service.example/?ref=" + response.getString("id")
                            findViewById<TextView>(R.id.referalsRefLink).text = refLink
                            // ref_income is parsed as a float and shown with two decimals, so 12.5
                            // becomes 12.50.
                            findViewById<TextView>(R.id.referalsPartnershipProfit).setText(String.format("%.2f", response.getString("ref_income").toFloat()))
                            findViewById<TextView>(R.id.referalsRefCount).text = response.getJSONArray("ref_count").getString(0)
                            // Posted so the scroll to top runs after the new list height has been
                            // laid out.
                            findViewById<ScrollView>(R.id.scrollView).post { findViewById<ScrollView>(R.id.scrollView).fullScroll(ScrollView.FOCUS_UP) }


                        }
                    }
                    // A failed authorization carries no ref_count, so it is told apart here.
                    else if (response.has("desc") && response["desc"] == "Authorization failed") {
                        vktSession.recreateSession(this@Referals)
                    }
                    else{
                        // With no referrals, the link is still shown and income and count read 0.
                        // The list block is hidden and the empty-state text is shown.
                        refLink = " https://service.example/?ref=" + response.getString("id")
                        findViewById<TextView>(R.id.referalsRefLink).text = refLink
                        findViewById<TextView>(R.id.referalsPartnershipProfit).text = "0"
                        findViewById<TextView>(R.id.referalsRefCount).text = "0"
                        findViewById<TextView>(R.id.noReferalsTextView).setVisible()
                        findViewById<LinearLayout>(R.id.referalsBlock).setGone()
                    }


                } catch (e: JSONException) {
                    // The stack trace is passed as the handler's code argument.
                    JSONExceptionHandler(this@Referals, e.stackTraceToString(), resources.getString(R.string.error),
                        resources.getString(R.string.error_occurred_while_processing_data), resources.getString(R.string.error_ok))
                } finally {
                    // A JSONException shows the error dialog above. This finally block tells the
                    // list that its items may have been cleared, and hides the progress overlay,
                    // in every parse outcome.
                    referalsAdapter?.notifyDataSetChanged()
                    findViewById<RelativeLayout>(R.id.mainProgressbar).setGone()
                }
            }

        }

    }

    /**
     * Fetches one page for the current offset and sort and redraws only the list and paging
     * buttons. The link, income and count stay as they are.
     */
    private inner class VktGetRefs : AsyncTask<String?, Void?, String?>() {
        /**
         * Written in doInBackground and checked first in onPostExecute, as in VktGetUserinfo.
         */
        var exceptionToBeThrown: Exception? = null
        override fun doInBackground(vararg params: String?): String? {
            var data: String? = null
            var urlConnection: HttpURLConnection? = null

            try {
                val url = URL(params[0])

                urlConnection = url.openConnection() as HttpURLConnection

                urlConnection.requestMethod = "GET"

                urlConnection.setRequestProperty(
                    "OS-HEADER",
                    "android"
                )
                urlConnection.setRequestProperty(
                    "Cookie",
                    "PHPSESSID=" + user["PHPSESSID"] + "; a=1"
                )

                urlConnection.connect()
                // Same status handling as VktGetUserinfo: 404 and 500 are recorded without reading
                // the body.
                if (urlConnection.responseCode== HttpURLConnection.HTTP_NOT_FOUND || urlConnection.responseCode== HttpURLConnection.HTTP_INTERNAL_ERROR){
                    exceptionToBeThrown = MyNewException()
                    return null
                }
                val inputStream = urlConnection.inputStream ?: run {
                    exceptionToBeThrown = MyNewException()
                    return null
                }

                data = inputStream.bufferedReader().use { it.readText() }
            } catch (e: Exception) {
                exceptionToBeThrown = e
            } finally {
                urlConnection?.disconnect()
            }
            return data
        }

        override fun onPostExecute(api_response: String?) {
            super.onPostExecute(api_response)
            // Same three error branches as VktGetUserinfo, checked before any parsing.
            if (exceptionToBeThrown != null) {
                findViewById<RelativeLayout>(R.id.mainProgressbar).setGone()
                JSONExceptionHandler(
                    this@Referals,
                    "500",
                    resources.getString(R.string.error),
                    resources.getString(R.string.error_server_request),
                    resources.getString(R.string.error_ok)
                )
            }
            else if (api_response == "") {
                JSONExceptionHandler(
                    this@Referals,
                    "empty_response",
                    resources.getString(R.string.error),
                    resources.getString(R.string.error_server_request),
                    resources.getString(R.string.error_ok)
                )
            }
            else if (api_response == "Невмозожно установить соединение с базой данных, приносим свои извинения.") {
                JSONExceptionHandler(
                    this@Referals,
                    "db_bad",
                    resources.getString(R.string.error),
                    resources.getString(R.string.error_server_request),
                    resources.getString(R.string.error_ok)
                )
            }
            else {
                // The overlay is hidden before parsing here, and again in finally.
                findViewById<RelativeLayout>(R.id.mainProgressbar).setGone()
                try {
                    val response = JSONObject(api_response)
                    // Cleared first, so an authorization failure or a parse error leaves an empty
                    // list.
                    referalsItems.clear()
                    // refs.firstRefTable is read after the desc check, since a failed
                    // authorization carries no refs.
                    if (response.has("desc") && response["desc"] == "Authorization failed") {
                        vktSession.recreateSession(this@Referals)
                    }
                    else {
                        val referals = response.getJSONObject("refs").getJSONArray("firstRefTable")

                        val scale = resources.displayMetrics.density
                        var dpAsPixels: Int

                        var totalHeight = 0
                        // Same 10-row cap and paging-button rules as the user-info parse.
                        val maxElements: Int = if (referals.length() >= 10) 10 else referals.length()
                        if (referalsOffset == 0){
                            findViewById<Button>(R.id.pagingLeft).isClickable = false
                            findViewById<Button>(R.id.pagingLeft).setTextColor(Color.parseColor("#6c6c70"))
                        }
                        else{
                            findViewById<Button>(R.id.pagingLeft).isClickable = true
                            findViewById<Button>(R.id.pagingLeft).setTextColor(Color.parseColor("#4d8ff9"))
                        }
                        if (maxElements < 10){
                            findViewById<Button>(R.id.pagingRight).isClickable = false
                            findViewById<Button>(R.id.pagingRight).setTextColor(Color.parseColor("#6c6c70"))
                        }
                        else{
                            findViewById<Button>(R.id.pagingRight).isClickable = true
                            findViewById<Button>(R.id.pagingRight).setTextColor(Color.parseColor("#4d8ff9"))
                        }

                        var referal: JSONObject
                        var i = 0
                        // Fills the page row by row, as VktGetUserinfo does, with 60 dp added per
                        // row.
                        while (i < maxElements) {

                            referal = referals.getJSONObject(i)
                            val from = referal.getString("from")
                            val income = referal.getString("income")
                            val last_login = referal.getString("last_login")
                            val ref_name = referal.getString("ref_name")
                            val ref_uid = referal.getString("ref_uid")
                            val reg_date = referal.getString("reg_date")
                            referalsItems.add(ReferalsItem(i, from, income, last_login, ref_name, ref_uid, reg_date))
                            dpAsPixels = 60
                            totalHeight += dpAsPixels
                            i++
                        }
                        val params = findViewById<ListView>(R.id.lvReferals).layoutParams
                        // Same height rule: row count times 60 dp, times density.
                        dpAsPixels  = (totalHeight * scale).toInt()
                        params.height = dpAsPixels

                        findViewById<ListView>(R.id.lvReferals).layoutParams = params
                        referalsAdapter = ReferalsListAdapter(this@Referals, referalsItems)
                        findViewById<ListView>(R.id.lvReferals).adapter = null
                        findViewById<ListView>(R.id.lvReferals).adapter = referalsAdapter
                        // The row dialog here has no long-press toast on the source field.
                        findViewById<ListView>(R.id.lvReferals)
                            .setOnItemClickListener { _, _, position, _ ->
                                val dialogBuilder = AlertDialog.Builder(ContextThemeWrapper(this@Referals, dialogTheme))
                                dialogBuilder.setTitle(resources.getString(R.string.referals_user_info))
                                    .setCancelable(true)
                                val layout = layoutInflater.inflate(
                                    R.layout.referals_alertdialog,
                                    null
                                )
                                dialogBuilder.setView(layout)
                                layout.findViewById<TextView>(R.id.referals_reg_date).text = referalsItems[position].reg_date
                                layout.findViewById<TextView>(R.id.referals_last_activity).text = referalsItems[position].last_login
                                layout.findViewById<TextView>(R.id.referals_came_from).text = referalsItems[position].from

                                dialogBuilder.create().show()

                            }


                    }
                } catch (e: JSONException) {
                    JSONExceptionHandler(this@Referals, e.stackTraceToString(), resources.getString(R.string.error),
                        resources.getString(R.string.error_occurred_while_processing_data), resources.getString(R.string.error_ok))
                } finally {
                    // The items were cleared above, so the list is told in every outcome.
                    referalsAdapter?.notifyDataSetChanged()
                    findViewById<RelativeLayout>(R.id.mainProgressbar).setGone()
                }
            }
        }

    }
}
