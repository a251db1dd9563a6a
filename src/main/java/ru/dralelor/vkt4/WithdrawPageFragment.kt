/*
 * One page of a withdrawal pager: it shows the wallet field for one payment method, chosen by its
 * page number, and sends the sum, wallet, secret answer and code to the server as a URL-encoded
 * POST form. newInstance stores the page number in the arguments, and onCreate reads it together
 * with the session details before the view is built. A tap on the request button fills the
 * withdraw fields, then VktPostRequest sends the form on a worker thread, and its onPostExecute
 * acts on the JSON "code" on the main thread. The spinner and button references are set while
 * inflating and are used both when sending and when the reply arrives. The host activity must be a
 * WithdrawNew, because several casts assume it.
 */
package ru.dralelor.vkt4

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import java.io.DataOutputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.HashMap
import java.util.Random
import org.json.JSONException
import org.json.JSONObject

class WithdrawPageFragment : Fragment() {
    /**
     * Session details from VktSessionManager; its "PHPSESSID" entry becomes the Cookie header of
     * every request this page sends.
     */
    var user: HashMap<String, String>? = null
    /**
     * Style resource picked in onCreate from the night-mode flag and wrapped around every
     * AlertDialog this page builds.
     */
    var dialogTheme = 0
    var VktSession: VktSessionManager? = null
    var backColor = 0
    /**
     * Answer and code start empty and are refilled from the secret-question and secret-key fields
     * on each tap, so an unanswered field is sent as an empty value.
     */
    var withdrawAnswer = ""
    var withdrawCode = ""
    /**
     * The wallet, sum and type are written by the click handler just before the query string is
     * built and are read nowhere else.
     */
    var withdrawWalletNumber: String? = null
    var withdrawSum: String? = null
    var withdrawStringType: String? = null
    /**
     * Looked up in the activity's layout rather than the page's, so all pages of the pager show
     * and hide the same spinner.
     */
    var littleProgressBar: ProgressBar? = null
    var littleProgressBarError: RelativeLayout? = null
    var withdrawButton: Button? = null
    /**
     * Values 0 to 4 select yandex, webmoney, qiwi, payeer and advcash in that order; any other
     * value shows no method layout and sends no type.
     */
    var pageNumber = 0

