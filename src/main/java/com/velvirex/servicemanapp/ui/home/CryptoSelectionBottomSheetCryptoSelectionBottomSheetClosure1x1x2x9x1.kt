package com.velvirex.servicemanapp.ui.home

import androidx.compose.runtime.MutableState

internal class CryptoSelectionBottomSheetCryptoSelectionBottomSheetClosure1x1x2x9x1(private val selectedFilter: MutableState<String>) : () -> Unit {
    override fun invoke() {
        selectedFilter.value = "USDT"
    }
}
