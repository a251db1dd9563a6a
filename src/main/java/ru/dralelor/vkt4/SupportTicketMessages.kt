/*
 * Shows one support ticket's conversation and lets the user reply with text and an optional
 * gallery image, or close the ticket. onCreate takes the ticket id from the launching intent and
 * starts a GET whose body renderAnswers turns into the header, the first question, the last admin
 * reply and the message list. A send with no attached image POSTs the message directly. With an
 * image, sendPhotoToServer first uploads it with Retrofit and then POSTs the message with the
 * returned text as the file parameter. A reply with code 200 clears the input and fetches the
 * messages again. The activity's fields are shared by the background tasks: attachedImageUri
 * chooses the send path, ticketAnswersResponse holds the last good reply for instance-state
 * restore, and exceptionErrorText carries error codes from the worker threads.
 */
package ru.dralelor.vkt4

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Html
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

import kotlinx.android.synthetic.main.activity_support_ticket_answers.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import ru.dralelor.vkt4.data_classes.SupportTicketMessagesMessageItem
import ru.dralelor.vkt4.network_utils.ApiClient
import ru.dralelor.vkt4.utils.setGone
import ru.dralelor.vkt4.utils.setVisible

/**
 * Also serves as the swipe-refresh listener, so pulling the list down runs the same fetch that
 * onCreate starts.
 */
class SupportTicketMessages : AppCompatActivity(), SwipeRefreshLayout.OnRefreshListener {
    private lateinit var vktSession: VktSessionManager
    /**
     * Every request puts this map's "PHPSESSID" entry into its Cookie header.
     */
    private lateinit var user: HashMap<String, String>
    /**
     * Stays null until onCreateOptionsMenu runs.
     */
    private var menu: Menu? = null
    /**
     * Goes unencoded into every query string and form body. It falls back to "1" when the intent
     * has no extra.
     */
    private lateinit var ticket_id: String
    /**
     * Ends with "?", so the fetch appends its query parameters straight onto it. The two POST
     * tasks send it bare and put their parameters in the body.
     */
    val apiUrl = "https://service.example/api/all.php?"
    private lateinit var ticketMessagesObj: JSONObject
    /**
     * Written on worker threads by all three request tasks and read in the fetch task's
     * onPostExecute. It holds "404", "500", "null_string_returned" or a stack trace.
     */
    var exceptionErrorText = ""
    /**
     * Built again from scratch on each render whose "messages" array is non-empty.
     */
    private lateinit var messagesArray: ArrayList<SupportTicketMessagesMessageItem>
    private lateinit var messagesAdapter: SupportTicketMessagesAdapter
    private val PICK_IMAGE_REQUEST = 1
    private var filePath: Uri? = null
    /**
     * Set by a successful gallery pick and cleared only after a send that returns code 200. While
     * it is non-null, the send button goes through the upload path.
     */
    var attachedImageUri: Uri? = null

