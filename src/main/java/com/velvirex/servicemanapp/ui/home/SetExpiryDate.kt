package com.velvirex.servicemanapp.ui.home

import androidx.compose.runtime.MutableState

internal class SetExpiryDate(
    private val expiryDate: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        // An edit longer than five characters is dropped, and the previous value stays.
        if (it.length <= 5) expiryDate.value = it
    }
}
