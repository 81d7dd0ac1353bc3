package com.velvirex.servicemanapp.ui.home

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.velvirex.servicemanapp.data.RiderAuthRepository
import kotlinx.coroutines.CoroutineScope

internal class TrustedDeviceItems(
    private val devicesState: MutableState<List<Map<String, Any>>>,
    private val repository: RiderAuthRepository,
    private val scope: CoroutineScope,
    private val riderId: String,
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>
) : (LazyListScope) -> Unit {
    /**
     * The list is read once here. Every card gets this same snapshot, so each index stays within
     * count.
     */
    override fun invoke(lazyColumn: LazyListScope) {
        val devices = devicesState.value
        // A null key means items are keyed by position, so removing a device shifts the state of
        // later items.
        lazyColumn.items(
            count = devices.size,
            key = null,
            contentType = DeviceContentTypeAtIndex(
                NoContentType,
                devices
            ),
            itemContent = { index ->
                TrustedDeviceCard(
                    devices,
                    repository,
                    scope,
                    riderId,
                    loadingState,
                    errorState,
                    devicesState
                )(this, index)
            }
        )
    }
}
