/*
 * Click handler that selects Nagad by writing "Nagad" to the shared selection state.
 */
package com.velvirex.servicemanapp.ui.home

import androidx.compose.runtime.MutableState

internal class NagadSelectClick(
    private val selectedMethod: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        selectedMethod.value = "Nagad"
    }
}
