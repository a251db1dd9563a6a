/*
 * Startup screen that puts the stored session id into the WebView cookie store and fetches the
 * user's profile in the background before sending the user on. onCreate starts VktGetRequest. Its
 * background step does the GET and records HTTP failures in exceptionToBeThrown and the
 * activity-level exceptionErrorText. Its main-thread step then shows an error dialog, sends the
 * user back to login, or stores agent, first and nick on MyApplication and opens Camps or
 * ListTasks. On that last path it also asks Firebase for the instance token and posts it with
 * VktSaveFireBaseToken, whose result is ignored. Both tasks read the shared user map, so it must
 * be filled before either runs.
 */
package ru.dralelor.vkt4

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.webkit.CookieManager
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import java.io.DataOutputStream
import java.io.InputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import org.json.JSONException
import org.json.JSONObject

class MenuActivity : AppCompatActivity() {

    /**
     * Session values from VktSession.userDetails; both request tasks read PHPSESSID from it, so it
     * is set in onCreate before the first task starts.
     */
    var user: HashMap<String, String>? = null

    //функция сессий для авторизации
    var VktSession: VktSessionManager? = null
    /**
     * Short error code shared by the activity and both tasks, such as "404", "500" or
     * "null_string_returned"; onPostExecute passes it to the error dialog, and a later write
     * replaces an earlier one.
     */
    var exceptionErrorText: String = ""
    /**
     * Copy of the session id taken in onCreate; the requests read the map again instead of this
     * field.
     */
    var PHPSESSION: String? = null

    private var getUserinfoAsyncTask: VktGetRequest? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate and setContentView so the layout is inflated with
        // it.
        if (MyApplication.instance.isNightModeEnabled()) {
            setTheme(R.style.ListActivityThemeDark)
        } else {
            setTheme(R.style.ListActivityThemeLight)
        }
        super.onCreate(savedInstanceState)
        VktSession = VktSessionManager(applicationContext)
        // checkLogin runs before the layout is set and before userDetails is read; the !! calls
        // below assume userDetails is not null.
        VktSession!!.checkLogin()
        setContentView(R.layout.activity_menu)
        //получаем данные пользователя
        user = VktSession!!.userDetails
        // PHPSESSID
        PHPSESSION = user!!["PHPSESSID"]

        //закрепляем параметры куки для вебвью
        val cookieManager = CookieManager.getInstance()
        // The same session id is set as a cookie so pages loaded in a WebView use the API session.
        cookieManager.setCookie(".service.example", "PHPSESSID=" + user!!["PHPSESSID"])

