/*
 * Handles a keypad digit press for a six-digit OTP: it extends the shared entry and, once
 * complete, records it as submitted and starts verification.
 */
package com.velvirex.servicemanapp.ui.auth

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController

/** Appends a typed digit to the OTP and verifies it once all six digits are entered. */
internal class AppendOtpDigit(
    private val keyboard: SoftwareKeyboardController?,
    private val isLoading: Boolean,
    private val viewModel: AuthFlowViewModel,
    private val phone: String,
    private val purpose: String,
    private val otpState: MutableState<String>,
    private val submittedOtpState: MutableState<String>,
) : (String) -> Unit
{
    override fun invoke(digit: String) {
        keyboard?.hide()
        if (!isLoading && otpState.value.length < 6) {
            otpState.value += digit
            // Fires only on the press taking the length from 5 to 6; at 6 the check above ignores
            // further presses.
            if (otpState.value.length == 6) {
                submittedOtpState.value = otpState.value
                viewModel.verifyOtp(phone, otpState.value, purpose)
            }
        }
    }
}
