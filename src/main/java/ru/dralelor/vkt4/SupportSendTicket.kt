/*
 * Walks the user through a four-step support screen, with one of four containers visible at a
 * time: a choice between two audiences, a list of topics, a list of answers, and one answer with a
 * form for sending a ticket. The audience buttons fetch topic JSON with VktGetTicketAnswers, whose
 * onPostExecute hands it to renderSubjects. Tapping a topic calls renderSubjectAnswers, and
 * tapping an answer shows its HTML through setTextViewHTML and stores its category in
 * ticketCategory. Sending posts a form-encoded ticket with VktSendTicket, either directly or after
 * sendPhotoToServer has uploaded a picked image through Retrofit and received a file name back.
 * Both background tasks put the session id from the user map into a cookie, so onCreate must fill
 * user before any request runs.
 */
package ru.dralelor.vkt4

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.PrintWriter
import java.io.StringWriter
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

import kotlin.text.Charsets

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import ru.dralelor.vkt4.data_classes.SupportTicketSubject
import ru.dralelor.vkt4.data_classes.SupportTicketSubjectAnswer
import ru.dralelor.vkt4.network_utils.ApiClient
import ru.dralelor.vkt4.rv_adapters.SupportSendTicketSubjectsAdapter
import ru.dralelor.vkt4.rv_adapters.SupportSendTicketAnswersAdapter

/**
 * Implements both adapters' click listeners, and Kotlin tells the two onItemClick overloads apart
 * by parameter type: a SupportTicketSubject comes from the topic list and a
 * SupportTicketSubjectAnswer from the answer list.
 */
class SupportSendTicket : AppCompatActivity(), SupportSendTicketSubjectsAdapter.OnItemClickListener, SupportSendTicketAnswersAdapter.OnItemClickListener {

    /**
     * Set only in onActivityResult from the gallery result, and read by the send button to choose
     * the upload path. Nothing in this class resets it, so once an image is picked, every later
     * send with text uploads that same image again.
     */
    private var uri: Uri? = null
    lateinit var backButton: ImageView
    /**
     * Replaced with a new list on each renderSubjects call, so topics from an earlier fetch never
     * mix with the current ones.
     */
    lateinit var subjectsArray: java.util.ArrayList<SupportTicketSubject>
    /**
     * Rebuilt on each renderSubjectAnswers call from the tapped topic's "subs" array.
     */
    lateinit var answersArray: java.util.ArrayList<SupportTicketSubjectAnswer>
    lateinit var backButtonFragment2: TextView
    lateinit var backButtonFragment3: TextView
    lateinit var backButtonFragment4: TextView
    lateinit var subjectsAdapter: SupportSendTicketSubjectsAdapter
    lateinit var answersAdapter: SupportSendTicketAnswersAdapter
    lateinit var ticketAnswerText: TextView
    lateinit var filePathTv: TextView
    lateinit var sendRequestButton: LinearLayout
    lateinit var addImageButton: Button
    lateinit var vktSession: VktSessionManager
    /**
     * Read off the main thread by both AsyncTasks for the PHPSESSID cookie value, so it must be
     * assigned in onCreate before any button can start a request.
     */
    lateinit var user: HashMap<String, String>
    private var menu: Menu? = null
    /**
     * Only VktGetTicketAnswers writes it: "404" or "500" for those statuses, or the full stack
     * trace text when an exception is caught. Its onPostExecute passes it to JSONExceptionHandler.
     */
    var exceptionErrorText = ""
    /**
     * Sent as ticket_category in both ticket bodies without URL encoding. onItemClick(answer)
     * assigns it.
     */
    var ticketCategory = ""
    /**
     * Holds the raw topic JSON from the last successful VktGetTicketAnswers run. It is stored just
     * before renderSubjects parses the same string.
     */
    var ticketAnswers: String? = null

    /**
     * Both ticket-sending paths post here. Their fields travel in the POST body, not in this query
     * string.
     */
    val apiUrl = "https://dralelor.ru/api/all.php?"

