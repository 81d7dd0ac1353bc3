package com.velvirex.servicemanapp.ui.chat

import androidx.compose.runtime.MutableState

internal class ServiceManChatScreenServiceManChatScreenClosure12x6x1(
    private val confirmClearChat: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { confirmClearChat.value = false }
}
