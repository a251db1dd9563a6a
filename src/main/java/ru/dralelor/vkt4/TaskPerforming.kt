/*
 * Shows one task from the user's task list and lets the user carry it out and then have it
 * verified. onCreate picks the task out of the UserFullState passed in the intent. Depending on
 * the task's wtype and type, it shows an in-app WebView page, an external-app button layout or an
 * app-open check, and wires the buttons. The app-open path first asks for a Google account, saves
 * it with updateUserYoutubeEmail and clicks the button again to look for the installed package;
 * success unlocks the check button, whose checkTask call updates the balance and task status on
 * the server's word. HelloWebViewClient and PageLoadListener share javaScriptInterfaceUrlType to
 * pass JSON from handler pages back into that check flow.
 */
package ru.dralelor.vkt4

import android.accounts.AccountManager
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display
import android.view.Menu
import android.view.MenuItem
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.regex.Pattern

import org.json.JSONException
import org.json.JSONObject

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

import ru.dralelor.vkt4.data_classes.list_data_classes.ListTask
import ru.dralelor.vkt4.data_classes.list_data_classes.ListTaskPerformStatus
import ru.dralelor.vkt4.data_classes.list_data_classes.UserFullState
import ru.dralelor.vkt4.network_utils.ApiClient
import ru.dralelor.vkt4.utils.setGone
import ru.dralelor.vkt4.utils.setVisible

/**
 * Expects the extras userFullState and taskId. Most state lives in fields shared by onCreate's
 * click listeners, the network callbacks and the inner WebView classes.
 */
class TaskPerforming : AppCompatActivity(){

