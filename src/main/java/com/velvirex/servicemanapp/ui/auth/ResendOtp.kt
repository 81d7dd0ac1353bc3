package com.velvirex.servicemanapp.ui.auth

import androidx.compose.runtime.MutableState

/** Clears the entered OTP and requests a new one. */
internal class ResendOtp(
    private val viewModel: AuthFlowViewModel,
    private val phone: String,
    private val purpose: String,
    private val otpState: MutableState<String>,
) : () -> Unit
{
    // The old digits are cleared before the request, so they cannot be combined with the new OTP.
    override fun invoke() {
        otpState.value = ""
        viewModel.sendOtp(phone, purpose)
    }
}
