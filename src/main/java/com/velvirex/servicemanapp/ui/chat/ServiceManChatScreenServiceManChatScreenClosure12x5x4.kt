package com.velvirex.servicemanapp.ui.chat

import com.velvirex.servicemanapp.models.ChatMessage

internal class ServiceManChatScreenServiceManChatScreenClosure12x5x4(
    private val viewModel: ServiceManChatViewModel,
    private val menuMessage: ChatMessage,
) : () -> Unit {
    override fun invoke() {
        viewModel.downloadMedia(menuMessage)
    }
}
