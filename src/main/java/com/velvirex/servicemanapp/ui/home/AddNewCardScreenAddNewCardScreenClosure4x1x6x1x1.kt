package com.velvirex.servicemanapp.ui.home

import androidx.compose.runtime.MutableState

internal class AddNewCardScreenAddNewCardScreenClosure4x1x6x1x1(
    private val saveCard: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        saveCard.value = it
    }
}
