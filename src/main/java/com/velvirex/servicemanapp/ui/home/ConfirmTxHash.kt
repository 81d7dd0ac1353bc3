/*
 * Reads txHash when invoked, not when built, so onConfirm gets the text as it stands at tap time.
 */
package com.velvirex.servicemanapp.ui.home

import androidx.compose.runtime.MutableState

internal class ConfirmTxHash(
    private val onConfirm: (String) -> Unit,
    private val txHash: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        onConfirm(txHash.value)
    }
}
