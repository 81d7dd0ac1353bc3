/*
 * Appends each given string to the end of the shared amount text held in Compose state.
 */
package com.velvirex.servicemanapp.ui.home

import androidx.compose.runtime.MutableState

internal class AppendDigit(
    private val amount: MutableState<String>
) : (String) -> Unit {
    override fun invoke(digit: String) {
        amount.value = amount.value + digit
    }
}
