/*
 * Declares the HTTP endpoints that Retrofit turns into calls for ApiClient's builders, with paths
 * relative to ApiClient.BASE_URL. Nineteen methods return a raw ResponseBody and leave JSON
 * parsing to the caller, while getTickets and getAttachPhrase are parsed by Gson into
 * ApiSuccessEnvelope. Requests use three styles: a JSON body through @Body, form fields through
 * @FormUrlEncoded with @FieldMap, and plain query parameters.
 */
package ru.dralelor.vkt4.network_utils

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

import ru.dralelor.vkt4.data_classes.ApiSuccessEnvelope
import ru.dralelor.vkt4.data_classes.GetSupportTicketsWrapper
import ru.dralelor.vkt4.data_classes.LoginRequest
import ru.dralelor.vkt4.data_classes.UpdateUserNotificationsSettingsBody
import ru.dralelor.vkt4.data_classes.UpdateUserPriceSliderBody
import ru.dralelor.vkt4.data_classes.UpdateUserSettingsBody

/**
 * Without this annotation Kotlin would emit a wildcard type for Map<String, Any> parameters, and
 * Retrofit rejects wildcard parameter types when it creates the service.
 */
@JvmSuppressWildcards
interface ApiInterface {

    /*----------------------------------------------------
        AUTH
     ---------------------------------------------------*/
    @POST("login")
    @Headers("Content-Type: application/json")
    fun loginUser(@Body body: LoginRequest?): Call<ResponseBody>

    /**
     * The type argument is sent as the query parameter type; for example, "email" requests
     * security/question?type=email.
     */
    @GET("security/question")
    fun getSecurityQuestion(@Query("type") type: String): Call<ResponseBody>

    /**
     * Each map entry becomes one form field, with values turned into strings by Retrofit's
     * converter.
     */
    @FormUrlEncoded
    @POST("security/question")
    fun postSecurityQuestion(@FieldMap params: Map<String, Any>): Call<ResponseBody>

    /*----------------------------------------------------
        TASKS
     ---------------------------------------------------*/

    // Get tasks list: counters, networks, user (info)
    @GET("list?fields=networks,counters,settings,user")
    fun getListTasks(): Call<ResponseBody>

    /**
     * The nullable type argument lets callers handle a response that has no body.
     */
    @POST("tasks")
    @FormUrlEncoded
    fun createTask(@FieldMap params: Map<String, Any>): Call<ResponseBody?>

    /**
     * The {task_id} segment is replaced by id; for example, id 42 posts to tasks/42/check.
     */
    @POST("tasks/{task_id}/check")
    fun checkTask(@Path("task_id") id: Int): Call<ResponseBody>

    /*---------------------------------------------------------
        SERVER ERRORS
     ---------------------------------------------------------*/

    @GET("errors/empty")
    fun getErrorsEmpty(@Query("type") errorType: String?): Call<ResponseBody>

    /**
     * For example, code 500 requests errors/throw?code=500.
     */
    @GET("errors/throw")
    fun getErrorsThrow(@Query("code") errorCode: Int): Call<ResponseBody>

    /*--------------------------------------------
        LIST
     -------------------------------------------*/

    @GET("types_prices")
    fun getTypesPrices(
        @Query("tree_format") treeFormat: Int
    ): Call<ResponseBody>

    /**
     * All three values go out as query parameters under the snake_case names given in the
     * annotations.
     */
    @GET("list/queue")
    fun getQueuePosition(
        @Query("client_type") client_type: String,
        @Query("version_name") version_name: String,
        @Query("version_code") version_code: Int
    ): Call<ResponseBody>

    /*---------------------------------------------
        PROFILE
     --------------------------------------------*/

    @GET("bearer")
    fun getNewApiToken(): Call<ResponseBody>

    /**
     * POST creates the attachment and PATCH on the same path updates it, both as form fields taken
     * from the map.
     */
    @FormUrlEncoded
    @POST("user/networks")
    fun attachUserNetwork(@FieldMap attachBody: Map<String, Any>): Call<ResponseBody>

    @PATCH("user/networks")
    @FormUrlEncoded
    fun updateUserNetwork(@FieldMap attachBody: Map<String, Any>): Call<ResponseBody>

    @PATCH("user/settings")
    fun updateUserSettings(@Body updateSettings: UpdateUserSettingsBody): Call<ResponseBody>

    /**
     * Only the fields that the notifications body class defines are sent.
     */
    @PATCH("user/settings")
    fun updateUserNotificationsSettings(@Body updateSettings: UpdateUserNotificationsSettingsBody): Call<ResponseBody>

    /**
     * Only the fields that the price slider body class defines are sent.
     */
    @PATCH("user/settings")
    fun updateUserSliderSettings(@Body updateSettings: UpdateUserPriceSliderBody): Call<ResponseBody>

    /*---------------------------------------------
        SUPPORT
     --------------------------------------------*/

    @GET("tickets")
    fun getTickets(
        @Query("items_per_page") items_per_page: Int,
        @Query("page") page: Int
    ): Call<ApiSuccessEnvelope<GetSupportTicketsWrapper>>

    /*--------------------------------------------
        NETWORK
     -------------------------------------------*/
    @GET("networks/phrase")
    fun getAttachPhrase(
        @Query("wtype") wtype: Int
    ): Call<ApiSuccessEnvelope<GetSupportTicketsWrapper>>

    /*--------------------------------------------
        OTHER
     -------------------------------------------*/

    @GET("check_promocode")
    fun checkPromoCode(
        @Query("promocode") promoCode: String,
        @Query("type") type: Int
    ): Call<ResponseBody?>

    /*------------------------------------
        VK
     -----------------------------------*/

    @GET("cities")
    fun getVkCities(): Call<ResponseBody>


    /*------------------------------------
        OLD
     -----------------------------------*/

    @GET("?action=get_list")
    fun getListTasksOld(): Call<ResponseBody>

}
