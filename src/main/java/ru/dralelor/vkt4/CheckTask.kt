/*
 * Constructing a CheckTask immediately shows a progress bar and posts a check_task request for the
 * given task id on an AsyncTask, sending the session cookie. doInBackground returns the response
 * body, or null after recording an exception and an error text in shared fields. onPostExecute
 * runs on the main thread and reads those fields first. Failures, an empty body or a fixed server
 * message go to JSONExceptionHandler. Otherwise the JSON is parsed: code "200" appends the
 * returned task to the activity's intent extra and opens ListDialogIntent with the new balance,
 * and any other code shows an error dialog with the server's "desc" text.
 */
package ru.dralelor.vkt4

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.AsyncTask
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.ContextCompat
import java.io.PrintWriter
import java.io.StringWriter
import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * ctx must be an Activity that contains a littleProgressBar view, because init casts it. Creating
 * an instance is enough to start the request; there is no separate start call.
 */
class CheckTask(var ctx: Context,var taskId: String,var taskPrice: String) {
    var apiUrl: String = "https://tasks.example/api/all.php"
    var user: HashMap<String,String>
    var vktSession: VktSessionManager
    var littleProgressBar: ProgressBar
    var dialogTheme: Int
    /**
     * Written on the background thread and read in onPostExecute. It holds "404", "500",
     * "null_string_returned" or a full stack trace.
     */
    var exceptionErrorText: String = ""

    init {

        val myApp = MyApplication.getInstance()
        // The theme is fixed at construction and used only by the error dialog in the non-200
        // branch.
        if(myApp.isNightModeEnabled){
            this.dialogTheme = R.style.AlertDialogDarkTheme
        }else{
            this.dialogTheme = R.style.AlertDialogLightTheme
        }

        // Throws ClassCastException here if ctx is not an Activity.
        this.littleProgressBar = (this.ctx as Activity).findViewById(R.id.littleProgressBar)
        this.vktSession = VktSessionManager(this.ctx)
        // Called before userDetails is read, because that map's PHPSESSID entry becomes the
        // request cookie.
        this.vktSession.checkLogin()
        this.littleProgressBar.bringToFront()
        this.littleProgressBar.visibility = View.VISIBLE
        this.user = this.vktSession.userDetails
        // taskId is appended as is, so taskId "17" gives "action=check_task&tid=17".
        val params = "action=check_task&tid="+this.taskId
        // execute passes apiUrl as urls[0] and the form body as urls[1].
        CheckTaskRequest().execute(this.apiUrl,params)
    }

