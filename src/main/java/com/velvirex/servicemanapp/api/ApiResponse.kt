package com.velvirex.servicemanapp.api

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import kotlinx.coroutines.suspendCancellableCoroutine
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** The backend's envelope for every answer. */
data class ApiResponse<T>(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("message") val message: String? = null,
    @SerializedName("data") val data: T? = null,
)

/**
 * Runs the call and returns its body. An error status whose body is the backend's envelope is returned as
 * that envelope (`success == false` with the server's message); anything else throws.
 */
suspend fun <T> Call<T>.await(): T = suspendCancellableCoroutine { cont ->
    cont.invokeOnCancellation { cancel() }
    enqueue(object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {
            val body = response.body()
            if (response.isSuccessful && body != null) {
                cont.resume(body)
                return
            }
            val error = try {
                @Suppress("UNCHECKED_CAST")
                Gson().fromJson(response.errorBody()?.string(), ApiResponse::class.java) as T?
            } catch (e: Exception) {
                null
            }
            if (error != null) cont.resume(error) else cont.resumeWithException(HttpException(response))
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            cont.resumeWithException(t)
        }
    })
}
