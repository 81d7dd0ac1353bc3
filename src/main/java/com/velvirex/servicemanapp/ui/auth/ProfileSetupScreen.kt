/*
 * Collects the rider's name, date of birth and optional email, and stores them with the verified
 * phone through saveProfileDraft before moving on to the next step. Values are trimmed, a blank
 * date or email is passed as null, and the last argument is always null here. The button needs
 * only a non-blank name; the date's format shown in its label is not checked.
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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.velvirex.servicemanapp.ui.theme.PrimaryOrange

/** Sign-up step 2: the rider's profile, kept as the pending sign-up draft until the PIN is set. */
@Composable
fun ProfileSetupScreen(
    phone: String,
    onBackClick: () -> Unit,
    onContinue: () -> Unit,
    viewModel: AuthFlowViewModel = viewModel()
) {
    // Plain remember state, so the typed values are not kept across a configuration change or a
    // later visit.
    var name by remember { mutableStateOf("") }
    var dob by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }

    Column(modifier = Modifier.fillMaxSize()) {
        AuthHeader(title = "Your Profile", subtitle = "Step 2 of signup", onBackClick = onBackClick)
        Column(modifier = Modifier.padding(22.dp)) {
            OutlinedTextField(name, { name = it }, label = { Text("Full name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(dob, { dob = it }, label = { Text("Date of birth (YYYY-MM-DD)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(email, { email = it }, label = { Text("Email (optional)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            Spacer(modifier = Modifier.height(20.dp))
            Button(
                onClick = {
                    viewModel.saveProfileDraft(phone, name.trim(), dob.trim().ifBlank { null }, email.trim().ifBlank { null }, null)
                    onContinue()
                },
                enabled = name.isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = PrimaryOrange, contentColor = Color.White),
                modifier = Modifier.fillMaxWidth().height(52.dp)
            ) { Text("Continue") }
        }
    }
}
