package com.velvirex.servicemanapp.ui.home

/**
 * Delegates entirely to updateTotalUnread; no other state is touched here.
 */
suspend fun ServiceManHomeViewModel.listenForMessages() {
    updateTotalUnread()
}
