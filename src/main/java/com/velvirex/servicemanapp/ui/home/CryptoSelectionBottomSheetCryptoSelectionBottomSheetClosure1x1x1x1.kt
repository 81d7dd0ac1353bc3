package com.velvirex.servicemanapp.ui.home

import androidx.compose.runtime.MutableState

internal class CryptoSelectionBottomSheetCryptoSelectionBottomSheetClosure1x1x1x1(private val searchQuery: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        searchQuery.value = it
    }
}
