/*
 * Runs the login screen. A GET to the version endpoint first yields the PHPSESSID cookie and the
 * newest version number. The user can then sign in with email, password and an optional secure key
 * posted as a form, or through a vk or ok sign-in page shown in the WebView. For those two flows,
 * the WebView client injects script on the code page, the JavaScript bridge pulls a token from the
 * HTML, and VktHandlerPostRequest posts it. Each successful login stores a session via
 * VktSessionManager, then getNewApiToken saves the API token and opens MenuActivity.
 */
package ru.dralelor.vkt4

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Html
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.analytics.FirebaseAnalytics

import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.io.PrintWriter
import java.io.StringWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.Locale
import java.util.regex.Pattern

import kotlin.io.readText
import kotlin.io.use
import kotlin.text.Charsets
import kotlin.text.startsWith

import okhttp3.ResponseBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import ru.dralelor.vkt4.network_utils.ApiClient
import ru.dralelor.vkt4.network_utils.ApiInterface
import ru.dralelor.vkt4.utils.isNetworkAvailable
import ru.dralelor.vkt4.utils.setGone
import ru.dralelor.vkt4.utils.setVisible

/**
 * Keeps login state in fields shared by onCreate, the click listeners, the three AsyncTask
 * subclasses and the WebView callbacks. All of those read or write these fields on the main
 * thread, except doInBackground, which writes PHPSession and exceptionErrorText from a worker
 * thread.
 */
class LoginActivity : AppCompatActivity() {
    /**
     * Created in onCreate from the application context. It is used for the startup session check
     * and for createLoginSession and logoutUser after each login attempt.
     */
    private lateinit var vktSession: VktSessionManager
    /**
     * Read from the session manager in onCreate, and read again after a successful form login so
     * its PHPSESSID entry can be copied into the WebView cookie store.
     */
    private lateinit var user: HashMap<String, String>
    /**
     * When true at startup, onCreate skips the version request and goes straight to MenuActivity,
     * but only if the network is available.
     */
    var isSessionSet: Boolean = false
    /**
     * Assigned in onCreate with a main-looper Handler. onPostExecute posts messages to it that
     * carry a "desc" string for the inline error block.
     */
    private lateinit var scrollViewHandler: Handler
    var pw: PopupWindow? = null
    private lateinit var errorPopupView: View
    /**
     * Starts as an empty string. Within this class it is only set by VktCheckVersionRequest, from
     * the Set-Cookie header. It is then sent as the Cookie header of both form posts, passed to
     * Registration, and given to createLoginSession with a non-null assertion. So a login
     * attempted before the version check has stored an id either sends an empty id or fails that
     * assertion.
     */
    var PHPSession: String? = ""
    /**
     * Assigned only when the version response carries both user_agent and vk_access_token. It
     * points to the preferences file named by PREF_NAME.
     */
    private lateinit var pref: SharedPreferences
    private lateinit var editor: SharedPreferences.Editor
    /**
     * Set on each login click from the device calendar and sent as the js_on form field. For
     * example, a click during 2024 sends js_on=2024.
     */
    var currentYear: Int = 0
    /**
     * Holds the latest form-login task. The login button is made unclickable while the task runs,
     * so normally only one runs at a time.
     */
    private var loginAsyncTask: VktPostRequest? = null
    /**
     * Written by the background tasks to label a failure, such as "404", "500",
     * "null_string_returned" or a full stack trace. VktHandlerPostRequest passes it to
     * JSONExceptionHandler. The field is shared, so a later task can overwrite the label of an
     * earlier one.
     */
    var exceptionErrorText = ""
    /**
     * Either "en" or "ru". It is recomputed on each login click from the default locale's display
     * language and sent as the lang form field.
     */
    var userLang: String = "ru"
    private var mFirebaseAnalytics: FirebaseAnalytics? = null
    /**
     * Holds the bundle given to onCreate, which may be null on a fresh start.
     */
    var globalSavedInstanceState: Bundle? = null
    /**
     * Newest version number reported by the version endpoint. It is compared against versionCode,
     * and the update button builds the download file name from it. For example, 42 gives a name
     * ending in app42.apk.
     */
    var app_version: Int = 0
    var versionName: String = "no"
    /**
     * Stays at -1 if the package lookup fails. In that case any reported version of 0 or more
     * counts as newer, and the update block is shown.
     */
    var versionCode: Int = -1
    /**
     * Holds the last "desc" value from the oauth handler after HTML entities are unescaped. Only
     * values that start with the site's login address open Registration.
     */
    var decodedRedirectUrl: String = ""
    /**
     * Set to "vk" or "ok" when a sign-in button is tapped, and again when its code page finishes
     * loading, or to "yt" for the yt handler page. processHTMLForCurrentPage and
     * VktHandlerPostRequest branch on it, so a stale value would send a token down the wrong flow.
     */
    var javaScriptInterfaceUrlType: String = ""
    /**
     * Filled once in setWebView with the X-Requested-With header. It is passed to loadUrl for the
     * vk start page, the vk code page and the test view page, but not for the ok start page.
     */
    var extraHeaders: MutableMap<String, String> = HashMap()

