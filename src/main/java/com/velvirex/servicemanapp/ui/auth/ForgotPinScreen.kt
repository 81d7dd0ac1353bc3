/*
 * Runs the forgot-PIN flow as three steps in one composable, choosing the step by which of phone
 * and otp are still null. MobileNumberScreen with purpose forgot_pin sets the phone. OtpScreen for
 * that number then keeps the verified code. A keypad then collects the new PIN, and submit sends
 * number, code and PIN to resetPin. PinReset calls onPinResetSuccess, and an Error clears the
 * typed PIN.
 */
package com.velvirex.servicemanapp.ui.auth

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.velvirex.servicemanapp.ui.components.VastKeypad

/** Forgot PIN: the mobile number, the OTP sent to it, then a new PIN, which resets it on the server. */
@Composable
fun ForgotPinScreen(
    onBackClick: () -> Unit,
    onPinResetSuccess: () -> Unit,
    viewModel: AuthFlowViewModel = viewModel()
) {
    var phone by remember { mutableStateOf<String?>(null) }
    var otp by remember { mutableStateOf<String?>(null) }
    var pin by remember { mutableStateOf("") }
    val uiState by viewModel.uiState.collectAsState()

    LaunchedEffect(uiState) {
        if (uiState is AuthUiState.PinReset) onPinResetSuccess()
        // Clearing on error empties the dots so the next attempt starts from scratch.
        if (uiState is AuthUiState.Error) pin = ""
    }

    // Copied into a local val so it is smart-cast to non-null inside the lambdas of the later
    // branches.
    val number = phone
    when {
        number == null -> MobileNumberScreen("forgot_pin", onBackClick, onOtpSent = { phone = it }, viewModel)
        // Back from the OTP step clears the phone, which returns to the number step instead of
        // leaving the flow.
        otp == null -> OtpScreen(number, "forgot_pin", onBackClick = { phone = null }, onVerified = { _, _, code -> otp = code }, viewModel)
        else -> Column(modifier = Modifier.fillMaxSize()) {
            // Back here leaves the whole flow, and the phone and OTP already entered are lost
            // along with this composition.
            AuthHeader(title = "New PIN", subtitle = "Choose a new 5-digit PIN", onBackClick = onBackClick)
            Column(modifier = Modifier.weight(1f).fillMaxWidth().padding(22.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                PinDots(pin)
                AuthError(uiState)
            }
            VastKeypad(
                onDigitClick = { if (pin.length < 5) pin += it },
                onDeleteClick = { pin = pin.dropLast(1) },
                onSubmitClick = { viewModel.resetPin(number, otp!!, pin) }
            )
        }
    }
}
