/*
 * Drives the rider sign-in screens. Most public actions check their input, set uiState to Loading,
 * call one backend endpoint through ApiClient.apiService, and then publish a result state such as
 * OtpSent, LoginSuccess, NeedsDeviceOtp or Error. RiderAuthRepository is the shared local store:
 * it holds the pending signup draft, the saved phone, the stored PIN, the session and the
 * failed-attempt lock. Signup needs saveProfileDraft to run before createAccountWithPin, because
 * the second reads the draft that the first writes. A successful signup or login saves the session
 * and then calls postLoginSideEffects, which opens the socket and registers the messaging token.
 */
package com.velvirex.servicemanapp.ui.auth

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.velvirex.servicemanapp.api.ApiClient
import com.velvirex.servicemanapp.api.ApiService
import com.velvirex.servicemanapp.api.await
import com.velvirex.servicemanapp.data.RiderAuthRepository
import com.velvirex.servicemanapp.security.DeviceSecurityReporter
import com.velvirex.servicemanapp.utils.SocketManager
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

class AuthFlowViewModel(application: Application) : AndroidViewModel(application) {

    val authRepo = RiderAuthRepository(application)
    /**
     * A getter rather than a stored field, so ApiClient.apiService is read again on every call
     * instead of being captured once when the ViewModel is built.
     */
    private val api: ApiService get() = ApiClient.apiService
    /**
     * Set on every successful sendOtp from the response's debug_otp entry. It is set to null when
     * that entry is absent, so it never keeps a code from an earlier send.
     */
    var lastDebugOtp: String? = null
        private set

    /**
     * Holds only the latest state. A new action replaces any Error or success value, and
     * clearState puts it back to Idle.
     */
    private val _uiState = MutableStateFlow<AuthUiState>(AuthUiState.Idle)
    val uiState: StateFlow<AuthUiState> = _uiState.asStateFlow()

    fun getServerUrl(): String = ApiClient.getCurrentBaseUrl()

    fun updateServerUrl(url: String) {
        authRepo.saveCustomBaseUrl(url)
    }

    fun clearState() {
        _uiState.value = AuthUiState.Idle
    }

    fun sendOtp(phone: String, purpose: String) {
        viewModelScope.launch {
            _uiState.value = AuthUiState.Loading
            try {
                val resp = api.sendRiderOtp(
                    mapOf("account" to phone, "channel" to "sms", "purpose" to purpose)
                ).await()
                if (resp.success) {
                    // The value is turned into text with toString, so a non-string value in data
                    // still comes out as a string.
                    val debugOtp = resp.data?.get("debug_otp")?.toString()
                    lastDebugOtp = debugOtp
                    _uiState.value = AuthUiState.OtpSent(phone, purpose, debugOtp)
                } else {
                    _uiState.value = AuthUiState.Error(resp.message ?: "Failed to send OTP")
                }
            } catch (e: Exception) {
                _uiState.value = AuthUiState.Error(ApiClient.friendlyConnectError(e))
            }
        }
    }

    fun verifyOtp(phone: String, otp: String, purpose: String) {
        viewModelScope.launch {
            _uiState.value = AuthUiState.Loading
            try {
                val resp = api.verifyRiderOtp(
                    mapOf("account" to phone, "otp" to otp, "purpose" to purpose)
                ).await()
                if (resp.success) {
                    // Only the unlock purpose clears the local PIN lock. For any other purpose,
                    // verification just reports OtpVerified.
                    if (purpose == "unlock") authRepo.unlockAfterOtp()
                    _uiState.value = AuthUiState.OtpVerified(phone, purpose)
                } else {
                    _uiState.value = AuthUiState.Error(resp.message ?: "Invalid OTP")
                }
            } catch (e: Exception) {
                _uiState.value = AuthUiState.Error(ApiClient.friendlyConnectError(e))
            }
        }
    }

    /**
     * The draft goes to the repository as JSON, so it lives outside this ViewModel. Missing
     * optional fields are written as JSONObject.NULL.
     */
    fun saveProfileDraft(phone: String, name: String, dob: String?, email: String?, profileImage: String?) {
        val draft = JSONObject().apply {
            put("phone", phone)
            put("name", name)
            put("date_of_birth", dob ?: JSONObject.NULL)
            put("email", email ?: JSONObject.NULL)
            put("profile_image", profileImage ?: JSONObject.NULL)
        }
        authRepo.savePendingSignup(draft)
        authRepo.saveSavedPhone(phone)
    }

