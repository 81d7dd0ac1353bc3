/*
 * Shows the entry screen: a header, one line of guidance and two full-width buttons that hand
 * control to the caller's login or registration route. It keeps no state of its own; all
 * navigation happens in the two callbacks.
 */
package com.velvirex.servicemanapp.ui.auth

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.velvirex.servicemanapp.ui.theme.PrimaryOrange
import com.velvirex.servicemanapp.ui.theme.TextSecondary

@Composable
fun WelcomeScreen(
    onNavigateToLogin: () -> Unit,
    onNavigateToRegister: () -> Unit
) {
    Column(modifier = Modifier.fillMaxSize()) {
        AuthHeader(title = "Velvirex ServiceMan", subtitle = "Deliver, earn and get paid")
        Column(modifier = Modifier.padding(22.dp)) {
            Text("Sign in with your mobile number and PIN, or create a rider account.", color = TextSecondary)
            Spacer(modifier = Modifier.height(28.dp))
            // Log In is the filled primary button and Create Account below is outlined; both share
            // the 52 dp height so they line up as a pair.
            Button(
                onClick = onNavigateToLogin,
                colors = ButtonDefaults.buttonColors(containerColor = PrimaryOrange, contentColor = Color.White),
                modifier = Modifier.fillMaxWidth().height(52.dp)
            ) { Text("Log In") }
            // This 12 dp gap separates the two buttons; the 28 dp spacer above separates them from
            // the text.
            Spacer(modifier = Modifier.height(12.dp))
            OutlinedButton(
                onClick = onNavigateToRegister,
                modifier = Modifier.fillMaxWidth().height(52.dp)
            ) { Text("Create Account", color = PrimaryOrange) }
        }
    }
}
