/*
 * Renders the single cash payment row, which is highlighted when the shared selection equals
 * "Cash" and sets it on click.
 */
package com.velvirex.servicemanapp.ui.home

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.velvirex.servicemanapp.R

/**
 * Card group content with the cash option.
 */
internal class CashOptionContent(
    private val selectedMethod: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // remember has no key, so the handler is built once and reused on every recomposition.
        val onClick = remember { CashSelectClick(selectedMethod) }
        TopUpMethodItemRow(
            "Cash",
            R.drawable.ic_money,
            selectedMethod.value == "Cash",
            onClick
        )
    }
}
