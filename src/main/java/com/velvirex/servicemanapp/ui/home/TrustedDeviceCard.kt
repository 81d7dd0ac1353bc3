package com.velvirex.servicemanapp.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvirex.servicemanapp.api.ApiClient
import com.velvirex.servicemanapp.api.await
import com.velvirex.servicemanapp.data.RiderAuthRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One device card, read from a map with the keys device_id, trusted, device_model and device_name.
 */
class TrustedDeviceCard(
    private val items: List<Map<String, Any>>,
    private val authRepo: RiderAuthRepository,
    private val scope: CoroutineScope,
    private val riderId: String,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val devices: MutableState<List<Map<String, Any>>>
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val device = items[index]
        // A missing id becomes empty text, which hides the Remove button.
        val deviceId = device["device_id"]?.toString() ?: ""
        // Only a Boolean true counts as trusted. A string "true" or a missing key shows Pending /
        // Revoked.
        val trusted = device["trusted"] == true
        Card(shape = RoundedCornerShape(14.dp)) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // The model is preferred over the name, with "Device" as the last fallback.
                Text(
                    text = device["device_model"]?.toString() ?: device["device_name"]?.toString() ?: "Device",
                    fontWeight = FontWeight.Bold
                )
                Text(text = "ID: $deviceId", color = Color.Gray, fontSize = 11.sp)
                Text(
                    text = if (trusted) "Trusted" else "Pending / Revoked",
                    color = Color(if (trusted) 0xFF16A34A else 0xFFEAB308),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // The current device cannot remove itself
                if (deviceId.isNotBlank() && deviceId != authRepo.getOrCreateDeviceId()) {
                    TextButton(onClick = {
                        scope.launch {
                            try {
                                // await throws when the request fails, which skips the reload.
                                ApiClient.apiService.removeRiderDevice(deviceId, riderId).await()
                                reload(scope, riderId, loading, error, devices)
                            } catch (e: Exception) {
                                // Failures are ignored; the list is only reloaded after a successful removal
                            }
                        }
                    }) {
                        Text("Remove")
                    }
                }
            }
        }
    }
}