    /**
     * Uses the same menu resource as other screens and keeps the Menu reference on the activity.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.camps_menu, menu)
        this.menu = menu
        return true
    }
    /**
     * Each handled item opens its screen and returns true to consume the click. Any other id falls
     * through to the superclass, which returns false unless it handles the item itself.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        val id = item.itemId

        //noinspection SimplifiableIfStatement
        when (id) {
            R.id.action_about_programm -> {
                val myLicense = Intent(this, LicenseAgreement::class.java)
                startActivity(myLicense)
                return true
            }
            R.id.action_about_programm_info -> {
                val myProgrammInfo = Intent(this, AboutApp::class.java)
                startActivity(myProgrammInfo)
                return true
            }
            R.id.action_contacts -> {
                val myContacts = Intent(this, Contacts::class.java)
                startActivity(myContacts)
                return true
            }
            // finish() only marks the activity as finishing and does not end this method. The
            // session is still cleared and the license screen started afterwards, and this screen
            // does not stay on the back stack.
            R.id.action_logout -> {
                finish()
                vktSession.logoutUser()
                val myLicense = Intent(this, LicenseAgreement::class.java)
                startActivity(myLicense)
                return true
            }
            R.id.action_use_rules -> {
                val myUseRules = Intent(this, UseRules::class.java)
                startActivity(myUseRules)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Chosen here together with the activity theme so that the permission dialog in
     * sendPhotoToServer matches night or day mode.
     */
    var dialogTheme = 0
    var currentLayout = 1

