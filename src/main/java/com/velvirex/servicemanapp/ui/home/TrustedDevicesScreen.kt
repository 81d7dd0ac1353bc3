/*
 * Shows the signed-in rider's registered devices, fetched from the server using the rider id
 * stored by RiderAuthRepository. The screen keeps the device list, a loading flag and an error
 * message as remembered state. `reload` launches a coroutine in the screen's scope that fills
 * either the list or the error and then clears the loading flag. A LaunchedEffect starts the first
 * load, and the list items receive the same state holders and scope. A SideEffect paints the
 * status bar orange behind the custom top bar.
 */
package com.velvirex.servicemanapp.ui.home

import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.MutableState
import android.app.Activity
import android.content.ContextWrapper
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import com.velvirex.servicemanapp.api.ApiClient
import com.velvirex.servicemanapp.api.await
import com.velvirex.servicemanapp.data.RiderAuthRepository
import com.velvirex.servicemanapp.ui.theme.PrimaryOrange
import kotlinx.coroutines.launch

@Composable
fun TrustedDevicesScreen(
    onBackClick: () -> Unit
) {
    val context = LocalContext.current
    val authRepo = remember { RiderAuthRepository(context.applicationContext) }
    // With no stored id this becomes "", so loading starts false and no load runs. The screen then
    // shows the empty-list message.
    val riderId = authRepo.getRiderId() ?: ""

    val devices = remember { mutableStateOf<List<Map<String, Any>>>(emptyList()) }
    val loading = remember { mutableStateOf(riderId.isNotBlank()) } // nothing loads without a rider id
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    val view = LocalView.current
    // This zero-argument local function passes the current state holders on. The five-argument
    // call inside it resolves to the top-level `reload`, not to itself.
    fun reload() = reload(scope, riderId, loading, error, devices)

    // Keyed on riderId, so a different id reruns the load on recomposition.
    LaunchedEffect(riderId) { if (riderId.isNotBlank()) reload() }

    // Edit mode is the layout preview, which has no real Activity window to change.
    if (!view.isInEditMode) {
        SideEffect {
            // Unwrap context wrappers until the hosting Activity is found
            var current = view.context
            while (current is ContextWrapper && current !is Activity) {
                current = current.baseContext
            }
            // If no Activity is found, the cast yields null and the status bar is left unchanged.
            val window = (current as? Activity)?.window
            if (window != null) {
                window.statusBarColor = PrimaryOrange.toArgb()
                // False requests light status-bar icons, so they stay readable on the orange
                // background.
                WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = false
            }
        }
    }

    Scaffold(
        topBar = {
            Box(modifier = Modifier.fillMaxWidth().background(PrimaryOrange).padding(start = 8.dp, top = 36.dp, end = 16.dp, bottom = 16.dp)) {
                TextButton(onClick = onBackClick, modifier = Modifier.align(Alignment.CenterStart)) {
                    Text("← Back", color = Color.White)
                }
                Text(
                    text = "Trusted Devices",
                    modifier = Modifier.align(Alignment.Center),
                    color = Color.White,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    ) { paddingValues ->
        Box(modifier = Modifier.fillMaxSize().padding(paddingValues).background(Color(0xFFF9FAFB))) {
            // Branch order matters. Loading hides everything else, and an error hides any list
            // left over from an earlier successful load.
            when {
                loading.value -> CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = PrimaryOrange)
                // This branch is reached only when error is non-null, so the second read is
                // non-null too.
                error.value != null -> Text(text = error.value!!, modifier = Modifier.align(Alignment.Center), color = Color.Red)
                devices.value.isEmpty() -> Text(text = "No devices registered yet.", modifier = Modifier.align(Alignment.Center))
                else -> {
                    LazyColumn(
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        content = TrustedDeviceItems(devices, authRepo, scope, riderId, loading, error)
                    )
                }
            }
        }
    }
}

/** Loads the rider's devices from the server into [devices]. */
internal fun reload(
    scope: CoroutineScope,
    riderId: String,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    devices: MutableState<List<Map<String, Any>>>
) {
    scope.launch {
        // Both flags are reset on each call, so the previous error disappears while the new
        // request runs.
        loading.value = true
        error.value = null
        try {
            val res = ApiClient.getApiService().getRiderDevices(riderId).await()
            // A response counts only when success is true and data is present. Otherwise the
            // server message, or a fixed fallback, becomes the error, and devices keeps its
            // previous value.
            if (res.success && res.data != null) devices.value = res.data else error.value = res.message ?: "Failed to load devices"
        } catch (e: Exception) {
            error.value = e.message ?: "Failed to load devices"
        } finally {
            // The flag is cleared in finally, so the spinner stops even when the request throws.
            loading.value = false
        }
    }
}
