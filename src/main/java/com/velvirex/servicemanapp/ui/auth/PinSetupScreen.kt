/*
 * Collects the five-digit PIN that finishes sign-up and passes it to createAccountWithPin. The
 * keypad adds digits only while fewer than five are entered and no request is loading, and submit
 * does nothing until there are five. LoginSuccess from the shared uiState completes the step, and
 * an Error clears the dots for another try. PinDots shows entry progress without revealing the
 * digits and is also used by the login and forgot-PIN screens.
 */
package com.velvirex.servicemanapp.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.velvirex.servicemanapp.ui.components.VastKeypad
import com.velvirex.servicemanapp.ui.theme.PrimaryOrange

/** Sign-up step 3: choose the 5-digit PIN; submitting it creates the account. */
@Composable
fun PinSetupScreen(
    onPinSetupComplete: () -> Unit,
    onNavigateBack: () -> Unit,
    viewModel: AuthFlowViewModel = viewModel()
) {
    var pin by remember { mutableStateOf("") }
    val uiState by viewModel.uiState.collectAsState()

    LaunchedEffect(uiState) {
        // Account creation reports success as LoginSuccess, the same state a normal login
        // produces.
        if (uiState is AuthUiState.LoginSuccess) onPinSetupComplete()
        if (uiState is AuthUiState.Error) pin = ""
    }

    Column(modifier = Modifier.fillMaxSize()) {
        AuthHeader(title = "Set Your PIN", subtitle = "Step 3 of signup", onBackClick = onNavigateBack)
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().padding(22.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("Choose a 5-digit PIN you will use to sign in")
            PinDots(pin)
            AuthError(uiState)
        }
        VastKeypad(
            onDigitClick = { if (pin.length < 5 && uiState !is AuthUiState.Loading) pin += it },
            onDeleteClick = { pin = pin.dropLast(1) },
            onSubmitClick = { if (pin.length == 5) viewModel.createAccountWithPin(pin) }
        )
    }
}

/** Five dots, filled for each PIN digit entered. */
@Composable
fun PinDots(pin: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        modifier = Modifier.padding(vertical = 24.dp).semantics { contentDescription = "PIN ${pin.length} of 5" }
    ) {
        // Dot i is filled when i is below the PIN length: for 123, dots 0 to 2 are orange and dots
        // 3 and 4 stay white. A longer string still draws only five dots, all filled.
        repeat(5) { i ->
            Box(
                modifier = Modifier
                    .size(18.dp)
                    .background(if (i < pin.length) PrimaryOrange else Color.White, CircleShape)
                    .border(1.5.dp, PrimaryOrange, CircleShape)
            )
        }
    }
}