        //Обработчик запросов
        getUserinfoAsyncTask = VktGetRequest()
        // отправляем запрос данных пользователя
        getUserinfoAsyncTask!!.execute("https://service.example/api/all.php?action=get_userinfo")
    }



    /**
     * Fetches the user info as text off the main thread, then decides in onPostExecute where to go
     * next. A 404 or 500, or no input stream, sets exceptionToBeThrown and an error code and
     * yields null; a thrown exception also yields null but reports through JSONExceptionHandler
     * instead.
     */
    internal inner class VktGetRequest : AsyncTask<String, Void, String>() {
        /**
         * Non-null marks a failed HTTP step; onPostExecute checks it before looking at the body.
         */
        private var exceptionToBeThrown: Exception? = null

        override fun doInBackground(vararg params: String): String? {
            var response: String
            var myUrl: URL? = null
            var connection: HttpURLConnection? = null
            try {
                // Create connection
                myUrl = URL(params[0])
                connection = myUrl.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"

                connection.setRequestProperty("OS-HEADER", "android")
                // The session is sent as a hand-built Cookie header, with a second a=1 pair after
                // it.
                connection.setRequestProperty("Cookie", "PHPSESSID=" + user!!["PHPSESSID"] + "; a=1")
                connection.connect()
                // Handle response
                val statusCode: Int = connection.responseCode
                // Only 404 and 500 are caught here; any other code reaches the read branch, where
                // getInputStream throws an IOException for codes of 400 and above and the catch
                // below handles it.
                when {
                    statusCode == HttpURLConnection.HTTP_NOT_FOUND -> {
                        exceptionToBeThrown = MyNewException()
                        exceptionErrorText = "404"
                        return null
                    }
                    statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR -> {
                        exceptionToBeThrown = MyNewException()
                        exceptionErrorText = "500"
                        return null
                    }
                    else -> { // Read response
                        val inputStream: InputStream? = connection.inputStream
                        if (inputStream == null) {
                            exceptionToBeThrown = MyNewException()
                            exceptionErrorText = "null_string_returned"
                            return null
                        }
                        // use closes the reader after the whole body is read as one string.
                        response = inputStream.bufferedReader().use { it.readText() }
                    }
                }

                return response

            } catch (e: Exception) {
                // The stack trace becomes text for JSONExceptionHandler; exceptionToBeThrown stays
                // null, so onPostExecute sees a null body and takes the empty_response branch.
                val sw = StringWriter()
                e.printStackTrace(PrintWriter(sw))
                val exceptionAsString = sw.toString()
                val errorSub = "Произошла ошибка при обработке данных, уведомление было отправлено разработчикам, приносим извинения за доставленное неудобство"
                JSONExceptionHandler(this@MenuActivity, exceptionAsString, "Ошибка", errorSub, "Ок")

                return null
            } finally {
                // Close connection
                connection?.disconnect()
            }
        }

        /**
         * Runs on the main thread. Each error branch first returns if the activity is finishing,
         * so no dialog is shown on a closing screen.
         */
        override fun onPostExecute(api_response: String?) {
            super.onPostExecute(api_response)
            if (exceptionToBeThrown != null) {
                if (isFinishing) {
                    return
                } else {
                    NotClosingActivityExceptionHandler(
                        this@MenuActivity,
                        exceptionErrorText,
                        resources.getString(R.string.error),
                        resources.getString(R.string.error_server_request),
                        resources.getString(R.string.error_ok)
                    )
                }
            } else {
                // TextUtils.isEmpty is true for both a null body and a zero-length one.
                if (TextUtils.isEmpty(api_response)) {
                    if (isFinishing) {
                        return
                    } else {
                        NotClosingActivityExceptionHandler(
                            this@MenuActivity,
                            "empty_response",
                            resources.getString(R.string.error),
                            resources.getString(R.string.error_server_request),
                            resources.getString(R.string.error_ok)
                        )
                    }
                }else if(api_response == "Невмозожно установить соединение с базой данных, приносим свои извинения."){
                    // Taken only when the body equals the fixed database-error sentence exactly;
                    // any other wording falls through to JSON parsing.
                    if (isFinishing) {
                        return
                    } else {
                        NotClosingActivityExceptionHandler(
                            this@MenuActivity,
                            "db_bad",
                            resources.getString(R.string.error),
                            resources.getString(R.string.error_server_request),
                            resources.getString(R.string.error_ok)
                        )
                    }
                } else {
                    try {
                        val jsobjMain = JSONObject(api_response)
                        // A code of "301" with a desc of Authorization failed or No parametr :
                        // user clears the stored session and opens LoginActivity; any other 301
                        // body goes on to the fields below.
                        if(jsobjMain.has("code") && jsobjMain.getString("code") == "301") {
                            try {
                                val jsobjMain_err = JSONObject(api_response)
                                if (jsobjMain_err.has("desc") && (jsobjMain_err["desc"] == "Authorization failed" || jsobjMain_err["desc"] == "No parametr : user")) {
                                    VktSession!!.logoutUser()
                                    val i = Intent(this@MenuActivity, LoginActivity::class.java)
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                    startActivity(i)
                                    return
                                }
                            } catch (e: org.json.JSONException) {
                            }
                        }

                        // getString throws JSONException when a key is missing, so a body without
                        // agent, first or nick ends in the logout branch at the bottom.
                        val agent= jsobjMain.getString("agent")
                        MyApplication.instance.setUserListCampsAgent(agent)
                        val first= jsobjMain.getString("first")
                        MyApplication.instance.setUserNavFirstName(first)
                        val nick= jsobjMain.getString("nick")
                        // The nick value is stored through the avatar URL setter.
                        MyApplication.instance.setUserNavAvatarUrl(nick)

                        val i: Intent
                        //отправляем firebase token
                        FirebaseInstanceId.getInstance().getInstanceId()
                            .addOnCompleteListener(object : OnCompleteListener<InstanceIdResult> {
                                // The token request is asynchronous, so this callback may run
                                // after finish below has been called; the post it starts is not
                                // awaited.
                                override fun onComplete(task: Task<InstanceIdResult>) {
                                    if (!task.isSuccessful) {
                                        return
                                    } else {
                                        // Get new Instance ID token
                                        var token: String = task.result!!.token
                                        if (token != null) {
                                            // Form body for the token post, with token_type fixed
                                            // at 4.
                                            val data =
                                                "action=save_fire_base_token&token_type=4&token=" + token
                                            VktSaveFireBaseToken().execute(
                                                "https://service.example/api/all.php",
                                                data
                                            )
                                        }
                                    }
                                }

                            })

                        // An agent value of exactly "1" opens Camps; any other value, such as "0",
                        // opens ListTasks.
                        if(agent == "1") {
                            i = Intent(this@MenuActivity, Camps::class.java)
                        } else {
                            i = Intent(this@MenuActivity, ListTasks::class.java)
                        }
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(i)

                        // finish takes this screen off the back stack, so Back does not return to
                        // it.
                        finish()
                    } catch (e: JSONException) {
                        // Any JSON parse error or missing key is treated like a failed login: the
                        // session is cleared and LoginActivity opened, while this activity is not
                        // finished.
                        VktSession!!.logoutUser()
                        val i = Intent(this@MenuActivity, LoginActivity::class.java)
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(i)
                        return
                    }

                }
            }
        }
    }

    /**
     * Posts the form in params[1] to the URL in params[0] with the session cookie. Failures return
     * null without notice, and onPostExecute is empty, so nothing reads the result.
     */
    internal inner class VktSaveFireBaseToken : AsyncTask<String, Void, String>() {
        override fun doInBackground(vararg params: String): String? {
            var response: String
            var myUrl: URL? = null
            var connection: HttpURLConnection? = null
            try {
                // Create connection
                myUrl = URL(params[0])
                val postDataParams = params[1]
                connection = myUrl.openConnection() as HttpURLConnection
                val postData = postDataParams.toByteArray(StandardCharsets.UTF_8)

                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                connection.setRequestProperty("charset", "utf-8")
                connection.setRequestProperty("OS-HEADER", "android")
                connection.setRequestProperty("Cookie", "PHPSESSID=" + user!!["PHPSESSID"] + "; a=1")
                // Content-Length is the UTF-8 byte count, not the character count, so it matches
                // the bytes written below.
                connection.setRequestProperty("Content-Length", Integer.toString(postData.size))
                connection.useCaches = false
                connection.doOutput = true
                // The body is written before connect; opening the output stream already connects,
                // so the later connect call is ignored.
                DataOutputStream(connection.outputStream).use { wr -> wr.write(postData) }

                connection.connect()
                // Handle response
                val statusCode: Int = connection.responseCode
                when {
                    statusCode == HttpURLConnection.HTTP_NOT_FOUND -> return null
                    statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR -> return null
                    else -> { // Read response
                        val inputStream: InputStream? = connection.inputStream
                        if (inputStream == null) {
                            // Only this failure writes the activity's shared exceptionErrorText;
                            // the other early returns leave it unchanged.
                            exceptionErrorText = "null_string_returned"
                            return null
                        }
                        response = inputStream.bufferedReader().use { it.readText() }
                    }
                }

                return response

            } catch (e: Exception) {
            } finally {
                // Close connection
                connection?.disconnect()
            }
            // Reached only after an exception is caught and ignored.
            return null
        }

        override fun onPostExecute(api_response: String?) {

        }
    }


}
