/*
 * Intercepts successful OkHttp responses, reads their body, and passes on a rebuilt response
 * carrying a copy of it. If the body is JSON with a string at data.token, the token is saved
 * through VktSessionManager.
 */
package ru.dralelor.vkt4.network_utils.interceptors

import android.content.Context

import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody

import org.json.JSONException
import org.json.JSONObject

import ru.dralelor.vkt4.VktSessionManager

class ResponseSetTokenInterceptor(private val context: Context) : Interceptor {

    private lateinit var vktSession: VktSessionManager

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        var response = chain.proceed(request)
        if (response.isSuccessful) {
            val body = response.body()
            // string() consumes the stream, so the original body cannot be read again downstream.
            val responseGetBody = body?.string()
            if (responseGetBody != null) {
                // Тело уже прочитано, поэтому дальше отдаем его копию
                response = response.newBuilder()
                    .body(ResponseBody.create(body?.contentType(), responseGetBody))
                    .build()
            }

            try {
                // Non-JSON bodies or a missing data/token key throw JSONException, which is
                // ignored.
                val token = (JSONObject(responseGetBody).getJSONObject("data").getString("token"))

                if (token != null) {
                    // A new session manager is created for every token found.
                    vktSession = VktSessionManager(context.applicationContext)
                    vktSession.addNewApiToken(token)
                }
            } catch (e: JSONException) {
            }
        }
        // Отдаем ответ дальше по цепочке
        return response
    }
}
