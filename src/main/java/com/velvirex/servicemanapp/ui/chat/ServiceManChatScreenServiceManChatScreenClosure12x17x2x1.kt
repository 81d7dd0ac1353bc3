package com.velvirex.servicemanapp.ui.chat

import androidx.compose.runtime.MutableState
import com.velvirex.servicemanapp.models.ChatMessage

internal class ServiceManChatScreenServiceManChatScreenClosure12x17x2x1(
    private val selectedMessageForMenu: MutableState<com.velvirex.servicemanapp.models.ChatMessage?>
) : kotlin.jvm.functions.Function1<com.velvirex.servicemanapp.models.ChatMessage, kotlin.Unit> {
    override fun invoke(msg: com.velvirex.servicemanapp.models.ChatMessage) {
        selectedMessageForMenu.value = msg
    }
}
