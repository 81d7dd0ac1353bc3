package com.velvirex.servicemanapp.ui.chat

import androidx.compose.runtime.MutableState
import com.velvirex.servicemanapp.models.ChatMessage

internal class ServiceManChatScreenServiceManChatScreenClosure12x4x2x1(
    private val selectedMessageForMenu: MutableState<com.velvirex.servicemanapp.models.ChatMessage?>
) : (com.velvirex.servicemanapp.models.ChatMessage) -> Unit {
    override fun invoke(msg: com.velvirex.servicemanapp.models.ChatMessage) {
        selectedMessageForMenu.value = msg
    }
}
