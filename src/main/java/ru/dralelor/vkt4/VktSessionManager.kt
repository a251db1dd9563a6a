/*
 * Keeps the login session, a PHP session id and an API token, in one private SharedPreferences
 * file, and sends the user to LoginActivity when that session is missing or on logout.
 * createLoginSession and addNewApiToken write through the shared editor, userDetails and
 * isSessionSet read the values back, and checkLogin and logoutUser act on that state. logoutUser
 * saves the session id, starts a background logout POST that sends it as a cookie, clears the
 * preferences, resets the API client and opens the login screen.
 */
package ru.dralelor.vkt4

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.AsyncTask

import java.io.DataOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import ru.dralelor.vkt4.network_utils.ApiClient

class VktSessionManager(var _context: Context) {
    var PRIVATE_MODE = Context.MODE_PRIVATE
    var pref: SharedPreferences
    /**
     * One editor created in init is reused for every write; commit writes synchronously and its
     * boolean result is ignored.
     */
    var editor: SharedPreferences.Editor
    private var SessionStored: String? = null

    fun createLoginSession(phpSession: String, newApiToken: String) {
        editor.putString(PHPSESSION, phpSession)
        editor.putString(NEW_API_TOKEN, newApiToken)
        editor.commit()
    }

    fun addNewApiToken(token: String) {
        editor.putString(NEW_API_TOKEN, token)
        editor.commit()
    }

    // Get stored session data
    @get:JvmName("userDetailsMap")
    val userDetails: HashMap<String, String>
        get() {
            val user: HashMap<String, String> = HashMap()
            // A missing key yields an empty string, so after logout both entries are present but
            // empty.
            user[PHPSESSION] = pref.getString(PHPSESSION, "") ?: ""
            user[NEW_API_TOKEN] = pref.getString(NEW_API_TOKEN, "") ?: ""
            return user
        }

    fun getUserDetails() = userDetails

    fun checkLogin() {
        if (!isSessionSet) {
            val i = Intent(_context, LoginActivity::class.java)
            // NEW_TASK is needed when _context is not an Activity, such as the application context
            // WithdrawNew passes; CLEAR_TOP drops activities above an existing LoginActivity in
            // its task. The calling screen is not finished here.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            _context.startActivity(i)
        }
    }

    fun logoutUser() {
        // Read before clear(): the background task builds its cookie from this field, and after
        // clearing, the preference would read as empty.
        SessionStored = userDetails[PHPSESSION]
        VktAjaxPostRequest().execute("https://service.example/ajax.php", "type=logout")
        editor.clear()
        editor.commit()
        ApiClient.clearAuthRetrofit()
        val i = Intent(_context, LoginActivity::class.java)
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        _context.startActivity(i)
    }

    private inner class VktAjaxPostRequest : AsyncTask<String?, Void, String?>() {
        private var exceptionToBeThrown: Exception? = null
        override fun doInBackground(vararg data: String?): String? {
            var urlConnection: HttpURLConnection? = null
            var result: String? = null
            try {
                // data[0] is the URL and data[1] the form body; Content-Length counts UTF-8 bytes,
                // e.g. 11 for "type=logout".
                val url = URL(data[0])
                val urlParameters = data[1]
                val postData: ByteArray = urlParameters!!.toByteArray(charset("UTF-8"))
                val postDataLength = postData.size
                urlConnection = url.openConnection() as HttpURLConnection
                urlConnection.requestMethod = "POST"
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                urlConnection.setRequestProperty("charset", "utf-8")
                urlConnection.setRequestProperty("OS-HEADER", "android")
                urlConnection.setRequestProperty("Cookie", "PHPSESSID=$SessionStored; a=1")
                urlConnection.setRequestProperty("Content-Length", Integer.toString(postDataLength))
                urlConnection.useCaches = false
                urlConnection.doOutput = true
                DataOutputStream(urlConnection.outputStream).use { wr -> wr.write(postData) }
                urlConnection.connect()
                // A 404 or 500 leaves result null and records an exception; any thrown exception
                // is caught the same way, so the method returns null instead of failing.
                if (urlConnection.responseCode == HttpURLConnection.HTTP_NOT_FOUND || urlConnection.responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) exceptionToBeThrown = MyNewException() else {
                    val inputStream: InputStream? = urlConnection.inputStream
                    if (inputStream == null) exceptionToBeThrown = MyNewException()
                    else result = InputStreamReader(inputStream, Charsets.UTF_8).buffered().use { it.readText() }
                }
            } catch (e: Exception) {
                exceptionToBeThrown = e
            } finally {
                if (urlConnection != null) urlConnection.disconnect()
            }
            return result
        }

        /**
         * The response is not used, so logout continues locally whether or not the request
         * succeeds.
         */
        override fun onPostExecute(api_response: String?) {}
    }

    @get:JvmName("sessionSetTest")
    val isSessionSetTest: Boolean
        get() = pref.contains(PHPSESSION) && pref.contains(NEW_API_TOKEN)
    fun isSessionSetTest() = isSessionSetTest
    @get:JvmName("sessionSet")
    val isSessionSet: Boolean
        get() = pref.contains(PHPSESSION) && pref.contains(NEW_API_TOKEN)
    fun isSessionSet() = isSessionSet

    fun recreateSession(_ctx: Context?) {
        logoutUser()
    }

    companion object {
        // Sharedpref file name
        private const val PREF_NAME = "Vkt_secret_pref"
        const val PHPSESSION = "PHPSESSID"
        const val NEW_API_TOKEN = "NEW_API_TOKEN"
    }

    /**
     * Runs after PRIVATE_MODE is initialised, since Kotlin runs property initialisers and init
     * blocks in declaration order; pref and editor have no initialiser and get their values only
     * here.
     */
    init {
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE)
        editor = pref.edit()
    }
}