    /**
     * Runs before onCreateView, so the theme, page number and session are ready when the layout
     * and listeners are built.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dialogTheme = if (MyApplication.getInstance().isNightModeEnabled) {
            R.style.AlertDialogDarkTheme
        } else {
            R.style.AlertDialogLightTheme
        }
        // Requires that the fragment was made by newInstance, because the !! throws if the
        // arguments bundle is missing.
        pageNumber = arguments!!.getInt(ARGUMENT_PAGE_NUMBER)
        VktSession = VktSessionManager(activity!!.applicationContext)
        // Called before userDetails is read, so the cookie map comes from the session after this
        // check.
        VktSession!!.checkLogin()
        user = VktSession!!.userDetails
        val random = Random()
        // Alpha 40 of 255 gives about 16% opacity over random RGB; for example, draws of 200, 10
        // and 90 give argb(40, 200, 10, 90).
        backColor = Color.argb(
            40,
            random.nextInt(256),
            random.nextInt(256),
            random.nextInt(256)
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        inflatePageView(inflater)
        // Each call reassigns withdrawButton and littleProgressBarError, so after the second call
        // those fields refer to the widgets of the view returned here.
        return inflatePageView(inflater)
    }

    /**
     * Inflates without a parent, so nothing is attached here; the fragment manager adds the
     * returned view, and the listeners below capture this view's sum field.
     */
    private fun inflatePageView(inflater: LayoutInflater): View {
        val rootView = inflater
            .inflate(R.layout.withdraw_fragment, null)
        val withdrawSumEdittext = rootView.findViewById<EditText>(R.id.withdrawSumEdittext)
        // Prefills the sum with the host's balance string; the cast throws if the page is hosted
        // by any activity other than WithdrawNew.
        withdrawSumEdittext.setText((activity as WithdrawNew).userBalanceString)
        littleProgressBar = activity?.findViewById(R.id.little_progressbar)
        littleProgressBarError = rootView.findViewById(R.id.little_progressbar_error)
        // Builds the rules label from the string resource with one extra character appended from
        // the given code point.
        val content = SpannableString(
            resources.getString(R.string.withdraw_rules) +
                    getEmojiByUnicode(0x25BC)
        )
        // The span runs from 0 to length - 1, so it leaves out the last char; a code point below
        // 0x10000 yields exactly one char. For example, a 14-char label gives length 15 and
        // underlines indices 0 to 13, which is the label alone.
        content.setSpan(UnderlineSpan(), 0, content.length - 1, 0)
        val openWithdrawRulesButton = rootView.findViewById<TextView>(R.id.openWithdrawRulesButton)
        openWithdrawRulesButton.text = content
        val yandexLayout: LinearLayout = rootView.findViewById(R.id.yandexLayout)
        val webmoneyLayout: LinearLayout = rootView.findViewById(R.id.webmoneyLayout)
        val qiwiLayout: LinearLayout = rootView.findViewById(R.id.qiwiLayout)
        val payeerLayout: LinearLayout = rootView.findViewById(R.id.payeerLayout)
        val advcashLayout: LinearLayout = rootView.findViewById(R.id.advcashLayout)
        // Only the matching method layout is made visible; the others keep whatever visibility the
        // layout file gives them.
        when (pageNumber) {
            0 -> yandexLayout.visibility = View.VISIBLE
            1 -> webmoneyLayout.visibility = View.VISIBLE
            2 -> qiwiLayout.visibility = View.VISIBLE
            3 -> payeerLayout.visibility = View.VISIBLE
            4 -> advcashLayout.visibility = View.VISIBLE
        }
        withdrawButton = rootView.findViewById(R.id.withdraw_request)
        withdrawButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(button: View) {
                // Maps the page to the type string sent as "type" and reads the wallet from the
                // fragment's current view; the view!! lookups throw if the view has been
                // destroyed.
                when (pageNumber) {
                    0 -> {
                        withdrawStringType = "yandex"
                        withdrawWalletNumber = view!!.findViewById<EditText>(R.id.withdrawYandexWalletEdittext).text.toString()
                    }
                    1 -> {
                        withdrawStringType = "webmoney"
                        withdrawWalletNumber = view!!.findViewById<EditText>(R.id.withdrawWebmoneyWalletEdittext).text.toString()
                    }
                    2 -> {
                        withdrawStringType = "qiwi_n"
                        withdrawWalletNumber = view!!.findViewById<EditText>(R.id.withdrawQiwiWalletEdittext).text.toString()
                    }
                    3 -> {
                        withdrawStringType = "payeer"
                        withdrawWalletNumber = view!!.findViewById<EditText>(R.id.withdrawPayeerNumberEdittext).text.toString()
                    }
                    4 -> {
                        withdrawStringType = "advcash"
                        withdrawWalletNumber = view!!.findViewById<EditText>(R.id.withdrawAdvcashEdittext).text.toString()
                    }
                }
                // Checked before the remaining fields are read; with no connection it shows an
                // error and returns without sending, and the button stays enabled for a retry.
                if (!isNetworkAvailable) {
                    NotClosingActivityExceptionHandler(
                        activity!!,
                        "",
                        resources.getString(R.string.error),
                        resources.getString(R.string.error_not_connection),
                        resources.getString(R.string.error_ok)
                    )
                    littleProgressBar?.visibility = View.GONE
                    return
                }
                withdrawSum = withdrawSumEdittext.text.toString()
                withdrawAnswer = view!!.findViewById<EditText>(R.id.secretQuestionEdittext).text.toString()
                withdrawCode = view!!.findViewById<EditText>(R.id.secretKeyEdittext).text.toString()
                // The type is one of the fixed strings above and is left unencoded, while each
                // user value is URL-encoded as UTF-8 so that & or = inside it cannot split the
                // form. For example, an answer "a&b c" is sent as "a%26b+c".
                val queryString = "action=withdraw" +
                        "&type=" + withdrawStringType +
                        "&sum=" + URLEncoder.encode(withdrawSum.toString(), "UTF-8") +
                        "&wallet=" + URLEncoder.encode(withdrawWalletNumber.toString(), "UTF-8") +
                        "&answer=" + URLEncoder.encode(withdrawAnswer, "UTF-8") +
                        "&code=" + URLEncoder.encode(withdrawCode, "UTF-8")
                // This keeps the activity-level spinner drawn above the page while the request
                // runs, and the button off until its reply, so one tap sends one request.
                littleProgressBar?.bringToFront()
                littleProgressBar?.visibility = View.VISIBLE
                withdrawButton!!.isEnabled = false
                // The worker thread gets the URL as params[0] and the form body as params[1]; the
                // reply is handled in onPostExecute on the main thread.
                VktPostRequest().execute("https://service.example/api/all.php", queryString)
            }
        })
        // Writes the page's hint into the rules text and then reveals the rules block; a page
        // number with no case leaves the text unchanged but still shows the block.
        openWithdrawRulesButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(button: View) {
                when (pageNumber) {
                    0 -> {
                        view!!.findViewById<TextView>(R.id.withdrawRulesTextView).text = resources.getString(R.string.withdraw_yandex_hint)
                    }
                    1 -> {
                        view!!.findViewById<TextView>(R.id.withdrawRulesTextView).text = resources.getString(R.string.withdraw_webmoney_hint)
                    }
                    2 -> {
                        view!!.findViewById<TextView>(R.id.withdrawRulesTextView).text = resources.getString(R.string.withdraw_qiwi_hint)
                    }
                    3 -> {
                        view!!.findViewById<TextView>(R.id.withdrawRulesTextView).text = resources.getString(R.string.withdraw_paypal_hint)
                    }
                    4 -> {
                        view!!.findViewById<TextView>(R.id.withdrawRulesTextView).text = resources.getString(R.string.withdraw_mobile_hint)
                    }
                    5 -> {
                        view!!.findViewById<TextView>(R.id.withdrawRulesTextView).text = resources.getString(R.string.withdraw_paypal_hint)
                    }
                    6 -> {
                        view!!.findViewById<TextView>(R.id.withdrawRulesTextView).text = resources.getString(R.string.withdraw_paypal_hint)
                    }
                    7 -> {
                        view!!.findViewById<TextView>(R.id.withdrawRulesTextView).text = resources.getString(R.string.withdraw_paypal_hint)
                    }
                }
                view!!.findViewById<LinearLayout>(R.id.withdrawRulesBlock).visibility = View.VISIBLE
            }
        })
        return rootView
    }

    /**
     * Character.toChars returns one char for a code point in the basic plane and a surrogate pair
     * above it, so the returned String has length 1 or 2.
     */
    private fun getEmojiByUnicode(unicode: Int): String {
        return String(Character.toChars(unicode))
    }

    /**
     * True only when there is an active network and it reports itself connected; it needs an
     * attached activity, because of the !!.
     */
    private val isNetworkAvailable: Boolean
        get() {
            val connectivityManager =
                activity!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            return activeNetworkInfo != null && activeNetworkInfo.isConnected
        }

    companion object {
        const val ARGUMENT_PAGE_NUMBER = "arg_page_number"
        /**
         * The page number is kept in the arguments bundle rather than a field, so onCreate can
         * read it again after the system recreates the fragment.
         */
        fun newInstance(pageNumber: Int): WithdrawPageFragment {
            val fragment = WithdrawPageFragment()
            val arguments = Bundle()
            arguments.putInt(ARGUMENT_PAGE_NUMBER, pageNumber)
            fragment.arguments = arguments
            return fragment
        }
    }

    /**
     * Declared inner so that it can read user, the session and the views of the page that started
     * it. Its result is the response body, or null with the cause stored in exceptionToBeThrown.
     */
    inner class VktPostRequest : AsyncTask<String, Void, String?>() {
        /**
         * Written on the worker thread and read in onPostExecute; AsyncTask runs doInBackground to
         * completion before onPostExecute, which orders the two.
         */
        private var exceptionToBeThrown: Exception? = null
        override fun doInBackground(vararg params: String): String? {
            var urlConnection: HttpURLConnection? = null
            return try {
                val url = URL(params[0])
                val urlParameters = params[1]
                urlConnection = url.openConnection() as HttpURLConnection
                // The Content-Length header uses the byte count; because every value is
                // percent-encoded, the body is ASCII and the byte count equals the char count.
                val postData = urlParameters.toByteArray(StandardCharsets.UTF_8)
                val postDataLength = postData.size
                urlConnection.requestMethod = "POST"
                urlConnection.setRequestProperty(
                    "Content-Type",
                    "application/x-www-form-urlencoded"
                )
                urlConnection.setRequestProperty("charset", "utf-8")
                urlConnection.setRequestProperty("OS-HEADER", "android")
                // If the map has no "PHPSESSID" entry, toString on the null value yields the text
                // "null" in the cookie; the !! requires that onCreate loaded the user map.
                urlConnection.setRequestProperty(
                    "Cookie",
                    "PHPSESSID=" +
                            user!!["PHPSESSID"].toString() + "; a=1"
                )
                urlConnection.setRequestProperty("Content-Length", postDataLength.toString())
                urlConnection.useCaches = false
                urlConnection.doOutput = true
                // Writing the body sends the request, and use closes the stream even when the
                // write fails; the later connect call has no effect once the connection is open.
                DataOutputStream(urlConnection.outputStream).use { wr ->
                    wr.write(postData)
                }
                urlConnection.connect()
                val responseCode = urlConnection.responseCode
                // Only 404 and 500 are flagged here; for other status codes of 400 and above,
                // reading inputStream throws an IOException, which the catch below records.
                if (responseCode == HttpURLConnection.HTTP_NOT_FOUND
                    || responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR
                ) {
                    exceptionToBeThrown = MyNewException()
                    return null
                }
                val response = urlConnection.inputStream
                if (response != null) {
                    response.bufferedReader().use {
                        it.readText()
                    }
                } else {
                    exceptionToBeThrown = MyNewException()
                    null
                }
            } catch (exc: Exception) {
                exceptionToBeThrown = exc
                null
            } finally {
                // Runs on every path, after the body has been read or after the failure.
                urlConnection?.disconnect()
            }
        }

        override fun onPostExecute(api_response: String?) {
            super.onPostExecute(api_response)
            // A page whose screen was left or rotated before the reply has no activity or
            // resources to show it with.
            if (activity == null) return
            // Resets the spinner and button before any branch, so every outcome, including errors,
            // lets the user tap again.
            littleProgressBar!!.visibility = View.GONE
            withdrawButton!!.isEnabled = true
            // The checks run in order: a recorded failure, an empty body, the fixed plain-text
            // reply below, and only then JSON parsing.
            if (exceptionToBeThrown != null) {
                JSONExceptionHandler(
                    activity!!,
                    "500",
                    resources.getString(R.string.error),
                    resources.getString(R.string.error_server_request),
                    resources.getString(R.string.error_ok)
                )
            } else if (api_response == "") {
                JSONExceptionHandler(
                    activity!!,
                    "empty_response",
                    resources.getString(R.string.error),
                    resources.getString(R.string.error_server_request),
                    resources.getString(R.string.error_ok)
                )
            } else if (api_response == "Невмозожно установить соединение с базой данных, приносим свои извинения.") {
                JSONExceptionHandler(
                    activity!!,
                    "db_bad",
                    resources.getString(R.string.error),
                    resources.getString(R.string.error_server_request),
                    resources.getString(R.string.error_ok)
                )
            } else {
                try {
                    // The !! holds here because every null return in doInBackground also sets
                    // exceptionToBeThrown, and that case is handled first.
                    var responseObject = JSONObject(api_response!!)
                    try {
                        responseObject = JSONObject(api_response)
                        // An authorization failure recreates the session and returns before the
                        // code is examined, so no dialog is shown for it.
                        if (responseObject.has("desc") &&
                            responseObject["desc"] == "Authorization failed"
                        ) {
                            VktSession!!.recreateSession(activity)
                            return
                        }
                    } catch (ignored: JSONException) {
                    }
                    // A reply without "code" shows nothing; the page just becomes usable again.
                    if (responseObject.has("code")) {
                        when (responseObject.getInt("code")) {
                            // Marks the host's result as OK before showing a dialog that cannot be
                            // cancelled; its button finishes the activity, which returns that
                            // result to the caller.
                            200 -> {
                                (activity as WithdrawNew).activity_result =
                                    Activity.RESULT_OK
                                (activity as WithdrawNew).setResult(Activity.RESULT_OK)
                                // Skips the dialog when the activity is already finishing, since a
                                // dialog cannot be shown over a window that is going away.
                                if (!activity!!.isFinishing) {
                                    val dialogBuilder = AlertDialog.Builder(ContextThemeWrapper(activity, dialogTheme))
                                    dialogBuilder.setTitle(resources.getString(R.string.withdraw_done))
                                        .setCancelable(false)
                                        .setMessage(
                                            resources.getString(R.string.withdraw_application_accepted)
                                        )
                                        .setPositiveButton(
                                            resources.getString(R.string.withdraw_ok)
                                        ) { _: DialogInterface?, _: Int -> activity!!.finish() }
                                    val alert = dialogBuilder.create()
                                    alert.show()
                                    // The color is set after show(), because getButton returns
                                    // null until the dialog has been shown.
                                    alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                                        if (MyApplication.getInstance().isNightModeEnabled) {
                                            ContextCompat.getColor(
                                                activity!!,
                                                R.color.vkt_dialog_buttons_colors_dark
                                            )
                                        } else {
                                            ContextCompat.getColor(
                                                activity!!,
                                                R.color.vkt_dialog_buttons_colors_light
                                            )
                                        }
                                    )
                                }
                            }
                            // Shows the server's secret question; the user's reply in
                            // secretQuestionEdittext is sent as "answer" on the next tap.
                            305 -> {
                                val secretQuestion = responseObject.getString("question")
                                view!!.findViewById<TextView>(R.id.secretQuestionTextView).text = secretQuestion
                                view!!.findViewById<LinearLayout>(R.id.secretQuestionLayout).visibility = View.VISIBLE
                            }
                            // Reveals the secret-key input and labels it with the server's
                            // description; the key typed there is sent as "code" next time.
                            401 -> {
                                view!!.findViewById<LinearLayout>(R.id.secretKeyLayout).visibility = View.VISIBLE
                                view!!.findViewById<TextView>(R.id.secretKeyTextView).text = responseObject.getString("desc")
                            }
                            // These codes show the server's description in a cancellable dialog;
                            // any code not listed in this when falls through without feedback.
                            301, 304, 306, 402 -> if (!activity!!.isFinishing) {
                                val dialogBuilder = AlertDialog.Builder(ContextThemeWrapper(activity, dialogTheme))
                                dialogBuilder.setTitle(resources.getString(R.string.withdraw_error_occured))
                                    .setIcon(R.drawable.customdialog_error_icon)
                                    .setMessage(responseObject.getString("desc"))
                                    .setCancelable(true)
                                    .setPositiveButton(
                                        "Ок"
                                    ) { dialog: DialogInterface, _: Int -> dialog.cancel() }
                                val alert = dialogBuilder.create()
                                alert.show()
                                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                                    if (MyApplication.getInstance().isNightModeEnabled) {
                                        ContextCompat.getColor(
                                            activity!!,
                                            R.color.vkt_dialog_buttons_colors_dark
                                        )
                                    } else {
                                        ContextCompat.getColor(
                                            activity!!,
                                            R.color.vkt_dialog_buttons_colors_light
                                        )
                                    }
                                )
                            }
                        }
                    }
                } catch (ex_json: JSONException) {
                    // The stack trace text goes where the other calls pass a fixed tag such as
                    // "500" or "empty_response".
                    val sw = StringWriter()
                    ex_json.printStackTrace(PrintWriter(sw))
                    JSONExceptionHandler(
                        activity!!,
                        sw.toString(),
                        resources.getString(R.string.error),
                        resources.getString(R.string.error_occurred_while_processing_data),
                        resources.getString(R.string.error_ok)
                    )
                }
            }
        }
    }
}