    /**
     * Returning true makes the inflated login menu visible.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu, this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.login_menu, menu)
        return true
    }

    /**
     * Each of the four menu ids starts its own activity and returns true to mark the click as
     * consumed. Any other id falls through to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        return when (item.itemId) {
            R.id.action_about_programm -> {
                run {
                    val i = Intent(this, LicenseAgreement::class.java)
                    startActivity(i)
                }
                true
            }
            R.id.action_about_programm_info -> {
                val i = Intent(this, AboutApp::class.java)
                startActivity(i)
                true
            }
            R.id.action_contacts -> {
                val i = Intent(this, Contacts::class.java)
                startActivity(i)
                true
            }
            R.id.action_use_rules -> {
                val i = Intent(this, UseRules::class.java)
                startActivity(i)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Order matters here. The theme must be set before super.onCreate and setContentView.
     * Listeners are attached before the version request starts. The WebView is set up before any
     * button can load a page into it.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {

        val application: MyApplication = MyApplication.getInstance()
        // The night-mode flag comes from the application singleton. setTheme only takes effect on
        // views inflated after it, which is why it runs before setContentView.
        if (application.isNightModeEnabled) {
            setTheme(R.style.LoginActivityThemeDark)
        }
        else {
            setTheme(R.style.LoginActivityThemeLight)
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        setSupportActionBar(findViewById<Toolbar>(R.id.login_toolbar))

        // Get App Version
        try {
            // Flag 0 asks only for basic package info. The name and code read here feed the
            // version comparison in VktCheckVersionRequest.
            val pInfo = this.packageManager.getPackageInfo(packageName, 0)
            versionName = pInfo.versionName
            versionCode = pInfo.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            // On failure, versionName stays "no" and versionCode stays -1.
            e.printStackTrace()
        }


        // Session manager
        vktSession = VktSessionManager(applicationContext)
        // user and isSessionSet are read once here. isSessionSet decides at the end of onCreate
        // whether this screen is skipped.
        user = vktSession.getUserDetails()
        isSessionSet = vktSession.isSessionSet()
        vktSession.isSessionSetTest()

        // Obtain the FirebaseAnalytics instance
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // Keep the saved instance state
        globalSavedInstanceState = savedInstanceState

        // Instantiate the error popup layout
        val inflater: LayoutInflater = baseContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated with no parent, so the view can later be given to a popup window as its
        // content.
        errorPopupView = inflater.inflate(R.layout.error_popup, null)


        // Error popup dismiss button
        val dismissButton: Button = errorPopupView.findViewById(R.id.dismiss)
        // Closes the popup held in pw when the error popup's dismiss button is tapped.
        dismissButton.setOnClickListener {
            pw!!.dismiss()
        }

        setWebView()

        // Instantiate the Handler for the scroll view
        scrollViewHandler = object : Handler(Looper.getMainLooper()) {
            // Handles the messages that VktPostRequest sends through obtainMessage and
            // sendMessage. It copies the "desc" string into every TextView that is a direct child
            // of the error block, then shows the block. Because the Handler uses the main looper,
            // this runs on the UI thread one loop pass after sendMessage.
            override fun handleMessage(msg: Message) {
                // Show the server's description in the login error block
                val loginErrorBlock: LinearLayout = findViewById(R.id.loginErrorBlock)
                // Only direct children are visited. A TextView nested inside another layout in the
                // block would keep its old text.
                for (index in 0 until loginErrorBlock.childCount) {
                    val child = loginErrorBlock.getChildAt(index)
                    if (child is TextView) {
                        child.text = msg.data.getString("desc")
                    }
                }
                loginErrorBlock.setVisible()
            }
        }

        // Update button opens the new APK download
        val updateContinue: Button = findViewById(R.id.updateContinueButton)
        // Opens the APK for app_version with an ACTION_VIEW intent, so the system picks a browser
        // or other handler to download it. The intent has no fallback if nothing can handle the
        // URI.
        updateContinue.setOnClickListener {
            val uriString = "https://api.promoapp.example/storage/app" + app_version + ".apk"
            val uri: Uri = Uri.parse(uriString)
            val intent: Intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        }

        val noUpdateContinueButton: TextView = findViewById(R.id.noUpdateContinueButton)
        // Hiding the outdated-version block lets the user go on with the installed version.
        noUpdateContinueButton.setOnClickListener {
            val loginOldVersionBlock : LinearLayout = findViewById(R.id.loginOldVersion)
            loginOldVersionBlock.setGone()
        }

        val vkLoginButton : ImageButton = findViewById(R.id.vkLoginButton)
        // Clears any earlier inline error, shows the WebView, and marks the flow as "vk" before
        // loading the start page. HelloWebViewClient and PageLoadListener rely on that mark once
        // the code page arrives.
        vkLoginButton.setOnClickListener {


            val loginErrorBlock: LinearLayout = findViewById(R.id.loginErrorBlock)
            loginErrorBlock.setGone()

            val mWebView: WebView = findViewById(R.id.mWebview)
            mWebView.setVisible()

            javaScriptInterfaceUrlType = "vk"
            // vk start
            val newVkEndpoint: String = "https://ulogin.ru/auth.php?name=vkontakte&window=1"+
            "&lang=en&fields=first_name,last_name&force_fields=&host=promoapp.example&optional=&redirect_uri=" +
            "&verify=&screen=1680x1050&url=&providers=vkontakte&hidden=&" +
            "m=0&page=https%3A%2F%2Fpromoapp.example%2F&icons_32=&icons_16=&theme=classic&client="

            // The start page is requested with the X-Requested-With header from extraHeaders.
            mWebView.loadUrl(newVkEndpoint, extraHeaders)

            // vk end
        }

        val okLoginButton  :ImageButton = findViewById(R.id.okLoginButton)
        // Same steps as the vk button, with the type set to "ok" and the ok start page.
        okLoginButton.setOnClickListener {

            // ok start
            val loginErrorBlock: LinearLayout = findViewById(R.id.loginErrorBlock)
            loginErrorBlock.setGone()

            javaScriptInterfaceUrlType = "ok"
            val mWebView: WebView = findViewById(R.id.mWebview)
            mWebView.setVisible()

            val okEndpoint: String = "https://ulogin.ru/auth.php?name=odnoklassniki&window=1"+
            "&lang=en&;fields=first_name,last_name,sex,city,country,bdate,photo" +
            "&force_fields=&host=promoapp.example&optional=&redirect_uri=" +
            "&verify=&screen=1680x1050&url=&providers=odnoklassniki&hidden=&" +
            "m=0&page=https%3A%2F%2Fok.ru%2F&icons_32=&icons_16=&theme=classic&client="

            // Loaded without extraHeaders, unlike the vk start page.
            mWebView.loadUrl(okEndpoint)


            // ok end

        }

        // Login button: hide the error block and check credentials with AsyncTask
        val loginButton: Button = findViewById(R.id.loginButton)
        // When the network is down, this only shows the not-connected dialog. Otherwise it hides
        // the old error, shows the small spinner, builds the form and starts VktPostRequest. The
        // spinner is hidden again in onPostExecute or in the getNewApiToken callbacks.
        loginButton.setOnClickListener {
            if (!isNetworkAvailable(this)) {
                NotClosingActivityExceptionHandler(this@LoginActivity, "",
                        this@LoginActivity.resources.getString(R.string.error),
                        this@LoginActivity.resources.getString(R.string.error_not_connection),
                        this@LoginActivity.resources.getString(R.string.error_ok))
            } else {
                val loginErrorBlock: LinearLayout? = findViewById(R.id.loginErrorBlock)
                loginErrorBlock!!.setGone()

                val littleProgressBar: ProgressBar? = findViewById(R.id.littleProgressBar)
                littleProgressBar!!.bringToFront()
                littleProgressBar.setVisible()

                val calendar: Calendar = Calendar.getInstance()
                // Calendar.getInstance uses the default time zone and locale, so the year is the
                // device's local year.
                currentYear = calendar[Calendar.YEAR]

                // Determine current user language
                val locale = Locale.getDefault()
                // getDisplayLanguage returns the language name as written in the default locale.
                // On an English device it gives "English", so userLang becomes "en". On a German
                // device it gives "Deutsch", so userLang becomes "ru".
                if (locale.getDisplayLanguage() == "English" || locale.displayLanguage == "english") {
                    userLang = "en"
                } else {
                    userLang = "ru"
                }

                val loginEmail: String = findViewById<EditText>(R.id.loginEmail).text.toString()
                val loginPassword: String = findViewById<TextInputEditText>(R.id.loginPassword).text.toString()
                val secureKey: String = findViewById<EditText>(R.id.loginSecureKeyET).text.toString()
                val credentials: String = "action=auth&email=${URLEncoder.encode(loginEmail, "UTF-8")}&password=${URLEncoder.encode(loginPassword, "UTF-8")}&answer_code=${URLEncoder.encode(secureKey, "UTF-8")}&js_on=${currentYear}&lang=${userLang}"
                val loginButton: Button = findViewById(R.id.loginButton)
                // Blocks a second submission until VktPostRequest.onPostExecute makes the button
                // clickable again.
                loginButton.setClickable(false)
                loginAsyncTask = VktPostRequest()
                // params[0] is the endpoint and params[1] is the form body. doInBackground reads
                // both by index.
                loginAsyncTask!!.execute("https://promoapp.example/api/all.php", credentials)
            }

        }

        // Submit login request on IME_ACTION_DONE of the password EditText
        val loginPwView: TextInputEditText = findViewById(R.id.loginPassword)
        // The keyboard's Done action on the password field is routed through the login button.
        // That way the network check and the double-submit guard are shared. Other actions return
        // false, so the system keeps its default handling.
        loginPwView.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                findViewById<Button>(R.id.loginButton).performClick()
                true
            } else {
                false
            }
        }

        // Pass restore page
        val passRestoreButton: TextView = findViewById(R.id.passRestoreButton)
        passRestoreButton.setOnClickListener {
            val i: Intent = Intent(this@LoginActivity, PassRestore::class.java)
            startActivity(i)
        }

        // Registration page redirecting
        val registrationButton: TextView = findViewById(R.id.registrationButton)
        // Passes the current PHPSession, which may still be empty if the version check has not
        // stored one yet.
        registrationButton.setOnClickListener {
            val i: Intent = Intent(this@LoginActivity, Registration::class.java)
            i.putExtra("PHPsession", PHPSession)
            startActivity(i)
        }


        // Request current app version from server
        val mainProgressBar: RelativeLayout? = findViewById(R.id.mainProgressBar)
        // The full-screen progress layout stays up until VktCheckVersionRequest.onPostExecute
        // hides it. Without network no request runs, and the layout stays visible.
        mainProgressBar!!.setVisible()

        // This check runs only once at startup. If the network comes back later, the version
        // request is not retried.
        if (!isNetworkAvailable(this)) {
            NotClosingActivityExceptionHandler(this@LoginActivity, "",
                    this@LoginActivity.resources.getString(R.string.error),
                    this@LoginActivity.resources.getString(R.string.error_not_connection),
                    this@LoginActivity.resources.getString(R.string.error_ok))
            val littleProgressBar: ProgressBar? = findViewById(R.id.littleProgressBar)
            littleProgressBar!!.setGone()
        } else {
            // If session is set then redirect to the menu activity
            if (isSessionSet) {
                // Redirect user to the menu activity if session is set
                val i: Intent = Intent(this@LoginActivity, MenuActivity::class.java)
                // finish is called before startActivity, so this activity leaves the back stack
                // while MenuActivity starts.
                finish()
                startActivity(i)
            } else {
                val locale: Locale = Locale.getDefault()
                // Request the version info in the user's language
                if (locale.displayLanguage == "English" || locale.displayLanguage == "english") {
                    // The same display-language test as the login button picks the lang query
                    // parameter. Only an English display name gives "en".
                    VktCheckVersionRequest().execute("https://promoapp.example/app_version.php?lang=en")
                } else {
                    VktCheckVersionRequest().execute("https://promoapp.example/app_version.php?lang=ru")
                }
            }
        }
    }

    /**
     * Sets up the single WebView used by both social flows. It turns on JavaScript, which the
     * injected processHTML script needs, registers PageLoadListener under the name HTMLOUT, and
     * installs HelloWebViewClient to watch page loads.
     */
    private fun setWebView() {
        val ua = "com.appvkt.android"

        // Stored once per onCreate. The map is a field, so later loadUrl calls reuse this header.
        extraHeaders.put("X-Requested-With", ua)

        val mWebView: WebView = findViewById(R.id.mWebview)
        val webSettings: WebSettings = mWebView.settings
        webSettings.javaScriptEnabled = true
        webSettings.setSupportZoom(true);
        webSettings.setUseWideViewPort(false)
        webSettings.setLoadWithOverviewMode(false)
        webSettings.setUserAgentString("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/59.0.3071.86 Safari/537.36")
        webSettings.setUserAgentString("Mozilla/5.0 Google");
        // The name HTMLOUT must match window.HTMLOUT in the script that HelloWebViewClient
        // injects, or processHTML is never reached.
        mWebView.addJavascriptInterface(PageLoadListener(), "HTMLOUT")
        webSettings.builtInZoomControls = true
        // Without this client, links would leave the app for an external browser, and
        // onPageFinished would not run.
        mWebView.setWebViewClient(HelloWebViewClient())
    }

