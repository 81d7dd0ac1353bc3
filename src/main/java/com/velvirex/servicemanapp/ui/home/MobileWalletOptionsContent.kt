/*
 * Renders the bKash row and then the Nagad row from one shared selection state. Each row is
 * highlighted when the state holds its key, and its remembered click handler writes that same key,
 * so at most one of these rows looks selected.
 */
package com.velvirex.servicemanapp.ui.home

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.velvirex.servicemanapp.R

/**
 * Card group content with the mobile banking options (bKash and Nagad).
 */
internal class MobileWalletOptionsContent(
    private val selectedMethod: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        val onBkashClick = remember { BkashSelectClick(selectedMethod) }
        // The compared string must match the one BkashSelectClick writes, or this row never shows
        // as selected.
        TopUpMethodItemRow(
            "bKash",
            R.drawable.bkash,
            selectedMethod.value == "bKash",
            onBkashClick
        )
        val onNagadClick = remember { NagadSelectClick(selectedMethod) }
        TopUpMethodItemRow(
            "Nagad",
            R.drawable.nagad,
            selectedMethod.value == "Nagad",
            onNagadClick
        )
    }
}
