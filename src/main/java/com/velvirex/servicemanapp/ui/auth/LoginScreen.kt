/*
 * Signs the rider in with a phone number and a five-digit PIN typed on VastKeypad, or, for quick
 * unlock, with the PIN the view model already stores. Results arrive through the shared uiState.
 * LoginSuccess clears the state and reports whether verification is still needed. NeedsDeviceOtp
 * makes the view model send a login_device OTP and passes the phone and PIN on to the device OTP
 * step. The phone field starts from the repository's saved phone.
 */
package com.velvirex.servicemanapp.ui.auth

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.viewmodel.compose.viewModel
import com.velvirex.servicemanapp.ui.components.VastKeypad
import com.velvirex.servicemanapp.ui.theme.PrimaryOrange

/**
 * Sign in with the mobile number and the 5-digit PIN. For a quick-unlock session it signs in with the
 * stored PIN (after the biometric prompt when biometric login is on). A new device is sent to the OTP step.
 */
@Composable
fun LoginScreen(
    quickUnlock: Boolean,
    onAuthResult: (Boolean) -> Unit,
    onDeviceOtp: (phone: String, pin: String) -> Unit,
    onForgotPin: () -> Unit,
    onUnlock: () -> Unit,
    onSignup: () -> Unit,
    viewModel: AuthFlowViewModel = viewModel()
) {
    val context = LocalContext.current
    // Read once as the starting value; later edits in the field are not written back to the
    // repository here.
    var phone by remember { mutableStateOf(viewModel.authRepo.savedPhone) }
    var pin by remember { mutableStateOf("") }
    val uiState by viewModel.uiState.collectAsState()

    // Keyed on Unit, so quick unlock is tried once each time the screen enters composition, not on
    // recompositions.
    LaunchedEffect(Unit) {
        if (!quickUnlock) return@LaunchedEffect
        val activity = context as? FragmentActivity
        if (viewModel.authRepo.isBiometricEnabled && activity != null) {
            // An error or cancel in the prompt does nothing, which leaves the manual PIN form
            // usable as the fallback.
            BiometricHelper.authenticate(activity, "Unlock ServiceMan", "Confirm it's you",
                onSuccess = { viewModel.loginWithStoredPin() }, onError = {})
        } else {
            // Without biometrics enabled, or without a FragmentActivity, quick unlock signs in
            // with the stored PIN straight away.
            viewModel.loginWithStoredPin()
        }
    }
    LaunchedEffect(uiState) {
        when (val state = uiState) {
            is AuthUiState.LoginSuccess -> {
                // The state is cleared before navigating, so an old LoginSuccess is not acted on
                // again when a screen watching it composes later.
                viewModel.clearState()
                onAuthResult(state.needsVerification)
            }
            is AuthUiState.NeedsDeviceOtp -> {
                // The OTP is requested before navigating, so the device OTP screen opens with the
                // code already sent.
                viewModel.sendOtp(state.phone, "login_device")
                onDeviceOtp(state.phone, state.pin)
            }
            else -> {}
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        AuthHeader(title = "Log In", subtitle = "Welcome back")
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 22.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            PhoneField(phone) { phone = it }
            PinDots(pin)
            AuthError(uiState)
            Row {
                TextButton(onClick = onForgotPin) { Text("Forgot PIN?", color = PrimaryOrange) }
                TextButton(onClick = onUnlock) { Text("Unlock", color = PrimaryOrange) }
                TextButton(onClick = onSignup) { Text("Sign Up", color = PrimaryOrange) }
            }
        }
        VastKeypad(
            onDigitClick = { if (pin.length < 5 && uiState !is AuthUiState.Loading) pin += it },
            onDeleteClick = { pin = pin.dropLast(1) },
            onSubmitClick = { viewModel.loginWithPin(phone.trim(), pin); pin = "" }
        )
    }
}
