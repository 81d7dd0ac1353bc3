/*
 * Renders the merchant wallet row. Its shown label differs from the "Wallet" key that
 * WalletSelectClick stores and that this row compares against to show itself as selected.
 */
package com.velvirex.servicemanapp.ui.home

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.velvirex.servicemanapp.R

/**
 * Card group content with the merchant wallet option.
 */
internal class WalletOptionContent(
    private val selectedMethod: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        val onClick = remember { WalletSelectClick(selectedMethod) }
        TopUpMethodItemRow(
            "Merchant Wallet Balance",
            R.drawable.ic_wallet,
            selectedMethod.value == "Wallet",
            onClick
        )
    }
}
