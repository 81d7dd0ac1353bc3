/*
 * Builds one shared Retrofit ApiService for whichever base URL applies at the time of each call: a
 * non-blank custom_base_url from ServiceManPrefs, or else BASE_URL. The service is rebuilt when
 * that URL changes. Its interceptor reads the saved token on every request, so a login or logout
 * needs no rebuild. Until init runs there is no context, so the default URL is used and no token
 * is sent. friendlyConnectError checks the specific network exceptions before IOException because
 * each of them is also an IOException.
 */
package com.velvirex.servicemanapp.api

import android.content.Context
import android.os.Build
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

/** Retrofit client for the rider backend; the `custom_base_url` setting in ServiceManPrefs overrides BASE_URL. */
object ApiClient {
    const val BASE_URL = "http://server.example/api/v1/"

    /**
     * Holds the application context, not an activity's, so it can live as long as this object.
     */
    private var appContext: Context? = null
    /**
     * The URL that service was built for; a different current URL triggers a rebuild.
     */
    private var builtFor: String? = null
    private var service: ApiService? = null

    @JvmStatic
    fun init(context: Context) {
        appContext = context.applicationContext
    }

    @JvmStatic
    fun getCurrentBaseUrl(): String {
        // Read again on every call, so a URL saved through RiderAuthRepository applies to the next
        // request.
        val custom = appContext?.getSharedPreferences("ServiceManPrefs", Context.MODE_PRIVATE)
            ?.getString("custom_base_url", null)
        if (custom.isNullOrBlank()) return BASE_URL
        return if (custom.endsWith("/")) custom else "$custom/"
    }

    /**
     * Renamed on the JVM because this getter would otherwise clash with getApiService().
     */
    @get:JvmName("apiServiceProperty")
    val apiService: ApiService
        get() = getApiService()

    @JvmStatic
    @Synchronized
    fun getApiService(): ApiService {
        val url = getCurrentBaseUrl()
        // Synchronized, so concurrent callers after a URL change build a single service between
        // them.
        if (service == null || builtFor != url) {
            val client = OkHttpClient.Builder()
                .addInterceptor { chain ->
                    // the session token saved at login identifies the rider to the backend
                    val token = appContext?.getSharedPreferences("ServiceManPrefs", Context.MODE_PRIVATE)?.getString("token", null)
                    val request = chain.request()
                    // Without a saved token the request goes out unchanged.
                    chain.proceed(if (token.isNullOrEmpty()) request else request.newBuilder().header("Authorization", "Bearer $token").build())
                }
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build()
            service = Retrofit.Builder()
                .baseUrl(url)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService::class.java)
            builtFor = url
        }
        return service!!
    }

    @JvmStatic
    fun isEmulator(): Boolean =
        Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator") ||
            Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")

    /** A message for the user when the server could not be reached or answered with an error. */
    @JvmStatic
    fun friendlyConnectError(e: Exception): String = when (e) {
        is ConnectException, is UnknownHostException -> "Cannot reach the server at ${getCurrentBaseUrl()}. Check your connection."
        is SocketTimeoutException -> "The server took too long to answer. Please try again."
        is IOException -> "Network error: ${e.message}"
        else -> e.message ?: "Something went wrong"
    }
}
