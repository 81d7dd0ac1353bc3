/*
 * Lists the states that the auth screens read from the view model's uiState; each screen reacts
 * only to the states it checks and ignores the rest.
 */
package com.velvirex.servicemanapp.ui.auth

import com.velvirex.servicemanapp.models.User

sealed class AuthUiState {
    data object Idle : AuthUiState()
    data object Loading : AuthUiState()
    data class OtpSent(val phone: String, val purpose: String, val debugOtp: String?) : AuthUiState()
    data class OtpVerified(val phone: String, val purpose: String) : AuthUiState()
    data class Error(val message: String) : AuthUiState()
    data class LoginSuccess(val user: User?, val needsVerification: Boolean) : AuthUiState()
    /**
     * Carries the entered PIN along with the phone, so the device OTP step can finish the same
     * login.
     */
    data class NeedsDeviceOtp(val phone: String, val pin: String) : AuthUiState()
    data object PinReset : AuthUiState()
    data object PinChanged : AuthUiState()
}
