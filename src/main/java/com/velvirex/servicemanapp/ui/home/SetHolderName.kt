package com.velvirex.servicemanapp.ui.home

import androidx.compose.runtime.MutableState

internal class SetHolderName(
    private val holderName: MutableState<String>
) : (String) -> Unit {
    /**
     * Stores the holder name as typed, with no trimming or length check.
     */
    override fun invoke(it: String) {
        holderName.value = it
    }
}