    inner class CheckTaskRequest: AsyncTask<String, Void, String>(){
        /**
         * A non-null value marks the request as failed, and onPostExecute checks it before looking
         * at the response.
         */
        private var exceptionToBeThrown: Exception? = null
        override fun doInBackground(vararg urls: String?): String? {

            var conn: HttpURLConnection? = null
            try{
                val url = URL(urls[0])
                val params = urls[1]

                conn = url.openConnection() as HttpURLConnection

                // The body is encoded as UTF-8 bytes so that Content-Length counts bytes rather
                // than characters.
                val postDataBytes = params?.toByteArray(charset("UTF-8"))
                val postDataLength = postDataBytes?.size
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                conn.setRequestProperty("charset", "utf-8")
                conn.setRequestProperty("OS-HEADER","android")
                conn.setRequestProperty("Cookie", "PHPSESSID="+user["PHPSESSID"]+"; a=1")
                conn.setRequestProperty("Content-Length", Integer.toString(postDataLength ?: 0))
                conn.useCaches = false
                conn.doOutput = true
                // use closes the stream after writing. If params were null, the !! would throw
                // here and the catch block would record the exception.
                DataOutputStream(conn.outputStream).use { wr -> wr.write(postDataBytes!!) }

                conn.connect()
                val responseCode: Int = conn.responseCode
                // Only 404 and 500 get their own codes. For other error statuses HttpURLConnection
                // throws when inputStream is read, which lands in the catch block.
                when(responseCode){
                    HttpURLConnection.HTTP_NOT_FOUND -> {
                        this.exceptionToBeThrown = MyNewException()
                        this@CheckTask.exceptionErrorText = "404"
                        return null
                    }
                    HttpURLConnection.HTTP_INTERNAL_ERROR -> {
                        this.exceptionToBeThrown = MyNewException()
                        this@CheckTask.exceptionErrorText = "500"
                        return null
                    }
                }
                val inputStream = conn.inputStream
                // readText consumes the whole body. The elvis branch runs only when the stream is
                // null.
                return  inputStream?.bufferedReader()?.use { it.readText() } /* defaults to UTF-8 */ ?: run {
                    this.exceptionToBeThrown = MyNewException()
                    this@CheckTask.exceptionErrorText = "null_string_returned"
                    null
                }
            }catch(e: Exception){
                // The stack trace text becomes exceptionErrorText, which is what
                // JSONExceptionHandler later receives.
                val sw = StringWriter()
                val pw = PrintWriter(sw)
                e.printStackTrace(pw)
                val sStackTrace = sw.toString() // stack trace as a string
                // Recorded for onPostExecute, which shows the error on the main thread.
                this.exceptionToBeThrown = e
                this@CheckTask.exceptionErrorText = sStackTrace
                return null
            }finally {
                // Runs on every path, including the early returns for 404 and 500.
                if (conn != null) {
                    conn.disconnect()
                }
            }
        }

        override fun onPostExecute(api_response: String?) {
            super.onPostExecute(api_response)
            // Each null return in doInBackground also sets exceptionToBeThrown, so api_response is
            // non-null in every later branch.
            if(this.exceptionToBeThrown != null){
                this@CheckTask.littleProgressBar.visibility = View.GONE
                JSONExceptionHandler(this@CheckTask.ctx,this@CheckTask.exceptionErrorText,
                    ctx.resources.getString(R.string.error),
                    ctx.resources.getString(R.string.error_server_request),
                    ctx.resources.getString(R.string.error_ok))
            }else if(api_response == ""){
                // An empty body is reported as "empty_response" without any attempt to parse it.
                JSONExceptionHandler(this@CheckTask.ctx, "empty_response",
                    ctx.resources.getString(R.string.error),
                    ctx.resources.getString(R.string.error_server_request),
                    ctx.resources.getString(R.string.error_ok)
                )
            }else if(api_response == "Невмозожно установить соединение с базой данных, приносим свои извинения."){
                // The server sends this exact non-JSON text in place of JSON, so it is matched
                // before parsing and reported as "db_bad".
                JSONExceptionHandler(this@CheckTask.ctx, "db_bad",
                    ctx.resources.getString(R.string.error),
                    ctx.resources.getString(R.string.error_server_request),
                    ctx.resources.getString(R.string.error_ok)
                )
            }else{
                try{
                    val responseJsonObject = JSONObject(api_response)
                    this@CheckTask.littleProgressBar.visibility = View.GONE
                    // Only a "code" equal to "200" counts as success. Any other value shows the
                    // server's "desc" message instead.
                    if(responseJsonObject.getString("code") == "200"){

                        // Only a "task" array of exactly two entries is used, and only the entry
                        // at index 1 is kept. For example, [a, b] appends b.
                        if(responseJsonObject.has("task") && responseJsonObject.getJSONArray("task").length() == 2){
                            val taskObject: JSONObject = responseJsonObject.getJSONArray("task").getJSONObject(1)

                            val activityIntent: Intent = (this@CheckTask.ctx as Activity).intent
                            val oldObjects: String? = activityIntent.getStringExtra("tasks_info_string")
                            val oldObjectsJsonArray = JSONArray(oldObjects)
                            oldObjectsJsonArray.put(taskObject)
                            // This rewrites the current activity's own intent, so later reads of
                            // tasks_info_string see the appended task. No new activity is started
                            // here.
                            activityIntent.putExtra("tasks_info_string",oldObjectsJsonArray.toString())

                        }

                        // A missing "balance" key throws JSONException, which is handled by the
                        // catch below.
                        val finalBalanceStr: String = responseJsonObject.getString("balance")

                        // The dialog is skipped if the activity is already finishing, because
                        // showing a dialog on a closing window can fail.
                        if(!(this@CheckTask.ctx as Activity).isFinishing) {

                            ListDialogIntent(this@CheckTask.ctx,
                                this@CheckTask.ctx.resources.getString(R.string.task_performing_performed),
                                this@CheckTask.ctx.resources.getString(R.string.task_performing_task_performed) +
                                        this@CheckTask.taskPrice +
                                        this@CheckTask.ctx.resources.getString(R.string.task_performing_rubles_added_to_balance),
                                this@CheckTask.ctx.resources.getString(R.string.task_performing_ok),
                                finalBalanceStr,1)

                        }

                    }else{
                        // This is the non-200 path, which is also guarded against a finishing
                        // activity.
                        if(!(this@CheckTask.ctx as Activity).isFinishing) {
                            val taskCheckErrorBuilder = AlertDialog.Builder(
                                ContextThemeWrapper(this@CheckTask.ctx,
                                    this@CheckTask.dialogTheme)
                            )
                            taskCheckErrorBuilder.setTitle(this@CheckTask.ctx.resources.getString(R.string.task_performing_error_occured))
                                .setIcon(R.drawable.customdialog_error_icon)
                                .setMessage(responseJsonObject.getString("desc")).setCancelable(true)
                                .setPositiveButton(ctx.resources.getString(R.string.error_ok)
                                ) { dialog, id ->
                                    dialog.cancel()
                                }
                            val taskCheckErrorAlert = taskCheckErrorBuilder.create()
                            taskCheckErrorAlert.show()
                            // getButton returns the button only after show(), so this must follow
                            // show for the colour change to work.
                            val ok_button_error_task = taskCheckErrorAlert.getButton(DialogInterface.BUTTON_POSITIVE)
                            // The button colour follows the same night-mode flag that chose
                            // dialogTheme in init.
                            val myApp = MyApplication.getInstance()
                            if(myApp.isNightModeEnabled){
                                ok_button_error_task.setTextColor(ContextCompat.getColor(this@CheckTask.ctx, R.color.vkt_dialog_buttons_colors_dark))
                            }else{
                                ok_button_error_task.setTextColor(ContextCompat.getColor(this@CheckTask.ctx, R.color.vkt_dialog_buttons_colors_light))
                            }
                        }
                    }
                }catch (e: JSONException){
                    // This catches parse errors and missing "code", "balance" or "desc" keys. The
                    // stack trace is passed on as the error text.
                    val sw = StringWriter()
                    val pw = PrintWriter(sw)
                    e.printStackTrace(pw)
                    val sStackTrace = sw.toString() // stack trace as a string
                    JSONExceptionHandler(this@CheckTask.ctx,sStackTrace,
                        this@CheckTask.ctx.resources.getString(R.string.error),
                        this@CheckTask.ctx.resources.getString(R.string.error_occurred_while_processing_data),
                        this@CheckTask.ctx.resources.getString(R.string.error_ok)
                    )

                }
            }
        }
    }
}
