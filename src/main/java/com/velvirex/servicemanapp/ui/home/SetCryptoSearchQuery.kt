package com.velvirex.servicemanapp.ui.home

import androidx.compose.runtime.MutableState

/**
 * Stores each edit of the search query as typed, empty text included.
 */
internal class SetCryptoSearchQuery(private val searchQuery: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        searchQuery.value = it
    }
}
