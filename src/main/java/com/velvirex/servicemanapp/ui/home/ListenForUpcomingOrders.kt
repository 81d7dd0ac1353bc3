package com.velvirex.servicemanapp.ui.home

/**
 * Reloads data, then selects the Upcoming tab; no subscription is set up here.
 */
suspend fun ServiceManHomeViewModel.listenForUpcomingOrders() {
    loadData()
    selectedTab = "Upcoming"
}
