package com.velvirex.servicemanapp.ui.home

import androidx.compose.runtime.MutableState

internal class AddNewCardScreenAddNewCardScreenClosure4x1x5x1x1x1(
    private val expiryDate: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        if (it.length <= 5) expiryDate.value = it
    }
}
