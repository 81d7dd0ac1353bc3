/*
 * Deletes the last character of the shared amount text, and leaves an empty amount unchanged, so
 * repeated presses stop at empty.
 */
package com.velvirex.servicemanapp.ui.home

import androidx.compose.runtime.MutableState

internal class RemoveLastDigit(
    private val amount: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        if (amount.value.isNotEmpty()) {
            amount.value = amount.value.dropLast(1)
        }
    }
}
