/*
 * Runs a password recovery screen. It checks for a network connection and a non-empty email, then
 * sends a form-encoded POST on a background task and shows the result in a themed dialog. onCreate
 * picks the activity and dialog themes from night mode, stores the current year sent as js_on, and
 * wires up the button. VktPostRequest records HTTP 404/500 or a missing stream through its
 * exceptionToBeThrown marker and the activity's exceptionErrorText. onPostExecute reads those
 * before parsing the reply's "code" field.
 */
package ru.dralelor.vkt4

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import java.io.DataOutputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Calendar
import org.json.JSONException
import org.json.JSONObject
import ru.dralelor.vkt4.utils.setGone
import ru.dralelor.vkt4.utils.setVisible

class PassRestore : AppCompatActivity()
{
    /**
     * Written on the background thread by doInBackground ("404", "500" or "null_string_returned")
     * and read later in onPostExecute as the detail argument of the error handler.
     */
    var exceptionErrorText = ""
    /**
     * Filled in onCreate and sent with every request as the js_on form value.
     */
    var currentYear = 0
    /**
     * Style resource chosen in onCreate. onPostExecute wraps the result AlertDialog in it through
     * a ContextThemeWrapper.
     */
    var dialogTheme = 0

    /**
     * Returning true makes the inflated menu appear.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.pass_restore_menu, menu)
        return true
    }

    /**
     * Each of the four known items opens its own activity and consumes the click. Any other id,
     * such as the home button, is left to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        when (item.itemId) {
            R.id.action_about_programm -> startActivity(Intent(this@PassRestore, LicenseAgreement::class.java))

            R.id.action_about_programm_info -> startActivity(Intent(this@PassRestore, AboutApp::class.java))

            R.id.action_use_rules -> startActivity(Intent(this@PassRestore, UseRules::class.java))

            R.id.action_contacts -> startActivity(Intent(this@PassRestore, Contacts::class.java))

            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // setTheme has to run before super.onCreate and setContentView, or the layout would
        // inflate with the manifest theme instead of the night or light one.
        if (MyApplication.instance.isNightModeEnabled) {
            setTheme(R.style.ListActivityThemeDark)
            dialogTheme = R.style.AlertDialogDarkTheme
        }
        else {
            setTheme(R.style.ListActivityThemeLight)
            dialogTheme = R.style.AlertDialogLightTheme
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pass_restore)

        val myToolbar = findViewById<Toolbar>(R.id.pass_restore_toolbar)
        setSupportActionBar(myToolbar)

        // Read once per onCreate, so a screen left open across New Year keeps sending the old
        // year.
        currentYear = Calendar.getInstance().get(Calendar.YEAR)

        val backButtonLinearLayout = findViewById<LinearLayout>(R.id.backButton)
        backButtonLinearLayout.setOnClickListener {
            //Кнопка назад
            finish()
        }

        val passRestoreButton = findViewById<Button>(R.id.passRestoreButton)

        // Shows the spinner, then either stops with an error dialog or starts a new
        // VktPostRequest. Each click starts a separate task.
        passRestoreButton.setOnClickListener {
            val littleProgressBar = findViewById<ProgressBar>(R.id.littleProgressBar)

            // Raises the progress bar above sibling views so they do not hide it while it is
            // visible.
            littleProgressBar.bringToFront()

            littleProgressBar.setVisible()

            //проверяем доступна ли сеть
            if (!isNetworkAvailable()) {
                //выводим сообщение об ошибке сети
                NotClosingActivityExceptionHandler(this@PassRestore, "", resources.getString(R.string.error), resources.getString(R.string.error_not_connection), resources.getString(R.string.error_ok))
                littleProgressBar.visibility = View.GONE
            }
            else {
                val passRestoreLoginEmailEditText = findViewById<EditText>(R.id.passrestore_login_email)

                val login = passRestoreLoginEmailEditText.text.toString()

                // An empty field stops here before any request is made. The spinner is hidden
                // first so it does not keep spinning behind the dialog.
                if (login.isEmpty()) {
                    littleProgressBar.visibility = View.GONE

                    //выводим сообщение об отсутствии логина
                    NotClosingActivityExceptionHandler(this@PassRestore, "", resources.getString(R.string.error), resources.getString(R.string.pass_restore_insert_email), resources.getString(R.string.error_ok))
                    return@setOnClickListener
                }

                // The login is URL-encoded so characters like & or = cannot split the form fields.
                // For example, "a+b@x" is sent as "a%2Bb%40x".
                val httpParamsStr = "action=forget_pass&email=${URLEncoder.encode(login, "UTF-8")}&js_on=$currentYear"
                // Two arguments in a fixed order: doInBackground reads the URL from params[0] and
                // the body from params[1].
                VktPostRequest().execute("https://service.example/api/all.php", httpParamsStr)
            }
        }
    }

    //Функция проверки доступности сети
    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }

    /**
     * Being an inner class, the task holds a reference to the activity so it can reach its views,
     * resources and exceptionErrorText.
     */
    @SuppressLint("StaticFieldLeak")
    inner class VktPostRequest : AsyncTask<String?, Void?, String?>() {
        /**
         * Never thrown. It is only a flag: onPostExecute checks it for non-null to pick the
         * server-error branch before looking at the response.
         */
        private var exceptionToBeThrown: Exception? = null

        override fun doInBackground(vararg params: String?): String? {
            var urlConnection: HttpURLConnection? = null
            return try {
                val url = URL(params[0])
                // Content-Length is taken from the UTF-8 byte count rather than the character
                // count. A null body gives length 0.
                val postData: ByteArray? = params[1]?.toByteArray(StandardCharsets.UTF_8)
                val postDataLength = postData?.size ?: 0
                urlConnection = url.openConnection() as HttpURLConnection
                urlConnection.apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    setRequestProperty("charset", "utf-8")
                    setRequestProperty("OS-HEADER", "android")
                    setRequestProperty("Content-Length", postDataLength.toString())
                    useCaches = false
                    doOutput = true
                    // The body is written and the stream closed by use before connect, so the
                    // request is complete before the response is read.
                    DataOutputStream(outputStream).use { wr ->
                        wr.write(
                            postData!!
                        )
                    }
                    connect()
                }
                // Reading responseCode sends the request and waits for the status line.
                val statusCode: Int = urlConnection.responseCode

                // Only 404 and 500 are mapped to codes. For other error statuses,
                // HttpURLConnection.getInputStream throws IOException, which lands in the catch
                // block below.
                if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    exceptionToBeThrown = MyNewException()
                    exceptionErrorText = "404"
                    return null
                }
                else if (statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    exceptionToBeThrown = MyNewException()
                    exceptionErrorText = "500"
                    return null
                }

                val inStream = urlConnection.inputStream

                if (inStream == null) {
                    exceptionToBeThrown = MyNewException()
                    exceptionErrorText = "null_string_returned"
                    return null
                }

                //читаем пришедшее сообщение
                inStream.bufferedReader().use { it.readText() }
            }

