package com.velvirex.servicemanapp.ui.home

import androidx.compose.runtime.MutableState

internal class SetTxHash(
    private val txHash: MutableState<String>
) : (String) -> Unit {
    /**
     * Stores the transaction hash text as typed, with no format check.
     */
    override fun invoke(it: String) {
        txHash.value = it
    }
}
