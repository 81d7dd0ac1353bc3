/*
 * Lays out the pending-review screen as a header over a padded column of text and up to five
 * buttons. Each button is built only when its callback is non-null, so the caller decides which
 * actions exist. With every argument left at null, only the header, the explanation and a bare
 * spacer remain. Whatever buttons are present keep a fixed order: upload, vehicle, done, home,
 * cancel.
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
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.velvirex.servicemanapp.ui.theme.PrimaryOrange
import com.velvirex.servicemanapp.ui.theme.TextSecondary

/**
 * Shown while the account is not active yet. VerificationPendingContent passes its actions (documents, vehicle,
 * home, back, done, cancel); each button shows when its action is given.
 */
@Composable
fun VerificationPendingScreen(
    goToVerification: (() -> Unit)? = null,
    navigateToVehicleDetails: (() -> Unit)? = null,
    goHome: (() -> Unit)? = null,
    onBackClick: (() -> Unit)? = null,
    onDoneClick: (() -> Unit)? = null,
    onCancelApplication: (() -> Unit)? = null
) {
    Column(modifier = Modifier.fillMaxSize()) {
        // onBackClick may be null here; AuthHeader receives it unchanged.
        AuthHeader(title = "Verification Pending", subtitle = "Your account is under review", onBackClick = onBackClick)
        Column(modifier = Modifier.padding(22.dp)) {
            Text(
                "Submit your documents and vehicle details. You can take orders once your account is approved.",
                color = TextSecondary
            )
            Spacer(modifier = Modifier.height(24.dp))
            // The two filled buttons, Upload Documents and Done, share this one color set, so both
            // read as primary actions.
            val orange = ButtonDefaults.buttonColors(containerColor = PrimaryOrange, contentColor = Color.White)
            // let passes the non-null lambda straight in as onClick; a null callback produces no
            // button at all rather than a disabled one.
            goToVerification?.let {
                Button(onClick = it, colors = orange, modifier = Modifier.fillMaxWidth()) { Text("Upload Documents") }
            }
            navigateToVehicleDetails?.let {
                OutlinedButton(onClick = it, modifier = Modifier.fillMaxWidth()) { Text("Vehicle Details", color = PrimaryOrange) }
            }
            onDoneClick?.let {
                Button(onClick = it, colors = orange, modifier = Modifier.fillMaxWidth()) { Text("Done") }
            }
            goHome?.let {
                TextButton(onClick = it, modifier = Modifier.fillMaxWidth()) { Text("Go to Home", color = PrimaryOrange) }
            }
            // Cancel is a red text button, set apart from the orange actions above it.
            onCancelApplication?.let {
                TextButton(onClick = it, modifier = Modifier.fillMaxWidth()) { Text("Cancel Application", color = Color(0xFFDC2626)) }
            }
        }
    }
}
