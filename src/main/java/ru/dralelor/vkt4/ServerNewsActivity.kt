/*
 * Loads a single news item from the server and shows its title and HTML text. onCreate sets the
 * theme, reads the session's user details and starts VktGetServerNews with a GET query built from
 * the "news_id" intent extra. The task shows a progress overlay, fetches the body on a background
 * thread and records any failure in its exceptionToBeThrown and the activity's exceptionErrorText.
 * onPostExecute then hides the overlay and either passes an error code to JSONExceptionHandler,
 * shows a toast, or fills the title and text views.
 */
package ru.dralelor.vkt4

import android.content.Intent
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import java.io.InputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

class ServerNewsActivity : AppCompatActivity() {

    /**
     * Created in onCreate; the logout action dereferences it with !!, which holds once onCreate
     * has run.
     */
    var vktSession: VktSessionManager? = null
    var backButton: ImageView? = null
    var user: HashMap<String, String>? = null
    /**
     * Set on the background thread to "404", "500" or a failed request's stack trace and read in
     * onPostExecute. It stays empty for a missing stream.
     */
    var exceptionErrorText = ""
    /**
     * Base endpoint ending in "?" so the query string can be appended directly.
     */
    var apiUrl = "https://service.example/api/all.php?"

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.support_tickets_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            R.id.action_about_programm -> {
                val licenseAgreementIntent = Intent(
                    this@ServerNewsActivity,
                    LicenseAgreement::class.java
                )
                startActivity(licenseAgreementIntent)
                return true
            }

            R.id.action_about_programm_info -> {
                val aboutAppIntent = Intent(this@ServerNewsActivity, AboutApp::class.java)
                startActivity(aboutAppIntent)
                return true
            }

            R.id.action_contacts -> {
                val contactsIntent = Intent(this@ServerNewsActivity, Contacts::class.java)
                startActivity(contactsIntent)
                return true
            }

            R.id.action_logout -> {
                // Only this activity is finished before the session is logged out.
                finish()
                vktSession!!.logoutUser()
                return true
            }

            R.id.action_use_rules -> {
                val useRulesIntent = Intent(this@ServerNewsActivity, UseRules::class.java)
                startActivity(useRulesIntent)
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        if (MyApplication.instance.isNightModeEnabled) {
            setTheme(R.style.ListActivityThemeDark)
        } else {
            setTheme(R.style.ListActivityThemeLight)
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_server_news)

        val toolbar: Toolbar = findViewById(R.id.support_toolbar)
        setSupportActionBar(toolbar)

        vktSession = VktSessionManager(applicationContext)
        this.user = vktSession!!.userDetails

        findViewById<ImageView>(R.id.serverNewsBackButton).setOnClickListener {
            finish()
        }

        //get data
        val query = "action=get_news_by_id&ns_id=${intent.getStringExtra("news_id")}"
        VktGetServerNews().execute("$apiUrl$query")

    }

