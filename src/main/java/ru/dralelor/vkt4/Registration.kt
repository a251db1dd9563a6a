/*
 * Drives a sign-up screen. The click handler validates the form and builds a form-encoded body,
 * then starts VktReg, which posts it in the background and parses the JSON reply on the main
 * thread. A reply with code 200 stores the PHPSESSID session and sets the cookie. From there it
 * either calls getNewApiToken directly or first runs VktUpdateHandlers to resume a pending
 * registration. getNewApiToken stores the token and opens MenuActivity, or logs the session out on
 * failure. onCreate must fill PHPSession and the continue fields before the button is used,
 * because the inner tasks read these fields directly.
 */
package ru.dralelor.vkt4

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.CookieManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import java.io.DataOutputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.regex.Pattern
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import ru.dralelor.vkt4.network_utils.ApiClient

/**
 * Holds form state shared between the click handler, the two inner AsyncTask classes and the token
 * callback. The spinner is shown and the button locked at submit, and each later stage hides or
 * unlocks them again.
 */
class Registration : AppCompatActivity() {
    var backButton: ImageView? = null
    /**
     * Starts as "" and is replaced in onCreate by the "PHPsession" extra, or "" if that extra is
     * absent. It is sent as the PHPSESSID cookie value in both requests and saved into the session
     * manager after a 200 reply.
     */
    var PHPSession: String? = ""
    /**
     * Reduced by the click handler to the first run of digits in the typed text. When it is
     * non-empty, VktReg adds it to the cookie as ref.
     */
    var RAWRegistrationRefLink: String = ""
    var handler: Handler? = null
    /**
     * Keeps the last registration task started by the button; each submit replaces it with a new
     * instance.
     */
    var regAsyncTask: VktReg? = null
    /**
     * Created in onCreate before super.onCreate. The tasks and callbacks use it with !!, so it
     * must be set before any request finishes.
     */
    var VktSession: VktSessionManager? = null
    /**
     * Reread after createLoginSession so that its PHPSESSID entry holds the value just stored.
     */
    var user: HashMap<String, String>? = null
    /**
     * Set from the calendar on each submit and sent as the js_on form field.
     */
    var currentYear: Int = 0
    var regEmail: String? = null
    var regPassword: String? = null
    var regConfirmPassword: String? = null
    /**
     * 0 or 1 from the radio group; stays 0 if the user never changes the selection.
     */
    var regAgent: Int = 0
    /**
     * Filled from the "uid" field of a 200 reply.
     */
    var vktUid = ""
    //----Config to continue last registration process
    var continueRegistrationUserName : String? = ""
    /**
     * Default "" means no pending registration. In VktReg.onPostExecute an empty value sends the
     * flow straight to getNewApiToken; any other value routes it through VktUpdateHandlers.
     */
    var continueRegistrationHandler : String? = ""
    /**
     * Appended raw to the handler URL's query, so it is expected to be a ready query fragment such
     * as key=value.
     */
    var continueRegistrationToken : String? = ""
    //----/Config to continue last registration process
    var globalSavedInstanceState: Bundle? = null