    companion object {
        /**
         * Matches the picker intent to its result in onActivityResult.
         */
        private const val REQUEST_GALLERY_CODE = 200
        /**
         * Matches the permission request to its answer in onRequestPermissionsResult.
         */
        private const val STORAGE_PERMISSION_CODE = 123
        /**
         * Base URL for the Retrofit instance built in sendPhotoToServer. It is separate from
         * apiUrl, which the plain requests use.
         */
        private const val SERVER_PATH = "https://service.example"
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.support_tickets_menu, menu)
        // Kept so the activity can reach the inflated menu later.
        this.menu = menu
        return true
    }

    /**
     * Four items open static screens, and logout ends the task's activities. Unknown ids go to the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_about_programm -> {
                startActivity(Intent(this, LicenseAgreement::class.java))
                true
            }
            R.id.action_about_programm_info -> {
                startActivity(Intent(this, AboutApp::class.java))
                true
            }
            R.id.action_contacts -> {
                startActivity(Intent(this, Contacts::class.java))
                true
            }
            R.id.action_use_rules -> {
                startActivity(Intent(this, UseRules::class.java))
                true
            }
            R.id.action_logout -> {
                // finishAffinity only schedules the activities to finish, so logoutUser on the
                // next line still runs.
                finishAffinity()
                vktSession.logoutUser()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Only a gallery result with RESULT_OK is handled. A cancelled pick leaves any earlier
     * attachment and its label unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_GALLERY_CODE && resultCode == Activity.RESULT_OK) {
            // A successful gallery pick carries the chosen URI. The URI is kept until the next
            // pick or a successful send and decides whether sending uploads an image.
            attachedImageUri = data!!.data
            val selectedImagePath =
                getRealPathFromURIPath(attachedImageUri, this@SupportTicketMessages)
            // The resolved path is only shown to the user here. The upload resolves it again from
            // the URI.
            selectedImageTv.text = selectedImagePath
            selectedImageTv.setVisible()
        }
    }

    /**
     * Saves the raw JSON text of the last successful fetch so a recreated activity can draw it
     * without a request. Nothing is saved before the first fetch succeeds.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (ticketAnswersResponse != null)
            outState.putString("ticket_answers", ticketAnswersResponse)
    }

    /**
     * onCreate has already started a new fetch by the time this runs, so the saved text is drawn
     * first and the fetch result redraws over it when it arrives.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        ticketAnswersResponse = savedInstanceState.getString("ticket_answers")
        renderAnswers(ticketAnswersResponse)
    }

    private var bitmap: Bitmap? = null
    var dialog: ProgressDialog? = null

    /**
     * Set in onCreate to the dialog style that matches the night-mode theme, and used for the
     * permission dialog in sendPhotoToServer.
     */
    var dialogTheme: Int = 0
    /**
     * The raw body of the last fetch that passed every error check. It is assigned before
     * rendering so onSaveInstanceState always has the latest reply.
     */
    private var ticketAnswersResponse: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is chosen before super.onCreate and setContentView so the inflated views pick
        // it up.
        dialogTheme = when {
            MyApplication.instance.isNightModeEnabled() -> {
                setTheme(R.style.ListActivityThemeDark)
                R.style.AlertDialogDarkTheme
            }
            else -> {
                setTheme(R.style.ListActivityThemeLight)
                R.style.AlertDialogLightTheme
            }
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_support_ticket_answers)
        setSupportActionBar(support_toolbar)

        // Session class instance
        vktSession = VktSessionManager(applicationContext)
        // Runs before the user details are read on the next statement.
        vktSession.checkLogin()

        // Stored user details
        user = vktSession.getUserDetails()

        ticket_id = intent.getStringExtra("ticket_id") ?: "1"
        messagesRecyclerView.layoutManager = LinearLayoutManager(this)
        messagesRecyclerView.setHasFixedSize(true)
        messagesRecyclerView.isNestedScrollingEnabled = false

        // Closing sends a form POST. VktCloseTicket handles the reply.
        closeTicketButton.setOnClickListener {
            VktCloseTicket().execute(apiUrl, "action=close_ticket&ticket_id=$ticket_id")
        }

        // Picking an image needs the storage permission first. requestStoragePermission opens the
        // chooser once the permission is held.
        addImageButton.setOnClickListener {
            requestStoragePermission()
        }

        refreshLayout.setOnRefreshListener(this)
        refreshLayout.setColorSchemeResources(R.color.vkt_progressbar_circle_color)
        backButton.setOnClickListener {
            finish()
        }
        // With an image attached, the text is sent later, after the upload returns. Without one,
        // the message is URL-encoded as UTF-8 and posted with the fixed mass_checked=unchecked.
        // For example, "hi there" becomes "message=hi+there".
        sendTicketButton.setOnClickListener {
            if (attachedImageUri != null) {
                sendPhotoToServer(attachedImageUri)
                return@setOnClickListener
            } else {
                val vktSendTicket = VktSendTicket()
                val params =
                    "action=send_ticket_message&message=" + URLEncoder.encode(newMessageEditText.text.toString(), "UTF-8") + "&mass_checked=unchecked&ticket_id=" + ticket_id
                vktSendTicket.execute(apiUrl, params)
            }
        }
        // First load. It is a GET with the action and id in the query string.
        val vktGetTicketMessages = VktGetTicketMessages()
        val params = "action=get_ticket_messages&id=$ticket_id"
        vktGetTicketMessages.execute(apiUrl + params)
    }

    /**
     * Sends the same request as onCreate. The fetch task's onPostExecute stops the refresh
     * animation.
     */
    override fun onRefresh() {
        VktGetTicketMessages().execute(apiUrl + "action=get_ticket_messages&id=" + ticket_id)
    }

    /**
     * Parses the ticket JSON and fills the screen from it. It returns at once if the activity is
     * finishing, because a task can complete after the user has left. Any exception ends the
     * render and falls into the catch, which still shows the layout with whatever fields were
     * filled before the failure.
     */
    private fun renderAnswers(apiResponse: String?) {
        if (isFinishing) // If this activity has been closed
            return
        progressBar.setGone()

        ticketNumber.text = ticket_id

        try {
            ticketMessagesObj = JSONObject(apiResponse)

            // Status codes "1" to "3" map to their strings, and any other value maps to the
            // "another" string. For example, "2" shows the answered text.
            var ticketStatus = ticketMessagesObj.getString("status")
            ticketStatus = when (ticketStatus) {
                "1" -> resources.getString(R.string.tickets_list_waiting_answer)
                "2" -> resources.getString(R.string.tickets_list_ticket_answered)
                "3" -> resources.getString(R.string.tickets_list_ticket_closed)
                else -> resources.getString(R.string.tickets_list_another)
            }

            // Category codes "1" to "9" map to their strings, and anything else, such as "0" or
            // "10", maps to "another". For example, "5" shows the bans text.
            var ticketCategory = ticketMessagesObj.getString("category")
            ticketCategory = when (ticketCategory) {
                "1" -> resources.getString(R.string.tickets_list_withdraws)
                "2" -> resources.getString(R.string.tickets_list_tech_1)
                "3" -> resources.getString(R.string.tickets_list_tech_2)
                "4" -> resources.getString(R.string.tickets_list_change_networks)
                "5" -> resources.getString(R.string.tickets_list_bans)
                "6" -> resources.getString(R.string.tickets_list_returns)
                "7" -> resources.getString(R.string.tickets_list_payments)
                "8" -> resources.getString(R.string.tickets_list_questions_and_suggestions)
                "9" -> resources.getString(R.string.tickets_list_common_questions)
                else -> resources.getString(R.string.tickets_list_another)
            }

            // "status", "category" and "date" are required. getString throws when a key is
            // missing, and that skips the rest of the render.
            val ticketDateText = ticketMessagesObj.getString("date")

            ticketCategory1.text = ticketStatus
            ticketCategory2.text = ticketCategory
            ticketDate.text = ticketDateText

            // Если в ответе пришло значение null, то убрать то из рендеринга
            if (ticketMessagesObj.getString("admin_message") == "null") {
                // getString returns the text "null" for a JSON null, and that hides the admin
                // block. The statements below still fill its fields.
                adminMessageTemplate.setGone()
            }
            // Last admin message render
            if (ticketMessagesObj.has("admin_message")) {
                // The admin reply is rendered as HTML, using the flags overload on API 24 and
                // above. LinkMovementMethod makes its links clickable.
                val lastMessageText: Spanned =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Html.fromHtml(ticketMessagesObj.getString("admin_message"), Html.FROM_HTML_MODE_LEGACY)
                    } else {
                        @Suppress("DEPRECATION")
                        Html.fromHtml(ticketMessagesObj.getString("admin_message"))
                    }
                lastAdminAnswerMessage.text = lastMessageText
                lastAdminAnswerMessage.movementMethod = LinkMovementMethod.getInstance()
            }
            if (ticketMessagesObj.has("admin_date")) {
                lastAdminAnswerDate.text = ticketMessagesObj.getString("admin_date")
            }
            if (ticketMessagesObj.has("admin_username")) {
                lastAdminAnswerName.text = ticketMessagesObj.getString("admin_username")
            }
            // An empty "admin_file" means no attachment. The image view is made visible only in
            // onSuccess. On failure Picasso puts the error drawable in but does not change the
            // view's visibility.
            if (ticketMessagesObj.has("admin_file")) {
                if (ticketMessagesObj.getString("admin_file") != "") {
                    // Show image
                    val adminFile = ticketMessagesObj.getString("admin_file")
                    // Swaps the first host name in the link for the second before loading.
                    val newAdminFileUrl = adminFile.replace("www.dropbox.com", "www.dl.dropboxusercontent.com")
                    Picasso.with(this@SupportTicketMessages)
                        .load(newAdminFileUrl)
                        .error(R.drawable.startcamp_campedit_drawable)
                        .into(lastAdminAnswerFile, object : Callback {
                            override fun onSuccess() {
                                lastAdminAnswerFile.setVisible()
                            }

                            override fun onError() {

                            }
                        })
                }
            }
            // First message / question render
            if (ticketMessagesObj.has("date")) {
                userQuestionDate.text = ticketMessagesObj.getString("date")
            }
            if (ticketMessagesObj.has("message")) {
                var questionText = ""
                // Messages sent from this app carry this fixed prefix, and all the text after it is
                // shown. Example: "Ticket из Android: hello" shows "hello".
                if (ticketMessagesObj.getString("message").startsWith("Ticket из Android: ")) {
                    questionText = ticketMessagesObj.getString("message")
                        .removePrefix("Ticket из Android: ")
                } else {
                    questionText = ticketMessagesObj.getString("message")
                }
                userQuestionMessage.text = questionText
            }
            if (ticketMessagesObj.has("message_file")) {
                // Same rule as the admin file: an empty string means the first message has no
                // image.
                if (ticketMessagesObj.getString("message_file") != "") {
                    // Show image
                    var messageFile = ticketMessagesObj.getString("message_file")
                    messageFile = messageFile.replace("www.dropbox.com", "www.dl.dropboxusercontent.com")
                    DownloadImageTask(userQuestionImage).execute(messageFile)
                    Picasso.with(this@SupportTicketMessages)
                        .load(messageFile)
                        .error(R.drawable.startcamp_campedit_drawable)
                        .into(userQuestionImage, object : Callback {
                            override fun onSuccess() {
                                userQuestionImage.setVisible()
                            }

                            override fun onError() {

                            }
                        })
                }
            }

            // An empty or missing "messages" array leaves the previous adapter and list in place,
            // for example after a refresh.
            if (ticketMessagesObj.has("messages")) {
                val messagesJSONArray = ticketMessagesObj.getJSONArray("messages")
                if (messagesJSONArray.length() != 0) {
                    var isAdmin: Int
                    var date: String
                    var file: String
                    var id: String
                    var message: String
                    var ticketId: String
                    var uid: String
                    var username: String
                    messagesArray = ArrayList<SupportTicketMessagesMessageItem>()
                    for (i in 0 until messagesJSONArray.length()) {
                        val jsonObject = messagesJSONArray.getJSONObject(i)
                        // All eight keys are required in each element. A missing one throws, so
                        // the whole list is skipped and the old adapter stays.
                        isAdmin = jsonObject.getInt("admin")
                        date = jsonObject.getString("date")
                        file = jsonObject.getString("file")
                        id = jsonObject.getString("id")
                        message = jsonObject.getString("message")
                        ticketId = jsonObject.getString("ticket_id")
                        uid = jsonObject.getString("uid")
                        username = jsonObject.getString("username")

                        val messagesItem = SupportTicketMessagesMessageItem(
                            admin = isAdmin,
                            date = date,
                            file = file,
                            id = id,
                            message = message,
                            ticket_id = ticketId,
                            uid = uid,
                            username = username
                        )
                        messagesArray.add(messagesItem)
                    }
                    // The adapter receives the item count and the list separately, and both come
                    // from the same freshly built list.
                    messagesAdapter = SupportTicketMessagesAdapter(
                        messagesArray.size, // Array size for adapter
                        messagesArray,
                        this@SupportTicketMessages
                    )
                    messagesRecyclerView.adapter = null
                    messagesRecyclerView.itemAnimator = DefaultItemAnimator()
                    messagesRecyclerView.adapter = messagesAdapter
                }
            }
            // The progress bar is hidden and the refresh layout shown on both the success and the
            // catch paths. The send and close tasks hide that layout, and this brings it back.
            progressBar.setGone()
            refreshLayout.setVisible()
        } catch (e: Exception) {
            refreshLayout.setVisible()
            progressBar.setGone()
        }

    }

    /**
     * Runs a GET on the full URL in params[0] and returns the body text. On failure it returns
     * null with exceptionToBeThrown set.
     */
    private inner class VktGetTicketMessages : AsyncTask<String, Void, String>() {
        private var exceptionToBeThrown: Exception? = null

        override fun onPreExecute() {
            super.onPreExecute()
            progressBar.setVisible() // show progress bar before request
        }

        override fun doInBackground(vararg params: String?): String? {
            var urlConnection: HttpURLConnection? = null
            try {
                val url = URL(params[0])
                urlConnection = url.openConnection() as HttpURLConnection
                urlConnection.requestMethod = "GET"
                // The same OS-HEADER and Cookie headers are sent by all three request tasks.
                urlConnection.setRequestProperty("OS-HEADER", "android")
                urlConnection.setRequestProperty(
                    "Cookie",
                    "PHPSESSID=" + user["PHPSESSID"] + "; a=1"
                )
                urlConnection.connect()

                // 404 and 500 get their own codes. Other error statuses make the inputStream read
                // throw, which lands in the catch with a stack trace as the text.
                if (urlConnection.responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    exceptionToBeThrown = MyNewException()
                    exceptionErrorText = "404"
                    return null
                }
                if (urlConnection.responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    exceptionToBeThrown = MyNewException()
                    exceptionErrorText = "500"
                    return null
                }
                val inputStream = urlConnection.inputStream ?: run {
                    exceptionToBeThrown = MyNewException()
                    exceptionErrorText = "null_string_returned"
                    return null
                }

                return inputStream.bufferedReader().use { it.readText() }  // defaults to UTF-8
            } catch (e: Exception) {
                // Kept for onPostExecute, which shows the error on the main thread.
                val sw = StringWriter()
                e.printStackTrace(PrintWriter(sw))
                exceptionToBeThrown = e
                exceptionErrorText = sw.toString()
                return null
            } finally {
                // Runs on every exit, including the early returns for error statuses.
                urlConnection?.disconnect()
            }
        }

        /**
         * Checks run in order: a worker error, then an empty body ("empty_response"), then the
         * server's fixed database-failure text ("db_bad"). Only a body that passes all three is
         * stored and rendered.
         */
        override fun onPostExecute(api_response: String?) {
            super.onPostExecute(api_response)
            // This method is in the UI thread, so we can update our UI from here.
            refreshLayout.isRefreshing = false // Stop refresh animation

            if (exceptionToBeThrown != null)
                JSONExceptionHandler(
                    this@SupportTicketMessages,
                    exceptionErrorText,
                    resources.getString(R.string.error),
                    resources.getString(R.string.error_server_request),
                    resources.getString(R.string.error_ok)
                )
            else if (api_response == "")
                JSONExceptionHandler(
                    this@SupportTicketMessages,
                    "empty_response",
                    resources.getString(R.string.error),
                    resources.getString(R.string.error_server_request),
                    resources.getString(R.string.error_ok)
                )
            else if (api_response == "Невмозожно установить соединение с базой данных, приносим свои извинения.")
                JSONExceptionHandler(
                    this@SupportTicketMessages,
                    "db_bad",
                    resources.getString(R.string.error),
                    resources.getString(R.string.error_server_request),
                    resources.getString(R.string.error_ok)
                )
            else {
                // Stored before rendering so a later onSaveInstanceState keeps this reply.
                ticketAnswersResponse = api_response
                renderAnswers(ticketAnswersResponse)
            }
        }
    }

    /**
     * Posts params[1] as a URL-encoded form to params[0] and returns the body. The list is hidden
     * while the request runs.
     */
    private inner class VktSendTicket : AsyncTask<String, Void, String>() {

        private var exceptionToBeThrown: Exception? = null

        override fun onPreExecute() {
            super.onPreExecute()
            progressBar.setVisible() // show progress bar before request
            refreshLayout.setGone() // hide refresh layout
        }

        override fun doInBackground(vararg params: String?): String? {

            var urlConnection: HttpURLConnection? = null
            try {

                val url = URL(params[0])
                val requestBody = params[1]
                urlConnection = url.openConnection() as HttpURLConnection

                // Content-Length is the byte count of the UTF-8 body. For URL-encoded values this
                // equals the character count.
                val postData = requestBody?.toByteArray(StandardCharsets.UTF_8)
                val postDataLength = postData?.size

                urlConnection.requestMethod = "POST"
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                urlConnection.setRequestProperty("charset", "utf-8")
                urlConnection.setRequestProperty("OS-HEADER", "android")
                urlConnection.setRequestProperty(
                    "Cookie",
                    "PHPSESSID=" + user["PHPSESSID"] + "; a=1"
                )
                // Falls back to 0 when params[1] is null.
                urlConnection.setRequestProperty("Content-Length", Integer.toString(postDataLength ?: 0))
                urlConnection.useCaches = false

                // doOutput must be set before the output stream is opened. Opening the stream
                // connects, so the later connect() call does nothing more.
                urlConnection.doOutput = true
                DataOutputStream(urlConnection.outputStream).use { wr -> wr.write(postData) }

                urlConnection.connect()

                // A 404 and a 500 both get the code "500".
                if (urlConnection.responseCode == HttpURLConnection.HTTP_NOT_FOUND || urlConnection.responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    exceptionToBeThrown = MyNewException()
                    exceptionErrorText = "500"
                    return null
                }
                val inputStream = urlConnection.inputStream ?: run {
                    exceptionToBeThrown = MyNewException()
                    exceptionErrorText = "null_string_returned"
                    return null
                }
                return inputStream.bufferedReader().use { it.readText() }  // defaults to UTF-8
            } catch (e: Exception) {
                // Only the exception is kept. exceptionErrorText keeps its old value, and
                // onPostExecute here does not read it.
                exceptionToBeThrown = e
            } finally {
                urlConnection?.disconnect()
            }
            return null
        }

        override fun onPostExecute(api_response: String?) {
            // A failed request or an unreadable reply restores the layout with an error text, and
            // the input stays for a retry.
            if (exceptionToBeThrown != null) {
                progressBar.setGone()
                refreshLayout.setVisible()
                Toast.makeText(this@SupportTicketMessages, resources.getString(R.string.error_server_request), Toast.LENGTH_LONG).show()
                return
            }
            try {
                // The reply must be a JSON array whose first element holds "code". For example,
                // [{"code":200}] counts as success, and any other code shows that element's
                // "desc".
                val jsonObj = JSONArray(api_response).getJSONObject(0)
                if (jsonObj.getInt("code") == 200) {
                    // The input and the attached image are cleared only on success, so they stay
                    // for a retry when the server rejects them.
                    newMessageEditText.setText("")
                    attachedImageUri = null
                    selectedImageTv.setGone()
                    // On success the progress bar stays up until this fetch renders and hides it.
                    VktGetTicketMessages().execute(apiUrl + "action=get_ticket_messages&id=" + ticket_id)
                } else {
                    progressBar.setGone()
                    refreshLayout.setVisible()
                    Toast.makeText(this@SupportTicketMessages, jsonObj.getString("desc"), Toast.LENGTH_LONG).show()
                }

            } catch (e: JSONException) {
                progressBar.setGone()
                refreshLayout.setVisible()
                Toast.makeText(this@SupportTicketMessages, resources.getString(R.string.error_occurred_while_processing_data), Toast.LENGTH_LONG).show()
            }

        }

    }

    // Change ticket status to close
    private inner class VktCloseTicket : AsyncTask<String, Void, String>() {

        /**
         * Sends the same kind of form POST as VktSendTicket, but its reply is read as a single
         * JSON object, not an array.
         */
        private var exceptionToBeThrown: Exception? = null

        override fun onPreExecute() {
            super.onPreExecute()
            progressBar.setVisible() // show progress bar before request
            refreshLayout.setGone()
        }

        override fun doInBackground(vararg params: String?): String? {

            var urlConnection: HttpURLConnection? = null
            try {

                val url = URL(params[0])
                val requestBody = params[1]
                urlConnection = url.openConnection() as HttpURLConnection

                val postData = requestBody?.toByteArray(StandardCharsets.UTF_8)
                val postDataLength = postData?.size

                urlConnection.requestMethod = "POST"
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                urlConnection.setRequestProperty("charset", "utf-8")
                urlConnection.setRequestProperty("OS-HEADER", "android")
                urlConnection.setRequestProperty(
                    "Cookie",
                    "PHPSESSID=" + user["PHPSESSID"] + "; a=1"
                )
                urlConnection.setRequestProperty("Content-Length", Integer.toString(postDataLength ?: 0))
                urlConnection.useCaches = false

                urlConnection.doOutput = true
                DataOutputStream(urlConnection.outputStream).use { wr -> wr.write(postData) }

                urlConnection.connect()

                if (urlConnection.responseCode == HttpURLConnection.HTTP_NOT_FOUND || urlConnection.responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    exceptionToBeThrown = MyNewException()
                    exceptionErrorText = "500"
                    return null
                }
                val inputStream = urlConnection.inputStream ?: run {
                    exceptionToBeThrown = MyNewException()
                    exceptionErrorText = "null_string_returned"
                    return null
                }
                return inputStream.bufferedReader().use { it.readText() }  // defaults to UTF-8
            } catch (e: Exception) {
                exceptionToBeThrown = e
            } finally {
                urlConnection?.disconnect()
            }
            return null
        }

        /**
         * The progress bar is hidden before parsing, so the layout comes back even when the
         * response is not JSON. A failed request shows an error text.
         */
        override fun onPostExecute(apiResponse: String?) {
            progressBar.setGone()
            refreshLayout.setVisible()
            if (exceptionToBeThrown != null) {
                Toast.makeText(this@SupportTicketMessages, resources.getString(R.string.error_server_request), Toast.LENGTH_LONG).show()
                return
            }

            // Проверка, что точно в ответе пришел json
            try {
                val jsonObj = JSONObject(apiResponse)
                // A code of 200 opens the ticket list with NEW_TASK and CLEAR_TASK, which clears
                // the task so Back cannot return to this closed ticket.
                if (jsonObj.has("code") && jsonObj.get("code") == 200) {
                    val intent = Intent(this@SupportTicketMessages, SupportTicketsList::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    startActivity(intent)
                } else {
                    // Any other code shows the server's "desc". A reply that is not JSON shows
                    // nothing beyond the layout that was already restored.
                    Toast.makeText(this@SupportTicketMessages, jsonObj.getString("desc"), Toast.LENGTH_LONG).show()
                }
            } catch (ignore: JSONException) {
            }

        }

    }

    /**
     * The permission is checked again here because it can be revoked after the image was picked.
     * The image is resolved to a file, checked for size and sent as a multipart "userfile" part
     * with its name as a text part. A non-null reply body is taken as the stored file reference
     * and passed on to VktSendTicket.
     */
    private fun sendPhotoToServer(uri: Uri?) {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            progressBar.setVisible()
            refreshLayout.setGone()
            val actualPath = getRealPathFromURIPath(uri, this)
            val file = File(actualPath)
            // File too large
            if (file.length() > 2000000) {
                Toast.makeText(this, resources.getString(R.string.support_bif_file_size), Toast.LENGTH_LONG).show()
                progressBar.setGone()
                refreshLayout.setVisible()
                return
            }
            val requestFile = RequestBody.create(MediaType.parse("image/*"), file)
            val fileToUpload = MultipartBody.Part.createFormData("userfile", file.name, requestFile)
            val filename = RequestBody.create(MediaType.parse("text/plain"), file.name)

            // A new Retrofit instance is built for each upload on ApiClient.httpClient, with a
            // Gson converter.
            val retrofit = Retrofit.Builder()
                .baseUrl(SERVER_PATH)
                .client(ApiClient.httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build()

            val uploadService = retrofit.create(UploadImageInterface::class.java)
            val call = uploadService.uploadFile(fileToUpload, filename)

            // Retrofit delivers these callbacks on the Android main thread, so they can change
            // views directly.
            call.enqueue(object : retrofit2.Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    val serverResponse = response.body()
                    // Retrofit gives a null body for unsuccessful statuses, so any non-2xx reply
                    // ends here.
                    if (serverResponse == null) {
                        progressBar.setGone()
                        refreshLayout.setVisible()
                        Toast.makeText(
                            this@SupportTicketMessages,
                            resources.getString(R.string.support_image_null_response),
                            Toast.LENGTH_LONG
                        ).show()
                        return
                    }
                    val finalPath: String
                    try {
                        // string() reads the whole body and can throw IOException, which the outer
                        // catch reports with the HTTP status message.
                        finalPath = serverResponse.string()
                        if (finalPath != null) {
                            try {
                                // The returned reference is URL-encoded so its characters cannot
                                // break the form. For example, "/a b.jpg" becomes "%2Fa+b.jpg".
                                val encodedPath = URLEncoder.encode(finalPath, "UTF-8")
                                val vktSendTicket = VktSendTicket()
                                val params =
                                    "action=send_ticket_message&message=" + URLEncoder.encode(newMessageEditText.text.toString(), "UTF-8") + "&mass_checked=unchecked&ticket_id=" + ticket_id + "&file=" + encodedPath
                                vktSendTicket.execute(apiUrl, params)
                            } catch (e: UnsupportedEncodingException) {
                                e.printStackTrace()
                            }

                        }
                    } catch (e: IOException) {
                        progressBar.setGone()
                        refreshLayout.setVisible()
                        Toast.makeText(this@SupportTicketMessages, "Response " + response.raw().message(), Toast.LENGTH_LONG)
                            .show()
                    }

                }

                // A network failure restores the layout and says the image was not uploaded.
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    progressBar.setGone()
                    refreshLayout.setVisible()
                    Toast.makeText(this@SupportTicketMessages, resources.getString(R.string.support_image_null_response), Toast.LENGTH_LONG).show()
                }
            })
        } else {
            // Without the permission, a dialog explains why and nothing is uploaded. Both buttons
            // close it.
            val builder = AlertDialog.Builder(ContextThemeWrapper(this, dialogTheme))
            builder.setTitle(resources.getString(R.string.attention))
                .setIcon(R.drawable.customdialog_error_icon)
                .setMessage(resources.getString(R.string.support_disabled_permission_send))
                .setCancelable(true)
                .setNegativeButton(resources.getString(R.string.error_cancell)) { dialog, id -> dialog.cancel() }
                .setPositiveButton(resources.getString(R.string.error_ok)) { dialog, id -> }
            val alert = builder.create()
            alert.show()
            // getButton returns the button only after show(), so the colours are set after the
            // dialog appears.
            alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
                if (MyApplication.instance.isNightModeEnabled())
                    ContextCompat.getColor(this, R.color.vkt_dialog_buttons_colors_dark)
                else
                    ContextCompat.getColor(this, R.color.vkt_dialog_buttons_colors_light)
            )

            alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                if (MyApplication.instance.isNightModeEnabled())
                    ContextCompat.getColor(this, R.color.vkt_dialog_buttons_colors_dark)
                else
                    ContextCompat.getColor(this, R.color.vkt_dialog_buttons_colors_light)
            )
        }
    }

    // Get local image uri path
    private fun getRealPathFromURIPath(contentURI: Uri?, activity: Activity): String {
        // This resolves a content URI to a file path through the MediaStore DATA column. When the
        // resolver returns no cursor, or one without that column or a row, the URI's own path is
        // used, or "" if it has none. A null URI throws.
        val cursor = activity.contentResolver.query(contentURI!!, null, null, null, null)
        return if (cursor == null) {
            contentURI.path ?: ""
        } else {
            val idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
            if (cursor.moveToFirst() && idx >= 0) cursor.getString(idx) else contentURI.path ?: ""
        }
    }

    /**
     * ACTION_PICK filtered to images. The choice comes back to onActivityResult under
     * REQUEST_GALLERY_CODE.
     */
    private fun showFileChooser() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        startActivityForResult(intent, REQUEST_GALLERY_CODE)
    }

    /**
     * If the permission is already held, the chooser opens at once. Otherwise the flow continues
     * in onRequestPermissionsResult.
     */
    private fun requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            showFileChooser()
            return
        }
        ActivityCompat.requestPermissions(
            this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
            STORAGE_PERMISSION_CODE
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == STORAGE_PERMISSION_CODE) {
            // An empty result array, which an interrupted request gives, is treated as a refusal.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                showFileChooser()
            else
                Toast.makeText(this, resources.getString(R.string.support_not_given_permission), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Downloads and decodes a bitmap on a worker thread. Any failure is printed and yields null.
     */
    private inner class DownloadImageTask(var bmImage: ImageView) :
        AsyncTask<String, Void, Bitmap>() {
        override fun doInBackground(vararg urls: String): Bitmap? {
            val urldisplay = urls[0]
            var icon: Bitmap? = null
            try {
                val `in` = java.net.URL(urldisplay).openStream()
                icon = BitmapFactory.decodeStream(`in`)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return icon
        }

        /**
         * Sets whatever the download produced, null included, and makes the view visible either
         * way.
         */
        override fun onPostExecute(result: Bitmap?) {
            bmImage.setImageBitmap(result)
            bmImage.setVisible()
        }
    }


}
