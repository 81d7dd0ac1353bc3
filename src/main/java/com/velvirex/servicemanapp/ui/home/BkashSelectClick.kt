/*
 * Click handler that selects bKash by writing its key to the shared selection state.
 */
package com.velvirex.servicemanapp.ui.home

import androidx.compose.runtime.MutableState

internal class BkashSelectClick(
    private val selectedMethod: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        selectedMethod.value = "bKash"
    }
}