    /**
     * Second step of every login. It asks the auth API for a token through Retrofit's async
     * enqueue, whose callbacks run on the main thread on Android. With a token, it stores
     * PHPSession and the token and opens MenuActivity. Any other outcome logs the user out.
     */
    private fun getNewApiToken(vktSession: VktSessionManager) {
        // If either the service or the call is null, nothing happens. The small spinner then stays
        // visible.
        var authService: ApiInterface? = ApiClient.getAuthRetrofitClient(this)
        if (authService != null) {
            val call: Call<ResponseBody>? =
                    authService.getNewApiToken()
            if (call != null) {
                val activity = this
                call.enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        val littleProgressBar: ProgressBar? = findViewById(R.id.littleProgressBar)
                        // Both callbacks hide the small spinner first, so it clears whatever the
                        // outcome.
                        littleProgressBar!!.visibility = View.GONE

                        val responseBody: ResponseBody? = response.body()

                        if (response.isSuccessful) {
                            val service_json_response = responseBody?.string()
                            try {
                                // Expects a body shaped like {"data":{"token":"..."}}. A missing
                                // data or token key throws JSONException, which leads to logout.
                                val jsonObjResult = JSONObject(service_json_response).getJSONObject("data")
                                val api_token: String? = jsonObjResult.getString("token")
                                if (api_token != null) {
                                    // This replaces the session made just before with an empty
                                    // token, keeping the same PHPSession. The non-null assertion
                                    // relies on the version check having set it.
                                    vktSession.createLoginSession(this@LoginActivity.PHPSession!!, api_token)
                                    val i: Intent = Intent(activity, MenuActivity::class.java)

                                    // CLEAR_TOP removes any activities above an existing
                                    // MenuActivity in the task, and finish drops this screen.
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

                                    startActivity(i)
                                    finish()
                                }
                            } catch (e: JSONException) {
                                // A body that is not JSON ends the half-made session.
                                vktSession.logoutUser()
                            }
                        } else {
                            // A non-2xx response also ends the session.
                            vktSession.logoutUser()
                        }
                    }

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        val littleProgressBar: ProgressBar? = findViewById(R.id.littleProgressBar)
                        littleProgressBar!!.visibility = View.GONE
                        // A network failure or an unreadable response ends the session too.
                        vktSession.logoutUser()
                    }
                })
            }
        }
    }


    /**
     * Posts the email login form on a worker thread. doInBackground returns the raw body or null
     * and records failures in exceptionToBeThrown. onPostExecute, back on the main thread, turns
     * the result into an error dialog, an inline message or a login.
     */
    private inner class VktPostRequest : AsyncTask<String, Void, String?>() {
        /**
         * Per task, so a failure here never marks another request as failed.
         */
        private var exceptionToBeThrown: Exception? = null

        /**
         * Sets the session cookie, writes the form bytes, and reads the reply as UTF-8. It returns
         * null after a 404 or 500, after a missing stream, or after any exception.
         */
        override fun doInBackground(vararg params: String?): String? {
            val apiResponse: String
            var urlConnection: HttpURLConnection? = null
            try {
                urlConnection = URL(params[0]).openConnection() as HttpURLConnection
                // Converted to bytes once, so Content-Length matches exactly the bytes written.
                val body = params[1]?.toByteArray()

                with(urlConnection) {
                    requestMethod = "POST";
                    setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    setRequestProperty("charset", "utf-8")
                    setRequestProperty("OS-HEADER", "android")
                    // Sends the session id taken by the version check. If that id is still empty,
                    // the header carries PHPSESSID= with no value.
                    setRequestProperty("Cookie", "PHPSESSID=${PHPSession}; a=1")
                    // Byte count, not character count. A non-ASCII character would take several
                    // bytes, but the form is URL-encoded, so every character here is one byte.
                    setRequestProperty("Content-Length", (body?.size ?: 0).toString())
                    useCaches = false
                    doOutput = true
                    // The body is written and its stream closed before connect and before
                    // responseCode is read.
                    DataOutputStream(outputStream).use { wr -> wr.write(body) }
                    connect()

                    // For 404 and 500, the failure is recorded without exceptionErrorText, and
                    // null is returned.
                    if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                        exceptionToBeThrown = MyNewException()
                        return null
                    }
                    if (responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                        exceptionToBeThrown = MyNewException()
                        return null
                    }

                    // For other codes of 400 and above, getInputStream throws IOException. The
                    // catch below records that as the failure.
                    val inputStream: InputStream? = getInputStream()

                    if (inputStream == null) {
                        exceptionToBeThrown = MyNewException()
                        exceptionErrorText = "null_string_returned"
                        return null
                    }

                    val bufferedReader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8))
                    // use closes the reader, and with it the connection stream, even if readText
                    // throws.
                    apiResponse = bufferedReader.use(BufferedReader::readText)
                }

            } catch (e: Exception) {
                // Any exception, such as a bad URL, an I/O error or a timeout, is kept for
                // onPostExecute.
                exceptionToBeThrown = e
                return null
            } finally {
                // Runs on every path, including the early returns inside the with block.
                urlConnection?.disconnect()
            }

            return apiResponse
        }

        /**
         * Makes the button clickable again, then works through the checks in order: a recorded
         * failure, an empty body, the fixed database-failure text, and finally JSON. In JSON, a
         * "code" key means an error to show. Without it, the login succeeded.
         */
        override fun onPostExecute(apiResponse: String?) {
            super.onPostExecute(apiResponse)


            val loginButton : Button = findViewById(R.id.loginButton)
            // This is re-enabled before any branch, so the user can retry after any kind of
            // failure.
            loginButton.setClickable(true);


            // Every failure kind shows the same dialog with the label "500". The isFinishing check
            // avoids opening a dialog on a closing activity.
            if (exceptionToBeThrown != null) {
                val littleProgressBar: ProgressBar? = findViewById(R.id.littleProgressBar)
                littleProgressBar!!.visibility = View.GONE

                if (!isFinishing()) {
                    NotClosingActivityExceptionHandler(this@LoginActivity, "500",
                            this@LoginActivity.resources.getString(R.string.error),
                            this@LoginActivity.resources.getString(R.string.error_server_request),
                            this@LoginActivity.resources.getString(R.string.error_ok))
                }
            } else {
                // An empty body gets the label "empty_response".
                if (apiResponse == "") {
                    val littleProgressBar: ProgressBar? = findViewById(R.id.littleProgressBar)
                    littleProgressBar!!.visibility = View.GONE
                    if (!isFinishing()) {
                        NotClosingActivityExceptionHandler(this@LoginActivity, "empty_response",
                                this@LoginActivity.resources.getString(R.string.error),
                                this@LoginActivity.resources.getString(R.string.error_server_request),
                                this@LoginActivity.resources.getString(R.string.error_ok))
                    }
                } else {
                    // An exact match on this fixed server text gets the label "db_bad". Any other
                    // text goes on to JSON parsing.
                    if (apiResponse == "Невмозожно установить соединение с базой данных, приносим свои извинения.") {
                        val littleProgressBar: ProgressBar? = findViewById(R.id.littleProgressBar)
                        littleProgressBar!!.visibility = View.GONE
                        if (!isFinishing()) {
                            NotClosingActivityExceptionHandler(this@LoginActivity, "db_bad",
                                    this@LoginActivity.resources.getString(R.string.error),
                                    this@LoginActivity.resources.getString(R.string.error_server_request),
                                    this@LoginActivity.resources.getString(R.string.error_ok))
                        }
                    } else {
                        try {

                                // A body that is not JSON throws JSONException, which the catch
                                // below ignores. In that case the spinner stays visible.
                                val jsonResponse = JSONObject(apiResponse)


                            // Here "code" marks an error reply, and its "desc" is shown in the
                            // inline error block through scrollViewHandler.
                            if (jsonResponse.has("code")) {
                                val littleProgressBar: ProgressBar? = findViewById(R.id.littleProgressBar)
                                littleProgressBar!!.visibility = View.GONE
                                if (!isFinishing()) {
                                    // For 503, only the spinner is hidden, and no message is
                                    // shown.
                                    if (jsonResponse.getInt("code") == 503) {
                                        // Maintenance mode
                                    } else {
                                        // Codes 302, 303 and 304 also show the secure-key label
                                        // and field. The user can then fill in answer_code and log
                                        // in again.
                                        if (jsonResponse.getInt("code") == 302 || jsonResponse.getInt("code") == 303 || jsonResponse.getInt("code") == 304) {
                                            val secureKeyTextView: TextView? = findViewById(R.id.loginSecureKeyTV)
                                            secureKeyTextView!!.setVisible()
                                            val secureKeyEditText: EditText? = findViewById(R.id.loginSecureKeyET)
                                            secureKeyEditText!!.setVisible()
                                            // obtainMessage reuses a pooled Message. The Bundle
                                            // carries "desc" to handleMessage.
                                            var message = scrollViewHandler.obtainMessage()
                                            var bundle = Bundle()
                                            bundle.putString("desc", jsonResponse.getString("desc"))
                                            message.data = bundle
                                            scrollViewHandler.sendMessage(message)
                                        }
                                        else {
                                            var message = scrollViewHandler.obtainMessage()
                                            var bundle = Bundle()
                                            bundle.putString("desc", jsonResponse.getString("desc"))
                                            message.data = bundle
                                            scrollViewHandler.sendMessage(message)
                                        }
                                    }
                                }
                            } else {
                                // getString throws if uid is missing. The catch below then ignores
                                // the error, and no session is made.
                                val uid = jsonResponse.getString("uid")
                                val cookieManager = CookieManager.getInstance()
                                user = vktSession.getUserDetails()
                                // Copies the stored PHPSESSID into the WebView cookie store for
                                // the site domain. A missing entry would be written as the text
                                // null.
                                cookieManager.setCookie(".promoapp.example", "PHPSESSID=${user["PHPSESSID"]}")

                                val bundle = Bundle()
                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "1")
                                bundle.putString(FirebaseAnalytics.Param.CHARACTER, uid)
                                bundle.putString(FirebaseAnalytics.Param.METHOD, "Login")
                                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "text")
                                // Logs a SELECT_CONTENT event with the user's uid in the CHARACTER
                                // parameter and "Login" as the method.
                                mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)

                                // showTips goes to the tips file the task list reads.
                                val editor: SharedPreferences.Editor = getSharedPreferences("tipsSharedPref", Context.MODE_PRIVATE).edit()
                                // apply writes the preference in the background, so this does not
                                // block the UI thread.
                                editor.putBoolean("showTips", true)
                                editor.apply()

                                // Makes a session with an empty API token, then asks for the real
                                // one. getNewApiToken either replaces it or logs out.
                                vktSession.createLoginSession(PHPSession!!,"")
                                getNewApiToken(vktSession)
                            }
                        } catch (e: JSONException) {
                        }
                    }
                }
            }
        }
    }


    // Oauth request handling
    private inner class VktHandlerPostRequest : AsyncTask<String, Void, String?>() {
        /**
         * Posts the social-login token form. It has the same transport steps as VktPostRequest,
         * but it labels every failure in exceptionErrorText and reports it through
         * JSONExceptionHandler.
         */
        private var exceptionToBeThrown: Exception? = null

        /**
         * Returns the reply body, or null after a 404, a 500, a missing stream or any exception.
         * Each of those cases sets exceptionToBeThrown.
         */
        override fun doInBackground(vararg params: String?): String? {
            val apiResponse: String
            var urlConnection: HttpURLConnection? = null
            try {
                urlConnection = URL(params[0]).openConnection() as HttpURLConnection
                val body = params[1]?.toByteArray()

                with(urlConnection) {
                    requestMethod = "POST";
                    setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    setRequestProperty("charset", "utf-8")
                    setRequestProperty("OS-HEADER", "android")
                    setRequestProperty("Cookie", "PHPSESSID=${PHPSession}; a=1")
                    setRequestProperty("Content-Length", (body?.size ?: 0).toString())
                    useCaches = false
                    doOutput = true
                    DataOutputStream(outputStream).use { wr -> wr.write(body) }
                    connect()

                    if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                        exceptionToBeThrown = MyNewException()
                        // The label goes into the shared field, so onPostExecute passes "404" or
                        // "500" to the dialog.
                        exceptionErrorText = "404"
                        return null
                    }
                    if (responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                        exceptionToBeThrown = MyNewException()
                        exceptionErrorText = "500"
                        return null
                    }

                    val inputStream: InputStream? = getInputStream()

                    if (inputStream == null) {
                        exceptionToBeThrown = MyNewException()
                        exceptionErrorText = "null_string_returned"
                        return null
                    }

                    val bufferedReader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8))
                    apiResponse = bufferedReader.use(BufferedReader::readText)
                }

            } catch (e: Exception) {
                // The full stack trace is saved as the label, so JSONExceptionHandler gets the
                // exception's text.
                val errors = StringWriter()
                e.printStackTrace(PrintWriter(errors))
                val stackTrace: String = errors.toString()

                // Kept for onPostExecute, which shows the error dialog on the main thread.
                exceptionToBeThrown = e
                exceptionErrorText = stackTrace
                return null
            } finally {
                urlConnection?.disconnect()
            }

            return apiResponse
        }

        /**
         * Hides the small spinner first. Then it picks a flow by javaScriptInterfaceUrlType. In
         * each flow, code "200" logs in, and any other reply can send the user to Registration
         * with the decoded desc.
         */
        override fun onPostExecute(apiResponse: String?) {
            val littleProgressBar: ProgressBar? = findViewById(R.id.littleProgressBar)
            littleProgressBar!!.setGone()
            super.onPostExecute(apiResponse)
            // Holds for the 404, 500 and null-stream cases and for a failed request.
            // exceptionErrorText says which one.
            if (exceptionToBeThrown != null) {
                JSONExceptionHandler(this@LoginActivity, exceptionErrorText,
                        this@LoginActivity.resources.getString(R.string.error),
                        this@LoginActivity.resources.getString(R.string.error_server_request),
                        this@LoginActivity.resources.getString(R.string.error_ok))
            } else {
                // An empty body and a null body get the same "empty_response" label. In practice
                // null only arrives with exceptionToBeThrown set, which is handled above.
                if (apiResponse == "") {
                    JSONExceptionHandler(this@LoginActivity, "empty_response",
                            this@LoginActivity.resources.getString(R.string.error),
                            this@LoginActivity.resources.getString(R.string.error_server_request),
                            this@LoginActivity.resources.getString(R.string.error_ok))
                } else {
                    if (apiResponse == null) {
                        JSONExceptionHandler(this@LoginActivity, "empty_response",
                                this@LoginActivity.resources.getString(R.string.error),
                                this@LoginActivity.resources.getString(R.string.error_server_request),
                                this@LoginActivity.resources.getString(R.string.error_ok))
                    } else {
                        // This is the same fixed database-failure text as in VktPostRequest,
                        // labelled "db_bad".
                        if (apiResponse == "Невмозожно установить соединение с базой данных, приносим свои извинения.") {
                            JSONExceptionHandler(this@LoginActivity, "db_bad",
                                    this@LoginActivity.resources.getString(R.string.error),
                                    this@LoginActivity.resources.getString(R.string.error_server_request),
                                    this@LoginActivity.resources.getString(R.string.error_ok))
                        } else {
                            try {
                                val jsonResponse = JSONObject(apiResponse)
                                // If the type is neither "ok" nor "vk", for example "yt", a parsed
                                // reply is dropped without any message.
                                if (javaScriptInterfaceUrlType == "ok") {
                                    // Android's JSONObject.getString turns a number into text, so
                                    // both 200 and "200" match here.
                                    if (jsonResponse.has("code") && jsonResponse.getString("code") == "200") {
                                        vktSession.createLoginSession(PHPSession!!, "")
                                        getNewApiToken(vktSession)
                                    } else {
                                        if (jsonResponse.has("desc")) {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                // Unescapes entities. For example, "a&amp;b" becomes
                                                // "a&b", so the URL is usable as is.
                                                decodedRedirectUrl = Html.fromHtml(jsonResponse.getString("desc"), Html.FROM_HTML_MODE_LEGACY).toString()
                                            } else {
                                                decodedRedirectUrl = Html.fromHtml(jsonResponse.getString("desc")).toString()
                                            }
                                            // A desc outside the site's login address does
                                            // nothing. The main progress layout, shown by
                                            // onPageFinished, then stays visible.
                                            if (decodedRedirectUrl.startsWith("https://promoapp.example/login")) {
                                                val i: Intent = Intent(this@LoginActivity, Registration::class.java)
                                                // Registration gets the decoded URL and the session
                                                // id so it can carry on where the social login
                                                // stopped.
                                                i.putExtra("continue_registration", true)
                                                i.putExtra("continue_registration_data", decodedRedirectUrl)
                                                i.putExtra("PHPsession", PHPSession)
                                                val mainProgressBar: RelativeLayout? = findViewById(R.id.mainProgressBar)
                                                mainProgressBar!!.setGone()
                                                startActivity(i)
                                            }
                                        }
                                    }
                                } else {
                                    // This mirrors the ok branch exactly, with the same checks and
                                    // the same Registration hand-off.
                                    if (javaScriptInterfaceUrlType == "vk") {
                                        if (jsonResponse.has("code") && jsonResponse.getString("code") == "200") {
                                            vktSession.createLoginSession(PHPSession!!, "")
                                            getNewApiToken(vktSession)
                                        } else {
                                            if (jsonResponse.has("desc")) {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                    decodedRedirectUrl = Html.fromHtml(jsonResponse.getString("desc"), Html.FROM_HTML_MODE_LEGACY).toString()
                                                } else {
                                                    decodedRedirectUrl = Html.fromHtml(jsonResponse.getString("desc")).toString()
                                                }
                                                if (decodedRedirectUrl.startsWith("https://promoapp.example/login")) {
                                                    val i: Intent = Intent(this@LoginActivity, Registration::class.java)
                                                    i.putExtra("continue_registration", true)
                                                    i.putExtra("continue_registration_data", decodedRedirectUrl)
                                                    i.putExtra("PHPsession", PHPSession)
                                                    val mainProgressBar: RelativeLayout? = findViewById(R.id.mainProgressBar)
                                                    mainProgressBar!!.setGone()
                                                    startActivity(i)
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (e: JSONException) {
                                // JSON that cannot be parsed or is missing a key is reported with
                                // its stack trace and the data-processing error text.
                                val errors = StringWriter()
                                e.printStackTrace(PrintWriter(errors))
                                val stackTrace: String = errors.toString()
                                JSONExceptionHandler(this@LoginActivity, stackTrace,
                                        this@LoginActivity.resources.getString(R.string.error),
                                        this@LoginActivity.resources.getString(R.string.error_occurred_while_processing_data),
                                        this@LoginActivity.resources.getString(R.string.error_ok))
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Exposed to page script as HTMLOUT. It gets the full page HTML from the script that
     * HelloWebViewClient injects, and starts the token post for the vk or ok flow.
     */
    private inner class PageLoadListener {

        // Receives the page HTML and extracts the auth token from it
        @JavascriptInterface
        fun processHTML(html: String?) {
            // The bridge is reachable from every page, so the page currently shown is checked on the UI thread
            runOnUiThread { processHTMLForCurrentPage(html) }
        }

        /**
         * Runs on the UI thread, because WebView.url may only be read there. It posts only when
         * the flow type and the current page address agree. For example, with type "vk" but an ok
         * code page showing, nothing is sent.
         */
        private fun processHTMLForCurrentPage(html: String?) {
            val mWebView: WebView = findViewById(R.id.mWebview)
            // A null URL, when no page is loaded, becomes an empty string, which matches neither
            // prefix.
            val currentUrl: String = mWebView.url ?: ""
            if (javaScriptInterfaceUrlType == "vk" && currentUrl.startsWith("https://ulogin.ru/auth.php?name=vkontakte&code=")) {
                // The non-greedy group stops at the first closing quote. In a page with token =
                // 'abc' followed later by token = 'xyz', finalArray holds both, and only "abc" is
                // used.
                val regex = "token = '(.*?)'"
                val pattern = Pattern.compile(regex)
                val matcher = pattern.matcher(html)
                val finalArray: ArrayList<String> = ArrayList()
                while (matcher.find()) {
                    val value = matcher.group(1)
                    finalArray.add(value)
                }
                // If no token is found, no request is made, and the progress layout shown by
                // onPageFinished stays up.
                if (finalArray.size != 0) {
                    val token = finalArray[0]
                    val tokenForm: String = "token=${token}"
                    // The token is put into the form without URL-encoding. A token containing & or
                    // = would change the form's fields.
                    VktHandlerPostRequest().execute("https://promoapp.example/app_handlers/update_vk.php", tokenForm)
                }
            }
            // The ok branch repeats the vk steps, posting to the ok handler instead.
            if (javaScriptInterfaceUrlType == "ok" && currentUrl.startsWith("https://ulogin.ru/auth.php?name=odnoklassniki&code=")) {
                val regex = "token = '(.*?)'"
                val pattern = Pattern.compile(regex)
                val matcher = pattern.matcher(html)
                val finalArray: ArrayList<String> = ArrayList()
                while (matcher.find()) {
                    val value = matcher.group(1)
                    finalArray.add(value)
                }
                if (finalArray.size != 0) {
                    val token = finalArray[0]
                    val tokenForm: String = "token=${token}"
                    // The execute call is made on the UI thread, as AsyncTask requires.
                    VktHandlerPostRequest().execute("https://promoapp.example/app_handlers/handle_ok.php", tokenForm)
                }
            }
        }
    }

    /**
     * Watches page loads in the login WebView. It sets session cookies before site handler pages
     * load, adds extraHeaders to some navigations, and starts HTML extraction once a vk or ok code
     * page has finished loading.
     */
    private inner class HelloWebViewClient : WebViewClient() {
        /**
         * When a matched page finishes, the same script is injected each time. It sends the whole
         * html element's innerHTML, wrapped in html tags, to HTMLOUT.processHTML.
         */
        override fun onPageFinished(view: WebView, url: String) {

            // The second prefix is longer and includes the first, so this branch runs only for the
            // yt handler page. With type "yt", processHTMLForCurrentPage matches no branch.
            if(url.startsWith("https://promoapp.example/app_handlers/") && url.startsWith("https://promoapp.example/app_handlers/handle_yt")) {
                javaScriptInterfaceUrlType = "yt"
                view.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');")
            }
            // A vk code page sets the type again, in case it was changed. It injects the script,
            // then hides the WebView behind the main progress layout while the token is posted.
            if(url.startsWith("https://ulogin.ru/auth.php?name=vkontakte&code=")) {
                javaScriptInterfaceUrlType = "vk"
                view.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');")
                val mainProgressBar: RelativeLayout? = findViewById(R.id.mainProgressBar)
                mainProgressBar!!.setVisible()
                val mWebView: WebView = findViewById(R.id.mWebview)
                mWebView.setGone()
            }
            // An ok code page gets the same steps under the "ok" type.
            if(url.startsWith("https://ulogin.ru/auth.php?name=odnoklassniki&code=")) {
                javaScriptInterfaceUrlType = "ok"
                view.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');")
                val mainProgressBar: RelativeLayout? = findViewById(R.id.mainProgressBar)
                mainProgressBar!!.setVisible()
                val mWebView: WebView = findViewById(R.id.mWebview)
                mWebView.setGone()
            }
        }

        /**
         * Older callback, taking the URL as a string, used on versions before the request-based
         * overload. It must keep the same rules as the overload below.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {

            // The cookies are written before returning false, so the WebView's own load of a
            // handler page sends them. This happens only once PHPSession is no longer empty.
            if (url.startsWith("https://promoapp.example/app_handlers/")) {
                val cookieManager = CookieManager.getInstance()

                if (PHPSession != "") {
                    cookieManager.setCookie(".promoapp.example", "PHPSESSID=$PHPSession")
                    cookieManager.setCookie(".promoapp.example", "mobile_os=android")
                }
            }

            // Returning true after loadUrl cancels the original navigation and reloads the page
            // with the extra header. Without the return, the page would load twice.
            if(url.startsWith("https://ulogin.ru/auth.php?name=vkontakte&code=")) {
                view.loadUrl(url, extraHeaders)
                return true
            }
            // The test view page is also reloaded with extraHeaders.
            if(url.startsWith("https://promoapp.example/views/test.php")) {
                view.loadUrl(url, extraHeaders)
                return true
            }


            // Every other URL, including ok code pages, loads in the WebView as is.
            return false
        }

        /**
         * Request-based overload, called on API 24 and later. Its rules are the same as the string
         * version.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url.toString()
            if (url.startsWith("https://promoapp.example/app_handlers/")) {
                val cookieManager = CookieManager.getInstance()
                if (PHPSession != "") {
                    cookieManager.setCookie(".promoapp.example", "PHPSESSID=$PHPSession")
                    cookieManager.setCookie(".promoapp.example", "mobile_os=android")
                }

            }
            if(url.startsWith("https://ulogin.ru/auth.php?name=vkontakte&code=")) {
                view.loadUrl(url, extraHeaders)
                return true
            }
            if(url.startsWith("https://promoapp.example/views/test.php")) {
                view.loadUrl(url, extraHeaders)
                return true
            }

            return false

        }
    }

    /**
     * Runs once at startup. A GET to the version endpoint supplies PHPSession from Set-Cookie, the
     * newest app version, and optionally a user agent and vk access token. Errors close the
     * activity through ClosingActivityNotCancellableExceptionHandler.
     */
    private inner class VktCheckVersionRequest : AsyncTask<String, Void, String?>() {
        private var exceptionToBeThrown: Exception? = null
        /**
         * Any exception makes this return null without setting exceptionToBeThrown. onPostExecute
         * then takes the apiResponse == null branch.
         */
        override fun doInBackground(vararg params: String?): String? {


            var urlConnection: HttpURLConnection? = null
            try {
                urlConnection = URL(params[0]).openConnection() as HttpURLConnection


                with(urlConnection) {
                    // No body is written, so connect can be called straight after setting the
                    // header.
                    requestMethod = "GET"
                    setRequestProperty("OS-HEADER", "android")
                    connect()

                    // A 404 or 500 sets exceptionToBeThrown, which leads to the closing error
                    // dialog.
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

                    val inputStream = getInputStream()
                    // getHeaderField returns only one Set-Cookie value. If the PHPSESSID cookie is
                    // in a different Set-Cookie header, no id is found.
                    val cookie = getHeaderField("Set-Cookie")
                    // get PHPSESSID
                    val pattern = Pattern.compile("PHPSESSID=(.*?);")
                    // A null header makes the matcher throw. The group needs a semicolon after the
                    // value, so PHPSESSID=abc; path=/ gives "abc", while a cookie ending without a
                    // semicolon gives no match.
                    val matcher = pattern.matcher(cookie)
                    val finalArray: ArrayList<String> = ArrayList()
                    while (matcher.find()) {
                        val value = matcher.group(1)
                        finalArray.add(value)
                    }
                    // Define PHPSESSID variable
                    PHPSession = finalArray[0]
                    // PHPSession is set before the stream check. If the body is missing, the id is
                    // still kept.
                    if (inputStream == null) {
                        exceptionToBeThrown = MyNewException()
                        exceptionErrorText = "null_string_returned"
                        return null
                    }
                    // The body is read in full as text, and use closes the reader.
                    return inputStream?.bufferedReader().use { it?.readText() }
                }

            } catch (e: Exception) {
                // Any exception, including a missing cookie, where finalArray[0] throws, ends up
                // in the null branch.
                return null
            } finally {
                urlConnection?.disconnect()
            }
        }


        /**
         * Hides the startup progress layout. Then it shows the closing error dialog for any
         * failure, an empty body, the database text, a missing session id or bad JSON. Otherwise
         * it applies the version and preference data from the JSON.
         */
        override fun onPostExecute(apiResponse: String?) {
            super.onPostExecute(apiResponse)
            val mainProgressBar: RelativeLayout? = findViewById(R.id.mainProgressBar)
            // Hidden first, so the error dialog is not drawn under the full-screen progress
            // layout.
            mainProgressBar!!.setGone()

            val activity = this@LoginActivity
            if (exceptionToBeThrown != null) {
                val littleProgressBar: ProgressBar? = findViewById(R.id.littleProgressBar)
                littleProgressBar!!.visibility = View.GONE

                if (!isFinishing()) {
                    ClosingActivityNotCancellableExceptionHandler(this@LoginActivity, "500",
                            this@LoginActivity.resources.getString(R.string.error),
                            this@LoginActivity.resources.getString(R.string.error_server_request),
                            this@LoginActivity.resources.getString(R.string.error_ok))
                }
            } else {
                // The null and database-text branches show the same "500" dialog as every other
                // failure here.
                if (apiResponse == null) {
                    ClosingActivityNotCancellableExceptionHandler(this@LoginActivity, "500",
                            this@LoginActivity.resources.getString(R.string.error),
                            this@LoginActivity.resources.getString(R.string.error_server_request),
                            this@LoginActivity.resources.getString(R.string.error_ok))
                } else {
                    if (apiResponse == "") {
                        if (!isFinishing()) {
                            ClosingActivityNotCancellableExceptionHandler(this@LoginActivity, "500",
                                    this@LoginActivity.resources.getString(R.string.error),
                                    this@LoginActivity.resources.getString(R.string.error_server_request),
                                    this@LoginActivity.resources.getString(R.string.error_ok))
                        }
                    } else {
                        if (apiResponse == "Невмозожно установить соединение с базой данных, приносим свои извинения.") {
                            if (!isFinishing()) {
                                ClosingActivityNotCancellableExceptionHandler(this@LoginActivity, "500",
                                        this@LoginActivity.resources.getString(R.string.error),
                                        this@LoginActivity.resources.getString(R.string.error_server_request),
                                        this@LoginActivity.resources.getString(R.string.error_ok))
                            }
                        } else {
                            // Without a session id the later form posts cannot work, so this
                            // counts as a server failure even when the body is valid.
                            if (PHPSession == "" || PHPSession == null) {
                                ClosingActivityNotCancellableExceptionHandler(this@LoginActivity, "500",
                                        this@LoginActivity.resources.getString(R.string.error),
                                        this@LoginActivity.resources.getString(R.string.error_server_request),
                                        this@LoginActivity.resources.getString(R.string.error_ok))
                            } else {

                                try {
                                    val jsonResponse = JSONObject(apiResponse)
                                    // new_app_version is checked first. app_version is used only
                                    // when the first key is missing or the code is not "200".
                                    if (jsonResponse.has("code") && jsonResponse.getString("code") == "200" && jsonResponse.has("new_app_version")) {

                                        var new_app_version: Int = 0
                                        try {
                                            // A value that is not numeric, such as "1.2", ends the
                                            // method after the closing dialog, so the preferences
                                            // below are not written.
                                            new_app_version = Integer.parseInt(jsonResponse.getString("new_app_version"))
                                        } catch (e: NumberFormatException) {
                                            ClosingActivityNotCancellableExceptionHandler(this@LoginActivity, "500",
                                                    this@LoginActivity.resources.getString(R.string.error),
                                                    this@LoginActivity.resources.getString(R.string.error_server_request),
                                                    this@LoginActivity.resources.getString(R.string.error_ok))
                                            return
                                        }

                                        activity.app_version = new_app_version
                                        // Offers an update only when the server number is strictly
                                        // greater. For example, 15 against an installed 12 shows
                                        // the block, while 12 against 12 does not.
                                        if (app_version > versionCode) {
                                            val loginOldVersionBlock: LinearLayout? = findViewById(R.id.loginOldVersion)
                                            loginOldVersionBlock!!.setVisible()
                                            val mainProgressBar: RelativeLayout? = findViewById(R.id.mainProgressBar)
                                            mainProgressBar!!.setGone()
                                            // Keeps the keyboard hidden while the update block is
                                            // shown.
                                            activity.window.setSoftInputMode(
                                                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                                            )
                                        }
                                    } else {
                                        // The fallback key is handled in the same way as
                                        // new_app_version.
                                        if (jsonResponse.has("code") && jsonResponse.getString("code") == "200" && jsonResponse.has("app_version")) {
                                            var new_app_version: Int = 0
                                            try {
                                                new_app_version = Integer.parseInt(jsonResponse.getString("app_version"))
                                            } catch (e: NumberFormatException) {
                                                ClosingActivityNotCancellableExceptionHandler(this@LoginActivity, "500",
                                                        this@LoginActivity.resources.getString(R.string.error),
                                                        this@LoginActivity.resources.getString(R.string.error_server_request),
                                                        this@LoginActivity.resources.getString(R.string.error_ok))
                                                return
                                            }

                                            activity.app_version = new_app_version
                                            if (new_app_version > versionCode) {
                                                val loginOldVersionBlock: LinearLayout? = findViewById(R.id.loginOldVersion)
                                                loginOldVersionBlock!!.visibility = View.VISIBLE
                                                val mainProgressBar: RelativeLayout? = findViewById(R.id.mainProgressBar)
                                                mainProgressBar!!.setGone()
                                                activity.window.setSoftInputMode(
                                                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                                                )
                                            }
                                        }
                                    }
                                    // This check is separate from the version check, so the agent
                                    // and token are saved whether or not an update is offered.
                                    if (jsonResponse.has("code") && jsonResponse.getString("code") == "200" && jsonResponse.has("user_agent") && jsonResponse.has("vk_access_token")) {
                                        val user_agent = jsonResponse.getString("user_agent")
                                        val vkAccessToken = jsonResponse.getString("vk_access_token")
                                        pref = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                                        editor = pref.edit()
                                        // clear removes every key in this preferences file before
                                        // the two values are written. The file always ends up
                                        // holding only the latest pair.
                                        editor.clear()
                                        editor.putString("userAgent", user_agent)
                                        editor.putString("vkAccessToken", vkAccessToken)
                                        editor.apply()
                                    }
                                } catch (e: JSONException) {
                                    ClosingActivityNotCancellableExceptionHandler(this@LoginActivity, "500",
                                            this@LoginActivity.resources.getString(R.string.error),
                                            this@LoginActivity.resources.getString(R.string.error_server_request),
                                            this@LoginActivity.resources.getString(R.string.error_ok))
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Preferences file that holds the userAgent and vkAccessToken values taken from the
         * version response.
         */
        private const val PREF_NAME = "webViewUserAgentPref"
    }
}
