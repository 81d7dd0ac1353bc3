/*
 * Lists every event the Home screen can report, as a sealed interface, so a when over Event can
 * cover all cases. Events carry a tab, an order id that may be null, a phone number or a whole
 * ParcelItem.
 */
package com.velvirex.servicemanapp.ui.home

import com.velvirex.servicemanapp.models.ParcelItem

/** What the Home screen sends to ServiceManHomeViewModel.onEvent. */
object ServiceManHomeContract {
    sealed interface Event {
        data object OrdersTabClicked : Event
        data class TabSelected(val tab: String) : Event
        data class AcceptRequest(val orderId: String?) : Event
        data class DeclineRequest(val orderId: String?) : Event
        data class CallCustomer(val phoneNumber: String) : Event
        data class SendMessageToCustomer(val order: ParcelItem) : Event
        data class OrderTapped(val order: ParcelItem) : Event
        data object AddButtonClicked : Event
    }
}