    fun createAccountWithPin(pin: String) {
        // Validation runs synchronously before any Loading state. An invalid PIN publishes the
        // validator's message and returns without making a network call.
        PinValidator.validateOrError(pin)?.let {
            _uiState.value = AuthUiState.Error(it)
            return
        }
        // Without a draft from saveProfileDraft, signup stops with an error instead of sending an
        // empty name and phone.
        val pending = authRepo.getPendingSignup() ?: run {
            _uiState.value = AuthUiState.Error("Profile data missing. Please restart signup.")
            return
        }
        viewModelScope.launch {
            _uiState.value = AuthUiState.Loading
            try {
                val body = mutableMapOf<String, Any>(
                    "name" to pending.optString("name"),
                    "phone" to pending.optString("phone"),
                    "password" to pin,
                    "device_id" to authRepo.getOrCreateDeviceId(),
                    "device_name" to authRepo.deviceName
                )
                // The "null" check drops fields that saveProfileDraft stored as JSONObject.NULL,
                // which can read back as the text null, so those keys are left out of the body
                // entirely.
                pending.optString("email", "").takeIf { it.isNotBlank() && it != "null" }?.let {
                    body["email"] = it
                }
                pending.optString("date_of_birth", "").takeIf { it.isNotBlank() && it != "null" }?.let {
                    body["date_of_birth"] = it
                }
                pending.optString("profile_image", "").takeIf { it.isNotBlank() && it != "null" }?.let {
                    body["profile_image"] = it
                }
                val resp = api.riderSignup(body).await()
                // A success response without a token counts as a failure and falls through to the
                // Signup failed error.
                if (resp.success && resp.data?.token != null) {
                    val user = resp.data.user
                    authRepo.saveSession(resp.data.token, user, true)
                    authRepo.saveStoredPin(pin)
                    authRepo.clearPendingSignup()
                    authRepo.resetFailedAttempts()
                    postLoginSideEffects(riderId = user?.userId)
                    // Signup treats a missing user as needing verification. For example, user ==
                    // null gives needsVerify = true, whereas loginWithPin would give false in the
                    // same case.
                    val needsVerify = user == null || !user.isAccountActive()
                    _uiState.value = AuthUiState.LoginSuccess(user, needsVerify)
                } else {
                    _uiState.value = AuthUiState.Error(resp.message ?: "Signup failed")
                }
            } catch (e: Exception) {
                _uiState.value = AuthUiState.Error(ApiClient.friendlyConnectError(e))
            }
        }
    }

    fun loginWithPin(phone: String, pin: String, deviceOtp: String? = null) {
        // A locked PIN blocks plain logins, including loginWithStoredPin, which never passes
        // deviceOtp. Any non-null deviceOtp skips this check.
        if (authRepo.isPinLocked() && deviceOtp == null) {
            _uiState.value = AuthUiState.Error("Too many attempts. Unlock with OTP.")
            return
        }
        // Only the length is checked here, not PinValidator. A 4-character PIN fails before any
        // request, but a 5-character non-numeric PIN is still sent.
        if (pin.length != 5) {
            _uiState.value = AuthUiState.Error(
                "Enter your 5-digit PIN",
            )
            return
        }
        viewModelScope.launch {
            _uiState.value = AuthUiState.Loading
            try {
                val body = mutableMapOf<String, Any>(
                    "phone" to phone,
                    "password" to pin,
                    "device_id" to authRepo.getOrCreateDeviceId(),
                    "device_name" to authRepo.deviceName
                )
                // putAll runs after the base fields are set, so any security field that shares a
                // key name replaces that base value.
                body.putAll(DeviceSecurityReporter.buildSecurityFields(getApplication()))
                if (!deviceOtp.isNullOrBlank()) body["device_otp"] = deviceOtp

                val resp = api.login(body).await()
                // The server can ask for a device OTP with the flag, or with a failure message
                // containing OTP in any case. For example, success=false with the message "Device
                // otp required" leads to NeedsDeviceOtp.
                val requiresOtp = resp.data?.requiresDeviceOtp == true ||
                    (!resp.success && resp.message?.contains("OTP", ignoreCase = true) == true)

                if (requiresOtp) {
                    _uiState.value = AuthUiState.NeedsDeviceOtp(phone, pin)
                    // The early return skips recordFailedPinAttempt, so a device-OTP prompt never
                    // counts toward the PIN lock.
                    return@launch
                }

                // An empty token is treated like a missing one.
                if (resp.success && !resp.data?.token.isNullOrEmpty()) {
                    authRepo.saveSession(resp.data.token, resp.data.user, true)
                    authRepo.saveStoredPin(pin)
                    authRepo.saveSavedPhone(phone)
                    authRepo.resetFailedAttempts()
                    postLoginSideEffects(riderId = resp.data.user?.userId)
                    // Only an explicit inactive account sets needsVerify. A null user here gives
                    // false.
                    val needsVerify = resp.data.user?.isAccountActive() == false
                    _uiState.value = AuthUiState.LoginSuccess(resp.data.user, needsVerify)
                } else {
                    // Only server rejections are counted as failed attempts. A thrown exception,
                    // such as a connection error, reaches the catch block below and leaves the
                    // counter unchanged.
                    authRepo.recordFailedPinAttempt()
                    _uiState.value = AuthUiState.Error(resp.message ?: "Invalid PIN")
                }
            } catch (e: Exception) {
                _uiState.value = AuthUiState.Error(ApiClient.friendlyConnectError(e))
            }
        }
    }

