/*
 * Replaces the shared amount text with the given string instead of appending to it.
 */
package com.velvirex.servicemanapp.ui.home

import androidx.compose.runtime.MutableState

internal class SetAmount(
    private val amount: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        amount.value = value
    }
}
