package com.velvirex.servicemanapp.ui.home

import androidx.compose.runtime.MutableState

internal class SetCvv(
    private val cvv: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        // An edit longer than four characters is dropped, and the previous value stays.
        if (it.length <= 4) cvv.value = it
    }
}