    /** Quick login with the PIN stored on device, using the account phone when no saved phone exists. */
    fun loginWithStoredPin() {
        val storedPin = authRepo.storedPin
        // The saved phone is preferred. If it is blank, the session's phone is used, or an empty
        // string when that is null, which then fails the blank check.
        val phone = authRepo.savedPhone.ifBlank { authRepo.phone.orEmpty() }
        if (storedPin.isNullOrEmpty() || phone.isBlank()) {
            _uiState.value = AuthUiState.Error("Please sign in with your mobile number")
            return
        }
        loginWithPin(phone, storedPin)
    }

    fun resetPin(phone: String, otp: String, newPin: String) {
        PinValidator.validateOrError(newPin)?.let {
            _uiState.value = AuthUiState.Error(it)
            return
        }
        viewModelScope.launch {
            _uiState.value = AuthUiState.Loading
            try {
                val resp = api.resetRiderPin(
                    mapOf(
                        "account" to phone,
                        "otp" to otp,
                        "new_pin" to newPin,
                        "device_id" to authRepo.getOrCreateDeviceId(),
                        "device_name" to authRepo.deviceName
                    )
                ).await()
                if (resp.success) {
                    authRepo.saveStoredPin(newPin)
                    authRepo.saveSavedPhone(phone)
                    // A successful reset also clears the PIN lock, so the new PIN can be used
                    // right away even after too many failures.
                    authRepo.unlockAfterOtp()
                    _uiState.value = AuthUiState.PinReset
                } else {
                    _uiState.value = AuthUiState.Error(resp.message ?: "Reset failed")
                }
            } catch (e: Exception) {
                _uiState.value = AuthUiState.Error(ApiClient.friendlyConnectError(e))
            }
        }
    }

    fun changePin(currentPin: String, newPin: String) {
        PinValidator.validateOrError(newPin)?.let {
            _uiState.value = AuthUiState.Error(it)
            return
        }
        val riderId = authRepo.riderId
        // The rider id comes from the stored session, so this fails with Not logged in until a
        // signup or login has saved one.
        if (riderId.isNullOrBlank()) {
            _uiState.value = AuthUiState.Error("Not logged in")
            return
        }
        viewModelScope.launch {
            _uiState.value = AuthUiState.Loading
            try {
                val resp = api.changeRiderPin(
                    mapOf("riderId" to riderId, "current_pin" to currentPin, "new_pin" to newPin)
                ).await()
                if (resp.success) {
                    // Only the stored PIN is updated. The saved phone and the lock state are left
                    // as they are.
                    authRepo.saveStoredPin(newPin)
                    _uiState.value = AuthUiState.PinChanged
                } else {
                    _uiState.value = AuthUiState.Error(resp.message ?: "Change failed")
                }
            } catch (e: Exception) {
                _uiState.value = AuthUiState.Error(ApiClient.friendlyConnectError(e))
            }
        }
    }

    private fun postLoginSideEffects(riderId: String?) {
        // The id from the response is preferred over the stored session id. If both are null, no
        // socket connection is made and no token is sent.
        val rid = riderId ?: authRepo.riderId ?: return
        SocketManager.getInstance().connect(rid)
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener { task ->
                if (task.isSuccessful && task.result != null) {
                    // The token callback runs outside any coroutine, so the upload is launched in
                    // viewModelScope. Errors are swallowed because the login has already
                    // succeeded.
                    viewModelScope.launch {
                        try {
                            api.riderUpdateFcm(
                                rid, mapOf("fcm_token" to task.result!!)
                            ).await()
                        } catch (_: Exception) {}
                    }
                }
            }
    }
}
