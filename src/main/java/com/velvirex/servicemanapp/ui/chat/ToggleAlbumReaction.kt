package com.velvirex.servicemanapp.ui.chat

import com.velvirex.servicemanapp.models.ChatMessage

internal class ToggleAlbumReaction(
    private val selectionMode: Boolean,
    private val viewModel: ServiceManChatViewModel,
) : (ChatMessage, String) -> Unit {
    override fun invoke(msg: ChatMessage, emoji: String) {
        // Does nothing in selection mode or on messages showing the deleted placeholder.
        if (!selectionMode && msg.content != "This message was deleted") viewModel.toggleReaction(msg, emoji)
    }
}
