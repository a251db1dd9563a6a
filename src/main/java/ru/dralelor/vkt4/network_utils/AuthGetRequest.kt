/*
 * Sends GET requests to a fixed https URL built from the companion constants, sending every entry
 * of the caller's map as a query parameter. Each request carries a session cookie taken from the
 * user map. The response is read on OkHttp's callback thread and passed as a string to the
 * activity, which must implement GetRequesterResponse, together with the request's action value.
 * isLoadingData is true from the moment a call is enqueued until a callback clears it.
 */
package ru.dralelor.vkt4.network_utils

import android.app.Activity
import android.content.Context
import android.net.Uri

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONException

import ru.dralelor.vkt4.OwnServer

class AuthGetRequest(listeningActivity: Activity, userData: HashMap<String, String>) {

    private val responseListener: GetRequesterResponse
    private val client: OkHttpClient
    var isLoadingData = false
        private set
    private var user: HashMap<String, String>
    private val context: Context

    init {
        // The cast throws at construction if the activity does not implement GetRequesterResponse.
        responseListener = listeningActivity as GetRequesterResponse
        context = listeningActivity.applicationContext
        user = userData
        client = OkHttpClient.Builder().addInterceptor(OwnServer).build()
    }

    fun getData(queryParamsMap: Map<String, String>) {
        val builder =
            Uri.Builder().scheme(URL_SCHEME).authority(URL_AUTHORITY).appendPath(URL_PATH_DIR)
                .appendPath(URL_PATH_SCRIPT)
        for ((name, value) in queryParamsMap) {
            builder.appendQueryParameter(name, value)
        }
        // The action value is captured now so the callback can report which request the data
        // belongs to; it is null when the map has no action key.
        val key = queryParamsMap["action"]
        val request = Request.Builder().url(builder.build().toString())
            .addHeader("OS-HEADER", "android")
            .addHeader("Cookie", "PHPSESSID=" + user["PHPSESSID"] + "; a=1")
            .build()
        // Reset when the response is read, on network failure or on a JSONException.
        isLoadingData = true

        // enqueue returns at once and the callbacks run on an OkHttp worker thread, not the main
        // thread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                isLoadingData = false

                e.printStackTrace()
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                try {
                    // The whole body is read into a string before the response is closed, so the
                    // listener receives complete text.
                    val jsonData = response.body()!!.string()
                    response.close()
                    isLoadingData = false
                    responseListener.receivedResponse(jsonData, key)
                } catch (e: JSONException) {
                    isLoadingData = false
                    e.printStackTrace()
                }

            }
        })
    }

    /**
     * The activity passed to the constructor implements this; method is the action query value of
     * the request, or null.
     */
    interface GetRequesterResponse {
        fun receivedResponse(data: String, method: String?)
    }

    companion object {
        private const val URL_SCHEME = "https"
        private const val URL_AUTHORITY = "taskservice.example"
        private const val URL_PATH_DIR = "api"
        private const val URL_PATH_SCRIPT = "all.php"
    }

}
