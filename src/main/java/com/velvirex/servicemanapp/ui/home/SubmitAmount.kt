/*
 * Hands the current amount text to onNext when invoked, even when that text is empty.
 */
package com.velvirex.servicemanapp.ui.home

import androidx.compose.runtime.MutableState

internal class SubmitAmount(
    private val onNext: (String) -> Unit,
    private val amount: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        onNext(amount.value)
    }
}
