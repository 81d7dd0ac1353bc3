/*
 * Edits the rider's vehicle and saves it straight through ApiClient, not through the view model.
 * The current vehicle comes from ProfileViewModel's user. A successful save calls loadProfile,
 * which publishes new vehicle info, and that resets the four fields and the summary line. Save
 * runs in the screen's coroutine scope, so leaving the screen cancels a save that has not
 * finished.
 */
package com.velvirex.servicemanapp.ui.home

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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.velvirex.servicemanapp.api.ApiClient
import com.velvirex.servicemanapp.api.await
import com.velvirex.servicemanapp.models.VehicleInfo
import com.velvirex.servicemanapp.ui.auth.AuthHeader
import com.velvirex.servicemanapp.ui.theme.PrimaryOrange
import com.velvirex.servicemanapp.ui.theme.TextSecondary
import kotlinx.coroutines.launch

/** The rider's vehicle, sent with the profile update and shown back from the profile. */
@Composable
fun VehicleDetailsScreen(onBackClick: () -> Unit, viewModel: ProfileViewModel = viewModel()) {
    // The scope ends when this composable leaves composition, and a save still in flight is
    // cancelled with it.
    val scope = rememberCoroutineScope()
    var error by remember { mutableStateOf<String?>(null) }
    val user by viewModel.user.collectAsState()
    val saved = user?.vehicleInfo
    // The fields are keyed on the saved VehicleInfo, compared with equals. When a new value
    // arrives after a save, they reset to what was stored.
    var type by remember(saved) { mutableStateOf(saved?.type.orEmpty()) }
    var model by remember(saved) { mutableStateOf(saved?.model.orEmpty()) }
    var plate by remember(saved) { mutableStateOf(saved?.plateNumber.orEmpty()) }
    var year by remember(saved) { mutableStateOf(saved?.year.orEmpty()) }

    Column(modifier = Modifier.fillMaxSize()) {
        // The subtitle shows, for example, "Submitted: pending" once a status is stored, and "Not
        // submitted" while there is no vehicle or no status.
        AuthHeader(title = "Vehicle Details", subtitle = saved?.status?.let { "Submitted: $it" } ?: "Not submitted", onBackClick = onBackClick)
        Column(modifier = Modifier.padding(22.dp)) {
            OutlinedTextField(type, { type = it }, label = { Text("Vehicle type") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(model, { model = it }, label = { Text("Model") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(plate, { plate = it }, label = { Text("Plate number") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(year, { year = it }, label = { Text("Year") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            Spacer(modifier = Modifier.height(16.dp))
            Button(
                onClick = {
                    scope.launch {
                        try {
                            // The body is a map with only the vehicle_info key. VehicleInfo takes
                            // its values by position, in the order model, plate, year, type.
                            val response = ApiClient.apiService.updateProfile(mapOf("vehicle_info" to VehicleInfo(model, plate, year, type))).await()
                            // Reloading is what updates saved, and with it the fields and the
                            // summary line.
                            if (response.success) viewModel.loadProfile()
                            // A success clears any earlier error. A failure shows the server's
                            // message, or the fallback text when the message is null.
                            error = if (response.success) null else response.message ?: "Could not save the vehicle"
                        } catch (e: Exception) {
                            // Network and parsing failures both end here and are shown as
                            // friendlyConnectError's text.
                            error = ApiClient.friendlyConnectError(e)
                        }
                    }
                },
                enabled = type.isNotBlank() && plate.isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = PrimaryOrange, contentColor = Color.White),
                modifier = Modifier.fillMaxWidth()
            ) { Text("Save Vehicle") }
            // The summary shows the stored values, not the unsaved ones in the fields.
            saved?.let { Text("${it.type} ${it.model} · ${it.plateNumber}", color = TextSecondary) }
            error?.let { Text(it) }
        }
    }
}
