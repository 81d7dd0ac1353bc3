/*
 * Declares the rider backend's endpoints for Retrofit. Each method returns a Call that the caller
 * runs, and most answers come wrapped in the ApiResponse envelope. @JvmSuppressWildcards keeps
 * Kotlin from giving the Map and List parameters wildcard types, which Retrofit rejects for
 * parameters. Bodies are plain maps that the Gson converter sends as JSON objects. Only
 * uploadImage is multipart, and it returns the raw body instead of the envelope.
 */
package com.velvirex.servicemanapp.api

import com.velvirex.servicemanapp.models.ParcelItem
import com.velvirex.servicemanapp.models.UserLoginResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.PUT
import com.velvirex.servicemanapp.models.User
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.DELETE
import retrofit2.http.GET
import com.velvirex.servicemanapp.models.AppVersionInfo
import retrofit2.http.Multipart
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/** The rider backend's REST endpoints (relative to ApiClient's base URL). */
@JvmSuppressWildcards
interface ApiService {
    /**
     * The send answer's data is a map with nullable values rather than a model class.
     */
    @POST("rider/otp/send")
    fun sendRiderOtp(@Body body: Map<String, String>): Call<ApiResponse<Map<String, Any?>>>

    @POST("rider/otp/verify")
    fun verifyRiderOtp(@Body body: Map<String, String>): Call<ApiResponse<Any>>

    /**
     * Sign-up answers the same way as login, with a UserLoginResponse.
     */
    @POST("rider/signup")
    fun riderSignup(@Body body: Map<String, Any>): Call<ApiResponse<UserLoginResponse>>

    @POST("rider/login")
    fun login(@Body body: Map<String, Any>): Call<ApiResponse<UserLoginResponse>>

    @POST("rider/pin/reset")
    fun resetRiderPin(@Body body: Map<String, String>): Call<ApiResponse<Any>>

    @POST("rider/pin/change")
    fun changeRiderPin(@Body body: Map<String, String>): Call<ApiResponse<Any>>

    /**
     * The rider id fills the {riderId} segment, and the map becomes the JSON body.
     */
    @PUT("riders/{riderId}/fcm")
    fun riderUpdateFcm(@Path("riderId") riderId: String, @Body body: Map<String, String>): Call<ApiResponse<Any>>

    @POST("fcm/register")
    fun registerFcm(@Body body: Map<String, String>): Call<ApiResponse<Any>>

    /**
     * Takes the rider id as an Int, unlike the String ids elsewhere; Retrofit writes either into
     * the path as text.
     */
    @POST("riders/{riderId}/security")
    fun reportDeviceSecurity(@Path("riderId") riderId: Int, @Body body: Map<String, Any>): Call<ApiResponse<Any>>

    /**
     * A null serviceTypes leaves the query parameter out.
     */
    @GET("orders/upcoming")
    fun getUpcomingOrders(@Query("serviceTypes") serviceTypes: String?): Call<ApiResponse<List<ParcelItem>>>

    @GET("riders/{riderId}/orders/current")
    fun getCurrentOrders(@Path("riderId") riderId: String): Call<ApiResponse<List<ParcelItem>>>

    @GET("riders/{riderId}/orders/canceled")
    fun getCanceledOrders(@Path("riderId") riderId: String): Call<ApiResponse<List<ParcelItem>>>

    @POST("orders/{orderId}/accept")
    fun acceptOrder(@Path("orderId") orderId: String, @Body body: Map<String, String>): Call<ApiResponse<Any>>

    @POST("orders/{orderId}/decline")
    fun declineOrder(@Path("orderId") orderId: String, @Body body: Map<String, String>): Call<ApiResponse<Any>>

    @POST("orders/{orderId}/complete")
    fun completeOrder(@Path("orderId") orderId: String, @Body body: Map<String, String>): Call<ApiResponse<Any>>

    @GET("rider/profile")
    fun getRiderProfile(): Call<ApiResponse<User>>

    @PUT("rider/profile")
    fun updateProfile(@Body body: Map<String, Any>): Call<ApiResponse<User>>

    /**
     * Sends no body; the answer carries a User.
     */
    @POST("rider/online/toggle")
    fun toggleOnline(): Call<ApiResponse<User>>

    @GET("riders/{riderId}/devices")
    fun getRiderDevices(@Path("riderId") riderId: String): Call<ApiResponse<List<Map<String, Any>>>>

    /**
     * Path values are bound by name, so deviceId comes first even though the URL starts with
     * riderId.
     */
    @DELETE("riders/{riderId}/devices/{deviceId}")
    fun removeRiderDevice(@Path("deviceId") deviceId: String, @Path("riderId") riderId: String): Call<ApiResponse<Any>>

    /**
     * Both query values are non-null strings.
     */
    @GET("users/search")
    fun searchUsers(@Query("q") query: String, @Query("userId") userId: String): Call<ApiResponse<List<User>>>

    @GET("app/version")
    fun getLatestAppVersion(): Call<ApiResponse<AppVersionInfo>>

    @POST("rider/documents")
    fun submitDocument(@Body body: Map<String, String>): Call<ApiResponse<Any>>

    /** Stores a file under uploads/{type}/ and answers {"url": ...}. */
    @Multipart
    @POST("upload/{type}")
    fun uploadImage(
        @Path("type") type: String,
        @Part("userId") userId: RequestBody,
        @Part("userType") userType: RequestBody,
        @Part file: MultipartBody.Part
    ): Call<ResponseBody>
}
