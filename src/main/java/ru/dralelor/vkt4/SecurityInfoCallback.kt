/*
 * Handles the reply to a request for the user's security question info. Each response first posts
 * SecurityInfoRunnable to the UI thread. A 200 reply with a body has
 * data.security_question_info.is_set_question read from it. If the question is set, the "set"
 * layout is shown. Otherwise the "not set" layout is shown and a spinner is filled with seven
 * fixed strings, and each selection is written back into profile.secretQuestion and
 * profile.secretQuestionPosition. An error body has its error.message sent with status "bad". A
 * network failure or malformed JSON constructs ClosingActivityNotCancellableExceptionHandler with
 * the generic error strings.
 */
package ru.dralelor.vkt4

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner

import java.net.HttpURLConnection

import okhttp3.ResponseBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import ru.dralelor.vkt4.utils.setGone
import ru.dralelor.vkt4.utils.setVisible

class SecurityInfoCallback(val profile: Profile) : Callback<ResponseBody> {
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        ClosingActivityNotCancellableExceptionHandler(
                profile,
                "fail",
                profile.resources.getString(R.string.error),
                profile.resources.getString(R.string.error_server_request),
                profile.resources.getString(R.string.error_ok))
    }

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        profile.runOnUiThread(SecurityInfoRunnable(this))

        val errorData = response.errorBody()
        val responseData = response.body()

        // isSuccessful already means 200–299; the extra code check narrows this to exactly 200, so
        // a 204 reply shows neither layout.
        if (response.isSuccessful && response.code() == HttpURLConnection.HTTP_OK && responseData != null) {
            val isQuestionSet: Boolean
            try {
                isQuestionSet = JSONObject(responseData.string()).getJSONObject("data")
                    .getJSONObject("security_question_info")
                    .getBoolean("is_set_question")
            } catch (e: JSONException) {
                ClosingActivityNotCancellableExceptionHandler(
                        profile,
                        "fail",
                        profile.resources.getString(R.string.error),
                        profile.resources.getString(R.string.error_server_request),
                        profile.resources.getString(R.string.error_ok))
                // The return keeps the layout code below from running with isQuestionSet
                // unassigned.
                profile.findViewById<RelativeLayout>(R.id.mainProgressBar).setGone()
                return
            }

            // Show setted or not setted question
            if (isQuestionSet) {
                profile.findViewById<LinearLayout>(R.id.securitySettedQuestionLayout)
                    .setVisible()
            } else {
                profile.findViewById<LinearLayout>(R.id.securityNotsettedQuestionLayout)
                    .setVisible()

                // Index 0 is the "choose a question" prompt, not a real question; positions 1–6
                // are the selectable questions.
                val questionsArray = arrayOf<String>(
                        profile.resources.getString(R.string.security_chose_control_question),
                        profile.resources.getString(R.string.security_mother_secondname),
                        profile.resources.getString(R.string.security_first_pet_name),
                        profile.resources.getString(R.string.security_sport_team_name),
                        profile.resources.getString(R.string.security_first_friend_name),
                        profile.resources.getString(R.string.security_first_street_name),
                        profile.resources.getString(R.string.security_favorite_book))
                val spinnerArrayAdapter =
                    ArrayAdapter(profile, R.layout.spinner_layout, questionsArray)
                profile.findViewById<Spinner>(R.id.securitySecretQuestionSpinner).adapter =
                        spinnerArrayAdapter
                // The same spinner_layout is used both for the closed spinner (given to the
                // adapter constructor) and for the drop-down rows.
                spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_layout)
                val questionSpinner =
                    profile.findViewById<Spinner>(R.id.securitySecretQuestionSpinner)

                questionSpinner
                    .onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        adapterView: AdapterView<*>?,
                        v: View?,
                        position: Int,
                        id: Long
                    ) {
                        // The index maps straight into questionsArray. For example, position 2
                        // stores the first-pet-name string and 2; position 0 stores the prompt
                        // text.
                        profile.secretQuestion = questionsArray[position]
                        profile.secretQuestionPosition = position
                    }

                    // With nothing selected, secretQuestion and secretQuestionPosition keep their
                    // previous values.
                    override fun onNothingSelected(adapterView: AdapterView<*>?) {
                    }
                }
            }
        }

        // Retrofit sets errorBody only for non-2xx replies, so in practice this block and the
        // success block above never both run.
        if (errorData != null) {
            try {
                val errorMessage =
                    JSONObject(errorData.string()).getJSONObject("error").getString("message")
                profile.sendMessageToHandler(errorMessage, "bad")
            } catch (e: JSONException) {
                // An error body that isn't the expected JSON hides the progress bar and shows the
                // server-request error.
                profile.findViewById<RelativeLayout>(R.id.mainProgressBar).setGone()
                profile.sendMessageToHandler(profile.resources.getString(R.string.error_server_request), "bad")
            }
        }
    }
}
