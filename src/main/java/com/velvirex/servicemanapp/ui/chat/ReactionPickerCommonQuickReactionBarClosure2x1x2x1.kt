package com.velvirex.servicemanapp.ui.chat

import androidx.compose.runtime.MutableState

internal class ReactionPickerCommonQuickReactionBarClosure2x1x2x1(
    private val showDrawerState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDrawerState.value = true
    }
}
