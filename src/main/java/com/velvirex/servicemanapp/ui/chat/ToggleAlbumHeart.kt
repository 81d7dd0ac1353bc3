package com.velvirex.servicemanapp.ui.chat

import com.velvirex.servicemanapp.models.ChatMessage

internal class ToggleAlbumHeart(
    private val selectionMode: Boolean,
    private val viewModel: ServiceManChatViewModel,
) : (ChatMessage) -> Unit {
    override fun invoke(msg: ChatMessage) {
        // Ignored while selecting and on deleted messages, matched by placeholder text.
        if (!selectionMode && msg.content != "This message was deleted") viewModel.toggleHeartReaction(msg)
    }
}