            catch (e: Exception) {
                // Any failure, including a bad URL or I/O error, is turned into a stack-trace
                // string for JSONExceptionHandler. Returning null makes onPostExecute take its
                // silent null branch, so a second dialog is not shown.
                val sWrite = StringWriter()
                val pWrite = PrintWriter(sWrite)
                e.printStackTrace(pWrite)

                val stackTrace = sWrite.toString() // stack trace as a string
                JSONExceptionHandler(this@PassRestore, stackTrace, resources.getString(R.string.error), resources.getString(R.string.error_occurred_while_processing_data), resources.getString(R.string.error_ok))

                null
            }

            finally {
                // Runs on every path, including the early null returns for 404, 500 and a missing
                // stream.
                urlConnection?.disconnect()
            }
        }

        /**
         * The checks run in a fixed order: status marker, null, empty string, the exact
         * database-error message, then JSON parsing.
         */
        override fun onPostExecute(api_response: String?) {
            val littleProgressBar = findViewById<ProgressBar>(R.id.littleProgressBar)

            // The spinner is hidden first, whatever the outcome.
            littleProgressBar.setGone()

            super.onPostExecute(api_response)

            var json: JSONObject
            var code : String

            //Обработка результата запроса
            if (exceptionToBeThrown != null) { //Если сервер вернул ошибку
                // If the activity is finishing, no dialog is shown and the method simply ends,
                // since no later branch runs.
                if (!this@PassRestore.isFinishing) {
                    NotClosingActivityExceptionHandler(this@PassRestore, exceptionErrorText, resources.getString(R.string.error), resources.getString(R.string.error_server_request), resources.getString(R.string.error_ok))
                    return
                }
            }
            else if (api_response == null) { //ошибка запроса уже обработана в doInBackground
                return
            }
            else if (api_response == "") { //если пришла пустая строка
                if (!this@PassRestore.isFinishing) {
                    NotClosingActivityExceptionHandler(this@PassRestore, "empty_response", resources.getString(R.string.error), resources.getString(R.string.error_server_request), resources.getString(R.string.error_ok))
                    return
                }
            }
            else if (api_response == "Невмозожно установить соединение с базой данных, приносим свои извинения.") { //если пришёл ошибочный ответ
                if (!this@PassRestore.isFinishing) {
                    NotClosingActivityExceptionHandler(this@PassRestore, "db_bad", resources.getString(R.string.error), resources.getString(R.string.error_server_request), resources.getString(R.string.error_ok))
                    return
                }
            }
            else {
                try {
                    // Text that is not a JSON object throws JSONException, which the catch below
                    // reports.
                    json = JSONObject(api_response)

                    // A reply without "code" shows nothing at all; the user only sees the spinner
                    // disappear.
                    if (json.has("code")) {
                        code = json.getString("code")

                        if (!this@PassRestore.isFinishing) {
                            val src = ContextThemeWrapper(this@PassRestore, dialogTheme)
                            val builder = AlertDialog.Builder(src)

                            // 200 shows the success texts and 404 shows the server's "desc" field.
                            // Any other code still shows a dialog, but one with only the OK button
                            // and no title or message. A missing "desc" throws JSONException into
                            // the catch below.
                            if (code == "200")
                                builder.setTitle(resources.getString(R.string.pass_restore_completed))
                                    .setMessage(resources.getString(R.string.pass_restore_password_changed_instruction_sended))

                            if (code == "404")
                                builder.setTitle(resources.getString(R.string.error))
                                    .setMessage(json.getString("desc"))

                            builder.setCancelable(true)
                                .setPositiveButton(resources.getString(R.string.error_ok)) { dialog, _ -> dialog.cancel() }
                            val alert = builder.create()
                            alert.show()

                            // getButton is called after show because the dialog's buttons exist
                            // only once it has been shown. The text color is then set to match the
                            // current night-mode setting.
                            val positiveButton: Button = alert.getButton(AlertDialog.BUTTON_POSITIVE)
                            if (MyApplication.instance.isNightModeEnabled) {
                                //применяем стили для диалога из темной темы
                                positiveButton.setTextColor(ContextCompat.getColor(this@PassRestore, R.color.vkt_dialog_buttons_colors_dark))

                            }
                            else {
                                //применяем стили для диалога из светлой темы
                                positiveButton.setTextColor(ContextCompat.getColor(this@PassRestore, R.color.vkt_dialog_buttons_colors_light))

                            }
                        }
                    }
                }
                catch (e: JSONException) {
                    // A parse failure becomes a stack-trace string and is passed as the detail of
                    // the processing-error dialog, shown only while the activity is not finishing.
                    val sWrite = StringWriter()
                    val pWrite = PrintWriter(sWrite)
                    e.printStackTrace(pWrite)

                    val stackTrace = sWrite.toString() // stack trace as a string

                    if (!this@PassRestore.isFinishing) {
                        NotClosingActivityExceptionHandler(this@PassRestore, stackTrace, resources.getString(R.string.error), resources.getString(R.string.error_occurred_while_processing_data), resources.getString(R.string.error_ok))
                    }
                }
            }
        }
    }
}
