/*
 * Handles the OTP backspace key by dropping the last entered digit, ignored while loading or when
 * the entry is empty.
 */
package com.velvirex.servicemanapp.ui.auth

import androidx.compose.runtime.MutableState

/** Removes the last entered OTP digit. */
internal class RemoveLastOtpDigit(
    private val isLoading: Boolean,
    private val otpState: MutableState<String>,
) : () -> Unit
{
    override fun invoke() {
        if (!isLoading && otpState.value.isNotEmpty()) {
            otpState.value = otpState.value.dropLast(1)
        }
    }
}