    /**
     * setTheme has to run before super.onCreate and setContentView, because views inflated earlier
     * would keep the manifest theme.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        if (MyApplication.getInstance().isNightModeEnabled) {
            setTheme(R.style.ListActivityThemeDark)
            dialogTheme = R.style.AlertDialogDarkTheme
        }
        else {
            setTheme(R.style.ListActivityThemeLight)
            dialogTheme = R.style.AlertDialogLightTheme
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_support_send_ticket)

        val mToolbar = findViewById<Toolbar>(R.id.support1_toolbar)
        setSupportActionBar(mToolbar)

        // Session class instance
        vktSession = VktSessionManager(applicationContext)
        vktSession.checkLogin()

        // get user data from session
        user = vktSession.userDetails

        findViewById<LinearLayout>(R.id.permormerButton).setOnClickListener {
            // type=1 loads the performer topics and type=2 the advertiser topics. Both are shown
            // in the second container by renderSubjects.
            VktGetTicketAnswers().execute("https://dralelor.ru/faq_subjects.php?type=1")
        }
        findViewById<LinearLayout>(R.id.advertiserButton).setOnClickListener {
            VktGetTicketAnswers().execute("https://dralelor.ru/faq_subjects.php?type=2")
        }


        // Shows topics in the second container. The list starts with no adapter, and
        // renderSubjects attaches one after each fetch.
        val answersRecyclerView1 = findViewById<RecyclerView>(R.id.answersRecyclerView1)
        answersRecyclerView1.layoutManager = LinearLayoutManager(this)
        answersRecyclerView1.setHasFixedSize(true)
        answersRecyclerView1.isNestedScrollingEnabled = false

        // Shows the answers of one topic in the third container. renderSubjectAnswers attaches its
        // adapter.
        val answersRecyclerView2 = findViewById<RecyclerView>(R.id.answersRecyclerView2)
        answersRecyclerView2.layoutManager = LinearLayoutManager(this)
        answersRecyclerView2.setHasFixedSize(true)
        answersRecyclerView2.isNestedScrollingEnabled = false

        ticketAnswerText = findViewById(R.id.ticket_answer_text)

        backButton = findViewById(R.id.vkt_send_ticket_backbutton)
        backButton.setOnClickListener {
            finish()
        }

        // Each back button shows only the container one step earlier: button 2 returns to
        // container 1, button 3 to container 2, and button 4 to container 3. Data loaded into the
        // earlier lists stays, so no request is repeated.
        backButtonFragment2 = findViewById(R.id.back_button_2)
        backButtonFragment2.setOnClickListener {
            findViewById<RelativeLayout>(R.id.containerLayout1).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.containerLayout2).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.containerLayout3).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.containerLayout4).visibility = View.GONE
        }

        backButtonFragment3 = findViewById(R.id.back_button_3)
        backButtonFragment3.setOnClickListener {
            findViewById<RelativeLayout>(R.id.containerLayout1).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.containerLayout2).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.containerLayout3).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.containerLayout4).visibility = View.GONE
        }

        backButtonFragment4 = findViewById(R.id.back_button_4)
        backButtonFragment4.setOnClickListener {
            findViewById<RelativeLayout>(R.id.containerLayout1).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.containerLayout2).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.containerLayout3).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.containerLayout4).visibility = View.GONE
        }

        // Stays hidden until onActivityResult writes the picked image's resolved path into it.
        filePathTv = findViewById(R.id.file_path_tv)

        sendRequestButton = findViewById(R.id.send_message_button)
        sendRequestButton.setOnClickListener {
            // With an image picked and a message typed, the image is uploaded first and the ticket
            // is sent from the upload callback with the returned file name. Without one, the text
            // is sent straight away, and an empty message stops below before anything is uploaded.
            if (uri != null && findViewById<EditText>(R.id.newMessageEditText).text.isNotEmpty()) {
                // The upload callback reads the edit text again when the upload finishes. Text
                // changed while the upload is running is what gets sent.
                sendPhotoToServer(uri!!)
            } else {
                // ticketCategory stays empty until an answer has been opened in the fourth
                // container. The text goes out form-encoded after a fixed prefix.
                var postData =
                    "action=add_ticket&ticket_text=Ticket из Android: " + URLEncoder.encode(findViewById<EditText>(R.id.newMessageEditText).text.toString(), "UTF-8") + "&ticket_category=" + ticketCategory
                // The body is built before this check, so for an empty message the string is
                // simply dropped.
                if (findViewById<EditText>(R.id.newMessageEditText).text.isEmpty()) {
                    Toast.makeText(
                        this,
                        resources.getString(R.string.support_empty_ticket_text),
                        Toast.LENGTH_LONG
                    ).show()
                    return@setOnClickListener
                }
                // VktSendTicket.onPreExecute shows the progress bar. Its onPostExecute hides the
                // bar on any failure, and on success it opens the ticket list instead.
                VktSendTicket().execute(apiUrl, postData)
            }
        }

        // add image button
        addImageButton = findViewById(R.id.add_image_button)
        // Leads to showFileChooser either at once, when the permission is already granted, or
        // later from onRequestPermissionsResult once the user grants it.
        addImageButton.setOnClickListener {
            requestStoragePermission()
        }
    }

    /**
     * ACTION_PICK with an image MIME type opens a gallery picker. The chosen item comes back to
     * onActivityResult under REQUEST_GALLERY_CODE.
     */
    private fun showFileChooser() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        startActivityForResult(intent, REQUEST_GALLERY_CODE)
    }

    /**
     * Only READ_REQUEST_CODE is handled. An empty grantResults array, which the system delivers
     * when the request is interrupted, counts as a denial and shows the same toast.
     */
    override fun onRequestPermissionsResult(requestCode:Int,permissions:Array<String>, grantResults:IntArray) {
        // Check if this is the response to the READ_REQUEST_CODE
        if (requestCode == READ_REQUEST_CODE) {
            if (grantResults.size != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showFileChooser()
            } else {
                Toast.makeText(
                    this,
                    resources.getString(R.string.support_not_given_permission),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Only a successful gallery result is handled. Cancelling the picker keeps the previous uri
     * and path text, so an earlier pick is still used for sending.
     */
    override fun onActivityResult(requestCode:Int, resultCode:Int, data:Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_GALLERY_CODE && resultCode == Activity.RESULT_OK) {
            uri = data!!.data
            val realPath = getRealPathFromURIPath(uri!!, this)
            filePathTv.text = realPath
            filePathTv.visibility = View.VISIBLE
        }
    }

    /**
     * Checked on every tap, so a permission granted earlier skips the system prompt. The request
     * result arrives asynchronously in onRequestPermissionsResult.
     */
    private fun requestStoragePermission() {
        // We've got permission already
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            showFileChooser()
            return
        }
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
            READ_REQUEST_CODE
        )
    }

    /**
     * The returned path may be null, because both the DATA column value and Uri.path can be null.
     */
    private fun getRealPathFromURIPath(contentURI: Uri, activity: Activity): String? {
        val cursor = activity.contentResolver.query(contentURI, null, null, null, null)
        return if (cursor == null) {
            contentURI.path
        }
        else {
            // Only the first row is read. The DATA column holds the file system path, which File
            // needs in sendPhotoToServer; without that column or a row, the URI's own path is used.
            val idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
            if (cursor.moveToFirst() && idx >= 0) cursor.getString(idx) else contentURI.path
        }
    }

    /**
     * Checks the read permission again, because it may have been revoked between picking and
     * sending. Without it, a dialog is shown and nothing is uploaded. With it, the path is
     * resolved, the file size checked, a multipart request built and enqueued, and the ticket post
     * itself is started from the success callback.
     */
    fun sendPhotoToServer(uri: Uri) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Every failure path below hides this bar again. On success it stays up until
            // VktSendTicket finishes, and that task shows it once more in onPreExecute.
            findViewById<RelativeLayout>(R.id.mainProgressBar).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.mainProgressBar).bringToFront()
            val filePath = getRealPathFromURIPath(uri, this)

            val file = File(filePath)
            // The limit is in bytes. A 2,500,000-byte photo is rejected with a toast, while one of
            // 1,999,999 bytes goes on to upload.
            if (file.length() > 2000000) {
                Toast.makeText(
                    this,
                    resources.getString(R.string.support_bif_file_size),
                    Toast.LENGTH_LONG
                ).show()
                findViewById<RelativeLayout>(R.id.mainProgressBar).visibility = View.GONE
                return
            }

            // The image goes in the multipart field "userfile" under its own file name. The same
            // name is also sent as a separate plain-text part to uploadFile.
            val requestBody = RequestBody.create(MediaType.parse("image/*"), file)
            val fileToUpload =
                MultipartBody.Part.createFormData("userfile", file.name, requestBody)
            val filename = RequestBody.create(MediaType.parse("text/plain"), file.name)
            // A Retrofit instance is built for each upload on SERVER_PATH with the shared
            // ApiClient client. The Gson converter is registered, but the reply is read as a raw
            // ResponseBody string.
            val retrofit = Retrofit.Builder()
                .baseUrl(SERVER_PATH)
                .client(ApiClient.httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
            Log.i("filing", file.absolutePath)
            val uploadService = retrofit.create(UploadImageInterface::class.java)
            val call: Call<ResponseBody> = uploadService.uploadFile(fileToUpload, filename)
            Log.i("upload", uploadService.toString())
            Log.i("file", call.toString())

            // On Android, Retrofit delivers these callbacks on the main thread, which is why they
            // can touch views and show toasts directly.
            call.enqueue(object : Callback<ResponseBody?> {
                override fun onResponse(
                    call: Call<ResponseBody?>,
                    response: Response<ResponseBody?>
                ) {
                    Log.i("response", response.toString())
                    // Retrofit leaves body() null for a non-2xx status, so a rejected upload also
                    // ends here with the same message.
                    if (response.body() == null) {
                        findViewById<RelativeLayout>(R.id.mainProgressBar).visibility = View.GONE
                        Toast.makeText(
                            this@SupportSendTicket,
                            resources.getString(R.string.support_image_null_response),
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        try {
                            // The reply text is used as the stored file name. It is URL-encoded
                            // and appended as the file field, so a name such as "a b.jpg" is sent
                            // as file=a+b.jpg.
                            val image_uri = response.body()!!.string()
                            if (image_uri != null) {
                                try {
                                    val fileName = URLEncoder.encode(image_uri, "UTF-8")
                                    // Unlike the text-only branch, this body carries no fixed
                                    // prefix before the message.
                                    var postData =
                                        "action=add_ticket&ticket_text=" + URLEncoder.encode(findViewById<EditText>(R.id.newMessageEditText).text.toString(), "UTF-8") + "&ticket_category=" + ticketCategory + "&file=" + fileName
                                    // here you must to send the request to our server
                                    if (findViewById<EditText>(R.id.newMessageEditText).text.isEmpty()) {
                                        Toast.makeText(
                                            this@SupportSendTicket,
                                            resources.getString(R.string.support_empty_ticket_text),
                                            Toast.LENGTH_LONG
                                        ).show()
                                        return
                                    }
                                    VktSendTicket().execute(apiUrl, postData)
                                } catch (e: UnsupportedEncodingException) {
                                    e.printStackTrace()
                                }
                            }
                        } catch (e: IOException) {
                            findViewById<RelativeLayout>(R.id.mainProgressBar).visibility =
                                View.GONE
                            Toast.makeText(
                                this@SupportSendTicket,
                                "Response " + response.raw().message(),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }

                // Called for network errors or a cancelled call, when no HTTP response was
                // received at all.
                override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                    findViewById<RelativeLayout>(R.id.mainProgressBar).visibility = View.GONE
                    Toast.makeText(
                        this@SupportSendTicket,
                        resources.getString(R.string.support_image_null_response),
                        Toast.LENGTH_LONG
                    ).show()
                }
            })
        }
        else {
            // Both buttons only close the dialog. The user has to grant the permission again
            // through the add-image button.
            val builder = AlertDialog.Builder(ContextThemeWrapper(this, dialogTheme))
            builder.setTitle(resources.getString(R.string.attention))
                .setIcon(R.drawable.customdialog_error_icon)
                .setMessage(resources.getString(R.string.support_disabled_permission_send))
                .setCancelable(true)
                .setNegativeButton(
                    resources.getString(R.string.error_cancell)
                ) { dialog, _ -> dialog.cancel() }
                .setPositiveButton(
                    resources.getString(R.string.error_ok)
                ) { _, _ -> }

            // The button colours are set after show(), because AlertDialog.getButton returns null
            // until the dialog has been shown and its buttons exist.
            val alert = builder.create()
            alert.show()
            val btnNegative = alert.getButton(DialogInterface.BUTTON_NEGATIVE)
            if (MyApplication.getInstance().isNightModeEnabled) {
                btnNegative.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.vkt_dialog_buttons_colors_dark
                    )
                )
            }
            else {
                btnNegative.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.vkt_dialog_buttons_colors_light
                    )
                )
            }
            val btnPositive = alert.getButton(DialogInterface.BUTTON_POSITIVE)
            if (MyApplication.getInstance().isNightModeEnabled) {
                btnPositive.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.vkt_dialog_buttons_colors_dark
                    )
                )
            }
            else {
                btnPositive.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.vkt_dialog_buttons_colors_light
                    )
                )
            }
        }
    }

    /**
     * Switches to the third container only when the topic has at least one answer that parses. See
     * renderSubjectAnswers.
     */
    override fun onItemClick(subject: SupportTicketSubject) {
        renderSubjectAnswers(subject)
    }

    /**
     * Stores the answer's category so the next ticket from the fourth container is filed under it,
     * then shows only that container.
     */
    override fun onItemClick(answer: SupportTicketSubjectAnswer) {
        setTextViewHTML(ticketAnswerText, answer.answer)
        ticketCategory = answer.category

        findViewById<RelativeLayout>(R.id.containerLayout1).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.containerLayout2).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.containerLayout3).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.containerLayout4).visibility = View.VISIBLE
    }

    /**
     * Replaces a URLSpan with a ClickableSpan over the same start, end and flags. The original
     * span is removed, so the default URLSpan handling does not also run when the link is tapped.
     */
    protected fun makeLinkClickable(strBuilder: SpannableStringBuilder, span: URLSpan) {
        val start = strBuilder.getSpanStart(span)
        val end = strBuilder.getSpanEnd(span)
        val flags = strBuilder.getSpanFlags(span)
        val clickable: ClickableSpan = object : ClickableSpan() {
            override fun onClick(view: View) {
                // Site links open the matching screen, other links open in the browser
                when (span.url) {
                    "https://dralelor.ru/creation/" -> {
                        // This link opens the Creation screen and then the browser as well, so two
                        // activities are started from one tap.
                        startActivity(Intent(this@SupportSendTicket, Creation::class.java))
                        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(span.url))
                        startActivity(browserIntent)
                    }
                    "https://dralelor.ru/creation" -> {
                        startActivity(Intent(this@SupportSendTicket, Creation::class.java))
                        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(span.url))
                        startActivity(browserIntent)
                    }
                    "https://dralelor.ru/profile" -> {
                        startActivity(Intent(this@SupportSendTicket, Profile::class.java))
                    }
                    "https://dralelor.ru/profile/" -> {
                        startActivity(Intent(this@SupportSendTicket, Profile::class.java))
                    }
                    "https://dralelor.ru/list" -> {
                        startActivity(Intent(this@SupportSendTicket, ListTasks::class.java))
                    }
                    "https://dralelor.ru/list/" -> {
                        startActivity(Intent(this@SupportSendTicket, ListTasks::class.java))
                    }
                    "https://dralelor.ru/rules" -> {
                        startActivity(Intent(this@SupportSendTicket, UseRules::class.java))
                    }
                    "https://dralelor.ru/rules/" -> {
                        startActivity(Intent(this@SupportSendTicket, UseRules::class.java))
                    }
                    else -> {
                        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(span.url))
                        startActivity(browserIntent)
                    }
                }
            }
        }
        strBuilder.setSpan(clickable, start, end, flags)
        strBuilder.removeSpan(span)
    }

    /**
     * Parses the HTML in compact mode on API 24 and later and with the single-argument call on
     * older versions, then makes each link clickable. LinkMovementMethod is required, otherwise
     * the ClickableSpans never receive taps.
     */
    protected fun setTextViewHTML(text: TextView, html: String?) {
        val sequence: CharSequence = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT)
        } else Html.fromHtml(html)
        val strBuilder = SpannableStringBuilder(sequence)
        // getSpans returns an array, so removing and adding spans inside the loop does not disturb
        // the iteration.
        val urls = strBuilder.getSpans(0, sequence.length, URLSpan::class.java)
        for (span in urls) {
            makeLinkClickable(strBuilder, span)
        }
        text.text = strBuilder
        text.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Expects a JSON array of objects with "title_1", "id" and the "subs" array that
     * renderSubjectAnswers reads. An empty array leaves the first container showing.
     */
    private fun renderSubjects(api_response: String?) {
        // Hidden before parsing so the bar disappears even when the JSON is malformed and the
        // catch below swallows the error.
        findViewById<RelativeLayout>(R.id.mainProgressBar).visibility = View.GONE
        try {
            val array = JSONArray(api_response)
            subjectsArray = java.util.ArrayList()
            if (array.length() != 0) {
                // The adapter is rebuilt and the containers switched on every pass. After the last
                // element, the list therefore shows every topic: with three topics, three adapters
                // are built and the last one holds all three items. If the third object lacks
                // "subs", the first two topics are still shown in the second container.
                repeat(array.length()) { i ->
                    val `object`: JSONObject = array.getJSONObject(i)
                    val title_1: String = `object`.getString("title_1")
                    val title_1_id: String = `object`.getString("id")
                    val subjects: JSONArray = `object`.getJSONArray("subs")

                    subjectsArray.add(
                        SupportTicketSubject(
                            title_1_id,
                            title_1,
                            subjects
                        )
                    )

                    subjectsAdapter = SupportSendTicketSubjectsAdapter(subjectsArray.size, subjectsArray, this, this)
                    findViewById<RecyclerView>(R.id.answersRecyclerView1).adapter = null
                    findViewById<RecyclerView>(R.id.answersRecyclerView1).itemAnimator = DefaultItemAnimator()
                    findViewById<RecyclerView>(R.id.answersRecyclerView1).adapter = subjectsAdapter

                    findViewById<RelativeLayout>(R.id.containerLayout1).visibility = View.GONE
                    findViewById<RelativeLayout>(R.id.containerLayout2).visibility = View.VISIBLE
                    findViewById<RelativeLayout>(R.id.containerLayout3).visibility = View.GONE
                    findViewById<RelativeLayout>(R.id.containerLayout4).visibility = View.GONE
                }
            }
        }
        catch (ignored: JSONException) {
        }
    }

    /**
     * Each element of the topic's "subs" array needs "title_2", "id", "category" and an
     * "answer_container" object holding "answer". An empty array leaves the second container
     * visible, and a malformed element stops the loop with the earlier answers already shown.
     */
    private fun renderSubjectAnswers(subject: SupportTicketSubject) {
        try {
            val subs = subject.sub
            answersArray = java.util.ArrayList()
            if (subs.length() != 0) {
                repeat(subs.length()) { i ->
                    val `object`: JSONObject = subs.getJSONObject(i)
                    val title_2: String = `object`.getString("title_2")
                    val title_2_id: String = `object`.getString("id")
                    val title_2_answer_container: JSONObject = `object`.getJSONObject("answer_container")
                    val title_2_answer: String = title_2_answer_container.getString("answer")
                    val title_2_category: String = `object`.getString("category")

                    answersArray.add(
                        SupportTicketSubjectAnswer(
                            title_2_id,
                            title_2,
                            title_2_answer,
                            title_2_category
                        )
                    )

                    // As in renderSubjects, the adapter is replaced on each pass, so the final one
                    // holds every answer parsed so far.
                    answersAdapter = SupportSendTicketAnswersAdapter(answersArray.size, answersArray, this, this)
                    findViewById<RecyclerView>(R.id.answersRecyclerView2).adapter = null
                    findViewById<RecyclerView>(R.id.answersRecyclerView2).itemAnimator = DefaultItemAnimator()
                    findViewById<RecyclerView>(R.id.answersRecyclerView2).adapter = answersAdapter

                    findViewById<RelativeLayout>(R.id.containerLayout1).visibility = View.GONE
                    findViewById<RelativeLayout>(R.id.containerLayout2).visibility = View.GONE
                    findViewById<RelativeLayout>(R.id.containerLayout3).visibility = View.VISIBLE
                    findViewById<RelativeLayout>(R.id.containerLayout4).visibility = View.GONE
                }
            }
        } catch (ignored: JSONException) {
        }
    }

    /**
     * Performs a GET for topic JSON. Each click creates a new instance, because an AsyncTask can
     * be executed only once. Errors are stored in exceptionToBeThrown and exceptionErrorText,
     * since doInBackground runs off the main thread and cannot touch the UI.
     */
    inner class VktGetTicketAnswers : AsyncTask<String, Void, String>() {

        private var exceptionToBeThrown: Exception? = null

        override fun onPreExecute() {
            super.onPreExecute()
            // Shown until renderSubjects or the error branch of onPostExecute hides it.
            findViewById<RelativeLayout>(R.id.mainProgressBar).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.mainProgressBar).bringToFront()
        }

        override fun doInBackground(vararg params: String): String? {
            var result: String? = null
            var inputStream: InputStream?
            var urlConnection: HttpURLConnection? = null
            try {
                val userServiceUrl = params[0]

                val url = URL(userServiceUrl)
                urlConnection = url.openConnection() as HttpURLConnection
                urlConnection.requestMethod = "GET"
                urlConnection.setRequestProperty("OS-HEADER", "android")
                // Kotlin string concatenation turns a missing PHPSESSID entry into the text null
                // in the cookie.
                val cookie =
                    "PHPSESSID=" + user["PHPSESSID"] + "; " + "a=1"
                urlConnection.setRequestProperty("Cookie", cookie)
                urlConnection.connect()

                // Reading responseCode sends the request. Only 404 and 500 are caught here.
                // Another error status such as 403 makes inputStream throw an IOException, which
                // ends in the catch block with a stack trace as the error text.
                val status = urlConnection.responseCode
                if (status == HttpURLConnection.HTTP_NOT_FOUND || status == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    exceptionToBeThrown = MyNewException()
                    if (status == HttpURLConnection.HTTP_NOT_FOUND) exceptionErrorText = "404"
                    if (status == HttpURLConnection.HTTP_INTERNAL_ERROR) exceptionErrorText = "500"
                    return result
                }
                inputStream = urlConnection.inputStream
                if (inputStream == null) {
                    exceptionToBeThrown = MyNewException()
                    return result
                }
                // Read Server Response
                val reader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8), 8*1024)
                // readText reads the whole body as UTF-8, and use closes the reader even if
                // reading fails.
                result = reader.use(BufferedReader::readText)
            } catch (e: Exception) {
                // Kept for onPostExecute, which shows the error on the main thread.
                val errors = StringWriter()
                e.printStackTrace(PrintWriter(errors))
                exceptionToBeThrown = e
                exceptionErrorText = errors.toString()
                return result
            } finally {
                // Runs on every path, including the early returns inside try and the catch block.
                urlConnection?.disconnect()
            }
            return result
        }

        /**
         * Runs on the main thread. Any stored exception sends the error to JSONExceptionHandler,
         * with exceptionErrorText as its first text, and skips parsing. Otherwise the raw JSON is
         * kept and rendered.
         */
        override fun onPostExecute(api_response: String?) {
            if (exceptionToBeThrown != null) {
                findViewById<RelativeLayout>(R.id.mainProgressBar).visibility = View.GONE
                JSONExceptionHandler(this@SupportSendTicket,
                    exceptionErrorText,
                    resources.getString(R.string.error),
                    resources.getString(R.string.error_server_request),
                    resources.getString(R.string.error_ok))
                return
            }
            ticketAnswers = api_response
            renderSubjects(api_response)
        }
    }

    /**
     * Posts the form-encoded ticket given as params[1] to the URL given as params[0], with the
     * same session cookie as the GET task. Unlike that task, it never writes exceptionErrorText,
     * so its errors show only a fixed message.
     */
    private inner class VktSendTicket : AsyncTask<String, Void, String>() {

        private var exceptionToBeThrown: Exception? = null

        override fun onPreExecute() {
            super.onPreExecute()
            findViewById<RelativeLayout>(R.id.mainProgressBar).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.mainProgressBar).bringToFront()
        }

        override fun doInBackground(vararg params: String?): String? {
            var result: String? = null

            var inputStream: InputStream?
            var urlConnection: HttpURLConnection? = null
            val wr: DataOutputStream
            var status: Int
            try {
                val userServiceUrl = params[0]
                val url = URL(userServiceUrl)
                val userPostData = params[1]
                urlConnection = url.openConnection() as HttpURLConnection
                // Content-Length counts UTF-8 bytes, not characters. A body "a=б" has 3 characters
                // but 4 bytes, so the header says 4.
                val urlParameters = userPostData!!.toByteArray(StandardCharsets.UTF_8)
                urlConnection.requestMethod = "POST"
                urlConnection.setRequestProperty(
                    "Content-Type",
                    "application/x-www-form-urlencoded"
                )
                urlConnection.setRequestProperty("charset", "utf-8")
                urlConnection.setRequestProperty("OS-HEADER", "android")
                val cookie =
                    "PHPSESSID=" + user["PHPSESSID"] + "; " + "a=1"
                urlConnection.setRequestProperty("Cookie", cookie)
                urlConnection.setRequestProperty(
                    "Content-Length",
                    Integer.toString(urlParameters.size)
                )
                urlConnection.useCaches = false
                // doOutput must be true before outputStream is requested. That is what lets this
                // connection send a request body.
                urlConnection.doOutput = true
                wr = DataOutputStream(urlConnection.outputStream)
                wr.write(urlParameters)
                wr.close()
                urlConnection.connect()
                status = urlConnection.responseCode
                // Only 404 and 500 are flagged here. Any other error status makes inputStream
                // throw, and the catch below records that exception.
                if (status == HttpURLConnection.HTTP_NOT_FOUND || status == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    exceptionToBeThrown = MyNewException()
                    return result
                }
                inputStream = urlConnection.inputStream
                if (inputStream == null) {
                    exceptionToBeThrown = MyNewException()
                    return result
                }
                // Read Server Response
                val reader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8), 8*1024)
                result = reader.use(BufferedReader::readText)
            } catch (e: Exception) {
                exceptionToBeThrown = e
                return result
            } finally {
                urlConnection?.disconnect()
            }
            return result
        }

        /**
         * Expects JSON with "code" and "desc". On 200, "desc" is passed to the ticket list as
         * "ticket_date". Otherwise "desc" is shown as the error text and the progress bar is
         * hidden, as it is with an error text after a failed request or a reply that is not
         * such JSON; the typed message stays for another try.
         */
        override fun onPostExecute(apiResponse: String?) {
            if (exceptionToBeThrown != null) {
                findViewById<RelativeLayout>(R.id.mainProgressBar).visibility = View.GONE
                Toast.makeText(
                    this@SupportSendTicket,
                    resources.getString(R.string.error_server_request),
                    Toast.LENGTH_LONG
                ).show()
                return
            }
            try {
                val jsonObj = JSONObject(apiResponse)
                if (jsonObj.getInt("code") == 200) {
                    // On success this activity is not finished and its progress bar is not hidden,
                    // so going back from the ticket list returns to this screen.
                    val ticketsIntent = Intent(this@SupportSendTicket, SupportTicketsList::class.java)
                    ticketsIntent.putExtra("ticket_date", jsonObj.getString("desc"))
                    startActivity(ticketsIntent)
                }
                else {
                    findViewById<RelativeLayout>(R.id.mainProgressBar).visibility = View.GONE
                    Toast.makeText(
                        this@SupportSendTicket,
                        jsonObj.getString("desc"),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
            catch (e: JSONException) {
                findViewById<RelativeLayout>(R.id.mainProgressBar).visibility = View.GONE
                Toast.makeText(
                    this@SupportSendTicket,
                    resources.getString(R.string.error_occurred_while_processing_data),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * The two request codes only need to differ from each other, so that onActivityResult and
     * onRequestPermissionsResult can recognise their own callbacks. SERVER_PATH is the base URL
     * for the Retrofit upload.
     */
    companion object {
        private const val REQUEST_GALLERY_CODE = 200
        private const val READ_REQUEST_CODE = 300
        private const val SERVER_PATH = "https://dralelor.ru"
        private val TAG = SupportSendTicket::class.java.simpleName
    }
}
