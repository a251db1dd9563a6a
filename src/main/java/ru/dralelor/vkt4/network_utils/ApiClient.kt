/*
 * Builds Retrofit clients for ApiInterface against BASE_URL, all sharing one lenient Gson
 * converter and one base OkHttpClient that carries the OwnServer interceptor. The unauthenticated
 * client is rebuilt on every property read. The authenticated Retrofit is cached in authRetrofit
 * until clearAuthRetrofit drops it, so the next getAuthRetrofitClient call builds a new one with
 * interceptors bound to the context it is given.
 */
package ru.dralelor.vkt4.network_utils

import android.content.Context

import com.google.gson.Gson
import com.google.gson.GsonBuilder

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import ru.dralelor.vkt4.OwnServer
import ru.dralelor.vkt4.network_utils.interceptors.RequestAuthHeadersInterceptor
import ru.dralelor.vkt4.network_utils.interceptors.ResponseErrorInterceptor
import ru.dralelor.vkt4.network_utils.interceptors.ResponseSetTokenInterceptor

object ApiClient {

    /**
     * Only Retrofit instances built after a change use the new value, and a cached authRetrofit
     * keeps the old one until it is cleared.
     */
    var BASE_URL = "https://api.taskservice.example/api/"

    private var authRetrofit: Retrofit? = null

    /**
     * setLenient lets Gson accept JSON that strict parsing would reject.
     */
    val gson: Gson = GsonBuilder().setLenient().create()

    val httpClient = OkHttpClient.Builder().addInterceptor(OwnServer).build()

    val gsonFactory = GsonConverterFactory.create(gson)

    private val notAuthHttpClient: OkHttpClient
        get() {
            val interceptor = HttpLoggingInterceptor()
            interceptor.level = HttpLoggingInterceptor.Level.BODY

            // newBuilder keeps the base client's interceptors and connection pool and adds
            // 30-second read and write timeouts plus full body logging.
            return httpClient.newBuilder()
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(interceptor)
                .build()
        }

    // Клиент для получения данных от сервера без авторизации
    val getNotAuthRetrofitClient: ApiInterface
        get() {

            return Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(notAuthHttpClient)
                .addConverterFactory(gsonFactory)
                .build().create(ApiInterface::class.java)

        }

    fun getAuthRetrofitClient(context: Context): ApiInterface? {

        // The context is used only on the first build; later calls reuse the cached Retrofit until
        // clearAuthRetrofit runs.
        if (authRetrofit == null) {
            authRetrofit = Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(getAuthHttpClient(context))
                .addConverterFactory(gsonFactory)
                .build()
        }
        return authRetrofit?.create(ApiInterface::class.java)

    }

    fun clearAuthRetrofit() {
        authRetrofit = null
    }

    private fun getAuthHttpClient(context: Context): OkHttpClient {
        val interceptor = HttpLoggingInterceptor()
        interceptor.level = HttpLoggingInterceptor.Level.BODY

        // Application interceptors run in the order they are added: logging first, then the three
        // context-bound interceptors in the order listed.
        return httpClient.newBuilder()
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(interceptor)
            .addInterceptor(RequestAuthHeadersInterceptor(context))
            .addInterceptor(ResponseErrorInterceptor(context))
            .addInterceptor(ResponseSetTokenInterceptor(context))
            .build()
    }
}
