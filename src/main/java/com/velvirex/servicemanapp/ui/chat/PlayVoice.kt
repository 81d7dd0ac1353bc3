package com.velvirex.servicemanapp.ui.chat

import com.velvirex.servicemanapp.models.ChatMessage

internal class PlayVoice(
    private val viewModel: ServiceManChatViewModel,
    private val message: ChatMessage,
) : () -> Unit {
    override fun invoke() {
        viewModel.playAudio(message)
    }
}
