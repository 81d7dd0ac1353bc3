package com.velvirex.servicemanapp.ui.chat

import com.velvirex.servicemanapp.models.ChatMessage

// Opens the document or media of a bubble.
internal class OpenMedia(
    private val viewModel: ServiceManChatViewModel,
    private val message: ChatMessage,
) : () -> Unit {
    /**
     * Hands the bubble's message to the view model to open.
     */
    override fun invoke() {
        viewModel.openMedia(message)
    }
}
