/*
 * Offers biometric login during sign-up. The enable button runs the biometric prompt, and only on
 * success does it store the biometric flag through RiderAuthRepository and call onSetupComplete. A
 * failed or cancelled prompt shows its message as a toast and leaves the flag unset. Skip leaves
 * without touching the repository. The repository is remembered, so recomposition does not build a
 * new one.
 */
package com.velvirex.servicemanapp.ui.auth

import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import com.velvirex.servicemanapp.data.RiderAuthRepository
import com.velvirex.servicemanapp.ui.theme.PrimaryOrange
import com.velvirex.servicemanapp.ui.theme.TextSecondary

/** Sign-up step 4: turn on biometric login, or skip it. */
@Composable
fun BiometricSetupScreen(
    onSetupComplete: () -> Unit,
    onSkip: () -> Unit
) {
    val context = LocalContext.current
    val authRepo = remember { RiderAuthRepository(context) }
    Column(modifier = Modifier.fillMaxSize()) {
        AuthHeader(title = "Biometric Login", subtitle = "Step 4 of signup")
        Column(modifier = Modifier.padding(22.dp)) {
            Text("Use your fingerprint or face to unlock the app instead of typing your PIN.", color = TextSecondary)
            Spacer(modifier = Modifier.height(28.dp))
            Button(
                onClick = {
                    val activity = context as? FragmentActivity ?: return@Button
                    BiometricHelper.authenticate(
                        activity,
                        "Enable biometrics",
                        "Confirm to turn on biometric login",
                        onSuccess = {
                            authRepo.setBiometricEnabled(true)
                            onSetupComplete()
                        },
                        onError = { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
                    )
                },
                colors = ButtonDefaults.buttonColors(containerColor = PrimaryOrange, contentColor = Color.White),
                modifier = Modifier.fillMaxWidth().height(52.dp)
            ) { Text("Enable Biometric Login") }
            // Skipping stores nothing, so biometric login stays in whatever state the repository
            // already had.
            TextButton(onClick = onSkip, modifier = Modifier.fillMaxWidth()) { Text("Skip for now", color = PrimaryOrange) }
        }
    }
}
