/*
 * Asks the auth API for a new token asynchronously and either stores it in the session or logs the
 * user out. A success response must carry the token at data.token. A non-2xx response, a network
 * failure or a body without that path all end in logoutUser. If no Retrofit client is available,
 * nothing is sent and the session stays as it is.
 */
package ru.dralelor.vkt4.utils

import android.content.Context

import okhttp3.ResponseBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import ru.dralelor.vkt4.VktSessionManager
import ru.dralelor.vkt4.network_utils.ApiClient

fun getNewApiToken(context: Context, vktSession: VktSessionManager) {
    val retrofitClient = ApiClient.getAuthRetrofitClient(context)
    val call = retrofitClient?.getNewApiToken()
    if (call != null) {
        call.enqueue(object: Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                with(response.body()) {
                    if (response.isSuccessful) {
                        // The body stream can be read only once, so it is copied into a string
                        // here.
                        val data = this?.string()

                        try {
                            // A missing "data" object or "token" key throws JSONException, which
                            // is handled below by logging out.
                            val newToken = JSONObject(data).getJSONObject("data")
                                    .getString("token")
                            if (newToken != null) {
                                vktSession.addNewApiToken(newToken)
                            }
                        } catch (e: JSONException) {
                            vktSession.logoutUser()
                        }
                    }
                    else {
                        vktSession.logoutUser()
                    }
                }

            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                vktSession.logoutUser()
            }
        })
    }
}
