/*
 * Shows and edits one section of the user's profile, picked in onCreate from the wtype extra,
 * which also fixes shortWtypeName and the sign-in provider. onCreate wires the buttons and then
 * loads data: for -1 the security question through the Retrofit client, otherwise the user info
 * through VktGetUserInfo, whose reply fills fullDataJsonObj and draws the user block or the
 * network block. Edits go through VktRequest subclasses, which share the session cookie and the
 * reply checks, or through Retrofit callbacks, and a successful network change reloads the user
 * info. In the WebView path, the click arms javaScriptInterfaceUrlType and loads the sign-in page.
 * HelloWebViewClient then injects a script that hands the page's HTML to PageLoadListener, and a
 * token found there is posted by attachUserNetworkBackend.
 */
package ru.dralelor.vkt4

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.regex.Pattern

import okhttp3.ResponseBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import ru.dralelor.vkt4.network_utils.ApiClient
import ru.dralelor.vkt4.utils.isNetworkAvailable
import ru.dralelor.vkt4.utils.setGone
import ru.dralelor.vkt4.utils.setVisible

/**
 * One profile section, chosen by the "wtype" string extra: "0" the user info with the role, "-1"
 * the security question, a network's wtype the account attached for that network. Without the
 * extra, or with a wtype that is no network here, the user info is shown.
 */
class Profile : AppCompatActivity() {

    private lateinit var vktSession: VktSessionManager
    /**
     * Read once in onCreate, after checkLogin. VktRequest takes PHPSESSID from it for every
     * request.
     */
    private lateinit var user: HashMap<String, String>
    /**
     * Bound to the main looper, so messages sent from the JavaScript bridge thread or from
     * callbacks are handled on the UI thread.
     */
    private lateinit var profileHandler: ProfileHandler

    /**
     * A dialog style resource id chosen together with the activity theme in onCreate; it is 0
     * before that.
     */
    var dialogTheme: Int = 0
    /**
     * Parsed from the extra: -1 selects the security section, and 0 or a number with no network
     * name selects the user info.
     */
    var wtype: Int = 0
    /** The network's name in the own server's actions and in the "<name>_info" keys; "" for no network. */
    var shortWtypeName: String = ""
    /** The reply of the user-info request. */
    lateinit var fullDataJsonObj: JSONObject
    /** "1" advertiser, "0" performer. */
    var agentRadioType: String = ""
    var secretQuestion: String = ""
    /**
     * The save button refuses to send while this is 0.
     */
    var secretQuestionPosition: Int = 0
    /**
     * Once true, the save button also sends the code field.
     */
    var sentSecurityCode: Boolean = false
    /** The flow now running: a network's shortWtypeName. Private, so no setter clashes with the function below. */
    private var javaScriptInterfaceUrlType: String = ""

