/*
 * Shows the rider's position and one order's details as text. The order comes from the navigation
 * arguments, or, for orderId "active", from the first of the rider's current orders fetched from
 * the API. The position fills in after the fine-location permission is granted and a cached
 * location exists. A message line reports an empty order list or a failed request.
 */
package com.velvirex.servicemanapp.ui.home

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.location.LocationManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.android.gms.maps.model.LatLng
import com.velvirex.servicemanapp.api.ApiClient
import com.velvirex.servicemanapp.api.await
import com.velvirex.servicemanapp.data.RiderAuthRepository
import com.velvirex.servicemanapp.ui.theme.TextSecondary

/**
 * The order map: the rider's position (from the location service, after the permission) and the order card
 * with its navigate button. Map tiles are not drawn; positions and addresses are shown as text.
 * orderId "active" shows the rider's current order from the backend.
 */
@Composable
fun CurrentOrderLocationScreen(
    orderId: String,
    pickupAddress: String,
    deliveryAddress: String,
    customerName: String,
    onBackClick: () -> Unit
) {
    val context = LocalContext.current
    // The point 0,0 stands for no location yet; the text below shows the waiting line while both
    // coordinates are exactly zero.
    val riderPos = remember { mutableStateOf(LatLng(0.0, 0.0)) }
    // The order is held as a four-element list in the order id, pickup, drop-off, customer, and
    // the destructuring below relies on that order. Null means there is nothing to show yet.
    val order = remember { mutableStateOf(if (orderId == "active") null else listOf(orderId, pickupAddress, deliveryAddress, customerName)) }
    val message = remember { mutableStateOf<String?>(null) }
    val onPosition = remember { SetRiderPosition(riderPos) }
    // Only a granted result reads the cached location; a denial, or no cached location, leaves the
    // waiting text in place.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) lastKnownPosition(context)?.let { (lat, lng) -> onPosition(lat, lng) }
    }

    LaunchedEffect(Unit) {
        // launch only starts the permission request and returns, so the order fetch below runs
        // while the dialog is still open.
        permissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        if (orderId == "active") {
            try {
                val riderId = RiderAuthRepository(context).riderId.orEmpty()
                val current = ApiClient.apiService.getCurrentOrders(riderId).await().data?.firstOrNull()
                if (current == null) {
                    message.value = "You have no current order"
                } else {
                    // Missing fields fall back: the numeric id as text when orderId is null, empty
                    // strings for absent addresses, and Customer for a missing name.
                    order.value = listOf(current.orderId ?: current.id.toString(), current.address.orEmpty(),
                        current.deliveryAddress.orEmpty(), current.userName ?: "Customer")
                }
            } catch (e: Exception) {
                // Any failure, from the network or from parsing, ends up here as a user-facing
                // message, and the order card stays hidden.
                message.value = ApiClient.friendlyConnectError(e)
            }
        }
    }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        IconButton(onClick = onBackClick) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
        Text("Order Location", fontWeight = FontWeight.Bold, fontSize = 20.sp)
        val pos = riderPos.value
        Text(
            if (pos.latitude == 0.0 && pos.longitude == 0.0) "Waiting for your location…"
            else "Your position: %.5f, %.5f".format(pos.latitude, pos.longitude),
            color = TextSecondary,
            modifier = Modifier.padding(vertical = 12.dp)
        )
        message.value?.let { Text(it) }
        order.value?.let { (id, pickup, drop, customer) ->
            Card(modifier = Modifier.fillMaxWidth()) {
                // The arguments go in a different order from the list: pickup, drop, id, customer.
                CurrentOrderCardContent(pickup, drop, id, customer, context)(this)
            }
        }
    }
}

@SuppressLint("MissingPermission")
private fun lastKnownPosition(context: Context): Pair<Double, Double>? {
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // GPS is asked first, then the network provider, and the first non-null cached location wins.
    // When both return null the function returns null and requests no fresh updates.
    val location = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        .firstNotNullOfOrNull { manager.getLastKnownLocation(it) } ?: return null
    return location.latitude to location.longitude
}