    /**
     * Read from the intent and changed in place when a check succeeds (balance, task status, done
     * counter) before it is handed to ListDialogIntent.
     */
    lateinit var userFullState: UserFullState
    /**
     * The entry of userFullState.tasksData.tasks whose id equals intentTaskId. onCreate rewrites
     * its url for some task types, and the listeners read it at click time, so they see the
     * rewritten value.
     */
    private lateinit var taskData: ListTask
    /**
     * Stays 0 when the extra is absent.
     */
    var intentTaskId: Int = 0
    private lateinit var vktSession: VktSessionManager
    /**
     * Session details from VktSessionManager; only the PHPSESSID entry is read here, to set the
     * WebView cookie.
     */
    private lateinit var user: HashMap<String, String>
    /**
     * False until the account chooser returns RESULT_OK; while it is false, the app-open button
     * opens the chooser instead of searching for the app.
     */
    var isCheckedPlayMarketEmail: Boolean = false
    /**
     * HelloWebViewClient sets this just before it injects the page-dump script, and
     * PageLoadListener.processHTML reads and then clears it, so each dump is handled once; only
     * "yt" leads to any action.
     */
    var javaScriptInterfaceUrlType: String = ""

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.task_description_menu, menu)
        // Returning true makes the inflated menu show.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        when (item.itemId) {
            R.id.action_about_programm -> {
                val intent = Intent(this, LicenseAgreement::class.java);
                startActivity(intent);
                return true
            }
            R.id.action_about_programm_info -> {
                val intent = Intent(this, AboutApp::class.java);
                startActivity(intent);
                return true
            }
            R.id.action_contacts -> {
                val intent = Intent(this, Contacts::class.java);
                startActivity(intent);
                return true
            }

            R.id.action_logout -> {
                // finishAffinity closes this task's activities before the session is logged out.
                finishAffinity()
                vktSession.logoutUser()
                return true
            }

            R.id.action_use_rules -> {
                val intent = Intent(this, UseRules::class.java);
                startActivity(intent);
                return true
            }

        }

        // Items not matched above fall through to the default handling.
        return super.onOptionsItemSelected(item)
    }
    /*Activity Create*/

    var dialogTheme : Int = 0

    /**
     * The theme and dialogTheme are set before super.onCreate and setContentView because a theme
     * set later would not reach views that are already inflated. Every AlertDialog built in this
     * class then reuses dialogTheme.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val application = MyApplication.instance;
        if (application.isNightModeEnabled()) {
            setTheme(R.style.ListActivityThemeDark)
            dialogTheme = R.style.AlertDialogDarkTheme
        } else {
            setTheme(R.style.ListActivityThemeLight)
            dialogTheme = R.style.AlertDialogLightTheme
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_task_performing)
        val myToolbar = findViewById<Toolbar>(R.id.task_performing_toolbar)
        setSupportActionBar(myToolbar)
        vktSession = VktSessionManager(applicationContext)
        vktSession.checkLogin()
        user = vktSession.userDetails

        /*Receiving extras fom intent*/
        val intent = intent
        // Without the parcelable extra, onCreate returns early, after the layout is set but before
        // taskData or any listener is set up.
        userFullState = intent.getParcelableExtra<UserFullState>("userFullState") ?: return
        // The taskId must match a task in the list, because first throws NoSuchElementException
        // when nothing matches.
        intentTaskId = intent.getIntExtra("taskId", 0)

        /*Taking a TaskData from user*/
        taskData = userFullState.tasksData.tasks.first { it.id == intentTaskId }

        // Shows both type name parts joined by one space.
        findViewById<TextView>(R.id.typeNameTextView).text = "${taskData.typeNameFirst} ${taskData.typeNameLast}"

        /*Setting width of the type name depending on device screen*/
        val display: Display = windowManager.getDefaultDisplay()
        val dm = DisplayMetrics()
        display.getMetrics(dm)
        val density = resources.displayMetrics.density
        val dpWidth = dm.widthPixels / density
        // The width is the screen width less 135 dp, converted back to pixels. For example, a 1080
        // px screen at density 3 is 360 dp, which leaves 225 dp, or 675 px.
        findViewById<TextView>(R.id.typeNameTextView).layoutParams.width = (((dpWidth - 135)) * density).toInt()

        // Filled only for wtype 9 tasks that have a start state.
        var appName: String = ""

        /*Getting url address and turning javascript on to open a task possible actions url link in app */
        findViewById<WebView>(R.id.mWebview).getSettings().javaScriptEnabled = true

        // HTMLOUT is the name the scripts injected by HelloWebViewClient use to call processHTML.
        // JavaScript must be enabled above for these bridges and for the javascript: URLs to run.
        findViewById<WebView>(R.id.mWebview).addJavascriptInterface(PageLoadListener(), "HTMLOUT")

        // Exposes doEchoTest to page scripts under the name JSInterface.
        findViewById<WebView>(R.id.mWebview).addJavascriptInterface(JSInterface(findViewById(R.id.mWebview)), "JSInterface")
        findViewById<WebView>(R.id.mWebview).settings.setBuiltInZoomControls(true);

        findViewById<WebView>(R.id.mWebview).getSettings().domStorageEnabled = true

        // Routes page loads through HelloWebViewClient so that handler pages, the Play redirect
        // link and the session cookie are handled in-app.
        findViewById<WebView>(R.id.mWebview).webViewClient = HelloWebViewClient()



        if(taskData.wtype==9){
            if(taskData.startState != ""){
                try {
                    val jsonObject  = JSONObject(taskData.startState)
                    appName = jsonObject.getString("app_name")

                    try {
                        val encoded = URLEncoder.encode(appName, "utf-8")
                        findViewById<WebView>(R.id.mWebview).loadUrl("https://play.google.com/store/search?q=${encoded}&c=apps")
                    }catch (e:UnsupportedEncodingException){
                        // Falls back to the raw name. UTF-8 is always supported, so this branch is
                        // not expected to run.
                        findViewById<WebView>(R.id.mWebview).loadUrl("https://play.google.com/store/search?q=${appName}&c=apps")
                    }

                }catch (e:JSONException){

                }
            }else{
                // With an empty start state, wtype 9 uses the plain task url like the other tasks.
                findViewById<WebView>(R.id.mWebview).loadUrl("https://" + taskData.url)
            }
        }else{
            findViewById<WebView>(R.id.mWebview).loadUrl("https://" + taskData.url)
        }

        /*TopBar clicklisteners*/
        findViewById<ImageView>(R.id.backButton).setOnClickListener(){
            finish()
        }

        // Opens the task url outside the app when some activity can handle it; otherwise only a
        // toast is shown.
        findViewById<Button>(R.id.youtubeOpenAppLink).setOnClickListener(){
            val openLinkIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://" +taskData.url))
            if (openLinkIntent.resolveActivity(packageManager) != null) {
                startActivity(openLinkIntent)
            }
            else {
                Toast.makeText(this,resources.getString(R.string.task_description_can_not_find_external_app), Toast.LENGTH_LONG).show();
            }
        }

        // Same as the youtube button. For types 1101 to 1103, taskData.url already holds
        // tiktok_link by the time this is clicked.
        findViewById<Button>(R.id.tiktokOpenAppLink).setOnClickListener(){
            val openLinkIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://" +taskData.url))
            if (openLinkIntent.resolveActivity(packageManager) != null) {
                startActivity(openLinkIntent)
            }
            else {
                Toast.makeText(this,resources.getString(R.string.task_description_can_not_find_external_app), Toast.LENGTH_LONG).show();
            }
        }

        findViewById<Button>(R.id.likeeOpenAppLink).setOnClickListener(){
            taskData.url = taskData.url.replace("""\/""", "/")
            val openLinkIntent = Intent(Intent.ACTION_VIEW, Uri.parse(taskData.url))
            if (openLinkIntent.resolveActivity(packageManager) != null) {
                startActivity(openLinkIntent)
            }
            else {
                Toast.makeText(this,resources.getString(R.string.task_description_can_not_find_external_app), Toast.LENGTH_LONG).show();
            }
        }

        /*if task is open application task - show open application button*/
        if (taskData.type == 39) {
            /*if app not opened yet*/
            val pref = getSharedPreferences("appsInstalledPref", Context.MODE_PRIVATE)
            // The flag is keyed by the task url and is written once the target app has been
            // launched, so a task whose app was opened before goes straight to the check button.
            if(!pref.getBoolean("appInstalledUrl"+taskData.url, false)){
                // The plain check button stays hidden until the app has been opened.
                findViewById<Button>(R.id.checkTaskAppOpenButton).setVisible()
                findViewById<LinearLayout>(R.id.checkTaskButton).setGone()
            }
        }

        // wtype 5 replaces the WebView with the youtube external-app layout.
        if(taskData.wtype == 5){
            findViewById<WebView>(R.id.mWebview).setGone()
            findViewById<LinearLayout>(R.id.youtubeOpenAppLayout).setVisible()

        }

        // These type checks run after the WebView load above, so the new url affects only the
        // buttons and not the first page. A missing key leaves the original url untouched.
        if(taskData.type == 1101 || taskData.type == 1102 || taskData.type == 1103){
            try {
                val jsonObject  = JSONObject(taskData.startState)
                taskData.url = jsonObject.getString("tiktok_link")
            }catch (e:JSONException){

            }
        }
        // deeplink_url replaces the url, and the likee layout replaces the WebView. A parse
        // failure still switches the layout and keeps the original url.
        if(taskData.type == 1701 || taskData.type == 1702){
            try {
                val jsonObject  = JSONObject(taskData.startState)
                taskData.url = jsonObject.getString("deeplink_url")
            }catch (e:JSONException){

            }

            findViewById<WebView>(R.id.mWebview).setGone()
            findViewById<LinearLayout>(R.id.likeeOpenAppLayout).setVisible()

        }

        /*Checkbutton*/

        findViewById<Button>(R.id.checkTaskAppOpenButton).setOnClickListener(){

            // The first click collects a Google account. onActivityResult then sets the flag and
            // clicks this button again to run the else branch.
            if(!isCheckedPlayMarketEmail){
                try {

                    val chooseAccountIntent: Intent
                    // API 23 added the overload without the alwaysPromptForAccount flag; older
                    // devices use the older overload with that flag false. Only accounts of type
                    // com.google are offered.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        chooseAccountIntent = AccountManager.newChooseAccountIntent(null, null, arrayOf("com.google"), null, null, null, null)
                    }
                    else {
                        chooseAccountIntent = AccountManager.newChooseAccountIntent(null, null, arrayOf("com.google"), false, null, null, null, null)
                    }
                    // The result comes back to onActivityResult under CHOOSE_PLAYMARKET_CODE.
                    startActivityForResult(chooseAccountIntent, CHOOSE_PLAYMARKET_CODE)

                } catch(e: ActivityNotFoundException){
                    /*Open dialog - No internet connection*/
                    NotClosingActivityExceptionHandler(this, "",resources.getString(R.string.error),
                            resources.getString(R.string.error_not_connection),
                            resources.getString(R.string.error_ok))
                }
            }else{

                val pm = getPackageManager()

                /*Uri to open*/
                var openLink: String? = ""

                try {
                     // The url is percent-decoded first, then its id query parameter is taken as
                     // the package name, so a url ending in ?id=com.example.app gives
                     // com.example.app. A url without id yields null, and then no package matches.
                     openLink = Uri.parse(URLDecoder.decode(taskData.url, "UTF-8")).getQueryParameter("id")
                } catch (ex: UnsupportedEncodingException) {
                    throw AssertionError("UTF-8 is unknown")
                }

                // The installed list is searched for an exact match on the package name.
                val packages = pm.getInstalledApplications(PackageManager.GET_META_DATA)

                for (iPackageInfoItem in packages) {
                    if (iPackageInfoItem.packageName == openLink) {
                        // Only an app with a launchable activity counts; a matching package
                        // without one falls through to the not-installed dialog.
                        val intent = pm.getLaunchIntentForPackage(openLink ?: "google")
                        if (intent != null) {
                            val appsInstalledPref = getSharedPreferences("appsInstalledPref", Context.MODE_PRIVATE)
                            val appsEditor = appsInstalledPref.edit()
                            // The flag is stored before the launch so that the next visit to this
                            // task shows the check button directly.
                            appsEditor.putBoolean("appInstalledUrl"+taskData.url, true)
                            appsEditor.apply()
                            startActivity(intent)
                            findViewById<Button>(R.id.checkTaskAppOpenButton).setGone()
                            findViewById<LinearLayout>(R.id.checkTaskButton).setVisible()
                            // Returning from the listener skips the not-installed dialog below.
                            return@setOnClickListener
                        }
                    }
                }

                /*Open dialog - App is not installed*/
                var builder = AlertDialog.Builder(ContextThemeWrapper(this, dialogTheme))
                // Reached when no installed package matched or the match had no launch intent.
                builder.setTitle("Произошла ошибка")
                        .setIcon(R.drawable.customdialog_error_icon)
                        .setMessage(resources.getString(R.string.task_performing_app_not_installed))
                        .setCancelable(true)
                        .setPositiveButton("Ок",
                                { dialogInterface, i ->
                                    dialogInterface.cancel()
                                })

                var alert = builder.create()
                alert.show()
                // The positive button is fetched after show and recoloured to match the night-mode
                // setting.
                val button = alert.getButton(AlertDialog.BUTTON_POSITIVE)
                if (MyApplication.instance.isNightModeEnabled()) {
                    button.setTextColor(ContextCompat.getColor(this, R.color.vkt_dialog_buttons_colors_dark))
                } else {
                    button.setTextColor(ContextCompat.getColor(this, R.color.vkt_dialog_buttons_colors_light))
                }
            }
        }

        /*Checkbutton*/
        findViewById<LinearLayout>(R.id.checkTaskButton).setOnClickListener(){
            // The price is passed only for the text of the success message.
            checkTask(taskData.id, taskData.price)
        }
    }

    /**
     * Asks the server to verify the task and reacts to its answer. It shows the progress bar and
     * enqueues authRetrofitClient.checkTask; the callback hides the bar and shows a credit dialog,
     * the server's message or an error handler. Nothing is sent when no auth client or call is
     * available.
     */
    private fun checkTask(taskId: Int, taskPrice: String){
        runOnUiThread {
            findViewById<ProgressBar>(R.id.littleProgressBar).bringToFront()
            findViewById<ProgressBar>(R.id.littleProgressBar).setVisible()
        }
        val taskCheckPost: Call<ResponseBody>?
        val authRetrofitClient = ApiClient.getAuthRetrofitClient(this)
        if(authRetrofitClient!=null){
            taskCheckPost = authRetrofitClient.checkTask(taskId)
            if (taskCheckPost != null) {
                taskCheckPost.enqueue (object: Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        runOnUiThread {
                            findViewById<ProgressBar>(R.id.littleProgressBar).setGone()
                        }

                        // A response body can be read only once, so both bodies are read into
                        // strings here and reused by every branch below.
                        val errorBody = response.errorBody()?.string()
                        val successBody = response.body()?.string()
                        Log.e("error_body", errorBody ?: "")
                        Log.e("successbody", successBody ?: "")

                        if(response.isSuccessful){
                            // Only a 200 with a body is parsed as the check result;
                            // data.is_checked decides between crediting the task and showing
                            // data.message.
                            if(response.code() == HttpURLConnection.HTTP_OK && successBody != null){
                                try {
                                    val jsonObject = JSONObject(successBody)
                                    if(jsonObject.getJSONObject("data").getBoolean("is_checked") == true){

                                        val balanceValue = jsonObject.getJSONObject("data").getString("balance")
                                        // The balance arrives as a string, so "12.50" becomes
                                        // 12.5.
                                        userFullState.balance = balanceValue.toDouble()
                                        if(userFullState.tasksData.tasks.any { it.id == intentTaskId }){
                                            // Marks the matching task DONE in the shared state,
                                            // which ListDialogIntent receives together with the
                                            // increased done counter.
                                            userFullState.tasksData.tasks.find { it.id == intentTaskId }?.performStatus = ListTaskPerformStatus.DONE
                                        }
                                        userFullState.countersData.doneTasksCount++
                                        if(!this@TaskPerforming.isFinishing){
                                            // The dialog is skipped once the activity is
                                            // finishing. Its message places the price between the
                                            // task-performed text and the rubles-added text.
                                            ListDialogIntent(this@TaskPerforming,
                                                    resources.getString(R.string.task_performing_performed),
                                                    "${resources.getString(R.string.task_performing_task_performed)}$taskPrice${resources.getString(R.string.task_performing_rubles_added_to_balance)}",
                                                    resources.getString(R.string.task_performing_ok),
                                                    userFullState, 1)
                                        }
                                    }else{
                                        // A task the server did not confirm shows the server's
                                        // data.message in an error dialog.
                                        val messageText = jsonObject.getJSONObject("data").getString("message")
                                        /*Open dialog with error message*/
                                        var builder = AlertDialog.Builder(ContextThemeWrapper(this@TaskPerforming, dialogTheme))
                                        builder.setTitle(resources.getString(R.string.task_performing_error_occured))
                                                .setIcon(R.drawable.customdialog_error_icon)
                                                .setMessage(messageText)
                                                .setCancelable(true)
                                                .setPositiveButton(resources.getString(R.string.error_ok),
                                                        { dialogInterface, i ->
                                                            dialogInterface.cancel()
                                                        })

                                        var alert = builder.create()
                                        alert.show()
                                        val button = alert.getButton(AlertDialog.BUTTON_POSITIVE)
                                        if (MyApplication.instance.isNightModeEnabled()) {
                                            button.setTextColor(ContextCompat.getColor(this@TaskPerforming, R.color.vkt_dialog_buttons_colors_dark))
                                        } else {
                                            button.setTextColor(ContextCompat.getColor(this@TaskPerforming, R.color.vkt_dialog_buttons_colors_light))
                                        }
                                    }
                                }catch (e:JSONException){
                                    /*Open dialog - Error connection to server*/
                                    ClosingActivityNotCancellableExceptionHandler(this@TaskPerforming, "fail",
                                            resources.getString(R.string.error),
                                            resources.getString(R.string.error_server_request),
                                            resources.getString(R.string.error_ok))
                                    // A body without the expected JSON shape goes to
                                    // ClosingActivityNotCancellableExceptionHandler with the
                                    // server-request error texts.
                                    findViewById<ProgressBar>(R.id.littleProgressBar).setGone()
                                }
                            }else{
                                // Successful codes other than 200 reach here. An error body with
                                // error.message is shown, and anything else is ignored.
                                if (errorBody != null) {
                                    try {
                                        val jsonObject = JSONObject(errorBody)
                                        val messageText = jsonObject.getJSONObject("error").getString("message")
                                        /*Open dialog with error message*/
                                        var builder = AlertDialog.Builder(ContextThemeWrapper(this@TaskPerforming, dialogTheme))
                                        builder.setTitle(resources.getString(R.string.task_performing_error_occured))
                                                .setIcon(R.drawable.customdialog_error_icon)
                                                .setMessage(messageText)
                                                .setCancelable(true)
                                                .setPositiveButton(resources.getString(R.string.error_ok),
                                                        { dialogInterface, i ->
                                                            dialogInterface.cancel()
                                                        })

                                        var alert = builder.create()
                                        alert.show()
                                        val button = alert.getButton(AlertDialog.BUTTON_POSITIVE)
                                        if (MyApplication.instance.isNightModeEnabled()) {
                                            button.setTextColor(ContextCompat.getColor(this@TaskPerforming, R.color.vkt_dialog_buttons_colors_dark))
                                        } else {
                                            button.setTextColor(ContextCompat.getColor(this@TaskPerforming, R.color.vkt_dialog_buttons_colors_light))
                                        }
                                    }catch (e:JSONException){

                                    }
                                }
                            }
                        }else{
                            // Non-successful answers show the server's error.message; a body that
                            // cannot be parsed leaves only the progress bar hidden.
                            if (errorBody != null) {
                                try {
                                    val jsonObject = JSONObject(errorBody)
                                    val messageText = jsonObject.getJSONObject("error").getString("message")
                                    /*Open dialog with error message*/
                                    var builder = AlertDialog.Builder(ContextThemeWrapper(this@TaskPerforming, dialogTheme))
                                    builder.setTitle(resources.getString(R.string.task_performing_error_occured))
                                            .setIcon(R.drawable.customdialog_error_icon)
                                            .setMessage(messageText)
                                            .setCancelable(true)
                                            .setPositiveButton(resources.getString(R.string.error_ok),
                                                    { dialogInterface, i ->
                                                        dialogInterface.cancel()
                                                    })

                                    var alert = builder.create()
                                    alert.show()
                                    val button = alert.getButton(AlertDialog.BUTTON_POSITIVE)
                                    if (MyApplication.instance.isNightModeEnabled()) {
                                        button.setTextColor(ContextCompat.getColor(this@TaskPerforming, R.color.vkt_dialog_buttons_colors_dark))
                                    } else {
                                        button.setTextColor(ContextCompat.getColor(this@TaskPerforming, R.color.vkt_dialog_buttons_colors_light))
                                    }
                                }catch (e:JSONException){

                                }
                            }
                        }
                    }

                    // Transport failures, such as no connection, go to the same server-request
                    // error handler.
                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        /*Open dialog - Error connection to server*/
                        ClosingActivityNotCancellableExceptionHandler(this@TaskPerforming, "fail",
                                resources.getString(R.string.error),
                                resources.getString(R.string.error_server_request),
                                resources.getString(R.string.error_ok))
                    }
                })
            }
        }
    }

    /*Getting a result from account select intent*/
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled chooser leaves isCheckedPlayMarketEmail false, so the next click opens the
        // chooser again.
        super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == CHOOSE_PLAYMARKET_CODE && resultCode == Activity.RESULT_OK) {
                val email = data!!.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
                // An empty or missing account name is not sent, but the app check still goes
                // ahead.
                if(email != "" && email!=null){
                    /*Save youtube E-mail in user account*/
                    updateUserYoutubeEmail(email)
                }
                /*Repeat the app open check now that the account is chosen*/
                isCheckedPlayMarketEmail = true
                // Clicking again runs the installed-app search at once, without a second tap from
                // the user.
                findViewById<Button>(R.id.checkTaskAppOpenButton).performClick()
            }
        }

    /**
     * Sends the chosen account as the email for wtype 5 through updateUserNetwork. Responses are
     * only logged with Timber and failures are ignored, so the app-open flow never waits on this
     * call.
     */
    private fun updateUserYoutubeEmail(email:String) {
        val postUpdateResult: Call<ResponseBody>?

        val fields = LinkedHashMap<String, Any>()

        // LinkedHashMap keeps wtype before email in the request fields.
        fields["wtype"] = 5
        fields["email"] = email


        val authRetrofitClient = ApiClient.getAuthRetrofitClient(this)
        if(authRetrofitClient!=null){
            postUpdateResult = authRetrofitClient.updateUserNetwork(fields)
            if (postUpdateResult != null) {
                postUpdateResult.enqueue(object: Callback<ResponseBody> {
                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {

                    }

                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        val errorBody = response.errorBody()
                        val successBody= response.body()
                        if(response.isSuccessful){
                            Timber.e(successBody?.string())
                        }
                        if(errorBody != null) {
                            Timber.e(errorBody.string())
                        }
                    }
                })
            }
        }
    }

    /*WebView setups*/

    private inner class HelloWebViewClient : WebViewClient() {

        /**
         * When a handler page finishes loading, a handle_yt page first gets the page-dump script
         * so processHTML can read its JSON. Every handler page is then followed by a load of the
         * task url.
         */
        override fun onPageFinished(view: WebView, url: String) {
                if(url.startsWith("https://service.example/app_handlers/")){
                    if(url.startsWith("https://service.example/app_handlers/handle_yt")){
                        // Set before the injection because processHTML decides what to do from
                        // this value.
                        javaScriptInterfaceUrlType = "yt"
                        view.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');")
                    }
                    view.loadUrl("https://" + taskData.url)
                }

                if(url.startsWith("https://ulogin.ru/auth.php?name=facebook&code=")){
                    // The fb dump also reaches processHTML, which clears the type without acting
                    // on it.
                    javaScriptInterfaceUrlType = "fb"
                    view.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');")
                }
                if(url.startsWith("https://play.google.com/store/apps")){
                    // Removes the element with id hplogo from Play store app pages.
                    view.loadUrl("javascript:(function() { var element = document.getElementById('hplogo');" +
                            "element.parentNode.removeChild(element);" +
                            "})()");
                }

        }


        /**
         * The String variant is called on devices before API 24. Both variants set the session
         * cookie on handler URLs before the WebView loads them, and both return false so the
         * WebView loads every URL itself.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if(url.startsWith("https://play.app.goo.gl/?link=")){

            }
            if(url.startsWith("https://service.example/app_handlers/")){
                // Attaches the saved session's PHPSESSID to the handler pages' domain so they see
                // the logged-in user.
                CookieManager.getInstance().setCookie(".service.example", "PHPSESSID="+user["PHPSESSID"]);
            }
            return false
          }

        /**
         * API 24 and later call this variant, which also catches the Play redirect link.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url.toString()
            if(url.startsWith("https://play.app.goo.gl/?link=")){
                // The redirect page is dropped and the WebView goes back to the previous page. The
                // task url is then opened in an external app when one can handle it.
                view.stopLoading()
                view.goBack()
                val openLinkIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://" +taskData.url))
                if (openLinkIntent.resolveActivity(packageManager) != null) {
                    startActivity(openLinkIntent)
                }
                else {
                    Toast.makeText(this@TaskPerforming,resources.getString(R.string.task_description_can_not_find_external_app), Toast.LENGTH_LONG).show();
                }
            }
            if(url.startsWith("https://service.example/app_handlers/")){
                CookieManager.getInstance().setCookie(".service.example", "PHPSESSID="+user["PHPSESSID"]);
            }
            return false
        }
    }

    /*JavaScript to android methods*/

    inner class PageLoadListener {
        /**
         * Page scripts call this through the HTMLOUT bridge on a background thread, which is why
         * the dialogs and the click are posted to the UI thread.
         */
        @JavascriptInterface
        fun processHTML(html: String) {
            val urlType = javaScriptInterfaceUrlType
            // Clearing the type first makes it apply to one dump only.
            javaScriptInterfaceUrlType = ""
            if(urlType == "yt"){
                // The lazy pattern takes each text from a { to the nearest }, so a nested object
                // would be cut short, and only the first match is parsed. For example, a page
                // holding {"code":"200","expires":"3600"} gives that whole string as listCodes[0].
                val pattern = Pattern.compile("""(\{.*?\})""")
                val matcher = pattern.matcher(html)
                val listCodes = arrayListOf<String>()
                while (matcher.find()){
                    listCodes.add(matcher.group(1))
                }
                if(listCodes.size != 0){
                    /*The bridge calls this off the UI thread, so the dialogs are shown from it*/
                    runOnUiThread {
                        try {
                            val jsonObject  = JSONObject(listCodes[0])
                            // A show_error_desc of "1" shows desc as an error.
                            if(jsonObject.has("show_error_desc") && jsonObject.getString("show_error_desc") == "1") {

                                var builder = AlertDialog.Builder(ContextThemeWrapper(this@TaskPerforming, dialogTheme))
                                builder.setTitle(resources.getString(R.string.task_performing_error_occured))
                                        .setIcon(R.drawable.customdialog_error_icon)
                                        .setMessage(jsonObject.getString("desc"))
                                        .setCancelable(true)
                                        .setPositiveButton(resources.getString(R.string.error_ok),
                                                { dialogInterface, i ->
                                                    dialogInterface.cancel()
                                                })

                                var alert = builder.create()
                                alert.show()
                                val button = alert.getButton(AlertDialog.BUTTON_POSITIVE)
                                if (MyApplication.instance.isNightModeEnabled()) {
                                    button.setTextColor(ContextCompat.getColor(this@TaskPerforming, R.color.vkt_dialog_buttons_colors_dark))
                                } else {
                                    button.setTextColor(ContextCompat.getColor(this@TaskPerforming, R.color.vkt_dialog_buttons_colors_light))
                                }
                            }else if(jsonObject.has("code") && jsonObject.getString("code") == "200" && jsonObject.has("expires")){
                                // A code of "200" together with an expires field counts as a
                                // finished action and starts checkTask through the check button.
                                // Called from the UI thread, runOnUiThread runs the block
                                // immediately.
                                runOnUiThread {
                                    findViewById<LinearLayout>(R.id.checkTaskButton).performClick()
                                }
                            }else{
                                // Any other JSON shows desc; if desc is missing, getString throws
                                // and the catch shows nothing.
                                var builder = AlertDialog.Builder(ContextThemeWrapper(this@TaskPerforming, dialogTheme))
                                builder.setTitle(resources.getString(R.string.task_performing_error_occured))
                                        .setIcon(R.drawable.customdialog_error_icon)
                                        .setMessage(jsonObject.getString("desc"))
                                        .setCancelable(true)
                                        .setPositiveButton(resources.getString(R.string.error_ok),
                                                { dialogInterface, i ->
                                                    dialogInterface.cancel()
                                                })

                                var alert = builder.create()
                                alert.show()
                                val button = alert.getButton(AlertDialog.BUTTON_POSITIVE)
                                if (MyApplication.instance.isNightModeEnabled()) {
                                    button.setTextColor(ContextCompat.getColor(this@TaskPerforming, R.color.vkt_dialog_buttons_colors_dark))
                                } else {
                                    button.setTextColor(ContextCompat.getColor(this@TaskPerforming, R.color.vkt_dialog_buttons_colors_light))
                                }
                            }
                        }catch (e: JSONException){

                        }
                    }
                }
            }
        }
    }

    /**
     * Page scripts call this as JSInterface; doEchoTest shows the given text as a short toast on
     * the WebView's context.
     */
    inner class JSInterface(private val mAppView: WebView?) {
        @JavascriptInterface
        fun doEchoTest(echo: String) {
            Toast.makeText(mAppView!!.getContext(), echo, Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        /**
         * The request code that onActivityResult matches to recognise the account chooser's
         * result.
         */
        private const val CHOOSE_PLAYMARKET_CODE = 102
    }


}
