/*
 * Handles the server's reply to submitting a security question on the Profile screen. Every reply
 * first hides the little progress bar. An error body has its error.message sent with status "bad".
 * A 200 reply with a body has two independent flags read from data.stored_data: is_code_sent
 * reveals the email-code block and sends a "so-so" message, and is_question_set sends a "good"
 * message and restarts Profile after 1300 ms. A network failure or a success body that is not the
 * expected JSON constructs ClosingActivityNotCancellableExceptionHandler with the generic error
 * strings.
 */
package ru.dralelor.vkt4

import android.content.Intent
import android.os.Handler
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import java.net.HttpURLConnection

import okhttp3.ResponseBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import ru.dralelor.vkt4.utils.setGone
import ru.dralelor.vkt4.utils.setVisible

class PostSecurityQuestionCallback(private val profile: Profile) :
    Callback<ResponseBody> {
    /**
     * A failed call (no HTTP reply at all) gets the same error strings as a malformed success body
     * below.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        ClosingActivityNotCancellableExceptionHandler(
                profile,
                "fail",
                profile.resources.getString(R.string.error),
                profile.resources.getString(R.string.error_server_request),
                profile.resources.getString(R.string.error_ok))
    }

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // little progress bar
        profile.runOnUiThread(object : Runnable {
            override fun run() {
                profile.findViewById<ProgressBar>(R.id.littleProgressBar).setGone()
            }
        })

        val errorData = response.errorBody()
        // The body is read once into a String and parsed three times below, because an OkHttp
        // ResponseBody can be consumed only once.
        val successData = response.body()?.string()


        // A non-200 reply with no error body and no success body changes nothing beyond hiding the
        // little progress bar.
        if (errorData != null) {
            try {
                val errorMessage = JSONObject(errorData.string()).getJSONObject("error")
                    .getString("message")
                // "bad" is one of the status values that ProfileHandler tells apart; it falls into
                // the error branch there.
                profile.sendMessageToHandler(errorMessage, "bad")
            } catch (e: JSONException) {
                profile.findViewById<RelativeLayout>(R.id.mainProgressBar).setGone()
                profile.sendMessageToHandler(profile.resources.getString(R.string.error_server_request), "bad")
            }
        } else if (response.code() == HttpURLConnection.HTTP_OK && successData != null) {
            val isCodeSent: Boolean
            val codeEmail: String?
            val isQuestionSet: Boolean
            try {
                isCodeSent = JSONObject(successData).getJSONObject("data")
                    .getJSONObject("stored_data")
                    .getBoolean("is_code_sent")
                // The email is read only when a code was sent, so a missing "email" key throws
                // only in that case; otherwise codeEmail is "".
                codeEmail = if (isCodeSent) JSONObject(successData).getJSONObject("data")
                    .getJSONObject("stored_data")
                    .getString("email") else ""
                // The two flags are not exclusive: is_code_sent true with is_question_set false
                // shows only the email-code block, and both true runs both branches.
                isQuestionSet = JSONObject(successData).getJSONObject("data").getJSONObject("stored_data")
                        .getBoolean("is_question_set")
            } catch (e: JSONException) {
                profile.findViewById<RelativeLayout>(R.id.mainProgressBar).setGone()
                ClosingActivityNotCancellableExceptionHandler(
                        profile,
                        "fail",
                        profile.resources.getString(R.string.error),
                        profile.resources.getString(R.string.error_server_request),
                        profile.resources.getString(R.string.error_ok))
                // Returning here is required because the flags above are left unassigned when
                // parsing fails.
                return
            }

            if (isCodeSent) {
                profile.sentSecurityCode = true
                profile.findViewById<LinearLayout>(R.id.securityQuectionCodeEmailBlock)
                    .setVisible()
                // The sentence is prefix + email + suffix; the email here is always the one read
                // from the reply, because this branch runs only when is_code_sent is true.
                profile.findViewById<TextView>(R.id.securitySentToEmailText).text = (profile.resources.getString(R.string.profile_we_sent_to_email) +
                        codeEmail +
                        profile.resources.getString(R.string.profile_code_which_need_to_insert))
                profile.sendMessageToHandler(profile.resources.getString(R.string.profile_send_security_code_message), "so-so")
            }

            if (isQuestionSet) {
                // question setted
                profile.sendMessageToHandler(
                    profile.resources.getString(R.string.security_question_set_successfully), "good")
                // Handler() binds to the calling thread's looper; the 1300 ms delay leaves the
                // success message on screen before the restart.
                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        // restart the profile screen
                        profile.finish()
                        // The current Profile is finished first, then a fresh one is started with
                        // extra "wtype" set to "-1".
                        val intent = Intent(profile, Profile::class.java)
                        intent.putExtra("wtype", "-1")
                        profile.startActivity(intent)
                    }
                }, 1300)
            }
        }

    }
}