    /**
     * Inflates login_menu into the toolbar; returning true makes the menu visible.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.login_menu, menu)
        return true
    }

    /**
     * Opens one of four info activities for the matching item id and reports true. Any other item
     * is passed to the superclass, and its result is returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var success = false
        val id = item.itemId
        val intent: Intent
        when (id) {
            R.id.action_contacts -> {
                intent = Intent(this, Contacts::class.java)
                startActivity(intent)
                success = true
            }
            R.id.action_about_programm -> {
                intent = Intent(this, LicenseAgreement::class.java)
                startActivity(intent)
                success = true
            }
            R.id.action_about_programm_info -> {
                intent = Intent(this, AboutApp::class.java)
                startActivity(intent)
                success = true
            }
            R.id.action_use_rules -> {
                intent = Intent(this, UseRules::class.java)
                startActivity(intent)
                success = true
            }
            else -> success = super.onOptionsItemSelected(item)
        }
        return success
    }
    /**
     * The theme is set before super.onCreate and setContentView, because a theme must be applied
     * before the views are inflated to take effect.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        // Check if app in night mode or not
        if (MyApplication.getInstance().isNightModeEnabled) {
            this.setTheme(R.style.ListActivityThemeDark)
        } else {
            this.setTheme(R.style.ListActivityThemeLight)
        }

        // Загружаем сохраненную информацию о сессии
        VktSession = VktSessionManager(applicationContext)
        // Loads stored session details before the layout is built.
        user = VktSession!!.getUserDetails()

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration)

        //ini toolbar
        val myToolbar = findViewById<Toolbar>(R.id.reg_toolbar)
        setSupportActionBar(myToolbar)

        val RegIntent = intent
        // A missing extra becomes "" so that the cookie string never contains null.
        PHPSession = RegIntent.getStringExtra("PHPsession") ?: ""
        val continue_registration = RegIntent.getBooleanExtra("continue_registration", false)
        // The extra holds a URL-encoded string. It is decoded once, then parsed as a URI whose
        // query gives the values. For example, the decoded form "x?name=abc&token=t1&handler=h"
        // yields name abc, token t1 and handler h.
        if (continue_registration){
            val continueRegistrationData = RegIntent.getStringExtra("continue_registration_data")
            try {
                val uri = Uri.parse(URLDecoder.decode(continueRegistrationData, "UTF-8"))
                continueRegistrationUserName = uri.getQueryParameter("name")
                continueRegistrationToken = uri.getQueryParameter("token")
                continueRegistrationHandler = uri.getQueryParameter("handler")
            } catch (e: UnsupportedEncodingException) {
                // Java guarantees UTF-8 support, so this branch is only formal; it is turned into
                // an AssertionError instead of being ignored.
                throw AssertionError("UTF-8 is unknown")
            }
            val userNameTextView = findViewById<TextView>(R.id.continueRegistrationUserNameTextView)
            userNameTextView.text = continueRegistrationUserName
            val continueRegistrationLayout = findViewById<LinearLayout>(R.id.continueRegistrationLayout)
            // Shows the block that names the user whose registration is being continued.
            continueRegistrationLayout.visibility = LinearLayout.VISIBLE
        }

        globalSavedInstanceState = savedInstanceState

        //-----Refferal link input block
        val openReflinkBlock = findViewById<TextView>(R.id.openReflinkBlock)
        // The referral input stays hidden until this label is tapped.
        openReflinkBlock.setOnClickListener {
            val OpenReflinkBlockLayout = findViewById<LinearLayout>(R.id.reflinkLayout)
            OpenReflinkBlockLayout.visibility = LinearLayout.VISIBLE
        }
        //-----/Refferal link input block

        //-----DraleLor service policy
        val regPolicy = findViewById<TextView>(R.id.regVktPolicy)
        regPolicy.setOnClickListener {
            val i = Intent(this@Registration, LicenseAgreement::class.java)
            startActivity(i)
        }
        //-----/DraleLor service policy

        val registrationBackbutton = findViewById<ImageView>(R.id.regBackButton)
        registrationBackbutton.setOnClickListener { finish() }


        val agentRadioGroup = findViewById<RadioGroup>(R.id.agentRadioGroup)
        // Maps the two radio buttons to the 0/1 agent flag that is sent with the form.
        agentRadioGroup.setOnCheckedChangeListener { group, checkedId ->
            when (checkedId) {
                R.id.agentFalse -> regAgent = 0
                R.id.agentTrue -> regAgent = 1
            }
        }

        val regButton = findViewById<Button>(R.id.regButton)
        // Checks run in a fixed order: network first, then referral parsing, the rules checkbox,
        // password length of at least 6, and password match. The request is sent only when all of
        // them pass, and each failure shows its own message in the error block.
        regButton.setOnClickListener {
            //Check for network availability
            if (!isNetworkAvailable) {
                // Shows an error dialog without closing the activity; the return stops the submit.
                NotClosingActivityExceptionHandler(this@Registration, "",
                        resources.getString(R.string.error),
                        resources.getString(R.string.error_not_connection),
                        resources.getString(R.string.error_ok) )
                return@setOnClickListener
            }
            val RegCal = Calendar.getInstance()
            currentYear = RegCal.get(Calendar.YEAR)
            // DST_OFFSET is the daylight-saving shift in milliseconds, for example 0 outside
            // daylight time or 3600000 during a one-hour shift. It is sent as timezone_diff.
            val timeZone = RegCal.get(Calendar.DST_OFFSET)
            val regEmailEditText = findViewById<EditText>(R.id.regEmailSource)
            regEmail = regEmailEditText.text.toString()
            val regPasswordEditText = findViewById<EditText>(R.id.regPasswordSource)
            regPassword = regPasswordEditText.text.toString()
            val regConfirmPasswordEditText = findViewById<EditText>(R.id.regConfirmPasswordSource)
            regConfirmPassword = regConfirmPasswordEditText.text.toString()
            val registrationReflinkEdittext = findViewById<EditText>(R.id.registrationReflinkEdittext)
            RAWRegistrationRefLink = registrationReflinkEdittext.text.toString()
            // Collects every digit run and keeps the first. For example, "page?ref=12345&x=7"
            // gives ["12345","7"], so the value becomes "12345". Text without digits, such as
            // "abc", is kept unchanged.
            val p = Pattern.compile("(\\d+)")
            val m = p.matcher(RAWRegistrationRefLink)
            val matches = ArrayList<String>()
            while (m.find()) {
                matches.add(m.group(1))
            }
            if (matches.size != 0)
                RAWRegistrationRefLink = matches[0]
            val rulesChecked = findViewById<CheckBox>(R.id.rulesChecked)
            if (rulesChecked.isChecked) {
                // Length is counted in chars, so "abc12" (5) is rejected and "abc123" (6) passes.
                if (regPassword!!.length < 6) {
                    val registrationErrorText = findViewById<TextView>(R.id.regErrorText)
                    registrationErrorText.text = resources.getString(R.string.registration_password_short)
                    val registrationErrorBlock = findViewById<LinearLayout>(R.id.regErrorBlock)
                    registrationErrorBlock.visibility = LinearLayout.VISIBLE
                    val mainScrollView = findViewById<ScrollView>(R.id.scrollView)
                    // Posting the scroll lets it run after the newly visible error block has been
                    // laid out, so the view really reaches the bottom.
                    mainScrollView.post { mainScrollView.fullScroll(View.FOCUS_DOWN) }
                } else {
                    // The comparison is exact and case-sensitive. On a match the body is built
                    // with email and password URL-encoded, while year, offset and agent are
                    // numbers appended as they are.
                    if (regPassword!!.contentEquals(regConfirmPassword!!)) {

                        //All input requirements is good, let's send a request to VKT server!
                        val regPost = "action=reg&email=" + URLEncoder.encode(regEmail, "UTF-8") + "&pass=" + URLEncoder.encode(regPassword, "UTF-8") + "&js_on=" + currentYear + "&timezone_diff=" + timeZone + "&agent=" + regAgent
                        //--Show little progress bar
                        val littleProgressBar = findViewById<ProgressBar>(R.id.littleProgressBar)
                        // Brings the spinner in front of sibling views so it is drawn over the
                        // form.
                        littleProgressBar.bringToFront()
                        littleProgressBar.visibility = ProgressBar.VISIBLE
                        //Block registration button from multiclick
                        val registrationButton = findViewById<Button>(R.id.regButton)
                        // Locks the button to block duplicate submits; it is unlocked again in
                        // onPostExecute of either task.
                        registrationButton.isClickable = false
                        //Hide errors block
                        val registrationErrorBlock = findViewById<LinearLayout>(R.id.regErrorBlock)
                        // Clears any message left from an earlier failed attempt before the new
                        // request.
                        registrationErrorBlock.visibility = LinearLayout.GONE
                        regAsyncTask = VktReg()
                        // The URL and the body arrive in doInBackground as params[0] and
                        // params[1].
                        regAsyncTask!!.execute("https://dralelor.ru/api/all.php", regPost)
                    } else {
                        // show error
                        val regErrorText = findViewById<TextView>(R.id.regErrorText)
                        // Shown when the password and its confirmation differ.
                        regErrorText.text = resources.getString(R.string.registration_passwords_dont_match)
                        val registrationErrorBlock = findViewById<LinearLayout>(R.id.regErrorBlock)
                        registrationErrorBlock.visibility = LinearLayout.VISIBLE
                        val mainScrollView = findViewById<ScrollView>(R.id.scrollView)
                        mainScrollView.post { mainScrollView.fullScroll(View.FOCUS_DOWN) }
                    }
                }
            } else {
                //Show error message
                val registrationErrorText = findViewById<TextView>(R.id.regErrorText)
                // Shown when the rules checkbox is unchecked; no other check runs in that case.
                registrationErrorText.text = resources.getString(R.string.registration_havnt_checked_agreement)
                val registrationErrorBlock = findViewById<LinearLayout>(R.id.regErrorBlock)
                registrationErrorBlock.visibility = LinearLayout.VISIBLE
                val mainScrollView = findViewById<ScrollView>(R.id.scrollView)
                mainScrollView.post { mainScrollView.fullScroll(View.FOCUS_DOWN) }
            }
        }
    }



    //Check network connection availability
    internal val isNetworkAvailable: Boolean
        get() {
            // activeNetworkInfo is null when there is no default network, so offline devices get
            // false.
            val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            return activeNetworkInfo != null && activeNetworkInfo.isConnected
        }

    /**
     * Runs the registration POST off the main thread. Errors are kept in exceptionToBeThrown
     * rather than thrown, because doInBackground cannot show UI; onPostExecute checks that field
     * first.
     */
    inner class VktReg : AsyncTask<String, Void, String>() {

        //Exception while request execution
        private var exceptionToBeThrown: Exception? = null
        /**
         * Returns the response body text, or null with exceptionToBeThrown set.
         */
        override fun doInBackground(vararg params: String?): String? {
            var url_connection: HttpURLConnection? = null
            try {
                val api_url = URL(params[0])
                val post_body = params[1]
                url_connection = api_url.openConnection() as HttpURLConnection
                // Content-Length is taken from the UTF-8 byte count of the body, not its char
                // count.
                val postData = post_body?.toByteArray(StandardCharsets.UTF_8)
                val postDataLength = postData?.size
                url_connection.requestMethod = "POST"
                url_connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                url_connection.setRequestProperty("charset", "utf-8")
                url_connection.setRequestProperty("OS-HEADER","android")
                url_connection.setRequestProperty("ANDROID_VERSION_NAME", MyApplication.getInstance().versionName)
                url_connection.setRequestProperty("ANDROID_VERSION_CODE", MyApplication.getInstance().versionCode.toString())
                url_connection.setRequestProperty("OS-HEADER","android")
                // The ref cookie is added only when a referral value was entered.
                if (RAWRegistrationRefLink != ""){
                    url_connection.setRequestProperty("Cookie", "PHPSESSID=" + PHPSession + "; a=1; ref=" + RAWRegistrationRefLink)
                } else {
                    url_connection.setRequestProperty("Cookie", "PHPSESSID=" + PHPSession + "; a=1")
                }
                //set request length
                url_connection.setRequestProperty("Content-Length", (postDataLength ?: 0).toString())

                //Disable cache usage
                url_connection.useCaches = false

                //Enable writing the request body
                url_connection.doOutput = true

                // use closes the stream after writing, and the body must be fully written before
                // responseCode is read.
                DataOutputStream(url_connection.outputStream).use { it.write(postData) }

                url_connection.connect()
                val responseCode = url_connection.responseCode

                // Only 404 and 500 count as failure here. For other error codes, such as 403,
                // HttpURLConnection.inputStream throws IOException, which lands in the catch below
                // with the exception stored.
                if (responseCode != HttpURLConnection.HTTP_NOT_FOUND && responseCode != HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    val stream = url_connection.inputStream
                    if (stream == null) {
                        exceptionToBeThrown = MyNewException()
                        return null
                    }
                    // Reads the whole reply as one string for onPostExecute.
                    return stream.bufferedReader().use { it.readText() }
                }
                exceptionToBeThrown = MyNewException()
                return null
            } catch (e: Exception) {
                //Save caught exception to exceptionToBeThrown field
                exceptionToBeThrown = e
                return null
            } finally {
                // Runs on every path, including early returns and exceptions.
                url_connection?.disconnect()
            }
        }

        /**
         * Runs on the main thread. It unlocks the button and hides the spinner first whatever the
         * outcome, then tests a stored exception, an empty body, a fixed plain-text reply and
         * finally JSON, in that order.
         */
        override fun onPostExecute(api_response: String?) {
            super.onPostExecute(api_response)
            //Disable registration button`s lock
            val registrationButton = findViewById<Button>(R.id.regButton)
            registrationButton.isClickable = true
            val littleProgressBar = findViewById<ProgressBar>(R.id.littleProgressBar)
            littleProgressBar.visibility = ProgressBar.GONE

            when {
                exceptionToBeThrown != null -> {
                    // isFinishing guards against showing a dialog over an activity that is
                    // closing.
                    if (!isFinishing) {
                        NotClosingActivityExceptionHandler(this@Registration, "500",
                                resources.getString(R.string.error),
                                resources.getString(R.string.error_server_request),
                                resources.getString(R.string.error_ok) )
                    }
                }
                // An empty body is reported with the tag "empty_response".
                api_response == "" -> {
                    if (!isFinishing) {
                        NotClosingActivityExceptionHandler(this@Registration, "empty_response",
                                resources.getString(R.string.error),
                                resources.getString(R.string.error_server_request),
                                resources.getString(R.string.error_ok) )
                    }
                }
                // A specific non-JSON text reply is matched literally before parsing, since
                // JSONObject would reject it. It is reported with the tag "db_bad".
                api_response == "Невмозожно установить соединение с базой данных, приносим свои извинения." -> {
                    if (!isFinishing) {
                        NotClosingActivityExceptionHandler(this@Registration, "db_bad",
                                resources.getString(R.string.error),
                                resources.getString(R.string.error_server_request),
                                resources.getString(R.string.error_ok) )
                    }
                }
                else -> try {
                    // Any body that is not a JSON object throws JSONException, which is handled at
                    // the end of this block.
                    val JSON_api_response = JSONObject(api_response)
                    // org.json's getString coerces values, so both a number 200 and a string "200"
                    // match.
                    if (JSON_api_response.has("code") && JSON_api_response.getString("code") == "200") {
                        //-Update uid value for user detail
                        vktUid = JSON_api_response.getString("uid")
                        //-Update uid value for user detail
                        //-Save PHPSession to the session manager
                        VktSession!!.createLoginSession(PHPSession!!, "") //Token is empty here, it is fetched afterwards
                        //-Save PHPSession to the session manager
                        //-Set global cookie PHPSessid
                        val cookieManager = CookieManager.getInstance()
                        // Reread so that the cookie below uses the PHPSESSID just saved by
                        // createLoginSession.
                        user = VktSession!!.getUserDetails()
                        // Sets the session cookie in the shared WebView cookie store so web
                        // content sends the same session.
                        cookieManager.setCookie(".dralelor.ru", "PHPSESSID=" + user!!["PHPSESSID"])
                        //-Save tips showing value
                        val sharedPreferences = getSharedPreferences("tipsSharedPref", Context.MODE_PRIVATE)
                        val sharedPreferencesEditor = sharedPreferences.edit()
                        sharedPreferencesEditor.putBoolean("showTips", true)
                        sharedPreferencesEditor.putBoolean("showCreationTip", true)
                        sharedPreferencesEditor.apply()

                        // An empty handler means plain registration. Otherwise the pending flow is
                        // resumed through the handler endpoint before the token is requested.
                        if (continueRegistrationHandler == ""){
                            getNewApiToken(VktSession!!)
                        } else {
                            // Only the handler name is escaped with Uri.encode, while the token is
                            // appended raw after loginpage=1.
                            val handlerUrl = "https://dralelor.ru/app_handlers/" + Uri.encode(continueRegistrationHandler) + ".php?&loginpage=1&" + continueRegistrationToken
                            VktUpdateHandlers().execute(handlerUrl)
                        }

                    }
                    else {
                        // Hides the spinner for every non-200 reply.
                        val littleProgressBar = findViewById<ProgressBar>(R.id.littleProgressBar)
                        littleProgressBar.visibility = ProgressBar.GONE

                        // Code 550 shows a fixed local message.
                        if (JSON_api_response.has("code") && JSON_api_response.getString("code") == "550") {
                            val registrationErrorText = findViewById<TextView>(R.id.regErrorText)
                            registrationErrorText.text = resources.getString(R.string.registration_email_doesnt_exist)
                            val registrationErrorBlock = findViewById<LinearLayout>(R.id.regErrorBlock)
                            registrationErrorBlock.visibility = LinearLayout.VISIBLE
                            val mainScrollView = findViewById<ScrollView>(R.id.scrollView)
                            mainScrollView.post { mainScrollView.fullScroll(View.FOCUS_DOWN) }
                        }
                        // Codes 503, 300 and 301 show the server's own desc text. Other non-200
                        // codes leave the form with the spinner hidden and no message.
                        if (JSON_api_response.has("code") && (JSON_api_response.getString("code") == "503" ||
                                        JSON_api_response.getString("code") == "300" ||
                                        JSON_api_response.getString("code") == "301")) {

                            val registrationErrorText = findViewById<TextView>(R.id.regErrorText)
                            registrationErrorText.text = JSON_api_response.getString("desc")
                            val registrationErrorBlock = findViewById<LinearLayout>(R.id.regErrorBlock)
                            registrationErrorBlock.visibility = LinearLayout.VISIBLE
                            val mainScrollView = findViewById<ScrollView>(R.id.scrollView)
                            mainScrollView.post { mainScrollView.fullScroll(View.FOCUS_DOWN) }
                        }
                    }
                } catch (e: JSONException) {
                    // The stack trace is turned into a string so it can be passed to
                    // JSONExceptionHandler.
                    val sw = StringWriter()
                    val pw = PrintWriter(sw)
                    e.printStackTrace(pw)
                    val sStackTrace = sw.toString() // stack trace as a string
                    JSONExceptionHandler(this@Registration, sStackTrace,
                            resources.getString(R.string.error),
                            resources.getString(R.string.error_occurred_while_processing_data),
                            resources.getString(R.string.error_ok) )
                }
            }
        }
    }

