/*
 * Hands the current amount text to onNext only when it is non-empty, so invoking it with an empty
 * amount does nothing.
 */
package com.velvirex.servicemanapp.ui.home

import androidx.compose.runtime.MutableState

internal class SubmitNonEmptyAmount(
    private val onNext: (String) -> Unit,
    private val amount: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        if (amount.value.isNotEmpty()) {
            onNext(amount.value)
        }
    }
}
