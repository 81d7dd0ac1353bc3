/*
 * Holds the login form as Compose state and turns a Login tap into a request to the API service.
 * The result reaches the screen as one-shot effects on a shared flow. On success the token and
 * user are stored in two preference files, then the socket singleton connects and the device's
 * messaging token is registered. Storing the user happens before LoginSuccess is emitted, so the
 * screen reacts only after the preference edits are queued.
 */
package com.velvirex.servicemanapp.ui.auth

import android.app.Application
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.velvirex.servicemanapp.api.ApiClient
import com.velvirex.servicemanapp.api.await
import com.velvirex.servicemanapp.models.User
import com.velvirex.servicemanapp.utils.SocketManager
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

class LoginViewModel(application: Application) : AndroidViewModel(application) {

    // ---------- Form state ----------
    var phone     by mutableStateOf("")
    var password  by mutableStateOf("")
    var isLoading by mutableStateOf(false)
    var isPasswordVisible by mutableStateOf(false)

    // ---------- One-shot effects ----------
    private val _effect = MutableSharedFlow<LoginEffect>()
    /**
     * The flow has no replay, so an effect emitted while no collector is subscribed is dropped
     * rather than delivered later.
     */
    val effect: SharedFlow<LoginEffect> = _effect.asSharedFlow()

    sealed class LoginEffect {
        object LoginSuccess : LoginEffect()
        data class ShowError(val message: String) : LoginEffect()
    }

    private val apiService = ApiClient.getApiService()
    private val prefs    = application.getSharedPreferences("ServiceManPrefs", Application.MODE_PRIVATE)
    /**
     * Both files receive the user id and name under different keys, so code reading either file
     * sees the same user.
     */
    private val appPrefs = application.getSharedPreferences("app_prefs", Application.MODE_PRIVATE)

    // ── Public actions ──────────────────────────────────────────────────────

    /** Called when user taps Login. Handles validation and triggers login. */
    fun onLoginClick() {
        // Whitespace-only input counts as blank; emitting needs a coroutine because emit suspends.
        if (phone.isBlank() || password.isBlank()) {
            viewModelScope.launch { _effect.emit(LoginEffect.ShowError("Please enter phone and password")) }
            return
        }
        login()
    }

    // ── Internal logic ──────────────────────────────────────────────────────

    private fun login() {
        isLoading = true
        viewModelScope.launch {
            try {
                // Input containing @ is sent only as email; otherwise the same text goes under
                // both phone and email, so 9876543210 yields phone=9876543210, email=9876543210
                // plus the password.
                val loginRequest = if (phone.contains("@")) mapOf("email" to phone, "password" to password) else mapOf("phone" to phone, "email" to phone, "password" to password)
                val response = apiService.login(loginRequest).await()
                if (response.success && response.data != null) {
                    val data = response.data
                    val user = data.user
                    // A successful response still fails here unless it carries a non-empty token
                    // and a user with an id.
                    if (!data.token.isNullOrEmpty() && user?.userId != null) {
                        saveUser(data.token, user)
                        _effect.emit(LoginEffect.LoginSuccess)
                    } else {
                        _effect.emit(LoginEffect.ShowError(response.message ?: "Login failed"))
                    }
                } else {
                    _effect.emit(LoginEffect.ShowError(response.message ?: "Login failed"))
                }
            } catch (e: Exception) {
                // Exceptions thrown by await, such as transport failures, become an error effect
                // instead of crashing the scope.
                _effect.emit(LoginEffect.ShowError("Network error: ${e.message}"))
            } finally {
                // Runs on every path, so the loading flag clears after success, error or
                // exception.
                isLoading = false
            }
        }
    }

    private fun saveUser(token: String, user: User) {
        // Only called from login after userId was checked to be non-null.
        val riderId = user.userId!!
        prefs.edit().apply {
            putString("token", token)
            putString("user_id", riderId)
            putString("user_name", user.fullName ?: "Service Man")
            putString("user_phone", user.phone ?: "")
            // A missing or empty image writes nothing, leaving any earlier stored value in place.
            user.profileImage?.takeIf { it.isNotEmpty() }?.let { putString("profile_image", it) }
            apply()
        }
        appPrefs.edit().apply {
            putString("rider_id", riderId)
            putString("rider_name", user.fullName ?: "Service Man")
            apply()
        }
        // Connect singleton SocketManager
        SocketManager.getInstance().connect(riderId)
        // Registration runs independently; its failure is only logged and never changes the login
        // outcome.
        registerFcmToken(riderId)
    }

    private fun registerFcmToken(riderId: String) {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful && task.result != null) {
                viewModelScope.launch {
                    try {
                        apiService.registerFcm(
                            mapOf("userId" to riderId, "token" to task.result)
                        ).await()
                    } catch (e: Exception) {
                        Log.e("LoginViewModel", "FCM registration failed", e)
                    }
                }
            }
        }
    }
}
