package com.velvirex.servicemanapp.ui.home

import androidx.compose.runtime.MutableState

internal class SetSaveCard(
    private val saveCard: MutableState<Boolean>
) : (Boolean) -> Unit {
    /**
     * Stores the save-card choice exactly as the control reports it.
     */
    override fun invoke(it: Boolean) {
        saveCard.value = it
    }
}