    //Continues a started registration through the app handler
    private inner class VktUpdateHandlers : AsyncTask<String, Void, String>() {

        //Exception while request execution
        private var exceptionToBeThrown: Exception? = null


        /**
         * Sends a GET with the same PHPSESSID cookie but without the ref cookie, and handles
         * errors the same way as VktReg.
         */
        override fun doInBackground(vararg params: String?): String? {
            var url_connection: HttpURLConnection? = null
            return try {
                val api_url = URL(params[0])
                url_connection = api_url.openConnection() as HttpURLConnection

                url_connection.requestMethod = "GET"
                url_connection.setRequestProperty("OS-HEADER","android")
                url_connection.setRequestProperty("Cookie", "PHPSESSID=" + PHPSession + "; a=1")

                url_connection.connect()
                val responseCode = url_connection.responseCode

                // Treats only 404 and 500 as failures, like VktReg.
                if (responseCode != HttpURLConnection.HTTP_NOT_FOUND && responseCode != HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    val stream = url_connection.inputStream
                    if (stream == null) {
                        exceptionToBeThrown = MyNewException()
                        return null
                    }
                    stream.bufferedReader().use { it.readText() }
                } else {
                    exceptionToBeThrown = MyNewException()
                    null
                }
            } catch (e: Exception) {
                //Save caught exception to exceptionToBeThrown field
                exceptionToBeThrown = e
                null
            } finally {
                url_connection?.disconnect()
            }
        }

        override fun onPostExecute(api_response: String?) {
            super.onPostExecute(api_response)
            //Disable registration button`s lock
            val registrationButton = findViewById<Button>(R.id.regButton)
            // Only the button is unlocked up front. On the JSON path the spinner stays visible
            // until the getNewApiToken callbacks hide it.
            registrationButton.isClickable = true
            if (exceptionToBeThrown != null){
                val littleProgressBar = findViewById<ProgressBar>(R.id.littleProgressBar)
                littleProgressBar.visibility = ProgressBar.GONE
                if (!isFinishing) {
                    NotClosingActivityExceptionHandler(this@Registration, "500",
                            resources.getString(R.string.error),
                            resources.getString(R.string.error_server_request),
                            resources.getString(R.string.error_ok) )
                }
            }else if(api_response == ""){
                val littleProgressBar = findViewById<ProgressBar>(R.id.littleProgressBar)
                littleProgressBar.visibility = ProgressBar.GONE
                if (!isFinishing) {
                    NotClosingActivityExceptionHandler(this@Registration, "empty_response",
                            resources.getString(R.string.error),
                            resources.getString(R.string.error_server_request),
                            resources.getString(R.string.error_ok) )
                }
            }else if(api_response == "Невмозожно установить соединение с базой данных, приносим свои извинения."){
                val littleProgressBar = findViewById<ProgressBar>(R.id.littleProgressBar)
                littleProgressBar.visibility = ProgressBar.GONE
                if (!isFinishing) {
                    NotClosingActivityExceptionHandler(this@Registration, "db_bad",
                            resources.getString(R.string.error),
                            resources.getString(R.string.error_server_request),
                            resources.getString(R.string.error_ok) )
                }
            } else {
                //-Take the first JSON object out of the response text
                val pattern = Pattern.compile("(\\{.*?\\})")
                // The non-greedy pattern ends at the first closing brace, so it lifts a flat
                // object such as {"code":"200"} out of surrounding text. Only the first match is
                // parsed.
                val matcher = pattern.matcher(api_response)
                val jsonList = ArrayList<String>()
                while (matcher.find()) {
                    jsonList.add(matcher.group(1))
                }
                // If no braces are found, nothing further happens.
                if (jsonList.size != 0){
                    val jsonResponse = jsonList[0]
                    try {
                        val JSON_api_response = JSONObject(jsonResponse)
                        // Code 200 moves on to fetching the API token.
                        if (JSON_api_response.has("code") && JSON_api_response.getString("code") == "200") {
                            getNewApiToken(VktSession!!)
                        }
                        // Code 302 with desc "Rerender" also leads to the token fetch.
                        if (JSON_api_response.has("code") && JSON_api_response.getString("code") == "302" && JSON_api_response.has("desc") && JSON_api_response.getString("desc") == "Rerender") {
                            getNewApiToken(VktSession!!)
                        } else if (JSON_api_response.has("code") && JSON_api_response.getString("code") == "500") {
                            if (JSON_api_response.getString("desc") == "Unable to get info by token"){
                                //Bad token error
                            }
                        }
                    } catch (e: JSONException) {
                    }
                }
            }
        }
    }

