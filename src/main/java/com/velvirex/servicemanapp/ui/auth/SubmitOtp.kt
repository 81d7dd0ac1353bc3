/*
 * Manually submits a complete six-digit OTP, the same verification step AppendOtpDigit triggers
 * automatically on the sixth digit.
 */
package com.velvirex.servicemanapp.ui.auth

import androidx.compose.runtime.MutableState

/** Submits the OTP for verification when it is complete. */
internal class SubmitOtp(
    private val isLoading: Boolean,
    private val viewModel: AuthFlowViewModel,
    private val phone: String,
    private val purpose: String,
    private val otpState: MutableState<String>,
    private val submittedOtpState: MutableState<String>,
) : () -> Unit
{
    override fun invoke() {
        // Shorter entries and any press while loading are ignored, so a partial code is never
        // sent.
        if (!isLoading && otpState.value.length == 6) {
            submittedOtpState.value = otpState.value
            viewModel.verifyOtp(phone, otpState.value, purpose)
        }
    }
}
