/*
 * Adds headers to every outgoing OkHttp request: a fixed OS header, plus either a Bearer token or
 * a PHP session cookie, both read from the stored user details.
 */
package ru.dralelor.vkt4.network_utils.interceptors

import android.content.Context

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

import ru.dralelor.vkt4.VktSessionManager

class RequestAuthHeadersInterceptor(private val context: Context) : Interceptor {

    private lateinit var VktSession: VktSessionManager
    private lateinit var user: HashMap<String, String>
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val builder = request.newBuilder()
        // The session manager and user map are rebuilt on each request, so a token saved or
        // cleared after the interceptor was created is used by the next call.
        VktSession = VktSessionManager(context.applicationContext)
        user = VktSession.userDetails
        builder.addHeader("OS-HEADER", "android")
        // Prefer the API token; fall back to the PHP session cookie when it is empty
        if (user["NEW_API_TOKEN"] != "") {
            builder.addHeader("Authorization", "Bearer " + user["NEW_API_TOKEN"])
        } else {
            builder.addHeader("Cookie", "PHPSESSID=" + user["PHPSESSID"])
        }
        return chain.proceed(builder.build())
    }
}
