package com.velvirex.servicemanapp.ui.home

import androidx.compose.runtime.MutableState

internal class BlockchainVerificationScreenBlockchainVerificationScreenClosure3x1x3x1(
    private val txHash: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        txHash.value = it
    }
}
