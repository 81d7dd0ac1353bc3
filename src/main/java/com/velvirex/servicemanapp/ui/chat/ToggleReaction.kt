package com.velvirex.servicemanapp.ui.chat

import com.velvirex.servicemanapp.models.ChatMessage

internal class ToggleReaction(
    private val selectionMode: Boolean,
    private val message: ChatMessage,
    private val viewModel: ServiceManChatViewModel,
) : (String) -> Unit {
    override fun invoke(emoji: String) {
        // Skipped in selection mode and for messages whose content is the deleted placeholder.
        if (!selectionMode && message.content != "This message was deleted") viewModel.toggleReaction(message, emoji)
    }
}