    /**
     * Lets the attach click listeners arm a flow. PageLoadListener clears the value after reading
     * it once.
     */
    fun setJavaScriptInterfaceUrlType(type: String) {
        javaScriptInterfaceUrlType = type
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.creation_menu, menu)
        return true
    }

    /**
     * Each handled item returns true to consume the click, and every other item goes to the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_about_programm -> {
                startActivity(Intent(this, LicenseAgreement::class.java))
                return true
            }
            R.id.action_about_programm_info -> {
                startActivity(Intent(this, AboutApp::class.java))
                return true
            }
            R.id.action_contacts -> {
                startActivity(Intent(this, Contacts::class.java))
                return true
            }
            R.id.action_logout -> {
                // finishAffinity closes this task's activities before logoutUser runs.
                finishAffinity()
                vktSession.logoutUser()
                return true
            }
            R.id.action_use_rules -> {
                startActivity(Intent(this, UseRules::class.java))
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate and setContentView.
        if (MyApplication.instance.isNightModeEnabled) {
            setTheme(R.style.ListActivityThemeDark)
            // Kept for dialogs that are built later on top of this activity.
            dialogTheme = R.style.AlertDialogDarkTheme
        } else {
            setTheme(R.style.ListActivityThemeLight)
            dialogTheme = R.style.AlertDialogLightTheme
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        setSupportActionBar(findViewById(R.id.profile_toolbar))

        vktSession = VktSessionManager(applicationContext)
        // onCreate does not return early after checkLogin, so the setup below always runs.
        vktSession.checkLogin()
        user = vktSession.userDetails
        // Messages from the AsyncTask results, the Retrofit callbacks and the JavaScript bridge
        // thread all pass through this handler.
        profileHandler = ProfileHandler(this, Looper.getMainLooper())

        // SupportSendTicket starts this screen with no extra.
        wtype = (intent.getStringExtra("wtype") ?: "0").toInt()
        // Example: wtype "5" gives "yt", so showNetwork reads "yt_info". wtype "2" has no name
        // here, so shortWtypeName stays "" and the user info is shown.
        shortWtypeName = when (wtype) {
            1 -> "vk"
            3 -> "tw"
            5 -> "yt"
            8 -> "ok"
            10 -> "quora"
            11 -> "tiktok"
            13 -> "tumblr"
            17 -> "likee"
            else -> ""
        }

        /* User info: the role is sent with the save button */
        findViewById<RadioGroup>(R.id.agentRadioGroup).setOnCheckedChangeListener { _, checkedId ->
            agentRadioType = if (checkedId == R.id.agentTrue) "1" else "0"
        }
        // Sends whatever agentRadioType holds, as a POST because of the second parameter. The
        // value is "" until the radio listener runs. RadioGroup.check in showUserInfo also fires
        // that listener when the checked id changes.
        findViewById<Button>(R.id.profileChangeAgentButton).setOnClickListener {
            VktChangeAgent().execute(PROFILE_API_URL, "action=change_agent&agent=$agentRadioType")
        }

        /* Security: the question and answer, and the e-mailed code once the server has sent one */
        findViewById<Button>(R.id.securitySaveButton).setOnClickListener {
            // Position 0 is the "choose a question" prompt.
            if (secretQuestionPosition == 0) {
                sendMessageToHandler(resources.getString(R.string.security_chose_control_question), "bad")
                return@setOnClickListener
            }
            findViewById<ProgressBar>(R.id.littleProgressBar).bringToFront()
            findViewById<ProgressBar>(R.id.littleProgressBar).setVisible()
            // LinkedHashMap keeps the fields in the order they are inserted: question, answer,
            // then the optional code.
            val fields = LinkedHashMap<String, Any>()
            fields["question"] = secretQuestion
            fields["answer"] = findViewById<EditText>(R.id.securityAnswerEdittext).text.toString()
            if (sentSecurityCode) {
                fields["code"] = findViewById<EditText>(R.id.securityCodeEdittext).text.toString()
            }
            // If getAuthRetrofitClient yields null, the ?. calls skip the request altogether.
            ApiClient.getAuthRetrofitClient(this)?.postSecurityQuestion(fields)
                ?.enqueue(PostSecurityQuestionCallback(this))
        }

        /* Network: update and unlink an attached account, or attach one */
        findViewById<Button>(R.id.profileUpdateAccountButton).setOnClickListener(
            when (wtype) {
                // Quora, TikTok and Likee get their own listeners. Every other wtype, 0 and -1
                // included, posts an update through updateUserNetworkBackend with the wtype read
                // at click time.
                10 -> QuoraClickListener(this)
                11 -> TiktokClickListener(this)
                17 -> LikeeClickListener(this)
                else -> View.OnClickListener { updateUserNetworkBackend(wtype) }
            })
        // The three special attach buttons are wired on every section. showNetwork decides which
        // attach block is visible.
        findViewById<Button>(R.id.profileDissociateAccountButton).setOnClickListener(DissociateClickListener(this))
        findViewById<Button>(R.id.profileAttachAccountLikeeButton).setOnClickListener(LikeeClickListener(this))
        findViewById<Button>(R.id.profileAttachAccountQuoraButton).setOnClickListener(QuoraClickListener(this))
        findViewById<Button>(R.id.profileAttachAccountTiktokButton).setOnClickListener(TiktokClickListener(this))

        // The other networks are attached by signing in to them in the WebView.
        val webView = findViewById<WebView>(R.id.mWebview)
        // JavaScript must be enabled for the javascript: URL that HelloWebViewClient injects to
        // run and reach the bridge.
        webView.settings.javaScriptEnabled = true
        // Exposes PageLoadListener to the page as window.HTMLOUT. Only its @JavascriptInterface
        // method can be called from the page.
        webView.addJavascriptInterface(PageLoadListener(), "HTMLOUT")
        webView.webViewClient = HelloWebViewClient()
        findViewById<Button>(R.id.profileAttachAccountButton).setOnClickListener {
            if (!isNetworkAvailable(this)) {
                showNoInternetError()
                return@setOnClickListener
            }
            findViewById<LinearLayout>(R.id.profileErrorBlock).setGone()
            // Arms the bridge. PageLoadListener accepts a page only while this value equals
            // shortWtypeName, and it clears the value on the first page it reads.
            setJavaScriptInterfaceUrlType(shortWtypeName)
            webView.setVisible()
            // The provider fills both the name and the providers parameters, so wtype 1 loads
            // name=vkontakte…&providers=vkontakte. HelloWebViewClient later waits for this same
            // auth.php prefix with a code parameter.
            webView.loadUrl("https://ulogin.ru/auth.php?name=${uloginProvider()}&window=1" +
                    "&lang=en&fields=first_name,last_name&force_fields=&host=promoapp.example&optional=&redirect_uri=" +
                    "&verify=&screen=1680x1050&url=&providers=${uloginProvider()}&hidden=&" +
                    "m=0&page=https%3A%2F%2Fpromoapp.example%2F&icons_32=&icons_16=&theme=classic&client=")
        }
        // Signing out of the network in the WebView lets another account be attached.
        findViewById<Button>(R.id.profileClearCookiesButton).setOnClickListener {
            // Constructed only for its effect, with the WebView, the wtype and the dialog texts.
            // The instance is not kept.
            CookieCleaner(webView, this, wtype, "",
                    resources.getString(R.string.attention),
                    resources.getString(R.string.profile_screen_clear_cookies_message),
                    resources.getString(R.string.error_cancell),
                    resources.getString(R.string.error_ok))
        }

        // -1 loads the security question. Every other value loads the full user info, which also
        // carries the networks' entries.
        if (wtype == -1) {
            ApiClient.getAuthRetrofitClient(this)?.getSecurityQuestion("info")
                ?.enqueue(SecurityInfoCallback(this))
        } else {
            VktGetUserInfo().execute(USER_INFO_URL)
        }
    }

    /**
     * Any wtype not listed, 13 included, gives "tumblr".
     */
    private fun uloginProvider(): String = when (wtype) {
        1 -> "vkontakte"
        3 -> "twitter"
        5 -> "youtube"
        8 -> "odnoklassniki"
        else -> "tumblr"
    }

    private fun showUserInfo() {
        // getString throws a JSONException if "first" is missing. This runs inside onReply, so
        // VktRequest's catch reports it as a processing error.
        findViewById<TextView>(R.id.profileUserName).text = fullDataJsonObj.getString("first")
        findViewById<RadioGroup>(R.id.agentRadioGroup)
            .check(if (fullDataJsonObj.getString("agent") == "1") R.id.agentTrue else R.id.agentFalse)
        findViewById<LinearLayout>(R.id.profileInfoLayout).setVisible()
    }

    /**
     * "<shortWtypeName>_info" holds the attached account, or JSON false (or is missing) when none
     * is attached.
     */
    private fun showNetwork() {
        // Example: wtype 8 reads "ok_info" and looks up the drawable socnetwork_8_icon.
        val key = shortWtypeName + "_info"
        findViewById<ImageView>(R.id.profileNetworkIcon).setImageResource(
            resources.getIdentifier("drawable/socnetwork_${wtype}_icon", null, packageName))
        val attachBlock = findViewById<LinearLayout>(when (wtype) {
            10 -> R.id.profileAttachAccountQuoraBlock
            11 -> R.id.profileAttachAccountTiktokBlock
            17 -> R.id.profileAttachAccountLikeeBlock
            else -> R.id.profileAttachAccountBlock
        })
        val attachedBlock = findViewById<LinearLayout>(R.id.profileAttachedAccountBlock)
        // org.json returns JSON false as Boolean false, so this comparison finds an account that
        // is not attached. Any other value must be an object, or getJSONObject throws into
        // VktRequest's catch.
        if (fullDataJsonObj.has(key) && fullDataJsonObj.get(key) != false) {
            val accountInfo = fullDataJsonObj.getJSONObject(key)
            findViewById<TextView>(R.id.profileAccountName).text = accountInfo.getString("network_name")
            findViewById<TextView>(R.id.profileAccountLink).text = accountInfo.getString("link")
            attachBlock.setGone()
            attachedBlock.setVisible()
        } else {
            attachedBlock.setGone()
            attachBlock.setVisible()
        }
        findViewById<LinearLayout>(R.id.profileNetworkLayout).setVisible()
    }

    /** {"code":"200","desc":...} is a success; the section is then reloaded. */
    private fun showNetworkActionReply(jsonResponse: JSONObject) {
        // The code is compared as a string, and getString also turns a numeric 200 into "200".
        if (jsonResponse.getString("code") == "200") {
            sendMessageToHandler(jsonResponse.getString("desc"), "good")
            // The reload redraws the section, so the attach or attached block follows the new
            // state.
            VktGetUserInfo().execute(USER_INFO_URL)
        } else {
            sendMessageToHandler(jsonResponse.getString("desc"), "bad")
        }
    }

    /**
     * Shows the offline error dialog; the handler instance is not kept.
     */
    fun showNoInternetError() {
        NotClosingActivityExceptionHandler(this, "",
                resources.getString(R.string.error),
                resources.getString(R.string.error_not_connection),
                resources.getString(R.string.error_ok))
    }

    /** status "good", "so-so" or anything else for an error; ProfileHandler shows the message. */
    fun sendMessageToHandler(message: String, status: String) {
        // obtainMessage takes a Message from the pool that already targets profileHandler. The
        // text and status travel in its data Bundle.
        val msg = profileHandler.obtainMessage()
        val bundle = Bundle()
        bundle.putString("message", message)
        bundle.putString("status", status)
        msg.data = bundle
        profileHandler.sendMessage(msg)
    }

    fun attachUserNetworkBackend(wtype: Int, account: String) {
        // Also called from the JavaScript bridge thread.
        runOnUiThread {
            findViewById<ProgressBar>(R.id.littleProgressBar).bringToFront()
            findViewById<ProgressBar>(R.id.littleProgressBar).setVisible()
        }
        val fields = LinkedHashMap<String, Any>()
        fields["wtype"] = wtype
        fields["account"] = account
        // enqueue returns at once, so this can be called from the bridge thread, and the reply
        // arrives in UserNetworkCallback.
        ApiClient.getAuthRetrofitClient(this)?.attachUserNetwork(fields)?.enqueue(UserNetworkCallback())
    }

    fun updateUserNetworkBackend(wtype: Int) {
        runOnUiThread {
            findViewById<ProgressBar>(R.id.littleProgressBar).bringToFront()
            findViewById<ProgressBar>(R.id.littleProgressBar).setVisible()
        }
        val fields = LinkedHashMap<String, Any>()
        fields["wtype"] = wtype
        // Sends only the wtype. The runOnUiThread above lets click listeners or other threads call
        // this.
        ApiClient.getAuthRetrofitClient(this)?.updateUserNetwork(fields)?.enqueue(UserNetworkCallback())
    }

    /** The reply of attachUserNetwork and updateUserNetwork; only an error body is read. */
    private inner class UserNetworkCallback : Callback<ResponseBody> {
        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            // A transport failure opens the error dialog with the "fail" code.
            ClosingActivityNotCancellableExceptionHandler(this@Profile, "fail",
                    resources.getString(R.string.error),
                    resources.getString(R.string.error_server_request),
                    resources.getString(R.string.error_ok))
        }

        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            findViewById<ProgressBar>(R.id.littleProgressBar).setGone()
            // errorBody is null on success, so it is read only in the unsuccessful branch. An
            // unsuccessful reply without a body only hides the spinner.
            val errorData = response.errorBody()
            if (response.isSuccessful) {
                sendMessageToHandler(resources.getString(R.string.profile_screen_account_saved), "good")
                VktGetUserInfo().execute(USER_INFO_URL)
            } else if (errorData != null) {
                try {
                    // Expects {"error":{"message":…}}, and string() consumes the body. Any other
                    // shape lands in the catch.
                    sendMessageToHandler(JSONObject(errorData.string()).getJSONObject("error").getString("message"), "bad")
                } catch (e: JSONException) {
                    // An error body that cannot be parsed shows no message; only the main spinner
                    // is hidden.
                    findViewById<RelativeLayout>(R.id.mainProgressBar).setGone()
                }
            }
        }
    }

    /**
     * A request to the own server with the session cookie: params[0] is the URL, and a second
     * param, the form body, makes it a POST. A reply that passes the checks the sibling screens
     * make goes to onReply.
     */
    abstract inner class VktRequest : AsyncTask<String, Void, String?>() {
        /**
         * Written in doInBackground and read in onPostExecute. AsyncTask runs these two in order
         * and makes the writes visible, so no lock is used.
         */
        private var exceptionToBeThrown: Exception? = null
        private var exceptionErrorText = ""

        /**
         * Returns the whole body as text, or null on any failure with the exception and its text
         * recorded.
         */
        override fun doInBackground(vararg params: String?): String? {
            var urlConnection: HttpURLConnection? = null
            try {
                // The URL is opened through java.net.URL, so the https handler that OwnServer
                // installed applies here.
                urlConnection = URL(params[0]).openConnection() as HttpURLConnection
                with(urlConnection) {
                    setRequestProperty("OS-HEADER", "android")
                    // A missing PHPSESSID entry is written into the header as the text null.
                    setRequestProperty("Cookie", "PHPSESSID=${user["PHPSESSID"]}; a=1")
                    if (params.size > 1) {
                        // Example: "action=change_agent&agent=1" is 27 bytes in UTF-8, so
                        // Content-Length is 27.
                        val body = params[1]?.toByteArray()
                        requestMethod = "POST"
                        setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                        setRequestProperty("charset", "utf-8")
                        setRequestProperty("Content-Length", (body?.size ?: 0).toString())
                        useCaches = false
                        doOutput = true
                        // getOutputStream connects by itself, so the body goes out before
                        // connect(), and use closes the stream afterwards.
                        DataOutputStream(outputStream).use { wr -> wr.write(body) }
                    } else {
                        requestMethod = "GET"
                    }
                    connect()

                    // Other error codes make inputStream throw, which the catch records.
                    if (responseCode == HttpURLConnection.HTTP_NOT_FOUND || responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                        exceptionToBeThrown = MyNewException()
                        exceptionErrorText = responseCode.toString()
                        return null
                    }
                    return inputStream.bufferedReader().use { it.readText() }
                }
            } catch (e: Exception) {
                exceptionToBeThrown = e
                exceptionErrorText = e.toString()
                return null
            } finally {
                // Runs after each return and after the catch, so the connection is released on
                // every path.
                urlConnection?.disconnect()
            }
        }

        override fun onPostExecute(apiResponse: String?) {
            super.onPostExecute(apiResponse)
            // Both spinners are hidden before the outcome is handled, whichever one the task
            // showed.
            findViewById<ProgressBar>(R.id.littleProgressBar).setGone()
            findViewById<RelativeLayout>(R.id.mainProgressBar).setGone()

            // The checks run in order: failure, empty body, the fixed plain-text database message,
            // then JSON. Each stops at its own dialog.
            if (exceptionToBeThrown != null || apiResponse == null) {
                JSONExceptionHandler(this@Profile, exceptionErrorText,
                        resources.getString(R.string.error),
                        resources.getString(R.string.error_server_request),
                        resources.getString(R.string.error_ok))
                return
            }
            if (apiResponse == "") {
                JSONExceptionHandler(this@Profile, "empty_response",
                        resources.getString(R.string.error),
                        resources.getString(R.string.error_server_request),
                        resources.getString(R.string.error_ok))
                return
            }
            // Compared word for word against one fixed plain-text reply, which is reported as
            // "db_bad".
            if (apiResponse == "Невмозожно установить соединение с базой данных, приносим свои извинения.") {
                JSONExceptionHandler(this@Profile, "db_bad",
                        resources.getString(R.string.error),
                        resources.getString(R.string.error_server_request),
                        resources.getString(R.string.error_ok))
                return
            }
            try {
                val jsonResponse = JSONObject(apiResponse)
                // A desc of "Authorization failed" renews the session through recreateSession
                // instead of calling onReply, so subclasses never see it.
                if (jsonResponse.has("desc") && jsonResponse.get("desc") == "Authorization failed") {
                    vktSession.recreateSession(this@Profile)
                    return
                }
                // A JSONException thrown inside onReply is caught below as well, so a reply that
                // lacks an expected key shows the processing-error dialog.
                onReply(jsonResponse)
            } catch (e: JSONException) {
                JSONExceptionHandler(this@Profile, e.toString(),
                        resources.getString(R.string.error),
                        resources.getString(R.string.error_occurred_while_processing_data),
                        resources.getString(R.string.error_ok))
            }
        }

        abstract fun onReply(jsonResponse: JSONObject)
    }

    /** The user info, and the networks' "<shortWtypeName>_info" entries. */
    private inner class VktGetUserInfo : VktRequest() {
        override fun onReply(jsonResponse: JSONObject) {
            // Replaces the stored reply on every reload, then draws the section that
            // shortWtypeName picks.
            fullDataJsonObj = jsonResponse
            if (shortWtypeName == "") showUserInfo() else showNetwork()
        }
    }

    inner class VktChangeAgent : VktRequest() {
        /**
         * Gives code that holds this task a reference to the activity.
         */
        val profile: Profile = this@Profile

        override fun onPreExecute() {
            findViewById<ProgressBar>(R.id.littleProgressBar).bringToFront()
            findViewById<ProgressBar>(R.id.littleProgressBar).setVisible()
        }

        override fun onReply(jsonResponse: JSONObject) {
            if (jsonResponse.getString("code") == "200") {
                // The new role is stored in MyApplication before the runnable runs, so screens
                // reading getUserListCampsAgent see it.
                MyApplication.instance.setUserListCampsAgent(agentRadioType)
                // onReply already runs on the UI thread, so runOnUiThread executes the runnable at
                // once instead of posting it.
                runOnUiThread(ChangeAgentRunnable(this))
            } else {
                sendMessageToHandler(jsonResponse.getString("desc"), "bad")
            }
        }
    }

    /** Quora and TikTok attach and update posts. */
    inner class VktHandlerPostRequest : VktRequest() {
        override fun onReply(jsonResponse: JSONObject) {
            // The Quora and TikTok posts share the reply handling of dissociation: a message, then
            // a reload on success.
            showNetworkActionReply(jsonResponse)
        }
    }

    inner class VktDissociateAccount : VktRequest() {
        override fun onPreExecute() {
            findViewById<ProgressBar>(R.id.littleProgressBar).bringToFront()
            findViewById<ProgressBar>(R.id.littleProgressBar).setVisible()
        }

        override fun onReply(jsonResponse: JSONObject) {
            showNetworkActionReply(jsonResponse)
        }
    }

    /** The attach instructions go to the text view of the flow the click listener set. */
    inner class VktGetSocNetworksAttachAccountText : VktRequest() {
        val profile: Profile = this@Profile

        override fun onPreExecute() {
            findViewById<RelativeLayout>(R.id.mainProgressBar).setVisible()
        }

        override fun onReply(jsonResponse: JSONObject) {
            // Any code other than "200" shows desc as an error and leaves the instruction text
            // unchanged.
            if (jsonResponse.getString("code") != "200") {
                sendMessageToHandler(jsonResponse.getString("desc"), "bad")
                return
            }
            // Example: javaScriptInterfaceUrlType "quora" picks the Quora text view. Any value not
            // listed, "" included, picks the TikTok one.
            val textView = findViewById<TextView>(when (javaScriptInterfaceUrlType) {
                "likee" -> R.id.profileAttachAccountLikeeTextTV
                "quora" -> R.id.profileAttachAccountQuoraTextTV
                else -> R.id.profileAttachAccountTiktokTextTV
            })
            textView.text = jsonResponse.getString("desc")
            // Posted, so the scroll runs after the new text is laid out.
            findViewById<ScrollView>(R.id.scrollview).post(ScrollDownRunnable(this))
        }
    }

    /** Once the sign-in page of the network has loaded, its HTML is handed to PageLoadListener. */
    private inner class HelloWebViewClient : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String) {
            // Matches only the redirect that carries a code for the current provider. For wtype 3
            // the prefix is …auth.php?name=twitter&code=.
            if (url.startsWith("https://ulogin.ru/auth.php?name=${uloginProvider()}&code=")) {
                // The injected script passes the markup of the whole html element to
                // window.HTMLOUT.processHTML.
                view.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');")
            }
        }
    }

    /** The "HTMLOUT" bridge: the token on the sign-in page attaches the account. */
    inner class PageLoadListener {
        val profile: Profile = this@Profile

        @JavascriptInterface
        fun processHTML(html: String) {
            // Read and cleared first, so a later page load without a new click is ignored even if
            // it holds a token.
            val urlType = javaScriptInterfaceUrlType
            javaScriptInterfaceUrlType = ""
            // Non-greedy: the group is the text between "token = '" and the next quote, e.g. abc
            // for token = 'abc'.
            val matcher = Pattern.compile("token = '(.*?)'").matcher(html)
            // Both the armed flow and a found token are needed. Otherwise nothing happens and the
            // WebView stays open.
            if (urlType == shortWtypeName && matcher.find()) {
                // processHTML runs on the WebView's bridge thread, not the UI thread, so view work
                // goes through runOnUiThread.
                runOnUiThread(HideWebViewRunnable(this))
                attachUserNetworkBackend(wtype, matcher.group(1))
            }
        }
    }

    companion object {
        /**
         * The change_agent POST and the user-info GET both use this endpoint, and OwnServer may
         * redirect its host.
         */
        private const val PROFILE_API_URL = "https://api.example/api/all.php"
        private const val USER_INFO_URL = "$PROFILE_API_URL?action=get_userinfo"
    }
}
