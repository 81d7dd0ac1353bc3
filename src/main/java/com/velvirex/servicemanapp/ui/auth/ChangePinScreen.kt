/*
 * Changes a signed-in rider's PIN by passing the current and new PIN to changePin on the shared
 * AuthFlowViewModel. Both fields keep at most five characters. The button is enabled only when
 * each field has exactly five characters and no request is loading. The screen watches uiState:
 * PinChanged calls onChangeSuccess, and an Error appears under the button while both fields keep
 * their text for correction.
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.velvirex.servicemanapp.ui.theme.PrimaryOrange

/** Change the PIN while signed in: the current PIN and the new one. */
@Composable
fun ChangePinScreen(
    onBackClick: () -> Unit,
    onChangeSuccess: () -> Unit,
    viewModel: AuthFlowViewModel = viewModel()
) {
    // Plain remember state, so the typed PINs are gone when the screen leaves the composition.
    var current by remember { mutableStateOf("") }
    var new by remember { mutableStateOf("") }
    val uiState by viewModel.uiState.collectAsState()

    // Keyed on uiState, so it runs once per state change. It also runs on entry, which means a
    // PinChanged still held by the view model would call onChangeSuccess at once.
    LaunchedEffect(uiState) {
        if (uiState is AuthUiState.PinChanged) onChangeSuccess()
    }

    Column(modifier = Modifier.fillMaxSize()) {
        AuthHeader(title = "Change PIN", subtitle = "Keep your account safe", onBackClick = onBackClick)
        Column(modifier = Modifier.padding(22.dp)) {
            // NumberPassword shows a digit keyboard with masked entry but only as a hint; the
            // field itself still accepts other characters, for example from paste.
            val pinField = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
            // take(5) cuts longer input, so pasting 1234567 leaves 12345.
            OutlinedTextField(current, { current = it.take(5) }, label = { Text("Current PIN") }, singleLine = true,
                keyboardOptions = pinField, visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth())
            OutlinedTextField(new, { new = it.take(5) }, label = { Text("New PIN") }, singleLine = true,
                keyboardOptions = pinField, visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth())
            Spacer(modifier = Modifier.height(20.dp))
            Button(
                onClick = { viewModel.changePin(current, new) },
                enabled = current.length == 5 && new.length == 5 && uiState !is AuthUiState.Loading,
                colors = ButtonDefaults.buttonColors(containerColor = PrimaryOrange, contentColor = Color.White),
                modifier = Modifier.fillMaxWidth().height(52.dp)
            ) { Text("Change PIN") }
            // An error stays visible until the view model moves to another state, even while the
            // rider edits the fields.
            AuthError(uiState)
        }
    }
}
