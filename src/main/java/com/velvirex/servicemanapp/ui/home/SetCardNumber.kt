package com.velvirex.servicemanapp.ui.home

import androidx.compose.runtime.MutableState

/**
 * Stores each edit of the card number unchanged, with no length limit.
 */
internal class SetCardNumber(
    private val cardNumber: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        cardNumber.value = it
    }
}
