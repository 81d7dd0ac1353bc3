package com.velvirex.servicemanapp.ui.home

import androidx.compose.runtime.MutableState

internal class AddNewCardScreenAddNewCardScreenClosure4x1x2x1(
    private val holderName: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        holderName.value = it
    }
}