    /**
     * Requests an API token through Retrofit, whose callbacks run on the main thread on Android.
     * On success it stores PHPSession with the token and opens MenuActivity; on an error status, a
     * bad body or a network failure it logs the session out.
     */
    private fun getNewApiToken(VktSession: VktSessionManager) {
        val apiService = ApiClient.getAuthRetrofitClient(this@Registration)
        var call : Call<ResponseBody>? = null
        // When no client is returned, call stays null and nothing is enqueued.
        if (apiService != null) {
            call = apiService.getNewApiToken()
        }
        call?.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                val littleProgressBar = findViewById<ProgressBar>(R.id.littleProgressBar)
                littleProgressBar.visibility = ProgressBar.GONE
                // body() is null for unsuccessful responses, so it is read only inside the success
                // branch.
                val rBody = response.body()
                if (response.isSuccessful)
                {
                    // string() consumes the body, so it can be read only once.
                    val jsonString = rBody?.string()
                    try {
                        val JSONResponse = JSONObject(jsonString)
                        // Expects a shape like {"data":{"token":"..."}}; a missing key throws
                        // JSONException.
                        val token = JSONResponse.getJSONObject("data").getString("token")
                        if (token != null) {
                            // Replaces the stored session, which had an empty token since the 200
                            // reply, with one carrying the token.
                            VktSession.createLoginSession(PHPSession!!, token)
                            val i = Intent(this@Registration, MenuActivity::class.java)
                            // Clearing the task removes the registration screen from the back
                            // stack, so Back does not return to it.
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            startActivity(i)
                            finish()
                        }
                    } catch (e: JSONException) {
                        // An unreadable reply drops the session that was stored after
                        // registration.
                        VktSession.logoutUser()
                    }
                }
                else
                {
                    VktSession.logoutUser()
                }

            }

            // Network-level failure; the spinner is hidden and the stored session is cleared.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                val littleProgressBar = findViewById<ProgressBar>(R.id.littleProgressBar)
                littleProgressBar.visibility = ProgressBar.GONE
                //Logout user session
                VktSession.logoutUser()
            }
        })
    }
}
