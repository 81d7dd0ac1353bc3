/*
 * Suspending action that puts an order-details card at the top of the chat's message list when
 * none exists yet for the given order. It looks the order up among the rider's current orders from
 * the API to fill in service, price and address. It falls back to placeholders when the lookup
 * fails or finds no match.
 */
package com.velvirex.servicemanapp.ui.chat

import com.velvirex.servicemanapp.api.ApiClient
import com.velvirex.servicemanapp.api.await
import com.velvirex.servicemanapp.data.RiderAuthRepository
import com.velvirex.servicemanapp.models.ChatMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

// ── Inject order card ────────────────────────────────────────────────────────

internal class InjectOrderCard(
    private val orderId: String?,
    private val viewModel: ServiceManChatViewModel
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Without an order id there is no card to add.
        val orderId = this.orderId ?: return

        // Checks the current list so that repeated calls for the same order id add only one card.
        val exists = viewModel._messages.value.any { it.isOrderDetails && it.orderId == orderId }
        if (!exists) {
            // the order as the server has it among the rider's current orders
            val order = try {
                // The rider id read through the repository is sent to the API to fetch that
                // rider's current orders.
                val riderId = RiderAuthRepository(viewModel.getApplication()).getRiderId().orEmpty()
                ApiClient.getApiService().getCurrentOrders(riderId).await().data?.find { it.orderId == orderId }
            } catch (e: Exception) {
                // Any exception from the lookup becomes null, so the card below is built from
                // placeholders instead of failing.
                null
            }
            val orderMsg = ChatMessage().apply {
                isOrderDetails = true
                this.orderId = orderId
                // Example: with no matching order the card shows "Service Request", price "—" and
                // address "—".
                serviceName = order?.serviceType ?: "Service Request"
                // A found order's price gets the taka sign, so a price of 500 is stored as "৳
                // 500".
                orderPrice = order?.let { "৳ " + it.price } ?: "—"
                orderAddress = order?.address ?: "—"
                // Stamps the card with the current time as an ISO-8601 UTC string with
                // milliseconds; MessageBubble reads this field through
                // ChatUtils.parseIsoTimestamp.
                timestamp = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
                isMine = false
            }
            // Prepends the card so it comes before all existing messages in list order.
            // MutableStateFlow.update applies the change atomically against concurrent writers.
            viewModel._messages.update { listOf(orderMsg) + it }
        }
    }
}
