package com.velvirex.servicemanapp.ui.chat

import com.velvirex.servicemanapp.models.ChatMessage

internal class ToggleHeart(
    private val selectionMode: Boolean,
    private val message: ChatMessage,
    private val viewModel: ServiceManChatViewModel,
) : () -> Unit {
    override fun invoke() {
        // Hearts are blocked while selecting and on messages showing the deleted placeholder.
        if (!selectionMode && message.content != "This message was deleted") viewModel.toggleHeartReaction(message)
    }
}