    /**
     * An inner class, so it can reach the activity's findViewById, resources and
     * exceptionErrorText; an AsyncTask instance runs only once, so each load needs a new instance.
     */
    private inner class VktGetServerNews:
        AsyncTask<String, Void, String?>() {

        /**
         * Non-null marks a failed request; set only in doInBackground and checked first in
         * onPostExecute.
         */
        private var exceptionToBeThrown: Exception? = null

        override fun onPreExecute() {
            super.onPreExecute()
            // Runs on the main thread before doInBackground, so the overlay is visible while the
            // request is pending.
            val progressBar: RelativeLayout = findViewById(R.id.progressBar)
            progressBar.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: String?): String? {
            var urlConnection: HttpURLConnection? = null
            try {
                val url = URL(params[0])
                urlConnection = url.openConnection() as HttpURLConnection
                urlConnection.requestMethod = "GET"
                // Every request carries these two fixed headers.
                urlConnection.setRequestProperty("OS-HEADER", "android")
                urlConnection.setRequestProperty("Cookie", "a=1")
                urlConnection.connect()
                // 404 and 500 become short codes for the error dialog; any other status of 400 or
                // above makes inputStream throw, which lands in the catch block with a stack trace
                // as the detail text.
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
                val inputStream: InputStream? = urlConnection.inputStream
                if (inputStream == null) {
                    exceptionToBeThrown = MyNewException()
                    return null
                }
                // Read the input stream into a String
                inputStream.bufferedReader().use {
                    // use closes the reader even though the return leaves the block early; finally
                    // then disconnects.
                    return it.readText()
                }
            } catch (e: Exception) {
                // Kept for onPostExecute, which shows the error dialog on the main thread. The
                // stack trace becomes the detail text passed to the handler.
                val errors = StringWriter()
                e.printStackTrace(PrintWriter(errors))
                val stackTrace = errors.toString()
                exceptionToBeThrown = e
                exceptionErrorText = stackTrace
                return null
            } finally {
                // Disconnect
                urlConnection?.disconnect()
            }
        }

        /**
         * Runs on the main thread. The checks run in order: recorded failure, empty body, the
         * fixed database-failure text, then JSON parsing; only the first match is handled, and a
         * null body with no recorded failure cannot occur because every null return sets
         * exceptionToBeThrown.
         */
        override fun onPostExecute(api_response: String?) {
            super.onPostExecute(api_response)
            val progressBar: RelativeLayout = findViewById(R.id.progressBar)
            progressBar.visibility = View.GONE
            if (exceptionToBeThrown != null) {
                JSONExceptionHandler(this@ServerNewsActivity, exceptionErrorText,resources.getString(R.string.error),resources.getString(R.string.error_server_request), resources.getString(R.string.error_ok))
            } else if (api_response == "") {
                JSONExceptionHandler(this@ServerNewsActivity, "empty_response",resources.getString(R.string.error),resources.getString(R.string.error_server_request), resources.getString(R.string.error_ok))
            }
            else if (api_response == "Невмозожно установить соединение с базой данных, приносим свои извинения.") {
                JSONExceptionHandler(
                    this@ServerNewsActivity,
                    "db_bad",
                    resources.getString(R.string.error),
                    resources.getString(R.string.error_server_request),
                    resources.getString(R.string.error_ok))
            }
            else {
                try {
                    // JSONObject throws JSONException for text that is not an object, and getInt
                    // or getString throw it when "code", "text" or "title" is missing, so each of
                    // these ends in the toast in the catch block.
                    val jsonResponse = JSONObject(api_response)
                    val code = jsonResponse.getInt("code")
                    // Only code 200 fills the views; any other code, for example 404 in the body,
                    // shows a toast and leaves the title and text unchanged.
                    if (code == 200) {
                        // FROM_HTML_MODE_COMPACT needs API 24 (N); older versions use the
                        // one-argument fromHtml.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            findViewById<TextView>(R.id.newsContent).text = Html.fromHtml(jsonResponse.getString("text"), Html.FROM_HTML_MODE_COMPACT)
                            findViewById<TextView>(R.id.newsTitle).text = Html.fromHtml(jsonResponse.getString("title"), Html.FROM_HTML_MODE_COMPACT)
                        }
                        else {
                            findViewById<TextView>(R.id.newsContent).text = Html.fromHtml(jsonResponse.getString("text"))
                            findViewById<TextView>(R.id.newsTitle).text = Html.fromHtml(jsonResponse.getString("title"))
                        }

                    }
                    else {
                        Toast.makeText(this@ServerNewsActivity, "Такой новости не существует", Toast.LENGTH_LONG).show()
                    }
                } catch (e: JSONException) {
                    Toast.makeText(this@ServerNewsActivity, "Произошла неведомая ошибка при обработке данных. Извиняемся за доставленные неудобства", Toast.LENGTH_LONG).show()
                }

            }
        }
    }

}
