/*
 * Watches responses for signs of a lost login and logs the user out through the session manager. A
 * 401 triggers logout directly. A 500 is parsed as JSON, and it triggers logout only when
 * error.message equals "Unauthenticated.". In every case a response still goes back to the caller.
 */
package ru.dralelor.vkt4.network_utils.interceptors

import android.content.Context

import java.io.IOException
import java.net.HttpURLConnection

import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody

import org.json.JSONException
import org.json.JSONObject

import ru.dralelor.vkt4.VktSessionManager

class ResponseErrorInterceptor(private val context: Context) : Interceptor {

    private lateinit var VktSession: VktSessionManager
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            VktSession = VktSessionManager(context.applicationContext)
            VktSession.logoutUser()
        }
        // The server may also report an expired session as a 500 with an error message
        if (response.code() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
            // string() consumes the body, so it can be read only once; the text is kept here for
            // both the parsing and the rebuilt response.
            val bodyStr = response.body()?.string()
            // Any JSONException is swallowed, so a body that is not JSON, or has an error without
            // a message, passes on without a logout.
            try {
                val json = JSONObject(bodyStr)
                if (json.has("error")) {
                    val error = json.getJSONObject("error")
                    if (error.getString("message") == "Unauthenticated.") {
                        response.close()
                        VktSession = VktSessionManager(context.applicationContext)
                        VktSession.logoutUser()
                    }
                }
            } catch (e: JSONException) {
            }
            // The body was read above, so the caller gets a copy of it.
            return response.newBuilder().body(ResponseBody.create(response.body()?.contentType(), bodyStr ?: "")).build()
        }
        return response
    }
}
