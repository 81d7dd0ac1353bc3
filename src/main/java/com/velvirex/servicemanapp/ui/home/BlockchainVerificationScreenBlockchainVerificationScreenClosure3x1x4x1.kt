package com.velvirex.servicemanapp.ui.home

import androidx.compose.runtime.MutableState

internal class BlockchainVerificationScreenBlockchainVerificationScreenClosure3x1x4x1(
    private val onConfirm: Function1<String, Unit>,
    private val txHash: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        onConfirm(txHash.value)
    }
}
