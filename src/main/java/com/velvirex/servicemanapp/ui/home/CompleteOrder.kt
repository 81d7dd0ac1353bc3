package com.velvirex.servicemanapp.ui.home

import com.velvirex.servicemanapp.api.await
import com.velvirex.servicemanapp.models.ParcelItem
import kotlinx.coroutines.flow.update

suspend fun ServiceManHomeViewModel.completeOrder(item: ParcelItem) {
    // The same fallback key is used below to drop the order from current orders, so both must
    // match.
    val orderKey = item.orderId ?: item.id.toString()
    val (riderId) = riderCredentials()

    try {
        val result = apiService.completeOrder(orderKey, mapOf("riderId" to riderId)).await()
        if (!result.success) {
            _effect.emit(ServiceManHomeViewModel.HomeEffect.ShowMessage(result.message ?: "Complete failed"))
            loadData()
            return
        }
    } catch (e: Exception) {
        _effect.emit(ServiceManHomeViewModel.HomeEffect.ShowMessage(e.message ?: "Network error completing order"))
        loadData()
        return
    }

    // Local state changes only after the server confirms; failures reload the data instead.
    _currentOrders.update { current ->
        current.filterNot { (it.orderId ?: it.id.toString()) == orderKey }
    }

    item.status = "completed"
    balance += item.price
    todayEarnings += item.price
    completedJobs += 1
    // Clamped so pending never goes below zero.
    pendingAmount = (pendingAmount - item.price).coerceAtLeast(0.0)

    // Keep only the 10 most recent balance points
    val hist = _earningHistory.value.toMutableList()
    if (hist.size >= 10) hist.removeAt(0)
    hist.add(balance.toFloat())
    _earningHistory.value = hist

    persistBalance()
}
