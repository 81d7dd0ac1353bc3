/*
 * Collects a phone number and asks the shared AuthFlowViewModel to send an OTP for the given
 * purpose. The field starts from the repository's saved phone and accepts only digits and '+'. A
 * LaunchedEffect watches the view model state, and only an OtpSent state for this screen's own
 * purpose clears that state and hands the number on through `onOtpSent`.
 */
package com.velvirex.servicemanapp.ui.auth

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.velvirex.servicemanapp.ui.theme.PrimaryOrange

/** Phone entry for the `mobile/{purpose}` routes: sends the OTP for that purpose. */
@Composable
fun MobileNumberScreen(
    purpose: String,
    onBackClick: () -> Unit,
    onOtpSent: (String) -> Unit,
    viewModel: AuthFlowViewModel = viewModel()
) {
    // `remember` without a key reads `savedPhone` once; later changes to the saved value do not
    // overwrite what the user has typed.
    var phone by remember { mutableStateOf(viewModel.authRepo.savedPhone) }
    val uiState by viewModel.uiState.collectAsState()

    // Restarts on every new `uiState`; an OtpSent left over from another purpose is ignored, so
    // the wrong screen never navigates.
    LaunchedEffect(uiState) {
        val sent = uiState as? AuthUiState.OtpSent ?: return@LaunchedEffect
        if (sent.purpose == purpose) {
            viewModel.clearState() // handled: coming back to this step shows the number again
            onOtpSent(sent.phone)
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // Any purpose other than "unlock" or "forgot_pin" gets the sign-up title.
        AuthHeader(
            title = when (purpose) { "unlock" -> "Unlock Account"; "forgot_pin" -> "Reset PIN"; else -> "Create Account" },
            subtitle = "Enter your mobile number",
            onBackClick = onBackClick
        )
        Column(modifier = Modifier.padding(22.dp)) {
            PhoneField(phone) { phone = it }
            Spacer(modifier = Modifier.height(20.dp))
            // The number is trimmed before sending; the button stays disabled while the field is
            // blank or a request is loading, which stops double sends.
            Button(
                onClick = { viewModel.sendOtp(phone.trim(), purpose) },
                enabled = phone.isNotBlank() && uiState !is AuthUiState.Loading,
                colors = ButtonDefaults.buttonColors(containerColor = PrimaryOrange, contentColor = Color.White),
                modifier = Modifier.fillMaxWidth().height(52.dp)
            ) { Text("Send OTP") }
            AuthError(uiState)
        }
    }
}

/** The mobile number field of the sign-up, unlock and login screens: digits and '+' only. */
@Composable
fun PhoneField(phone: String, onPhoneChange: (String) -> Unit) {
    // Filters each change rather than rejecting it, so pasted "+1 (234) 56" becomes "+123456". A
    // '+' is kept wherever it appears and however often.
    OutlinedTextField(
        value = phone,
        onValueChange = { onPhoneChange(it.filter { c -> c.isDigit() || c == '+' }) },
        label = { Text("Mobile number") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        modifier = Modifier.fillMaxWidth()
    )
}
