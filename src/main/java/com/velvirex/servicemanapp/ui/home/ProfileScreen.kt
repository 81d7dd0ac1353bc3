/*
 * Shows the rider's profile as an editable form and sends each change to ProfileViewModel. Data
 * flows one way: the view model's user flow fills the name, email and phone fields, the rider
 * edits them locally, and Save passes the trimmed values back to updateProfile. The photo picker
 * and the online toggle also go through the view model, and the screen shows whatever user it
 * publishes next. The Save button, the saved message and the online label are all read from view
 * model state, so the screen holds no copy of the result.
 */
package com.velvirex.servicemanapp.ui.home

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.velvirex.servicemanapp.ui.auth.AuthHeader
import com.velvirex.servicemanapp.ui.components.ServiceManProfileAvatar
import com.velvirex.servicemanapp.ui.theme.PrimaryOrange
import com.velvirex.servicemanapp.ui.theme.TextSecondary

/** The rider's profile: photo, name, email and phone, and going online or offline. */
@Composable
fun ProfileScreen(onBackClick: () -> Unit, viewModel: ProfileViewModel = viewModel()) {
    // user stays null until the view model has a profile, and every field below then falls back to
    // an empty string, no status or offline. The first load also counts as a change of userId from
    // null, so that is when the fields fill.
    val user by viewModel.user.collectAsState()
    // fields reset only for another rider, so a reload (online toggle, photo) keeps unsaved edits
    var name by remember(user?.userId) { mutableStateOf(user?.fullName.orEmpty()) }
    var email by remember(user?.userId) { mutableStateOf(user?.email.orEmpty()) }
    var phone by remember(user?.userId) { mutableStateOf(user?.phone.orEmpty()) }
    // GetContent hands back null when the rider cancels the picker, and then nothing is uploaded.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { viewModel.uploadProfileImage(it) }
    }

    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // The subtitle reads, for example, "Account: active" when a status is set, and is empty
        // while there is none.
        AuthHeader(title = "Profile", subtitle = user?.status?.let { "Account: $it" } ?: "", onBackClick = onBackClick)
        Column(modifier = Modifier.padding(22.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            key(user?.profileImage) { ServiceManProfileAvatar(size = 88.dp, name = name) } // it reads the stored photo
            TextButton(onClick = { picker.launch("image/*") }) { Text("Change Photo", color = PrimaryOrange) }
            OutlinedTextField(name, { name = it }, label = { Text("Full name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(email, { email = it }, label = { Text("Email") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(phone, { phone = it }, label = { Text("Phone") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            Spacer(modifier = Modifier.height(16.dp))
            // Save is disabled while isLoading is set, so a save cannot be sent again while one is
            // still running.
            Button(
                onClick = { viewModel.updateProfile(name.trim(), email.trim(), phone.trim()) },
                enabled = !viewModel.isLoading,
                colors = ButtonDefaults.buttonColors(containerColor = PrimaryOrange, contentColor = Color.White),
                modifier = Modifier.fillMaxWidth()
            ) { Text("Save") }
            // The message shows only while updateSuccess is set and depends on the view model to
            // clear it.
            if (viewModel.updateSuccess) Text("Profile updated", color = TextSecondary)
            Spacer(modifier = Modifier.height(16.dp))
            // Comparing with true treats both a null user and a null isOnline as offline.
            val online = user?.isOnline == true
            Text(if (online) "You are online" else "You are offline", color = TextSecondary)
            // The label does not flip on the tap itself. It changes only when the view model
            // publishes a user whose isOnline has changed.
            OutlinedButton(onClick = { viewModel.toggleOnline() }, modifier = Modifier.fillMaxWidth()) {
                Text(if (online) "Go Offline" else "Go Online", color = PrimaryOrange)
            }
        }
    }
}
